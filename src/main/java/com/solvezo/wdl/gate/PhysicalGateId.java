/*
 * Value key for a gate frame in a source dimension, so record equality compares the dimension, the
 * plane and every bound.
 */
package com.solvezo.wdl.gate;

import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public record PhysicalGateId(
        String sourceDimension,
        GateFrame.Plane plane,
        int minU,
        int maxU,
        int minY,
        int maxY,
        int fixed
) {
    public static PhysicalGateId of(ServerLevel source, GateFrame frame) {
        return of(source.m_46472_().m_135782_().toString(), frame);
    }

    /**
     * When the string parses as a location that RuntimeDimensionIdentity recognizes, the source
     * becomes the canonical location of its logical id, so runtime ids of the same logical
     * dimension give equal keys. Strings that do not parse or are not recognized are kept
     * unchanged.
     */
    public static PhysicalGateId of(String sourceDimension, GateFrame frame) {
        String stableSource = sourceDimension;
        ResourceLocation parsed = ResourceLocation.m_135820_(sourceDimension);
        if (parsed != null) {
            RuntimeDimensionIdentity.Parsed physical = RuntimeDimensionIdentity.parse(parsed).orElse(null);
            if (physical != null) {
                stableSource = RuntimeDimensionIdentity.canonicalLocation(physical.logicalId()).toString();
            }
        }
        return new PhysicalGateId(stableSource, frame.plane(), frame.minU(), frame.maxU(), frame.minY(), frame.maxY(), frame.fixed());
    }

    public GateFrame frame() {
        return new GateFrame(plane, minU, maxU, minY, maxY, fixed);
    }
}
