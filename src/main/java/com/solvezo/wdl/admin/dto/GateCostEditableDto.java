/*
 * Carries one gate cost rule over the network and is the element type of GateEditableDto's cost
 * list. encode and decode must keep the same field order: sourceOrdinal, type, item, amountMode,
 * then the three ints amount, min and max. Null strings become empty in the constructor, so encode
 * always has a value to write.
 */
package com.solvezo.wdl.admin.dto;

import net.minecraft.network.FriendlyByteBuf;

public record GateCostEditableDto(int sourceOrdinal,
                                  String type,
                                  String item,
                                  String amountMode,
                                  int amount,
                                  int min,
                                  int max) {
    /**
     * Each string limit is passed both to the write in encode and to the matching read in decode,
     * so both sides always use the same bound for a field.
     */
    public static final int MAX_TYPE_LENGTH = 16;
    public static final int MAX_AMOUNT_MODE_LENGTH = 16;
    public static final int MAX_RESOURCE_LENGTH = 128;

    public GateCostEditableDto {
        type = type == null ? "" : type;
        item = item == null ? "" : item;
        amountMode = amountMode == null ? "" : amountMode;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeInt(sourceOrdinal);
        buffer.m_130072_(type, MAX_TYPE_LENGTH);
        buffer.m_130072_(item, MAX_RESOURCE_LENGTH);
        buffer.m_130072_(amountMode, MAX_AMOUNT_MODE_LENGTH);
        buffer.writeInt(amount);
        buffer.writeInt(min);
        buffer.writeInt(max);
    }

    public static GateCostEditableDto decode(FriendlyByteBuf buffer) {
        return new GateCostEditableDto(
            buffer.readInt(), buffer.m_130136_(MAX_TYPE_LENGTH), buffer.m_130136_(MAX_RESOURCE_LENGTH),
            buffer.m_130136_(MAX_AMOUNT_MODE_LENGTH), buffer.readInt(), buffer.readInt(), buffer.readInt());
    }
}
