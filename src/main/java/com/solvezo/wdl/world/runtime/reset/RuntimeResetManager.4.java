package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.gate.GateRuntimeManager;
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
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * All static maps are process-local and keyed by dimension id. Durable progress lives in
 * RuntimeLifecycleSavedData and the journal and receipt files.
 */
public final class RuntimeResetManager {
    private static final ConcurrentHashMap<String, Boolean> KEEP_LOADED_SUSPENDED = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, DeferredLogWindow> DEFERRED_LOG_WINDOWS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> LAST_PHYSICAL_AUTHORITY_BLOCK = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> UNLOAD_RETRY_NOT_BEFORE_TICK = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Boolean> RESIDENT_LIVE_SEEN_THIS_PROCESS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, RotationOperation> ROTATIONS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> ROTATION_BLOCKED = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Boolean> ROTATION_CAPACITY_RESERVATIONS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> ROTATION_READY_RUNTIME = new ConcurrentHashMap<>();
    private static volatile boolean RECOVERY_SCANNED = false;

    /**
     * Callers treat any value other than NONE as a reason not to proceed.
     */
    private enum DestructiveAuthority {
        NONE,
        MATCHED_DESTRUCTIVE,
        BLOCKED
    }

    private record DestructiveAuthorityDecision(DestructiveAuthority authority,
                                                String reason,
                                                ResetJournalEntry journal) {
    }

    /**
     * Stages advance in declaration order. promoteMountedRotations acts only on MOUNT_QUEUED and
     * MOUNTED_UNCOMMITTED.
     */
    private enum RotationStage {
        STAGING,
        MOUNT_QUEUED,
        MOUNTED_UNCOMMITTED,
        PROMOTED
    }

    private static void startRotationStaging(MinecraftServer server,
                                             RuntimeLifecycleSavedData data,
                                             RuntimeDimensionState state,
                                             RotationOperation operation) {
        // Nothing is mounted yet at this point, so a missing definition blocks without marking a
        // live orphan.
        String id = operation.dimensionId;
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null) {
            blockRotation(server, id, operation, "definition_missing_before_stage", false);
            return;
        }
        ResourceKey<Level> targetKey = operation.targetPhysicalKey();
        SolveZo.LOGGER.info(
                "WDL ROTATION STAGE dimension={} operation={} target={} runtime={} physical={}",
                id, operation.operationId, targetKey.m_135782_(),
                operation.toRuntimeGeneration, operation.toPhysicalGeneration);
        // The staging future may complete off-thread, so its result is handed back through
        // server.execute before any map or saved data is touched.
        ExternalDimensionLoader.stageFreshPhysicalAsync(
                server,
                info,
                operation.targetPhysicalKey(),
                operation.toPhysicalGeneration
        ).whenComplete((path, error) -> server.execute(() -> {
            // Completion can arrive after this operation was blocked, replaced or cleared;
            // comparing by identity drops stale callbacks so they never act on a newer operation.
            RotationOperation current = ROTATIONS.get(id);
            if (current != operation) {
                return;
            }
            RuntimeDimensionState liveState = data.state(id);
            if (liveState == null || !operation.matches(liveState)) {
                blockRotation(server, id, operation, "state_changed_during_staging", false);
                return;
            }
            if (error != null) {
                blockRotation(server, id, operation, "staging_failed:" + rootMessage(error), false);
                return;
            }
            // The stage moves on before queueing so later promotion passes start looking for an
            // ack or a failure.
            operation.stage = RotationStage.MOUNT_QUEUED;
            boolean queued = ExternalDimensionLoader.queueRotationMount(
                    server,
                    info,
                    operation.targetPhysicalKey(),
                    operation.toPhysicalGeneration,
                    operation.operationId
            );
            if (!queued) {
                ResourceKey<Level> target = operation.targetPhysicalKey();
                // Even when the queue rejects the mount, a target level that is already live is
                // reported as a live orphan.
                boolean live = server.m_129880_(target) != null;
                blockRotation(server, id, operation, "mount_queue_rejected", live);
            }
        }));
    }

    private static void promoteMountedRotations(MinecraftServer server, RuntimeLifecycleSavedData data) {
        // Works on a snapshot array because blockRotation and the success path remove entries from
        // ROTATIONS during the pass.
        for (RotationOperation operation : ROTATIONS.values().toArray(RotationOperation[]::new)) {
            String id = operation.dimensionId;
            if (operation.stage != RotationStage.MOUNT_QUEUED
                    && operation.stage != RotationStage.MOUNTED_UNCOMMITTED) {
                continue;
            }
            ExternalDimensionLoader.RotationMountFailure mountFailure =
                    ExternalDimensionLoader.rotationMountFailure(
                            id,
                            operation.operationId,
                            operation.toPhysicalGeneration
                    ).orElse(null);
            // A recorded mount failure is checked before the ack, so it wins even if an ack was
            // also recorded.
            if (mountFailure != null) {
                boolean live = server.m_129880_(mountFailure.physicalKey()) != null;
                blockRotation(server, id, operation,
                        "mount_failed:" + mountFailure.detail(), live);
                continue;
            }
            ExternalDimensionLoader.RotationMountAck ack = ExternalDimensionLoader.rotationMountAck(
                    id,
                    operation.operationId,
                    operation.toPhysicalGeneration
            ).orElse(null);
            // No ack yet means the mount is still pending; the stage is left unchanged and the
            // operation is checked again on a later pass.
            if (ack == null) {
                continue;
            }
            // From here the target is mounted, so every later block passes liveOrphan true and the
            // target is marked as a live orphan instead of having its outcome cleared.
            operation.stage = RotationStage.MOUNTED_UNCOMMITTED;
            RuntimeDimensionState state = data.state(id);
            if (state == null || !operation.matches(state)) {
                blockRotation(server, id, operation, "state_changed_before_promotion", true);
                continue;
            }
            ServerLevel oldLevel = server.m_129880_(operation.fromPhysicalKey());
            ServerLevel newLevel = server.m_129880_(operation.targetPhysicalKey());
            // The live target must be the exact instance the ack reported, not just a level under
            // the same key.
            if (oldLevel == null || newLevel == null || newLevel != ack.level()) {
                blockRotation(server, id, operation, "promotion_levels_missing_or_mismatched",
                        newLevel != null);
                continue;
            }
            if (!oldLevel.m_6907_().isEmpty() || !newLevel.m_6907_().isEmpty()) {
                blockRotation(server, id, operation, "promotion_players_present", true);
                continue;
            }
            if (ExternalDimensionLoader.hasPersistentForcedChunks(oldLevel)) {
                blockRotation(server, id, operation, "promotion_persistent_forced_chunks", true);
                continue;
            }
            TimedDimensionSessionSavedData timed = TimedDimensionSessionSavedData.get(server);
            if (!timed.authorityAvailable() || timed.getSession(id) != null) {
                blockRotation(server, id, operation, "promotion_timed_session_race", true);
                continue;
            }
            Set<String> pinBlockers = RuntimeDimensionPins.rotationBlockingTokens(id);
            if (!pinBlockers.isEmpty()) {
                blockRotation(server, id, operation,
                        "promotion_runtime_pins:" + pinBlockers, true);
                continue;
            }
            // Both MATCHED_DESTRUCTIVE and BLOCKED stop promotion; only NONE lets it proceed.
            DestructiveAuthorityDecision promotionAuthority = destructiveAuthorityDecision(server, state);
            if (promotionAuthority.authority() != DestructiveAuthority.NONE) {
                blockRotation(server, id, operation,
                        "promotion_" + destructiveAuthorityBlockReason(promotionAuthority),
                        true);
                continue;
            }
            ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
            if (info == null) {
                blockRotation(server, id, operation, "promotion_definition_missing", true);
                continue;
            }
            // Order matters for recovery: the target is proven complete and the COMMIT_READY
            // receipt is on disk before any saved state changes, so an interrupted promotion
            // always leaves a receipt behind.
            try {
                Path targetPath = RuntimeResetPathGuard.prove(
                        server,
                        info,
                        operation.targetPhysicalKey(),
                        state.quarantineName()
                ).target();
                if (!WorldMirror.isComplete(targetPath)) {
                    throw new IOException("rotation target incomplete");
                }
                RuntimeRotationReceipt receipt =
                        operation.receipt(RuntimeRotationReceipt.Phase.COMMIT_READY);
                RuntimeRotationReceiptFile.write(server, receipt);
                SolveZo.LOGGER.info(
                        "WDL ROTATION RECEIPT COMMIT_READY dimension={} operation={} target={}",
                        id,
                        operation.operationId,
                        operation.targetPhysicalKey().m_135782_());
                retireRotationSemanticState(
                        server,
                        id,
                        operation.fromPhysicalKey().m_135782_().toString(),
                        operation.toRuntimeGeneration,
                        "runtime_rotation_retired");
                RuntimeDimensionState rotated = state.rotated(
                        operation.toPhysicalGeneration,
                        operation.targetPhysicalKey().m_135782_(),
                        "resident_physical_rotation"
                );
                data.put(rotated);
                try {
                    ExternalDimensionLoader.publishCurrentPhysical(
                            server,
                            id,
                            operation.fromPhysicalKey(),
                            operation.fromPhysicalGeneration,
                            operation.targetPhysicalKey(),
                            operation.toPhysicalGeneration,
                            operation.operationId);
                } catch (Throwable publishFailure) {
                    // Restore the pre-rotation state before reporting the failure.
                    data.put(state);
                    throw publishFailure;
                }
                // A failed COMMITTED write does not undo the promotion; the earlier COMMIT_READY
                // receipt stays the newest one on disk, as the warning reports.
                try {
                    RuntimeRotationReceiptFile.write(
                            server,
                            receipt.withPhase(RuntimeRotationReceipt.Phase.COMMITTED));
                    SolveZo.LOGGER.info(
                            "WDL ROTATION RECEIPT COMMITTED dimension={} operation={} target={}",
                            id,
                            operation.operationId,
                            operation.targetPhysicalKey().m_135782_());
                } catch (Throwable receiptCommitFailure) {
                    SolveZo.LOGGER.warn(
                            "WDL ROTATION RECEIPT COMMIT_DEFERRED dimension={} operation={} target={} reason={} recovery_authority=COMMIT_READY",
                            id,
                            operation.operationId,
                            operation.targetPhysicalKey().m_135782_(),
                            rootMessage(receiptCommitFailure),
                            receiptCommitFailure);
                }
                SolveZo.LOGGER.info(
                        "WDL ROTATION PROMOTE dimension={} operation={} physical={} -> {} runtime={} -> {}",
                        id, operation.operationId, operation.fromPhysicalKey().m_135782_(),
                        operation.targetPhysicalKey().m_135782_(),
                        operation.fromRuntimeGeneration, operation.toRuntimeGeneration);
                operation.stage = RotationStage.PROMOTED;
                ROTATION_READY_RUNTIME.put(id, rotated.runtimeGeneration());
                ROTATION_BLOCKED.remove(id);
                // The two-argument remove only drops the entry if it still maps to this operation.
                ROTATIONS.remove(id, operation);
                ROTATION_CAPACITY_RESERVATIONS.remove(id);
                KEEP_LOADED_SUSPENDED.remove(id);
                ExternalDimensionLoader.clearRotationMountOutcome(id, operation.operationId);
            } catch (Throwable failure) {
                blockRotation(server, id, operation,
                        "promotion_failed:" + rootMessage(failure), true);
                SolveZo.LOGGER.error(
                        "WDL ROTATION promotion failed dimension={} operation={}",
                        id, operation.operationId, failure);
            }
        }
    }

    /**
     * Records the reason, releases the capacity reservation and suspends keep-loaded. The
     * live-orphan flag decides whether the mounted target is marked or the mount outcome is simply
     * cleared. Only the current operation is removed.
     */
    private static void blockRotation(MinecraftServer server,
                                      String id,
                                      RotationOperation operation,
                                      String reason,
                                      boolean liveOrphan) {
        ROTATION_BLOCKED.put(id, reason);
        ROTATIONS.remove(id, operation);
        ROTATION_CAPACITY_RESERVATIONS.remove(id);
        KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
        if (liveOrphan) {
            ExternalDimensionLoader.markLiveOrphan(
                    server,
                    id,
                    operation.targetPhysicalKey(),
                    operation.toPhysicalGeneration,
                    operation.operationId,
                    reason
            );
        } else {
            ExternalDimensionLoader.clearRotationMountOutcome(id, operation.operationId);
        }
        RuntimeDimensionState state = RuntimeLifecycleSavedData.get(server).state(id);
        if (state != null) {
            logDeferred(state, "rotation:" + reason);
        }
    }

    private static RuntimeResetPathGuard.Paths proveStatePaths(MinecraftServer server,
                                                               ImportedWorldInfo info,
                                                               RuntimeDimensionState state) throws IOException {
        ResourceKey<Level> physical = RuntimeDimensionIdentity.physicalKey(state.physicalResourceLocation());
        return RuntimeResetPathGuard.prove(server, info, physical, state.quarantineName());
    }

    private static RuntimeResetPathGuard.Paths proveTargetPaths(MinecraftServer server,
                                                                ImportedWorldInfo info,
                                                                RuntimeDimensionState state) throws IOException {
        ResourceLocation targetLocation = state.targetPhysicalResourceLocation();
        if (targetLocation == null) {
            throw new IOException("missing allocated reset target physical location");
        }
        ResourceKey<Level> target = RuntimeDimensionIdentity.physicalKey(targetLocation);
        // The target proof uses the fixed name ".wdl-target-proof" rather than the state's
        // quarantine name.
        return RuntimeResetPathGuard.prove(server, info, target, ".wdl-target-proof");
    }

    private static RuntimeResetPathGuard.Paths proveCleanupSourcePaths(MinecraftServer server,
                                                                       ImportedWorldInfo info,
                                                                       RuntimeDimensionState state) throws IOException {
        ResourceLocation cleanupLocation = state.cleanupPhysicalResourceLocation();
        // Cleanup needs an explicit source location; a null location is reported as an IOException
        // like any other path failure.
        if (cleanupLocation == null) {
            throw new IOException("missing cleanup source physical location");
        }
        ResourceKey<Level> cleanup = RuntimeDimensionIdentity.physicalKey(cleanupLocation);
        return RuntimeResetPathGuard.prove(server, info, cleanup, state.quarantineName());
    }

    /**
     * Every character outside letters, digits, '.', '_' and '-' becomes '_'. For example, id
     * "wdl:my world" with operation "abc" gives ".wdl_my_world.wdl-reset-old-abc".
     */
    private static String expectedQuarantineName(String id, String operationId) {
        String safeId = id.replaceAll("[^a-zA-Z0-9._-]", "_");
        return "." + safeId + ".wdl-reset-old-" + operationId;
    }

    /**
     * Clears every process-local map and resets RECOVERY_SCANNED, so the recovery scan counts as
     * not yet done.
     */
    public static void clearRuntime() {
        KEEP_LOADED_SUSPENDED.clear();
        DEFERRED_LOG_WINDOWS.clear();
        LAST_PHYSICAL_AUTHORITY_BLOCK.clear();
        UNLOAD_RETRY_NOT_BEFORE_TICK.clear();
        RESIDENT_LIVE_SEEN_THIS_PROCESS.clear();
        ROTATIONS.clear();
        ROTATION_BLOCKED.clear();
        ROTATION_CAPACITY_RESERVATIONS.clear();
        ROTATION_READY_RUNTIME.clear();
        RECOVERY_SCANNED = false;
    }

    /**
     * Each deferral returns without changing the saved state. Path, cleanup and journal problems
     * go to failBlocked instead. The phase advances only after the unload is queued.
     */
    private static void preparePendingReset(MinecraftServer server,
                                            RuntimeLifecycleSavedData data,
                                            RuntimeDimensionState state) {
        String id = normalize(state.dimensionId());
        // Under the resident compatibility policy nothing is unloaded. With no destructive
        // authority the pending reset is canceled; otherwise keep-loaded stays suspended and the
        // reset is deferred.
        if (ResidentResetCompatibilityPolicy.isEffective()) {
            DestructiveAuthorityDecision authority = destructiveAuthorityDecision(server, state);
            if (authority.authority() == DestructiveAuthority.NONE) {
                cancelResidentPreDestructive(server, data, state, "resident_reset_suppressed");
            } else {
                KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                logDeferred(state, destructiveAuthorityBlockReason(authority));
            }
            return;
        }
        // The retry tick is compared with m_129783_().m_46467_(). The two-argument remove keeps
        // any newer value stored for this id.
        Long retryNotBefore = UNLOAD_RETRY_NOT_BEFORE_TICK.get(id);
        if (retryNotBefore != null) {
            long now = server.m_129783_().m_46467_();
            if (now < retryNotBefore) {
                String detail = state.lastReason();
                logDeferred(state, detail == null || detail.isBlank() ? "unload_deferred" : detail);
                return;
            }
            UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id, retryNotBefore);
        }
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null || !info.definition().enabled() || info.status() != ImportedWorldInfo.Status.READY) {
            logDeferred(state, "definition_missing_disabled_or_not_ready");
            return;
        }
        // A generation that was never used is canceled instead of reset, so nothing is unloaded or
        // moved.
        if (!state.used()) {
            RuntimeDimensionState canceled = state.cancelGrace("generation_never_used");
            data.put(canceled);
            KEEP_LOADED_SUSPENDED.remove(id);
            return;
        }
        if (hasOnlinePlayers(server, id)) {
            logDeferred(state, "players_present");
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
        // The config:keep_loaded pin alone never blocks a reset.
        if (RuntimeDimensionPins.hasPinsOtherThan(id, "config:keep_loaded")) {
            logDeferred(state, "runtime_pins:" + RuntimeDimensionPins.tokens(id));
            return;
        }
        if (ExternalDimensionLoader.isStaging(id)) {
            logDeferred(state, "staging_in_progress");
            return;
        }
        try {
            proveStatePaths(server, info, state);
            ResourceLocation targetLocation = state.targetPhysicalResourceLocation();
            if (targetLocation == null) {
                throw new IOException("reset target physical identity was not allocated");
            }
            RuntimeDimensionIdentity.Parsed targetParsed =
                    RuntimeDimensionIdentity.parse(targetLocation).orElse(null);
            // The target must parse, use the timestamp layout and belong to this same logical id.
            if (targetParsed == null
                    || !targetParsed.isTimestampLayout()
                    || !id.equals(targetParsed.logicalId())) {
                throw new IOException("reset target is not matching Round45 timestamp identity");
            }
            RuntimeResetPathGuard.proveFreshRotationTarget(
                    server,
                    info,
                    RuntimeDimensionIdentity.physicalKey(targetLocation)
            );
        } catch (IOException unsafe) {
            failBlocked(server, data, state, "path_guard:" + unsafe.getMessage(), unsafe);
            return;
        }
        String vsCleanupBlock = ExternalDimensionLoader.getVsCleanupBlockReason(id);
        if (vsCleanupBlock != null && !vsCleanupBlock.isBlank()) {
            failBlocked(server, data, state, "vs_cleanup_terminal_block:" + vsCleanupBlock, null);
            return;
        }

        ServerLevel level = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
        // Without a live level, an audit mount is requested and the pass ends; a later pass finds
        // the level live and consumes the ack.
        if (level == null) {
            SolveZo.LOGGER.info(
                    "WDL RESET AUDIT_MOUNT dimension={} operation={} generation={}",
                    id,
                    state.operationId(),
                    state.runtimeGeneration());
            ExternalDimensionLoader.ensureLoadedForResetAudit(server, info);
            return;
        }
        ExternalDimensionLoader.consumeResetAuditMountAck(id);
        if (!level.m_6907_().isEmpty()) {
            logDeferred(state, "players_present_after_audit_mount");
            return;
        }
        if (ExternalDimensionLoader.hasPersistentForcedChunks(level)) {
            logDeferred(state, "persistent_forced_chunks");
            return;
        }
        // Pins are checked again because the earlier check ran before the level was live.
        if (RuntimeDimensionPins.hasPinsOtherThan(id, "config:keep_loaded")) {
            logDeferred(state, "runtime_pins_after_audit:" + RuntimeDimensionPins.tokens(id));
            return;
        }
        // Gates out of this level are closed before the journal is written and the unload is
        // queued.
        int closed = GateRuntimeManager.closeSourceDimensionGates(server,
                level.m_46472_().m_135782_().toString(),
                "runtime_reset_generation_" + state.runtimeGeneration());
        if (closed > 0) {
            SolveZo.LOGGER.info("WDL RESET GATES_CLOSED dimension={} count={}", id, closed);
        }
        // The journal records UNLOAD_REQUESTED before the unload is queued, so no unload is queued
        // without a journal entry; if the write fails, the reset is blocked.
        try {
            RuntimeResetJournalFile.write(server, journal(state, RuntimeDimensionState.Phase.UNLOAD_REQUESTED));
        } catch (IOException journalFailure) {
            failBlocked(server, data, state,
                    "journal_write_before_unload:" + rootMessage(journalFailure), journalFailure);
            return;
        }
        if (!ExternalDimensionLoader.queueResetUnload(server, id)) {
            logDeferred(state, "reset_unload_queue_failed");
            return;
        }
        RuntimeDimensionState next = state.withPhase(RuntimeDimensionState.Phase.UNLOAD_REQUESTED, "");
        data.put(next);
        logState(next, state.phase(), "audit_clear");
    }

}
