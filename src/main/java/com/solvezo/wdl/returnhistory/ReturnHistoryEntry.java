/*
 * Holds one return point: the gate frame geometry, the side, the position, the facing and the
 * creation time, and it round-trips through an NBT compound tag. save writes each component under
 * its own key and load reads the same keys back, so the two key lists must change together.
 */
package com.solvezo.wdl.returnhistory;

import com.solvezo.wdl.gate.GateFrame;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record ReturnHistoryEntry(
        String entryId,
        String sourceDimension,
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
     * A random UUID string, and pop and prune match entries by comparing this text with equals.
     */
    public static String newEntryId() {
        return UUID.randomUUID().toString();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("entryId", entryId);
        tag.m_128359_("sourceDimension", sourceDimension);
        // A null gate id is stored as text through this fallback, so load never hands back null
        // for it.
        tag.m_128359_("sourceGateId", sourceGateId == null ? "" : sourceGateId);
        tag.m_128359_("plane", plane.name());
        tag.m_128405_("minU", minU);
        tag.m_128405_("maxU", maxU);
        tag.m_128405_("minY", minY);
        tag.m_128405_("maxY", maxY);
        tag.m_128405_("fixed", fixed);
        // The side is normalised to -1 or 1 on both save and load, so zero or any positive value
        // becomes 1.
        tag.m_128405_("sideSign", sideSign < 0 ? -1 : 1);
        tag.m_128347_("x", x);
        tag.m_128347_("y", y);
        tag.m_128347_("z", z);
        tag.m_128350_("yaw", yaw);
        tag.m_128350_("pitch", pitch);
        tag.m_128356_("createdGameTime", createdGameTime);
        return tag;
    }

    public static ReturnHistoryEntry load(CompoundTag tag) {
        String entryId = tag.m_128461_("entryId");
        String sourceDimension = tag.m_128461_("sourceDimension");
        // An entry without an id or a dimension is rejected with IllegalArgumentException, so code
        // that loads many entries must catch it per entry.
        if (entryId.isBlank() || sourceDimension.isBlank()) {
            throw new IllegalArgumentException("missing entryId/sourceDimension");
        }
        // Enum.valueOf throws IllegalArgumentException when the stored name matches no
        // GateFrame.Plane constant.
        GateFrame.Plane plane = GateFrame.Plane.valueOf(tag.m_128461_("plane"));
        return new ReturnHistoryEntry(
                entryId,
                sourceDimension,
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
                tag.m_128454_("createdGameTime"));
    }
}
