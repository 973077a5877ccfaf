/*
 * Applies admin edits from the workbench menu to dimensions.toml, either creating or updating a
 * whole dimension through mutate, or replacing one inventory or travel rule of an existing
 * dimension through mutatePolicy. Both entry points run the same gate chain, validate the request,
 * edit a loaded TOML tree in memory, re-parse it and prove that only the requested dimension
 * changed. They then write a temp file, re-parse and prove it again, take a backup, move the temp
 * over dimensions.toml and ask WdlReloadCoordinator to reload. Revisions computed from the bytes
 * of common.toml, dimensions.toml and gates.toml are compared with the client's base revision at
 * several points, so a concurrent change yields STALE_CONFIG instead of an overwrite. When the
 * state after the move or reload can't be proven, WdlAdminRecoveryState is entered, and both entry
 * points refuse work while it reports recovery required; being static synchronized, they never run
 * at the same time as each other.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.admin.dto.DimensionDestinationEditableDto;
import com.solvezo.wdl.admin.dto.DimensionEditableDto;
import com.solvezo.wdl.admin.dto.DimensionEnvironmentEditableDto;
import com.solvezo.wdl.admin.dto.DimensionPlayerPolicyEditableDto;
import com.solvezo.wdl.admin.dto.DimensionPolicyRuleEditableDto;
import com.solvezo.wdl.admin.dto.DimensionTimeLimitEditableDto;
import com.solvezo.wdl.config.AnchorPolicyDefinition;
import com.solvezo.wdl.config.BedRespawnDefinition;
import com.solvezo.wdl.config.DestinationDefinition;
import com.solvezo.wdl.config.DimensionDefinition;
import com.solvezo.wdl.config.DimensionEnvironmentDefinition;
import com.solvezo.wdl.config.DimensionRuntimeDefinition;
import com.solvezo.wdl.config.DimensionTimeLimitDefinition;
import com.solvezo.wdl.config.InventoryPolicyDefinition;
import com.solvezo.wdl.config.InventoryRuleDefinition;
import com.solvezo.wdl.config.RespawnDefinition;
import com.solvezo.wdl.config.ReturnScrollDefinition;
import com.solvezo.wdl.config.TravelPolicyDefinition;
import com.solvezo.wdl.config.TravelRuleDefinition;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.config.WdlDimensionConfigParser;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;
import com.solvezo.wdl.network.WorkbenchDimensionMutationRequest;
import com.solvezo.wdl.network.WorkbenchMutationResult;
import com.solvezo.wdl.network.WorkbenchPolicyMutationRequest;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;

public final class WdlAdminMutationService {
    /**
     * Allowed values for the enumerated fields of a dimension request. validateRequest tests the
     * DTO strings against these sets exactly as sent, so case matters there: "rare" is rejected
     * while "RARE" passes.
     */
    private static final Set<String> RARITIES = Set.of("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "CUSTOM");
    private static final Set<String> RESPAWN_MODES = Set.of("INHERIT", "OVERWORLD", "VANILLA");
    private static final Set<String> GAME_MODES = Set.of("INHERIT", "SURVIVAL", "CREATIVE", "ADVENTURE", "SPECTATOR");
    private static final Set<String> DIFFICULTIES = Set.of("INHERIT", "PEACEFUL", "EASY", "NORMAL", "HARD");
    /**
     * NONE means no time limit; validateRequest then requires a duration of 0 and the PREVIOUS
     * exit, and timeLimitFromDto maps it to the disabled definition.
     */
    private static final Set<String> TIME_UNITS = Set.of("NONE", "SECONDS", "MINUTES", "HOURS", "MINECRAFT_DAYS");
    private static final Set<String> TIME_EXITS = Set.of("PREVIOUS", "OVERWORLD");
    /**
     * Policy modes differ by rule kind: inventory rules may use BLOCK_ALL, travel rules ALLOW_ALL.
     * validatePolicyRequest picks the set from rule.inventory() after trimming and upper-casing
     * the mode, so " whitelist " is accepted.
     */
    private static final Set<String> INVENTORY_POLICY_MODES = Set.of("BLOCK_ALL", "WHITELIST", "BLACKLIST");
    private static final Set<String> TRAVEL_POLICY_MODES = Set.of("ALLOW_ALL", "WHITELIST", "BLACKLIST");

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private WdlAdminMutationService() {
    }

    /**
     * Always returns a result instead of throwing: every failure maps to an
     * AdminMutationResultCode. The gates run in a fixed order (authorization, open menu, recovery
     * flag, rate limiter, pending-delete lock, operation id, revisions), so the limiter is
     * consulted only for authorized senders with a valid menu, and even an unknown operation id
     * uses up a limiter attempt before it is rejected.
     */
    public static synchronized WorkbenchMutationResult mutate(
            ServerPlayer sender,
            WorkbenchDimensionMutationRequest request
    ) {
        // An unknown operation id becomes null here; resultOperation falls back to CREATE only so
        // the early result records have an operation to carry, and the real INVALID_OPERATION
        // answer comes after the lock checks.
        AdminMutationOperation operation = AdminMutationOperation.fromNetworkId(request.operationId()).orElse(null);
        AdminMutationOperation resultOperation = operation == null ? AdminMutationOperation.CREATE : operation;
        // The reported target is the new id for CREATE and the requested target for every other
        // case; safe turns null into an empty string so results never carry null.
        String targetForResult = operation == AdminMutationOperation.CREATE
                ? safe(request.dimension().id())
                : safe(request.targetId());
        // When the sender is not authorized but has a WdlWorkbenchMenu open in f_36096_, m_6915_
        // is called on the sender before UNAUTHORIZED is returned.
        if (sender == null || !WdlAdminAuthorization.canUse(sender)) {
            if (sender != null && sender.f_36096_ instanceof WdlWorkbenchMenu) {
                sender.m_6915_();
            }
            return result(request.containerId(), resultOperation, AdminMutationResultCode.UNAUTHORIZED,
                    targetForResult, "", 0, List.of());
        }
        // The open menu must be a WdlWorkbenchMenu whose f_38840_ equals the request's containerId
        // and whose m_6875_ accepts the sender; a request addressed to another container is
        // answered with MENU_INVALID.
        if (!(sender.f_36096_ instanceof WdlWorkbenchMenu menu)
                || menu.f_38840_ != request.containerId()
                || !menu.m_6875_(sender)) {
            if (sender.f_36096_ instanceof WdlWorkbenchMenu) {
                sender.m_6915_();
            }
            return result(request.containerId(), resultOperation, AdminMutationResultCode.MENU_INVALID,
                    targetForResult, "", 0, List.of());
        }
        // While the recovery latch set by WdlAdminRecoveryState.enter is active, no further edit
        // is attempted on top of a config whose state was not proven.
        if (WdlAdminRecoveryState.isRecoveryRequired()) {
            return result(request.containerId(), resultOperation, AdminMutationResultCode.RECOVERY_REQUIRED,
                    targetForResult, "", 0, List.of());
        }
        if (!WdlAdminMutationLimiter.tryAcquire(sender)) {
            return result(request.containerId(), resultOperation, AdminMutationResultCode.RATE_LIMITED,
                    targetForResult, "", 0, List.of());
        }
        // A pending dimension delete for this server locks all mutations until the store no longer
        // reports one.
        if (WdlPendingDimensionDeleteStore.exists(sender.m_284548_().m_7654_())) {
            return result(request.containerId(), resultOperation, AdminMutationResultCode.PENDING_DELETE_LOCKED,
                    targetForResult, "", 0, List.of());
        }
        if (operation == null) {
            return result(request.containerId(), resultOperation, AdminMutationResultCode.INVALID_OPERATION,
                    targetForResult, "", 0, List.of());
        }
        // Three revisions must agree: the one the client edited against, the one the in-memory
        // config was loaded from, and one computed from disk now. Any of them failing
        // isValidRevision gives REVISION_UNAVAILABLE; if they are valid but differ, for example
        // the client opened at R1 while disk now hashes to R2, the answer is STALE_CONFIG.
        String baseRevision = safe(request.baseRevision());
        String loadedRevision = safe(WdlConfigManager.getLoadedConfigRevision());
        String diskRevision = WdlConfigRevision.computeCurrent().orElse("");
        if (!WdlConfigRevision.isValidRevision(baseRevision)
                || !WdlConfigRevision.isValidRevision(loadedRevision)
                || !WdlConfigRevision.isValidRevision(diskRevision)) {
            return result(request.containerId(), resultOperation, AdminMutationResultCode.REVISION_UNAVAILABLE,
                    targetForResult, "", 0, List.of());
        }
        if (!baseRevision.equals(loadedRevision) || !baseRevision.equals(diskRevision)) {
            return result(request.containerId(), resultOperation, AdminMutationResultCode.STALE_CONFIG,
                    targetForResult, "", 0, List.of());
        }
        // findExact returns null both when the id is absent and when it occurs more than once, so
        // an UPDATE of a duplicated id ends as NOT_FOUND.
        DimensionDefinition currentTarget = operation == AdminMutationOperation.UPDATE
                ? findExact(WdlConfigManager.getDimensions(), request.targetId())
                : null;
        if (operation == AdminMutationOperation.UPDATE && currentTarget == null) {
            return result(request.containerId(), operation, AdminMutationResultCode.NOT_FOUND,
                    targetForResult, "", 0, List.of());
        }
        // Request-shape validation runs before any file is opened; up to 16 distinct issues are
        // returned to the client in one VALIDATION_ERROR.
        List<AdminValidationIssue> requestIssues = validateRequest(operation, request, currentTarget);
        if (!requestIssues.isEmpty()) {
            return result(request.containerId(), operation, AdminMutationResultCode.VALIDATION_ERROR,
                    targetForResult, "", 0, requestIssues);
        }
        // This duplicate check covers only the loaded definitions; the raw tree read from disk is
        // checked again below.
        if (operation == AdminMutationOperation.CREATE
                && findExact(WdlConfigManager.getDimensions(), request.dimension().id()) != null) {
            return duplicateId(request.containerId(), operation, request.dimension().id());
        }

        // temp names the candidate file so every exit path can delete it; commitProven tells the
        // catch blocks whether dimensions.toml already holds the candidate bytes, and
        // expectedRevision is kept for the recovery record.
        Path configDir = WdlConfigManager.getConfigDir();
        Path dimensionsPath = configDir.resolve("dimensions.toml");
        Path temp = null;
        boolean commitProven = false;
        String expectedRevision = "";
        try {
            WdlDimensionConfigParser.ParseResult currentParse;
            WdlDimensionConfigParser.ParseResult candidateMemoryParse;
            // The tree is parsed with the same return-scroll default XP cost the config manager
            // uses, so the result is comparable with WdlConfigManager.getDimensions().
            // try-with-resources closes the tree before the temp file is written.
            try (var currentTree = CommentedFileConfig.builder(dimensionsPath).sync().build()) {
                currentTree.load();
                currentParse = WdlDimensionConfigParser.parse(currentTree,
                        WdlConfigManager.getReturnScrollDefaultXpLevelCost());
                // A disk parse that differs from the loaded definitions means the file moved on or
                // is read differently. If a fresh revision is valid and differs from the base, it
                // is reported as a race (STALE_CONFIG); otherwise, with the revision unchanged or
                // unavailable, the mismatch is reported as a semantic failure.
                if (!currentParse.definitions().equals(WdlConfigManager.getDimensions())) {
                    String racedDiskRevision = WdlConfigRevision.computeCurrent().orElse("");
                    if (WdlConfigRevision.isValidRevision(racedDiskRevision)
                            && !baseRevision.equals(racedDiskRevision)) {
                        return result(request.containerId(), operation, AdminMutationResultCode.STALE_CONFIG,
                                targetForResult, "", 0, List.of());
                    }
                    return semanticFailure(request.containerId(), operation, targetForResult);
                }
                // countRawId counts the id in the raw tree, independent of what the parser kept.
                // CREATE needs 0 occurrences and UPDATE exactly 1, so entries the parser dropped
                // or merged still block the edit.
                int rawTargetCount = WdlDimensionTomlEditor.countRawId(currentTree,
                        operation == AdminMutationOperation.CREATE
                                ? request.dimension().id() : request.targetId());
                // The parsed disk copy of the target must equal the loaded copy the request was
                // validated against; otherwise the edit would be based on different data.
                if (operation == AdminMutationOperation.UPDATE) {
                    DimensionDefinition parsedTarget = findExact(currentParse.definitions(), request.targetId());
                    if (parsedTarget == null || !parsedTarget.equals(currentTarget)) {
                        return semanticFailure(request.containerId(), operation, targetForResult);
                    }
                }
                if (operation == AdminMutationOperation.CREATE
                        && (rawTargetCount > 0
                        || findExact(currentParse.definitions(), request.dimension().id()) != null)) {
                    return duplicateId(request.containerId(), operation, request.dimension().id());
                }
                if (operation == AdminMutationOperation.UPDATE && rawTargetCount != 1) {
                    return semanticFailure(request.containerId(), operation, targetForResult);
                }
                // The edit is applied to the in-memory tree only. A false result, or a
                // WdlLosslessTomlException caught further down, stops before anything is written.
                if (!WdlDimensionTomlEditor.apply(currentTree, operation,
                        request.targetId(), request.dimension())) {
                    return semanticFailure(request.containerId(), operation, targetForResult);
                }
                // Re-parsing the edited tree lets proveCandidate compare real parser output
                // instead of trusting the editor.
                candidateMemoryParse = WdlDimensionConfigParser.parse(currentTree,
                        WdlConfigManager.getReturnScrollDefaultXpLevelCost());
                if (!proveCandidate(operation, request.dimension(), currentParse,
                        candidateMemoryParse, currentTarget)) {
                    return semanticFailure(request.containerId(), operation, targetForResult);
                }
            }

            // The temp file is produced by a second, separate call from the request data, not by
            // saving the in-memory tree. Its bytes are parsed again and must give the same
            // definitions, the same structural fingerprints in the same order, the same warning
            // fingerprints in any order, and pass the proof again.
            temp = WdlDimensionTomlEditor.writeCandidateTemp(
                    dimensionsPath, operation, request.targetId(), request.dimension());
            WdlDimensionConfigParser.ParseResult candidateTempParse;
            try (var tempTree = CommentedFileConfig.builder(temp).sync().build()) {
                tempTree.load();
                candidateTempParse = WdlDimensionConfigParser.parse(tempTree,
                        WdlConfigManager.getReturnScrollDefaultXpLevelCost());
            }
            if (!candidateMemoryParse.definitions().equals(candidateTempParse.definitions())
                    || !candidateMemoryParse.structuralIssueFingerprints()
                    .equals(candidateTempParse.structuralIssueFingerprints())
                    || !sameFingerprintMultiset(candidateMemoryParse.warningFingerprints(),
                    candidateTempParse.warningFingerprints())
                    || !proveCandidate(operation, request.dimension(), currentParse,
                    candidateTempParse, currentTarget)) {
                deleteBestEffort(temp);
                return semanticFailure(request.containerId(), operation, targetForResult);
            }

            // The raw bytes are read once and hashed here; a mismatch with the base means a file
            // changed after the earlier checks, so the temp is discarded.
            ConfigBytes currentBytes = readConfigBytes(configDir);
            String bytesRevision = WdlConfigRevision.computeFromBytes(
                    currentBytes.common(), currentBytes.dimensions(), currentBytes.gates()).orElse("");
            if (!baseRevision.equals(bytesRevision)) {
                deleteBestEffort(temp);
                return result(request.containerId(), operation, AdminMutationResultCode.STALE_CONFIG,
                        targetForResult, "", 0, List.of());
            }
            // The expected revision combines the current common.toml and gates.toml bytes with the
            // candidate dimensions bytes, which is exactly what computeCurrent should report once
            // the move lands.
            byte[] candidateDimensionBytes = Files.readAllBytes(temp);
            expectedRevision = WdlConfigRevision.computeFromBytes(
                    currentBytes.common(), candidateDimensionBytes, currentBytes.gates()).orElse("");
            if (!WdlConfigRevision.isValidRevision(expectedRevision)) {
                deleteBestEffort(temp);
                return result(request.containerId(), operation, AdminMutationResultCode.IO_PREPARE_FAILED,
                        targetForResult, "", 0, List.of());
            }
            // The backup is taken after the candidate is proven and before dimensions.toml is
            // touched; if it fails, the temp is removed and the live file stays as it was.
            var backup = WdlConfigAdminBackup.createVerified(operation, targetForResult, baseRevision);
            if (!backup.success()) {
                deleteBestEffort(temp);
                return result(request.containerId(), operation, AdminMutationResultCode.BACKUP_FAILED,
                        targetForResult, "", 0, List.of());
            }

            // A final revision check immediately before the move narrows the window in which
            // another writer could be overwritten.
            String preCommitRevision = WdlConfigRevision.computeCurrent().orElse("");
            if (!baseRevision.equals(preCommitRevision)) {
                deleteBestEffort(temp);
                return result(request.containerId(), operation, AdminMutationResultCode.STALE_CONFIG,
                        targetForResult, "", 0, List.of());
            }
            // The move replaces dimensions.toml atomically where the file system supports it and
            // falls back to a plain replacing move otherwise. I/O errors are recorded, not thrown,
            // because the revision read afterwards decides what actually happened.
            IOException moveFailure = null;
            try {
                Files.move(temp, dimensionsPath,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                // Once the move succeeds the temp path no longer names a file, so it is cleared
                // and later cleanup calls skip it.
                temp = null;
            } catch (AtomicMoveNotSupportedException unsupported) {
                try {
                    Files.move(temp, dimensionsPath, StandardCopyOption.REPLACE_EXISTING);
                    temp = null;
                } catch (IOException fallbackFailure) {
                    moveFailure = fallbackFailure;
                }
            } catch (IOException failure) {
                moveFailure = failure;
            }

            // Three outcomes follow. Disk equal to expected counts as committed even if the move
            // reported an error. A failed move with disk still at the base is a clean
            // COMMIT_FAILED. Any other state, such as a successful move followed by a different
            // revision, leaves the file unknown and enters recovery.
            String observedAfterCommit = WdlConfigRevision.computeCurrent().orElse("");
            if (expectedRevision.equals(observedAfterCommit)) {
                commitProven = true;
                if (moveFailure != null) {
                    SolveZo.LOGGER.warn(
                            "WDL admin move reported failure but post-commit revision proves candidate bytes operation={} target={}",
                            operation, targetForResult, moveFailure);
                }
            } else if (moveFailure != null && baseRevision.equals(observedAfterCommit)) {
                // temp is still set here because the move failed, so the leftover candidate file
                // is removed.
                deleteBestEffort(temp);
                SolveZo.LOGGER.error(
                        "WDL admin Config commit failed without authoritative byte change operation={} target={}",
                        operation, targetForResult, moveFailure);
                return result(request.containerId(), operation, AdminMutationResultCode.COMMIT_FAILED,
                        targetForResult, "", 0, List.of());
            } else {
                deleteBestEffort(temp);
                // The reason string records whether the move itself failed or the move succeeded
                // but the revision read afterwards did not match.
                WdlAdminRecoveryState.enter(operation, targetForResult, baseRevision,
                        expectedRevision, observedAfterCommit,
                        moveFailure == null ? "POST_COMMIT_REVISION_PROOF" : "COMMIT_MOVE_FAILED");
                return result(request.containerId(), operation,
                        AdminMutationResultCode.COMMIT_FAILED_RECOVERY_REQUIRED,
                        targetForResult, "", 0, List.of());
            }

            // The reload runs only after the commit is proven; an exception from it leaves the new
            // bytes on disk with an unknown in-memory state, so recovery is entered with the
            // revision observed now.
            WdlReloadCoordinator.Result reload;
            try {
                reload = WdlReloadCoordinator.reload(sender.m_284548_().m_7654_(),
                        WdlReloadCoordinator.Cause.ADMIN_MUTATION);
            } catch (RuntimeException applyFailure) {
                WdlAdminRecoveryState.enter(operation, targetForResult, baseRevision,
                        expectedRevision, WdlConfigRevision.computeCurrent().orElse(""),
                        "APPLY_EXCEPTION");
                SolveZo.LOGGER.error(
                        "WDL admin post-commit apply failed operation={} target={}",
                        operation, targetForResult, applyFailure);
                return result(request.containerId(), operation,
                        AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
                        targetForResult, "", 0, List.of());
            }
            // Success needs the reload to converge, both its loaded and disk revisions to equal
            // the expected one, and the live definitions to equal those parsed from the temp file;
            // the page index lets the client show the target.
            if (reload.converged()
                    && expectedRevision.equals(reload.loadedRevision())
                    && expectedRevision.equals(reload.diskRevision())
                    && candidateTempParse.definitions().equals(WdlConfigManager.getDimensions())) {
                int pageIndex = WdlAdminSnapshotService.pageIndexForDimension(targetForResult);
                SolveZo.LOGGER.info(
                        "WDL ADMIN MUTATION_OK operation={} target={} old_revision={} new_revision={}",
                        operation, targetForResult, baseRevision, expectedRevision);
                return result(request.containerId(), operation, AdminMutationResultCode.SUCCESS,
                        targetForResult, expectedRevision, pageIndex, List.of());
            }
            // A reload that returned without meeting every success condition is recorded with the
            // disk revision the coordinator reported.
            WdlAdminRecoveryState.enter(operation, targetForResult, baseRevision,
                    expectedRevision, reload.diskRevision(), "POST_APPLY_PROOF");
            return result(request.containerId(), operation,
                    AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
                    targetForResult, "", 0, List.of());
        } catch (WdlLosslessTomlException fidelityFailure) {
            deleteBestEffort(temp);
            SolveZo.LOGGER.warn(
                    "WDL admin mutation refused lossless TOML edit operation={} target={} reason={}",
                    operation, targetForResult, fidelityFailure.reason());
            return result(request.containerId(), operation,
                    AdminMutationResultCode.DOCUMENT_FIDELITY_UNSUPPORTED,
                    targetForResult, "", 0, List.of());
        } catch (IOException prepareFailure) {
            deleteBestEffort(temp);
            if (commitProven) {
                String observed = WdlConfigRevision.computeCurrent().orElse("");
                WdlAdminRecoveryState.enter(operation, targetForResult, baseRevision,
                        expectedRevision, observed, "POST_COMMIT_IO_EXCEPTION");
                SolveZo.LOGGER.error(
                        "WDL admin post-commit I/O failure operation={} target={}",
                        operation, targetForResult, prepareFailure);
                return result(request.containerId(), operation,
                        AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
                        targetForResult, "", 0, List.of());
            }
            SolveZo.LOGGER.error(
                    "WDL admin mutation prepare failed operation={} target={}",
                    operation, targetForResult, prepareFailure);
            return result(request.containerId(), operation, AdminMutationResultCode.IO_PREPARE_FAILED,
                    targetForResult, "", 0, List.of());
        } catch (RuntimeException unexpected) {
            deleteBestEffort(temp);
            if (commitProven) {
                String observed = WdlConfigRevision.computeCurrent().orElse("");
                WdlAdminRecoveryState.enter(operation, targetForResult, baseRevision,
                        expectedRevision, observed, "POST_COMMIT_INTERNAL_EXCEPTION");
                SolveZo.LOGGER.error(
                        "WDL admin post-commit internal failure operation={} target={}",
                        operation, targetForResult, unexpected);
                return result(request.containerId(), operation,
                        AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
                        targetForResult, "", 0, List.of());
            }
            SolveZo.LOGGER.error(
                    "WDL admin mutation internal failure before commit operation={} target={}",
                    operation, targetForResult, unexpected);
            return result(request.containerId(), operation, AdminMutationResultCode.INTERNAL_ERROR,
                    targetForResult, "", 0, List.of());
        }
    }

    /**
     * Builds an INVALID_OPERATION answer reported as UPDATE without running any gate; the target
     * is passed through safe so null becomes empty.
     */
    public static WorkbenchMutationResult invalidPolicyOperation(int containerId, String targetId) {
        return result(containerId, AdminMutationOperation.UPDATE,
                AdminMutationResultCode.INVALID_OPERATION, safe(targetId), "", 0,
                List.of());
    }

    /**
     * Same pipeline as mutate, but always an UPDATE of one existing dimension, editing one policy
     * rule through WdlPolicyTomlEditor. It adds two steps of its own: WdlAdminPolicyDetailService
     * must report the rule EDITABLE, and risky policies need the request's risk acknowledgement.
     */
    public static synchronized WorkbenchMutationResult mutatePolicy(
            ServerPlayer sender,
            WorkbenchPolicyMutationRequest request,
            AdminPolicyRule rule
    ) {
        AdminMutationOperation operation = AdminMutationOperation.UPDATE;
        String targetId = safe(request.targetId());
        if (sender == null || !WdlAdminAuthorization.canUse(sender)) {
            if (sender != null && sender.f_36096_ instanceof WdlWorkbenchMenu) {
                sender.m_6915_();
            }
            return result(request.containerId(), operation,
                    AdminMutationResultCode.UNAUTHORIZED, targetId, "", 0, List.of());
        }
        if (!(sender.f_36096_ instanceof WdlWorkbenchMenu menu)
                || menu.f_38840_ != request.containerId()
                || !menu.m_6875_(sender)) {
            if (sender.f_36096_ instanceof WdlWorkbenchMenu) {
                sender.m_6915_();
            }
            return result(request.containerId(), operation,
                    AdminMutationResultCode.MENU_INVALID, targetId, "", 0, List.of());
        }
        if (WdlAdminRecoveryState.isRecoveryRequired()) {
            return result(request.containerId(), operation,
                    AdminMutationResultCode.RECOVERY_REQUIRED, targetId, "", 0, List.of());
        }
        if (!WdlAdminMutationLimiter.tryAcquire(sender)) {
            return result(request.containerId(), operation,
                    AdminMutationResultCode.RATE_LIMITED, targetId, "", 0, List.of());
        }
        if (WdlPendingDimensionDeleteStore.exists(sender.m_284548_().m_7654_())) {
            return result(request.containerId(), operation,
                    AdminMutationResultCode.PENDING_DELETE_LOCKED, targetId, "", 0,
                    List.of());
        }
        // A null rule or empty target is rejected only after the limiter and lock checks, so such
        // a request still uses up a limiter attempt.
        if (rule == null || targetId.isEmpty()) {
            return result(request.containerId(), operation,
                    AdminMutationResultCode.INVALID_OPERATION, targetId, "", 0, List.of());
        }
        String baseRevision = safe(request.baseRevision());
        String loadedRevision = safe(WdlConfigManager.getLoadedConfigRevision());
        String diskRevision = WdlConfigRevision.computeCurrent().orElse("");
        if (!WdlConfigRevision.isValidRevision(baseRevision)
                || !WdlConfigRevision.isValidRevision(loadedRevision)
                || !WdlConfigRevision.isValidRevision(diskRevision)) {
            return result(request.containerId(), operation,
                    AdminMutationResultCode.REVISION_UNAVAILABLE, targetId, "", 0, List.of());
        }
        if (!baseRevision.equals(loadedRevision) || !baseRevision.equals(diskRevision)) {
            return result(request.containerId(), operation,
                    AdminMutationResultCode.STALE_CONFIG, targetId, "", 0, List.of());
        }
        // As in mutate, a target missing from the loaded definitions or present more than once
        // yields NOT_FOUND.
        DimensionDefinition currentTarget = findExact(WdlConfigManager.getDimensions(), targetId);
        if (currentTarget == null) {
            return result(request.containerId(), operation,
                    AdminMutationResultCode.NOT_FOUND, targetId, "", 0, List.of());
        }
        // The detail service decides whether this rule of this dimension can be edited at all; any
        // state other than EDITABLE, or a null inspection, is reported as a semantic mismatch on
        // the policy list.
        var inspection = WdlAdminPolicyDetailService.inspect(targetId, rule);
        if (inspection == null || inspection.state() != AdminPolicyEditorState.EDITABLE) {
            return result(request.containerId(), operation,
                    AdminMutationResultCode.VALIDATION_ERROR, targetId, "", 0,
                    List.of(new AdminValidationIssue(
                            AdminValidationIssue.Field.POLICY_LIST,
                            AdminValidationIssue.Code.SEMANTIC_MISMATCH)));
        }

        // From here on only the canonical policy is used, for the confirmation check, the TOML
        // edit and both proofs, never the raw request entries.
        PolicyValidation validation = validatePolicyRequest(rule, request.policy());
        if (!validation.issues().isEmpty()) {
            return result(request.containerId(), operation,
                    AdminMutationResultCode.VALIDATION_ERROR, targetId, "", 0,
                    validation.issues());
        }
        DimensionPolicyRuleEditableDto canonicalPolicy = validation.policy();
        // Example: an INVENTORY_IMPORT rule set to BLOCK_ALL without riskAcknowledged returns
        // CONFIRMATION_REQUIRED, and the client must resend with the flag set.
        boolean confirmationRequired = policyConfirmationRequired(rule, canonicalPolicy);
        if (confirmationRequired && !request.riskAcknowledged()) {
            return result(request.containerId(), operation,
                    AdminMutationResultCode.CONFIRMATION_REQUIRED, targetId, "", 0,
                    List.of());
        }

        Path configDir = WdlConfigManager.getConfigDir();
        Path dimensionsPath = configDir.resolve("dimensions.toml");
        Path temp = null;
        boolean commitProven = false;
        String expectedRevision = "";
        try {
            WdlDimensionConfigParser.ParseResult currentParse;
            WdlDimensionConfigParser.ParseResult candidateMemoryParse;
            try (var currentTree = CommentedFileConfig.builder(dimensionsPath)
                    .sync().build()) {
                currentTree.load();
                currentParse = WdlDimensionConfigParser.parse(currentTree,
                        WdlConfigManager.getReturnScrollDefaultXpLevelCost());
                if (!currentParse.definitions().equals(WdlConfigManager.getDimensions())) {
                    String racedDiskRevision = WdlConfigRevision.computeCurrent().orElse("");
                    if (WdlConfigRevision.isValidRevision(racedDiskRevision)
                            && !baseRevision.equals(racedDiskRevision)) {
                        return result(request.containerId(), operation,
                                AdminMutationResultCode.STALE_CONFIG, targetId, "", 0,
                                List.of());
                    }
                    return semanticFailure(request.containerId(), operation, targetId);
                }
                // Unlike mutate, the raw id count is checked before the parsed target is compared;
                // both must hold, with exactly one raw entry.
                if (WdlDimensionTomlEditor.countRawId(currentTree, targetId) != 1) {
                    return semanticFailure(request.containerId(), operation, targetId);
                }
                DimensionDefinition parsedTarget = findExact(currentParse.definitions(), targetId);
                if (parsedTarget == null || !parsedTarget.equals(currentTarget)) {
                    return semanticFailure(request.containerId(), operation, targetId);
                }
                // The policy editor changes only the chosen rule's mode and entries in the
                // in-memory tree; false means the tree could not be edited as requested.
                if (!WdlPolicyTomlEditor.apply(currentTree, targetId, rule, canonicalPolicy)) {
                    return semanticFailure(request.containerId(), operation, targetId);
                }
                candidateMemoryParse = WdlDimensionConfigParser.parse(
                        currentTree, WdlConfigManager.getReturnScrollDefaultXpLevelCost());
                if (!provePolicyCandidate(rule, canonicalPolicy, currentParse,
                        candidateMemoryParse, currentTarget)) {
                    return semanticFailure(request.containerId(), operation, targetId);
                }
            }

            // As in mutate, the temp file is produced separately and must parse identically to the
            // edited in-memory tree before it may replace the live file.
            temp = WdlPolicyTomlEditor.writeCandidateTemp(
                    dimensionsPath, targetId, rule, canonicalPolicy);
            WdlDimensionConfigParser.ParseResult candidateTempParse;
            try (var tempTree = CommentedFileConfig.builder(temp).sync().build()) {
                tempTree.load();
                candidateTempParse = WdlDimensionConfigParser.parse(tempTree,
                        WdlConfigManager.getReturnScrollDefaultXpLevelCost());
            }
            if (!candidateMemoryParse.definitions().equals(candidateTempParse.definitions())
                    || !candidateMemoryParse.structuralIssueFingerprints()
                    .equals(candidateTempParse.structuralIssueFingerprints())
                    || !sameFingerprintMultiset(candidateMemoryParse.warningFingerprints(),
                    candidateTempParse.warningFingerprints())
                    || !provePolicyCandidate(rule, canonicalPolicy, currentParse,
                    candidateTempParse, currentTarget)) {
                deleteBestEffort(temp);
                return semanticFailure(request.containerId(), operation, targetId);
            }

            // The same byte-level revision checks, backup and move sequence as in mutate guard the
            // commit.
            ConfigBytes currentBytes = readConfigBytes(configDir);
            String bytesRevision = WdlConfigRevision.computeFromBytes(
                    currentBytes.common(), currentBytes.dimensions(), currentBytes.gates()).orElse("");
            if (!baseRevision.equals(bytesRevision)) {
                deleteBestEffort(temp);
                return result(request.containerId(), operation,
                        AdminMutationResultCode.STALE_CONFIG, targetId, "", 0, List.of());
            }
            byte[] candidateDimensionBytes = Files.readAllBytes(temp);
            expectedRevision = WdlConfigRevision.computeFromBytes(
                    currentBytes.common(), candidateDimensionBytes, currentBytes.gates()).orElse("");
            if (!WdlConfigRevision.isValidRevision(expectedRevision)) {
                deleteBestEffort(temp);
                return result(request.containerId(), operation,
                        AdminMutationResultCode.IO_PREPARE_FAILED, targetId, "", 0,
                        List.of());
            }
            var backup = WdlConfigAdminBackup.createVerified(operation, targetId, baseRevision);
            if (!backup.success()) {
                deleteBestEffort(temp);
                return result(request.containerId(), operation,
                        AdminMutationResultCode.BACKUP_FAILED, targetId, "", 0, List.of());
            }

            String preCommitRevision = WdlConfigRevision.computeCurrent().orElse("");
            if (!baseRevision.equals(preCommitRevision)) {
                deleteBestEffort(temp);
                return result(request.containerId(), operation,
                        AdminMutationResultCode.STALE_CONFIG, targetId, "", 0, List.of());
            }
            IOException moveFailure = null;
            try {
                Files.move(temp, dimensionsPath,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                temp = null;
            } catch (AtomicMoveNotSupportedException unsupported) {
                try {
                    Files.move(temp, dimensionsPath, StandardCopyOption.REPLACE_EXISTING);
                    temp = null;
                } catch (IOException fallbackFailure) {
                    moveFailure = fallbackFailure;
                }
            } catch (IOException failure) {
                moveFailure = failure;
            }

            String observedAfterCommit = WdlConfigRevision.computeCurrent().orElse("");
            if (expectedRevision.equals(observedAfterCommit)) {
                commitProven = true;
                if (moveFailure != null) {
                    SolveZo.LOGGER.warn(
                            "WDL admin policy move reported failure but candidate bytes are proven target={} rule={}",
                            targetId, rule, moveFailure);
                }
            } else if (moveFailure != null && baseRevision.equals(observedAfterCommit)) {
                deleteBestEffort(temp);
                return result(request.containerId(), operation,
                        AdminMutationResultCode.COMMIT_FAILED, targetId, "", 0, List.of());
            } else {
                deleteBestEffort(temp);
                WdlAdminRecoveryState.enter(operation, targetId, baseRevision, expectedRevision,
                        observedAfterCommit,
                        moveFailure == null ? "POLICY_POST_COMMIT_REVISION_PROOF"
                                : "POLICY_COMMIT_MOVE_FAILED");
                return result(request.containerId(), operation,
                        AdminMutationResultCode.COMMIT_FAILED_RECOVERY_REQUIRED,
                        targetId, "", 0, List.of());
            }

            WdlReloadCoordinator.Result reload;
            try {
                reload = WdlReloadCoordinator.reload(sender.m_284548_().m_7654_(),
                        WdlReloadCoordinator.Cause.ADMIN_MUTATION);
            } catch (RuntimeException applyFailure) {
                WdlAdminRecoveryState.enter(operation, targetId, baseRevision, expectedRevision,
                        WdlConfigRevision.computeCurrent().orElse(""),
                        "POLICY_APPLY_EXCEPTION");
                SolveZo.LOGGER.error(
                        "WDL admin policy post-commit apply failed target={} rule={}",
                        targetId, rule, applyFailure);
                return result(request.containerId(), operation,
                        AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
                        targetId, "", 0, List.of());
            }
            // Success conditions match mutate: converged reload, both revisions equal to the
            // expected one, and live definitions equal to the temp parse.
            if (reload.converged()
                    && expectedRevision.equals(reload.loadedRevision())
                    && expectedRevision.equals(reload.diskRevision())
                    && candidateTempParse.definitions().equals(WdlConfigManager.getDimensions())) {
                int pageIndex = WdlAdminSnapshotService.pageIndexForDimension(targetId);
                SolveZo.LOGGER.info(
                        "WDL ADMIN POLICY_MUTATION_OK target={} rule={} old_revision={} new_revision={}",
                        targetId, rule, baseRevision, expectedRevision);
                return result(request.containerId(), operation, AdminMutationResultCode.SUCCESS,
                        targetId, expectedRevision, pageIndex, List.of());
            }
            WdlAdminRecoveryState.enter(operation, targetId, baseRevision, expectedRevision,
                    reload.diskRevision(), "POLICY_POST_APPLY_PROOF");
            return result(request.containerId(), operation,
                    AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
                    targetId, "", 0, List.of());
        } catch (WdlLosslessTomlException fidelityFailure) {
            deleteBestEffort(temp);
            SolveZo.LOGGER.warn(
                    "WDL admin mutation refused lossless TOML edit operation={} target={} reason={}",
                    operation, targetId, fidelityFailure.reason());
            return result(request.containerId(), operation,
                    AdminMutationResultCode.DOCUMENT_FIDELITY_UNSUPPORTED,
                    targetId, "", 0, List.of());
        } catch (IOException prepareFailure) {
            deleteBestEffort(temp);
            // After a proven commit an I/O failure enters recovery with the revision seen now;
            // this branch does not log the exception.
            if (commitProven) {
                String observed = WdlConfigRevision.computeCurrent().orElse("");
                WdlAdminRecoveryState.enter(operation, targetId, baseRevision,
                        expectedRevision, observed, "POLICY_POST_COMMIT_IO_EXCEPTION");
                return result(request.containerId(), operation,
                        AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
                        targetId, "", 0, List.of());
            }
            SolveZo.LOGGER.error(
                    "WDL admin policy mutation prepare failed target={} rule={}",
                    targetId, rule, prepareFailure);
            return result(request.containerId(), operation,
                    AdminMutationResultCode.IO_PREPARE_FAILED, targetId, "", 0,
                    List.of());
        } catch (RuntimeException unexpected) {
            deleteBestEffort(temp);
            if (commitProven) {
                String observed = WdlConfigRevision.computeCurrent().orElse("");
                WdlAdminRecoveryState.enter(operation, targetId, baseRevision,
                        expectedRevision, observed, "POLICY_POST_COMMIT_INTERNAL_EXCEPTION");
                return result(request.containerId(), operation,
                        AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
                        targetId, "", 0, List.of());
            }
            SolveZo.LOGGER.error(
                    "WDL admin policy mutation internal failure target={} rule={}",
                    targetId, rule, unexpected);
            return result(request.containerId(), operation,
                    AdminMutationResultCode.INTERNAL_ERROR, targetId, "", 0, List.of());
        }
    }

    /**
     * Returns the canonical policy plus up to 16 issues. The mode is trimmed and upper-cased;
     * valid entries keep input order with duplicates removed, and invalid entries are dropped from
     * the list but reported. A null input yields REQUIRED with the rule's default mode and an
     * empty list.
     */
    private static PolicyValidation validatePolicyRequest(
            AdminPolicyRule rule,
            DimensionPolicyRuleEditableDto input
    ) {
        List<AdminValidationIssue> issues = new ArrayList<>();
        if (input == null) {
            add(issues, AdminValidationIssue.Field.POLICY_LIST,
                    AdminValidationIssue.Code.REQUIRED);
            return new PolicyValidation(new DimensionPolicyRuleEditableDto(
                    rule.defaultMode(), List.of()), bounded(issues));
        }
        String mode = safe(input.mode()).trim().toUpperCase(Locale.ROOT);
        Set<String> allowed = rule.inventory()
                ? INVENTORY_POLICY_MODES : TRAVEL_POLICY_MODES;
        if (!allowed.contains(mode)) {
            add(issues, AdminValidationIssue.Field.POLICY_MODE,
                    AdminValidationIssue.Code.INVALID_FORMAT);
        }
        // The 128 limit counts raw entries, including blanks and duplicates; validation of each
        // entry still continues so all entry problems are reported.
        if (input.entries().size() > 128) {
            add(issues, AdminValidationIssue.Field.POLICY_LIST,
                    AdminValidationIssue.Code.OUT_OF_RANGE);
        }
        List<String> canonical = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String raw : input.entries()) {
            // Entries are trimmed and lower-cased. A travel entry without a colon gets
            // solvezo: prepended, so " Alpha " becomes solvezo:alpha.
            String normalized = safe(raw).trim().toLowerCase(Locale.ROOT);
            if (normalized.isEmpty()) {
                add(issues, AdminValidationIssue.Field.POLICY_ENTRY,
                        AdminValidationIssue.Code.REQUIRED);
                continue;
            }
            if (rule.travel() && normalized.indexOf(':') < 0) {
                normalized = "solvezo:" + normalized;
            }
            // A string for which m_135820_ returns null is reported as INVALID_FORMAT and skipped.
            ResourceLocation id = ResourceLocation.m_135820_(normalized);
            if (id == null) {
                add(issues, AdminValidationIssue.Field.POLICY_ENTRY,
                        AdminValidationIssue.Code.INVALID_FORMAT);
                continue;
            }
            // Length and duplicates are judged on the canonical string. For travel, "alpha" and
            // "solvezo:alpha" therefore count as the same entry.
            String value = id.toString();
            if (value.length() > 128) {
                add(issues, AdminValidationIssue.Field.POLICY_ENTRY,
                        AdminValidationIssue.Code.TOO_LONG);
                continue;
            }
            if (!seen.add(value)) {
                add(issues, AdminValidationIssue.Field.POLICY_ENTRY,
                        AdminValidationIssue.Code.DUPLICATE);
                continue;
            }
            // Inventory entries must be keys of the Forge item registry. A registry that throws,
            // for example because it isn't ready, is treated the same as an unknown item.
            if (rule.inventory()) {
                try {
                    if (!ForgeRegistries.ITEMS.containsKey(id)) {
                        add(issues, AdminValidationIssue.Field.POLICY_ENTRY,
                                AdminValidationIssue.Code.UNKNOWN_REFERENCE);
                        continue;
                    }
                } catch (RuntimeException registryNotReady) {
                    add(issues, AdminValidationIssue.Field.POLICY_ENTRY,
                            AdminValidationIssue.Code.UNKNOWN_REFERENCE);
                    continue;
                }
            } else if ("solvezo".equals(id.m_135827_())
                    && findExact(WdlConfigManager.getDimensions(), id.m_135815_()) == null) {
                add(issues, AdminValidationIssue.Field.POLICY_ENTRY,
                        AdminValidationIssue.Code.UNKNOWN_REFERENCE);
                continue;
            }
            canonical.add(value);
        }
        return new PolicyValidation(new DimensionPolicyRuleEditableDto(mode, canonical),
                bounded(issues));
    }

    /**
     * Flags policies that can lock players in or out. Inventory: BLOCK_ALL, or WHITELIST with no
     * entries. Travel: WHITELIST with no entries; for TRAVEL_EXPORT also a WHITELIST lacking
     * minecraft:overworld or a BLACKLIST containing it. Example: export WHITELIST [solvezo:alpha]
     * needs confirmation, while import WHITELIST [solvezo:alpha] does not. The comparison is
     * exact, which works because entries are already canonical.
     */
    private static boolean policyConfirmationRequired(
            AdminPolicyRule rule,
            DimensionPolicyRuleEditableDto policy
    ) {
        if (rule.inventory()) {
            if ("BLOCK_ALL".equals(policy.mode())) return true;
            return "WHITELIST".equals(policy.mode()) && policy.entries().isEmpty();
        }
        if ("WHITELIST".equals(policy.mode()) && policy.entries().isEmpty()) return true;
        if (rule == AdminPolicyRule.TRAVEL_EXPORT) {
            boolean hasOverworld = policy.entries().contains("minecraft:overworld");
            if ("WHITELIST".equals(policy.mode()) && !hasOverworld) return true;
            if ("BLACKLIST".equals(policy.mode()) && hasOverworld) return true;
        }
        return false;
    }

    /**
     * Succeeds only if the candidate adds no structural or warning fingerprint beyond those
     * already present (removing some is fine), keeps the same number of definitions, turns the
     * target into exactly withPolicyMutation's result, and leaves every other definition equal.
     * Because findExact returns null for duplicated ids, a duplicate in the candidate fails the
     * proof.
     */
    private static boolean provePolicyCandidate(
            AdminPolicyRule rule,
            DimensionPolicyRuleEditableDto dto,
            WdlDimensionConfigParser.ParseResult current,
            WdlDimensionConfigParser.ParseResult candidate,
            DimensionDefinition currentTarget
    ) {
        if (hasNewFingerprints(current.structuralIssueFingerprints(),
                candidate.structuralIssueFingerprints())
                || hasNewFingerprints(current.warningFingerprints(),
                candidate.warningFingerprints())
                || candidate.definitions().size() != current.definitions().size()) {
            return false;
        }
        DimensionDefinition expected = withPolicyMutation(currentTarget, rule, dto);
        DimensionDefinition candidateTarget = findExact(candidate.definitions(),
                currentTarget.id());
        if (!expected.equals(candidateTarget)) return false;
        for (DimensionDefinition before : current.definitions()) {
            if (before.id().equals(currentTarget.id())) continue;
            if (!before.equals(findExact(candidate.definitions(), before.id()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null inventory or travel policy is first replaced by allowAll, then the one chosen rule is
     * swapped and the opposite rule kept. A dimension without a travel policy that gains a
     * TRAVEL_IMPORT rule therefore expects an allowAll export rule, and the proof passes only if
     * the parser produces the same records for the edited TOML.
     */
    private static DimensionDefinition withPolicyMutation(
            DimensionDefinition current,
            AdminPolicyRule rule,
            DimensionPolicyRuleEditableDto dto
    ) {
        InventoryPolicyDefinition inventory = current.inventory() == null
                ? InventoryPolicyDefinition.allowAll() : current.inventory();
        TravelPolicyDefinition travel = current.travel() == null
                ? TravelPolicyDefinition.allowAll() : current.travel();
        if (rule == AdminPolicyRule.INVENTORY_IMPORT) {
            inventory = new InventoryPolicyDefinition(
                    new InventoryRuleDefinition(dto.mode(), dto.entries()),
                    inventory.exportRule());
        } else if (rule == AdminPolicyRule.INVENTORY_EXPORT) {
            inventory = new InventoryPolicyDefinition(
                    inventory.importRule(),
                    new InventoryRuleDefinition(dto.mode(), dto.entries()));
        } else if (rule == AdminPolicyRule.TRAVEL_IMPORT) {
            travel = new TravelPolicyDefinition(
                    new TravelRuleDefinition(dto.mode(), dto.entries()),
                    travel.exportRule());
        } else if (rule == AdminPolicyRule.TRAVEL_EXPORT) {
            travel = new TravelPolicyDefinition(
                    travel.importRule(),
                    new TravelRuleDefinition(dto.mode(), dto.entries()));
        }
        return new DimensionDefinition(
                current.id(), current.displayName(), current.enabled(), current.folder(),
                current.rarity(), current.weightOverride(), current.destination(),
                current.respawn(), current.environment(), current.timeLimit(),
                current.runtime(), current.bed(), current.returnScroll(),
                current.anchor(), inventory, travel, current.returnGate());
    }

    /**
     * Pairs the canonical policy with its issues; the policy is only used when the issue list is
     * empty.
     */
    private record PolicyValidation(
            DimensionPolicyRuleEditableDto policy,
            List<AdminValidationIssue> issues
    ) {
    }

    /**
     * Checks the request shape without touching disk. For CREATE, targetId must be empty and the
     * new id and folder are checked in full. For UPDATE, targetId, the DTO id and the loaded
     * target's id must all match, and the folder must equal the loaded one, because id and folder
     * can't be changed by an update. The remaining fields are checked for both.
     */
    private static List<AdminValidationIssue> validateRequest(
            AdminMutationOperation operation,
            WorkbenchDimensionMutationRequest request,
            DimensionDefinition currentTarget
    ) {
        DimensionEditableDto dto = request.dimension();
        List<AdminValidationIssue> issues = new ArrayList<>();
        if (operation == AdminMutationOperation.CREATE) {
            if (!request.targetId().isEmpty()) {
                add(issues, AdminValidationIssue.Field.ID, AdminValidationIssue.Code.INVALID_FORMAT);
            }
            validateId(dto.id(), issues);
            validateFolder(dto.folder(), issues);
        } else if (request.targetId().isEmpty() || currentTarget == null) {
            add(issues, AdminValidationIssue.Field.ID, AdminValidationIssue.Code.REQUIRED);
        } else {
            if (!request.targetId().equals(dto.id()) || !currentTarget.id().equals(dto.id())) {
                add(issues, AdminValidationIssue.Field.ID, AdminValidationIssue.Code.IMMUTABLE_CHANGED);
            }
            if (!currentTarget.folder().equals(dto.folder())) {
                add(issues, AdminValidationIssue.Field.FOLDER, AdminValidationIssue.Code.IMMUTABLE_CHANGED);
            }
        }
        validateDisplayName(dto.displayName(), issues);
        if (!RARITIES.contains(dto.rarity())) add(issues, AdminValidationIssue.Field.RARITY, AdminValidationIssue.Code.INVALID_FORMAT);
        // Weight and the return-scroll cost are optional; a negative number is rejected only when
        // the matching has-flag is set.
        if (dto.hasWeight() && dto.weight() < 0) add(issues, AdminValidationIssue.Field.WEIGHT, AdminValidationIssue.Code.OUT_OF_RANGE);
        if (dto.resetDelaySeconds() < 0) add(issues, AdminValidationIssue.Field.RESET_DELAY_SECONDS, AdminValidationIssue.Code.OUT_OF_RANGE);
        DimensionDestinationEditableDto destination = dto.destination();
        if (!Float.isFinite(destination.fallbackYaw())) add(issues, AdminValidationIssue.Field.DESTINATION_YAW, AdminValidationIssue.Code.INVALID_FORMAT);
        if (!Float.isFinite(destination.fallbackPitch())) add(issues, AdminValidationIssue.Field.DESTINATION_PITCH, AdminValidationIssue.Code.INVALID_FORMAT);
        DimensionPlayerPolicyEditableDto player = dto.player();
        if (!RESPAWN_MODES.contains(player.respawnMode())) add(issues, AdminValidationIssue.Field.RESPAWN_MODE, AdminValidationIssue.Code.INVALID_FORMAT);
        if (player.hasReturnScrollXpLevelCost() && player.returnScrollXpLevelCost() < 0) {
            add(issues, AdminValidationIssue.Field.RETURN_SCROLL_XP, AdminValidationIssue.Code.OUT_OF_RANGE);
        }
        DimensionEnvironmentEditableDto environment = dto.environment();
        if (!GAME_MODES.contains(environment.gameMode())) add(issues, AdminValidationIssue.Field.GAME_MODE, AdminValidationIssue.Code.INVALID_FORMAT);
        // The fixed time must fall in 0 to 23999 inclusive; 24000 is OUT_OF_RANGE.
        if (environment.hasFixedTime() && (environment.fixedTime() < 0 || environment.fixedTime() > 23_999)) {
            add(issues, AdminValidationIssue.Field.FIXED_TIME, AdminValidationIssue.Code.OUT_OF_RANGE);
        }
        if (!DIFFICULTIES.contains(environment.difficulty())) add(issues, AdminValidationIssue.Field.DIFFICULTY, AdminValidationIssue.Code.INVALID_FORMAT);
        DimensionTimeLimitEditableDto timeLimit = dto.timeLimit();
        // Example: NONE with value 5 gives SEMANTIC_MISMATCH, while MINUTES with 0 gives
        // OUT_OF_RANGE. The exit is checked on its own afterwards, so NONE with an unknown exit
        // reports both a value issue and an exit issue.
        if (!TIME_UNITS.contains(timeLimit.durationUnit())) {
            add(issues, AdminValidationIssue.Field.TIME_LIMIT_UNIT, AdminValidationIssue.Code.INVALID_FORMAT);
        } else if ("NONE".equals(timeLimit.durationUnit())) {
            if (timeLimit.durationValue() != 0 || !"PREVIOUS".equals(timeLimit.exitDestination())) {
                add(issues, AdminValidationIssue.Field.TIME_LIMIT_VALUE, AdminValidationIssue.Code.SEMANTIC_MISMATCH);
            }
        } else if (timeLimit.durationValue() < 1) {
            add(issues, AdminValidationIssue.Field.TIME_LIMIT_VALUE, AdminValidationIssue.Code.OUT_OF_RANGE);
        }
        if (!TIME_EXITS.contains(timeLimit.exitDestination())) add(issues, AdminValidationIssue.Field.TIME_LIMIT_EXIT, AdminValidationIssue.Code.INVALID_FORMAT);
        return bounded(issues);
    }

    /**
     * The id must be 1 to 128 chars, with no surrounding whitespace and no colon. With the
     * solvezo: prefix it must survive m_135820_ unchanged, and the parsed parts must
     * give back that prefix and exactly id. Checks stop at the first failure.
     */
    private static void validateId(String id, List<AdminValidationIssue> issues) {
        if (id == null || id.isEmpty()) {
            add(issues, AdminValidationIssue.Field.ID, AdminValidationIssue.Code.REQUIRED);
            return;
        }
        if (id.length() > 128) {
            add(issues, AdminValidationIssue.Field.ID, AdminValidationIssue.Code.TOO_LONG);
            return;
        }
        if (!id.equals(id.trim()) || id.indexOf(':') >= 0) {
            add(issues, AdminValidationIssue.Field.ID, AdminValidationIssue.Code.INVALID_FORMAT);
            return;
        }
        ResourceLocation parsed = ResourceLocation.m_135820_("solvezo:" + id);
        if (parsed == null || !"solvezo".equals(parsed.m_135827_()) || !id.equals(parsed.m_135815_())) {
            add(issues, AdminValidationIssue.Field.ID, AdminValidationIssue.Code.INVALID_FORMAT);
        }
    }

    /**
     * A null name counts as empty, which passes. More than 256 chars is TOO_LONG; otherwise the
     * first ISO control character (newline, tab and so on) gives INVALID_FORMAT.
     */
    private static void validateDisplayName(String value, List<AdminValidationIssue> issues) {
        String text = value == null ? "" : value;
        if (text.length() > 256) {
            add(issues, AdminValidationIssue.Field.DISPLAY_NAME, AdminValidationIssue.Code.TOO_LONG);
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isISOControl(text.charAt(i))) {
                add(issues, AdminValidationIssue.Field.DISPLAY_NAME, AdminValidationIssue.Code.INVALID_FORMAT);
                return;
            }
        }
    }

    /**
     * Checks run from cheap to costly and stop at the first failure: presence and length, then
     * characters, then segments, then resolution under the dimension root, then symlinks on
     * existing components. Examples: "a//b" and "./a" are INVALID_FORMAT, "a/../b" is PATH_ESCAPE,
     * and "worlds/alpha" passes if no existing part is a symbolic link.
     */
    private static void validateFolder(String folder, List<AdminValidationIssue> issues) {
        if (folder == null || folder.isEmpty()) {
            add(issues, AdminValidationIssue.Field.FOLDER, AdminValidationIssue.Code.REQUIRED);
            return;
        }
        if (folder.length() > 512) {
            add(issues, AdminValidationIssue.Field.FOLDER, AdminValidationIssue.Code.TOO_LONG);
            return;
        }
        if (!folder.equals(folder.trim()) || folder.startsWith("/") || folder.endsWith("/")
                || folder.indexOf('\\') >= 0 || folder.indexOf(':') >= 0 || containsControl(folder)) {
            add(issues, AdminValidationIssue.Field.FOLDER, AdminValidationIssue.Code.INVALID_FORMAT);
            return;
        }
        // The -1 limit keeps empty segments, so doubled slashes are caught here rather than
        // collapsed.
        String[] segments = folder.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                add(issues, AdminValidationIssue.Field.FOLDER,
                        "..".equals(segment) ? AdminValidationIssue.Code.PATH_ESCAPE
                                : AdminValidationIssue.Code.INVALID_FORMAT);
                return;
            }
        }
        // Path.of can reject names the platform does not allow; that runtime exception becomes
        // INVALID_FORMAT instead of escaping.
        Path root = WdlConfigManager.getDimensionRoot().toAbsolutePath().normalize();
        Path relative;
        try {
            relative = Path.of(folder);
        } catch (RuntimeException invalidPath) {
            add(issues, AdminValidationIssue.Field.FOLDER, AdminValidationIssue.Code.INVALID_FORMAT);
            return;
        }
        // The absolute and prefix checks back up the string rules above, comparing against the
        // normalized absolute root.
        if (relative.isAbsolute()) {
            add(issues, AdminValidationIssue.Field.FOLDER, AdminValidationIssue.Code.PATH_ESCAPE);
            return;
        }
        Path resolved = root.resolve(relative).normalize();
        if (!resolved.startsWith(root)) {
            add(issues, AdminValidationIssue.Field.FOLDER, AdminValidationIssue.Code.PATH_ESCAPE);
            return;
        }
        // The root itself and each existing component are checked without following links;
        // components that don't exist yet are fine. A SecurityException while checking is treated
        // as a symlink refusal.
        try {
            if (Files.exists(root, LinkOption.NOFOLLOW_LINKS)
                    && Files.isSymbolicLink(root)) {
                add(issues, AdminValidationIssue.Field.FOLDER, AdminValidationIssue.Code.PATH_SYMLINK);
                return;
            }
            Path current = root;
            for (Path part : relative) {
                current = current.resolve(part);
                if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
                        && Files.isSymbolicLink(current)) {
                    add(issues, AdminValidationIssue.Field.FOLDER, AdminValidationIssue.Code.PATH_SYMLINK);
                    return;
                }
            }
        } catch (SecurityException denied) {
            add(issues, AdminValidationIssue.Field.FOLDER, AdminValidationIssue.Code.PATH_SYMLINK);
        }
    }

    /**
     * Proves the candidate parse differs from the current one only as requested, with no new
     * fingerprints in either list. UPDATE expects the same count and the target rebuilt by
     * withEditableMutation. CREATE expects exactly one more definition, an id absent before, a new
     * entry matching every editable field, and all old entries unchanged.
     */
    private static boolean proveCandidate(
            AdminMutationOperation operation,
            DimensionEditableDto dto,
            WdlDimensionConfigParser.ParseResult current,
            WdlDimensionConfigParser.ParseResult candidate,
            DimensionDefinition currentTarget
    ) {
        if (hasNewFingerprints(current.structuralIssueFingerprints(), candidate.structuralIssueFingerprints())) return false;
        if (hasNewFingerprints(current.warningFingerprints(), candidate.warningFingerprints())) return false;
        if (operation == AdminMutationOperation.UPDATE) {
            if (currentTarget == null
                    || candidate.definitions().size() != current.definitions().size()) return false;
            DimensionDefinition expected = withEditableMutation(currentTarget, dto);
            DimensionDefinition candidateTarget = findExact(candidate.definitions(), currentTarget.id());
            if (!expected.equals(candidateTarget)) return false;
            for (DimensionDefinition before : current.definitions()) {
                if (before.id().equals(currentTarget.id())) continue;
                DimensionDefinition after = findExact(candidate.definitions(), before.id());
                if (!before.equals(after)) return false;
            }
            return true;
        }
        if (candidate.definitions().size() != current.definitions().size() + 1) return false;
        if (findExact(current.definitions(), dto.id()) != null) return false;
        DimensionDefinition created = findExact(candidate.definitions(), dto.id());
        if (created == null || !matchesEditable(created, dto)) return false;
        for (DimensionDefinition before : current.definitions()) {
            DimensionDefinition after = findExact(candidate.definitions(), before.id());
            if (!before.equals(after)) return false;
        }
        return true;
    }

    /**
     * Id and folder come from the existing definition because validateRequest forbids changing
     * them; inventory, travel and return gate are kept because this request can't edit them. Every
     * other field is rebuilt from the DTO, with absent weight and XP cost becoming null.
     */
    private static DimensionDefinition withEditableMutation(
            DimensionDefinition current,
            DimensionEditableDto dto
    ) {
        return new DimensionDefinition(
                current.id(),
                dto.displayName(),
                dto.enabled(),
                current.folder(),
                dto.rarity(),
                dto.hasWeight() ? dto.weight() : null,
                destinationFromDto(dto.destination()),
                new RespawnDefinition(dto.player().respawnMode()),
                environmentFromDto(dto.environment()),
                timeLimitFromDto(dto.timeLimit()),
                new DimensionRuntimeDefinition(dto.keepLoaded(),
                        dto.resetOnEmpty(), dto.resetDelaySeconds()),
                new BedRespawnDefinition(dto.player().allowBedRespawn()),
                new ReturnScrollDefinition(dto.player().returnScrollEnabled(),
                        dto.player().hasReturnScrollXpLevelCost()
                                ? dto.player().returnScrollXpLevelCost() : null),
                new AnchorPolicyDefinition(dto.player().anchorEnabled()),
                current.inventory(), current.travel(), current.returnGate());
    }

    /**
     * Used for CREATE, where only the DTO's fields are compared; inventory, travel and return gate
     * are left to whatever the parser produced for the new entry. A null runtime makes the match
     * fail.
     */
    private static boolean matchesEditable(DimensionDefinition definition, DimensionEditableDto dto) {
        if (!definition.id().equals(dto.id())
                || !definition.displayName().equals(dto.displayName())
                || definition.enabled() != dto.enabled()
                || !definition.folder().equals(dto.folder())
                || !definition.rarity().equals(dto.rarity())
                || !Objects.equals(definition.weightOverride(),
                dto.hasWeight() ? dto.weight() : null)) {
            return false;
        }
        var runtime = definition.runtime();
        return runtime != null
                && runtime.keepLoaded() == dto.keepLoaded()
                && runtime.resetOnEmpty() == dto.resetOnEmpty()
                && runtime.resetDelaySeconds() == dto.resetDelaySeconds()
                && Objects.equals(definition.destination(), destinationFromDto(dto.destination()))
                && Objects.equals(definition.respawn(), new RespawnDefinition(dto.player().respawnMode()))
                && Objects.equals(definition.environment(), environmentFromDto(dto.environment()))
                && Objects.equals(definition.timeLimit(), timeLimitFromDto(dto.timeLimit()))
                && Objects.equals(definition.bed(), new BedRespawnDefinition(dto.player().allowBedRespawn()))
                && Objects.equals(definition.returnScroll(), new ReturnScrollDefinition(
                dto.player().returnScrollEnabled(),
                dto.player().hasReturnScrollXpLevelCost() ? dto.player().returnScrollXpLevelCost() : null))
                && Objects.equals(definition.anchor(), new AnchorPolicyDefinition(dto.player().anchorEnabled()));
    }

    private static DestinationDefinition destinationFromDto(DimensionDestinationEditableDto dto) {
        return new DestinationDefinition(dto.preferAnchor(), dto.preferWorldSpawn(), dto.fallbackX(),
                dto.fallbackY(), dto.fallbackZ(), dto.fallbackYaw(), dto.fallbackPitch());
    }

    private static DimensionEnvironmentDefinition environmentFromDto(DimensionEnvironmentEditableDto dto) {
        // valueOf throws IllegalArgumentException for a name missing from the enum; it runs only
        // after validateRequest, and inside mutate such an exception ends as INTERNAL_ERROR.
        return new DimensionEnvironmentDefinition(
                DimensionEnvironmentDefinition.GameModePolicy.valueOf(dto.gameMode()),
                dto.hasFixedTime() ? dto.fixedTime() : null,
                DimensionEnvironmentDefinition.DifficultyPolicy.valueOf(dto.difficulty()));
    }

    private static DimensionTimeLimitDefinition timeLimitFromDto(DimensionTimeLimitEditableDto dto) {
        // NONE maps to disabled() regardless of the value, which validation already requires to be
        // 0.
        if ("NONE".equals(dto.durationUnit())) return DimensionTimeLimitDefinition.disabled();
        return new DimensionTimeLimitDefinition(
                DimensionTimeLimitDefinition.DurationUnit.valueOf(dto.durationUnit()),
                dto.durationValue(),
                DimensionTimeLimitDefinition.ExitDestination.valueOf(dto.exitDestination()));
    }

    /**
     * Returns the definition only when exactly one has the id. Example: ids [a, b, a] looked up
     * with "a" give null, the same as a missing id.
     */
    private static DimensionDefinition findExact(List<DimensionDefinition> definitions, String id) {
        DimensionDefinition found = null;
        for (DimensionDefinition definition : definitions) {
            if (definition.id().equals(id)) {
                if (found != null) return null;
                found = definition;
            }
        }
        return found;
    }

    /**
     * True when after is not contained in before as a multiset. Example: before [x, x, y] and
     * after [x, y] gives false, while after [x, x, x] gives true because the third x finds no
     * count left.
     */
    private static boolean hasNewFingerprints(List<String> before, List<String> after) {
        Map<String, Integer> counts = counts(before);
        for (String fingerprint : after) {
            int available = counts.getOrDefault(fingerprint, 0);
            if (available <= 0) return true;
            counts.put(fingerprint, available - 1);
        }
        return false;
    }

    /**
     * Order-insensitive equality that still counts repeats: [x, y, x] equals [x, x, y] but not [x,
     * y].
     */
    private static boolean sameFingerprintMultiset(List<String> left, List<String> right) {
        return counts(left).equals(counts(right));
    }

    private static Map<String, Integer> counts(List<String> values) {
        Map<String, Integer> out = new HashMap<>();
        for (String value : values) out.merge(value, 1, Integer::sum);
        return out;
    }

    private static boolean containsControl(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) return true;
        }
        return false;
    }

    /**
     * Skips an issue already present and stops adding after 16, so a request with many bad entries
     * reports each distinct field and code pair once.
     */
    private static void add(List<AdminValidationIssue> issues,
                            AdminValidationIssue.Field field,
                            AdminValidationIssue.Code code) {
        AdminValidationIssue issue = new AdminValidationIssue(field, code);
        if (!issues.contains(issue) && issues.size() < 16) {
            issues.add(issue);
        }
    }

    /**
     * Trims any list longer than 16 and returns an unmodifiable copy.
     */
    private static List<AdminValidationIssue> bounded(List<AdminValidationIssue> issues) {
        return issues.size() <= 16
                ? List.copyOf(issues)
                : List.copyOf(issues.subList(0, 16));
    }

    /**
     * Reports DUPLICATE_ID together with an ID/DUPLICATE issue so the client can mark the id
     * field.
     */
    private static WorkbenchMutationResult duplicateId(int containerId,
                                                      AdminMutationOperation operation,
                                                      String targetId) {
        return result(containerId, operation, AdminMutationResultCode.DUPLICATE_ID,
                targetId, "", 0, List.of(new AdminValidationIssue(
                        AdminValidationIssue.Field.ID, AdminValidationIssue.Code.DUPLICATE)));
    }

    /**
     * Every disagreement among the disk tree, the edit and the proof is reported this one way, as
     * a VALIDATION_ERROR with a single GENERAL/SEMANTIC_MISMATCH issue.
     */
    private static WorkbenchMutationResult semanticFailure(int containerId,
                                                          AdminMutationOperation operation,
                                                          String targetId) {
        return result(containerId, operation, AdminMutationResultCode.VALIDATION_ERROR,
                targetId, "", 0, List.of(new AdminValidationIssue(
                        AdminValidationIssue.Field.GENERAL,
                        AdminValidationIssue.Code.SEMANTIC_MISMATCH)));
    }

    private static WorkbenchMutationResult result(int containerId,
                                                  AdminMutationOperation operation,
                                                  AdminMutationResultCode code,
                                                  String targetId,
                                                  String newRevision,
                                                  int targetPageIndex,
                                                  List<AdminValidationIssue> issues) {
        return new WorkbenchMutationResult(containerId, operation, code, targetId,
                newRevision, targetPageIndex, issues);
    }

    /**
     * Reads the three files in the order computeFromBytes takes them; a missing or unreadable file
     * throws IOException, which before the commit becomes IO_PREPARE_FAILED.
     */
    private static ConfigBytes readConfigBytes(Path configDir) throws IOException {
        return new ConfigBytes(
                Files.readAllBytes(configDir.resolve("common.toml")),
                Files.readAllBytes(configDir.resolve("dimensions.toml")),
                Files.readAllBytes(configDir.resolve("gates.toml")));
    }

    /**
     * Null is ignored and delete errors are swallowed, so cleanup never replaces the result the
     * caller is about to return.
     */
    private static void deleteBestEffort(Path path) {
        if (path == null) return;
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * Holds one read of the three config files, so the base revision check and the expected
     * revision share the same common and gates bytes.
     */
    private record ConfigBytes(byte[] common, byte[] dimensions, byte[] gates) {
    }
}
