/*
 * Removes one definition from the admin TOML config on behalf of a workbench user, or cancels a
 * scheduled dimension delete, refusing whenever a config revision hash does not match what was
 * proven earlier. delete checks the sender, open menu, section, recovery flag and rate limit, then
 * requires the client's base revision to equal both the loaded and on-disk revisions. Deletion
 * takes two requests: one without a token runs preflight and receives a confirmation token, and a
 * second request carrying that token consumes it and runs executeSingleDelete. That method writes
 * an edited temp copy, proves it removes only the target, backs up, re-proves revision and runtime
 * state, moves the copy into place and reloads; any unproven state after the move enters the
 * shared recovery state. The only public method is static synchronized, so calls through this
 * class run one at a time.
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
import com.solvezo.wdl.gate.GateDestinationResolver;
import com.solvezo.wdl.gate.GateRuntimeManager;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;
import com.solvezo.wdl.network.WorkbenchDefinitionDeleteRequest;
import com.solvezo.wdl.network.WorkbenchDefinitionDeleteResult;
import com.solvezo.wdl.saved.ForcedExitSavedData;
import com.solvezo.wdl.saved.GateSavedData;
import com.solvezo.wdl.saved.PlayerSessionResumeSavedData;
import com.solvezo.wdl.saved.RuntimeLifecycleSavedData;
import com.solvezo.wdl.timedsession.ForcedExitObligation;
import com.solvezo.wdl.timedsession.TimedDimensionSessionManager;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.RuntimeDimensionPins;
import com.solvezo.wdl.world.runtime.reset.RuntimeDimensionState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class WdlAdminDefinitionDeleteService {
    private WdlAdminDefinitionDeleteService() {
    }

    /**
     * Holds the class lock for the whole request, so two admins cannot interleave their revision
     * checks, file moves and reloads through this class. Every outcome, including refusals, is
     * returned as a result built by result(); only an unexpected throw from the early checks would
     * escape.
     */
    public static synchronized WorkbenchDefinitionDeleteResult delete(ServerPlayer sender,
                                                                      WorkbenchDefinitionDeleteRequest request) {
        AdminSection section = request.section();
        // A null target becomes an empty string, so refusal results can always echo what the
        // client sent.
        String requestedTarget = safe(request.targetId()).trim();
        // Authorization is checked before anything else, and a null sender counts as unauthorized.
        if (sender == null || !WdlAdminAuthorization.canUse(sender)) {
            if (sender != null && sender.f_36096_ instanceof WdlWorkbenchMenu) {
                sender.m_6915_();
            }
            return result(request, AdminDefinitionDeleteResultCode.UNAUTHORIZED, requestedTarget, "", 0, "", 0, List.of());
        }
        // The request must come from the workbench menu the sender has open: its f_38840_ must
        // equal the request's containerId and m_6875_ must accept the sender. Otherwise the result
        // is MENU_INVALID.
        if (!(sender.f_36096_ instanceof WdlWorkbenchMenu menu)
                || menu.f_38840_ != request.containerId()
                || !menu.m_6875_(sender)) {
            if (sender.f_36096_ instanceof WdlWorkbenchMenu) {
                sender.m_6915_();
            }
            return result(request, AdminDefinitionDeleteResultCode.MENU_INVALID, requestedTarget, "", 0, "", 0, List.of());
        }
        if (section == null) {
            return result(request, AdminDefinitionDeleteResultCode.INVALID_SECTION, requestedTarget, "", 0, "", 0, List.of());
        }
        // While the shared recovery flag is set, no deletes or cancellations are accepted.
        if (WdlAdminRecoveryState.isRecoveryRequired()) {
            return result(request, AdminDefinitionDeleteResultCode.RECOVERY_REQUIRED, requestedTarget, "", 0, "", 0, List.of());
        }
        // Requests refused by the checks above never reach the limiter, so only requests that pass
        // them are counted.
        if (!WdlAdminMutationLimiter.tryAcquire(sender)) {
            return result(request, AdminDefinitionDeleteResultCode.RATE_LIMITED, requestedTarget, "", 0, "", 0, List.of());
        }
        MinecraftServer server = sender.m_284548_().m_7654_();
        // Cancellation is handled before the dimension-section refusal and the pending-delete lock
        // below. This lets a pending plan be cancelled while that lock would refuse every new
        // delete.
        if (request.action() == WorkbenchDefinitionDeleteRequest.Action.CANCEL_PENDING) {
            return cancelPending(server, request, section, requestedTarget);
        }
        if (section == AdminSection.DIMENSIONS) {
            return result(request, AdminDefinitionDeleteResultCode.INVALID_SECTION, requestedTarget, "", 0, "", 0, List.of());
        }
        // Any existing pending dimension delete blocks all new deletes, whatever the section.
        if (WdlPendingDimensionDeleteStore.exists(server)) {
            return result(request, AdminDefinitionDeleteResultCode.PENDING_DELETE_LOCKED, requestedTarget, "", 0, "", 0, List.of());
        }
        // Converts the request into the configured id. A null result covers an empty or overlong
        // id, an unknown id, and an id matched by two definitions that differ only in case.
        String target = canonicalTarget(section, requestedTarget);
        if (target == null) {
            return result(request, AdminDefinitionDeleteResultCode.NOT_FOUND, requestedTarget, "", 0, "", 0, List.of());
        }
        // Three revisions must be well formed and identical: the one the client based its view on,
        // the one in memory, and the one computed from disk. For example, if base and loaded are
        // both "r1" but the disk gives "r2", the file was edited and not reloaded, so the result
        // is STALE_CONFIG.
        String baseRevision = safe(request.baseRevision());
        String loadedRevision = safe(WdlConfigManager.getLoadedConfigRevision());
        String diskRevision = WdlConfigRevision.computeCurrent().orElse("");
        if (!WdlConfigRevision.isValidRevision(baseRevision)
                || !WdlConfigRevision.isValidRevision(loadedRevision)
                || !WdlConfigRevision.isValidRevision(diskRevision)) {
            return result(request, AdminDefinitionDeleteResultCode.REVISION_UNAVAILABLE, target, "", 0, "", 0, List.of());
        }
        if (!baseRevision.equals(loadedRevision) || !baseRevision.equals(diskRevision)) {
            return result(request, AdminDefinitionDeleteResultCode.STALE_CONFIG, target, "", 0, "", 0, List.of());
        }
        // The page is computed from the list as it stands before the delete, so the client can
        // return to where the target was.
        int targetPage = targetPageBeforeDelete(section, target);
        // An empty or absent token marks the first request of the handshake, and any non-empty
        // token marks the confirming request.
        boolean confirmed = !safe(request.confirmationToken()).isEmpty();
        WdlAdminDeleteConfirmationStore.IssueResult consumed = null;
        if (confirmed) {
            // The token is accepted only for the same sender, container, section, target and base
            // revision it was issued for. A refusal reports CONFIRMATION_EXPIRED or
            // CONFIRMATION_INVALID according to the store's expired flag.
            consumed = WdlAdminDeleteConfirmationStore.consume(sender, request.containerId(), section,
                target, baseRevision, request.confirmationToken());
            if (!consumed.valid()) {
                return result(request, consumed.expired()
                        ? AdminDefinitionDeleteResultCode.CONFIRMATION_EXPIRED
                        : AdminDefinitionDeleteResultCode.CONFIRMATION_INVALID, target, "", targetPage, "", 0, List.of());
            }
        }
        if (section == AdminSection.DIMENSIONS) {
            DimensionDeletePlan plan = planDimensionDelete(server, target, baseRevision);
            if (plan.failure() != null) {
                return result(request, plan.failure(), target, "", targetPage, "", 0, plan.failureBlockers());
            }
            if (!confirmed) {
                String token = WdlAdminDeleteConfirmationStore.issue(sender, request.containerId(), section,
                    target, baseRevision, plan.mode(), plan.cascadeGateIds(), plan.confirmationFingerprint());
                return result(request, AdminDefinitionDeleteResultCode.CONFIRMATION_REQUIRED,
                    target, "", targetPage, token, 600, plan.confirmationBlockers());
            }
            WdlAdminDeleteConfirmationStore.FrozenPlan frozen = consumed == null ? null : consumed.plan();
            if (frozen == null || !frozen.cascadeGateIds().equals(plan.cascadeGateIds())) {
                return result(request, AdminDefinitionDeleteResultCode.CONFIRMATION_INVALID, target, "", targetPage, "", 0, List.of());
            }
            if (frozen.mode() == WdlAdminDeleteConfirmationStore.ExecutionMode.IMMEDIATE
                    && plan.mode() != WdlAdminDeleteConfirmationStore.ExecutionMode.IMMEDIATE) {
                return result(request, AdminDefinitionDeleteResultCode.RUNTIME_CONFLICT, target, "", targetPage, "", 0,
                    plan.confirmationBlockers());
            }
            if (frozen.mode() == WdlAdminDeleteConfirmationStore.ExecutionMode.DEFERRED_RESTART) {
                WdlPendingDimensionDeleteStore.WriteResult scheduled = WdlPendingDimensionDeleteStore.writeNew(
                        server, target, baseRevision, frozen.cascadeGateIds());
                if (!scheduled.success()) {
                    SolveZo.LOGGER.warn("WDL ADMIN DIMENSION_DELETE schedule refused target={} reason={}",
                            target, scheduled.reason());
                    return result(request, AdminDefinitionDeleteResultCode.RUNTIME_CONFLICT, target, "", targetPage, "", 0,
                            List.of());
                }
                SolveZo.LOGGER.info("WDL ADMIN DIMENSION_DELETE_SCHEDULED target={} plan={} cascade_gates={} base_revision={} physical_data_untouched=true",
                        target, scheduled.plan().planId(), scheduled.plan().cascadeGateIds().size(), baseRevision);
                return result(request, AdminDefinitionDeleteResultCode.DEFERRED_SCHEDULED, target, "", targetPage, "", 0,
                        List.of());
            }
            if (!frozen.cascadeGateIds().isEmpty()) {
                WdlAdminDimensionDeleteTransaction.Result transaction =
                    WdlAdminDimensionDeleteTransaction.executeImmediateCascade(
                        server, target, baseRevision, frozen.cascadeGateIds(),
                        () -> immediateCascadeStillAuthorized(server, target, baseRevision, frozen.cascadeGateIds()));
                return switch (transaction.outcome()) {
                    case SUCCESS -> result(request, AdminDefinitionDeleteResultCode.SUCCESS, target,
                        transaction.finalRevision(), clampPageAfterDelete(section, targetPage), "", 0, List.of());
                    case PRECOMMIT_REJECTED -> result(request, AdminDefinitionDeleteResultCode.RUNTIME_CONFLICT,
                        target, "", targetPage, "", 0, List.of());
                    case STALE_CONFIG -> result(request, AdminDefinitionDeleteResultCode.STALE_CONFIG,
                        target, "", targetPage, "", 0, List.of());
                    case SOURCE_INVALID -> result(request, AdminDefinitionDeleteResultCode.SOURCE_INVALID,
                        target, "", targetPage, "", 0, List.of());
                    case DOCUMENT_FIDELITY_UNSUPPORTED -> result(request,
                        AdminDefinitionDeleteResultCode.DOCUMENT_FIDELITY_UNSUPPORTED,
                        target, "", targetPage, "", 0, List.of());
                    case BACKUP_FAILED -> result(request, AdminDefinitionDeleteResultCode.BACKUP_FAILED,
                        target, "", targetPage, "", 0, List.of());
                    case IO_PREPARE_FAILED -> result(request,
                        AdminDefinitionDeleteResultCode.IO_PREPARE_FAILED,
                        target, "", targetPage, "", 0, List.of());
                    case COMMIT_FAILED -> result(request, AdminDefinitionDeleteResultCode.COMMIT_FAILED,
                        target, "", targetPage, "", 0, List.of());
                    case APPLY_FAILED -> result(request,
                        AdminDefinitionDeleteResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
                        target, "", targetPage, "", 0, List.of());
                    case RECOVERY_REQUIRED, CONFIG_PROVEN -> result(request,
                        AdminDefinitionDeleteResultCode.COMMIT_FAILED_RECOVERY_REQUIRED,
                        target, "", targetPage, "", 0, List.of());
                };
            }
            Preflight immediate = preflight(server, section, target, baseRevision);
            if (immediate.failure() != null) {
                return result(request, immediate.failure(), target, "", targetPage, "", 0, immediate.blockers());
            }
            return executeSingleDelete(server, request, section, target, baseRevision, targetPage, immediate);
        }
        // Preflight runs on both requests. A token is issued only for a delete that currently
        // passes, and the confirming request is re-proven against present state and not just
        // against what held when the token was issued.
        Preflight proof = preflight(server, section, target, baseRevision);
        if (proof.failure() != null) {
            return result(request, proof.failure(), target, "", targetPage, "", 0, proof.blockers());
        }
        if (!confirmed) {
            // The token records IMMEDIATE mode, no cascade gates, and the fingerprint of an empty
            // blocker list. The response carries the token with an expiry value of 600.
            String token = WdlAdminDeleteConfirmationStore.issue(sender, request.containerId(), section,
                target, baseRevision, WdlAdminDeleteConfirmationStore.ExecutionMode.IMMEDIATE,
                List.of(), confirmationFingerprint(List.of()));
            return result(request, AdminDefinitionDeleteResultCode.CONFIRMATION_REQUIRED,
                target, "", targetPage, token, 600, List.of());
        }
        return executeSingleDelete(server, request, section, target, baseRevision, targetPage, proof);
    }

    /**
     * Commits a single-definition delete through a chain of proofs. The temp candidate must remove
     * only the target, the revision must still be the base one, and a verified backup must exist.
     * Revision and preflight are then checked again just before the move, and after the move the
     * disk revision must equal the candidate's predicted revision. Failures before the move clean
     * up the temp file and leave the config untouched. Failures after it enter recovery.
     */
    private static WorkbenchDefinitionDeleteResult executeSingleDelete(MinecraftServer server,
                                                                       WorkbenchDefinitionDeleteRequest request,
                                                                       AdminSection section,
                                                                       String target,
                                                                       String baseRevision,
                                                                       int targetPage,
                                                                       Preflight proof) {
        Path configDir = WdlConfigManager.getConfigDir();
        // The dimensions section edits dimensions.toml, and every other section edits gates.toml.
        Path authoritative = configDir.resolve(section == AdminSection.DIMENSIONS
            ? "dimensions.toml" : "gates.toml");
        // temp stays non-null only while a candidate file may exist, so each cleanup call can pass
        // it without extra checks.
        Path temp = null;
        String expectedRevision = "";
        boolean commitProven = false;
        try {
            temp = WdlDefinitionDeleteTomlEditor.writeCandidateTemp(authoritative, section, target);
            // Reloads the candidate and compares it with the parse results preflight took from the
            // live files.
            CandidateProof candidateProof = proveCandidate(temp, section, target, proof);
            if (!candidateProof.valid()) {
                deleteBestEffort(temp);
                return result(request, AdminDefinitionDeleteResultCode.SOURCE_INVALID, target, "", targetPage, "", 0, List.of());
            }
            // All three config files are read as bytes, and the base revision is recomputed from
            // exactly those bytes. This catches an edit made between preflight and now, and the
            // same byte snapshot then predicts the new revision.
            ConfigBytes currentBytes = readConfigBytes(configDir);
            String bytesRevision = WdlConfigRevision.computeFromBytes(
                currentBytes.common(), currentBytes.dimensions(), currentBytes.gates()).orElse("");
            if (!baseRevision.equals(bytesRevision)) {
                deleteBestEffort(temp);
                return result(request, AdminDefinitionDeleteResultCode.STALE_CONFIG,
                    target, "", targetPage, "", 0, List.of());
            }
            // The predicted revision replaces only the edited file's bytes with the candidate's
            // and keeps the other two files' snapshot bytes. After a correct move, the on-disk
            // revision must therefore equal this value.
            byte[] candidateBytes = Files.readAllBytes(temp);
            expectedRevision = section == AdminSection.DIMENSIONS
                ? WdlConfigRevision.computeFromBytes(
                    currentBytes.common(), candidateBytes, currentBytes.gates()).orElse("")
                : WdlConfigRevision.computeFromBytes(
                    currentBytes.common(), currentBytes.dimensions(), candidateBytes).orElse("");
            if (!WdlConfigRevision.isValidRevision(expectedRevision)) {
                deleteBestEffort(temp);
                return result(request, AdminDefinitionDeleteResultCode.IO_PREPARE_FAILED, target, "", targetPage, "", 0, List.of());
            }
            // A verified backup is required before anything is replaced. The temp file is removed
            // if the backup fails.
            WdlConfigAdminBackup.Result backup = WdlConfigAdminBackup.createVerified(section,
                AdminConfigBackupOperation.DELETE, target, baseRevision);
            if (!backup.success()) {
                deleteBestEffort(temp);
                return result(request, AdminDefinitionDeleteResultCode.BACKUP_FAILED,
                    target, "", targetPage, "", 0, List.of());
            }
            // Both checks are repeated after the backup: the revision from disk, then a full
            // preflight. These re-proofs narrow the window in which a concurrent file edit or
            // runtime change could slip through before the move.
            String preCommitRevision = WdlConfigRevision.computeCurrent().orElse("");
            if (!baseRevision.equals(preCommitRevision)) {
                deleteBestEffort(temp);
                return result(request, AdminDefinitionDeleteResultCode.STALE_CONFIG,
                    target, "", targetPage, "", 0, List.of());
            }
            Preflight recheck = preflight(server, section, target, baseRevision);
            if (recheck.failure() != null) {
                deleteBestEffort(temp);
                return result(request, recheck.failure(), target, "", targetPage, "", 0, recheck.blockers());
            }
            IOException moveFailure = null;
            try {
                // After a successful move, temp is cleared so no later cleanup deletes anything at
                // that path.
                Files.move(temp, authoritative, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                temp = null;
            } catch (AtomicMoveNotSupportedException unsupported) {
                // Filesystem cannot move atomically; fall back to a plain replace.
                try {
                    Files.move(temp, authoritative, StandardCopyOption.REPLACE_EXISTING);
                    temp = null;
                } catch (IOException fallback) {
                    moveFailure = fallback;
                }
            } catch (IOException failure) {
                moveFailure = failure;
            }
            // What actually happened is judged from the revision on disk, not from whether the
            // move threw. A move can report failure after the file was replaced, or the disk can
            // hold content that is neither the base nor the candidate.
            String observed = WdlConfigRevision.computeCurrent().orElse("");
            if (!expectedRevision.equals(observed)) {
                // The move failed and the disk still shows the base revision, so nothing changed.
                // This is a plain COMMIT_FAILED with no recovery needed.
                if (moveFailure != null && baseRevision.equals(observed)) {
                    deleteBestEffort(temp);
                    return result(request, AdminDefinitionDeleteResultCode.COMMIT_FAILED, target, "", targetPage, "", 0, List.of());
                }
                // Either the move claimed success but the disk does not match the prediction, or
                // the disk matches neither revision. Both leave an unknown state, so recovery is
                // entered with a phase naming which case occurred.
                deleteBestEffort(temp);
                enterRecovery(section, target, baseRevision, expectedRevision, observed,
                    moveFailure == null ? "POST_COMMIT_REVISION_PROOF" : "COMMIT_MOVE_FAILED");
                return result(request, AdminDefinitionDeleteResultCode.COMMIT_FAILED_RECOVERY_REQUIRED,
                    target, "", targetPage, "", 0, List.of());
            }
            // From here on the new file is known to be on disk, so the catch blocks below route
            // failures to recovery and not to pre-commit error codes.
            commitProven = true;
            if (moveFailure != null) {
                SolveZo.LOGGER.warn("WDL admin DELETE move reported failure but revision proves candidate section={} target={}",
                    section, target, moveFailure);
            }
            WdlReloadCoordinator.Result reload;
            try {
                // A reload that throws after the commit leaves memory and disk possibly diverged,
                // so recovery is entered with the disk revision as observed at that moment.
                reload = WdlReloadCoordinator.reload(server, WdlReloadCoordinator.Cause.ADMIN_MUTATION);
            } catch (RuntimeException applyFailure) {
                enterRecovery(section, target, baseRevision, expectedRevision,
                    WdlConfigRevision.computeCurrent().orElse(""), "APPLY_EXCEPTION");
                SolveZo.LOGGER.error("WDL admin DELETE post-commit apply failed section={} target={}",
                    section, target, applyFailure);
                return result(request, AdminDefinitionDeleteResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
                    target, "", targetPage, "", 0, List.of());
            }
            // A successful apply needs four things: the reload must converge, both its loaded and
            // disk revisions must equal the prediction, and the reloaded definitions must equal
            // the list parsed from the candidate.
            if (!reload.converged()
                || !expectedRevision.equals(reload.loadedRevision())
                || !expectedRevision.equals(reload.diskRevision())
                || !candidateMatchesLoaded(section, candidateProof)) {
                enterRecovery(section, target, baseRevision, expectedRevision, reload.diskRevision(), "POST_APPLY_PROOF");
                return result(request, AdminDefinitionDeleteResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
                    target, "", targetPage, "", 0, List.of());
            }
            // The page is clamped against the count after the reload. For example, with 17 gates
            // and the target sorted at index 16 (page 1), 16 remain afterwards, which is one page,
            // so page 0 is returned.
            int page = clampPageAfterDelete(section, targetPage);
            SolveZo.LOGGER.info("WDL ADMIN DEFINITION_DELETE_OK section={} target={} old_revision={} new_revision={} physical_data_untouched=true",
                section, target, baseRevision, expectedRevision);
            return result(request, AdminDefinitionDeleteResultCode.SUCCESS, target,
                expectedRevision, page, "", 0, List.of());
        } catch (WdlLosslessTomlException fidelityFailure) {
            deleteBestEffort(temp);
            SolveZo.LOGGER.warn("WDL admin DELETE refused lossless TOML edit section={} target={} reason={}",
                    section, target, fidelityFailure.reason());
            return result(request, AdminDefinitionDeleteResultCode.DOCUMENT_FIDELITY_UNSUPPORTED,
                target, "", targetPage, "", 0, List.of());
        } catch (IOException prepareFailure) {
            deleteBestEffort(temp);
            // An IOException after the commit was proven means the file already changed, so it
            // becomes a recovery case and not IO_PREPARE_FAILED.
            if (commitProven) {
                enterRecovery(section, target, baseRevision, expectedRevision,
                    WdlConfigRevision.computeCurrent().orElse(""), "POST_COMMIT_IO_EXCEPTION");
                return result(request, AdminDefinitionDeleteResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
                    target, "", targetPage, "", 0, List.of());
            }
            SolveZo.LOGGER.error("WDL admin DELETE prepare failed section={} target={}",
                section, target, prepareFailure);
            return result(request, AdminDefinitionDeleteResultCode.IO_PREPARE_FAILED, target, "", targetPage, "", 0, List.of());
        } catch (RuntimeException unexpected) {
            deleteBestEffort(temp);
            if (commitProven) {
                enterRecovery(section, target, baseRevision, expectedRevision,
                    WdlConfigRevision.computeCurrent().orElse(""), "POST_COMMIT_INTERNAL_EXCEPTION");
                return result(request, AdminDefinitionDeleteResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
                    target, "", targetPage, "", 0, List.of());
            }
            SolveZo.LOGGER.error("WDL admin DELETE internal failure before commit section={} target={}",
                section, target, unexpected);
            return result(request, AdminDefinitionDeleteResultCode.INTERNAL_ERROR, target, "", targetPage, "", 0, List.of());
        }
    }

    /**
     * Builds a dimension delete plan from the live files. The target must appear exactly once and
     * both files must parse to what is loaded. Gates that only list the dimension become cascade
     * deletes, and any other config reference refuses the plan. Runtime blockers for the dimension
     * are split into deferrable (live level, active gate sourced there) and hard ones, and every
     * runtime blocker of a cascade gate is hard. The plan is IMMEDIATE when nothing is deferrable
     * and DEFERRED_RESTART otherwise, and carries a fingerprint of the blockers shown for
     * confirmation.
     */
    private static DimensionDeletePlan planDimensionDelete(MinecraftServer server,
                                                           String target,
                                                           String baseRevision) {
        String currentRevision = WdlConfigRevision.computeCurrent().orElse("");
        if (!baseRevision.equals(currentRevision)
                || !baseRevision.equals(safe(WdlConfigManager.getLoadedConfigRevision()))) {
            return DimensionDeletePlan.failure(AdminDefinitionDeleteResultCode.STALE_CONFIG, List.of());
        }
        Path configDir = WdlConfigManager.getConfigDir();
        Path dimensionsPath = configDir.resolve("dimensions.toml");
        Path gatesPath = configDir.resolve("gates.toml");
        try (CommentedFileConfig dimensions = CommentedFileConfig.builder(dimensionsPath).sync().build();
             CommentedFileConfig gates = CommentedFileConfig.builder(gatesPath).sync().build()) {
            dimensions.load();
            gates.load();
            // A negative raw count means the file could not be counted reliably, zero means
            // absent, and more than one means the id appears ambiguously in the raw document.
            int rawCount = WdlDefinitionDeleteTomlEditor.countRawTarget(
                dimensions, AdminSection.DIMENSIONS, target);
            if (rawCount < 0) {
                return DimensionDeletePlan.failure(AdminDefinitionDeleteResultCode.SOURCE_INVALID, List.of());
            }
            if (rawCount == 0) {
                return DimensionDeletePlan.failure(AdminDefinitionDeleteResultCode.NOT_FOUND, List.of());
            }
            if (rawCount > 1) {
                return DimensionDeletePlan.failure(AdminDefinitionDeleteResultCode.SOURCE_AMBIGUOUS, List.of());
            }
            WdlDimensionConfigParser.ParseResult dimensionParse = WdlDimensionConfigParser.parse(
                dimensions, WdlConfigManager.getReturnScrollDefaultXpLevelCost());
            WdlAdminGateConfigParser.ParseResult gateParse = WdlAdminGateConfigParser.parse(gates);
            // The files must parse to exactly the definitions in memory and name the target once.
            // Otherwise the plan would be built from a source the server is not running.
            if (!dimensionParse.definitions().equals(WdlConfigManager.getDimensions())
                    || !gateParse.sourceValid()
                    || gateParse.ambiguous()
                    || !gateParse.definitions().equals(WdlConfigManager.getGates())
                    || findDimension(dimensionParse.definitions(), target) == null) {
                return DimensionDeletePlan.failure(AdminDefinitionDeleteResultCode.SOURCE_INVALID, List.of());
            }
            WdlAdminDefinitionDependencyScanner.ScanResult deps =
                WdlAdminDefinitionDependencyScanner.scanDimension(dimensions, gates, target);
            if (!deps.sourceValid()) {
                return DimensionDeletePlan.failure(AdminDefinitionDeleteResultCode.SOURCE_INVALID, List.of());
            }
            List<AdminDeleteBlockerDto> cascadeFacts = new ArrayList<>();
            List<AdminDeleteBlockerDto> hardConfig = new ArrayList<>();
            // Only GATE_LIST_REFERENCE blockers can be resolved by deleting the referencing gate,
            // and every other dependency refuses the plan.
            for (AdminDeleteBlockerDto blocker : deps.blockers()) {
                if (blocker.code() == AdminDeleteBlockerCode.GATE_LIST_REFERENCE) {
                    cascadeFacts.add(blocker);
                } else {
                    hardConfig.add(blocker);
                }
            }
            if (!hardConfig.isEmpty()) {
                return DimensionDeletePlan.failure(AdminDefinitionDeleteResultCode.DEPENDENCY_CONFLICT,
                    sortedBlockers(hardConfig));
            }
            cascadeFacts = new ArrayList<>(sortedBlockers(cascadeFacts));
            // More than 64 cascade facts are refused outright, because result() sends at most 64
            // blockers and the user would not see every gate to be deleted.
            if (cascadeFacts.size() > 64) {
                return DimensionDeletePlan.failure(AdminDefinitionDeleteResultCode.DEPENDENCY_CONFLICT,
                    cascadeFacts);
            }
            List<String> cascadeGateIds = new ArrayList<>(cascadeFacts.size());
            for (AdminDeleteBlockerDto blocker : cascadeFacts) {
                // Each cascade blocker must resolve to exactly one configured gate. Its configured
                // id is used, so a blocker naming "Portal" for a gate configured as "portal"
                // yields "portal".
                GateDefinition gate = findGateIgnoreCase(gateParse.definitions(), blocker.relatedId());
                if (gate == null || blocker.relatedId().isBlank()) {
                    return DimensionDeletePlan.failure(AdminDefinitionDeleteResultCode.SOURCE_INVALID, List.of());
                }
                cascadeGateIds.add(gate.id());
            }
            // Sorting case-insensitively, then case-sensitively, gives a fixed order for the
            // comparisons with frozen cascade lists. For example, "b", "A", "a" sorts to "A", "a",
            // "b".
            cascadeGateIds.sort(String.CASE_INSENSITIVE_ORDER.thenComparing(String::compareTo));
            List<AdminDeleteBlockerDto> hardRuntime = new ArrayList<>();
            List<AdminDeleteBlockerDto> deferRuntime = new ArrayList<>();
            for (AdminDeleteBlockerDto blocker : dimensionRuntimeBlockers(server, target)) {
                if (blocker.code() == AdminDeleteBlockerCode.LIVE_LEVEL
                        || blocker.code() == AdminDeleteBlockerCode.ACTIVE_GATE_SOURCE) {
                    deferRuntime.add(blocker);
                } else {
                    hardRuntime.add(blocker);
                }
            }
            // Cascade gates must be idle at runtime, and any pending or active instance of one
            // refuses the plan.
            for (String gateId : cascadeGateIds) {
                hardRuntime.addAll(gateRuntimeBlockers(server, gateId));
            }
            if (!hardRuntime.isEmpty()) {
                return DimensionDeletePlan.failure(AdminDefinitionDeleteResultCode.RUNTIME_CONFLICT,
                    sortedBlockers(hardRuntime));
            }
            List<AdminDeleteBlockerDto> confirmation = new ArrayList<>(cascadeFacts);
            confirmation.addAll(deferRuntime);
            confirmation = new ArrayList<>(sortedBlockers(confirmation));
            // The combined confirmation list is capped at 64 as well. For example, 40 cascade
            // facts plus 30 deferrable blockers gives 70 and is refused. The code is
            // RUNTIME_CONFLICT when there are no cascade facts and DEPENDENCY_CONFLICT otherwise.
            if (confirmation.size() > 64) {
                AdminDefinitionDeleteResultCode overflowCode = cascadeFacts.isEmpty()
                    ? AdminDefinitionDeleteResultCode.RUNTIME_CONFLICT
                    : AdminDefinitionDeleteResultCode.DEPENDENCY_CONFLICT;
                return DimensionDeletePlan.failure(overflowCode, confirmation);
            }
            WdlAdminDeleteConfirmationStore.ExecutionMode mode = deferRuntime.isEmpty()
                ? WdlAdminDeleteConfirmationStore.ExecutionMode.IMMEDIATE
                : WdlAdminDeleteConfirmationStore.ExecutionMode.DEFERRED_RESTART;
            return new DimensionDeletePlan(null, List.of(), List.copyOf(confirmation),
                List.copyOf(cascadeGateIds), mode, confirmationFingerprint(confirmation));
        } catch (RuntimeException failure) {
            SolveZo.LOGGER.warn("WDL admin Dimension DELETE planner source proof failed target={}",
                target, failure);
            return DimensionDeletePlan.failure(AdminDefinitionDeleteResultCode.SOURCE_INVALID, List.of());
        }
    }

    /**
     * Replans from current state and succeeds only if the plan still passes, is still IMMEDIATE,
     * and names exactly the same sorted cascade gate ids as the frozen list.
     */
    private static boolean immediateCascadeStillAuthorized(MinecraftServer server,
                                                           String target,
                                                           String baseRevision,
                                                           List<String> frozenCascadeGateIds) {
        DimensionDeletePlan current = planDimensionDelete(server, target, baseRevision);
        return current.failure() == null
                && current.mode() == WdlAdminDeleteConfirmationStore.ExecutionMode.IMMEDIATE
                && current.cascadeGateIds().equals(frozenCascadeGateIds);
    }

    /**
     * Gives a deterministic order: network id of the code, then related id case-insensitively,
     * then case-sensitively, then count. A null list gives an empty result, and the returned list
     * is immutable.
     */
    private static List<AdminDeleteBlockerDto> sortedBlockers(List<AdminDeleteBlockerDto> blockers) {
        List<AdminDeleteBlockerDto> sorted = new ArrayList<>(blockers == null ? List.of() : blockers);
        sorted.sort(Comparator.comparingInt((AdminDeleteBlockerDto b) -> b.code().networkId())
            .thenComparing(b -> safe(b.relatedId()), String.CASE_INSENSITIVE_ORDER)
            .thenComparing(b -> safe(b.relatedId()))
            .thenComparingInt(AdminDeleteBlockerDto::count));
        return List.copyOf(sorted);
    }

    /**
     * Hashes one line per blocker, "networkId|relatedId|count" plus a newline, with SHA-256 in
     * sorted order, so the same blocker set gives the same lowercase 64-character hex string
     * regardless of input order.
     */
    private static String confirmationFingerprint(List<AdminDeleteBlockerDto> blockers) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (AdminDeleteBlockerDto blocker : sortedBlockers(blockers)) {
                String line = blocker.code().networkId() + "|"
                    + safe(blocker.relatedId()) + "|" + blocker.count() + "\n";
                digest.update(line.getBytes(StandardCharsets.UTF_8));
            }
            byte[] bytes = digest.digest();
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                out.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    /**
     * Proves that a target can be deleted now. The revisions must match, the raw target must occur
     * once in its own file, and both files must parse to what is loaded with the target found by a
     * unique case-insensitive lookup. Then there must be no dependency blockers (dimensions only)
     * and no runtime blockers. A null failure means success, and the parse results are returned so
     * the candidate can be compared against them.
     */
    private static Preflight preflight(MinecraftServer server,
                                       AdminSection section,
                                       String target,
                                       String baseRevision) {
        String currentRevision = WdlConfigRevision.computeCurrent().orElse("");
        if (!baseRevision.equals(currentRevision)
                || !baseRevision.equals(safe(WdlConfigManager.getLoadedConfigRevision()))) {
            return new Preflight(AdminDefinitionDeleteResultCode.STALE_CONFIG, List.of(), null, null);
        }
        Path configDir = WdlConfigManager.getConfigDir();
        Path dimensionsPath = configDir.resolve("dimensions.toml");
        Path gatesPath = configDir.resolve("gates.toml");
        try (CommentedFileConfig dimensions = CommentedFileConfig.builder(dimensionsPath).sync().build();
             CommentedFileConfig gates = CommentedFileConfig.builder(gatesPath).sync().build()) {
            dimensions.load();
            gates.load();
            // Only the section's own file is counted for the raw target, while both files are
            // always parsed, because cross-file equality with memory is part of the proof.
            CommentedFileConfig source = section == AdminSection.DIMENSIONS ? dimensions : gates;
            int rawCount = WdlDefinitionDeleteTomlEditor.countRawTarget(source, section, target);
            if (rawCount < 0) {
                return new Preflight(AdminDefinitionDeleteResultCode.SOURCE_INVALID, List.of(), null, null);
            }
            if (rawCount == 0) {
                return new Preflight(AdminDefinitionDeleteResultCode.NOT_FOUND, List.of(), null, null);
            }
            if (rawCount > 1) {
                return new Preflight(AdminDefinitionDeleteResultCode.SOURCE_AMBIGUOUS, List.of(), null, null);
            }
            WdlDimensionConfigParser.ParseResult dimensionParse = WdlDimensionConfigParser.parse(
                dimensions, WdlConfigManager.getReturnScrollDefaultXpLevelCost());
            WdlAdminGateConfigParser.ParseResult gateParse = WdlAdminGateConfigParser.parse(gates);
            if (!dimensionParse.definitions().equals(WdlConfigManager.getDimensions())
                    || !gateParse.sourceValid()
                    || gateParse.ambiguous()
                    || !gateParse.definitions().equals(WdlConfigManager.getGates())) {
                return new Preflight(AdminDefinitionDeleteResultCode.SOURCE_INVALID, List.of(), null, null);
            }
            if (section == AdminSection.DIMENSIONS
                    && findDimension(dimensionParse.definitions(), target) == null) {
                return new Preflight(AdminDefinitionDeleteResultCode.NOT_FOUND, List.of(), null, null);
            }
            if (section == AdminSection.GATES
                    && findGateIgnoreCase(gateParse.definitions(), target) == null) {
                return new Preflight(AdminDefinitionDeleteResultCode.NOT_FOUND, List.of(), null, null);
            }
            if (section == AdminSection.DIMENSIONS) {
                WdlAdminDefinitionDependencyScanner.ScanResult deps =
                    WdlAdminDefinitionDependencyScanner.scanDimension(dimensions, gates, target);
                if (!deps.sourceValid()) {
                    return new Preflight(AdminDefinitionDeleteResultCode.SOURCE_INVALID, List.of(), null, null);
                }
                // For dimensions, config dependency blockers are reported before runtime ones, so
                // a dimension with both shows only its DEPENDENCY_CONFLICT blockers.
                if (!deps.blockers().isEmpty()) {
                    return new Preflight(AdminDefinitionDeleteResultCode.DEPENDENCY_CONFLICT,
                        deps.blockers(), dimensionParse, gateParse);
                }
                List<AdminDeleteBlockerDto> runtime = dimensionRuntimeBlockers(server, target);
                if (!runtime.isEmpty()) {
                    return new Preflight(AdminDefinitionDeleteResultCode.RUNTIME_CONFLICT,
                        runtime, dimensionParse, gateParse);
                }
            } else {
                List<AdminDeleteBlockerDto> runtime = gateRuntimeBlockers(server, target);
                if (!runtime.isEmpty()) {
                    return new Preflight(AdminDefinitionDeleteResultCode.RUNTIME_CONFLICT,
                        runtime, dimensionParse, gateParse);
                }
            }
            return new Preflight(null, List.of(), dimensionParse, gateParse);
        } catch (RuntimeException e) {
            SolveZo.LOGGER.warn("WDL admin DELETE preflight source proof failed section={} target={}",
                section, target, e);
            return new Preflight(AdminDefinitionDeleteResultCode.SOURCE_INVALID, List.of(), null, null);
        }
    }

    /**
     * Collects every runtime reason a dimension is in use, each as one blocker with a count of at
     * least one. The checks are independent, so several blockers can be returned together.
     */
    private static List<AdminDeleteBlockerDto> dimensionRuntimeBlockers(MinecraftServer server, String target) {
        List<AdminDeleteBlockerDto> out = new ArrayList<>();
        RuntimeLifecycleSavedData lifecycle = RuntimeLifecycleSavedData.get(server);
        if (!lifecycle.authorityAvailable()) {
            add(out, AdminDeleteBlockerCode.LIFECYCLE_AUTHORITY_UNAVAILABLE, target, 1);
        }
        RuntimeDimensionState state = lifecycle.state(target);
        // A missing lifecycle state is reported with the target as its related id, and a non-idle
        // state with its phase name.
        if (state == null || state.phase() != RuntimeDimensionState.Phase.IDLE) {
            add(out, AdminDeleteBlockerCode.LIFECYCLE_NOT_IDLE, state == null ? target : state.phase().name(), 1);
        }
        if (ExternalDimensionLoader.getLiveWorld(server, target).isPresent()
                || ExternalDimensionLoader.getLoadedWorld(target).isPresent()) {
            add(out, AdminDeleteBlockerCode.LIVE_LEVEL, target, 1);
        }
        if (ExternalDimensionLoader.getQueuedMountIds().contains(target)) {
            add(out, AdminDeleteBlockerCode.QUEUED_MOUNT, target, 1);
        }
        if (ExternalDimensionLoader.getQueuedUnloadIds().contains(target)) {
            add(out, AdminDeleteBlockerCode.QUEUED_UNLOAD, target, 1);
        }
        if (ExternalDimensionLoader.getStagingWorldIds().contains(target)) {
            add(out, AdminDeleteBlockerCode.STAGING, target, 1);
        }
        if (ExternalDimensionLoader.getPendingVsCleanupIds().contains(target)) {
            add(out, AdminDeleteBlockerCode.VS_CLEANUP_PENDING, target, 1);
        }
        // Pins tokenized as config:keep_loaded are left out of the count. add raises a zero count
        // to one, so a pin reported by hasPinsOtherThan always produces a blocker.
        if (RuntimeDimensionPins.hasPinsOtherThan(target, "config:keep_loaded")) {
            int nonKeepLoadedPins = 0;
            for (String token : RuntimeDimensionPins.tokens(target)) {
                if (!"config:keep_loaded".equals(token)) {
                    nonKeepLoadedPins++;
                }
            }
            add(out, AdminDeleteBlockerCode.RUNTIME_PIN, target, nonKeepLoadedPins);
        }
        if (TimedDimensionSessionManager.sessionForTarget(server, target) != null) {
            add(out, AdminDeleteBlockerCode.TIMED_SESSION, target, 1);
        }
        if (PlayerSessionResumeSavedData.get(server).hasTargetDimension(target)) {
            add(out, AdminDeleteBlockerCode.SESSION_RESUME, target, 1);
        }
        ForcedExitSavedData forced = ForcedExitSavedData.get(server);
        // When forced-exit authority is unavailable, one blocker with related id
        // authority_unavailable is added in place of a count.
        if (!forced.authorityAvailable()) {
            add(out, AdminDeleteBlockerCode.FORCED_EXIT, "authority_unavailable", 1);
        } else {
            int count = 0;
            for (ForcedExitObligation obligation : forced.all()) {
                if (matchesLogical(obligation.sourceDimension(), target)) {
                    count++;
                }
            }
            if (count > 0) {
                add(out, AdminDeleteBlockerCode.FORCED_EXIT, target, count);
            }
        }
        int source = 0;
        int destination = 0;
        // Each active gate can count toward both totals: toward source when it starts in the
        // target, and toward destination when its destination resolves to it.
        for (ActiveGate gate : GateSavedData.get(server).all()) {
            if (matchesLogical(gate.sourceDimension(), target)) {
                source++;
            }
            if (matchesDestination(gate.destinationId(), target)) {
                destination++;
            }
        }
        if (source > 0) {
            add(out, AdminDeleteBlockerCode.ACTIVE_GATE_SOURCE, target, source);
        }
        if (destination > 0) {
            add(out, AdminDeleteBlockerCode.ACTIVE_GATE_DESTINATION, target, destination);
        }
        int players = 0;
        // Players are counted by the logical id of their current level, compared
        // case-insensitively, and a null logical id never matches.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            String logical = RuntimeDimensionIdentity.logicalId(player.m_284548_().m_46472_().m_135782_());
            if (target.equalsIgnoreCase(safe(logical))) {
                players++;
            }
        }
        if (players > 0) {
            add(out, AdminDeleteBlockerCode.PLAYER_PRESENT, target, players);
        }
        return List.copyOf(out);
    }

    /**
     * A gate is blocked by a pending activation, counted once, and by its active instances,
     * counted by number.
     */
    private static List<AdminDeleteBlockerDto> gateRuntimeBlockers(MinecraftServer server, String target) {
        List<AdminDeleteBlockerDto> out = new ArrayList<>();
        if (GateRuntimeManager.hasPendingActivationForGate(target)) {
            add(out, AdminDeleteBlockerCode.GATE_PENDING, target, 1);
        }
        int active = GateRuntimeManager.activeGateCountForGate(server, target);
        if (active > 0) {
            add(out, AdminDeleteBlockerCode.GATE_ACTIVE, target, active);
        }
        return List.copyOf(out);
    }

    /**
     * Reloads the candidate and requires the target to be absent from the raw document. Its parse
     * is then compared with the one preflight took before the edit. The returned proof holds the
     * candidate's definitions for the check after reload.
     */
    private static CandidateProof proveCandidate(Path temp, AdminSection section, String target, Preflight before)
        throws IOException {
        try (CommentedFileConfig candidate = CommentedFileConfig.builder(temp).sync().build()) {
            candidate.load();
            if (WdlDefinitionDeleteTomlEditor.countRawTarget(candidate, section, target) != 0) {
                return CandidateProof.invalid();
            }
            if (section == AdminSection.DIMENSIONS) {
                WdlDimensionConfigParser.ParseResult after = WdlDimensionConfigParser.parse(
                    candidate, WdlConfigManager.getReturnScrollDefaultXpLevelCost());
                WdlDimensionConfigParser.ParseResult prior = before.dimensionParse();
                // A missing prior parse fails the proof and is not treated as a vacuous pass.
                if (prior == null || !proveDimensionDelete(prior, after, target)) {
                    return CandidateProof.invalid();
                }
                return new CandidateProof(true, after.definitions(), null);
            }
            WdlAdminGateConfigParser.ParseResult after = WdlAdminGateConfigParser.parse(candidate);
            WdlAdminGateConfigParser.ParseResult prior = before.gateParse();
            if (prior == null || !after.sourceValid() || after.ambiguous()
                    || !proveGateDelete(prior.definitions(), after.definitions(), target)) {
                return CandidateProof.invalid();
            }
            return new CandidateProof(true, null, after.definitions());
        }
    }

    /**
     * Holds when exactly one definition disappeared, it was the target, no warning or structural
     * fingerprint appeared that was absent before, and every other definition is equal to the one
     * with the same lowercase id after the edit. For example, before {a, b, c} with b deleted, the
     * candidate must hold a and c unchanged.
     */
    private static boolean proveDimensionDelete(WdlDimensionConfigParser.ParseResult before,
                                                WdlDimensionConfigParser.ParseResult after,
                                                String target) {
        if (after.definitions().size() != before.definitions().size() - 1) {
            return false;
        }
        if (findDimension(after.definitions(), target) != null) {
            return false;
        }
        if (hasNew(before.warningFingerprints(), after.warningFingerprints())
                || hasNew(before.structuralIssueFingerprints(), after.structuralIssueFingerprints())) {
            return false;
        }
        Map<String, DimensionDefinition> afterMap = new HashMap<>();
        for (DimensionDefinition d : after.definitions()) {
            afterMap.put(d.id().toLowerCase(Locale.ROOT), d);
        }
        for (DimensionDefinition d : before.definitions()) {
            if (d.id().equalsIgnoreCase(target)) {
                continue;
            }
            if (!d.equals(afterMap.get(d.id().toLowerCase(Locale.ROOT)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same proof as for dimensions, without fingerprints: the list shrinks by exactly one, the
     * target is gone, and every other gate is equal to the one with the same lowercase id.
     */
    private static boolean proveGateDelete(List<GateDefinition> before,
                                           List<GateDefinition> after,
                                           String target) {
        if (after.size() != before.size() - 1) {
            return false;
        }
        if (findGateIgnoreCase(after, target) != null) {
            return false;
        }
        Map<String, GateDefinition> afterMap = new HashMap<>();
        for (GateDefinition g : after) {
            afterMap.put(g.id().toLowerCase(Locale.ROOT), g);
        }
        for (GateDefinition g : before) {
            if (g.id().equalsIgnoreCase(target)) {
                continue;
            }
            if (!g.equals(afterMap.get(g.id().toLowerCase(Locale.ROOT)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ties the reloaded in-memory list to the candidate that was proven. A missing list in the
     * proof never matches.
     */
    private static boolean candidateMatchesLoaded(AdminSection section, CandidateProof proof) {
        return section == AdminSection.DIMENSIONS
            ? proof.dimensions() != null && proof.dimensions().equals(WdlConfigManager.getDimensions())
            : proof.gates() != null && proof.gates().equals(WdlConfigManager.getGates());
    }

    /**
     * Cancels the stored pending dimension delete when the requested id matches its target
     * case-insensitively. It needs no revision or confirmation token, and can run while the
     * pending-delete lock refuses new deletes.
     */
    private static WorkbenchDefinitionDeleteResult cancelPending(MinecraftServer server,
                                                                 WorkbenchDefinitionDeleteRequest request,
                                                                 AdminSection section,
                                                                 String requestedTarget) {
        if (section != AdminSection.DIMENSIONS) {
            return result(request, AdminDefinitionDeleteResultCode.INVALID_SECTION, requestedTarget, "", 0, "", 0, List.of());
        }
        // An open transaction journal means a config commit may be half done, so no store change
        // is made.
        if (WdlAdminConfigTransactionJournalFile.exists()) {
            return result(request, AdminDefinitionDeleteResultCode.RECOVERY_REQUIRED, requestedTarget, "", 0, "", 0, List.of());
        }
        WdlPendingDimensionDeleteStore.PendingPlan plan = WdlPendingDimensionDeleteStore.read(server);
        // A null plan while the store still reports one as existing means the plan could not be
        // read, which is reported as RECOVERY_REQUIRED and not NOT_FOUND.
        if (plan == null) {
            return result(request, WdlPendingDimensionDeleteStore.exists(server)
                    ? AdminDefinitionDeleteResultCode.RECOVERY_REQUIRED
                    : AdminDefinitionDeleteResultCode.NOT_FOUND,
                requestedTarget, "", 0, "", 0, List.of());
        }
        String requested = safe(requestedTarget).trim();
        if (!requested.isEmpty() && plan.targetDimensionId().equalsIgnoreCase(requested)) {
            try {
                // The stored plan is removed only if it is still the plan just read, and any other
                // outcome is reported as RECOVERY_REQUIRED.
                if (!WdlPendingDimensionDeleteStore.deleteIfExact(server, plan)) {
                    return result(request, AdminDefinitionDeleteResultCode.RECOVERY_REQUIRED, requestedTarget, "", 0, "", 0, List.of());
                }
            } catch (IOException failure) {
                SolveZo.LOGGER.error("WDL pending Dimension delete GUI cancellation failed plan={} target={}",
                        plan.planId(), plan.targetDimensionId(), failure);
                return result(request, AdminDefinitionDeleteResultCode.RECOVERY_REQUIRED, requestedTarget, "", 0, "", 0, List.of());
            }
            SolveZo.LOGGER.info("WDL ADMIN DIMENSION_DELETE_CANCELLED target={} plan={} physical_data_untouched=true",
                    plan.targetDimensionId(), plan.planId());
            // The result carries the plan's own target spelling and the page it sorts to in the
            // dimension list.
            return result(request, AdminDefinitionDeleteResultCode.PENDING_DELETE_CANCELLED,
                    plan.targetDimensionId(), "",
                    targetPageBeforeDelete(AdminSection.DIMENSIONS, plan.targetDimensionId()), "", 0, List.of());
        }
        return result(request, AdminDefinitionDeleteResultCode.NOT_FOUND, requestedTarget, "", 0, "", 0, List.of());
    }

    /**
     * The 128-character limit applies to the id as passed in. The gate branch returns the
     * configured spelling, so "PORTAL" resolves to "portal" if that is how the gate is configured.
     */
    private static String canonicalTarget(AdminSection section, String requested) {
        if (requested == null || requested.isBlank() || requested.length() > 128) {
            return null;
        }
        if (section == AdminSection.DIMENSIONS) {
            // Dimension ids are lowercased and must be bare paths: any colon is refused, and
            // canonicalLocation must accept the id.
            String id = requested.trim().toLowerCase(Locale.ROOT);
            if (id.contains(":")) {
                return null;
            }
            try {
                RuntimeDimensionIdentity.canonicalLocation(id);
            } catch (IllegalArgumentException e) {
                return null;
            }
            DimensionDefinition found = findDimension(WdlConfigManager.getDimensions(), id);
            return found == null ? null : found.id().toLowerCase(Locale.ROOT);
        }
        GateDefinition found = findGateIgnoreCase(WdlConfigManager.getGates(), requested.trim());
        return found == null ? null : found.id();
    }

    /**
     * Returns null both when nothing matches and when two or more definitions match
     * case-insensitively. For example, a list holding "Spawn" and "spawn" yields null for either
     * spelling.
     */
    private static DimensionDefinition findDimension(List<DimensionDefinition> defs, String id) {
        DimensionDefinition found = null;
        for (DimensionDefinition d : defs) {
            if (d.id().equalsIgnoreCase(id)) {
                if (found != null) {
                    return null;
                }
                found = d;
            }
        }
        return found;
    }

    /**
     * Same unique case-insensitive lookup as findDimension: an ambiguous id reads as not found.
     */
    private static GateDefinition findGateIgnoreCase(List<GateDefinition> defs, String id) {
        GateDefinition found = null;
        for (GateDefinition g : defs) {
            if (g.id().equalsIgnoreCase(id)) {
                if (found != null) {
                    return null;
                }
                found = g;
            }
        }
        return found;
    }

    /**
     * True when the after list holds any entry missing from before. Duplicates and order are
     * ignored, and an empty after list is never new.
     */
    private static boolean hasNew(List<String> before, List<String> after) {
        return !before.containsAll(after);
    }

    /**
     * A destination that cannot be normalized never matches. Otherwise it is compared
     * case-insensitively.
     */
    private static boolean matchesDestination(String value, String target) {
        String normalized = GateDestinationResolver.normalizeWdlRef(value);
        return normalized != null && target.equalsIgnoreCase(normalized);
    }

    /**
     * A bare id is compared directly. A namespaced value is parsed in lowercase, and a null from
     * the parse means no match. If logicalId gives nothing, only the solvezo
     * namespace with a matching path counts.
     */
    private static boolean matchesLogical(String value, String target) {
        if (value == null || value.isBlank()) {
            return false;
        }
        String trimmed = value.trim();
        if (!trimmed.contains(":")) {
            return target.equalsIgnoreCase(trimmed);
        }
        ResourceLocation location = ResourceLocation.m_135820_(trimmed.toLowerCase(Locale.ROOT));
        if (location == null) {
            return false;
        }
        String logical = RuntimeDimensionIdentity.logicalId(location);
        if (logical != null) {
            return target.equalsIgnoreCase(logical);
        }
        return "solvezo".equals(location.m_135827_()) && target.equalsIgnoreCase(location.m_135815_());
    }

    /**
     * Sorts by lowercase id and returns the zero-based index divided by 16, the page size. For
     * example, index 35 gives page 2. An id not found gives page 0.
     */
    private static int targetPageBeforeDelete(AdminSection section, String target) {
        if (section == AdminSection.DIMENSIONS) {
            List<DimensionDefinition> sorted = new ArrayList<>(WdlConfigManager.getDimensions());
            sorted.sort(Comparator.comparing(d -> safe(d.id()).toLowerCase(Locale.ROOT)));
            for (int i = 0; i < sorted.size(); i++) {
                if (sorted.get(i).id().equalsIgnoreCase(target)) {
                    return i / 16;
                }
            }
        } else {
            List<GateDefinition> sorted = new ArrayList<>(WdlConfigManager.getGates());
            sorted.sort(Comparator.comparing(g -> safe(g.id()).toLowerCase(Locale.ROOT)));
            for (int i = 0; i < sorted.size(); i++) {
                if (sorted.get(i).id().equalsIgnoreCase(target)) {
                    return i / 16;
                }
            }
        }
        return 0;
    }

    /**
     * Page count is the ceiling of the total over 16, at least one. For example, 32 entries give 2
     * pages, so a requested page 2 becomes 1. With 0 entries, any page becomes 0.
     */
    private static int clampPageAfterDelete(AdminSection section, int requestedPage) {
        int total = section == AdminSection.DIMENSIONS
            ? WdlConfigManager.getDimensions().size()
            : WdlConfigManager.getGates().size();
        int pages = Math.max(1, (total + 16 - 1) / 16);
        return Math.max(0, Math.min(requestedPage, pages - 1));
    }

    /**
     * Every response goes through here. Null strings become empty, a negative page becomes 0, and
     * blockers are cut to the first 64 with truncated set. For example, 70 blockers send 64 and
     * truncated=true.
     */
    private static WorkbenchDefinitionDeleteResult result(WorkbenchDefinitionDeleteRequest request,
                                                          AdminDefinitionDeleteResultCode code,
                                                          String target,
                                                          String revision,
                                                          int page,
                                                          String token,
                                                          int expiry,
                                                          List<AdminDeleteBlockerDto> blockers) {
        List<AdminDeleteBlockerDto> all = blockers == null ? List.of() : blockers;
        int max = 64;
        boolean truncated = all.size() > max;
        List<AdminDeleteBlockerDto> bounded = List.copyOf(all.subList(0, Math.min(max, all.size())));
        return new WorkbenchDefinitionDeleteResult(request.containerId(), request.section(), code,
            safe(target), safe(revision), Math.max(0, page), safe(token), expiry, truncated, bounded);
    }

    /**
     * A missing or unreadable file throws IOException, which executeSingleDelete reports as a
     * prepare failure since it happens before the move.
     */
    private static ConfigBytes readConfigBytes(Path configDir) throws IOException {
        return new ConfigBytes(Files.readAllBytes(configDir.resolve("common.toml")),
            Files.readAllBytes(configDir.resolve("dimensions.toml")),
            Files.readAllBytes(configDir.resolve("gates.toml")));
    }

    /**
     * Logs the phase and sets the shared recovery flag with a reason such as
     * DELETE:GATES:COMMIT_MOVE_FAILED. Once the flag is set, delete refuses all later requests
     * with RECOVERY_REQUIRED.
     */
    private static void enterRecovery(AdminSection section,
                                      String target,
                                      String base,
                                      String expected,
                                      String observed,
                                      String phase) {
        SolveZo.LOGGER.error("WDL ADMIN DELETE entering recovery section={} target={} phase={}",
            section, target, phase);
        WdlAdminRecoveryState.enter(null, target, base, expected, observed, "DELETE:" + section.name() + ":" + phase);
    }

    /**
     * Counts are raised to at least 1, so every added blocker reports a positive count.
     */
    private static void add(List<AdminDeleteBlockerDto> out, AdminDeleteBlockerCode code, String related, int count) {
        out.add(new AdminDeleteBlockerDto(code, safe(related), Math.max(1, count)));
    }

    /**
     * Null-safe cleanup, with failures ignored, so it can run on every exit path without masking
     * the result being returned.
     */
    private static void deleteBestEffort(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Outcome of planDimensionDelete. A non-null failure means the other fields are not meant to
     * be used apart from failureBlockers.
     */
    private record DimensionDeletePlan(AdminDefinitionDeleteResultCode failure,
                                       List<AdminDeleteBlockerDto> failureBlockers,
                                       List<AdminDeleteBlockerDto> confirmationBlockers,
                                       List<String> cascadeGateIds,
                                       WdlAdminDeleteConfirmationStore.ExecutionMode mode,
                                       String confirmationFingerprint) {
        /**
         * Failed plans carry IMMEDIATE mode and the empty-list fingerprint only to fill the
         * record. Callers check failure first.
         */
        static DimensionDeletePlan failure(AdminDefinitionDeleteResultCode code,
                                           List<AdminDeleteBlockerDto> blockers) {
            return new DimensionDeletePlan(code,
                List.copyOf(blockers == null ? List.of() : blockers), List.of(), List.of(),
                WdlAdminDeleteConfirmationStore.ExecutionMode.IMMEDIATE,
                WdlAdminDefinitionDeleteService.confirmationFingerprint(List.of()));
        }
    }

    /**
     * One byte snapshot of all three files, so the base and predicted revisions are computed from
     * the same read.
     */
    private record ConfigBytes(byte[] common, byte[] dimensions, byte[] gates) {
    }

    /**
     * A null failure means the preflight passed. The parse results feed proveCandidate and are
     * null on early failures.
     */
    private record Preflight(AdminDefinitionDeleteResultCode failure,
                             List<AdminDeleteBlockerDto> blockers,
                             WdlDimensionConfigParser.ParseResult dimensionParse,
                             WdlAdminGateConfigParser.ParseResult gateParse) {
    }

    /**
     * A valid proof carries the list for the edited section only, and the other list is null.
     */
    private record CandidateProof(boolean valid,
                                  List<DimensionDefinition> dimensions,
                                  List<GateDefinition> gates) {
        static CandidateProof invalid() {
            return new CandidateProof(false, null, null);
        }
    }
}
