package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.DimensionRuntimeDefinition;
import com.solvezo.wdl.saved.RuntimeLifecycleSavedData;
import com.solvezo.wdl.saved.TimedDimensionSessionSavedData;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.ResidentResetCompatibilityPolicy;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.RuntimeDimensionPins;
import com.solvezo.wdl.world.runtime.WorldMirror;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Drives the per-dimension reset lifecycle stored in RuntimeLifecycleSavedData. The static maps
 * are process-wide, keyed by normalized id, and not saved.
 */
public final class RuntimeResetManager {
    /**
     * Used as a concurrent set: every value put is TRUE.
     */
    private static final ConcurrentHashMap<String, Boolean> KEEP_LOADED_SUSPENDED = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Boolean> RESIDENT_LIVE_SEEN_THIS_PROCESS = new ConcurrentHashMap<>();

    /**
     * In the shown code, any authority other than NONE makes callers defer or block instead of
     * acting.
     */
    private enum DestructiveAuthority { NONE, MATCHED_DESTRUCTIVE, BLOCKED }
    private record DestructiveAuthorityDecision(DestructiveAuthority authority, String reason,
                                                ResetJournalEntry journal) {
    }

    /**
     * Advances each dimension's reset by one phase step per call. It does nothing without a server
     * or without saved-data authority.
     */
    public static void tickStartPostLifecycle(MinecraftServer server) {
        if (server == null) {
            return;
        }
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) {
            return;
        }
        // Mounted rotations are promoted before any per-phase step runs.
        promoteMountedRotations(server, data);

        // Iterates a copied array because the phase handlers put new states into data during the
        // loop. Each entry is then re-read by normalized id, since an earlier handler in the same
        // tick may have replaced or removed it. A missing entry is skipped.
        for (RuntimeDimensionState snapshot : data.all().toArray(RuntimeDimensionState[]::new)) {
            String id = normalize(snapshot.dimensionId());
            RuntimeDimensionState state = data.state(id);
            if (state == null) {
                continue;
            }
            try {
                switch (state.phase()) {
                    case UNLOAD_REQUESTED -> postUnload(server, data, state);
                    case QUARANTINED -> startRestage(server, data, state);
                    case RESTAGING -> observeRestage(server, data, state);
                    case COMMIT_READY -> commitGeneration(server, data, state);
                    case CLEANUP_PENDING -> cleanupQuarantine(server, data, state);
                    default -> {
                    }
                }
            } catch (Throwable failure) {
                // Any Throwable, Errors included, moves only this dimension to blocked with an
                // "exception:" reason. The loop then goes on with the other dimensions.
                failBlocked(server, data, state, "exception:" + rootMessage(failure), failure);
            }
        }
    }

    /**
     * At shutdown, each restart-deferred resident reset is either sealed for the next start or
     * cancelled with a reason.
     */
    public static void onServerStopping(MinecraftServer server) {
        if (server == null) {
            return;
        }
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) {
            return;
        }
        for (RuntimeDimensionState snapshot : data.all().toArray(RuntimeDimensionState[]::new)) {
            RuntimeDimensionState state = data.state(normalize(snapshot.dimensionId()));
            if (state == null || !isResidentRestartDeferred(state)) {
                continue;
            }
            String id = normalize(state.dimensionId());
            ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
            ServerLevel level = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
            if (level != null) {
                // Marks the target as live in this process. While marked,
                // convertResidentDeferredOffline defers instead of resetting offline.
                // normalGateResidentReopenBlocker and rotationStartBlocker both require this mark.
                RESIDENT_LIVE_SEEN_THIS_PROCESS.put(id, Boolean.TRUE);
            }
            String blocker = residentShutdownSealBlocker(server, info, level, state);
            if (blocker != null) {
                // A seal blocker cancels the deferred reset before any destructive step instead of
                // leaving it pending across the restart.
                cancelResidentPreDestructive(server, data, state,
                        "vs_resident_shutdown_seal_failed:" + blocker);
                SolveZo.LOGGER.warn(
                        "WDL RESET VS_RESIDENT_SEAL dimension={} operation={} result=cancel reason={}",
                        id, state.operationId(), blocker);
                continue;
            }
            // Only a seal with no blocker gets here. The id is marked keep-loaded-suspended and
            // its queued lifecycle work is dropped.
            KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
            ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
            SolveZo.LOGGER.info(
                    "WDL RESET VS_RESIDENT_SEAL dimension={} operation={} result=sealed generation={}->{}",
                    id, state.operationId(), state.fromGeneration(), state.toGeneration());
        }
    }

    /**
     * Checks whether a live resident dimension may be armed for reset.
     * Returns the blocking reason, or null when arming may proceed.
     */
    private static String residentLiveArmBlocker(MinecraftServer server,
                                                 ImportedWorldInfo info,
                                                 ServerLevel level,
                                                 RuntimeDimensionState armed) {
        return residentLiveArmBlocker(server, info, level, armed, false);
    }

    /**
     * Every blocker is returned as a reason string, and the first failing check wins, so the check
     * order decides which reason is reported.
     */
    private static String residentLiveArmBlocker(MinecraftServer server,
                                                 ImportedWorldInfo info,
                                                 ServerLevel level,
                                                 RuntimeDimensionState armed,
                                                 boolean allowNormalGatePendingPin) {
        String id = normalize(armed.dimensionId());
        if (info == null || !info.definition().enabled() || info.status() != ImportedWorldInfo.Status.READY
                || info.definition().runtime() == null || !info.definition().runtime().resetOnEmpty()) {
            return "vs_resident_definition_or_reset_not_ready";
        }
        if (level == null) {
            return "vs_resident_target_nonlive";
        }
        if (!level.m_6907_().isEmpty()) {
            return "players_present";
        }
        TimedDimensionSessionSavedData timed = TimedDimensionSessionSavedData.get(server);
        if (!timed.authorityAvailable()) {
            return "timed_session_authority_unavailable";
        }
        if (timed.getSession(id) != null) {
            return "timed_session_present";
        }
        // With the normal-gate flag, only pins reported by rotationBlockingTokens block. Without
        // it, any pin other than config:keep_loaded blocks.
        if (allowNormalGatePendingPin) {
            Set<String> pinBlockers = RuntimeDimensionPins.rotationBlockingTokens(id);
            if (!pinBlockers.isEmpty()) {
                return "runtime_pins:" + pinBlockers;
            }
        } else if (RuntimeDimensionPins.hasPinsOtherThan(id, "config:keep_loaded")) {
            return "runtime_pins:" + RuntimeDimensionPins.tokens(id);
        }
        if (ExternalDimensionLoader.isStaging(id)) {
            return "staging_in_progress";
        }
        if (ExternalDimensionLoader.hasPersistentForcedChunks(level)) {
            return "persistent_forced_chunks";
        }
        String vsCleanupBlock = ExternalDimensionLoader.getVsCleanupBlockReason(id);
        // A blank cleanup reason counts as no block.
        if (vsCleanupBlock != null && !vsCleanupBlock.isBlank()) {
            return "vs_cleanup_terminal_block:" + vsCleanupBlock;
        }
        // Path checks run last. An IOException from the path guard becomes a "path_guard:" reason,
        // so the method returns a reason or null and never throws for paths.
        try {
            RuntimeResetPathGuard.Paths paths = proveStatePaths(server, info, armed);
            // A reset needs a complete target mirror and a quarantine path that does not exist
            // yet.
            if (!WorldMirror.isComplete(paths.target())) {
                return "runtime_target_incomplete";
            }
            if (Files.exists(paths.quarantine())) {
                return "quarantine_already_exists";
            }
        } catch (IOException unsafe) {
            return "path_guard:" + rootMessage(unsafe);
        }
        return null;
    }

    /**
     * Checks whether a deferred resident reset can be sealed while the server
     * stops. Returns the blocking reason, or null when sealing may proceed.
     */
    private static String residentShutdownSealBlocker(MinecraftServer server,
                                                      ImportedWorldInfo info,
                                                      ServerLevel level,
                                                      RuntimeDimensionState state) {
        String id = normalize(state.dimensionId());
        // A missing definition is reported apart from a disabled one, so the cancel reason tells
        // the two cases apart.
        if (info == null) {
            return "definition_missing";
        }
        DimensionRuntimeDefinition runtime = info.definition().runtime();
        if (!info.definition().enabled() || info.status() != ImportedWorldInfo.Status.READY || runtime == null) {
            return "definition_disabled_or_not_ready";
        }
        if (!runtime.resetOnEmpty()) {
            return "reset_disabled";
        }
        if (!validResidentDeferredIdentity(state)) {
            return "state_identity_invalid";
        }
        if (level == null) {
            return "target_nonlive";
        }
        if (!level.m_6907_().isEmpty()) {
            return "players_present";
        }
        if (ExternalDimensionLoader.hasPersistentForcedChunks(level)) {
            return "persistent_forced_chunks";
        }
        TimedDimensionSessionSavedData timed = TimedDimensionSessionSavedData.get(server);
        if (!timed.authorityAvailable()) {
            return "timed_session_authority_unavailable";
        }
        if (timed.getSession(id) != null) {
            return "timed_session_present";
        }
        if (RuntimeDimensionPins.hasPinsOtherThan(id, "config:keep_loaded")) {
            return "runtime_pins:" + RuntimeDimensionPins.tokens(id);
        }
        if (ExternalDimensionLoader.isStaging(id)) {
            return "staging_in_progress";
        }
        try {
            RuntimeResetPathGuard.Paths paths = proveStatePaths(server, info, state);
            if (!WorldMirror.isComplete(paths.target())) {
                return "runtime_target_incomplete";
            }
            if (Files.exists(paths.quarantine())) {
                return "quarantine_already_exists";
            }
        } catch (IOException unsafe) {
            return "path_guard:" + rootMessage(unsafe);
        }
        return null;
    }

    /**
     * Tries to turn a restart-deferred resident reset into an offline unload once the target is
     * not live. Each refusal only logs a deferral and leaves the state unchanged.
     */
    private static void convertResidentDeferredOffline(MinecraftServer server,
                                                      RuntimeLifecycleSavedData data,
                                                      RuntimeDimensionState state) {
        String id = normalize(state.dimensionId());
        ServerLevel live = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
        if (live != null) {
            RESIDENT_LIVE_SEEN_THIS_PROCESS.put(id, Boolean.TRUE);
            logDeferred(state, "resident_restart_required");
            return;
        }
        // A target seen live earlier in this process stays deferred even if it is unloaded now.
        // Offline conversion only happens for targets never seen live since the process started.
        if (RESIDENT_LIVE_SEEN_THIS_PROCESS.containsKey(id)) {
            logDeferred(state, "resident_target_seen_live_this_process");
            return;
        }
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null) {
            logDeferred(state, "definition_missing_before_resident_offline_reset");
            return;
        }
        DimensionRuntimeDefinition runtime = info.definition().runtime();
        if (!validResidentDeferredIdentity(state)) {
            logDeferred(state, "resident_deferred_state_identity_invalid");
            return;
        }
        // Authority is decided before the config check. Disabling reset cancels the deferred reset
        // only when no destructive journal step matched. Otherwise the deferral is logged with the
        // authority's block reason.
        DestructiveAuthorityDecision offlineAuthority = destructiveAuthorityDecision(server, state);
        // A null runtime falls through to the not-ready check below and defers there.
        if (runtime != null && !runtime.resetOnEmpty()) {
            if (offlineAuthority.authority() == DestructiveAuthority.NONE) {
                cancelResidentPreDestructive(server, data, state,
                        "config_disabled_before_resident_offline_reset");
            } else {
                logDeferred(state, destructiveAuthorityBlockReason(offlineAuthority));
            }
            return;
        }
        if (!info.definition().enabled() || info.status() != ImportedWorldInfo.Status.READY || runtime == null) {
            logDeferred(state, "definition_disabled_or_not_ready_before_resident_offline_reset");
            return;
        }
        if (offlineAuthority.authority() != DestructiveAuthority.NONE) {
            logDeferred(state, destructiveAuthorityBlockReason(offlineAuthority));
            return;
        }
        TimedDimensionSessionSavedData timedData = TimedDimensionSessionSavedData.get(server);
        if (!timedData.authorityAvailable()) {
            logDeferred(state, "timed_session_authority_unavailable");
            return;
        }
        if (timedData.getSession(id) != null) {
            logDeferred(state, "timed_session_present");
            return;
        }
        if (RuntimeDimensionPins.hasPinsOtherThan(id, "config:keep_loaded")) {
            logDeferred(state, "runtime_pins:" + RuntimeDimensionPins.tokens(id));
            return;
        }
        if (ExternalDimensionLoader.isStaging(id)) {
            logDeferred(state, "staging_in_progress");
            return;
        }
        // The physical target is allocated at most once and persisted with data.put before any
        // path proof runs. A later tick that defers still reuses the same location. The predicate
        // keeps the allocator off locations that are already claimed.
        if (state.targetPhysicalResourceLocation() == null) {
            try {
                ResourceKey<Level> allocated = PhysicalGenerationAllocator.allocate(server, info, state,
                        location -> isPhysicalLocationClaimed(server, location));
                state = state.withTargetPhysicalLocation(allocated.m_135782_());
                data.put(state);
                SolveZo.LOGGER.info(
                        "WDL RESET RESIDENT_TARGET_ALLOCATED dimension={} operation={} target={}",
                        id, state.operationId(), allocated.m_135782_());
            } catch (IOException allocationFailure) {
                logDeferred(state, "physical_allocation_failed:" + rootMessage(allocationFailure));
                return;
            }
        }
        RuntimeResetPathGuard.Paths paths;
        try {
            paths = proveStatePaths(server, info, state);
            ResourceLocation targetLocation = state.targetPhysicalResourceLocation();
            if (targetLocation == null) {
                throw new IOException("resident reset target physical identity missing");
            }
            // The allocated location must also pass the freshness proof for a rotation target
            // before anything is cancelled.
            RuntimeResetPathGuard.proveFreshRotationTarget(
                    server, info, RuntimeDimensionIdentity.physicalKey(targetLocation));
        } catch (IOException unsafe) {
            logDeferred(state, "path_guard:" + rootMessage(unsafe));
            return;
        }
        if (!WorldMirror.isComplete(paths.target())) {
            logDeferred(state, "runtime_target_incomplete");
            return;
        }
        if (Files.exists(paths.quarantine())) {
            logDeferred(state, "quarantine_already_exists");
            return;
        }

        // Queued lifecycle and reset-unload work is cancelled first, and staging is checked again
        // afterwards. Staging may have started between the preflight and the cancellation.
        ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
        ExternalDimensionLoader.cancelQueuedResetUnload(id);
        if (ExternalDimensionLoader.isStaging(id)) {
            logDeferred(state, "staging_started_during_offline_preflight");
            return;
        }
        ExternalDimensionLoader.invalidateStaged(id);
        try {
            // Paths are proven again after the cancellation, and the UNLOAD_REQUESTED journal is
            // written before the state changes. A journal failure blocks the dimension instead of
            // deferring, because the queue has already been cancelled.
            paths = proveStatePaths(server, info, state);
            if (!WorldMirror.isComplete(paths.target())) {
                logDeferred(state, "runtime_target_incomplete_after_queue_cancel");
                return;
            }
            if (Files.exists(paths.quarantine())) {
                logDeferred(state, "quarantine_appeared_before_journal");
                return;
            }
            RuntimeResetJournalFile.write(server,
                    journal(state, RuntimeDimensionState.Phase.UNLOAD_REQUESTED));
        } catch (IOException journalFailure) {
            failBlocked(server, data, state,
                    "resident_offline_journal_write:" + rootMessage(journalFailure),
                    journalFailure);
            return;
        }
        // The new phase is persisted only after the journal write succeeded, so saved state never
        // runs ahead of the journal.
        RuntimeDimensionState next = state.withPhase(
                RuntimeDimensionState.Phase.UNLOAD_REQUESTED, "resident_offline_reset_authorized");
        data.put(next);
        KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
        logState(next, state.phase(), "resident_offline_reset_authorized");
    }

    /**
     * Deferred means RESET_PENDING with one of the two restart-required reasons.
     */
    private static boolean isResidentRestartDeferred(RuntimeDimensionState state) {
        if (state == null || state.phase() != RuntimeDimensionState.Phase.RESET_PENDING) {
            return false;
        }
        String reason = state.lastReason();
        return "resident_restart_required".equals(reason)
                || "vs_resident_restart_required".equals(reason);
    }

    /**
     * Requires a used, restart-deferred state with non-blank ids.
     */
    private static boolean validResidentDeferredIdentity(RuntimeDimensionState state) {
        if (!isResidentRestartDeferred(state) || !state.used()) {
            return false;
        }
        String id = state.dimensionId();
        if (id == null || id.isBlank()
                || state.operationId().isBlank()
                || state.fromGeneration() != state.runtimeGeneration()
                || state.toGeneration() != saturatingIncrement(state.runtimeGeneration())) {
            return false;
        }
        // The quarantine name must equal the one derived from the id and operation. A state whose
        // name drifted is not treated as deferred.
        return expectedQuarantineName(id, state.operationId()).equals(state.quarantineName());
    }

    /**
     * Checks whether a restart-deferred resident dimension that is live in this
     * process may be reopened through the normal world gate. Returns the
     * blocking reason, or null.
     */
    private static String normalGateResidentReopenBlocker(MinecraftServer server,
                                                          String dimensionId,
                                                          RuntimeDimensionState state) {
        String id = normalize(dimensionId);
        if (!ResidentResetCompatibilityPolicy.isEffective()) {
            return "resident_compatibility_inactive";
        }
        if (!isResidentRestartDeferred(state)) {
            return "not_restart_deferred";
        }
        if (!validResidentDeferredIdentity(state)) {
            return "state_identity_invalid";
        }
        if (ExternalDimensionLoader.getLiveWorld(server, id).isEmpty()) {
            return "target_nonlive";
        }
        if (!RESIDENT_LIVE_SEEN_THIS_PROCESS.containsKey(id)) {
            return "target_not_seen_live_this_process";
        }
        DestructiveAuthorityDecision authority = destructiveAuthorityDecision(server, state);
        if (authority.authority() != DestructiveAuthority.NONE) {
            return destructiveAuthorityBlockReason(authority);
        }
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null) {
            return "definition_missing";
        }
        try {
            RuntimeResetPathGuard.Paths paths = proveStatePaths(server, info, state);
            if (Files.exists(paths.quarantine())) {
                return "quarantine_already_exists";
            }
        } catch (IOException unsafe) {
            return "path_guard:" + rootMessage(unsafe);
        }
        return null;
    }

    /**
     * Returns the first reason a resident rotation may not start, or null when it may.
     */
    private static String rotationStartBlocker(MinecraftServer server,
                                               RuntimeLifecycleSavedData data,
                                               RuntimeDimensionState state) {
        String id = normalize(state.dimensionId());
        if (!ResidentResetCompatibilityPolicy.isEffective()) {
            return "resident_compatibility_inactive";
        }
        if (!validResidentDeferredIdentity(state)) {
            return "state_identity_invalid";
        }
        // Both generation counters must have room to grow, and the stored to-generation must
        // exceed runtime. This also catches a saturated increment.
        if (state.runtimeGeneration() == Long.MAX_VALUE
                || state.physicalGeneration() == Long.MAX_VALUE
                || state.toGeneration() <= state.runtimeGeneration()) {
            return "generation_overflow";
        }
        ServerLevel current = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
        if (current == null) {
            return "current_physical_nonlive";
        }
        ResourceKey<Level> expectedCurrent =
                RuntimeDimensionIdentity.physicalKey(state.physicalResourceLocation());
        // The live level must carry the physical key recorded in state. A level under any other
        // key blocks the rotation.
        if (!current.m_46472_().equals(expectedCurrent)) {
            return "current_physical_identity_mismatch";
        }
        if (!current.m_6907_().isEmpty()) {
            return "players_present";
        }
        if (ExternalDimensionLoader.hasPersistentForcedChunks(current)) {
            return "persistent_forced_chunks";
        }
        if (!RESIDENT_LIVE_SEEN_THIS_PROCESS.containsKey(id)) {
            return "current_not_seen_live_this_process";
        }
        DestructiveAuthorityDecision authority = destructiveAuthorityDecision(server, state);
        if (authority.authority() != DestructiveAuthority.NONE) {
            return destructiveAuthorityBlockReason(authority);
        }
        TimedDimensionSessionSavedData timed = TimedDimensionSessionSavedData.get(server);
        if (!timed.authorityAvailable()) {
            return "timed_session_authority_unavailable";
        }
        if (timed.getSession(id) != null) {
            return "timed_session_present";
        }
        Set<String> pinBlockers = RuntimeDimensionPins.rotationBlockingTokens(id);
        if (!pinBlockers.isEmpty()) {
            return "runtime_pins:" + pinBlockers;
        }
        // Any live orphan whose key parses to this logical id blocks the rotation. Keys that don't
        // parse are ignored.
        if (ExternalDimensionLoader.getLiveOrphanPhysicalKeys().stream()
                .anyMatch(key -> RuntimeDimensionIdentity.parse(key.m_135782_())
                        .map(parsed -> id.equals(parsed.logicalId()))
                        .orElse(false))) {
            return "live_orphan_present";
        }
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null || !info.definition().enabled() || info.status() != ImportedWorldInfo.Status.READY) {
            return "definition_missing_disabled_or_not_ready";
        }
        try {
            RuntimeResetPathGuard.Paths currentPaths = proveStatePaths(server, info, state);
            if (!WorldMirror.isComplete(currentPaths.target())) {
                return "runtime_target_incomplete";
            }
            if (Files.exists(currentPaths.quarantine())) {
                return "quarantine_already_exists";
            }
        } catch (IOException unsafe) {
            return "path_guard:" + rootMessage(unsafe);
        }
        RuntimeRotationReceipt prior = RuntimeRotationReceiptFile.read(server, id);
        // A receipt file that exists but reads as null counts as malformed, not absent.
        if (Files.exists(RuntimeRotationReceiptFile.receiptPath(server, id)) && prior == null) {
            return "rotation_receipt_malformed";
        }
        // A COMMIT_READY receipt past the current runtime generation means an earlier rotation
        // still awaits recovery.
        if (prior != null
                && prior.phase() == RuntimeRotationReceipt.Phase.COMMIT_READY
                && prior.toRuntimeGeneration() > state.runtimeGeneration()) {
            return "rotation_receipt_recovery_pending";
        }
        long limit = ResidentResetCompatibilityPolicy.retiredGenerationLimit();
        long used = residentHeadroomUsed();
        // Headroom is exhausted at equality. For example, with a limit of 4 and 4 already used,
        // the rotation is blocked.
        if (used >= limit) {
            return "resident_headroom_exhausted:" + used + ">=" + limit;
        }
        return null;
    }

}
