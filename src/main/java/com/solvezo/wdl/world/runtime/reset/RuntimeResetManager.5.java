package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.gate.GateRuntimeManager;
import com.solvezo.wdl.gatehistory.GateTravelHistoryManager;
import com.solvezo.wdl.saved.PlayerSessionResumeSavedData;
import com.solvezo.wdl.saved.RuntimeLifecycleSavedData;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.ImportedWorldMetadataCache;
import com.solvezo.wdl.world.runtime.ResidentResetCompatibilityPolicy;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.WorldMirror;

import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class RuntimeResetManager {
    /**
     * Set when an unload falls back to a resident restart; cleared at generation commit and at
     * cleanup completion.
     */
    private static final ConcurrentHashMap<String, Boolean> KEEP_LOADED_SUSPENDED = new ConcurrentHashMap<>();
    /**
     * Process memory only; set on a deferred unload and cleared on a block or a resident fallback.
     */
    private static final ConcurrentHashMap<String, Long> UNLOAD_RETRY_NOT_BEFORE_TICK = new ConcurrentHashMap<>();
    /**
     * Dimensions that have been observed as live during this server process.
     */
    private static final ConcurrentHashMap<String, Boolean> RESIDENT_LIVE_SEEN_THIS_PROCESS =
            new ConcurrentHashMap<>();

    /**
     * Runs after an unload was requested: it either waits, retries, blocks, or moves the runtime
     * tree to quarantine and stores QUARANTINED.
     */
    private static void postUnload(MinecraftServer server, RuntimeLifecycleSavedData data,
                                   RuntimeDimensionState state) throws IOException {
        String id = normalize(state.dimensionId());
        // All three signals are consumed before any branch, so each is taken once per call even
        // when an earlier one decides the outcome.
        boolean ack = ExternalDimensionLoader.consumeResetUnloadAck(id);
        String unloadDeferred = ExternalDimensionLoader.consumeResetUnloadDeferReason(id);
        String unloadBlocked = ExternalDimensionLoader.consumeResetUnloadBlockReason(id);
        // A block reason wins over a deferral and clears any pending retry tick.
        if (unloadBlocked != null && !unloadBlocked.isBlank()) {
            UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id);
            failBlocked(server, data, state, unloadBlocked, null);
            return;
        }
        if (unloadDeferred != null && !unloadDeferred.isBlank()) {
            // The fallback is accepted only after the exact UNLOAD_REQUESTED journal entry is
            // deleted, so no journal remains for an unload that never committed.
            if (unloadDeferred.startsWith("vs_stage_remove_precommit_fallback:")) {
                ResetJournalEntry expected = journal(state, RuntimeDimensionState.Phase.UNLOAD_REQUESTED);
                if (!RuntimeResetJournalFile.deleteIfExact(server, expected)) {
                    failBlocked(server, data, state, "vs_stage_remove_precommit_journal_cleanup_failed", null);
                    return;
                }
                RuntimeDimensionState fallback = state.withPhase(
                        RuntimeDimensionState.Phase.RESET_PENDING,
                        "resident_restart_required");
                data.put(fallback);
                UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id);
                // Suspension has no retry tick, so this path only moves on through a later commit
                // or cleanup.
                KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                if (ExternalDimensionLoader.getLiveWorld(server, id).isPresent()) {
                    RESIDENT_LIVE_SEEN_THIS_PROCESS.put(id, Boolean.TRUE);
                }
                logState(fallback, state.phase(), "resident_restart_required:round42_precommit_fallback");
                return;
            }
            RuntimeDimensionState retry = state.withPhase(RuntimeDimensionState.Phase.RESET_PENDING, unloadDeferred);
            data.put(retry);
            // The retry marker is the value read plus 20, e.g. 1000 gives 1020.
            long retryTick = saturatingAdd(server.m_129783_().m_46467_(), 20L);
            UNLOAD_RETRY_NOT_BEFORE_TICK.put(id, retryTick);
            logState(retry, state.phase(), unloadDeferred);
            return;
        }
        // Under the resident reset policy a still-live dimension waits for a restart.
        if (ResidentResetCompatibilityPolicy.isEffective() && ExternalDimensionLoader.getLiveWorld(server, id).isPresent()) {
            logDeferred(state, "resident_recovery_requires_restart");
            return;
        }
        if (ExternalDimensionLoader.getLiveWorld(server, id).isPresent()) {
            // Live and neither queued nor acknowledged means the unload was dropped, so the reset
            // returns to RESET_PENDING; queued or acknowledged just waits.
            if (!ExternalDimensionLoader.getQueuedUnloadIds().contains(id) && !ack) {
                RuntimeDimensionState retry = state.withPhase(RuntimeDimensionState.Phase.RESET_PENDING, "unload_not_committed");
                data.put(retry);
                logState(retry, state.phase(), "unload_not_committed");
            }
            return;
        }
        // Already unloaded but still queued without an acknowledgement: wait for the next pass
        // with no state change.
        if (!ack && ExternalDimensionLoader.getQueuedUnloadIds().contains(id)) {
            return;
        }

        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null) {
            failBlocked(server, data, state, "definition_missing_after_unload", null);
            return;
        }
        // Paths are proven through the physical key of the current lifecycle state.
        ResourceKey<Level> currentPhysicalKey = RuntimeDimensionIdentity.physicalKey(state.physicalResourceLocation());
        RuntimeResetPathGuard.Paths paths = RuntimeResetPathGuard.proveWholeTreeMutationSafe(
                server, info, currentPhysicalKey, state.quarantineName());

        // The journal is written before the quarantine and target checks, so a block from either
        // still leaves an UNLOAD_REQUESTED record on disk.
        RuntimeResetJournalFile.write(server, journal(state, RuntimeDimensionState.Phase.UNLOAD_REQUESTED));
        if (Files.exists(paths.quarantine())) {
            failBlocked(server, data, state, "quarantine_already_exists", null);
            return;
        }
        if (!Files.isDirectory(paths.target())) {
            failBlocked(server, data, state, "runtime_target_missing_before_quarantine", null);
            return;
        }
        // Gates are retired before the move, tagged with the current runtime generation.
        int retiredGates = GateRuntimeManager.retireSourceDimensionGatesOffline(
                server, id, "runtime_reset_generation_" + state.runtimeGeneration());
        if (retiredGates > 0) {
            SolveZo.LOGGER.info(
                    "WDL RESET GATES_RETIRED_OFFLINE dimension={} count={}", id, retiredGates);
        }
        try {
            moveToQuarantine(id, paths.target(), paths.quarantine());
        } catch (java.io.IOException quarantineFailure) {
            // Only access-denied style failures become a blocked state; any other IOException
            // propagates to the caller with the state unchanged.
            if (isAccessDeniedStyle(quarantineFailure)) {
                // Access-denied failures block the reset instead of propagating.
                failBlocked(server, data, state, "quarantine_access_denied_after_dh_release:"
                        + rootMessage(quarantineFailure), quarantineFailure);
                return;
            }
            throw quarantineFailure;
        }
        ExternalDimensionLoader.invalidateStaged(id);
        ImportedWorldMetadataCache.invalidate(id);

        // Each phase is journaled before it is stored, so the journal is never behind the saved
        // state.
        RuntimeDimensionState quarantined = state.withPhase(RuntimeDimensionState.Phase.QUARANTINED, "");
        RuntimeResetJournalFile.write(server, journal(quarantined, RuntimeDimensionState.Phase.QUARANTINED));
        data.put(quarantined);
        SolveZo.LOGGER.info("WDL RESET QUARANTINE dimension={} operation={} from_generation={} to_generation={} target={} quarantine={}",
                id, state.operationId(), state.fromGeneration(), state.toGeneration(), paths.target(), paths.quarantine());
    }

    /**
     * Requires a READY source and an existing quarantine directory before restaging into the
     * allocated target.
     */
    private static void startRestage(MinecraftServer server, RuntimeLifecycleSavedData data,
                                     RuntimeDimensionState state) throws IOException {
        String id = normalize(state.dimensionId());
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null || info.status() != ImportedWorldInfo.Status.READY) {
            failBlocked(server, data, state, "source_invalid_after_quarantine", null);
            return;
        }
        RuntimeResetPathGuard.Paths oldPaths = proveStatePaths(server, info, state);
        RuntimeResetPathGuard.Paths targetPaths = proveTargetPaths(server, info, state);
        if (!Files.isDirectory(oldPaths.quarantine())) {
            failBlocked(server, data, state, "quarantine_missing_before_restage", null);
            return;
        }
        // An existing target is accepted only if it is already complete or carries the
        // .wdl-importing marker.
        if (Files.exists(targetPaths.target()) && !WorldMirror.isComplete(targetPaths.target())
                && !Files.isRegularFile(targetPaths.target().resolve(".wdl-importing"))) {
            failBlocked(server, data, state, "allocated_target_exists_without_wdl_marker", null);
            return;
        }
        ResourceKey<Level> targetKey = RuntimeDimensionIdentity.physicalKey(state.targetPhysicalResourceLocation());
        // Staging is asynchronous and uses the next physical generation; RESTAGING is recorded
        // after it is started.
        ExternalDimensionLoader.stageAllocatedPhysicalAsync(server, info, targetKey, state.physicalGeneration() + 1L);
        RuntimeDimensionState restaging = state.withPhase(RuntimeDimensionState.Phase.RESTAGING, "");
        RuntimeResetJournalFile.write(server, journal(restaging, RuntimeDimensionState.Phase.RESTAGING));
        data.put(restaging);
        SolveZo.LOGGER.info("WDL RESET RESTAGE dimension={} operation={} source={} generation={}->{} target={}",
                id, state.operationId(), info.worldPath(), state.fromGeneration(), state.toGeneration(), state.targetPhysicalLocation());
    }

    private static void observeRestage(MinecraftServer server, RuntimeLifecycleSavedData data,
                                       RuntimeDimensionState state) throws IOException {
        String id = normalize(state.dimensionId());
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null || info.status() != ImportedWorldInfo.Status.READY) {
            failBlocked(server, data, state, "source_invalid_during_restage", null);
            return;
        }
        RuntimeResetPathGuard.Paths oldPaths = proveStatePaths(server, info, state);
        RuntimeResetPathGuard.Paths targetPaths = proveTargetPaths(server, info, state);
        if (!Files.isDirectory(oldPaths.quarantine())) {
            failBlocked(server, data, state, "quarantine_missing_during_restage", null);
            return;
        }
        // COMMIT_READY is reached only once the target is complete; until then each pass restarts
        // staging if none is running.
        if (!WorldMirror.isComplete(targetPaths.target())) {
            // Restart staging of the target when no staging is in progress for it.
            ResourceLocation targetLocation = state.targetPhysicalResourceLocation();
            if (!ExternalDimensionLoader.isStagingPhysical(targetLocation)) {
                ExternalDimensionLoader.stageAllocatedPhysicalAsync(server, info,
                        RuntimeDimensionIdentity.physicalKey(targetLocation), state.physicalGeneration() + 1L);
            }
            return;
        }
        RuntimeDimensionState ready = state.withPhase(RuntimeDimensionState.Phase.COMMIT_READY, "");
        RuntimeResetJournalFile.write(server, journal(ready, RuntimeDimensionState.Phase.COMMIT_READY));
        data.put(ready);
        logState(ready, state.phase(), "restage_complete_target=" + state.targetPhysicalLocation());
    }

    /**
     * Commits only when the quarantine still exists and the target is complete.
     */
    private static void commitGeneration(MinecraftServer server, RuntimeLifecycleSavedData data,
                                         RuntimeDimensionState state) throws IOException {
        String id = normalize(state.dimensionId());
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null) {
            failBlocked(server, data, state, "definition_missing_at_commit", null);
            return;
        }
        RuntimeResetPathGuard.Paths oldPaths = proveStatePaths(server, info, state);
        RuntimeResetPathGuard.Paths targetPaths = proveTargetPaths(server, info, state);
        if (!Files.isDirectory(oldPaths.quarantine())) {
            failBlocked(server, data, state, "quarantine_missing_at_commit", null);
            return;
        }
        // Falling back to RESTAGING writes no journal entry, only the saved state.
        if (!WorldMirror.isComplete(targetPaths.target())) {
            RuntimeDimensionState back = state.withPhase(RuntimeDimensionState.Phase.RESTAGING, "target_not_complete_at_commit");
            data.put(back);
            return;
        }
        // The committed state is stored before the purges, so resume entries are purged against
        // its generation.
        RuntimeDimensionState committed = state.committed();
        data.put(committed);
        int resumePurged = PlayerSessionResumeSavedData.get(server)
                .purgeGenerationMismatch(id, committed.runtimeGeneration());
        int historyPurged = GateTravelHistoryManager.purgeDimension(
                server, id, "runtime_generation_commit:" + committed.runtimeGeneration());
        // The CLEANUP_PENDING journal entry is written after the state is stored and after the
        // purges.
        RuntimeResetJournalFile.write(server, journal(committed, RuntimeDimensionState.Phase.CLEANUP_PENDING));
        KEEP_LOADED_SUSPENDED.remove(id);
        SolveZo.LOGGER.info("WDL RESET GENERATION_COMMIT dimension={} operation={} generation={}->{} physical={} -> {} resume_purged={} history_purged={}",
                id, state.operationId(), state.fromGeneration(), committed.runtimeGeneration(),
                state.physicalLocation(), committed.physicalLocation(), resumePurged, historyPurged);
    }

    /**
     * Runs after commit; the committed runtime must be complete before the old quarantine is
     * deleted.
     */
    private static void cleanupQuarantine(MinecraftServer server, RuntimeLifecycleSavedData data,
                                          RuntimeDimensionState state) throws IOException {
        String id = normalize(state.dimensionId());
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        // A missing definition leaves the state as is, and cleanup is retried on a later pass.
        if (info == null) {
            return;
        }
        RuntimeResetPathGuard.Paths currentPaths = proveStatePaths(server, info, state);
        RuntimeResetPathGuard.Paths cleanupPaths = proveCleanupSourcePaths(server, info, state);
        if (!WorldMirror.isComplete(currentPaths.target())) {
            // Cleanup is post-commit; a missing or incomplete committed runtime blocks the reset.
            failBlocked(server, data, state, "committed_runtime_missing_or_incomplete_during_cleanup", null);
            return;
        }
        // A failed delete or prune keeps the state as is so cleanup is retried; an already absent
        // quarantine skips straight to completion.
        if (Files.exists(cleanupPaths.quarantine())) {
            try {
                deleteTree(cleanupPaths.quarantine());
                pruneEmptyManagedParents(server, state.cleanupPhysicalResourceLocation());
            } catch (java.io.IOException failure) {
                SolveZo.LOGGER.warn(
                        "WDL RESET CLEANUP dimension={} operation={} result=retry reason={}",
                        id, state.operationId(), rootMessage(failure));
                return;
            }
        }
        RuntimeDimensionState done = state.finishCleanup();
        // The receipt is built from the pre-cleanup state with phase IDLE, and it must be written
        // before the finished state is stored; on failure the whole cleanup is retried.
        ResetJournalEntry completionReceipt = journal(state, RuntimeDimensionState.Phase.IDLE);
        try {
            RuntimeResetJournalFile.write(server, completionReceipt);
        } catch (java.io.IOException receiptFailure) {
            SolveZo.LOGGER.warn(
                    "WDL RESET CLEANUP dimension={} operation={} result=retry reason=completion_receipt_write_failed:{}",
                    id, state.operationId(), rootMessage(receiptFailure));
            return;
        }
        data.put(done);
        RuntimeRotationReceipt staleRotation = RuntimeRotationReceiptFile.read(server, id);
        if (staleRotation != null) {
            try {
                RotationReceiptDecision decision = classifyRotationReceiptAuthority(
                        id, done, staleRotation, completionReceipt);
                // Only receipts classified as historical or superseded are retired; an active
                // receipt is left in place.
                if (decision.authority() != RotationReceiptAuthority.ACTIVE) {
                    retireStaleRotationReceipt(server, id, staleRotation, decision);
                }
            } catch (Throwable ambiguous) {
                // Ambiguous rotation authority is only logged; the completed reset stays in place.
                SolveZo.LOGGER.warn(
                        "WDL ROTATION RECEIPT RETIRE_DEFERRED dimension={} operation={} reason={}",
                        id, staleRotation.operationId(), rootMessage(ambiguous));
            }
        }
        KEEP_LOADED_SUSPENDED.remove(id);
        SolveZo.LOGGER.info("WDL RESET CLEANUP dimension={} operation={} result=complete generation={} completion_receipt=retained",
                id, state.operationId(), done.runtimeGeneration());
    }
    /**
     * Clear durable per-world semantic state owned by a rotated physical dimension.
     * Gates are retired by the physical location; player resume and history
     * stay logical-id scoped.
     */
    private static void retireRotationSemanticState(MinecraftServer server, String logicalId,
                                                    String fromPhysicalLocation,
                                                    long committedRuntimeGeneration,
                                                    String reason) {
        int retiredGates = GateRuntimeManager.retireSourceDimensionGatesOffline(
                server, fromPhysicalLocation, reason);
        int purgedResume = PlayerSessionResumeSavedData.get(server)
                .purgeGenerationMismatch(logicalId, committedRuntimeGeneration);
        int purgedHistory = GateTravelHistoryManager.purgeDimension(
                server, logicalId, "runtime_rotation_generation_commit");
        SolveZo.LOGGER.info(
                "WDL ROTATION SEMANTIC_RETIRE dimension={} source_physical={} runtime_generation={} gates={} resume={} history={} reason={}",
                logicalId, fromPhysicalLocation, committedRuntimeGeneration,
                retiredGates, purgedResume, purgedHistory, reason);
    }
    /** Authority of one exact rotation receipt. Uncertainty fails closed. */
    private enum RotationReceiptAuthority {
        /**
         * Left in place; the other two values lead to retirement.
         */
        ACTIVE,
        HISTORICAL_BY_STATE,
        SUPERSEDED_BY_RESET
    }
    private record RotationReceiptDecision(RotationReceiptAuthority authority, String reason) {}
    /**
     * Throws when authority cannot be decided, and the caller only logs that. Example with a
     * receipt to generation 5: state at 6 is historical; state at 5 with another physical
     * generation or location throws; a journal 5->6 continuing from the receipt target supersedes
     * it; a journal 4->5 is an ambiguous overlap; a journal 6->7 is a gap; a journal 3->4 leaves
     * the receipt active.
     */
    private static RotationReceiptDecision classifyRotationReceiptAuthority(
            String logicalId, RuntimeDimensionState state, RuntimeRotationReceipt receipt,
            ResetJournalEntry journal) throws IOException {
        if (state == null || receipt == null) {
            throw new IOException("missing rotation authority input");
        }
        String id = normalize(logicalId);
        if (!id.equals(normalize(receipt.dimensionId()))) {
            throw new IOException("rotation receipt logical identity mismatch");
        }
        // A state generation below the receipt target falls through to the journal checks.
        if (state.runtimeGeneration() > receipt.toRuntimeGeneration()) {
            return new RotationReceiptDecision(
                    RotationReceiptAuthority.HISTORICAL_BY_STATE,
                    "state_generation_" + state.runtimeGeneration());
        }
        if (state.runtimeGeneration() == receipt.toRuntimeGeneration()
                && (state.physicalGeneration() != receipt.toPhysicalGeneration()
                || !state.physicalLocation().equals(receipt.targetPhysicalLocation()))) {
            throw new IOException("rotation receipt conflicts with equal-generation lifecycle physical authority");
        }
        // Without a journal, or with a schema version below 2, the receipt stays active.
        if (journal == null) {
            return new RotationReceiptDecision(RotationReceiptAuthority.ACTIVE, "active");
        }
        // "invalid" as the operation id marks a journal that could not be read.
        if ("invalid".equals(journal.operationId())) {
            throw new IOException("reset journal malformed while classifying rotation receipt");
        }
        if (journal.schemaVersion() < 2) {
            return new RotationReceiptDecision(RotationReceiptAuthority.ACTIVE, "active");
        }
        validateResetJournalAuthorityShape(id, journal);
        if (journal.toGeneration() > receipt.toRuntimeGeneration()) {
            if (journal.fromGeneration() < receipt.toRuntimeGeneration()) {
                throw new IOException("rotation/reset authority overlap conflict");
            }
            if (journal.fromGeneration() != receipt.toRuntimeGeneration()) {
                throw new IOException("rotation/reset authority generation gap");
            }
            if (journal.fromPhysicalGeneration() != receipt.toPhysicalGeneration()
                    || !journal.fromPhysicalLocation().equals(receipt.targetPhysicalLocation())) {
                throw new IOException("newer reset does not continue from rotation target authority");
            }
            return new RotationReceiptDecision(
                    RotationReceiptAuthority.SUPERSEDED_BY_RESET,
                    "reset_" + journal.fromGeneration() + "_to_" + journal.toGeneration()
                            + "_phase_" + journal.phase());
        }
        if (journal.fromGeneration() < receipt.toRuntimeGeneration()
                && journal.toGeneration() >= receipt.toRuntimeGeneration()
                && journal.toGeneration() > journal.fromGeneration()) {
            throw new IOException("rotation/reset authority overlap is ambiguous");
        }
        return new RotationReceiptDecision(RotationReceiptAuthority.ACTIVE, "active");
    }
    /**
     * Schema versions below 2 are not checked. Example: runtime 5->6 with physical 2->3 passes;
     * physical 6->7 fails because 7 exceeds runtime 6.
     */
    private static void validateResetJournalAuthorityShape(
            String logicalId, ResetJournalEntry journal) throws IOException {
        if (journal == null || journal.schemaVersion() < 2) {
            return;
        }
        String id = normalize(logicalId);
        if (!id.equals(normalize(journal.dimensionId())) || journal.operationId().isBlank()) {
            throw new IOException("Round46 reset journal identity mismatch");
        }
        // Runtime generations must advance by exactly one from a non-negative start.
        if (journal.fromGeneration() < 0L
                || journal.toGeneration() != journal.fromGeneration() + 1L) {
            throw new IOException("Round46 reset journal runtime generation sequence invalid");
        }
        // Physical generations also advance by one and may never exceed the runtime target
        // generation.
        if (journal.fromPhysicalGeneration() < 0L
                || journal.toPhysicalGeneration() != journal.fromPhysicalGeneration() + 1L
                || journal.toPhysicalGeneration() > journal.toGeneration()) {
            throw new IOException("Round46 reset journal physical generation sequence invalid");
        }
        ResourceLocation from = ResourceLocation.m_135820_(journal.fromPhysicalLocation());
        ResourceLocation target = ResourceLocation.m_135820_(journal.targetPhysicalLocation());
        RuntimeDimensionIdentity.Parsed fromParsed =
                RuntimeDimensionIdentity.parse(from).orElse(null);
        RuntimeDimensionIdentity.Parsed targetParsed =
                RuntimeDimensionIdentity.parse(target).orElse(null);
        // Source and target must parse to this logical id, the target must use the timestamp
        // layout, and the two must differ.
        if (fromParsed == null || !id.equals(fromParsed.logicalId())) {
            throw new IOException("Round46 reset journal from physical identity mismatch");
        }
        if (targetParsed == null || !id.equals(targetParsed.logicalId())
                || !targetParsed.isTimestampLayout()) {
            throw new IOException("Round46 reset journal target physical identity mismatch");
        }
        if (from.equals(target)) {
            throw new IOException("Round46 reset journal target equals source");
        }
        // Only a legacy alpha source encodes a generation in its name, and that generation must
        // match the journal.
        if (fromParsed.isLegacyAlphaLayout()
                && fromParsed.physicalGeneration() != journal.fromPhysicalGeneration()) {
            throw new IOException("Round46 reset journal legacy source generation mismatch");
        }
    }
    /**
     * Never throws; a delete failure is only logged and the receipt stays on disk.
     */
    private static void retireStaleRotationReceipt(
            MinecraftServer server, String logicalId, RuntimeRotationReceipt receipt,
            RotationReceiptDecision decision) {
        String id = normalize(logicalId);
        String action = "delete_not_attempted";
        try {
            // A false result means the file no longer matches this receipt, so nothing is deleted.
            boolean deleted = RuntimeRotationReceiptFile.deleteIfExact(server, receipt);
            action = deleted ? "deleted" : "already_replaced_or_absent";
            SolveZo.LOGGER.info(
                    "WDL ROTATION RECEIPT STALE dimension={} operation={} to_generation={} superseded_by={} action={}",
                    id, receipt.operationId(), receipt.toRuntimeGeneration(),
                    decision.reason(), action);
        } catch (Throwable cleanupFailure) {
            SolveZo.LOGGER.warn(
                    "WDL ROTATION RECEIPT STALE dimension={} operation={} to_generation={} superseded_by={} action=delete_failed reason={}",
                    id, receipt.operationId(), receipt.toRuntimeGeneration(), decision.reason(),
                    rootMessage(cleanupFailure));
        }
    }

}
