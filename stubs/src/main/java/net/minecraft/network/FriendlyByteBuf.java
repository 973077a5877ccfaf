// Stand-in of the host (Minecraft / Forge) for this project: the game's packet buffer, a netty ByteBuf delegating to a wrapped buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;

/**
 * Offers only the varint, bounded UTF-8 string and packed block position helpers of the game's
 * much larger packet buffer, with its ByteBuf methods forwarded to the wrapped buffer.
 */
public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** writeVarInt: 7 bits per byte, low groups first, at most 5 bytes. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    /** writeUtf(text, maxLength): varint byte length, then UTF-8. */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            // This nested EncoderException is not netty's io.netty.handler.codec.EncoderException,
            // which the game's buffer throws, so code that catches netty's type will not catch it
            // here.
            throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int maxBytes = maxLength * 3;
        if (bytes.length > maxBytes) {
            throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
        }
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = m_130242_();
        if (length > maxBytes) {
            // Throws the nested DecoderException rather than netty's
            // io.netty.handler.codec.DecoderException used by the game, so a catch for netty's
            // type misses it.
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        }
        if (length < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        if (length > readableBytes()) throw new IndexOutOfBoundsException("String length " + length + " exceeds readable bytes " + readableBytes());
        String text = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (text.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    /** writeBlockPos: x (26 bits) | z (26 bits) | y (12 bits) packed in one long. */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        long packed = ((long) pos.m_123341_() & 0x3FFFFFFL) << 38 | ((long) pos.m_123343_() & 0x3FFFFFFL) << 12
                | ((long) pos.m_123342_() & 0xFFFL);
        writeLong(packed);
        return this;
    }

    /** readBlockPos */
    public BlockPos m_130135_() {
        long packed = readLong();
        int x = (int) (packed >> 38);
        int y = (int) (packed << 52 >> 52);
        int z = (int) (packed << 26 >> 38);
        return new BlockPos(x, y, z);
    }

    private ByteBuf self(ByteBuf result) {
        return result == source ? this : result;
    }

    /** Thrown when a value cannot be written. */
    public static class EncoderException extends RuntimeException {
        public EncoderException(String message) {
            super(message);
        }
    }

    /** Thrown when bytes cannot be read back into a value. */
    public static class DecoderException extends RuntimeException {
        public DecoderException(String message) {
            super(message);
        }
    }

    // ---- io.netty.buffer.ByteBuf, delegated to the wrapped buffer (generated from netty-buffer's ByteBuf) ----
    @Override public io.netty.buffer.ByteBufAllocator alloc() { return source.alloc(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public byte[] array() { return source.array(); }
    @Override public ByteBuf asByteBuf() { return self(source.asByteBuf()); }
    @Override public ByteBuf asReadOnly() { return self(source.asReadOnly()); }
    @Override public int bytesBefore(byte p0) { return source.bytesBefore(p0); }
    @Override public int bytesBefore(int p0, byte p1) { return source.bytesBefore(p0, p1); }
    @Override public int bytesBefore(int p0, int p1, byte p2) { return source.bytesBefore(p0, p1, p2); }
    @Override public int capacity() { return source.capacity(); }
    @Override public ByteBuf capacity(int p0) { return self(source.capacity(p0)); }
    @Override public ByteBuf clear() { return self(source.clear()); }
    @Override public int compareTo(ByteBuf p0) { return source.compareTo(p0); }
    @Override public ByteBuf copy() { return self(source.copy()); }
    @Override public ByteBuf copy(int p0, int p1) { return self(source.copy(p0, p1)); }
    @Override public ByteBuf discardReadBytes() { return self(source.discardReadBytes()); }
    @Override public ByteBuf discardSomeReadBytes() { return self(source.discardSomeReadBytes()); }
    @Override public ByteBuf duplicate() { return self(source.duplicate()); }
    @Override public int ensureWritable(int p0, boolean p1) { return source.ensureWritable(p0, p1); }
    @Override public ByteBuf ensureWritable(int p0) { return self(source.ensureWritable(p0)); }
    @Override public boolean equals(Object p0) { return source.equals(p0); }
    @Override public int forEachByteDesc(int p0, int p1, io.netty.util.ByteProcessor p2) { return source.forEachByteDesc(p0, p1, p2); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor p0) { return source.forEachByteDesc(p0); }
    @Override public int forEachByte(int p0, int p1, io.netty.util.ByteProcessor p2) { return source.forEachByte(p0, p1, p2); }
    @Override public int forEachByte(io.netty.util.ByteProcessor p0) { return source.forEachByte(p0); }
    @Override public boolean getBoolean(int p0) { return source.getBoolean(p0); }
    @Override public byte getByte(int p0) { return source.getByte(p0); }
    @Override public ByteBuf getBytes(int p0, byte[] p1, int p2, int p3) { return self(source.getBytes(p0, p1, p2, p3)); }
    @Override public ByteBuf getBytes(int p0, byte[] p1) { return self(source.getBytes(p0, p1)); }
    @Override public ByteBuf getBytes(int p0, ByteBuf p1, int p2, int p3) { return self(source.getBytes(p0, p1, p2, p3)); }
    @Override public ByteBuf getBytes(int p0, ByteBuf p1, int p2) { return self(source.getBytes(p0, p1, p2)); }
    @Override public ByteBuf getBytes(int p0, ByteBuf p1) { return self(source.getBytes(p0, p1)); }
    @Override public ByteBuf getBytes(int p0, java.io.OutputStream p1, int p2) throws java.io.IOException { return self(source.getBytes(p0, p1, p2)); }
    @Override public ByteBuf getBytes(int p0, java.nio.ByteBuffer p1) { return self(source.getBytes(p0, p1)); }
    @Override public int getBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException { return source.getBytes(p0, p1, p2, p3); }
    @Override public int getBytes(int p0, java.nio.channels.GatheringByteChannel p1, int p2) throws java.io.IOException { return source.getBytes(p0, p1, p2); }
    @Override public CharSequence getCharSequence(int p0, int p1, java.nio.charset.Charset p2) { return source.getCharSequence(p0, p1, p2); }
    @Override public char getChar(int p0) { return source.getChar(p0); }
    @Override public double getDoubleLE(int p0) { return source.getDoubleLE(p0); }
    @Override public double getDouble(int p0) { return source.getDouble(p0); }
    @Override public float getFloatLE(int p0) { return source.getFloatLE(p0); }
    @Override public float getFloat(int p0) { return source.getFloat(p0); }
    @Override public int getIntLE(int p0) { return source.getIntLE(p0); }
    @Override public int getInt(int p0) { return source.getInt(p0); }
    @Override public long getLongLE(int p0) { return source.getLongLE(p0); }
    @Override public long getLong(int p0) { return source.getLong(p0); }
    @Override public int getMediumLE(int p0) { return source.getMediumLE(p0); }
    @Override public int getMedium(int p0) { return source.getMedium(p0); }
    @Override public short getShortLE(int p0) { return source.getShortLE(p0); }
    @Override public short getShort(int p0) { return source.getShort(p0); }
    @Override public short getUnsignedByte(int p0) { return source.getUnsignedByte(p0); }
    @Override public long getUnsignedIntLE(int p0) { return source.getUnsignedIntLE(p0); }
    @Override public long getUnsignedInt(int p0) { return source.getUnsignedInt(p0); }
    @Override public int getUnsignedMediumLE(int p0) { return source.getUnsignedMediumLE(p0); }
    @Override public int getUnsignedMedium(int p0) { return source.getUnsignedMedium(p0); }
    @Override public int getUnsignedShortLE(int p0) { return source.getUnsignedShortLE(p0); }
    @Override public int getUnsignedShort(int p0) { return source.getUnsignedShort(p0); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public int indexOf(int p0, int p1, byte p2) { return source.indexOf(p0, p1, p2); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int p0, int p1) { return source.internalNioBuffer(p0, p1); }
    @Override public boolean isContiguous() { return source.isContiguous(); }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public boolean isReadable(int p0) { return source.isReadable(p0); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public boolean isWritable(int p0) { return source.isWritable(p0); }
    @Override public ByteBuf markReaderIndex() { return self(source.markReaderIndex()); }
    @Override public ByteBuf markWriterIndex() { return self(source.markWriterIndex()); }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public int maxFastWritableBytes() { return source.maxFastWritableBytes(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public java.nio.ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int p0, int p1) { return source.nioBuffer(p0, p1); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int p0, int p1) { return source.nioBuffers(p0, p1); }
    @Override public java.nio.ByteOrder order() { return source.order(); }
    @Override public ByteBuf order(java.nio.ByteOrder p0) { return self(source.order(p0)); }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public ByteBuf readBytes(byte[] p0, int p1, int p2) { return self(source.readBytes(p0, p1, p2)); }
    @Override public ByteBuf readBytes(byte[] p0) { return self(source.readBytes(p0)); }
    @Override public ByteBuf readBytes(ByteBuf p0, int p1, int p2) { return self(source.readBytes(p0, p1, p2)); }
    @Override public ByteBuf readBytes(ByteBuf p0, int p1) { return self(source.readBytes(p0, p1)); }
    @Override public ByteBuf readBytes(ByteBuf p0) { return self(source.readBytes(p0)); }
    @Override public ByteBuf readBytes(java.io.OutputStream p0, int p1) throws java.io.IOException { return self(source.readBytes(p0, p1)); }
    @Override public ByteBuf readBytes(java.nio.ByteBuffer p0) { return self(source.readBytes(p0)); }
    @Override public int readBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException { return source.readBytes(p0, p1, p2); }
    @Override public ByteBuf readBytes(int p0) { return self(source.readBytes(p0)); }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel p0, int p1) throws java.io.IOException { return source.readBytes(p0, p1); }
    @Override public CharSequence readCharSequence(int p0, java.nio.charset.Charset p1) { return source.readCharSequence(p0, p1); }
    @Override public char readChar() { return source.readChar(); }
    @Override public double readDoubleLE() { return source.readDoubleLE(); }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public float readFloatLE() { return source.readFloatLE(); }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public int readInt() { return source.readInt(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public long readLong() { return source.readLong(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public ByteBuf readRetainedSlice(int p0) { return self(source.readRetainedSlice(p0)); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public short readShort() { return source.readShort(); }
    @Override public ByteBuf readSlice(int p0) { return self(source.readSlice(p0)); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public ByteBuf readerIndex(int p0) { return self(source.readerIndex(p0)); }
    @Override public int refCnt() { return source.refCnt(); }
    @Override public boolean release() { return source.release(); }
    @Override public boolean release(int p0) { return source.release(p0); }
    @Override public ByteBuf resetReaderIndex() { return self(source.resetReaderIndex()); }
    @Override public ByteBuf resetWriterIndex() { return self(source.resetWriterIndex()); }
    @Override public ByteBuf retain() { return self(source.retain()); }
    @Override public ByteBuf retain(int p0) { return self(source.retain(p0)); }
    @Override public ByteBuf retainedDuplicate() { return self(source.retainedDuplicate()); }
    @Override public ByteBuf retainedSlice() { return self(source.retainedSlice()); }
    @Override public ByteBuf retainedSlice(int p0, int p1) { return self(source.retainedSlice(p0, p1)); }
    @Override public ByteBuf setBoolean(int p0, boolean p1) { return self(source.setBoolean(p0, p1)); }
    @Override public ByteBuf setByte(int p0, int p1) { return self(source.setByte(p0, p1)); }
    @Override public ByteBuf setBytes(int p0, byte[] p1, int p2, int p3) { return self(source.setBytes(p0, p1, p2, p3)); }
    @Override public ByteBuf setBytes(int p0, byte[] p1) { return self(source.setBytes(p0, p1)); }
    @Override public ByteBuf setBytes(int p0, ByteBuf p1, int p2, int p3) { return self(source.setBytes(p0, p1, p2, p3)); }
    @Override public ByteBuf setBytes(int p0, ByteBuf p1, int p2) { return self(source.setBytes(p0, p1, p2)); }
    @Override public ByteBuf setBytes(int p0, ByteBuf p1) { return self(source.setBytes(p0, p1)); }
    @Override public int setBytes(int p0, java.io.InputStream p1, int p2) throws java.io.IOException { return source.setBytes(p0, p1, p2); }
    @Override public ByteBuf setBytes(int p0, java.nio.ByteBuffer p1) { return self(source.setBytes(p0, p1)); }
    @Override public int setBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException { return source.setBytes(p0, p1, p2, p3); }
    @Override public int setBytes(int p0, java.nio.channels.ScatteringByteChannel p1, int p2) throws java.io.IOException { return source.setBytes(p0, p1, p2); }
    @Override public int setCharSequence(int p0, CharSequence p1, java.nio.charset.Charset p2) { return source.setCharSequence(p0, p1, p2); }
    @Override public ByteBuf setChar(int p0, int p1) { return self(source.setChar(p0, p1)); }
    @Override public ByteBuf setDoubleLE(int p0, double p1) { return self(source.setDoubleLE(p0, p1)); }
    @Override public ByteBuf setDouble(int p0, double p1) { return self(source.setDouble(p0, p1)); }
    @Override public ByteBuf setFloatLE(int p0, float p1) { return self(source.setFloatLE(p0, p1)); }
    @Override public ByteBuf setFloat(int p0, float p1) { return self(source.setFloat(p0, p1)); }
    @Override public ByteBuf setIndex(int p0, int p1) { return self(source.setIndex(p0, p1)); }
    @Override public ByteBuf setIntLE(int p0, int p1) { return self(source.setIntLE(p0, p1)); }
    @Override public ByteBuf setInt(int p0, int p1) { return self(source.setInt(p0, p1)); }
    @Override public ByteBuf setLongLE(int p0, long p1) { return self(source.setLongLE(p0, p1)); }
    @Override public ByteBuf setLong(int p0, long p1) { return self(source.setLong(p0, p1)); }
    @Override public ByteBuf setMediumLE(int p0, int p1) { return self(source.setMediumLE(p0, p1)); }
    @Override public ByteBuf setMedium(int p0, int p1) { return self(source.setMedium(p0, p1)); }
    @Override public ByteBuf setShortLE(int p0, int p1) { return self(source.setShortLE(p0, p1)); }
    @Override public ByteBuf setShort(int p0, int p1) { return self(source.setShort(p0, p1)); }
    @Override public ByteBuf setZero(int p0, int p1) { return self(source.setZero(p0, p1)); }
    @Override public ByteBuf skipBytes(int p0) { return self(source.skipBytes(p0)); }
    @Override public ByteBuf slice() { return self(source.slice()); }
    @Override public ByteBuf slice(int p0, int p1) { return self(source.slice(p0, p1)); }
    @Override public String toString() { return source.toString(); }
    @Override public String toString(java.nio.charset.Charset p0) { return source.toString(p0); }
    @Override public String toString(int p0, int p1, java.nio.charset.Charset p2) { return source.toString(p0, p1, p2); }
    @Override public ByteBuf touch() { return self(source.touch()); }
    @Override public ByteBuf touch(Object p0) { return self(source.touch(p0)); }
    @Override public ByteBuf unwrap() { return self(source.unwrap()); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public ByteBuf writeBoolean(boolean p0) { return self(source.writeBoolean(p0)); }
    @Override public ByteBuf writeByte(int p0) { return self(source.writeByte(p0)); }
    @Override public ByteBuf writeBytes(byte[] p0, int p1, int p2) { return self(source.writeBytes(p0, p1, p2)); }
    @Override public ByteBuf writeBytes(byte[] p0) { return self(source.writeBytes(p0)); }
    @Override public ByteBuf writeBytes(ByteBuf p0, int p1, int p2) { return self(source.writeBytes(p0, p1, p2)); }
    @Override public ByteBuf writeBytes(ByteBuf p0, int p1) { return self(source.writeBytes(p0, p1)); }
    @Override public ByteBuf writeBytes(ByteBuf p0) { return self(source.writeBytes(p0)); }
    @Override public int writeBytes(java.io.InputStream p0, int p1) throws java.io.IOException { return source.writeBytes(p0, p1); }
    @Override public ByteBuf writeBytes(java.nio.ByteBuffer p0) { return self(source.writeBytes(p0)); }
    @Override public int writeBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException { return source.writeBytes(p0, p1, p2); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel p0, int p1) throws java.io.IOException { return source.writeBytes(p0, p1); }
    @Override public int writeCharSequence(CharSequence p0, java.nio.charset.Charset p1) { return source.writeCharSequence(p0, p1); }
    @Override public ByteBuf writeChar(int p0) { return self(source.writeChar(p0)); }
    @Override public ByteBuf writeDoubleLE(double p0) { return self(source.writeDoubleLE(p0)); }
    @Override public ByteBuf writeDouble(double p0) { return self(source.writeDouble(p0)); }
    @Override public ByteBuf writeFloatLE(float p0) { return self(source.writeFloatLE(p0)); }
    @Override public ByteBuf writeFloat(float p0) { return self(source.writeFloat(p0)); }
    @Override public ByteBuf writeIntLE(int p0) { return self(source.writeIntLE(p0)); }
    @Override public ByteBuf writeInt(int p0) { return self(source.writeInt(p0)); }
    @Override public ByteBuf writeLongLE(long p0) { return self(source.writeLongLE(p0)); }
    @Override public ByteBuf writeLong(long p0) { return self(source.writeLong(p0)); }
    @Override public ByteBuf writeMediumLE(int p0) { return self(source.writeMediumLE(p0)); }
    @Override public ByteBuf writeMedium(int p0) { return self(source.writeMedium(p0)); }
    @Override public ByteBuf writeShortLE(int p0) { return self(source.writeShortLE(p0)); }
    @Override public ByteBuf writeShort(int p0) { return self(source.writeShort(p0)); }
    @Override public ByteBuf writeZero(int p0) { return self(source.writeZero(p0)); }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public ByteBuf writerIndex(int p0) { return self(source.writerIndex(p0)); }
}
