/*
 * Describes a gate rectangle in one vertical plane, where u is X for plane X or Z for plane Z and
 * fixed is the other horizontal coordinate. The min and max bounds are the frame blocks
 * themselves, so the interior lies strictly between them.
 */
package com.solvezo.wdl.gate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public record GateFrame(Plane plane, int minU, int maxU, int minY, int maxY, int fixed) {
    public enum Plane {
        X,
        Z
    }

    /**
     * For example, minU 10 and maxU 14 give 3.
     */
    public int innerWidth() {
        return maxU - minU - 1;
    }

    public int innerHeight() {
        return maxY - minY - 1;
    }

    public List<BlockPos> interior() {
        List<BlockPos> out = new ArrayList<>();
        for (int u = minU + 1; u < maxU; u++) {
            for (int y = minY + 1; y < maxY; y++) {
                out.add(pos(u, y));
            }
        }
        return out;
    }

    public boolean containsInterior(BlockPos pos) {
        int u = plane == Plane.X ? pos.m_123341_() : pos.m_123343_();
        int f = plane == Plane.X ? pos.m_123343_() : pos.m_123341_();
        return f == fixed && u > minU && u < maxU && pos.m_123342_() > minY && pos.m_123342_() < maxY;
    }

    public BlockPos pos(int u, int y) {
        return plane == Plane.X ? new BlockPos(u, y, fixed) : new BlockPos(fixed, y, u);
    }
}
