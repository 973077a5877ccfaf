/*
 * Records one opened gate: which definition it came from, its source dimension and stored
 * destination id, the frame rectangle as plain numbers, when it closes and its cooldown snapshot.
 * save writes each field into a CompoundTag and load reads the same keys back, so both must use
 * identical key names. frame() rebuilds a GateFrame on every call, and contains() tests a position
 * against that frame's interior.
 */
package com.solvezo.wdl.gate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public record ActiveGate(String key,
                         String gateId,
                         String gateType,
                         String sourceDimension,
                         String destinationId,
                         GateFrame.Plane plane,
                         int minU,
                         int maxU,
                         int minY,
                         int maxY,
                         int fixed,
                         long closeGameTime,
                         long reopenCooldownTicksSnapshot,
                         boolean creativeBypass) {
    public GateFrame frame() {
        return new GateFrame(plane, minU, maxU, minY, maxY, fixed);
    }

    /**
     * A negative close time marks a gate with no scheduled close; zero and positive values count
     * as timed.
     */
    public boolean isPermanent() {
        return closeGameTime < 0L;
    }

    public boolean contains(BlockPos pos) {
        return frame().containsInterior(pos);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("key", key);
        tag.m_128359_("gateId", gateId);
        tag.m_128359_("gateType", gateType);
        tag.m_128359_("sourceDimension", sourceDimension);
        // A null destination is written as an empty string, so a save and load round trip yields
        // an empty string rather than null.
        tag.m_128359_("destinationId", destinationId == null ? "" : destinationId);
        tag.m_128359_("plane", plane.name());
        tag.m_128405_("minU", minU);
        tag.m_128405_("maxU", maxU);
        tag.m_128405_("minY", minY);
        tag.m_128405_("maxY", maxY);
        tag.m_128405_("fixed", fixed);
        tag.m_128356_("closeGameTime", closeGameTime);
        tag.m_128356_("reopenCooldownTicksSnapshot", reopenCooldownTicksSnapshot);
        // This key is snake_case, unlike the rest; load reads the same spelling, so both must
        // change together.
        tag.m_128379_("creative_bypass", creativeBypass);
        return tag;
    }

    public static ActiveGate load(CompoundTag tag) {
        GateFrame.Plane plane;
        try {
            // valueOf throws on an unrecognised name; such tags fall back to plane X instead of
            // failing the whole load.
            plane = GateFrame.Plane.valueOf(tag.m_128461_("plane"));
        } catch (Exception e) {
            plane = GateFrame.Plane.X;
        }
        return new ActiveGate(
                tag.m_128461_("key"),
                tag.m_128461_("gateId"),
                tag.m_128461_("gateType"),
                tag.m_128461_("sourceDimension"),
                tag.m_128461_("destinationId"),
                plane,
                tag.m_128451_("minU"),
                tag.m_128451_("maxU"),
                tag.m_128451_("minY"),
                tag.m_128451_("maxY"),
                tag.m_128451_("fixed"),
                tag.m_128454_("closeGameTime"),
                tag.m_128454_("reopenCooldownTicksSnapshot"),
                tag.m_128471_("creative_bypass")
        );
    }
}
