/*
 * Works out where a player should stand beside a gate frame, records it, and later finds a block
 * position near that record with room to stand. A captured point sits 1.25 blocks off the frame's
 * middle, on the side the player was on, and its position along the opening is clamped inside the
 * frame. Dimension ids that parse as catalogued runtime dimensions are stored in their canonical
 * form. The search methods then probe outward from a stored point or an origin, and every
 * candidate is accepted only through safeStandingSpot.
 */
package com.solvezo.wdl.gatehistory;

import com.solvezo.wdl.gate.ActiveGate;
import com.solvezo.wdl.gate.GateFrame;
import com.solvezo.wdl.timedsession.PreviousExitPoint;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.reset.RuntimeResetManager;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class GateTravelPointResolver {
    private GateTravelPointResolver() {
    }

    /**
     * Starts from the player's readings and gate frame. The coordinate along the plane and the
     * height are clamped inside the opening, and the coordinate across the plane is replaced by a
     * fixed offset from the frame's middle.
     */
    public static GateTravelHistoryEntry capture(ServerPlayer player, ActiveGate gate, String destinationDimension, long gameTime) {
        GateFrame frame = gate.frame();
        double x = player.m_20185_();
        // Clamps the height to between minY+1.05 and maxY-0.95. For example, minY 64 and maxY 68
        // give 65.05 to 67.05, so a reading of 70 becomes 67.05. If the frame is so short that the
        // lower bound exceeds the upper, the lower bound wins.
        double y = Math.max(frame.minY() + 1.05D, Math.min(frame.maxY() - 0.95D, player.m_20186_()));
        double z = player.m_20189_();
        int sideSign;
        // For an X-plane frame the side is chosen from the z reading and x is clamped. The else
        // branch swaps the two axes.
        if (frame.plane() == GateFrame.Plane.X) {
            double center = frame.fixed() + 0.5D;
            // Standing exactly on the centre line counts as the positive side, so sideSign is
            // always 1 or -1, never 0.
            sideSign = player.m_20189_() >= center ? 1 : -1;
            // For example, minU 10 and maxU 14 allow 11.05 to 13.95 along the opening.
            x = clamp(player.m_20185_(), frame.minU() + 1.05D, frame.maxU() - 0.05D);
            // With fixed 100 the centre is 100.5, so the point lands at 101.75 or 99.25.
            z = center + sideSign * 1.25D;
        } else {
            double center = frame.fixed() + 0.5D;
            sideSign = player.m_20185_() >= center ? 1 : -1;
            z = clamp(player.m_20189_(), frame.minU() + 1.05D, frame.maxU() - 0.05D);
            x = center + sideSign * 1.25D;
        }
        // Both ids go through canonicalPersistentDimension, so a runtime copy of a catalogued
        // dimension is stored under its canonical location rather than its physical key.
        String sourceDimension = canonicalPersistentDimension(player.m_284548_().m_46472_().m_135782_().toString());
        String persistentDestination = canonicalPersistentDimension(destinationDimension);
        return new GateTravelHistoryEntry(
                GateTravelHistoryEntry.newEntryId(),
                sourceDimension,
                persistentDestination,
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
                gameTime
        );
    }


    /**
     * Passes the player's own dimension as the destination, because only the source point is used
     * here. The generation is -1 unless the source parses as a runtime dimension whose logical id
     * is in DimensionCatalog; in that case RuntimeResetManager supplies the current generation.
     */
    public static PreviousExitPoint capturePrevious(ServerPlayer player, ActiveGate gate, long gameTime) {
        GateTravelHistoryEntry captured = capture(player, gate, player.m_284548_().m_46472_().m_135782_().toString(), gameTime);
        ResourceLocation sourceId = player.m_284548_().m_46472_().m_135782_();
        RuntimeDimensionIdentity.Parsed sourcePhysical = RuntimeDimensionIdentity.parse(sourceId).orElse(null);
        long generation = sourcePhysical != null && DimensionCatalog.get(sourcePhysical.logicalId()).isPresent()
                ? RuntimeResetManager.currentGeneration(player.m_284548_().m_7654_(), sourcePhysical.logicalId())
                : -1L;
        return PreviousExitPoint.fromHistoryCapture(captured, generation);
    }

    /**
     * Returns the input unchanged when ResourceLocation.m_135820_ gives null, when the location is
     * not a runtime dimension id, or when its logical id is not catalogued.
     */
    private static String canonicalPersistentDimension(String value) {
        ResourceLocation location = ResourceLocation.m_135820_(value);
        if (location == null) return value;
        RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(location).orElse(null);
        if (parsed != null && !DimensionCatalog.get(parsed.logicalId()).isEmpty()) {
            return RuntimeDimensionIdentity.canonicalLocation(parsed.logicalId()).toString();
        }
        return value;
    }

    /**
     * A null point yields empty. The method tries four pushes away from the frame along sideSign
     * (0, 0.5, 1, 1.5). For each push it tries heights in the order 0, +1, -1, +2, -2, which is at
     * most 20 probes. The first safe one wins, so a smaller push beats a better height.
     */
    public static Optional<Target> resolveSafe(ServerLevel level, PreviousExitPoint point) {
        if (point == null) return Optional.empty();
        double[] normalExtra = new double[]{0.0D, 0.5D, 1.0D, 1.5D};
        int[] yOffsets = new int[]{0, 1, -1, 2, -2};
        for (double extra : normalExtra) {
            for (int yOffset : yOffsets) {
                double x = point.x();
                double y = point.y() + yOffset;
                double z = point.z();
                if (point.plane() == GateFrame.Plane.X) {
                    z += point.sideSign() * extra;
                } else {
                    x += point.sideSign() * extra;
                }
                if (safeStandingSpot(level, x, y, z)) {
                    return Optional.of(new Target(x, y, z, point.yaw(), point.pitch()));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Runs the same 20-probe search as the PreviousExitPoint overload, reading plane, side,
     * position and facing from a history entry instead.
     */
    public static Optional<Target> resolveSafe(ServerLevel level, GateTravelHistoryEntry entry) {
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
     * Looks for a safe standing spot in the origin column first, then in square
     * rings of growing horizontal radius around it, up to the given radius.
     */
    public static Optional<Target> resolveSafeNeighborhood(
            ServerLevel level,
            double originX,
            double originY,
            double originZ,
            float yaw,
            float pitch,
            int maxHorizontalRadius
    ) {
        // Every column is tried at these heights, nearest first, alternating up and down out to 3
        // blocks.
        int[] yOffsets = new int[]{0, 1, -1, 2, -2, 3, -3};

        Optional<Target> exact = tryColumn(level, originX, originY, originZ, yaw, pitch, yOffsets);
        if (exact.isPresent()) return exact;

        // A negative radius is treated as zero, so only the origin column is searched.
        int radiusLimit = Math.max(0, maxHorizontalRadius);
        // Each ring walks the full north and south rows, then the west and east columns without
        // their corners, so each perimeter cell is tried once. Radius 1 checks 6 + 2 = 8 columns;
        // radius 2 checks 10 + 6 = 16.
        for (int radius = 1; radius <= radiusLimit; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                Optional<Target> north = tryColumn(level, originX + dx, originY, originZ - radius, yaw, pitch, yOffsets);
                if (north.isPresent()) return north;

                Optional<Target> south = tryColumn(level, originX + dx, originY, originZ + radius, yaw, pitch, yOffsets);
                if (south.isPresent()) return south;
            }

            for (int dz = -radius + 1; dz <= radius - 1; dz++) {
                Optional<Target> west = tryColumn(level, originX - radius, originY, originZ + dz, yaw, pitch, yOffsets);
                if (west.isPresent()) return west;

                Optional<Target> east = tryColumn(level, originX + radius, originY, originZ + dz, yaw, pitch, yOffsets);
                if (east.isPresent()) return east;
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the first height, in yOffsets order, that passes. x and z are kept exactly as given,
     * not snapped to block centres.
     */
    private static Optional<Target> tryColumn(ServerLevel level, double x, double originY, double z, float yaw, float pitch, int[] yOffsets) {
        for (int yOffset : yOffsets) {
            double y = originY + yOffset;
            if (safeStandingSpot(level, x, y, z)) {
                return Optional.of(new Target(x, y, z, yaw, pitch));
            }
        }
        return Optional.empty();
    }

    /**
     * Looks at three blocks in one column: feet, its m_7494_ neighbour (head) and its m_7495_
     * neighbour (floor). The spot passes only when the feet and head shapes pass the m_83281_ test
     * and the floor shape fails it. All three lookups share one CollisionContext.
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

    /**
     * Facing is copied unchanged from the stored point or from the caller.
     */
    public record Target(double x, double y, double z, float yaw, float pitch) {
    }
}
