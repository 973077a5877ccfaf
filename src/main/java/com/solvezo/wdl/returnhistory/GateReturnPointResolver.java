/*
 * Turns a player's position at a gate into a stored return point, and later finds a standing spot
 * near that point in the target level. capture keeps the vertical value inside the frame and works
 * out which side of the frame's fixed plane the player stood on. It then places the point 1.25
 * blocks out from the plane's centre on that side. resolveSafe reads the entry back and probes
 * outward from that point until safeStandingSpot accepts a block column.
 */
package com.solvezo.wdl.returnhistory;

import com.solvezo.wdl.gate.ActiveGate;
import com.solvezo.wdl.gate.GateFrame;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class GateReturnPointResolver {
    private GateReturnPointResolver() {
    }

    public static ReturnHistoryEntry capture(ServerPlayer player, ActiveGate gate, long gameTime) {
        GateFrame frame = gate.frame();
        double x = player.m_20185_();
        // Keeps y within [minY + 1.05, maxY - 0.95]. For example, minY 64 and maxY 68 give a range
        // of 65.05 to 67.05, so a value of 70 becomes 67.05.
        double y = Math.max(frame.minY() + 1.05D, Math.min(frame.maxY() - 0.95D, player.m_20186_()));
        double z = player.m_20189_();
        int sideSign;
        // For plane X the frame spans minU..maxU along x and sits at fixed on z, so the side is
        // taken from z and the offset is applied to z. The else branch swaps the two axes.
        if (frame.plane() == GateFrame.Plane.X) {
            double center = frame.fixed() + 0.5D;
            // A value exactly on the centre counts as side +1. For example, fixed 10 gives centre
            // 10.5, so a z of 9.8 gives side -1 and z becomes 9.25.
            sideSign = player.m_20189_() >= center ? 1 : -1;
            // The coordinate along the frame is kept within [minU + 1.05, maxU - 0.05].
            x = clamp(player.m_20185_(), frame.minU() + 1.05D, frame.maxU() - 0.05D);
            z = center + sideSign * 1.25D;
        } else {
            double center = frame.fixed() + 0.5D;
            sideSign = player.m_20185_() >= center ? 1 : -1;
            z = clamp(player.m_20189_(), frame.minU() + 1.05D, frame.maxU() - 0.05D);
            x = center + sideSign * 1.25D;
        }
        return new ReturnHistoryEntry(
                ReturnHistoryEntry.newEntryId(),
                player.m_284548_().m_46472_().m_135782_().toString(),
                gate.gateId(),
                frame.plane(),
                frame.minU(),
                frame.maxU(),
                frame.minY(),
                frame.maxY(),
                frame.fixed(),
                sideSign,
                x,
                y,
                z,
                player.m_146908_(),
                player.m_146909_(),
                gameTime);
    }

    public static Optional<Target> resolveSafe(ServerLevel level, ReturnHistoryEntry entry) {
        // Checks 4 outward distances times 5 vertical offsets, 20 candidates in all. Each distance
        // is tried with y offsets 0, +1, -1, +2, -2 before moving farther out, so the closest
        // accepted spot wins and the stored height is preferred.
        double[] normalExtra = new double[]{0.0D, 0.5D, 1.0D, 1.5D};
        int[] yOffsets = new int[]{0, 1, -1, 2, -2};
        for (double extra : normalExtra) {
            for (int yOffset : yOffsets) {
                double x = entry.x();
                double y = entry.y() + yOffset;
                double z = entry.z();
                if (entry.plane() == GateFrame.Plane.X) {
                    z += entry.sideSign() * extra;
                } else {
                    x += entry.sideSign() * extra;
                }
                if (safeStandingSpot(level, x, y, z)) {
                    return Optional.of(new Target(x, y, z, entry.yaw(), entry.pitch()));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Returns true only when feetClear and headClear both hold and floorSolid holds. floorSolid is
     * the negation of the same shape test applied to the floor position. All three checks share
     * one collision context.
     */
    private static boolean safeStandingSpot(ServerLevel level, double x, double y, double z) {
        BlockPos feet = BlockPos.m_274561_(x, y, z);
        BlockPos head = feet.m_7494_();
        BlockPos floor = feet.m_7495_();
        CollisionContext emptyContext = CollisionContext.m_82749_();
        boolean feetClear = level.m_8055_(feet).m_60742_(level, feet, emptyContext).m_83281_();
        boolean headClear = level.m_8055_(head).m_60742_(level, head, emptyContext).m_83281_();
        boolean floorSolid = !level.m_8055_(floor).m_60742_(level, floor, emptyContext).m_83281_();
        return feetClear && headClear && floorSolid;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public record Target(double x, double y, double z, float yaw, float pitch) {
    }
}
