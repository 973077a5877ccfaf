/*
 * One persisted record of a gate crossing: the source and destination dimensions, the source
 * gate's frame, the side it was entered from, and the travel position, look angles and game time.
 * save and load convert it to and from a CompoundTag with one key per field, and frame rebuilds
 * the gate frame from the stored bounds.
 */
package com.solvezo.wdl.gatehistory;

import com.solvezo.wdl.gate.GateFrame;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record GateTravelHistoryEntry(
    String entryId,
    String sourceDimension,
    String destinationDimension,
    String sourceGateId,
    GateFrame.Plane plane,
    int minU,
    int maxU,
    int minY,
    int maxY,
    int fixed,
    int sideSign,
    double x,
    double y,
    double z,
    float yaw,
    float pitch,
    long createdGameTime
) {
    /**
     * A random UUID string. The manager's popExpected matches on it so that it removes only the
     * intended newest entry.
     */
    public static String newEntryId() {
        return UUID.randomUUID().toString();
    }

    public GateFrame frame() {
        return new GateFrame(plane, minU, maxU, minY, maxY, fixed);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("entryId", entryId);
        tag.m_128359_("sourceDimension", sourceDimension);
        tag.m_128359_("destinationDimension", destinationDimension);
        // A null gate id is stored as an empty string, so it loads back as empty rather than null.
        tag.m_128359_("sourceGateId", sourceGateId == null ? "" : sourceGateId);
        tag.m_128359_("plane", plane.name());
        tag.m_128405_("minU", minU);
        tag.m_128405_("maxU", maxU);
        tag.m_128405_("minY", minY);
        tag.m_128405_("maxY", maxY);
        tag.m_128405_("fixed", fixed);
        // sideSign is normalized to -1 or 1 on both save and load, and zero counts as positive.
        tag.m_128405_("sideSign", sideSign < 0 ? -1 : 1);
        tag.m_128347_("x", x);
        tag.m_128347_("y", y);
        tag.m_128347_("z", z);
        tag.m_128350_("yaw", yaw);
        tag.m_128350_("pitch", pitch);
        tag.m_128356_("createdGameTime", createdGameTime);
        return tag;
    }

    public static GateTravelHistoryEntry load(CompoundTag tag) {
        String entryId = tag.m_128461_("entryId");
        String sourceDimension = tag.m_128461_("sourceDimension");
        String destinationDimension = tag.m_128461_("destinationDimension");
        // An entry missing its id or either dimension is rejected with IllegalArgumentException.
        // valueOf throws the same exception type for an unknown plane name, so both kinds of bad
        // data surface the same way.
        if (entryId.isBlank() || sourceDimension.isBlank() || destinationDimension.isBlank()) {
            throw new IllegalArgumentException("missing entryId/sourceDimension/destinationDimension");
        }
        GateFrame.Plane plane = GateFrame.Plane.valueOf(tag.m_128461_("plane"));
        return new GateTravelHistoryEntry(
            entryId,
            sourceDimension,
            destinationDimension,
            tag.m_128461_("sourceGateId"),
            plane,
            tag.m_128451_("minU"),
            tag.m_128451_("maxU"),
            tag.m_128451_("minY"),
            tag.m_128451_("maxY"),
            tag.m_128451_("fixed"),
            tag.m_128451_("sideSign") < 0 ? -1 : 1,
            tag.m_128459_("x"),
            tag.m_128459_("y"),
            tag.m_128459_("z"),
            tag.m_128457_("yaw"),
            tag.m_128457_("pitch"),
            tag.m_128454_("createdGameTime")
        );
    }
}
