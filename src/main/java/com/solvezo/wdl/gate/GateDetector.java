/*
 * Finds a gate outline around a clicked block: a rectangle standing in one vertical plane whose
 * four corners are the configured corner block, whose other edge blocks are the frame block and
 * whose interior is open. find tries plane X, then plane Z, and returns the first match.
 * findInPlane collects corner blocks in a window around the click, pairs them into rectangles
 * within the definition's size limits, and keeps one only if the click lies on its edge and
 * validate accepts its blocks. validateBoundary rechecks just the edge of a known frame.
 */
package com.solvezo.wdl.gate;

import com.solvezo.wdl.config.GateDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class GateDetector {
    private GateDetector() {
    }

    public static GateFrame find(ServerLevel level, BlockPos clicked, GateDefinition def) {
        Block frame = registeredBlock(def.frameBlock());
        Block corner = registeredBlock(def.cornerBlock());
        // An unregistered id makes detection fail outright instead of matching air.
        if (frame == null || corner == null) {
            return null;
        }
        for (GateFrame.Plane plane : GateFrame.Plane.values()) {
            GateFrame result = findInPlane(level, clicked, def, frame, corner, plane);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private static GateFrame findInPlane(ServerLevel level, BlockPos clicked, GateDefinition def, Block frame, Block corner, GateFrame.Plane plane) {
        // The window reaches one past the largest interior on each side, because a click on one
        // corner can be that far from the opposite corner: maxInnerWidth 5 scans du from -6 to 6.
        int maxW = def.maxInnerWidth() + 1;
        int maxH = def.maxInnerHeight() + 1;
        // u is the coordinate along the plane (X for plane X, Z for plane Z), and fixed is the
        // other horizontal coordinate, which stays equal to the click's.
        int clickedU = plane == GateFrame.Plane.X ? clicked.m_123341_() : clicked.m_123343_();
        int fixed = plane == GateFrame.Plane.X ? clicked.m_123343_() : clicked.m_123341_();
        List<BlockPos> corners = new ArrayList<>();
        Set<BlockPos> cornerSet = new HashSet<>();
        for (int du = -maxW; du <= maxW; du++) {
            for (int dy = -maxH; dy <= maxH; dy++) {
                BlockPos p = plane == GateFrame.Plane.X
                        ? new BlockPos(clickedU + du, clicked.m_123342_() + dy, fixed)
                        : new BlockPos(fixed, clicked.m_123342_() + dy, clickedU + du);
                if (level.m_8055_(p).m_60713_(corner)) {
                    BlockPos immutable = p.m_7949_();
                    corners.add(immutable);
                    cornerSet.add(immutable);
                }
            }
        }
        // A and B share a row, C shares A's column; D must close the rectangle.
        for (BlockPos cornerA : corners) {
            int au = plane == GateFrame.Plane.X ? cornerA.m_123341_() : cornerA.m_123343_();
            for (BlockPos cornerB : corners) {
                // Every ordered pair is tried, so one rectangle can be reached through several
                // corner choices, and the first that passes every check is returned; the identity
                // test stops a corner pairing with itself.
                if (cornerA == cornerB || cornerA.m_123342_() != cornerB.m_123342_()) {
                    continue;
                }
                int bu = plane == GateFrame.Plane.X ? cornerB.m_123341_() : cornerB.m_123343_();
                int minU = Math.min(au, bu);
                int maxU = Math.max(au, bu);
                // Corners at u 10 and 14 leave an interior width of 3.
                int innerW = maxU - minU - 1;
                if (innerW < def.minInnerWidth() || innerW > def.maxInnerWidth()) {
                    continue;
                }
                for (BlockPos cornerC : corners) {
                    int cu = plane == GateFrame.Plane.X ? cornerC.m_123341_() : cornerC.m_123343_();
                    // C must lie in A's column but in a different row, which sets the rectangle's
                    // height.
                    if (cu != au || cornerC.m_123342_() == cornerA.m_123342_()) {
                        continue;
                    }
                    int minY = Math.min(cornerA.m_123342_(), cornerC.m_123342_());
                    int maxY = Math.max(cornerA.m_123342_(), cornerC.m_123342_());
                    int innerH = maxY - minY - 1;
                    if (innerH < def.minInnerHeight() || innerH > def.maxInnerHeight()) {
                        continue;
                    }
                    // D sits in B's column and C's row; the set lookup makes this check constant
                    // time.
                    BlockPos cornerD = plane == GateFrame.Plane.X
                            ? new BlockPos(bu, cornerC.m_123342_(), fixed)
                            : new BlockPos(fixed, cornerC.m_123342_(), bu);
                    if (!cornerSet.contains(cornerD)) {
                        continue;
                    }
                    GateFrame candidate = new GateFrame(plane, minU, maxU, minY, maxY, fixed);
                    // Requires the click to lie on this rectangle's edge, so a gate elsewhere in
                    // the window is not picked up.
                    if (!onBoundary(candidate, clicked)) {
                        continue;
                    }
                    if (!validate(level, candidate, frame, corner)) {
                        continue;
                    }
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * True only for positions in the frame's plane, inside its bounds and on its outer ring,
     * corners included.
     */
    private static boolean onBoundary(GateFrame f, BlockPos p) {
        int u = f.plane() == GateFrame.Plane.X ? p.m_123341_() : p.m_123343_();
        int fixed = f.plane() == GateFrame.Plane.X ? p.m_123343_() : p.m_123341_();
        if (fixed != f.fixed() || u < f.minU() || u > f.maxU() || p.m_123342_() < f.minY() || p.m_123342_() > f.maxY()) {
            return false;
        }
        return u == f.minU() || u == f.maxU() || p.m_123342_() == f.minY() || p.m_123342_() == f.maxY();
    }

    public static boolean validateBoundary(ServerLevel level, GateFrame f, GateDefinition def) {
        Block frame = registeredBlock(def.frameBlock());
        Block corner = registeredBlock(def.cornerBlock());
        return frame != null && corner != null && validateBoundary(level, f, frame, corner);
    }

    /**
     * The block registered under the id, or null when the id does not parse or is not registered.
     * The block registry answers air for an unknown id, so its value alone cannot tell.
     */
    private static Block registeredBlock(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return ForgeRegistries.BLOCKS.containsKey(key) ? ForgeRegistries.BLOCKS.getValue(key) : null;
    }

    private static boolean validateBoundary(ServerLevel level, GateFrame f, Block frame, Block corner) {
        for (int u = f.minU(); u <= f.maxU(); u++) {
            for (int y = f.minY(); y <= f.maxY(); y++) {
                // Interior positions are skipped here; validate checks them separately.
                boolean boundary = u == f.minU() || u == f.maxU() || y == f.minY() || y == f.maxY();
                if (!boundary) {
                    continue;
                }
                // Positions at a min or max u and also a min or max y need the corner block; the
                // rest of the ring needs the frame block.
                boolean isCorner = (u == f.minU() || u == f.maxU()) && (y == f.minY() || y == f.maxY());
                BlockState state = level.m_8055_(f.pos(u, y));
                if (isCorner ? !state.m_60713_(corner) : !state.m_60713_(frame)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks the boundary first, then the interior; any interior block that fails both state tests
     * rejects the frame.
     */
    private static boolean validate(ServerLevel level, GateFrame f, Block frame, Block corner) {
        if (!validateBoundary(level, f, frame, corner)) {
            return false;
        }
        for (BlockPos p : f.interior()) {
            BlockState state = level.m_8055_(p);
            if (!state.m_60795_() && !state.m_247087_()) {
                return false;
            }
        }
        return true;
    }
}
