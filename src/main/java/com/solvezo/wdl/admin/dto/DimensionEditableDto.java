/*
 * Editable dimension settings sent over the network. The constructor fills null strings with empty
 * strings and null nested parts with defaults. encode writes the scalar fields and then the
 * destination, player, environment and time-limit parts. decode must read in exactly the same
 * sequence, because each nested decode consumes its own bytes from the shared buffer.
 */
package com.solvezo.wdl.admin.dto;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Editable dimension metadata with nested destination, player, environment and time-limit settings.
 */
public record DimensionEditableDto(
        String id,
        String displayName,
        boolean enabled,
        String folder,
        String rarity,
        boolean hasWeight,
        int weight,
        boolean keepLoaded,
        boolean resetOnEmpty,
        int resetDelaySeconds,
        DimensionDestinationEditableDto destination,
        DimensionPlayerPolicyEditableDto player,
        DimensionEnvironmentEditableDto environment,
        DimensionTimeLimitEditableDto timeLimit
) {
    public DimensionEditableDto {
        id = id == null ? "" : id;
        displayName = displayName == null ? "" : displayName;
        folder = folder == null ? "" : folder;
        rarity = rarity == null ? "" : rarity;
        // Default destination: prefer the anchor, then world spawn, with a fallback of x 0, y 80,
        // z 0 and yaw and pitch 0.
        destination = destination == null
                ? new DimensionDestinationEditableDto(true, true, 0, 80, 0, 0.0F, 0.0F)
                : destination;
        // Default player policy: INHERIT respawn, no bed respawn, return scroll enabled with no XP
        // level cost override, and anchor enabled.
        player = player == null
                ? new DimensionPlayerPolicyEditableDto("INHERIT", false, true, false, 0, true)
                : player;
        environment = environment == null
                ? new DimensionEnvironmentEditableDto("INHERIT", false, 0, "INHERIT")
                : environment;
        timeLimit = timeLimit == null
                ? new DimensionTimeLimitEditableDto("NONE", 0, "PREVIOUS")
                : timeLimit;
    }

    public void encode(FriendlyByteBuf buffer) {
        // String limits are 128 for the id, 256 for the display name, 512 for the folder and 32
        // for the rarity, and decode must pass the same values. weight is written even when
        // hasWeight is false, so that the field layout stays fixed.
        buffer.m_130072_(id, 128);
        buffer.m_130072_(displayName, 256);
        buffer.writeBoolean(enabled);
        buffer.m_130072_(folder, 512);
        buffer.m_130072_(rarity, 32);
        buffer.writeBoolean(hasWeight);
        buffer.m_130130_(weight);
        buffer.writeBoolean(keepLoaded);
        buffer.writeBoolean(resetOnEmpty);
        buffer.m_130130_(resetDelaySeconds);
        destination.encode(buffer);
        player.encode(buffer);
        environment.encode(buffer);
        timeLimit.encode(buffer);
    }

    public static DimensionEditableDto decode(FriendlyByteBuf buffer) {
        final String id = buffer.m_130136_(128);
        final String displayName = buffer.m_130136_(256);
        final boolean enabled = buffer.readBoolean();
        final String folder = buffer.m_130136_(512);
        final String rarity = buffer.m_130136_(32);
        final boolean hasWeight = buffer.readBoolean();
        final int weight = buffer.m_130242_();
        final boolean keepLoaded = buffer.readBoolean();
        final boolean resetOnEmpty = buffer.readBoolean();
        final int resetDelay = buffer.m_130242_();
        // The nested decode calls are constructor arguments evaluated left to right, which
        // reproduces encode's order: destination, player, environment, time limit.
        return new DimensionEditableDto(
                id, displayName, enabled, folder, rarity, hasWeight, weight, keepLoaded, resetOnEmpty,
                resetDelay, DimensionDestinationEditableDto.decode(buffer),
                DimensionPlayerPolicyEditableDto.decode(buffer),
                DimensionEnvironmentEditableDto.decode(buffer),
                DimensionTimeLimitEditableDto.decode(buffer));
    }
}
