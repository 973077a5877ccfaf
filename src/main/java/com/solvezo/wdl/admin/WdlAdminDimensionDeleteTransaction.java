/*
 * Retires one dimension definition from dimensions.toml, and optionally a set of gate definitions
 * from gates.toml, as a journaled two-file config change. execute validates the inputs and the
 * current revision, writes edited candidates and proves them by reparsing, takes a backup, moves
 * the candidates beside the journal, writes the journal, and then replaces gates.toml before
 * dimensions.toml, recording a phase after each proven step. recoverConfigJournal compares file
 * hashes against an existing journal to clear it, roll dimensions forward, or prove the config.
 * finalizeAfterRuntimeCleanup writes a receipt and deletes the journal, and
 * recoverAndProcessStartup chains recovery, the stored pending plan and its authorization checks.
 * The three static entry points declared synchronized lock the class, while execute is not
 * synchronized and refuses to start while any journal file exists.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.admin.dto.AdminDeleteBlockerDto;
import com.solvezo.wdl.config.DimensionDefinition;
import com.solvezo.wdl.config.GateDefinition;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.config.WdlDimensionConfigParser;
import com.solvezo.wdl.gate.ActiveGate;
import com.solvezo.wdl.gate.GateRuntimeManager;
import com.solvezo.wdl.saved.ForcedExitSavedData;
import com.solvezo.wdl.saved.GateSavedData;
import com.solvezo.wdl.saved.PlayerSessionResumeSavedData;
import com.solvezo.wdl.saved.RuntimeLifecycleSavedData;
import com.solvezo.wdl.saved.TimedDimensionSessionSavedData;
import com.solvezo.wdl.timedsession.ForcedExitObligation;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.reset.RuntimeDimensionState;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * Filesystem transaction for the two-file Dimension Definition retirement.
 *
 * <p>This is not a single multi-file atomic operation. It uses two staged candidate files,
 * a durable journal, conservative roll-forward/no-commit recovery, exact hash-aware cleanup,
 * a Runtime cleanup checkpoint, receipt, final Config revision proof, and registered WDL reload.
 * Every boundary fails closed. Physical Minecraft data is not touched here.</p>
 */
public final class WdlAdminDimensionDeleteTransaction {
    /**
     * Result of execute. SUCCESS and CONFIG_PROVEN are the only outcomes where both files were
     * replaced and proven; CONFIG_PROVEN leaves the journal on disk for a later runtime cleanup
     * and finalization step.
     */
    public enum Outcome {
        SUCCESS,
        CONFIG_PROVEN,
        PRECOMMIT_REJECTED,
        STALE_CONFIG,
        SOURCE_INVALID,
        DOCUMENT_FIDELITY_UNSUPPORTED,
        BACKUP_FAILED,
        IO_PREPARE_FAILED,
        COMMIT_FAILED,
        APPLY_FAILED,
        RECOVERY_REQUIRED
    }

    /**
     * NO_COMMIT_CLEARED means both files still matched their before-hashes, so the journal was
     * deleted; CONFIG_PROVEN means both matched their after-hashes and the full revision matched,
     * and the journal is handed back for finalization.
     */
    public enum RecoveryOutcome {
        NO_JOURNAL,
        NO_COMMIT_CLEARED,
        CONFIG_PROVEN,
        RECOVERY_REQUIRED
    }

    /**
     * Startup outcomes: BLOCKED leaves the pending plan in place marked with a reason, while
     * RECOVERY_REQUIRED means a journal or plan could not be resolved and the recovery state was
     * entered or the plan was unreadable.
     */
    public enum StartupOutcome {
        NO_PENDING,
        EXECUTED,
        BLOCKED,
        RECOVERED_COMPLETED,
        RECOVERY_REQUIRED
    }

    /**
     * Supplied by the caller and invoked once, after the journal is written and before any
     * authoritative file is replaced; returning false cancels the transaction with no config
     * change.
     */
    @FunctionalInterface
    public interface PreCommitCheck {
        boolean stillAuthorized();
    }

    /**
     * transactionId is null when the call failed before a transaction ID was drawn; journal is
     * non-null only on outcomes reached after the journal was written and not cleared by this
     * call, so the caller can finalize or report it.
     */
    public record Result(Outcome outcome,
                         String finalRevision,
                         UUID transactionId,
                         WdlAdminConfigTransactionJournalFile.Journal journal) {
        /**
         * Only a full run including reload, post-reload proof and finalization counts;
         * CONFIG_PROVEN returns false here even though the files were committed.
         */
        public boolean success() { return outcome == Outcome.SUCCESS; }
    }

    /**
     * observedRevision is recomputed from disk at the moment the result is built, or empty when it
     * cannot be computed.
     */
    public record RecoveryResult(RecoveryOutcome outcome,
                                 WdlAdminConfigTransactionJournalFile.Journal journal,
                                 String observedRevision) {
    }

    /**
     * targetDimensionId is empty when no plan or journal target was in play; reason carries the
     * blocking or failure code and is empty on success.
     */
    public record StartupResult(StartupOutcome outcome, String targetDimensionId, String reason) {
    }

    private WdlAdminDimensionDeleteTransaction() {
    }

    /**
     * Immediate mode: no pending plan ID, reload right after commit, and the on-disk base revision
     * must also equal the revision the running config manager has loaded, so an
     * edited-but-unloaded config is rejected as stale.
     */
    public static Result executeImmediateCascade(MinecraftServer server,
                                                 String targetDimensionId,
                                                 String baseRevision,
                                                 List<String> cascadeGateIds,
                                                 PreCommitCheck preCommitCheck) {
        return execute(server, targetDimensionId, baseRevision, cascadeGateIds, "",
                WdlAdminDeleteConfirmationStore.ExecutionMode.IMMEDIATE,
                preCommitCheck, true, true);
    }

    /**
     * Deferred mode commits the files and stops at CONFIG_PROVEN without reloading or comparing
     * against the loaded revision; the caller must run runtime cleanup and then
     * finalizeAfterRuntimeCleanup with the returned journal.
     */
    public static Result executeDeferredConfigOnly(MinecraftServer server,
                                                   String targetDimensionId,
                                                   String baseRevision,
                                                   List<String> cascadeGateIds,
                                                   String pendingPlanId,
                                                   PreCommitCheck preCommitCheck) {
        return execute(server, targetDimensionId, baseRevision, cascadeGateIds, safe(pendingPlanId),
                WdlAdminDeleteConfirmationStore.ExecutionMode.DEFERRED_RESTART,
                preCommitCheck, false, false);
    }

    /**
     * The two boolean flags are independent of mode; the public entry points fix them as (true,
     * true) for immediate and (false, false) for deferred. Any failure before the journal is
     * written deletes the scratch or candidate files and returns a non-recovery outcome; after the
     * journal is written, failures enter the recovery state and return RECOVERY_REQUIRED or
     * APPLY_FAILED.
     */
    private static Result execute(MinecraftServer server,
                                  String targetDimensionId,
                                  String baseRevision,
                                  List<String> cascadeGateIds,
                                  String pendingPlanId,
                                  WdlAdminDeleteConfirmationStore.ExecutionMode mode,
                                  PreCommitCheck preCommitCheck,
                                  boolean reloadImmediately,
                                  boolean requireLoadedRevision) {
        // The target is lower-cased with Locale.ROOT, so " Nether_X " becomes "nether_x"; later
        // comparisons against definitions use equalsIgnoreCase anyway.
        String target = safe(targetDimensionId).trim().toLowerCase(Locale.ROOT);
        List<String> cascade;
        try {
            // Blank or case-insensitively duplicated gate IDs throw IllegalArgumentException,
            // which is mapped to SOURCE_INVALID before any file is read.
            cascade = canonicalGateIds(cascadeGateIds);
        } catch (IllegalArgumentException invalidCascade) {
            return new Result(Outcome.SOURCE_INVALID, "", null, null);
        }
        // server is checked here, after canonicalization, so a null server with an invalid cascade
        // reports SOURCE_INVALID from the earlier branch either way.
        if (target.isEmpty() || !WdlConfigRevision.isValidRevision(baseRevision)
                || mode == null || preCommitCheck == null || server == null) {
            return new Result(Outcome.SOURCE_INVALID, "", null, null);
        }
        // An existing journal means an earlier transaction is unresolved; starting another would
        // overwrite candidate and hash state that recovery needs, so this call refuses before
        // touching files.
        if (WdlAdminConfigTransactionJournalFile.exists()) {
            return new Result(Outcome.RECOVERY_REQUIRED, "", null, null);
        }

        Path configDir = WdlConfigManager.getConfigDir();
        Path gatesPath = configDir.resolve("gates.toml");
        Path dimensionsPath = configDir.resolve("dimensions.toml");
        Path gateScratch = null;
        Path dimensionScratch = null;
        Path gatePrepared = null;
        Path dimensionPrepared = null;
        WdlAdminConfigTransactionJournalFile.Journal journal = null;
        boolean authoritativeTouched = false;
        try {
            // The revision is computed from the raw bytes of all three files, so a change to
            // common.toml alone also makes the base stale.
            ConfigBytes before = readConfigBytes(configDir);
            String observedBase = WdlConfigRevision.computeFromBytes(before.common(), before.dimensions(), before.gates()).orElse("");
            // In immediate mode both the disk and the in-memory loaded revision must equal the
            // caller's base; in deferred mode only the disk is compared.
            if (!baseRevision.equals(observedBase)
                    || (requireLoadedRevision && !baseRevision.equals(safe(WdlConfigManager.getLoadedConfigRevision())))) {
                return new Result(Outcome.STALE_CONFIG, "", null, null);
            }
            // Parsing fails closed: any structural issue, ambiguous gate parse or thrown error
            // yields an invalid proof and SOURCE_INVALID.
            SourceProof beforeProof = parseCurrentSource(configDir);
            if (!beforeProof.valid()) {
                return new Result(Outcome.SOURCE_INVALID, "", null, null);
            }
            // When the loaded revision is required, the freshly parsed definitions must also equal
            // what the running manager holds, so the later post-reload comparison starts from a
            // known in-memory state.
            if (requireLoadedRevision && (!beforeProof.dimensions().equals(WdlConfigManager.getDimensions())
                    || !beforeProof.gates().equals(WdlConfigManager.getGates()))) {
                return new Result(Outcome.SOURCE_INVALID, "", null, null);
            }

            // With no cascade gates, gates.toml is copied byte for byte so both files still flow
            // through the same candidate, hash and journal path; its before and after hashes then
            // match and the commit step skips replacing it.
            gateScratch = cascade.isEmpty()
                    ? writeUnchangedScratch(gatesPath, before.gates())
                    : WdlDefinitionDeleteTomlEditor.writeCandidateTemp(gatesPath, AdminSection.GATES, cascade);
            // The dimensions candidate is written for the normalized target; a fidelity problem in
            // the editor surfaces as WdlLosslessTomlException and maps to
            // DOCUMENT_FIDELITY_UNSUPPORTED.
            dimensionScratch = WdlDefinitionDeleteTomlEditor.writeCandidateTemp(
                    dimensionsPath, AdminSection.DIMENSIONS, target);
            // The candidates are reparsed and compared against the before-lists minus the removed
            // entries, using the numeric defaults read from common.toml so the parse matches the
            // one in parseCurrentSource.
            CandidateProof candidateProof = proveCandidates(gateScratch, dimensionScratch, target, cascade,
                    beforeProof.dimensions(), beforeProof.gates(), beforeProof.returnScrollDefaultXpLevelCost(),
                    beforeProof.gateDefaults());
            if (!candidateProof.valid()) {
                deleteBestEffort(gateScratch); deleteBestEffort(dimensionScratch);
                return new Result(Outcome.SOURCE_INVALID, "", null, null);
            }
            // The candidate bytes read here are the ones the expected revision and the
            // after-hashes are built from, so any later change to a candidate file shows as a hash
            // mismatch.
            byte[] gatesAfter = Files.readAllBytes(gateScratch);
            byte[] dimensionsAfter = Files.readAllBytes(dimensionScratch);
            // common.toml is taken from the earlier snapshot because this transaction never
            // rewrites it; the expected revision is what the disk must hash to once both
            // replacements are done.
            String expectedRevision = WdlConfigRevision.computeFromBytes(before.common(), dimensionsAfter, gatesAfter).orElse("");
            if (!WdlConfigRevision.isValidRevision(expectedRevision)) {
                deleteBestEffort(gateScratch); deleteBestEffort(dimensionScratch);
                return new Result(Outcome.IO_PREPARE_FAILED, "", null, null);
            }

            // The backup is taken before any journal exists, so a failed backup only needs the
            // scratch files removed.
            WdlConfigAdminBackup.Result backup = WdlConfigAdminBackup.createVerifiedDimensionRetirement(target, baseRevision);
            if (!backup.success()) {
                deleteBestEffort(gateScratch); deleteBestEffort(dimensionScratch);
                return new Result(Outcome.BACKUP_FAILED, "", null, null);
            }
            // Re-reading the revision after the backup catches an edit made while candidates and
            // backup were being prepared; the caller's base is compared again later, just before
            // commit.
            if (!baseRevision.equals(WdlConfigRevision.computeCurrent().orElse(""))) {
                deleteBestEffort(gateScratch); deleteBestEffort(dimensionScratch);
                return new Result(Outcome.STALE_CONFIG, "", null, null);
            }

            // A fresh ID per attempt names the candidate files, so candidates from a different
            // transaction are never picked up by path.
            UUID tx = UUID.randomUUID();
            Files.createDirectories(WdlAdminConfigTransactionJournalFile.adminDir());
            Path gateCandidate = WdlAdminConfigTransactionJournalFile.gatesCandidatePath(tx);
            Path dimensionCandidate = WdlAdminConfigTransactionJournalFile.dimensionsCandidatePath(tx);
            // Each path variable is moved from scratch to prepared in the same statement as the
            // move, so the catch blocks delete the file under whichever name it now has and never
            // the old name.
            movePreparedCandidate(gateScratch, gateCandidate); gatePrepared = gateCandidate; gateScratch = null;
            movePreparedCandidate(dimensionScratch, dimensionCandidate); dimensionPrepared = dimensionCandidate; dimensionScratch = null;

            // Before-hashes come from the snapshot bytes and after-hashes from the candidate
            // bytes; recovery later classifies the live files by comparing against exactly these
            // four values.
            String gatesBeforeHash = WdlAdminConfigTransactionJournalFile.sha256(before.gates());
            String dimensionsBeforeHash = WdlAdminConfigTransactionJournalFile.sha256(before.dimensions());
            String gatesAfterHash = WdlAdminConfigTransactionJournalFile.sha256(gatesAfter);
            String dimensionsAfterHash = WdlAdminConfigTransactionJournalFile.sha256(dimensionsAfter);
            // The moved files are hashed again to confirm the move and flush kept the bytes
            // intact; on mismatch no journal exists yet, so deleting the candidates is enough.
            if (!gatesAfterHash.equals(WdlAdminConfigTransactionJournalFile.sha256(gateCandidate))
                    || !dimensionsAfterHash.equals(WdlAdminConfigTransactionJournalFile.sha256(dimensionCandidate))) {
                deleteBestEffort(gateCandidate); deleteBestEffort(dimensionCandidate);
                return new Result(Outcome.IO_PREPARE_FAILED, "", tx, null);
            }

            // The candidate hashes equal the after-hashes at this point because the check above
            // just proved it; recovery uses the candidate hash to verify the file before rolling
            // dimensions forward.
            journal = new WdlAdminConfigTransactionJournalFile.Journal(
                    1,
                    "1.4.1-beta3",
                    tx,
                    safe(pendingPlanId),
                    target,
                    cascade,
                    baseRevision,
                    expectedRevision,
                    gatesBeforeHash,
                    gatesAfterHash,
                    dimensionsBeforeHash,
                    dimensionsAfterHash,
                    gateCandidate.getFileName().toString(),
                    gatesAfterHash,
                    dimensionCandidate.getFileName().toString(),
                    dimensionsAfterHash,
                    WdlAdminConfigTransactionJournalFile.Phase.PREPARED,
                    mode);
            // From this point the journal describes the candidate files, so the prepared-path
            // variables are cleared and the catch blocks stop deleting candidates directly.
            WdlAdminConfigTransactionJournalFile.writeNew(journal);
            gatePrepared = null;
            dimensionPrepared = null;

            // Authorization is checked only after the journal exists and before the first
            // replacement; a rejection runs the no-commit cleanup, which itself re-verifies that
            // the disk still holds the base revision.
            if (!preCommitCheck.stillAuthorized()) {
                cleanupPreparedNoCommit(journal);
                return new Result(Outcome.PRECOMMIT_REJECTED, "", tx, null);
            }
            // A final staleness check right before commit; if the config changed since the backup
            // check, the journal is cleared and nothing is replaced.
            if (!baseRevision.equals(WdlConfigRevision.computeCurrent().orElse(""))) {
                cleanupPreparedNoCommit(journal);
                return new Result(Outcome.STALE_CONFIG, "", tx, null);
            }

            // Gates are always committed before dimensions, which is the order recovery assumes: a
            // crash in between leaves gates at the after-hash and dimensions at the before-hash,
            // the one state recovery can roll forward.
            if (!gatesBeforeHash.equals(gatesAfterHash)) {
                replaceCandidate(gateCandidate, gatesPath); authoritativeTouched = true;
                if (!gatesAfterHash.equals(WdlAdminConfigTransactionJournalFile.sha256(gatesPath))) {
                    enterRecovery(journal, "GATES_HASH_PROOF");
                    return new Result(Outcome.RECOVERY_REQUIRED, "", tx, journal);
                }
            } else {
                // When the gates bytes are unchanged there is nothing to replace, so only the
                // candidate is removed; the phase still advances so the journal records the same
                // sequence either way.
                Files.deleteIfExists(gateCandidate);
            }
            // The phase is written to the journal file first and then mirrored into the in-memory
            // record, so the object used later never claims a phase the disk lacks.
            WdlAdminConfigTransactionJournalFile.updatePhase(journal, WdlAdminConfigTransactionJournalFile.Phase.GATES_COMMITTED);
            journal = journal.withPhase(WdlAdminConfigTransactionJournalFile.Phase.GATES_COMMITTED);

            // authoritativeTouched is set as soon as a replace has run, before its hash is proven,
            // so an exception after the move still counts as touching the live config.
            replaceCandidate(dimensionCandidate, dimensionsPath); authoritativeTouched = true;
            if (!dimensionsAfterHash.equals(WdlAdminConfigTransactionJournalFile.sha256(dimensionsPath))) {
                enterRecovery(journal, "DIMENSIONS_HASH_PROOF");
                return new Result(Outcome.RECOVERY_REQUIRED, "", tx, journal);
            }
            // After this phase both files should hold their after-hashes; any later failure leaves
            // a state recovery treats as proven once the revision matches.
            WdlAdminConfigTransactionJournalFile.updatePhase(journal, WdlAdminConfigTransactionJournalFile.Phase.DIMENSIONS_COMMITTED);
            journal = journal.withPhase(WdlAdminConfigTransactionJournalFile.Phase.DIMENSIONS_COMMITTED);

            // The full three-file revision guards against common.toml changing during commit,
            // which the per-file hashes alone would not detect.
            String finalDiskRevision = WdlConfigRevision.computeCurrent().orElse("");
            if (!expectedRevision.equals(finalDiskRevision)) {
                enterRecovery(journal, "FULL_REVISION_PROOF");
                return new Result(Outcome.RECOVERY_REQUIRED, finalDiskRevision, tx, journal);
            }
            WdlAdminConfigTransactionJournalFile.updatePhase(journal, WdlAdminConfigTransactionJournalFile.Phase.CONFIG_PROVEN);
            journal = journal.withPhase(WdlAdminConfigTransactionJournalFile.Phase.CONFIG_PROVEN);

            // Deferred mode returns here with the journal still on disk at CONFIG_PROVEN; the
            // receipt and journal deletion happen only after the caller's runtime cleanup.
            if (!reloadImmediately) {
                SolveZo.LOGGER.info("WDL ADMIN DIMENSION_DELETE_CONFIG_PROVEN mode={} target={} transaction={} old_revision={} new_revision={} cascade_gates={} physical_data_untouched=true",
                        mode, target, tx, baseRevision, expectedRevision, cascade.size());
                return new Result(Outcome.CONFIG_PROVEN, expectedRevision, tx, journal);
            }

            WdlReloadCoordinator.Result reload;
            try {
                // A thrown reload leaves the committed files on disk; the journal stays and the
                // recovery state records IMMEDIATE_RELOAD_EXCEPTION.
                reload = WdlReloadCoordinator.reload(server, WdlReloadCoordinator.Cause.ADMIN_MUTATION);
            } catch (RuntimeException applyFailure) {
                enterRecovery(journal, "IMMEDIATE_RELOAD_EXCEPTION");
                SolveZo.LOGGER.error("WDL admin Dimension retirement reload failed target={} transaction={}", target, tx, applyFailure);
                return new Result(Outcome.APPLY_FAILED, expectedRevision, tx, journal);
            }
            // Reload must converge with loaded and disk revisions both equal to the expected one,
            // and the manager's definitions must equal the lists proven from the candidates.
            if (!reload.converged()
                    || !expectedRevision.equals(reload.loadedRevision())
                    || !expectedRevision.equals(reload.diskRevision())
                    || !candidateProof.dimensions().equals(WdlConfigManager.getDimensions())
                    || !candidateProof.gates().equals(WdlConfigManager.getGates())) {
                enterRecovery(journal, "IMMEDIATE_POST_RELOAD_PROOF");
                return new Result(Outcome.APPLY_FAILED, expectedRevision, tx, journal);
            }
            // Immediate mode retires no source gates at runtime here, so the receipt records a
            // count of 0; an IOException from finalization falls into the catch below and leaves
            // the journal for recovery.
            finalizeAfterRuntimeCleanup(journal, 0);
            SolveZo.LOGGER.info("WDL ADMIN DIMENSION_DELETE_TRANSACTION_OK mode={} target={} transaction={} old_revision={} new_revision={} cascade_gates={} physical_data_untouched=true",
                    mode, target, tx, baseRevision, expectedRevision, cascade.size());
            return new Result(Outcome.SUCCESS, expectedRevision, tx, null);
        } catch (WdlLosslessTomlException fidelityFailure) {
            deleteBestEffort(gateScratch); deleteBestEffort(dimensionScratch);
            // deleteBestEffort ignores null, so only the paths still owned by this call are
            // removed; once the journal exists the candidates are left for recovery.
            if (journal == null) { deleteBestEffort(gatePrepared); deleteBestEffort(dimensionPrepared); }
            // A non-recovery outcome is returned only when no journal was written and no live file
            // was replaced.
            if (journal == null && !authoritativeTouched) {
                return new Result(Outcome.DOCUMENT_FIDELITY_UNSUPPORTED, "", null, null);
            }
            // After the journal exists the transaction ID comes from the journal, so the caller
            // can relate the failure to the files left on disk.
            if (journal != null) enterRecovery(journal, "LOSSLESS_EXCEPTION_AFTER_JOURNAL");
            return new Result(Outcome.RECOVERY_REQUIRED, "", journal == null ? null : journal.transactionId(), journal);
        } catch (IOException failure) {
            deleteBestEffort(gateScratch); deleteBestEffort(dimensionScratch);
            if (journal == null) { deleteBestEffort(gatePrepared); deleteBestEffort(dimensionPrepared); }
            if (journal == null && !authoritativeTouched) {
                SolveZo.LOGGER.error("WDL admin Dimension retirement prepare failed target={}", target, failure);
                return new Result(Outcome.IO_PREPARE_FAILED, "", null, null);
            }
            if (journal != null) enterRecovery(journal, "IO_EXCEPTION");
            SolveZo.LOGGER.error("WDL admin Dimension retirement transaction failed target={}", target, failure);
            return new Result(Outcome.RECOVERY_REQUIRED, "", journal == null ? null : journal.transactionId(), journal);
        } catch (RuntimeException failure) {
            deleteBestEffort(gateScratch); deleteBestEffort(dimensionScratch);
            if (journal == null) { deleteBestEffort(gatePrepared); deleteBestEffort(dimensionPrepared); }
            if (journal == null && !authoritativeTouched) {
                SolveZo.LOGGER.error("WDL admin Dimension retirement prepare internal failure target={}", target, failure);
                return new Result(Outcome.IO_PREPARE_FAILED, "", null, null);
            }
            if (journal != null) enterRecovery(journal, "INTERNAL_EXCEPTION");
            SolveZo.LOGGER.error("WDL admin Dimension retirement transaction internal failure target={}", target, failure);
            return new Result(Outcome.RECOVERY_REQUIRED, "", journal == null ? null : journal.transactionId(), journal);
        }
    }

    /**
     * Classifies the live files by comparing their SHA-256 against the journal's before and after
     * hashes. Example with cascade gates: gates after, dimensions before is rolled forward; gates
     * before, dimensions after matches no branch and needs recovery. With no cascade gates the two
     * gates hashes are equal, so gateBefore and gateAfter are both true and only the dimensions
     * hash decides.
     */
    public static synchronized RecoveryResult recoverConfigJournal() {
        if (!WdlAdminConfigTransactionJournalFile.exists()) {
            return new RecoveryResult(RecoveryOutcome.NO_JOURNAL, null, WdlConfigRevision.computeCurrent().orElse(""));
        }
        try {
            WdlAdminConfigTransactionJournalFile.Journal journal = WdlAdminConfigTransactionJournalFile.read();
            Path configDir = WdlConfigManager.getConfigDir();
            Path gates = configDir.resolve("gates.toml");
            Path dimensions = configDir.resolve("dimensions.toml");
            // Hashing the live files rather than trusting the journal phase lets recovery handle a
            // crash between a file replacement and the phase update.
            String gateHash = WdlAdminConfigTransactionJournalFile.sha256(gates);
            String dimensionHash = WdlAdminConfigTransactionJournalFile.sha256(dimensions);
            boolean gateBefore = gateHash.equals(journal.gatesBeforeSha256());
            boolean gateAfter = gateHash.equals(journal.gatesAfterSha256());
            boolean dimensionBefore = dimensionHash.equals(journal.dimensionsBeforeSha256());
            boolean dimensionAfter = dimensionHash.equals(journal.dimensionsAfterSha256());
            // Neither file was replaced, so the transaction never committed; deleting the journal
            // is sufficient and the disk is already at the base state.
            if (gateBefore && dimensionBefore) {
                WdlAdminConfigTransactionJournalFile.deleteExact(journal);
                return new RecoveryResult(RecoveryOutcome.NO_COMMIT_CLEARED, null,
                        WdlConfigRevision.computeCurrent().orElse(""));
            }
            // Gates committed but dimensions not: the journaled candidate is verified by hash and
            // moved into place, completing the commit rather than undoing it.
            if (gateAfter && dimensionBefore) {
                Path candidate = WdlAdminConfigTransactionJournalFile.candidatePath(journal.dimensionsCandidateFile());
                // A missing or altered candidate means roll-forward cannot reproduce the proven
                // bytes, so recovery stops instead of writing unknown content.
                if (!Files.isRegularFile(candidate)
                        || !journal.dimensionsCandidateSha256().equals(WdlAdminConfigTransactionJournalFile.sha256(candidate))) {
                    return recoveryRequired(journal, "RECOVERY_DIMENSION_CANDIDATE_MISSING_OR_MISMATCH");
                }
                // replaceCandidate consumes the candidate by moving it, so a second recovery run
                // after this point sees dimensions at the after-hash and reaches the proven
                // branch.
                replaceCandidate(candidate, dimensions);
                if (!journal.dimensionsAfterSha256().equals(WdlAdminConfigTransactionJournalFile.sha256(dimensions))) {
                    return recoveryRequired(journal, "RECOVERY_DIMENSION_ROLL_FORWARD_HASH");
                }
                WdlAdminConfigTransactionJournalFile.updatePhase(journal, WdlAdminConfigTransactionJournalFile.Phase.DIMENSIONS_COMMITTED);
                journal = journal.withPhase(WdlAdminConfigTransactionJournalFile.Phase.DIMENSIONS_COMMITTED);
                dimensionAfter = true;
            }
            // Both files hold their after-hashes, either from the original run or from the
            // roll-forward above, so only the full revision remains to prove.
            if (gateAfter && dimensionAfter) {
                String revision = WdlConfigRevision.computeCurrent().orElse("");
                if (!journal.expectedRevision().equals(revision)) {
                    return recoveryRequired(journal, "RECOVERY_EXPECTED_REVISION");
                }
                // The phase is only ever raised here; a journal already at RUNTIME_CLEANUP_PROVEN
                // or COMPLETED keeps its phase and is returned as proven.
                if (journal.phase().ordinal() < WdlAdminConfigTransactionJournalFile.Phase.CONFIG_PROVEN.ordinal()) {
                    WdlAdminConfigTransactionJournalFile.updatePhase(journal, WdlAdminConfigTransactionJournalFile.Phase.CONFIG_PROVEN);
                    journal = journal.withPhase(WdlAdminConfigTransactionJournalFile.Phase.CONFIG_PROVEN);
                }
                return new RecoveryResult(RecoveryOutcome.CONFIG_PROVEN, journal, revision);
            }
            // Any other combination, such as hashes matching neither value, cannot be attributed
            // to this transaction and is left for an operator.
            return recoveryRequired(journal, "RECOVERY_UNKNOWN_HASH_STATE");
        } catch (Exception failure) {
            SolveZo.LOGGER.error("WDL admin Dimension-delete transaction recovery failed", failure);
            WdlAdminRecoveryState.enter(null, "", "", "", WdlConfigRevision.computeCurrent().orElse(""),
                    "DIMENSION_DELETE_TRANSACTION:RECOVERY_READ_FAILURE");
            return new RecoveryResult(RecoveryOutcome.RECOVERY_REQUIRED, null, WdlConfigRevision.computeCurrent().orElse(""));
        }
    }

    /**
     * Requires the on-disk journal to have the same transaction ID and expected revision as the
     * caller's copy, the disk revision to equal the expected revision, and the phase to be at
     * least CONFIG_PROVEN. Each failed check throws IOException and leaves the journal on disk, so
     * the next recovery pass sees it again.
     */
    public static synchronized void finalizeAfterRuntimeCleanup(WdlAdminConfigTransactionJournalFile.Journal journal,
                                                                int runtimeSourceGateRetirementCount) throws IOException {
        if (journal == null) throw new IOException("Missing WDL Dimension-retirement journal");
        // The journal is re-read from disk so a journal replaced or advanced since the caller
        // obtained its copy is detected by identity, not by the stale in-memory record.
        WdlAdminConfigTransactionJournalFile.Journal current = WdlAdminConfigTransactionJournalFile.read();
        if (!current.transactionId().equals(journal.transactionId())
                || !current.expectedRevision().equals(journal.expectedRevision())) {
            throw new IOException("WDL Dimension-retirement journal identity changed before finalization");
        }
        // The disk revision is checked again because runtime cleanup ran between proof and this
        // call and the files could have changed meanwhile.
        if (!journal.expectedRevision().equals(WdlConfigRevision.computeCurrent().orElse(""))) {
            throw new IOException("WDL Dimension-retirement final revision no longer matches disk");
        }
        // Phases are compared by ordinal, which relies on the Phase enum declaring them in
        // transaction order.
        if (current.phase().ordinal() < WdlAdminConfigTransactionJournalFile.Phase.CONFIG_PROVEN.ordinal()) {
            throw new IOException("WDL Dimension-retirement Config is not proven");
        }
        // The runtime-cleanup checkpoint is recorded before the receipt, so a crash after it still
        // shows that cleanup ran for this transaction.
        WdlAdminConfigTransactionJournalFile.updatePhase(current, WdlAdminConfigTransactionJournalFile.Phase.RUNTIME_CLEANUP_PROVEN);
        current = current.withPhase(WdlAdminConfigTransactionJournalFile.Phase.RUNTIME_CLEANUP_PROVEN);

        Path configDir = WdlConfigManager.getConfigDir();
        String gateHash = WdlAdminConfigTransactionJournalFile.sha256(configDir.resolve("gates.toml"));
        String dimensionHash = WdlAdminConfigTransactionJournalFile.sha256(configDir.resolve("dimensions.toml"));
        // The file hashes are checked once more just before the receipt so the receipt records
        // hashes that were true at writing time.
        if (!gateHash.equals(current.gatesAfterSha256()) || !dimensionHash.equals(current.dimensionsAfterSha256())) {
            throw new IOException("WDL Dimension-retirement final Config hashes changed before receipt");
        }
        // A negative retirement count is recorded as 0 by Math.max; the timestamp is wall-clock
        // milliseconds at receipt creation.
        WdlAdminConfigTransactionJournalFile.Receipt receipt = new WdlAdminConfigTransactionJournalFile.Receipt(
                current.transactionId(), current.pendingPlanId(), current.targetDimensionId(), current.cascadeGateIds(),
                current.baseRevision(), current.expectedRevision(), gateHash, dimensionHash,
                Math.max(0, runtimeSourceGateRetirementCount), System.currentTimeMillis(), "1.4.1-beta3");
        // The receipt is written before the COMPLETED phase and journal deletion, so a crash in
        // between leaves a journal whose receipt already exists.
        WdlAdminConfigTransactionJournalFile.writeLatestReceipt(receipt);
        WdlAdminConfigTransactionJournalFile.updatePhase(current, WdlAdminConfigTransactionJournalFile.Phase.COMPLETED);
        current = current.withPhase(WdlAdminConfigTransactionJournalFile.Phase.COMPLETED);
        // Deleting the journal is the last step; only after it can a new transaction start,
        // because execute refuses while a journal exists.
        WdlAdminConfigTransactionJournalFile.deleteExact(current);
    }

    /**
     * Startup owner: journal recovery, pending plan, then startup authorization all have to agree before Config changes.
     */
    public static synchronized StartupResult recoverAndProcessStartup(MinecraftServer server) {
        // Recovery always runs first so an unresolved transaction from a previous run is settled
        // before any pending plan is considered.
        RecoveryResult recovery = recoverConfigJournal();
        if (recovery.outcome() == RecoveryOutcome.RECOVERY_REQUIRED) {
            return new StartupResult(StartupOutcome.RECOVERY_REQUIRED, "", "transaction_recovery_required");
        }
        // A recovered proven transaction still needs its runtime cleanup: source gates of the
        // target are retired offline, then the journal is finalized and its pending plan removed.
        if (recovery.outcome() == RecoveryOutcome.CONFIG_PROVEN && recovery.journal() != null) {
            try {
                // The count of retired source gates is passed on so the receipt records how many
                // runtime gates this recovery retired.
                int retired = GateRuntimeManager.retireSourceDimensionGatesOffline(
                        server, recovery.journal().targetDimensionId(), "dimension_delete_recovery");
                finalizeAfterRuntimeCleanup(recovery.journal(), retired);
                // Immediate-mode journals carry an empty plan ID, so only a deferred transaction
                // removes the stored plan here.
                deleteMatchingPendingPlan(server, recovery.journal().pendingPlanId());
                SolveZo.LOGGER.info("WDL pending Dimension delete recovery completed target={} transaction={} retired_source_gates={} physical_data_untouched=true",
                        recovery.journal().targetDimensionId(), recovery.journal().transactionId(), retired);
            } catch (Exception failure) {
                SolveZo.LOGGER.error("WDL pending Dimension delete recovery finalization failed", failure);
                return new StartupResult(StartupOutcome.RECOVERY_REQUIRED, recovery.journal().targetDimensionId(), "recovery_finalization_failed");
            }
        }

        // A plan that exists but reads as null is treated as unreadable and blocks startup
        // processing instead of being ignored.
        WdlPendingDimensionDeleteStore.PendingPlan plan = WdlPendingDimensionDeleteStore.read(server);
        if (plan == null) {
            if (WdlPendingDimensionDeleteStore.exists(server)) {
                return new StartupResult(StartupOutcome.RECOVERY_REQUIRED, "", "pending_plan_unreadable");
            }
            // With no plan left, a proven recovery is reported as RECOVERED_COMPLETED so the
            // caller can tell a completed recovery apart from a quiet start.
            return new StartupResult(recovery.outcome() == RecoveryOutcome.CONFIG_PROVEN
                    ? StartupOutcome.RECOVERED_COMPLETED : StartupOutcome.NO_PENDING, "", "");
        }
        // Authorization is checked before execution and again inside the pre-commit callback, so a
        // condition that changes during preparation still cancels the commit.
        StartupAuthorization authorization = checkStartupAuthorization(server, plan);
        if (!authorization.allowed()) {
            WdlPendingDimensionDeleteStore.markBlocked(server, plan, authorization.reason());
            SolveZo.LOGGER.warn("WDL pending Dimension delete BLOCKED plan={} target={} reason={} physical_data_untouched=true",
                    plan.planId(), plan.targetDimensionId(), authorization.reason());
            return new StartupResult(StartupOutcome.BLOCKED, plan.targetDimensionId(), authorization.reason());
        }

        // The plan ID is passed as a string and written into the journal, linking the transaction
        // to the plan for deleteMatchingPendingPlan during a later recovery.
        Result result = executeDeferredConfigOnly(server, plan.targetDimensionId(), plan.baseRevision(),
                plan.cascadeGateIds(), plan.planId().toString(), () -> checkStartupAuthorization(server, plan).allowed());
        // Outcomes where nothing was committed and the plan itself is the likely cause mark the
        // plan blocked; for example STALE_CONFIG becomes the reason "precommit_stale_config".
        if (result.outcome() == Outcome.PRECOMMIT_REJECTED || result.outcome() == Outcome.STALE_CONFIG
                || result.outcome() == Outcome.SOURCE_INVALID) {
            String reason = "precommit_" + result.outcome().name().toLowerCase(Locale.ROOT);
            WdlPendingDimensionDeleteStore.markBlocked(server, plan, reason);
            return new StartupResult(StartupOutcome.BLOCKED, plan.targetDimensionId(), reason);
        }
        // Deferred execution stops at CONFIG_PROVEN; runtime cleanup and finalization happen here
        // while the journal still guards the committed files.
        if (result.outcome() == Outcome.CONFIG_PROVEN && result.journal() != null) {
            try {
                int retired = GateRuntimeManager.retireSourceDimensionGatesOffline(
                        server, plan.targetDimensionId(), "dimension_delete_deferred_startup");
                finalizeAfterRuntimeCleanup(result.journal(), retired);
                // deleteIfExact fails when the stored plan no longer matches the one read at the
                // start, which is treated as a finalization failure even though the journal is
                // already gone.
                if (!WdlPendingDimensionDeleteStore.deleteIfExact(server, plan)) {
                    throw new IOException("Pending Dimension delete plan identity changed before completion");
                }
                SolveZo.LOGGER.info("WDL pending Dimension delete EXECUTED plan={} target={} transaction={} new_revision={} cascade_gates={} retired_source_gates={} physical_data_untouched=true",
                        plan.planId(), plan.targetDimensionId(), result.transactionId(), result.finalRevision(),
                        plan.cascadeGateIds().size(), retired);
                return new StartupResult(StartupOutcome.EXECUTED, plan.targetDimensionId(), "");
            } catch (Exception failure) {
                SolveZo.LOGGER.error("WDL pending Dimension delete Runtime cleanup/finalization failed target={} plan={}",
                        plan.targetDimensionId(), plan.planId(), failure);
                return new StartupResult(StartupOutcome.RECOVERY_REQUIRED, plan.targetDimensionId(), "runtime_cleanup_finalization_failed");
            }
        }
        // Every other outcome, including backup and prepare failures, maps to RECOVERY_REQUIRED
        // with the outcome name lower-cased into the reason, for example
        // "transaction_backup_failed".
        return new StartupResult(StartupOutcome.RECOVERY_REQUIRED, plan.targetDimensionId(), "transaction_" + result.outcome().name().toLowerCase(Locale.ROOT));
    }

    /**
     * Deletes the stored pending plan only when its ID equals the one recorded in the journal; a
     * different plan present on disk is kept and logged.
     */
    private static void deleteMatchingPendingPlan(MinecraftServer server, String pendingPlanId) throws IOException {
        // Blank or null means the journal came from an immediate transaction with no plan, so
        // nothing is looked up.
        if (pendingPlanId == null || pendingPlanId.isBlank()) return;
        WdlPendingDimensionDeleteStore.PendingPlan plan = WdlPendingDimensionDeleteStore.read(server);
        if (plan == null) return;
        // A plan with a different ID was created after the journaled one and must survive this
        // recovery.
        if (!plan.planId().toString().equals(pendingPlanId)) {
            SolveZo.LOGGER.warn("WDL recovered Dimension-delete transaction pending plan ID no longer matches; preserving current plan current={} journal={}",
                    plan.planId(), pendingPlanId);
            return;
        }
        if (!WdlPendingDimensionDeleteStore.deleteIfExact(server, plan)) {
            throw new IOException("Recovered WDL pending plan could not be deleted exactly");
        }
    }

    /**
     * Returns blocked with a reason code for the first failing check, in order: revision, source
     * parse, target uniqueness, dependency set, lifecycle, timed session, resume, forced exits,
     * active gates. Any thrown error, including a duplicate blocker ID from canonicalGateIds, maps
     * to "authority_unavailable".
     */
    private static StartupAuthorization checkStartupAuthorization(MinecraftServer server,
                                                                  WdlPendingDimensionDeleteStore.PendingPlan plan) {
        if (server == null || plan == null) return StartupAuthorization.blocked("authority_unavailable");
        try {
            // The plan's base revision must still match the disk, which also makes the later
            // execute call's staleness check pass for the same reason.
            if (!plan.baseRevision().equals(WdlConfigRevision.computeCurrent().orElse(""))) {
                return StartupAuthorization.blocked("stale_config_revision");
            }
            Path configDir = WdlConfigManager.getConfigDir();
            SourceProof source = parseCurrentSource(configDir);
            if (!source.valid()) return StartupAuthorization.blocked("config_source_invalid");
            // Exactly one definition must match the target case-insensitively; zero means it was
            // already removed and two mean an ambiguous source.
            int targetCount = 0;
            for (DimensionDefinition dimension : source.dimensions()) {
                if (dimension.id().equalsIgnoreCase(plan.targetDimensionId())) targetCount++;
            }
            if (targetCount != 1) return StartupAuthorization.blocked("target_definition_changed");
            // The scanner works on loaded TOML documents, so both files are opened and loaded here
            // separately from the parse above; try-with-resources closes them.
            try (CommentedFileConfig dimensions = CommentedFileConfig.builder(configDir.resolve("dimensions.toml")).sync().build();
                 CommentedFileConfig gates = CommentedFileConfig.builder(configDir.resolve("gates.toml")).sync().build()) {
                dimensions.load();
                gates.load();
                WdlAdminDefinitionDependencyScanner.ScanResult deps =
                        WdlAdminDefinitionDependencyScanner.scanDimension(dimensions, gates, plan.targetDimensionId());
                if (!deps.sourceValid()) return StartupAuthorization.blocked("dependency_source_invalid");
                List<String> refs = new ArrayList<>();
                // Only gate-list references are tolerated because those are the gates the plan
                // cascades; any other blocker kind means a new dependency appeared after the plan
                // was made.
                for (AdminDeleteBlockerDto blocker : deps.blockers()) {
                    if (blocker.code() != AdminDeleteBlockerCode.GATE_LIST_REFERENCE) {
                        return StartupAuthorization.blocked("new_config_dependency_" + blocker.code().name().toLowerCase(Locale.ROOT));
                    }
                    refs.add(blocker.relatedId());
                }
                // Both sides go through the same canonical sort, so the comparison ignores order
                // but not case: "Gate_A" and "gate_a" are different entries after
                // canonicalization.
                refs = canonicalGateIds(refs);
                if (!refs.equals(canonicalGateIds(plan.cascadeGateIds()))) {
                    return StartupAuthorization.blocked("cascade_gate_set_changed");
                }
            }
            // Each saved-data store must report its authority as available; an unavailable store
            // blocks instead of being read as empty.
            RuntimeLifecycleSavedData lifecycle = RuntimeLifecycleSavedData.get(server);
            if (!lifecycle.authorityAvailable()) return StartupAuthorization.blocked("lifecycle_authority_unavailable");
            RuntimeDimensionState state = lifecycle.state(plan.targetDimensionId());
            // A target with no lifecycle state is blocked as well, not just one in a non-IDLE
            // phase.
            if (state == null || state.phase() != RuntimeDimensionState.Phase.IDLE) {
                return StartupAuthorization.blocked("lifecycle_not_idle");
            }
            TimedDimensionSessionSavedData timed = TimedDimensionSessionSavedData.get(server);
            // A quarantined target blocks under the same reason code as an unavailable store.
            if (!timed.authorityAvailable() || timed.targetQuarantined(plan.targetDimensionId())) {
                return StartupAuthorization.blocked("timed_session_authority_unavailable");
            }
            // An open timed session or a pending session resume for the target means players may
            // still need the dimension.
            if (timed.getSession(plan.targetDimensionId()) != null)
                return StartupAuthorization.blocked("timed_session_obligation");
            if (PlayerSessionResumeSavedData.get(server).hasTargetDimension(plan.targetDimensionId()))
                return StartupAuthorization.blocked("session_resume_obligation");
            ForcedExitSavedData forced = ForcedExitSavedData.get(server);
            if (!forced.authorityAvailable()) return StartupAuthorization.blocked("forced_exit_authority_unavailable");
            // Forced-exit obligations are matched by source dimension through the logical-ID aware
            // comparison, so namespaced and plain forms of the ID both match.
            for (ForcedExitObligation obligation : forced.all()) {
                if (sameLogicalTarget(obligation.sourceDimension(), plan.targetDimensionId())) {
                    return StartupAuthorization.blocked("forced_exit_obligation");
                }
            }
            // An active gate blocks if it leads into the target or is itself one of the cascade
            // gates about to be removed.
            for (ActiveGate gate : GateSavedData.get(server).all()) {
                if (destinationTargets(gate.destinationId(), plan.targetDimensionId())) {
                    return StartupAuthorization.blocked("active_gate_destination");
                }
                for (String cascade : plan.cascadeGateIds()) {
                    if (gate.gateId().equalsIgnoreCase(cascade)) {
                        return StartupAuthorization.blocked("active_cascade_gate");
                    }
                }
            }
            return StartupAuthorization.ok();
        } catch (Throwable failure) {
            SolveZo.LOGGER.error("WDL pending Dimension delete startup authority proof failed target={}", plan.targetDimensionId(), failure);
            return StartupAuthorization.blocked("authority_unavailable");
        }
    }

    /**
     * Matching tries the logical ID from RuntimeDimensionIdentity first. Next, when m_135827_ is
     * "solvezo", it compares m_135815_. Last, it compares the trimmed raw string.
     */
    private static boolean sameLogicalTarget(String raw, String target) {
        // The raw value is trimmed and lower-cased before being passed to m_135820_, and the
        // fallback at the end compares the trimmed but not lower-cased original
        // case-insensitively.
        ResourceLocation location = ResourceLocation.m_135820_(safe(raw).trim().toLowerCase(Locale.ROOT));
        String logical = RuntimeDimensionIdentity.logicalId(location);
        if (logical != null) return logical.equalsIgnoreCase(target);
        if (location != null && "solvezo".equals(location.m_135827_())) {
            return location.m_135815_().equalsIgnoreCase(target);
        }
        return safe(raw).trim().equalsIgnoreCase(target);
    }

    /**
     * An empty value never matches. A value without ':' is compared directly. A value with ':'
     * matches only through the logical ID or the "solvezo" check, and has no raw
     * fallback.
     */
    private static boolean destinationTargets(String raw, String target) {
        String value = safe(raw).trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) return false;
        if (!value.contains(":")) return value.equalsIgnoreCase(target);
        ResourceLocation location = ResourceLocation.m_135820_(value);
        String logical = RuntimeDimensionIdentity.logicalId(location);
        if (logical != null) return logical.equalsIgnoreCase(target);
        return location != null && "solvezo".equals(location.m_135827_())
                && location.m_135815_().equalsIgnoreCase(target);
    }

    /**
     * Proves the candidates by four checks: no raw entry for any removed ID remains, both files
     * parse cleanly, the parsed lists equal the before-lists minus exactly the removed entries,
     * and a fresh dependency scan finds no blockers for the target. On success it returns the
     * parsed lists for the post-reload comparison.
     */
    private static CandidateProof proveCandidates(Path gateCandidate,
                                                  Path dimensionCandidate,
                                                  String target,
                                                  List<String> cascade,
                                                  List<DimensionDefinition> beforeDimensions,
                                                  List<GateDefinition> beforeGates,
                                                  int returnScrollDefaultXpLevelCost,
                                                  WdlAdminGateConfigParser.GateDefaults gateDefaults)
            throws IOException {
        try (CommentedFileConfig gates = CommentedFileConfig.builder(gateCandidate).sync().build();
             CommentedFileConfig dimensions = CommentedFileConfig.builder(dimensionCandidate).sync().build()) {
            gates.load();
            dimensions.load();
            // countRawTarget looks at the raw document, so a removed ID that survives in a form
            // the parser would skip still fails the proof.
            for (String gateId : cascade) {
                if (WdlDefinitionDeleteTomlEditor.countRawTarget(gates, AdminSection.GATES, gateId) != 0) {
                    return CandidateProof.invalid();
                }
            }
            // The target must be entirely gone from the dimensions candidate; a count above zero
            // means the editor left a duplicate entry behind.
            if (WdlDefinitionDeleteTomlEditor.countRawTarget(dimensions, AdminSection.DIMENSIONS, target) != 0) {
                return CandidateProof.invalid();
            }
            WdlAdminGateConfigParser.ParseResult gateParse = WdlAdminGateConfigParser.parse(gates, gateDefaults);
            WdlDimensionConfigParser.ParseResult dimensionParse = WdlDimensionConfigParser.parse(dimensions, returnScrollDefaultXpLevelCost);
            // An ambiguous gate parse is rejected even when it reports the source as valid.
            if (!gateParse.sourceValid() || gateParse.ambiguous()) return CandidateProof.invalid();
            List<GateDefinition> expectedGates = removeGates(beforeGates, cascade);
            List<DimensionDefinition> expectedDimensions = removeDimension(beforeDimensions, target);
            // A null expected list means removeGates or removeDimension did not remove exactly the
            // requested entries, which also rejects the candidate.
            if (expectedGates == null || expectedDimensions == null
                    || !expectedGates.equals(gateParse.definitions())
                    || !expectedDimensions.equals(dimensionParse.definitions())) {
                return CandidateProof.invalid();
            }
            WdlAdminDefinitionDependencyScanner.ScanResult deps =
                    WdlAdminDefinitionDependencyScanner.scanDimension(dimensions, gates, target);
            // With the target and cascade gates gone, any remaining blocker means some other entry
            // still references the target.
            if (!deps.sourceValid() || !deps.blockers().isEmpty()) return CandidateProof.invalid();
            return new CandidateProof(true, List.copyOf(dimensionParse.definitions()), List.copyOf(gateParse.definitions()));
        } catch (RuntimeException parseFailure) {
            throw new IOException("WDL Dimension-retirement candidate parse failed", parseFailure);
        }
    }

    /**
     * Removes every gate whose lower-cased ID is in the requested set and returns null unless the
     * count removed equals the number of requested IDs. Example: ids [a, b] with before [a, c]
     * removes 1 of 2 and returns null; before [a, A, b] removes 3 and also returns null.
     */
    private static List<GateDefinition> removeGates(List<GateDefinition> before, List<String> ids) {
        Map<String, GateDefinition> remove = new HashMap<>();
        for (String id : ids) remove.put(id.toLowerCase(Locale.ROOT), null);
        List<GateDefinition> out = new ArrayList<>();
        int removed = 0;
        for (GateDefinition gate : before) {
            if (remove.containsKey(gate.id().toLowerCase(Locale.ROOT))) {
                removed++;
            } else {
                out.add(gate);
            }
        }
        // List.copyOf makes the result unmodifiable, matching the copied lists that candidate
        // parse results are compared with.
        return removed == ids.size() ? List.copyOf(out) : null;
    }

    /**
     * Exactly one case-insensitive match must be removed; zero or two matches return null and fail
     * the candidate proof.
     */
    private static List<DimensionDefinition> removeDimension(List<DimensionDefinition> before, String target) {
        List<DimensionDefinition> out = new ArrayList<>();
        int removed = 0;
        for (DimensionDefinition dimension : before) {
            if (dimension.id().equalsIgnoreCase(target)) {
                removed++;
            } else {
                out.add(dimension);
            }
        }
        return removed == 1 ? List.copyOf(out) : null;
    }

    /**
     * The scratch file lives next to the authoritative file, so the later move to the admin
     * directory needs nothing outside the config tree; a random UUID in the name keeps concurrent
     * scratch files apart.
     */
    private static Path writeUnchangedScratch(Path authoritative, byte[] bytes) throws IOException {
        Path temp = authoritative.resolveSibling(authoritative.getFileName() + ".wdl-admin-delete-unchanged-"
                + UUID.randomUUID() + ".tmp.toml");
        Files.write(temp, bytes);
        return temp;
    }

    /**
     * Moves a scratch file into its journal-named candidate path, falling back to a plain move
     * when the filesystem cannot move atomically, then calls forceFile on the file and
     * forceDirectory on its parent before any hash is taken.
     */
    private static void movePreparedCandidate(Path source, Path target) throws IOException {
        // Deleting first is needed because neither move passes REPLACE_EXISTING, so an existing
        // target would make the move fail.
        Files.deleteIfExists(target);
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target);
        }
        WdlAdminConfigTransactionJournalFile.forceFile(target);
        WdlAdminConfigTransactionJournalFile.forceDirectory(target.getParent());
    }

    /**
     * Replaces a live config file with its candidate, atomically where supported, then forces the
     * file and directory so the hash read afterwards sees the committed bytes.
     */
    private static void replaceCandidate(Path source, Path authoritative) throws IOException {
        try {
            Files.move(source, authoritative, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, authoritative, StandardCopyOption.REPLACE_EXISTING);
        }
        WdlAdminConfigTransactionJournalFile.forceFile(authoritative);
        WdlAdminConfigTransactionJournalFile.forceDirectory(authoritative.getParent());
    }

    /**
     * Used only when the pre-commit step declines; the journal is deleted only while the disk
     * still holds the base revision, because then no authoritative file can have been replaced.
     */
    private static void cleanupPreparedNoCommit(WdlAdminConfigTransactionJournalFile.Journal journal) throws IOException {
        String currentRevision = WdlConfigRevision.computeCurrent().orElse("");
        // A revision change here means something outside this transaction edited the config while
        // the journal existed, so recovery is entered and the IOException sends execute into
        // RECOVERY_REQUIRED.
        if (!journal.baseRevision().equals(currentRevision)) {
            enterRecovery(journal, "PRECOMMIT_REJECTED_BUT_REVISION_CHANGED");
            throw new IOException("WDL precommit rejection observed an unexpected Config revision");
        }
        WdlAdminConfigTransactionJournalFile.deleteExact(journal);
    }

    /**
     * Enters the recovery state and returns a recovery result that still carries the journal, so
     * the caller can report the stuck transaction.
     */
    private static RecoveryResult recoveryRequired(WdlAdminConfigTransactionJournalFile.Journal journal, String phase) {
        enterRecovery(journal, phase);
        return new RecoveryResult(RecoveryOutcome.RECOVERY_REQUIRED, journal, WdlConfigRevision.computeCurrent().orElse(""));
    }

    /**
     * Accepts a null journal and records empty target and revision fields; the observed revision
     * is always recomputed from disk, and the phase code is prefixed with
     * "DIMENSION_DELETE_TRANSACTION:".
     */
    private static void enterRecovery(WdlAdminConfigTransactionJournalFile.Journal journal, String phase) {
        String target = journal == null ? "" : journal.targetDimensionId();
        String base = journal == null ? "" : journal.baseRevision();
        String expected = journal == null ? "" : journal.expectedRevision();
        String observed = WdlConfigRevision.computeCurrent().orElse("");
        WdlAdminRecoveryState.enter(null, target, base, expected, observed,
                "DIMENSION_DELETE_TRANSACTION:" + safe(phase));
    }

    /**
     * Parses all three files and derives the gate defaults from common.toml, returning an invalid
     * proof on any structural issue, invalid or ambiguous gate parse, or thrown error. The
     * defaults returned with a valid proof are reused by proveCandidates so candidates are parsed
     * under the same settings.
     */
    private static SourceProof parseCurrentSource(Path configDir) {
        Path commonPath = configDir.resolve("common.toml");
        Path dimensionsPath = configDir.resolve("dimensions.toml");
        Path gatesPath = configDir.resolve("gates.toml");
        try (CommentedFileConfig common = CommentedFileConfig.builder(commonPath).sync().build();
             CommentedFileConfig dimensions = CommentedFileConfig.builder(dimensionsPath).sync().build();
             CommentedFileConfig gates = CommentedFileConfig.builder(gatesPath).sync().build()) {
            common.load();
            dimensions.load();
            gates.load();
            // Non-numeric or missing values fall back to the defaults shown, and a negative XP
            // cost is raised to 0.
            int defaultXp = Math.max(0, intValue(common.get("return_scroll.default_xp_level_cost"), 5));
            int open = Math.max(1, intValue(common.get("general.default_gate_open_time_seconds"), 10));
            // Minimum sizes are clamped into [2, 32] for width and [3, 32] for height; for example
            // a configured min width of 1 becomes 2.
            int minW = Math.max(2, Math.min(32, intValue(common.get("general.default_min_inner_width"), 2)));
            int minH = Math.max(3, Math.min(32, intValue(common.get("general.default_min_inner_height"), 3)));
            // Maximum sizes are raised to at least the clamped minimum and capped at 32; for
            // example max width 40 becomes 32, and max width 1 with min width 5 becomes 5.
            int maxW = Math.min(32, Math.max(minW, intValue(common.get("general.default_max_inner_width"), 32)));
            int maxH = Math.min(32, Math.max(minH, intValue(common.get("general.default_max_inner_height"), 32)));
            WdlAdminGateConfigParser.GateDefaults defaults = new WdlAdminGateConfigParser.GateDefaults(open, minW, maxW, minH, maxH);
            WdlDimensionConfigParser.ParseResult dp = WdlDimensionConfigParser.parse(dimensions, defaultXp);
            WdlAdminGateConfigParser.ParseResult gp = WdlAdminGateConfigParser.parse(gates, defaults);
            // Only structural issues invalidate the dimensions parse here, while the gate parse
            // must be both valid and unambiguous.
            if (!dp.structuralIssues().isEmpty() || !gp.sourceValid() || gp.ambiguous()) return SourceProof.invalid();
            return new SourceProof(true, List.copyOf(dp.definitions()), List.copyOf(gp.definitions()), defaultXp, defaults);
        } catch (Throwable failure) {
            SolveZo.LOGGER.warn("WDL Dimension-retirement source parse failed", failure);
            return SourceProof.invalid();
        }
    }

    /**
     * Any Number is truncated with intValue, so 7.9 becomes 7; strings and other types use the
     * fallback.
     */
    private static int intValue(Object value, int fallback) {
        return value instanceof Number n ? n.intValue() : fallback;
    }

    /**
     * Reads the three files in one pass so the revision and before-hashes all come from the same
     * snapshot.
     */
    private static ConfigBytes readConfigBytes(Path configDir) throws IOException {
        return new ConfigBytes(Files.readAllBytes(configDir.resolve("common.toml")),
                Files.readAllBytes(configDir.resolve("dimensions.toml")),
                Files.readAllBytes(configDir.resolve("gates.toml")));
    }

    /**
     * Trims each ID without changing case, rejects blanks and case-insensitive duplicates, and
     * sorts so that equal sets compare equal as lists. Example: [" gate_b", "Gate_A"] becomes
     * ["Gate_A", "gate_b"]; ["a", "A"] throws. A null or empty list returns an empty list.
     */
    private static List<String> canonicalGateIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) return List.of();
        List<String> out = new ArrayList<>();
        for (String raw : ids) {
            String id = safe(raw).trim();
            // The duplicate check is quadratic over the list, which stays small because it holds
            // only the cascade gates of one dimension.
            if (id.isEmpty()) throw new IllegalArgumentException("Blank cascade Gate ID");
            for (String existing : out) {
                if (existing.equalsIgnoreCase(id)) throw new IllegalArgumentException("Duplicate cascade Gate ID");
            }
            out.add(id);
        }
        // The natural-order tie-breaker makes the order total for IDs that differ only in case,
        // though such pairs are already rejected as duplicates.
        out.sort(String.CASE_INSENSITIVE_ORDER.thenComparing(String::compareTo));
        return List.copyOf(out);
    }

    /**
     * Used on cleanup paths where a failed delete must not hide the original error; IOException is
     * swallowed and a null path is skipped.
     */
    private static void deleteBestEffort(Path path) {
        if (path == null) return;
        try { Files.deleteIfExists(path); } catch (IOException ignored) { }
    }

    /**
     * Maps null to an empty string so string calls and equals checks never see null.
     */
    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * Raw bytes of the three config files taken at the start of execute; array contents are not
     * compared by the record's equals, so only the fields are used.
     */
    private record ConfigBytes(byte[] common, byte[] dimensions, byte[] gates) {
    }

    /**
     * Result of parsing the live config; the defaults are kept so candidate parsing uses identical
     * values.
     */
    private record SourceProof(boolean valid,
                               List<DimensionDefinition> dimensions,
                               List<GateDefinition> gates,
                               int returnScrollDefaultXpLevelCost,
                               WdlAdminGateConfigParser.GateDefaults gateDefaults) {
        /**
         * The defaults here match the fallbacks used in parseCurrentSource, though callers check
         * valid before using them.
         */
        static SourceProof invalid() {
            return new SourceProof(false, List.of(), List.of(), 5,
                    new WdlAdminGateConfigParser.GateDefaults(10, 2, 32, 3, 32));
        }
    }

    /**
     * Reason is the lower-case code stored with a blocked plan and returned in StartupResult; it
     * is empty when allowed.
     */
    private record StartupAuthorization(boolean allowed, String reason) {
        static StartupAuthorization ok() { return new StartupAuthorization(true, ""); }
        static StartupAuthorization blocked(String reason) {
            return new StartupAuthorization(false, WdlAdminDimensionDeleteTransaction.safe(reason));
        }
    }

    /**
     * The lists are those parsed from the candidates and are later compared with the manager's
     * definitions after reload.
     */
    private record CandidateProof(boolean valid,
                                  List<DimensionDefinition> dimensions,
                                  List<GateDefinition> gates) {
        /**
         * Lists are null on an invalid proof; execute reads them only after checking valid.
         */
        static CandidateProof invalid() { return new CandidateProof(false, null, null); }
    }
}
