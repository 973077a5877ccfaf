package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.saved.RuntimeLifecycleSavedData;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.ValkyrienSkiesCompat;
import com.solvezo.wdl.world.runtime.WorldMirror;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

// Reset-state guards, recovery and authority checks, logging helpers, and quarantine move retry logic.
// Members used here but declared elsewhere in the class:
//   private static RotationReceiptDecision classifyRotationReceiptAuthority(String logicalId, RuntimeDimensionState state, RuntimeRotationReceipt receipt, ResetJournalEntry journal) throws IOException
//   private static void validateResetJournalAuthorityShape(String logicalId, ResetJournalEntry journal) throws IOException
//   private static void moveToQuarantineOnce(Path target, Path quarantine) throws IOException
//   private static boolean isAccessDeniedStyle(Throwable failure)
//   private static String normalize(String id)
//   private static long saturatingIncrement(long value)
//   private static String rootMessage(Throwable error)
public final class RuntimeResetManager {
    private static final ConcurrentHashMap<String, Boolean> KEEP_LOADED_SUSPENDED = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, DeferredLogWindow> DEFERRED_LOG_WINDOWS = new ConcurrentHashMap<>();

    /**
     * Holds the last logged block fingerprint per normalized dimension id.
     */
    private static final ConcurrentHashMap<String, String> LAST_PHYSICAL_AUTHORITY_BLOCK = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Long> UNLOAD_RETRY_NOT_BEFORE_TICK = new ConcurrentHashMap<>();

    /**
     * In-memory only, so it starts empty in each process. A present key blocks restart grace
     * promotion.
     */
    private static final ConcurrentHashMap<String, Boolean> RESIDENT_LIVE_SEEN_THIS_PROCESS = new ConcurrentHashMap<>();

    /**
     * The first entry is 0 so that the first quarantine attempt does not wait.
     */
    private static final long[] QUARANTINE_RETRY_DELAYS_MILLIS = {0L, 25L, 75L, 150L};

    private enum MissingStateRecoveryAuthority {
        NONE,
        BLOCKED
    }

    private record MissingStateRecoveryDecision(MissingStateRecoveryAuthority authority, String reason, String detail) {
    }

    private enum DestructiveAuthority {
        NONE,
        MATCHED_DESTRUCTIVE,
        BLOCKED
    }

    private record DestructiveAuthorityDecision(DestructiveAuthority authority, String reason, ResetJournalEntry journal) {
    }

    private record DeferredLogScope(String operationId, RuntimeDimensionState.Phase phase) {
    }

    /**
     * Logs each reason once per operation and phase. Moving to another scope forgets the reasons
     * already seen. shouldLog is synchronized because one window is shared per dimension.
     */
    private static final class DeferredLogWindow {
        private DeferredLogScope scope;
        private final Set<String> seenReasons = new HashSet<>();

        synchronized boolean shouldLog(DeferredLogScope nextScope, String reason) {
            if (!nextScope.equals(scope)) {
                scope = nextScope;
                seenReasons.clear();
            }
            return seenReasons.add(reason);
        }
    }

    private record RestartGraceBlocker(String reason, boolean hard) {
    }

    /**
     * Returns null when nothing blocks promotion. Soft blockers (hard=false) come from
     * configuration, liveness or players; hard blockers come from identity, file or journal
     * evidence. The soft checks run first, so a disabled definition reports a soft reason even if
     * its files disagree.
     */
    private static RestartGraceBlocker restartGracePromotionBlocker(
            MinecraftServer server,
            ImportedWorldInfo info,
            RuntimeDimensionState state
    ) {
        String id = normalize(state.dimensionId());
        if (info == null
                || !info.definition().enabled()
                || info.status() != ImportedWorldInfo.Status.READY
                || info.definition().runtime() == null) {
            return new RestartGraceBlocker("definition_disabled_or_not_ready", false);
        }
        if (!info.definition().runtime().resetOnEmpty()) {
            return new RestartGraceBlocker("reset_disabled", false);
        }
        if (!state.used()) {
            return new RestartGraceBlocker("generation_never_used", false);
        }

        if (ExternalDimensionLoader.getLiveWorld(server, id).isPresent()) {
            return new RestartGraceBlocker("target_live_in_fresh_process", false);
        }
        if (RESIDENT_LIVE_SEEN_THIS_PROCESS.containsKey(id)) {
            return new RestartGraceBlocker("target_seen_live_this_process", false);
        }
        if (hasOnlinePlayers(server, id)) {
            return new RestartGraceBlocker("players_present", false);
        }

        try {
            ResourceLocation muxId = state.physicalResourceLocation();
            RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(muxId).orElse(null);
            if (parsed == null || !id.equals(parsed.logicalId())) {
                return new RestartGraceBlocker("physical_identity_mismatch", true);
            }
            // In the legacy alpha layout the physical generation is part of the id, so it must
            // equal the state's value.
            if (parsed.isLegacyAlphaLayout() && parsed.physicalGeneration() != state.physicalGeneration()) {
                return new RestartGraceBlocker("legacy_physical_generation_mismatch", true);
            }

            RuntimeResetPathGuard.Paths paths = RuntimeResetPathGuard.prove(
                    server,
                    info,
                    RuntimeDimensionIdentity.physicalKey(muxId),
                    ".wdl-round47-grace-proof"
            );
            if (!WorldMirror.isComplete(paths.target())) {
                return new RestartGraceBlocker("runtime_target_incomplete", true);
            }
            if (Files.exists(paths.quarantine())) {
                return new RestartGraceBlocker("proof_quarantine_exists", true);
            }

            ResetJournalEntry journal = RuntimeResetJournalFile.read(server, id);
            if (journal != null) {
                if ("invalid".equals(journal.operationId())) {
                    return new RestartGraceBlocker("reset_journal_malformed", true);
                }
                if (journal.phase() != RuntimeDimensionState.Phase.IDLE) {
                    return new RestartGraceBlocker("active_reset_journal_phase_" + journal.phase(), true);
                }
                // A finished journal for a later generation than the state is a hard blocker.
                if (journal.toGeneration() > state.runtimeGeneration()) {
                    return new RestartGraceBlocker("reset_journal_ahead_of_grace", true);
                }
                // A same-generation schema 2 journal must describe the physical location and
                // generation the state holds now.
                if (journal.schemaVersion() >= 2 && journal.toGeneration() == state.runtimeGeneration()) {
                    validateResetJournalAuthorityShape(id, journal);
                    if (journal.toPhysicalGeneration() != state.physicalGeneration()
                            || !journal.targetPhysicalLocation().equals(state.physicalLocation())) {
                        return new RestartGraceBlocker(
                                "same_generation_reset_receipt_identity_mismatch",
                                true
                        );
                    }
                }
            }

            Path receiptPath = RuntimeRotationReceiptFile.receiptPath(server, id);
            // A missing receipt does not block. A receipt that exists but cannot be read blocks
            // hard.
            if (!Files.exists(receiptPath)) {
                return null;
            }
            RuntimeRotationReceipt receipt = RuntimeRotationReceiptFile.read(server, id);
            if (receipt == null) {
                return new RestartGraceBlocker("rotation_receipt_malformed", true);
            }
            // Throws when the receipt does not agree with the state; the decision itself is not needed here.
            classifyRotationReceiptAuthority(
                    id,
                    state,
                    receipt,
                    journal
            );
            return null;
        } catch (Throwable unsafe) {
            return new RestartGraceBlocker("authority_or_path_guard:" + rootMessage(unsafe), true);
        }
    }

    /**
     * The canceled state is stored before in-memory suspension, the retry tick and queued
     * lifecycle and unload work are dropped. The log records the previous phase as the source.
     */
    private static RuntimeDimensionState cancelResidentPreDestructive(
            MinecraftServer server,
            RuntimeLifecycleSavedData data,
            RuntimeDimensionState state,
            String reason
    ) {
        String id = normalize(state.dimensionId());
        RuntimeDimensionState canceled = state.cancelGrace(reason);
        data.put(canceled);
        KEEP_LOADED_SUSPENDED.remove(id);
        UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id);
        ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
        ExternalDimensionLoader.cancelQueuedResetUnload(id);
        logState(canceled, state.phase(), reason);
        return canceled;
    }

    /**
     * Never grants recovery. NONE is returned only when neither the journal nor the rotation
     * receipt exists, and every other case is BLOCKED. Unreadable files get their own reason and
     * their path as the detail.
     */
    private static MissingStateRecoveryDecision missingStateRecoveryAuthority(MinecraftServer server, String dimensionId) {
        if (server == null || dimensionId == null) {
            return new MissingStateRecoveryDecision(
                    MissingStateRecoveryAuthority.BLOCKED,
                    "recovery_authority_without_exact_state",
                    "missing recovery classification context"
            );
        }
        String id = normalize(dimensionId);
        Path journalPath = RuntimeResetJournalFile.journalPath(server, id);
        Path receiptPath = RuntimeRotationReceiptFile.receiptPath(server, id);
        boolean journalExists = Files.exists(journalPath) || Files.isSymbolicLink(journalPath);
        boolean receiptExists = Files.exists(receiptPath) || Files.isSymbolicLink(receiptPath);
        if (!journalExists && !receiptExists) {
            return new MissingStateRecoveryDecision(MissingStateRecoveryAuthority.NONE, "none", "");
        }
        ResetJournalEntry journal = journalExists ? RuntimeResetJournalFile.read(server, id) : null;
        RuntimeRotationReceipt receipt = receiptExists ? RuntimeRotationReceiptFile.read(server, id) : null;
        if (journalExists && (journal == null || "invalid".equals(journal.operationId()))) {
            return new MissingStateRecoveryDecision(
                    MissingStateRecoveryAuthority.BLOCKED,
                    "journal_malformed",
                    journalPath.toString()
            );
        }
        if (receiptExists && receipt == null) {
            return new MissingStateRecoveryDecision(
                    MissingStateRecoveryAuthority.BLOCKED,
                    "rotation_receipt_malformed",
                    receiptPath.toString()
            );
        }
        return new MissingStateRecoveryDecision(
                MissingStateRecoveryAuthority.BLOCKED,
                "recovery_authority_without_exact_state",
                "journal=" + journalExists + " rotation_receipt=" + receiptExists
        );
    }

    private static void logPhysicalAuthorityBlocked(
            String dimensionId,
            String reason,
            RuntimePhysicalAuthorityDiscovery.Result discovery,
            String detail
    ) {
        String id = normalize(dimensionId);
        RuntimePhysicalAuthorityDiscovery.Result result = discovery == null
                ? new RuntimePhysicalAuthorityDiscovery.Result(
                RuntimePhysicalAuthorityDiscovery.Status.BLOCKED,
                "unsafe_managed_layout",
                false,
                false,
                false,
                false,
                0,
                0,
                0,
                false,
                "diagnostics unavailable"
        )
                : discovery;
        String normalizedReason = reason == null || reason.isBlank() ? "unsafe_managed_layout" : reason;
        String safeDetail = detail == null ? "" : detail;
        String fingerprint = normalizedReason + "|" + result.summary() + "|" + safeDetail;
        // put runs before the comparison, so an identical block is logged once per dimension. A
        // different block in between makes the next repeat log again.
        String previous = LAST_PHYSICAL_AUTHORITY_BLOCK.put(id, fingerprint);
        if (fingerprint.equals(previous)) {
            return;
        }
        SolveZo.LOGGER.error(
                "WDL PHYSICAL AUTHORITY_BLOCKED dimension={} reason={} {} detail={}",
                id,
                normalizedReason,
                result.summary(),
                safeDetail
        );
    }

    /**
     * Timestamp and fixed layouts are checked first. Any other parsed form is labelled by
     * comparing location.m_135827_() with "solvezo".
     */
    private static String physicalLayoutLabel(ResourceLocation location) {
        RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(location).orElse(null);
        if (parsed == null) {
            return "unknown";
        }
        if (parsed.isTimestampLayout()) {
            return "timestamp";
        }
        if (parsed.isFixedLayout()) {
            return "fixed";
        }
        return "solvezo".equals(location.m_135827_())
                ? "canonical_legacy"
                : "legacy_alpha";
    }

    /**
     * The checks run in a fixed order: file presence, then readability and shape, then staleness,
     * then identity. The stale test must come before the identity comparison, because a stale IDLE
     * journal from another operation would otherwise be reported as an operation_identity
     * conflict.
     */
    private static DestructiveAuthorityDecision destructiveAuthorityDecision(
            MinecraftServer server,
            RuntimeDimensionState state
    ) {
        if (server == null || state == null) {
            return new DestructiveAuthorityDecision(
                    DestructiveAuthority.BLOCKED,
                    "destructive_authority_conflict:missing_state",
                    null
            );
        }
        String id = normalize(state.dimensionId());
        if (state.operationId() == null || state.operationId().isBlank()) {
            return new DestructiveAuthorityDecision(
                    DestructiveAuthority.BLOCKED,
                    "destructive_authority_conflict:missing_operation",
                    null
            );
        }
        Path journalPath = RuntimeResetJournalFile.journalPath(server, id);
        // Files.exists follows links, so a dangling symlink reports false; isSymbolicLink makes
        // such a link count as a present journal.
        boolean journalExists = Files.exists(journalPath) || Files.isSymbolicLink(journalPath);
        if (!journalExists) {
            return new DestructiveAuthorityDecision(DestructiveAuthority.NONE, "none", null);
        }
        ResetJournalEntry journal = RuntimeResetJournalFile.read(server, id);
        if (journal == null || "invalid".equals(journal.operationId())) {
            return new DestructiveAuthorityDecision(DestructiveAuthority.BLOCKED, "destructive_authority_malformed", journal);
        }
        try {
            if (journal.schemaVersion() >= 2) {
                validateResetJournalAuthorityShape(id, journal);
            }
        } catch (Throwable malformed) {
            return new DestructiveAuthorityDecision(
                    DestructiveAuthority.BLOCKED,
                    "destructive_authority_malformed:" + rootMessage(malformed),
                    journal
            );
        }
        if (isClearlyStaleCompletedAuthority(state, journal)) {
            return new DestructiveAuthorityDecision(
                    DestructiveAuthority.NONE,
                    "stale_completed_authority",
                    journal
            );
        }
        boolean sameOperation = state.operationId().equals(journal.operationId());
        boolean sameGenerations = state.fromGeneration() == journal.fromGeneration()
                && state.toGeneration() == journal.toGeneration();
        boolean sameQuarantine = state.quarantineName().equals(journal.quarantineName());
        if (!sameOperation || !sameGenerations || !sameQuarantine) {
            return new DestructiveAuthorityDecision(
                    DestructiveAuthority.BLOCKED,
                    "destructive_authority_conflict:operation_identity",
                    journal
            );
        }
        if (journal.schemaVersion() >= 2) {
            ResourceLocation stateTarget = state.targetPhysicalResourceLocation();
            // The state has not yet rotated its physical location. The journal must start at the
            // current physical generation and end one above it, for example 3 -> 4 with the
            // state's target location.
            if (journal.fromPhysicalGeneration() != state.physicalGeneration()
                    || !journal.fromPhysicalLocation().equals(state.physicalLocation())
                    || stateTarget == null
                    || journal.toPhysicalGeneration() != saturatingIncrement(state.physicalGeneration())
                    || !journal.targetPhysicalLocation().equals(stateTarget.toString())) {
                return new DestructiveAuthorityDecision(
                        DestructiveAuthority.BLOCKED,
                        "destructive_authority_conflict:physical_identity",
                        journal
                );
            }
        }
        RuntimeDimensionState.Phase phase = journal.phase();
        // Only a matching journal in a destructive or recovery phase grants authority. The same
        // operation in any other phase is blocked, not treated as NONE.
        if (phase != null && phase.destructiveOrRecovery()) {
            return new DestructiveAuthorityDecision(
                    DestructiveAuthority.MATCHED_DESTRUCTIVE,
                    "destructive_authority_preserved",
                    journal
            );
        }
        return new DestructiveAuthorityDecision(
                DestructiveAuthority.BLOCKED,
                "destructive_authority_conflict:non_destructive_same_operation",
                journal
        );
    }

    /**
     * Only an IDLE journal from a different operation can be stale. It counts as stale when its
     * toGeneration is behind the state. At equal generations it counts as stale only if it is
     * schema 2 or later and already names the current physical generation and location. A journal
     * that is ahead never counts as stale.
     */
    private static boolean isClearlyStaleCompletedAuthority(
            RuntimeDimensionState state,
            ResetJournalEntry journal
    ) {
        if (state == null || journal == null || journal.phase() != RuntimeDimensionState.Phase.IDLE) {
            return false;
        }
        if (state.operationId().equals(journal.operationId())) {
            return false;
        }
        if (journal.toGeneration() < state.runtimeGeneration()) {
            return true;
        }
        if (journal.toGeneration() != state.runtimeGeneration()) {
            return false;
        }
        if (journal.schemaVersion() < 2) {
            return false;
        }
        return journal.toPhysicalGeneration() == state.physicalGeneration()
                && journal.targetPhysicalLocation().equals(state.physicalLocation());
    }

    private static String destructiveAuthorityBlockReason(DestructiveAuthorityDecision decision) {
        if (decision == null) {
            return "destructive_authority_conflict";
        }
        if (decision.authority() == DestructiveAuthority.MATCHED_DESTRUCTIVE) {
            return "destructive_authority_preserved";
        }
        if (decision.authority() == DestructiveAuthority.BLOCKED) {
            String reason = decision.reason();
            if (reason != null && reason.startsWith("destructive_authority_malformed")) {
                return reason;
            }
            return reason == null || reason.isBlank() ? "destructive_authority_conflict" : reason;
        }
        return "none";
    }

    /**
     * Only for the case where ValkyrienSkiesCompat.suppressesDynamicRemoval() is true. Both
     * records must be FAILED_BLOCKED for the same operation, the world must not be live, the
     * target must exist without a quarantine, and the last reason must carry one of the VS failure
     * prefixes.
     */
    private static boolean canMigrateHistoricalVsFailedBlocked(
            MinecraftServer server,
            RuntimeDimensionState state,
            ResetJournalEntry journal,
            boolean targetExists,
            boolean quarantineExists
    ) {
        if (!ValkyrienSkiesCompat.suppressesDynamicRemoval()) {
            return false;
        }
        if (state == null || journal == null) {
            return false;
        }
        if (state.phase() != RuntimeDimensionState.Phase.FAILED_BLOCKED
                || journal.phase() != RuntimeDimensionState.Phase.FAILED_BLOCKED) {
            return false;
        }
        if (ExternalDimensionLoader.getLiveWorld(server, normalize(state.dimensionId())).isPresent()) {
            return false;
        }
        if (!targetExists || quarantineExists) {
            return false;
        }
        if (!state.operationId().equals(journal.operationId())
                || state.fromGeneration() != journal.fromGeneration()
                || state.toGeneration() != journal.toGeneration()
                || !state.quarantineName().equals(journal.quarantineName())) {
            return false;
        }
        String reason = state.lastReason();
        return reason != null && (reason.startsWith("vs_remove_dimension_failed:")
                || reason.startsWith("vs_cleanup_terminal_block:")
                || reason.startsWith("vs_unload_barrier_blocked:"));
    }

    /**
     * Saved data is updated before the journal. A journal write failure is only logged, so the
     * saved state can be FAILED_BLOCKED while the journal file still holds an earlier phase.
     */
    private static void failBlocked(
            MinecraftServer server,
            RuntimeLifecycleSavedData data,
            RuntimeDimensionState state,
            String reason,
            Throwable failure
    ) {
        RuntimeDimensionState failed = state.fail(reason);
        data.put(failed);
        String id = normalize(state.dimensionId());
        clearDeferredLogWindow(id);
        // Marks the dimension as suspended. cancelResidentPreDestructive is the path here that
        // removes the mark.
        KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
        UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id);
        try {
            RuntimeResetJournalFile.write(server, journal(failed, RuntimeDimensionState.Phase.FAILED_BLOCKED));
        } catch (Throwable journalFailure) {
            SolveZo.LOGGER.error(
                    "WDL RESET failed to persist FAILED_BLOCKED journal dimension={}",
                    state.dimensionId(),
                    journalFailure
            );
        }
        if (failure == null) {
            SolveZo.LOGGER.error(
                    "WDL RESET BLOCKED dimension={} operation={} state={} reason={}",
                    state.dimensionId(),
                    state.operationId(),
                    failed.phase(),
                    reason
            );
        } else {
            SolveZo.LOGGER.error(
                    "WDL RESET BLOCKED dimension={} operation={} state={} reason={}",
                    state.dimensionId(),
                    state.operationId(),
                    failed.phase(),
                    reason,
                    failure
            );
        }
    }

    private static void logDeferred(RuntimeDimensionState state, String reason) {
        String dimension = normalize(state.dimensionId());
        String normalizedReason = reason == null || reason.isBlank() ? "unspecified" : reason;
        DeferredLogScope scope = new DeferredLogScope(state.operationId(), state.phase());
        DeferredLogWindow window = DEFERRED_LOG_WINDOWS.computeIfAbsent(dimension, ignored -> new DeferredLogWindow());
        if (window.shouldLog(scope, normalizedReason)) {
            SolveZo.LOGGER.info(
                    "WDL RESET DEFERRED dimension={} operation={} state={} reason={}",
                    state.dimensionId(),
                    state.operationId(),
                    state.phase(),
                    normalizedReason
            );
        }
    }

    private static void clearDeferredLogWindow(String dimensionId) {
        DEFERRED_LOG_WINDOWS.remove(normalize(dimensionId));
    }

    private static void logState(RuntimeDimensionState state, RuntimeDimensionState.Phase from, String reason) {
        // Clearing the window after each transition lets deferred reasons log again in the new
        // phase.
        clearDeferredLogWindow(state.dimensionId());
        SolveZo.LOGGER.info(
                "WDL RESET STATE dimension={} operation={} from={} to={} generation={}->{} reason={}",
                state.dimensionId(),
                state.operationId(),
                from,
                state.phase(),
                state.fromGeneration(),
                state.toGeneration(),
                reason
        );
    }

    /**
     * Builds a schema 2 journal entry. A non-blank cleanupPhysicalLocation means the state has
     * already moved to its new physical location. Example with physicalGeneration 5: with a
     * cleanup location the entry runs 4 -> 5 from that location; with only a target it runs 5 ->
     * 6; with neither it runs 5 -> 5 and the target is "".
     */
    private static ResetJournalEntry journal(RuntimeDimensionState state, RuntimeDimensionState.Phase phase) {
        String fromPhysicalLocation = state.cleanupPhysicalLocation().isBlank()
                ? state.physicalLocation()
                : state.cleanupPhysicalLocation();
        String targetPhysicalLocation = !state.targetPhysicalLocation().isBlank()
                ? state.targetPhysicalLocation()
                : !state.cleanupPhysicalLocation().isBlank()
                ? state.physicalLocation()
                : "";
        long fromPhysicalGeneration = state.cleanupPhysicalLocation().isBlank()
                ? state.physicalGeneration()
                : Math.max(0L, state.physicalGeneration() - 1L);
        long toPhysicalGeneration = targetPhysicalLocation.isBlank()
                ? state.physicalGeneration()
                : state.cleanupPhysicalLocation().isBlank()
                ? saturatingIncrement(state.physicalGeneration())
                : state.physicalGeneration();
        return new ResetJournalEntry(
                2,
                state.dimensionId(),
                state.operationId(),
                state.fromGeneration(),
                state.toGeneration(),
                fromPhysicalGeneration,
                toPhysicalGeneration,
                fromPhysicalLocation,
                targetPhysicalLocation,
                phase,
                state.quarantineName()
        );
    }

    /**
     * Returns false when the dimension has no live level.
     */
    private static boolean hasOnlinePlayers(MinecraftServer server, String id) {
        ServerLevel level = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
        return level != null && !level.m_6907_().isEmpty();
    }

    private static void moveToQuarantine(String dimensionId, Path target, Path quarantine) throws IOException {
        IOException lastFailure = null;
        // Up to four attempts: the first runs at once and the others wait 25, 75 and 150 ms, so
        // the thread sleeps at most 250 ms in all. Only failures that isAccessDeniedStyle accepts
        // are retried; any other IOException is thrown on the first attempt.
        for (int index = 0; index < QUARANTINE_RETRY_DELAYS_MILLIS.length; index++) {
            long delayMillis = QUARANTINE_RETRY_DELAYS_MILLIS[index];
            if (delayMillis > 0L) {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("quarantine retry interrupted", interrupted);
                }
            }
            try {
                moveToQuarantineOnce(target, quarantine);
                return;
            } catch (IOException failure) {
                lastFailure = failure;
                boolean retryable = isAccessDeniedStyle(failure);
                boolean hasNext = index + 1 < QUARANTINE_RETRY_DELAYS_MILLIS.length;
                // A failure on the last attempt is rethrown here, so the loop never ends normally
                // while the delay table has entries.
                if (!retryable || !hasNext) {
                    throw failure;
                }
                // The log names the attempt about to run, counted from 1: after the first failure
                // it prints attempt=2/4 delayMs=25.
                long nextDelay = QUARANTINE_RETRY_DELAYS_MILLIS[index + 1];
                SolveZo.LOGGER.warn(
                        "WDL RESET QUARANTINE_RETRY dimension={} attempt={}/{} delayMs={} reason={}",
                        dimensionId,
                        index + 2,
                        QUARANTINE_RETRY_DELAYS_MILLIS.length,
                        nextDelay,
                        rootMessage(failure)
                );
            }
        }
        // Reached only if the delay table is empty; then lastFailure is null and the fallback
        // IOException below is thrown.
        if (lastFailure != null) {
            throw lastFailure;
        }
        throw new IOException("quarantine move failed without an IOException");
    }
}
