/*
 * Fallback teleport destination settings made only of primitives, so no null handling is needed.
 * encode writes the two flags, three ints and two floats in component order. decode relies on Java
 * evaluating constructor arguments left to right, so the reads happen in that same order.
 */
package com.solvezo.wdl.admin.dto;

import net.minecraft.network.FriendlyByteBuf;

public record DimensionDestinationEditableDto(
        boolean preferAnchor,
        boolean preferWorldSpawn,
        int fallbackX,
        int fallbackY,
        int fallbackZ,
        float fallbackYaw,
        float fallbackPitch
) {
    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(preferAnchor);
        buffer.writeBoolean(preferWorldSpawn);
        buffer.writeInt(fallbackX);
        buffer.writeInt(fallbackY);
        buffer.writeInt(fallbackZ);
        buffer.writeFloat(fallbackYaw);
        buffer.writeFloat(fallbackPitch);
    }

    public static DimensionDestinationEditableDto decode(FriendlyByteBuf buffer) {
        return new DimensionDestinationEditableDto(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readFloat(),
                buffer.readFloat());
    }
}
