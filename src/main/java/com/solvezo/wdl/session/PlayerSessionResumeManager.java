/*
 * Keeps a player's position in a catalogued external dimension across logout or server shutdown
 * and puts them back there on a later login. Logout and server stop write a SessionResumeEntry
 * into persistent saved data; onLogin checks that record against the catalog, the runtime-reset
 * generation, reset blocking and timed-session admission, then drops it, holds the player, or
 * parks them at Overworld spawn and registers a PendingResume while pinning the target dimension.
 * tick re-checks each pending resume, asks for the dimension to load, and teleports once it is
 * loaded, or gives up after a timeout. A pending forced exit overrides every step, and each path
 * that drops a pending entry also unpins its token.
 */
package com.solvezo.wdl.session;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.gatehistory.GateTravelHistoryManager;
import com.solvezo.wdl.presentation.PlayerPresentation;
import com.solvezo.wdl.saved.PlayerSessionResumeSavedData;
import com.solvezo.wdl.timedsession.ForcedExitManager;
import com.solvezo.wdl.timedsession.TimedDimensionSessionManager;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.ManagedPlayerTeleport;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.RuntimeDimensionPins;
import com.solvezo.wdl.world.runtime.reset.RuntimeResetManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Restores a player's saved location in an external dimension after login. */
public final class PlayerSessionResumeManager {
    /**
     * 20 * 60 * 5 = 6000 game ticks, five minutes at the standard 20 ticks per second, counted
     * from the Overworld game time stored when onLogin creates the PendingResume.
     */
    private static final long RESUME_TIMEOUT_TICKS = 20L * 60L * 5L;
    /**
     * In-memory only and keyed by player id, so each player has at most one entry because put
     * overwrites. A restart loses these entries but not the persistent record, which is cleared
     * only on completion or permanent failure.
     */
    private static final Map<UUID, PendingResume> PENDING = new ConcurrentHashMap<>();

    private PlayerSessionResumeManager() {}

    public static boolean isPending(UUID playerId) {
        return playerId != null && PENDING.containsKey(playerId);
    }

    public static void onLogout(ServerPlayer player) {
        if (player == null) return;
        // Returns before touching PENDING, so any leftover entry stays until tick sees the player
        // offline or the forced exit pending and finishes it.
        if (ForcedExitManager.isPending(player.m_20148_())) return;
        // A non-null result means a resume was still in flight, so the current location is not
        // snapshotted and the earlier saved record stays.
        PendingResume pending = PENDING.remove(player.m_20148_());
        if (pending != null) {
            RuntimeDimensionPins.unpin(pending.targetId(), pending.pinToken());
            // A logout while restoring keeps the saved record untouched.
            SolveZo.LOGGER.info("WDL SESSION_RESUME PRESERVE player={} target={} reason=logout_while_pending", player.m_20148_(), pending.targetId());
            return;
        }
        // A normal logout overwrites the record with the current location, or clears it if the
        // player is not in an eligible dimension.
        snapshotCurrentLocation(player, "logout");
    }

    public static void onServerStopping(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Players under a forced exit, pending now or persistently owed, are skipped so their
            // stored record is neither overwritten nor cleared.
            if (ForcedExitManager.isPending(player.m_20148_())
                    || ForcedExitManager.hasPersistentObligation(server, player.m_20148_())) {
                SolveZo.LOGGER.info("WDL SESSION_RESUME SKIP player={} reason=forced_exit_authority", player.m_20148_());
                continue;
            }
            if (PENDING.containsKey(player.m_20148_())) {
                // Keep the saved record while a resume is still in flight.
                SolveZo.LOGGER.info("WDL SESSION_RESUME PRESERVE player={} reason=server_stopping_while_pending", player.m_20148_());
                continue;
            }
            snapshotCurrentLocation(player, "server_stopping");
        }
    }

    /**
     * Each check ends the method. Order: forced exit, no record, invalid target, generation
     * mismatch, reset block, timed-session refusal, already in place; only then is a pending
     * resume created.
     */
    public static void onLogin(ServerPlayer player) {
        if (player == null) return;
        if (ForcedExitManager.isPending(player.m_20148_())) return;
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) return;
        SessionResumeEntry entry = PlayerSessionResumeSavedData.get(server).getEntry(player.m_20148_());
        if (entry == null) return;

        ImportedWorldInfo info = validTarget(entry.dimensionId());
        // An unknown, disabled or not-ready target is a permanent failure: the record and gate
        // history are wiped and the player stays at spawn.
        if (info == null) {
            PlayerSessionResumeSavedData.get(server).clear(player.m_20148_());
            GateTravelHistoryManager.clear(player,
                    "session_resume_permanent_fallback:invalid_saved_target");
            moveToSafeOverworld(player, "invalid_saved_target", false);
            PlayerPresentation.sessionRestoreFailed(player);
            SolveZo.LOGGER.warn("WDL SESSION_RESUME FALLBACK player={} target={} reason=definition_missing_disabled_or_not_ready", player.m_20148_(), entry.dimensionId());
            return;
        }

        long currentGeneration = RuntimeResetManager.currentGeneration(server, entry.dimensionId());
        // Example: saved 3 and current 3 is valid; saved 2 and current 3 is a mismatch. A legacy
        // record (-1, no generation stored) is accepted only while the current generation is 0.
        boolean generationValid = entry.runtimeGeneration() == currentGeneration
                || (entry.runtimeGeneration() == SessionResumeEntry.LEGACY_UNKNOWN_GENERATION && currentGeneration == 0L);
        if (!generationValid) {
            PlayerSessionResumeSavedData.get(server).clear(player.m_20148_());
            GateTravelHistoryManager.clear(player,
                    "session_resume_generation_mismatch");
            moveToSafeOverworld(player, "runtime_generation_mismatch", false);
            PlayerPresentation.sessionRestoreFailed(player);
            SolveZo.LOGGER.warn("WDL SESSION_RESUME FALLBACK player={} target={} reason=runtime_generation_mismatch saved={} current={}",
                    player.m_20148_(), entry.dimensionId(), entry.runtimeGeneration(), currentGeneration);
            return;
        }

        // A reset block is treated as temporary. The record is kept and gate history preserved
        // (true), and no PENDING entry is made, so the resume is tried again on a later login.
        if (RuntimeResetManager.blocksAdmission(server,
                entry.dimensionId(),
                "session_resume_login",
                player.m_20148_().toString())) {
            moveToSafeOverworld(player, "runtime_reset_pending", true);
            SolveZo.LOGGER.info("WDL SESSION_RESUME HOLDING player={} target={} reason=runtime_reset record_preserved=true",
                    player.m_20148_(), entry.dimensionId());
            return;
        }

        TimedDimensionSessionManager.Admission admission =
                TimedDimensionSessionManager.checkAdmission(server, entry.dimensionId());
        if (!admission.allowed()) {
            // The hold reason is built from the admission's enum name in lower case after
            // "timed_session_".
            moveToSafeOverworld(player, "timed_session_" + admission.name().toLowerCase(), true);
            PlayerPresentation.sessionResumeBlocked(player);
            SolveZo.LOGGER.warn("WDL SESSION_RESUME BLOCKED player={} target={} state={} record_preserved=true",
                    player.m_20148_(), entry.dimensionId(), admission);
            return;
        }

        RuntimeDimensionIdentity.Parsed currentPhysical = RuntimeDimensionIdentity
                .parse(player.m_284548_().m_46472_().m_135782_())
                .orElse(null);
        // Login already placed the player in the current physical copy of the saved logical
        // dimension. Nothing needs teleporting, so only the record is dropped and no pin is taken.
        if (currentPhysical != null
                && entry.dimensionId().equals(currentPhysical.logicalId())
                && ExternalDimensionLoader.isCurrentPhysical(server, player.m_284548_().m_46472_())) {
            PlayerSessionResumeSavedData.get(server).clear(player.m_20148_());
            PlayerPresentation.sessionRestored(player);
            SolveZo.LOGGER.info("WDL SESSION_RESUME COMPLETE player={} target={} mode=vanilla_already_restored", player.m_20148_(), entry.dimensionId());
            return;
        }

        // The token is derived from the player id alone, so every resume for the same player pins
        // and unpins with the same string.
        String token = pinToken(player.m_20148_());
        RuntimeDimensionPins.pin(entry.dimensionId(), token);
        // The Overworld game time recorded here is the baseline for the timeout check in tick.
        PendingResume pending = new PendingResume(player.m_20148_(), entry,
                server.m_129783_().m_46467_(), token);
        PENDING.put(player.m_20148_(), pending);
        // The player waits at Overworld spawn with gate history preserved while the target loads.
        moveToSafeOverworld(player, "holding_for_resume", true);
        // Loading is requested here only if the world is absent; tick keeps requesting it until
        // the world appears.
        if (ExternalDimensionLoader.getLoadedWorld(entry.dimensionId()).isEmpty()) {
            ExternalDimensionLoader.ensureLoaded(server, info);
        }
        SolveZo.LOGGER.info("WDL SESSION_RESUME PENDING player={} target={} pos=({}, {}, {}) token={}",
                player.m_20148_(), entry.dimensionId(), entry.x(), entry.y(), entry.z(), token);
        PlayerPresentation.actionBarLong(player,
                Component.m_237115_("message.solvezo.session.restoring"));
    }

    /**
     * Runs the same checks as onLogin again because reset or admission state can change while the
     * player waits. The loop walks an array copy, so finishPending can remove entries mid-pass,
     * and the containsKey check skips any entry already removed since the copy was taken.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        long now = server.m_129783_().m_46467_();
        for (PendingResume pending : PENDING.values().toArray(PendingResume[]::new)) {
            if (!PENDING.containsKey(pending.playerId())) continue;
            ServerPlayer player = server.m_6846_().m_11259_(pending.playerId());
            // The player went offline: the pending entry and pin are dropped, but the saved record
            // is kept for their next login.
            if (player == null) {
                finishPending(pending, false);
                continue;
            }
            if (ForcedExitManager.isPending(player.m_20148_())) {
                // A pending forced exit takes precedence over the resume.
                finishPending(pending, false);
                SolveZo.LOGGER.info("WDL SESSION_RESUME canceled player={} target={} reason=forced_exit_authority", player.m_20148_(), pending.targetId());
                continue;
            }
            ImportedWorldInfo info = validTarget(pending.targetId());
            if (info == null) {
                failPermanent(player, pending, "definition_missing_disabled_or_not_ready");
                continue;
            }
            long currentGeneration =
                    RuntimeResetManager.currentGeneration(server, pending.targetId());
            SessionResumeEntry pendingEntry = pending.entry();
            boolean generationValid =
                    pendingEntry.runtimeGeneration() == currentGeneration
                            || (pendingEntry.runtimeGeneration()
                            == SessionResumeEntry.LEGACY_UNKNOWN_GENERATION
                            && currentGeneration == 0L);
            if (!generationValid) {
                failPermanent(player, pending, "runtime_generation_mismatch");
                continue;
            }
            // As in onLogin, a reset block cancels this attempt but keeps the record and gate
            // history, so a later login retries.
            if (RuntimeResetManager.blocksAdmission(server,
                    pending.targetId(),
                    "session_resume_pending",
                    player.m_20148_().toString())) {
                finishPending(pending, false);
                moveToSafeOverworld(player, "runtime_reset_pending", true);
                SolveZo.LOGGER.info("WDL SESSION_RESUME HOLDING player={} target={} reason=runtime_reset record_preserved=true phase=pending",
                        player.m_20148_(), pending.targetId());
                continue;
            }

            TimedDimensionSessionManager.Admission admission =
                    TimedDimensionSessionManager.checkAdmission(server, pending.targetId());
            if (!admission.allowed()) {
                finishPending(pending, false);
                moveToSafeOverworld(player,
                        "timed_session_" + admission.name().toLowerCase(),
                        true);
                PlayerPresentation.sessionResumeBlocked(player);
                SolveZo.LOGGER.warn("WDL SESSION_RESUME BLOCKED player={} target={} state={} record_preserved=true phase=pending",
                        player.m_20148_(), pending.targetId(), admission);
                continue;
            }
            // Checked after the admission checks, so a blocked dimension ends as a preserved hold
            // rather than a timeout. Example: started at 1000, now 7000 gives 6000, which is not
            // more than 6000, so it keeps waiting; at 7001 it fails.
            if (now - pending.startedGameTime() > RESUME_TIMEOUT_TICKS) {
                failPermanent(player, pending, "timeout");
                continue;
            }
            ServerLevel target = ExternalDimensionLoader.getLoadedWorld(pending.targetId()).orElse(null);
            // Not loaded yet: request the load again and retry on the next tick without
            // teleporting.
            if (target == null) {
                ExternalDimensionLoader.ensureLoaded(server, info);
                continue;
            }

            SessionResumeEntry entry = pending.entry();
            try {
                // The final true sits in the same argument slot that moveToSafeOverworld fills
                // with preserveGateHistory.
                ManagedPlayerTeleport.Result teleport = ManagedPlayerTeleport.teleport(player, target,
                        entry.x(), entry.y(), entry.z(), entry.yaw(), entry.pitch(),
                        "session_resume_restore", true);
                if (!teleport.committed()) {
                    SolveZo.LOGGER.error("WDL SESSION_RESUME teleport not committed player={} target={} failure={}",
                            player.m_20148_(), entry.dimensionId(),
                            teleport.failure() == null ? "none" : teleport.failure().toString());
                    failPermanent(player, pending, "teleport_not_committed");
                    continue;
                }
                // The record is cleared before finishPending; passing success=true skips the
                // "pending cleared" log line.
                PlayerSessionResumeSavedData.get(server).clear(player.m_20148_());
                finishPending(pending, true);
                PlayerPresentation.sessionRestored(player);
                SolveZo.LOGGER.info("WDL SESSION_RESUME COMPLETE player={} target={} pos=({}, {}, {}) recoveredAfterException={}",
                        player.m_20148_(), entry.dimensionId(), entry.x(), entry.y(), entry.z(),
                        teleport.recoveredAfterException());
            } catch (Throwable failure) {
                // Any Throwable, not only exceptions, becomes a permanent fallback, so a failed
                // teleport never leaves the entry to retry forever.
                SolveZo.LOGGER.error("WDL SESSION_RESUME teleport failed player={} target={}",
                        player.m_20148_(), entry.dimensionId(), failure);
                failPermanent(player, pending, "teleport_exception");
            }
        }
    }

    /**
     * Unpins and drops every in-memory resume but leaves the persistent records alone, so each
     * player's resume starts again on their next login.
     */
    public static void clearRuntime() {
        for (PendingResume pending : PENDING.values()) RuntimeDimensionPins.unpin(pending.targetId(), pending.pinToken());
        PENDING.clear();
    }

    /**
     * Saves only when the player stands in the current physical copy of a catalogued, enabled and
     * READY external dimension. Otherwise the record is cleared, so logging out elsewhere erases
     * an older location. The generation captured here lets onLogin detect a reset that happened in
     * between.
     */
    private static void snapshotCurrentLocation(ServerPlayer player, String reason) {
        if (ForcedExitManager.isPending(player.m_20148_())) return;
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) return;
        ResourceLocation key = player.m_284548_().m_46472_().m_135782_();
        PlayerSessionResumeSavedData data = PlayerSessionResumeSavedData.get(server);
        RuntimeDimensionIdentity.Parsed physical = RuntimeDimensionIdentity.parse(key).orElse(null);
        if (physical == null || DimensionCatalog.get(physical.logicalId()).isEmpty()
                || !ExternalDimensionLoader.isCurrentPhysical(server, player.m_284548_().m_46472_())) {
            // Only current physical copies of catalogued external dimensions are remembered.
            data.clear(player.m_20148_());
            return;
        }
        String logicalId = physical.logicalId();
        ImportedWorldInfo info = validTarget(logicalId);
        if (info == null) {
            data.clear(player.m_20148_());
            SolveZo.LOGGER.warn("WDL SESSION_RESUME not saved player={} target={} reason={} detail=definition_invalid", player.m_20148_(), logicalId, reason);
            return;
        }
        long runtimeGeneration = RuntimeResetManager.currentGeneration(server, logicalId);
        SessionResumeEntry entry = new SessionResumeEntry(logicalId, runtimeGeneration,
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        data.put(player.m_20148_(), entry);
        SolveZo.LOGGER.info("WDL SESSION_RESUME SAVED player={} target={} pos=({}, {}, {}) reason={}",
                player.m_20148_(), entry.dimensionId(), entry.x(), entry.y(), entry.z(), reason);
    }

    /**
     * Returns null unless the catalog has the id, its definition is enabled and its status is
     * READY.
     */
    private static ImportedWorldInfo validTarget(String targetId) {
        ImportedWorldInfo info = DimensionCatalog.get(targetId).orElse(null);
        if (info == null) return null;
        if (!info.definition().enabled()) return null;
        if (info.status()!= ImportedWorldInfo.Status.READY) return null;
        return info;
    }

    /**
     * Undoes everything: clears the record, unpins, wipes gate history, moves the player to spawn
     * with history not preserved, and tells the player.
     */
    private static void failPermanent(ServerPlayer player, PendingResume pending, String reason) {
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server != null) PlayerSessionResumeSavedData.get(server).clear(player.m_20148_());
        finishPending(pending, false);
        GateTravelHistoryManager.clear(player,
                "session_resume_permanent_fallback:" + reason);
        moveToSafeOverworld(player, "resume_fallback:" + reason, false);
        PlayerPresentation.sessionRestoreFailed(player);
        SolveZo.LOGGER.warn("WDL SESSION_RESUME FALLBACK player={} target={} reason={}", player.m_20148_(), pending.targetId(), reason);
    }

    /**
     * Targets the centre of the Overworld spawn block, keeping the player's rotation. Example:
     * spawn (10, 64, -3) gives (10.5, 64.1, -2.5). Failures are only logged and callers carry on
     * regardless.
     */
    private static void moveToSafeOverworld(ServerPlayer player, String reason,
            boolean preserveGateHistory) {
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) return;
        ServerLevel overworld = server.m_129783_();
        BlockPos spawn = overworld.m_220360_();
        try {
            ManagedPlayerTeleport.Result teleport = ManagedPlayerTeleport.teleport(player, overworld,
                    spawn.m_123341_() + 0.5D, spawn.m_123342_() + 0.1D, spawn.m_123343_() + 0.5D,
                    player.m_146908_(), player.m_146909_(), "session_resume_holding:" + reason,
                    preserveGateHistory);
            if (!teleport.committed()) {
                SolveZo.LOGGER.error("WDL SESSION_RESUME holding teleport not committed player={} reason={} failure={}",
                        player.m_20148_(), reason, teleport.failure() == null ? "none" : teleport.failure().toString());
                return;
            }
            SolveZo.LOGGER.info("WDL SESSION_RESUME HOLDING player={} reason={} pos={} recoveredAfterException={}", player.m_20148_(), reason, spawn, teleport.recoveredAfterException());
        } catch (Throwable failure) {
            SolveZo.LOGGER.error("WDL SESSION_RESUME failed to move player {} to safe Overworld holding point", player.m_20148_(), failure);
        }
    }

    private static void finishPending(PendingResume pending, boolean success) {
        // The two-argument remove deletes the mapping only while it still points at this exact
        // record, so a newer PendingResume for the same player stays in the map.
        PENDING.remove(pending.playerId(), pending);
        RuntimeDimensionPins.unpin(pending.targetId(), pending.pinToken());
        if (!success) SolveZo.LOGGER.info("WDL SESSION_RESUME pending cleared player={} target={}", pending.playerId(), pending.targetId());
    }

    private static String pinToken(UUID playerId) {
        return "session_resume:" + playerId;
    }

    /**
     * Immutable snapshot of one in-flight resume; targetId is the saved entry's logical dimension
     * id.
     */
    private record PendingResume(UUID playerId, SessionResumeEntry entry, long startedGameTime, String pinToken) {
        String targetId() { return entry.dimensionId(); }
    }
}
