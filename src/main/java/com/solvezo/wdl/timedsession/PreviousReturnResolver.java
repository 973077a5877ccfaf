/*
 * Picks a safe landing spot in an imported world for a player being sent back. It tries, in order,
 * the stored previous gate exit, then the imported world's own spawn, then each canonical
 * destination candidate. The first option whose safety search succeeds is returned, every attempt
 * logs a reason code, and an empty Optional means every option failed.
 */
package com.solvezo.wdl.timedsession;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.gatehistory.GateTravelPointResolver;
import com.solvezo.wdl.saved.AnchorPoint;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.DestinationResolver;
import com.solvezo.wdl.world.runtime.ImportedWorldMetadata;
import com.solvezo.wdl.world.runtime.ImportedWorldMetadataCache;
import com.solvezo.wdl.world.runtime.reset.RuntimeResetManager;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class PreviousReturnResolver {
    /**
     * Radius for the neighborhood safety search around spawn and candidate points. The previous
     * exit point uses the gate-local resolve instead.
     */
    private static final int SAFE_SEARCH_RADIUS = 4;
    private static final double SAME_POINT_EPSILON = 1.0E-6;

    private PreviousReturnResolver() {
    }

    public static Optional<GateTravelPointResolver.Target> resolveWdl(
            MinecraftServer server,
            ServerLevel level,
            ImportedWorldInfo info,
            PreviousExitPoint previous,
            UUID playerId
    ) {
        long currentGeneration = RuntimeResetManager.currentGeneration(server, info.definition().id());
        // Trusts the stored point only if it was captured in the world's current generation. A
        // negative generation counts only while the current generation is 0. For example, stored
        // -1 with current 0 is valid, but stored -1 with current 2 is not and skips straight to
        // the spawn.
        boolean generationValid = previous.runtimeGeneration() == currentGeneration
                || (previous.runtimeGeneration() < 0 && currentGeneration == 0);
        if (generationValid) {
            Optional<GateTravelPointResolver.Target> local = GateTravelPointResolver.resolveSafe(level, previous);
            if (local.isPresent()) {
                log(playerId, info.definition().id(), "gate_local_success");
                return local;
            }
            log(playerId, info.definition().id(), "gate_local_unsafe");
        } else {
            log(playerId, info.definition().id(), "gate_local_generation_mismatch");
        }

        ImportedWorldMetadata metadata = ImportedWorldMetadataCache.get(info);
        AnchorPoint explicitSpawn = null;
        if (metadata.hasSpawn()) {
            // Centres the point on the block, lifts it 0.1 above the spawn's y and sets the pitch
            // to 0. For a spawn at 10, 64, -3 this gives 10.5, 64.1, -2.5.
            explicitSpawn = new AnchorPoint(metadata.spawnX() + 0.5,
                    metadata.spawnY() + 0.1,
                    metadata.spawnZ() + 0.5,
                    metadata.spawnYaw(),
                    0.0F);
            Optional<GateTravelPointResolver.Target> spawn = safeNear(level, explicitSpawn);
            if (spawn.isPresent()) {
                log(playerId, info.definition().id(), "imported_spawn_success");
                return spawn;
            }
            log(playerId, info.definition().id(), "imported_spawn_unsafe");
        } else {
            log(playerId, info.definition().id(), "imported_spawn_missing");
        }

        for (DestinationResolver.Candidate candidate : DestinationResolver.resolveCandidates(server, info)) {
            // Skips the world-spawn candidate when it matches the explicit spawn already tried to
            // within 1e-6 on every axis, so the same neighborhood is not searched twice.
            if (candidate.kind() == DestinationResolver.CandidateKind.WORLD_SPAWN
                    && explicitSpawn != null
                    && coordinateEquivalent(explicitSpawn, candidate.target())) {
                log(playerId, info.definition().id(), "canonical_world_spawn_duplicate");
                continue;
            }
            Optional<GateTravelPointResolver.Target> safe = safeNear(level, candidate.target());
            // Exhaustive switch over the candidate kinds that builds the log reason prefix, so a
            // new kind will not compile without a case here.
            String prefix = switch (candidate.kind()) {
                case ANCHOR -> "canonical_anchor_";
                case WORLD_SPAWN -> "canonical_world_spawn_";
                case CONFIG_FALLBACK -> "canonical_config_fallback_";
            };
            if (safe.isPresent()) {
                log(playerId, info.definition().id(), prefix + "success");
                return safe;
            }
            log(playerId, info.definition().id(), prefix + "unsafe");
        }
        return Optional.empty();
    }

    private static Optional<GateTravelPointResolver.Target> safeNear(ServerLevel level, AnchorPoint point) {
        return GateTravelPointResolver.resolveSafeNeighborhood(level,
                point.x(), point.y(), point.z(), point.yaw(), point.pitch(), SAFE_SEARCH_RADIUS);
    }

    /**
     * Compares position only. Yaw and pitch are ignored, so two points that differ only in facing
     * count as the same.
     */
    private static boolean coordinateEquivalent(AnchorPoint a, AnchorPoint b) {
        return Math.abs(a.x() - b.x()) <= SAME_POINT_EPSILON
                && Math.abs(a.y() - b.y()) <= SAME_POINT_EPSILON
                && Math.abs(a.z() - b.z()) <= SAME_POINT_EPSILON;
    }

    private static void log(UUID playerId, String targetId, String reason) {
        SolveZo.LOGGER.info(
                "WDL FORCED_EXIT PREVIOUS_RESOLVE player={} target={} reason={}",
                playerId, targetId, reason);
    }
}
