/*
 * Carries a full editable gate definition between client and server, and
 * WdlWorkbenchClientPackets.submitGateMutation sends one with its request. encode writes the
 * scalar fields, then two counted string lists through writeStringList, then the open and cooldown
 * ints, then a counted list of GateCostEditableDto entries that each encode themselves; decode
 * reads them in exactly that order. The constructor replaces null strings with empty ones and null
 * lists with empty lists, and it copies every list into an unmodifiable one, so decoded ArrayLists
 * end up immutable too.
 */
package com.solvezo.wdl.admin.dto;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public record GateEditableDto(String id, String displayName, boolean enabled, String frameBlock,
                              String cornerBlock, int minInnerWidth, int minInnerHeight, int maxInnerWidth,
                              int maxInnerHeight, String selectionMode, List<String> dimensions,
                              List<String> allowedIgniters, int openTimeSeconds, int reopenCooldownSeconds,
                              List<GateCostEditableDto> costs) {
    /**
     * These caps bound list sizes: encode throws IllegalArgumentException above them, and decode
     * rejects a received count that is negative or above them before allocating anything.
     */
    public static final int MAX_DESTINATIONS = 128;
    public static final int MAX_IGNITERS = 16;
    public static final int MAX_COSTS = 24;
    public static final int MAX_RESOURCE_LENGTH = 128;
    public static final int MAX_SELECTION_MODE_LENGTH = 16;

    public GateEditableDto {
        id = id == null ? "" : id;
        displayName = displayName == null ? "" : displayName;
        frameBlock = frameBlock == null ? "" : frameBlock;
        cornerBlock = cornerBlock == null ? "" : cornerBlock;
        selectionMode = selectionMode == null ? "" : selectionMode;
        // List.copyOf rejects null elements, so a list that contains a null fails here with a
        // NullPointerException.
        dimensions = List.copyOf(dimensions == null ? List.of() : dimensions);
        allowedIgniters = List.copyOf(allowedIgniters == null ? List.of() : allowedIgniters);
        costs = List.copyOf(costs == null ? List.of() : costs);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(id, MAX_RESOURCE_LENGTH);
        // displayName alone uses the literal limit 256, which is repeated in decode, and the two
        // values must stay equal.
        buffer.m_130072_(displayName, 256);
        buffer.writeBoolean(enabled);
        buffer.m_130072_(frameBlock, MAX_RESOURCE_LENGTH);
        buffer.m_130072_(cornerBlock, MAX_RESOURCE_LENGTH);
        buffer.writeInt(minInnerWidth);
        buffer.writeInt(minInnerHeight);
        buffer.writeInt(maxInnerWidth);
        buffer.writeInt(maxInnerHeight);
        buffer.m_130072_(selectionMode, MAX_SELECTION_MODE_LENGTH);
        writeStringList(buffer, dimensions, MAX_DESTINATIONS);
        writeStringList(buffer, allowedIgniters, MAX_IGNITERS);
        buffer.writeInt(openTimeSeconds);
        buffer.writeInt(reopenCooldownSeconds);
        // Rejecting more than MAX_COSTS here mirrors the bound that decode enforces, so any cost
        // list that encodes will also pass decode's count check.
        if (costs.size() > MAX_COSTS) {
            throw new IllegalArgumentException("Too many WDL Gate costs");
        }
        // Costs are written as a count followed by each entry's own encoding, and decode reads
        // them back as a count and then that many GateCostEditableDto.decode calls.
        buffer.m_130130_(costs.size());
        for (GateCostEditableDto cost : costs) {
            cost.encode(buffer);
        }
    }

    public static GateEditableDto decode(FriendlyByteBuf buffer) {
        String id = buffer.m_130136_(MAX_RESOURCE_LENGTH);
        String displayName = buffer.m_130136_(256);
        boolean enabled = buffer.readBoolean();
        String frame = buffer.m_130136_(MAX_RESOURCE_LENGTH);
        String corner = buffer.m_130136_(MAX_RESOURCE_LENGTH);
        int minW = buffer.readInt();
        int minH = buffer.readInt();
        int maxW = buffer.readInt();
        int maxH = buffer.readInt();
        String selection = buffer.m_130136_(MAX_SELECTION_MODE_LENGTH);
        List<String> dimensions = readStringList(buffer, MAX_DESTINATIONS);
        List<String> igniters = readStringList(buffer, MAX_IGNITERS);
        int openTime = buffer.readInt();
        int cooldown = buffer.readInt();
        int costCount = buffer.m_130242_();
        // A negative or oversized count from a malformed buffer is rejected before it sizes the
        // ArrayList; for example, a count of 25 exceeds MAX_COSTS (24) and throws.
        if (costCount < 0 || costCount > MAX_COSTS) {
            throw new IllegalArgumentException("Invalid WDL Gate cost count");
        }
        List<GateCostEditableDto> costs = new ArrayList<>(costCount);
        for (int i = 0; i < costCount; i++) {
            costs.add(GateCostEditableDto.decode(buffer));
        }
        // The constructor call reapplies the null handling and copies both string lists and the
        // cost list.
        return new GateEditableDto(id, displayName, enabled, frame, corner, minW, minH, maxW, maxH,
            selection, dimensions, igniters, openTime, cooldown, costs);
    }

    /**
     * Serves both the dimensions list (maxCount 128) and the allowedIgniters list (maxCount 16),
     * while every element uses the same MAX_RESOURCE_LENGTH limit.
     */
    private static void writeStringList(FriendlyByteBuf buffer, List<String> values, int maxCount) {
        if (values.size() > maxCount) {
            throw new IllegalArgumentException("Too many WDL Gate entries");
        }
        buffer.m_130130_(values.size());
        for (String value : values) {
            buffer.m_130072_(value == null ? "" : value, MAX_RESOURCE_LENGTH);
        }
    }

    /**
     * Counterpart of writeStringList: reads the count, rejects values below zero or above
     * maxCount, then reads that many strings with the same per-element limit.
     */
    private static List<String> readStringList(FriendlyByteBuf buffer, int maxCount) {
        int count = buffer.m_130242_();
        if (count < 0 || count > maxCount) {
            throw new IllegalArgumentException("Invalid WDL Gate entry count");
        }
        List<String> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(buffer.m_130136_(MAX_RESOURCE_LENGTH));
        }
        return out;
    }
}
