/*
 * Snapshot of where a player last left through a gate. It holds the dimension, the runtime
 * generation it was captured in, the gate frame's plane, bounds and side, and the exact position
 * and look angles. It is built from a gate travel history entry and persisted as a CompoundTag,
 * and frame() rebuilds the gate frame from the stored bounds.
 */
package com.solvezo.wdl.timedsession;

import com.solvezo.wdl.gate.GateFrame;
import com.solvezo.wdl.gatehistory.GateTravelHistoryEntry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record PreviousExitPoint(
        String dimensionId,
        long runtimeGeneration,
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
        long capturedGameTime
) {
    public PreviousExitPoint {
        sourceGateId = sourceGateId == null ? "" : sourceGateId;
        // Folds the side into exactly two values: any negative becomes -1, and everything else,
        // including 0, becomes 1.
        sideSign = sideSign < 0 ? -1 : 1;
    }

    /**
     * Builds a fresh GateFrame on every call from the stored plane and bounds.
     */
    public GateFrame frame() {
        return new GateFrame(plane, minU, maxU, minY, maxY, fixed);
    }

    public static PreviousExitPoint fromHistoryCapture(GateTravelHistoryEntry entry,
                                                       long runtimeGeneration) {
        // A null entry yields null, which callers receive as no previous point.
        if (entry == null) return null;
        // The history entry's creation time becomes capturedGameTime. The generation comes from
        // the caller, because the entry does not carry one.
        return new PreviousExitPoint(entry.sourceDimension(), runtimeGeneration, entry.sourceGateId(),
                entry.plane(), entry.minU(), entry.maxU(), entry.minY(), entry.maxY(), entry.fixed(),
                entry.sideSign(), entry.x(), entry.y(), entry.z(), entry.yaw(), entry.pitch(),
                entry.createdGameTime());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("dimensionId", dimensionId);
        tag.m_128356_("runtimeGeneration", runtimeGeneration);
        tag.m_128359_("sourceGateId", sourceGateId);
        tag.m_128359_("plane", plane.name());
        tag.m_128405_("minU", minU);
        tag.m_128405_("maxU", maxU);
        tag.m_128405_("minY", minY);
        tag.m_128405_("maxY", maxY);
        tag.m_128405_("fixed", fixed);
        tag.m_128405_("sideSign", sideSign);
        tag.m_128347_("x", x);
        tag.m_128347_("y", y);
        tag.m_128347_("z", z);
        tag.m_128350_("yaw", yaw);
        tag.m_128350_("pitch", pitch);
        tag.m_128356_("capturedGameTime", capturedGameTime);
        return tag;
    }

    public static PreviousExitPoint load(CompoundTag tag) {
        String dimensionId = tag.m_128461_("dimensionId");
        if (dimensionId == null || dimensionId.isBlank() || ResourceLocation.m_135820_(dimensionId) == null)
            throw new IllegalArgumentException("invalid previous dimensionId");
        // valueOf throws for a missing or unknown plane name, so the whole tag is rejected.
        GateFrame.Plane plane = GateFrame.Plane.valueOf(tag.m_128461_("plane"));
        // 4 is the NBT long tag type; older saves without a generation get -1
        long runtimeGeneration = tag.m_128425_("runtimeGeneration", 4)
                ? tag.m_128454_("runtimeGeneration") : -1L;
        // Only dimensionId, plane and runtimeGeneration are checked. The remaining keys are read
        // without presence checks.
        return new PreviousExitPoint(dimensionId, runtimeGeneration, tag.m_128461_("sourceGateId"), plane,
                tag.m_128451_("minU"), tag.m_128451_("maxU"), tag.m_128451_("minY"), tag.m_128451_("maxY"),
                tag.m_128451_("fixed"), tag.m_128451_("sideSign"), tag.m_128459_("x"), tag.m_128459_("y"),
                tag.m_128459_("z"), tag.m_128457_("yaw"), tag.m_128457_("pitch"),
                tag.m_128454_("capturedGameTime"));
    }
}
