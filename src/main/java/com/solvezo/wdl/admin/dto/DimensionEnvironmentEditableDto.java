/*
 * Game mode, optional fixed time and difficulty, sent over the network. Null strings become empty
 * strings, and both strings share one 16-character limit on write and read. fixedTime is always
 * written, with hasFixedTime saying whether it applies.
 */
package com.solvezo.wdl.admin.dto;

import net.minecraft.network.FriendlyByteBuf;

public record DimensionEnvironmentEditableDto(
        String gameMode,
        boolean hasFixedTime,
        int fixedTime,
        String difficulty
) {
    private static final int MAX_ENUM_LENGTH = 16;

    public DimensionEnvironmentEditableDto {
        gameMode = gameMode == null ? "" : gameMode;
        difficulty = difficulty == null ? "" : difficulty;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(gameMode, MAX_ENUM_LENGTH);
        buffer.writeBoolean(hasFixedTime);
        buffer.m_130130_(fixedTime);
        buffer.m_130072_(difficulty, MAX_ENUM_LENGTH);
    }

    public static DimensionEnvironmentEditableDto decode(FriendlyByteBuf buffer) {
        return new DimensionEnvironmentEditableDto(
                buffer.m_130136_(MAX_ENUM_LENGTH),
                buffer.readBoolean(),
                buffer.m_130242_(),
                buffer.m_130136_(MAX_ENUM_LENGTH));
    }
}
