/*
 * Decides where players connected to catalogued runtime dimensions reappear after death: back
 * beside a bed position inside such a dimension, or at the target chosen by
 * OverworldReturnResolver. onClone makes the decision and records it in one of two shared
 * concurrent collections. onRespawn and the periodic tick act on that record, while onLogout and
 * clear discard it. A pending bed respawn pins its target dimension under a per-player token, and
 * each path that drops the pending entry also releases that pin. Forced-exit state from
 * ForcedExitManager is checked before any bed routing, and it overrides that routing.
 */
package com.solvezo.wdl.respawn;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.presentation.PlayerPresentation;
import com.solvezo.wdl.timedsession.ForcedExitManager;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.ManagedPlayerTeleport;
import com.solvezo.wdl.world.runtime.OverworldReturnResolver;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.RuntimeDimensionPins;
import com.solvezo.wdl.world.runtime.reset.RuntimeResetManager;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerSetSpawnEvent;

public final class RespawnManager {
    /**
     * Players whose next respawn must be redirected to the overworld target. onRespawn consumes
     * each entry once, and a new death or a logout removes it.
     */
    private static final Set<UUID> PENDING_OVERWORLD = ConcurrentHashMap.newKeySet();
    /**
     * Holds at most one pending bed respawn per player. Each entry owns a pin on its target
     * dimension, so every removal must be paired with an unpin.
     */
    private static final Map<UUID, PendingBedRespawn> PENDING_BED = new ConcurrentHashMap<>();
    /**
     * Compared with the game time of server.m_129783_(). At the standard 20 ticks per second, 6000
     * ticks is five minutes.
     */
    private static final long BED_RESPAWN_TIMEOUT_TICKS = 6_000L;
    private RespawnManager() {
    }

    /**
     * A null id counts as not pending rather than failing the map lookup.
     */
    public static boolean isBedRespawnPending(UUID playerId) {
        return playerId != null && PENDING_BED.containsKey(playerId);
    }

    /**
     * Cancels the event when a new spawn is set inside a catalogued dimension, unless that
     * dimension is enabled and its bed section allows bed respawn. Cleared spawns (null) and
     * uncatalogued or unparseable dimensions pass through untouched.
     */
    public static void onPlayerSetSpawn(PlayerSetSpawnEvent event) {
        if (event.getNewSpawn() == null) {
            return;
        }
        ResourceLocation spawnId = event.getSpawnLevel().m_135782_();
        RuntimeDimensionIdentity.Parsed spawnPhysical = RuntimeDimensionIdentity.parse(spawnId).orElse(null);
        if (spawnPhysical == null || DimensionCatalog.get(spawnPhysical.logicalId()).isEmpty()) {
            return;
        }
        // Unlike the checks made at death and retry time, this check does not look at the READY
        // status.
        boolean allowed = DimensionCatalog.get(spawnPhysical.logicalId())
                .filter(info -> info.definition().enabled() && info.definition().bed() != null)
                .map(info -> info.definition().bed().allowBedRespawn())
                .orElse(false);
        if (!allowed) {
            event.setCanceled(true);
            SolveZo.LOGGER.info("WDL BED SPAWN_BLOCKED player={} dimension={} pos={}",
                    event.getEntity().m_7755_().getString(), spawnId, event.getNewSpawn());
        }
    }

    public static void onClone(PlayerEvent.Clone event) {
        // Only deaths matter here. A clone for any other reason keeps whatever decision is already
        // pending.
        if (!event.isWasDeath()) return;
        if (!(event.getOriginal() instanceof ServerPlayer old)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) return;
        // Older decisions are dropped first, with the bed pin released, so only this death's
        // decision stays active.
        cancelPendingBed(player.m_20148_());
        PENDING_OVERWORLD.remove(player.m_20148_());
        if (ForcedExitManager.isPending(player.m_20148_())
                || ForcedExitManager.hasPersistentObligation(server, player.m_20148_())) {
            SolveZo.LOGGER.info("WDL RESPAWN declined player={} reason=forced_exit_authority",
                    player.m_20148_());
            return;
        }
        // If the old player's stored dimension and position point into a catalogued dimension, the
        // bed path is taken. Otherwise the decision is based on the dimension the player died in.
        ResourceKey<Level> personalDimension = old.m_8963_();
        BlockPos personalPos = old.m_8961_();
        RuntimeDimensionIdentity.Parsed personalPhysical = RuntimeDimensionIdentity.parse(personalDimension.m_135782_()).orElse(null);
        if (personalPos != null && personalPhysical != null
                && DimensionCatalog.get(personalPhysical.logicalId()).isPresent()) {
            String targetId = personalPhysical.logicalId();
            var info = DimensionCatalog.get(targetId).orElse(null);
            // This is the same enabled, READY and bed-allowed test that processPendingBed repeats
            // on each attempt. A reset that blocks admission also turns it off.
            boolean allowed = info != null
                    && info.definition().enabled()
                    && info.status() == ImportedWorldInfo.Status.READY
                    && info.definition().bed() != null
                    && info.definition().bed().allowBedRespawn();
            if (allowed && RuntimeResetManager.blocksAdmission(server, targetId,
                    "bed_respawn_clone", player.m_20148_().toString())) {
                allowed = false;
            }
            if (allowed) {
                // The pin is taken before the record is stored and before loading starts, so the
                // dimension is held for the whole wait.
                String token = respawnPinToken(player.m_20148_());
                RuntimeDimensionPins.pin(targetId, token);
                // Stores the position normalised by m_7949_, the old player's m_8962_ angle, and
                // the current game time, which later drives the timeout.
                PendingBedRespawn pending = new PendingBedRespawn(
                        player.m_20148_(), targetId, personalPos.m_7949_(),
                        old.m_8962_(), server.m_129783_().m_46467_(), token);
                PENDING_BED.put(player.m_20148_(), pending);
                // Starts loading only when the world is not yet loaded. processPendingBed requests
                // it again on each tick while it is still missing.
                if (ExternalDimensionLoader.getLoadedWorld(targetId).isEmpty()) {
                    ExternalDimensionLoader.ensureLoaded(server, info);
                }
                SolveZo.LOGGER.info("WDL BED RESPAWN_PENDING player={} target={} pos={}",
                        player.m_20148_(), targetId, personalPos);
                return;
            }
            // The stored spawn points at a dimension that is no longer allowed, so it is cleared
            // and the player is queued for the overworld.
            clearStaleWdlSpawn(player);
            PENDING_OVERWORLD.add(player.m_20148_());
            SolveZo.LOGGER.info("WDL BED RESPAWN_FALLBACK player={} target={} reason=stored_target_no_longer_allowed",
                    player.m_20148_(), targetId);
            return;
        }
        ResourceLocation sourceKey = old.m_9236_().m_46472_().m_135782_();
        RuntimeDimensionIdentity.Parsed sourcePhysical = RuntimeDimensionIdentity.parse(sourceKey).orElse(null);
        if (sourcePhysical == null || DimensionCatalog.get(sourcePhysical.logicalId()).isEmpty()) {
            return;
        }
        // Resolves the mode from the per-dimension value unless that value is "INHERIT". For
        // example, with a global mode of "OVERWORLD", "INHERIT" keeps "OVERWORLD" while any other
        // per-dimension string replaces it. Only an exact "OVERWORLD" queues the player.
        String mode = WdlConfigManager.getRespawnMode();
        var sourceInfo = DimensionCatalog.get(sourcePhysical.logicalId()).orElse(null);
        if (sourceInfo != null && sourceInfo.definition().respawn() != null) {
            String perDim = sourceInfo.definition().respawn().mode();
            if (!"INHERIT".equals(perDim)) {
                mode = perDim;
            }
        }
        if ("OVERWORLD".equals(mode)) {
            PENDING_OVERWORLD.add(player.m_20148_());
            SolveZo.LOGGER.info("WDL respawn queued for Overworld: player={} source={}",
                    old.m_36316_().getName(), sourceKey);
        }
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A pending forced exit takes over the respawn, so neither queue is used. Both entries
        // stay in place.
        if (ForcedExitManager.isPending(player.m_20148_())) {
            return;
        }
        // A bed entry takes priority and is tried at once. If its dimension is still loading, the
        // entry stays and tick retries it.
        if (PENDING_BED.containsKey(player.m_20148_())) {
            processPendingBed(player.m_284548_().m_7654_(), PENDING_BED.get(player.m_20148_()));
            return;
        }
        // remove returns true only for a queued player, so each queued death gives at most one
        // overworld redirect.
        if (!PENDING_OVERWORLD.remove(player.m_20148_())) {
            return;
        }
        teleportOverworld(player, "legacy_overworld_policy");
    }

    public static void tick(MinecraftServer server) {
        // Iterates over a snapshot, so entries finished or cancelled during this pass do not
        // affect the loop.
        for (PendingBedRespawn pending : PENDING_BED.values().toArray(PendingBedRespawn[]::new)) {
            processPendingBed(server, pending);
        }
    }

    /**
     * The checks run in a fixed order: a player missing or under forced exit cancels with no
     * teleport. A disallowed definition, a blocking reset, a timeout, a missing bed block or an
     * obstructed bed falls back to the overworld. An unloaded world just waits. The containsKey
     * check skips records already finished earlier in the same tick by onRespawn.
     */
    private static void processPendingBed(MinecraftServer server, PendingBedRespawn pending) {
        if (server == null || pending == null || !PENDING_BED.containsKey(pending.playerId())) {
            return;
        }
        ServerPlayer player = server.m_6846_().m_11259_(pending.playerId());
        if (player == null) {
            cancelPendingBed(pending.playerId());
            return;
        }
        if (ForcedExitManager.isPending(player.m_20148_())
                || ForcedExitManager.hasPersistentObligation(server, player.m_20148_())) {
            cancelPendingBed(pending.playerId());
            SolveZo.LOGGER.info("WDL BED RESPAWN canceled player={} target={} reason=forced_exit_authority",
                    player.m_20148_(), pending.targetId());
            return;
        }
        var info = DimensionCatalog.get(pending.targetId()).orElse(null);
        boolean stillAllowed = info != null
                && info.definition().enabled()
                && info.status() == ImportedWorldInfo.Status.READY
                && info.definition().bed() != null
                && info.definition().bed().allowBedRespawn();
        if (!stillAllowed) {
            fallbackBedRespawn(player, pending, "definition_disabled_or_invalid");
            return;
        }
        if (RuntimeResetManager.blocksAdmission(server, pending.targetId(), "bed_respawn_pending", player.m_20148_().toString())) {
            fallbackBedRespawn(player, pending, "runtime_reset");
            return;
        }
        long now = server.m_129783_().m_46467_();
        // Example: with a start at 10_000 and now at 16_000, the difference of 6000 is not greater
        // than the limit, so the attempt continues. At 16_001 it falls back.
        if (now - pending.startedGameTime() > BED_RESPAWN_TIMEOUT_TICKS) {
            fallbackBedRespawn(player, pending, "timeout");
            return;
        }
        ServerLevel target = ExternalDimensionLoader.getLoadedWorld(pending.targetId()).orElse(null);
        // Waiting is not bounded by the load itself. The timeout check above eventually ends it.
        if (target == null) {
            ExternalDimensionLoader.ensureLoaded(server, info);
            return;
        }
        BlockPos bedPos = pending.bedPos();
        // The block at the stored position must still carry BlockTags.f_13038_. Otherwise the bed
        // is treated as gone.
        if (!target.m_8055_(bedPos).m_204336_(BlockTags.f_13038_)) {
            fallbackBedRespawn(player, pending, "bed_missing");
            return;
        }
        SafeBedTarget safe = findSafeBedTarget(target, bedPos);
        if (safe == null) {
            fallbackBedRespawn(player, pending, "bed_obstructed");
            return;
        }
        try {
            // Uses the stored angle together with the player's current m_146909_ value. A teleport
            // that is not committed, or one that throws, ends in the overworld fallback.
            ManagedPlayerTeleport.Result teleport = ManagedPlayerTeleport.teleport(
                    player, target, safe.x(), safe.y(), safe.z(), pending.angle(),
                    player.m_146909_(), "respawn_bed_restore", false);
            if (!teleport.committed()) {
                fallbackBedRespawn(player, pending, "teleport_not_committed");
                return;
            }
            // Only completes after a committed teleport, which releases the pin and the entry.
            finishPendingBed(pending);
            SolveZo.LOGGER.info("WDL BED RESPAWN_COMPLETE player={} target={} pos=({}, {}, {}) recoveredAfterException={}",
                    player.m_20148_(), pending.targetId(), safe.x(), safe.y(), safe.z(),
                    teleport.recoveredAfterException());
        } catch (Throwable failure) {
            SolveZo.LOGGER.error("WDL bed respawn teleport failed for {}", player.m_20148_(), failure);
            fallbackBedRespawn(player, pending, "teleport_exception");
        }
    }

    /**
     * Returns the first of 16 offsets that passes safeStandingSpot, or null when none does. The
     * block is centred on x and z and raised 0.1 on y. For example, a bed at (10, 64, -5) with the
     * first offset clear gives (11.5, 64.1, -5.5).
     */
    private static SafeBedTarget findSafeBedTarget(ServerLevel level, BlockPos bedPos) {
        // Candidate feet positions around the bed, checked in order
        int[][] offsets = {
                {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1},
                {1, 0, 1}, {1, 0, -1}, {-1, 0, 1}, {-1, 0, -1},
                {2, 0, 0}, {-2, 0, 0}, {0, 0, 2}, {0, 0, -2},
                {1, 1, 0}, {-1, 1, 0}, {0, 1, 1}, {0, 1, -1}
        };
        for (int[] o : offsets) {
            BlockPos feet = bedPos.m_7918_(o[0], o[1], o[2]);
            if (safeStandingSpot(level, feet)) {
                return new SafeBedTarget(feet.m_123341_() + 0.5D, feet.m_123342_() + 0.1D, feet.m_123343_() + 0.5D);
            }
        }
        return null;
    }

    private static boolean safeStandingSpot(ServerLevel level, BlockPos feet) {
        // One shared collision context is used for all three blocks. The same shape test must hold
        // at the feet and head positions and must fail for the block below.
        CollisionContext ctx = CollisionContext.m_82749_();
        boolean feetClear = level.m_8055_(feet).m_60742_(level, feet, ctx).m_83281_();
        BlockPos head = feet.m_7494_();
        boolean headClear = level.m_8055_(head).m_60742_(level, head, ctx).m_83281_();
        BlockPos floor = feet.m_7495_();
        boolean floorSolid = !level.m_8055_(floor).m_60742_(level, floor, ctx).m_83281_();
        return feetClear && headClear && floorSolid;
    }

    /**
     * The stale spawn is cleared and the entry and pin are released before the teleport. This way
     * a failed overworld teleport cannot leave the bed respawn pending.
     */
    private static void fallbackBedRespawn(ServerPlayer player, PendingBedRespawn pending, String reason) {
        clearStaleWdlSpawn(player);
        finishPendingBed(pending);
        teleportOverworld(player, "bed_fallback:" + reason);
        SolveZo.LOGGER.info("WDL BED RESPAWN_FALLBACK player={} target={} reason={}",
                player.m_20148_(), pending.targetId(), reason);
    }

    /**
     * Failures are logged and reported in chat through a translation key. Nothing is retried, and
     * callers have already dropped their pending state.
     */
    private static void teleportOverworld(ServerPlayer player, String reason) {
        try {
            OverworldReturnResolver.Target target = OverworldReturnResolver.resolve(player);
            ManagedPlayerTeleport.Result teleport = ManagedPlayerTeleport.teleport(
                    player, target.level(), target.x(), target.y(), target.z(),
                    target.yaw(), target.pitch(), "respawn_overworld:" + reason, false);
            if (!teleport.committed()) {
                SolveZo.LOGGER.error("WDL Overworld respawn fallback not committed player={} reason={} failure={}",
                        player.m_20148_(), reason, teleport.failure() == null ? "none" : teleport.failure().toString());
                PlayerPresentation.chat(player,
                        Component.m_237115_("message.solvezo.respawn.fallback_failed"));
                return;
            }
            SolveZo.LOGGER.info("WDL respawn completed in Overworld: player={} reason={} recoveredAfterException={}",
                    player.m_36316_().getName(), reason, teleport.recoveredAfterException());
        } catch (Throwable failure) {
            SolveZo.LOGGER.error("WDL Overworld respawn fallback failed for {}",
                    player.m_20148_(), failure);
            PlayerPresentation.chat(player, Component.m_237115_("message.solvezo.respawn.fallback_failed"));
        }
    }

    private static void clearStaleWdlSpawn(ServerPlayer player) {
        // Clears only spawns whose dimension is still catalogued, so spawns elsewhere are left
        // alone.
        RuntimeDimensionIdentity.Parsed physical = RuntimeDimensionIdentity.parse(
                player.m_8963_().m_135782_()).orElse(null);
        if (physical != null && DimensionCatalog.get(physical.logicalId()).isPresent()) {
            player.m_9158_(Level.f_46428_, null, 0.0f, false, false);
        }
    }

    /**
     * Drops both kinds of pending state so nothing is applied to a player who is no longer online.
     */
    public static void onLogout(ServerPlayer player) {
        PENDING_OVERWORLD.remove(player.m_20148_());
        cancelPendingBed(player.m_20148_());
    }

    /**
     * The token is fixed per player, so the same string pins and unpins the target.
     */
    private static String respawnPinToken(UUID playerId) {
        return "respawn:" + playerId;
    }

    private static void finishPendingBed(PendingBedRespawn pending) {
        // The two-argument remove deletes the mapping only while it still points at this exact
        // record. The unpin then uses this record's own target and token.
        PENDING_BED.remove(pending.playerId(), pending);
        RuntimeDimensionPins.unpin(pending.targetId(), pending.pinToken());
    }

    private static void cancelPendingBed(UUID playerId) {
        // Unpins only when an entry existed, so cancelling twice is harmless.
        PendingBedRespawn pending = PENDING_BED.remove(playerId);
        if (pending != null) {
            RuntimeDimensionPins.unpin(pending.targetId(), pending.pinToken());
        }
    }

    /**
     * Releases every held pin before emptying the map, so no dimension stays pinned after a reset
     * of this state.
     */
    public static void clear() {
        PENDING_OVERWORLD.clear();
        for (PendingBedRespawn pending : PENDING_BED.values()) {
            RuntimeDimensionPins.unpin(pending.targetId(), pending.pinToken());
        }
        PENDING_BED.clear();
    }

    /**
     * Snapshot of one bed respawn: the player, the logical target id, the block to restore beside,
     * the saved angle, the start game time for the timeout, and the pin token.
     */
    private record PendingBedRespawn(
        java.util.UUID playerId,
        String targetId,
        BlockPos bedPos,
        float angle,
        long startedGameTime,
        String pinToken
) {
    }

    /**
     * Final feet coordinates for the teleport, already centred and lifted.
     */
    private record SafeBedTarget(double x, double y, double z) {
    }
}
