package com.solvezo.wdl.admin.dto;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Respawn mode, bed respawn, return scroll and anchor settings, written and read in component
 * order. A null respawn mode becomes an empty string. The XP cost value is always sent, paired
 * with a flag saying whether it is set.
 */
public record DimensionPlayerPolicyEditableDto(
        String respawnMode,
        boolean allowBedRespawn,
        boolean returnScrollEnabled,
        boolean hasReturnScrollXpLevelCost,
        int returnScrollXpLevelCost,
        boolean anchorEnabled
) {
    private static final int MAX_ENUM_LENGTH = 16;

    public DimensionPlayerPolicyEditableDto {
        respawnMode = respawnMode == null ? "" : respawnMode;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(respawnMode, MAX_ENUM_LENGTH);
        buffer.writeBoolean(allowBedRespawn);
        buffer.writeBoolean(returnScrollEnabled);
        buffer.writeBoolean(hasReturnScrollXpLevelCost);
        buffer.m_130130_(returnScrollXpLevelCost);
        buffer.writeBoolean(anchorEnabled);
    }

    public static DimensionPlayerPolicyEditableDto decode(FriendlyByteBuf buffer) {
        return new DimensionPlayerPolicyEditableDto(
                buffer.m_130136_(MAX_ENUM_LENGTH),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.m_130242_(),
                buffer.readBoolean());
    }
}
