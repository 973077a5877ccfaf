// Stand-in of the host (Minecraft / Forge) for this project: NBT double tag (id 6).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double value;

    public DoubleTag(double value) { this.value = value; }

    /**
     * This always makes a new tag, whereas Minecraft returns one shared tag for 0.0.
     */
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override public byte m_7060_() { return 6; }
    @Override public DoubleTag m_6426_() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
    @Override public Number getAsNumber() { return value; }
    @Override public String toString() { return value + "d"; }
}
