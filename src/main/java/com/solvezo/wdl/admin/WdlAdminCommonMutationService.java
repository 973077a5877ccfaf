/*
 * Applies a workbench request to change settings in common.toml, accepting a write only after a
 * long chain of checks. mutate first rejects the request on authorization, menu, recovery,
 * rate-limit, pending-delete and revision grounds, then snapshots common.toml, dimensions.toml and
 * gates.toml. It writes an edited candidate to a temp file, re-parses and validates it, and uses
 * crossProof to prove gates and dimensions resolve the same except where they inherit changed
 * defaults. hazards decides whether the sender must acknowledge risk; then a backup is taken, the
 * checks are repeated, and the temp file replaces common.toml. After the move, disk and reloaded
 * state are compared with the candidate, and any mismatch or exception enters
 * WdlAdminRecoveryState.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.admin.dto.CommonSettingsDto;
import com.solvezo.wdl.config.DimensionDefinition;
import com.solvezo.wdl.config.GateDefinition;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.config.WdlDimensionConfigParser;
import com.solvezo.wdl.gate.GateRuntimeManager;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;
import com.solvezo.wdl.network.WorkbenchCommonMutationRequest;
import com.solvezo.wdl.network.WorkbenchCommonMutationResult;
import com.solvezo.wdl.saved.PlayerGateTravelHistorySavedData;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.reset.RuntimeResetManager;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/** Server-side handler for Common settings mutations requested from the workbench. */
public final class WdlAdminCommonMutationService {
    /**
     * Holds no state; every entry point is static.
     */
    private WdlAdminCommonMutationService() {}

    /**
     * Synchronized on the class, so two Common mutations never interleave their read, validate,
     * move and reload steps. Each refusal, failure or success ends in a
     * WorkbenchCommonMutationResult that echoes the request's container id and section. Nothing
     * the request can contain is thrown back to the caller.
     */
    public static synchronized WorkbenchCommonMutationResult mutate(ServerPlayer sender,
            WorkbenchCommonMutationRequest request) {
        // A null request or section still needs a section for the reply, so GENERAL is used.
        AdminCommonSection section = request == null || request.section() == null
                ? AdminCommonSection.GENERAL : request.section();
        // Authorization is checked before anything in the request is trusted; with a null request
        // the reply carries container id 0.
        if (sender == null || !WdlAdminAuthorization.canUse(sender)) {
            // m_6915_ is called only when the sender's f_36096_ is a WdlWorkbenchMenu.
            if (sender != null && sender.f_36096_ instanceof WdlWorkbenchMenu) sender.m_6915_();
            return result(request == null ? 0 : request.containerId(), section,
                    AdminMutationResultCode.UNAUTHORIZED, "", 0, List.of());
        }
        // The open menu must be a WdlWorkbenchMenu whose f_38840_ equals the request's container
        // id and whose m_6875_ accepts the sender; any mismatch answers MENU_INVALID.
        if (request == null || !(sender.f_36096_ instanceof WdlWorkbenchMenu menu)
                || menu.f_38840_ != request.containerId() || !menu.m_6875_(sender)) {
            if (sender.f_36096_ instanceof WdlWorkbenchMenu) sender.m_6915_();
            return result(request == null ? 0 : request.containerId(), section,
                    AdminMutationResultCode.MENU_INVALID, "", 0, List.of());
        }
        // While recovery is required, the method returns before any file is read or written.
        if (WdlAdminRecoveryState.isRecoveryRequired()) {
            return result(request.containerId(), section, AdminMutationResultCode.RECOVERY_REQUIRED, "", 0, List.of());
        }
        // Only requests that passed the authorization, menu and recovery checks reach the limiter,
        // so rejected requests of those kinds use up no slot.
        if (!WdlAdminMutationLimiter.tryAcquire(sender)) {
            return result(request.containerId(), section, AdminMutationResultCode.RATE_LIMITED, "", 0, List.of());
        }
        // A pending dimension delete recorded for the sender's server blocks every Common mutation
        // until that record is gone.
        if (WdlPendingDimensionDeleteStore.exists(sender.m_284548_().m_7654_())) {
            return result(request.containerId(), section, AdminMutationResultCode.PENDING_DELETE_LOCKED, "", 0, List.of());
        }
        // The request must carry a settings DTO, its section must accept the changed mask, and its
        // present mask may set no bit outside AdminCommonField.ALL_MASK; a single stray bit makes
        // the request INVALID_OPERATION.
        if (request.requested() == null || !section.accepts(request.changedMask())
                || (request.requested().presentMask() & ~AdminCommonField.ALL_MASK) != 0) {
            return result(request.containerId(), section, AdminMutationResultCode.INVALID_OPERATION, "", 0, List.of());
        }
        // safe turns a null base into the empty string, so isValidRevision decides the outcome
        // instead of a null check.
        String sentBase = safe(request.baseRevision());
        String loadedRevision = safe(WdlConfigManager.getLoadedConfigRevision());
        // The revision of the files on disk, with an empty Optional mapped to the empty string.
        String firstDiskRevision = WdlConfigRevision.computeCurrent().orElse("");
        // If any of the three revisions is not valid, the reply is REVISION_UNAVAILABLE rather
        // than STALE_CONFIG, because there is no sound value to compare.
        if (!WdlConfigRevision.isValidRevision(sentBase) || !WdlConfigRevision.isValidRevision(loadedRevision)
                || !WdlConfigRevision.isValidRevision(firstDiskRevision)) {
            return result(request.containerId(), section, AdminMutationResultCode.REVISION_UNAVAILABLE, "", 0, List.of());
        }
        // The client's base, the revision the config manager has loaded, and the current disk
        // revision must all be equal; a file edited on disk but not yet reloaded fails here as
        // STALE_CONFIG.
        if (!sentBase.equals(loadedRevision) || !sentBase.equals(firstDiskRevision)) {
            return result(request.containerId(), section, AdminMutationResultCode.STALE_CONFIG, "", 0, List.of());
        }

        // All three files are resolved in the same config directory; only common.toml is
        // rewritten, while the other two are read for revision hashing and cross-checks.
        Path configDir = WdlConfigManager.getConfigDir();
        Path commonPath = configDir.resolve("common.toml");
        Path dimensionsPath = configDir.resolve("dimensions.toml");
        Path gatesPath = configDir.resolve("gates.toml");
        // preparedTemp is deleted in the finally block, expectedRevision is the revision the disk
        // must show after the move, and committed tells the catch blocks whether recovery must be
        // entered.
        Path preparedTemp = null;
        String expectedRevision = "";
        boolean committed = false;
        try {
            // These byte snapshots feed both revision hashing and the byte equality test against
            // the candidate.
            byte[] oldCommonBytes = Files.readAllBytes(commonPath);
            byte[] dimensionsBytes = Files.readAllBytes(dimensionsPath);
            byte[] gatesBytes = Files.readAllBytes(gatesPath);
            // Hashing the just-read bytes catches a change made between computeCurrent above and
            // these reads.
            String bytesRevision = WdlConfigRevision.computeFromBytes(oldCommonBytes, dimensionsBytes, gatesBytes).orElse("");
            if (!sentBase.equals(bytesRevision)) {
                return result(request.containerId(), section, AdminMutationResultCode.STALE_CONFIG, "", 0, List.of());
            }
            WdlAdminCommonConfigParser.ParseResult currentResult;
            // Any runtime failure while loading or parsing the current common.toml becomes a
            // GENERAL SEMANTIC_MISMATCH validation error instead of an internal error.
            try (CommentedFileConfig source = CommentedFileConfig.builder(commonPath).sync().build()) {
                source.load();
                currentResult = WdlAdminCommonConfigParser.parse(source);
            } catch (RuntimeException ex) {
                return validation(request, AdminCommonValidationIssue.Field.GENERAL, AdminCommonValidationIssue.Code.SEMANTIC_MISMATCH);
            }
            // A parse that finished but marks its source invalid is refused the same way, since
            // edits would be applied on top of an unreliable document.
            if (!currentResult.sourceValid()) {
                return validation(request, AdminCommonValidationIssue.Field.GENERAL, AdminCommonValidationIssue.Code.SEMANTIC_MISMATCH);
            }
            // Only fields that are both in the changed mask and present in the request are
            // normalized and range-checked.
            Validation normalized = normalizeAndValidateChanged(request, currentResult.settings());
            if (!normalized.issues.isEmpty()) {
                return result(request.containerId(), section, AdminMutationResultCode.VALIDATION_ERROR, "", 0, normalized.issues);
            }
            // The editor writes a candidate copy next to common.toml with only the masked fields
            // changed; a WdlLosslessTomlException from it lands in the
            // DOCUMENT_FIDELITY_UNSUPPORTED catch.
            preparedTemp = WdlCommonTomlEditor.writeCandidateTemp(commonPath, request.changedMask(), normalized.requested);
            byte[] candidateBytes = Files.readAllBytes(preparedTemp);
            // A byte-identical candidate is a no-op: it returns SUCCESS with the unchanged base
            // revision and impact 0, without backup or reload, and finally removes the temp file.
            if (Arrays.equals(candidateBytes, oldCommonBytes)) {
                return result(request.containerId(), section, AdminMutationResultCode.SUCCESS, sentBase, 0, List.of());
            }
            WdlAdminCommonConfigParser.ParseResult candidateResult;
            // The candidate is re-parsed from the temp file, so later checks see exactly what
            // would be written, not the request DTO. A runtime failure here reaches the outer
            // RuntimeException catch.
            try (CommentedFileConfig candidate = CommentedFileConfig.builder(preparedTemp).sync().build()) {
                candidate.load();
                candidateResult = WdlAdminCommonConfigParser.parse(candidate);
            }
            if (!candidateResult.sourceValid()) {
                return validation(request, AdminCommonValidationIssue.Field.GENERAL, AdminCommonValidationIssue.Code.SEMANTIC_MISMATCH);
            }
            // Cross-field rules are checked against the full candidate, including fields the
            // request did not touch.
            List<AdminCommonValidationIssue> semanticIssues =
                    validateCandidate(candidateResult.settings(), request.changedMask());
            if (!semanticIssues.isEmpty()) {
                return result(request.containerId(), section, AdminMutationResultCode.VALIDATION_ERROR, "", 0, semanticIssues);
            }
            MinecraftServer server = sender.m_20194_();
            // Proves that gates.toml and dimensions.toml, re-resolved with the candidate's
            // defaults, differ from the current resolution only in inherited values.
            CrossProof firstProof = crossProof(server, gatesPath, dimensionsPath, currentResult.settings(),
                    candidateResult.settings(), request.changedMask());
            if (firstProof.issue != null) {
                return result(request.containerId(), section, AdminMutationResultCode.VALIDATION_ERROR, "", 0,
                        List.of(firstProof.issue));
            }
            // A changed gate with a pending activation makes the change conflict with runtime
            // state, and nothing is written.
            if (firstProof.runtimeConflict) {
                return result(request.containerId(), section, AdminMutationResultCode.RUNTIME_CONFLICT, "", 0, List.of());
            }
            // A root-folder change is refused while any external dimension work is loaded, staged,
            // queued or reserved.
            boolean rootChanged = rootChanged(currentResult.settings(), candidateResult.settings(), request.changedMask());
            if (rootChanged && !rootRuntimeQuiescent(server)) {
                return result(request.containerId(), section, AdminMutationResultCode.RUNTIME_CONFLICT, "", 0, List.of());
            }
            Hazard firstHazard = hazards(server, currentResult, candidateResult, request.changedMask(),
                    firstProof, rootChanged);
            // Risky changes need request.riskAcknowledged(); without it, the client gets
            // CONFIRMATION_REQUIRED and can resend with the flag set.
            if (firstHazard.confirmationRequired && !request.riskAcknowledged()) {
                return result(request.containerId(), section, AdminMutationResultCode.CONFIRMATION_REQUIRED, "", 0, List.of());
            }
            // The candidate bytes hashed with the unchanged dimension and gate bytes give the
            // exact revision the disk must report after the move; if this cannot be computed,
            // nothing is written.
            expectedRevision = WdlConfigRevision.computeFromBytes(candidateBytes, dimensionsBytes, gatesBytes).orElse("");
            if (!WdlConfigRevision.isValidRevision(expectedRevision)) {
                return result(request.containerId(), section, AdminMutationResultCode.IO_PREPARE_FAILED, "", 0, List.of());
            }
            // The disk is checked again just before the backup, since preparation involved several
            // file reads and parses.
            if (!sentBase.equals(WdlConfigRevision.computeCurrent().orElse(""))) {
                return result(request.containerId(), section, AdminMutationResultCode.STALE_CONFIG, "", 0, List.of());
            }
            // A verified backup of common.toml, tagged with the section name and base revision,
            // must exist before the original file is replaced.
            WdlConfigAdminBackup.Result backup = WdlConfigAdminBackup.createVerifiedCommon(section.name(), sentBase);
            if (!backup.success()) {
                return result(request.containerId(), section, AdminMutationResultCode.BACKUP_FAILED, "", 0, List.of());
            }
            // Runtime state can change while the backup is written, so the quiescence, cross-proof
            // and hazard checks are run a second time.
            if (rootChanged && !rootRuntimeQuiescent(server)) {
                return result(request.containerId(), section, AdminMutationResultCode.RUNTIME_CONFLICT, "", 0, List.of());
            }
            // The gate and dimension lists from this second proof are the ones compared with the
            // reloaded config after the move.
            CrossProof secondProof = crossProof(server, gatesPath, dimensionsPath, currentResult.settings(),
                    candidateResult.settings(), request.changedMask());
            if (secondProof.runtimeConflict) {
                return result(request.containerId(), section, AdminMutationResultCode.RUNTIME_CONFLICT, "", 0, List.of());
            }
            Hazard secondHazard = hazards(server, currentResult, candidateResult, request.changedMask(),
                    secondProof, rootChanged);
            if (secondHazard.confirmationRequired && !request.riskAcknowledged()) {
                return result(request.containerId(), section, AdminMutationResultCode.CONFIRMATION_REQUIRED, "", 0, List.of());
            }
            // This is the last disk revision check before the move; any write to the three files
            // since the start makes the request stale.
            if (!sentBase.equals(WdlConfigRevision.computeCurrent().orElse(""))) {
                return result(request.containerId(), section, AdminMutationResultCode.STALE_CONFIG, "", 0, List.of());
            }
            // An atomic replace is tried first; when the filesystem cannot move atomically, a
            // plain replacing move is used instead.
            try {
                Files.move(preparedTemp, commonPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(preparedTemp, commonPath, StandardCopyOption.REPLACE_EXISTING);
            }
            // The temp file has been moved onto common.toml, so nothing is left for the finally
            // block to delete.
            preparedTemp = null;
            // The on-disk revision must equal expectedRevision. Otherwise recovery is entered with
            // the base, expected and observed revisions and the reason COMMON_COMMIT_PROOF.
            String postDisk = WdlConfigRevision.computeCurrent().orElse("");
            if (!expectedRevision.equals(postDisk)) {
                WdlAdminRecoveryState.enter(AdminMutationOperation.UPDATE, section.name(), sentBase, expectedRevision, postDisk,
                        "COMMON_COMMIT_PROOF");
                return result(request.containerId(), section,
                        AdminMutationResultCode.COMMIT_FAILED_RECOVERY_REQUIRED, "", 0, List.of());
            }
            // From here on, the new file is on disk, so any exception is reported as
            // APPLY_FAILED_RECOVERY_REQUIRED and enters recovery.
            committed = true;
            // The reload must converge, load and see expectedRevision, expose getters equal to the
            // candidate settings, and produce the same gates and dimensions that the second
            // cross-proof predicted. Any difference enters recovery.
            WdlReloadCoordinator.Result reload = WdlReloadCoordinator.reload(server, WdlReloadCoordinator.Cause.ADMIN_MUTATION);
            if (!reload.converged() || !expectedRevision.equals(reload.loadedRevision()) || !expectedRevision.equals(reload.diskRevision())
                    || !commonGettersMatch(candidateResult.settings())
                    || !WdlConfigManager.getGates().equals(secondProof.candidateGates)
                    || !WdlConfigManager.getDimensions().equals(secondProof.candidateDimensions)) {
                WdlAdminRecoveryState.enter(AdminMutationOperation.UPDATE, section.name(), sentBase, expectedRevision,
                        reload.diskRevision(), "COMMON_POST_APPLY_PROOF");
                return result(request.containerId(), section, AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED, "", 0, List.of());
            }
            // The impact bits come from the first proof and first hazard evaluation; the second
            // pass only re-checked conflicts and confirmation.
            int impact = impactMask(currentResult, candidateResult, request.changedMask(), firstProof, rootChanged, firstHazard);
            SolveZo.LOGGER.info(
                    "WDL ADMIN COMMON_MUTATION_OK section={} old_revision={} new_revision={} impact={}",
                    section, sentBase, expectedRevision, impact);
            return result(request.containerId(), section, AdminMutationResultCode.SUCCESS, expectedRevision, impact, List.of());
        } catch (WdlLosslessTomlException ex) {
            SolveZo.LOGGER.warn("WDL Common mutation refused lossless edit section={} reason={}",
                    section, ex.reason());
            return result(request.containerId(), section, AdminMutationResultCode.DOCUMENT_FIDELITY_UNSUPPORTED, "", 0, List.of());
        } catch (IOException ex) {
            // After the commit, an I/O failure leaves disk and memory possibly out of step, so
            // recovery records the revision the disk shows now.
            if (committed) {
                String postDisk = WdlConfigRevision.computeCurrent().orElse("");
                WdlAdminRecoveryState.enter(AdminMutationOperation.UPDATE, section.name(), sentBase, expectedRevision, postDisk,
                        "COMMON_POST_COMMIT_IO_EXCEPTION");
                return result(request.containerId(), section, AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED, "", 0, List.of());
            }
            SolveZo.LOGGER.error("WDL Common mutation I/O failure section={}", section, ex);
            return result(request.containerId(), section, AdminMutationResultCode.IO_PREPARE_FAILED, "", 0, List.of());
        } catch (RuntimeException ex) {
            // Runtime failures follow the same split: recovery after the commit, INTERNAL_ERROR
            // before it.
            if (committed) {
                String postDisk = WdlConfigRevision.computeCurrent().orElse("");
                WdlAdminRecoveryState.enter(AdminMutationOperation.UPDATE, section.name(), sentBase, expectedRevision, postDisk,
                        "COMMON_POST_COMMIT_INTERNAL_EXCEPTION");
                return result(request.containerId(), section, AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED, "", 0, List.of());
            }
            SolveZo.LOGGER.error("WDL Common mutation internal failure section={}", section, ex);
            return result(request.containerId(), section, AdminMutationResultCode.INTERNAL_ERROR, "", 0, List.of());
        } finally {
            // preparedTemp is null once the move has happened, so only an unused candidate file is
            // deleted.
            deleteBestEffort(preparedTemp);
        }
    }

    /**
     * Walks the fields in enum order and returns a copy of the request DTO in which changed text
     * fields are normalized, together with at most 16 issues. Fields outside the mask or not
     * present are skipped, and fields without a case, such as the booleans, pass through
     * unchecked. A value like " import " becomes "IMPORT" and is accepted.
     */
    private static Validation normalizeAndValidateChanged(WorkbenchCommonMutationRequest request,
            CommonSettingsDto old) {
        CommonSettingsDto requested = request.requested();
        List<AdminCommonValidationIssue> issues = new ArrayList<>();
        for (AdminCommonField field : AdminCommonField.values()) {
            if ((request.changedMask() & field.bit()) == 0 || !requested.present(field)) continue;
            Object value = field.value(requested);
            switch (field) {
                // The trimmed folder is written back into the DTO, so the TOML editor stores the
                // trimmed form even when validation then reports an issue.
                case DIMENSION_ROOT_FOLDER -> {
                    String text = safe((String) value).trim();
                    requested = requested.with(field, text, true);
                    AdminCommonValidationIssue.Code code = validatePath(text);
                    if (code != null) add(issues, AdminCommonValidationIssue.Field.DIMENSION_ROOT, code);
                }
                // Storage mode is compared case-insensitively by upper-casing with Locale.ROOT,
                // which keeps the result independent of the server's locale; only AUTO and IMPORT
                // are accepted.
                case STORAGE_MODE -> {
                    String text = safe((String) value).trim().toUpperCase(Locale.ROOT);
                    requested = requested.with(field, text, true);
                    if (!text.equals("AUTO") && !text.equals("IMPORT")) {
                        add(issues, AdminCommonValidationIssue.Field.STORAGE_MODE, AdminCommonValidationIssue.Code.UNSUPPORTED_VALUE);
                    }
                }
                // Respawn mode is normalized the same way; only OVERWORLD and VANILLA are
                // accepted.
                case RESPAWN_MODE -> {
                    String text = safe((String) value).trim().toUpperCase(Locale.ROOT);
                    requested = requested.with(field, text, true);
                    if (!text.equals("OVERWORLD") && !text.equals("VANILLA")) {
                        add(issues, AdminCommonValidationIssue.Field.RESPAWN_MODE, AdminCommonValidationIssue.Code.UNSUPPORTED_VALUE);
                    }
                }
                case DEFAULT_GATE_OPEN_TIME_SECONDS -> {
                    // Gate open time has only a lower bound of 1 second.
                    if ((Integer) value < 1) add(issues, AdminCommonValidationIssue.Field.GATE_OPEN_TIME, AdminCommonValidationIssue.Code.OUT_OF_RANGE);
                }
                // Inner widths range from 2 to 32, so a requested width of 1 or 33 gives
                // OUT_OF_RANGE. Whether min is at most max is checked later, on the whole
                // candidate.
                case DEFAULT_MIN_INNER_WIDTH -> { if ((Integer) value < 2 || (Integer) value > 32) add(issues, AdminCommonValidationIssue.Field.GATE_MIN_WIDTH, AdminCommonValidationIssue.Code.OUT_OF_RANGE); }
                case DEFAULT_MAX_INNER_WIDTH -> { if ((Integer) value < 2 || (Integer) value > 32) add(issues, AdminCommonValidationIssue.Field.GATE_MAX_WIDTH, AdminCommonValidationIssue.Code.OUT_OF_RANGE); }
                // Inner heights range from 3 to 32.
                case DEFAULT_MIN_INNER_HEIGHT -> { if ((Integer) value < 3 || (Integer) value > 32) add(issues, AdminCommonValidationIssue.Field.GATE_MIN_HEIGHT, AdminCommonValidationIssue.Code.OUT_OF_RANGE); }
                case DEFAULT_MAX_INNER_HEIGHT -> { if ((Integer) value < 3 || (Integer) value > 32) add(issues, AdminCommonValidationIssue.Field.GATE_MAX_HEIGHT, AdminCommonValidationIssue.Code.OUT_OF_RANGE); }
                // Igniter durability must lie in 1 to 10000 inclusive.
                case ADVANCED_DIMENSION_IGNITER_DURABILITY -> { if ((Integer) value < 1 || (Integer) value > 10000) add(issues, AdminCommonValidationIssue.Field.IGNITER_DURABILITY, AdminCommonValidationIssue.Code.OUT_OF_RANGE); }
                case MAX_LOADED_DIMENSIONS -> { if ((Integer) value < 1) add(issues, AdminCommonValidationIssue.Field.MAX_LOADED_DIMENSIONS, AdminCommonValidationIssue.Code.OUT_OF_RANGE); }
                // Unload delay needs at least 10 seconds; the remount cooldown below needs at
                // least 20 ticks.
                case UNLOAD_DELAY_SECONDS -> { if ((Integer) value < 10) add(issues, AdminCommonValidationIssue.Field.UNLOAD_DELAY, AdminCommonValidationIssue.Code.OUT_OF_RANGE); }
                case VS_REMOUNT_COOLDOWN_TICKS -> { if ((Integer) value < 20) add(issues, AdminCommonValidationIssue.Field.VS_REMOUNT_COOLDOWN, AdminCommonValidationIssue.Code.OUT_OF_RANGE); }
                // This field is carried as a Long, unlike the integer fields around it, and may be
                // zero but not negative.
                case RESIDENT_RETIRED_GENERATION_LIMIT -> { if ((Long) value < 0) add(issues, AdminCommonValidationIssue.Field.RESIDENT_LIMIT, AdminCommonValidationIssue.Code.OUT_OF_RANGE); }
                case RETURN_SCROLL_DEFAULT_XP_LEVEL_COST -> { if ((Integer) value < 0) add(issues, AdminCommonValidationIssue.Field.RETURN_SCROLL_XP, AdminCommonValidationIssue.Code.OUT_OF_RANGE); }
                // The gate history limit lies in 1 to 10; shrinking it below a player's stored
                // history is judged later in hazards.
                case GATE_HISTORY_MAX_ENTRIES -> { if ((Integer) value < 1 || (Integer) value > 10) add(issues, AdminCommonValidationIssue.Field.GATE_HISTORY_MAX, AdminCommonValidationIssue.Code.OUT_OF_RANGE); }
                // All five rarity weights share one issue field and only need to be non-negative.
                case RARITY_COMMON, RARITY_UNCOMMON, RARITY_RARE, RARITY_EPIC, RARITY_LEGENDARY -> { if ((Integer) value < 0) add(issues, AdminCommonValidationIssue.Field.RARITY_WEIGHT, AdminCommonValidationIssue.Code.OUT_OF_RANGE); }
                default -> {}
            }
        }
        return new Validation(requested, bounded(issues));
    }

    /**
     * Checks rules that span fields on the whole candidate, so an edit to one field can fail
     * against an untouched one. With min width 10 and max width 8, the issue is reported on the
     * max-width field. If both overworld spawn flags are false, the candidate is refused as a
     * respawn-target mismatch.
     */
    private static List<AdminCommonValidationIssue> validateCandidate(CommonSettingsDto candidate, long changedMask) {
        List<AdminCommonValidationIssue> issues = new ArrayList<>();
        if (candidate.defaultMinInnerWidth() > candidate.defaultMaxInnerWidth()) {
            add(issues, AdminCommonValidationIssue.Field.GATE_MAX_WIDTH, AdminCommonValidationIssue.Code.OUT_OF_RANGE);
        }
        if (candidate.defaultMinInnerHeight() > candidate.defaultMaxInnerHeight()) {
            add(issues, AdminCommonValidationIssue.Field.GATE_MAX_HEIGHT, AdminCommonValidationIssue.Code.OUT_OF_RANGE);
        }
        if (!candidate.preferOverworldPlayerSpawn() && !candidate.fallbackToOverworldWorldSpawn()) {
            add(issues, AdminCommonValidationIssue.Field.RESPAWN_TARGET,
                    AdminCommonValidationIssue.Code.SEMANTIC_MISMATCH);
        }
        return bounded(issues);
    }

    /**
     * Parses gates.toml twice, once with the old gate defaults and once with the candidate's, and
     * dimensions.toml twice, with the old and the new return-scroll XP cost. The old gate parse
     * must be valid, not ambiguous, and equal to the gates WdlConfigManager has loaded, so the
     * proof starts from the live state. The first problem found is returned as a single issue.
     */
    private static CrossProof crossProof(MinecraftServer server, Path gatesPath, Path dimensionsPath,
            CommonSettingsDto oldCommon, CommonSettingsDto candidateCommon, long changedMask) throws IOException {
        WdlAdminGateConfigParser.GateDefaults oldDefaults = new WdlAdminGateConfigParser.GateDefaults(
                oldCommon.defaultGateOpenTimeSeconds(), oldCommon.defaultMinInnerWidth(),
                oldCommon.defaultMaxInnerWidth(), oldCommon.defaultMinInnerHeight(), oldCommon.defaultMaxInnerHeight());
        WdlAdminGateConfigParser.GateDefaults newDefaults = new WdlAdminGateConfigParser.GateDefaults(
                candidateCommon.defaultGateOpenTimeSeconds(), candidateCommon.defaultMinInnerWidth(),
                candidateCommon.defaultMaxInnerWidth(), candidateCommon.defaultMinInnerHeight(), candidateCommon.defaultMaxInnerHeight());
        boolean runtimeConflict;
        boolean activeGeometry;
        WdlAdminGateConfigParser.ParseResult newGates;
        try (CommentedFileConfig gateFile = CommentedFileConfig.builder(gatesPath).sync().build()) {
            gateFile.load();
            WdlAdminGateConfigParser.ParseResult oldGateAtOld = WdlAdminGateConfigParser.parse(gateFile, oldDefaults);
            WdlAdminGateConfigParser.ParseResult oldGateAtNew = WdlAdminGateConfigParser.parse(gateFile, newDefaults);
            if (!oldGateAtOld.sourceValid() || oldGateAtOld.ambiguous()
                    || !oldGateAtOld.definitions().equals(WdlConfigManager.getGates())) {
                return CrossProof.issue(new AdminCommonValidationIssue(AdminCommonValidationIssue.Field.GENERAL,
                        AdminCommonValidationIssue.Code.SEMANTIC_MISMATCH));
            }
            newGates = oldGateAtNew;
            if (!newGates.sourceValid()) {
                return CrossProof.issue(new AdminCommonValidationIssue(AdminCommonValidationIssue.Field.GENERAL,
                        AdminCommonValidationIssue.Code.SEMANTIC_MISMATCH));
            }
            if (newGates.ambiguous()) {
                return CrossProof.issue(new AdminCommonValidationIssue(AdminCommonValidationIssue.Field.GENERAL,
                        AdminCommonValidationIssue.Code.AMBIGUOUS));
            }
            // Gates are paired by index, so both parses must yield the same count before pairs are
            // compared.
            if (oldGateAtOld.gates().size() != newGates.gates().size()) {
                return CrossProof.issue(new AdminCommonValidationIssue(AdminCommonValidationIssue.Field.GENERAL,
                        AdminCommonValidationIssue.Code.SEMANTIC_MISMATCH));
            }
            // The raw gate tables show which keys each gate sets itself; a missing or non-list
            // gates entry leaves every table lookup null.
            Object rawObject = gateFile.get("gates");
            List<?> rawGates = rawObject instanceof List<?> list ? list : List.of();
            runtimeConflict = false;
            activeGeometry = false;
            for (int i = 0; i < oldGateAtOld.gates().size(); i++) {
                GateDefinition oldGate = oldGateAtOld.gates().get(i).definition();
                GateDefinition newGate = newGates.gates().get(i).definition();
                if (oldGate == null || newGate == null || !oldGate.id().equals(newGate.id())) {
                    return CrossProof.issue(new AdminCommonValidationIssue(AdminCommonValidationIssue.Field.GENERAL,
                            AdminCommonValidationIssue.Code.SEMANTIC_MISMATCH));
                }
                // A null table makes every inherited-field difference illegal for this gate in
                // allowedGateDifference.
                Config raw = i < rawGates.size() && rawGates.get(i) instanceof Config table ? table : null;
                if (!allowedGateDifference(oldGate, newGate, raw)) {
                    return CrossProof.issue(new AdminCommonValidationIssue(AdminCommonValidationIssue.Field.GENERAL,
                            AdminCommonValidationIssue.Code.SEMANTIC_MISMATCH));
                }
                // Runtime state matters only for gates whose resolved definition really changes.
                if (!oldGate.equals(newGate)) {
                    if (GateRuntimeManager.hasPendingActivationForGate(oldGate.id())) runtimeConflict = true;
                    // An active gate whose geometry bounds would change does not block the write;
                    // it sets activeGeometry, which hazards turns into a confirmation.
                    if (geometryDiff(oldGate, newGate)
                            && GateRuntimeManager.activeGateCountForGate(server, oldGate.id()) > 0) {
                        activeGeometry = true;
                    }
                }
            }
        }

        WdlDimensionConfigParser.ParseResult dimensionAtOld;
        WdlDimensionConfigParser.ParseResult dimensionAtNew;
        try (CommentedFileConfig dimensionFile = CommentedFileConfig.builder(dimensionsPath).sync().build()) {
            dimensionFile.load();
            dimensionAtOld = WdlDimensionConfigParser.parse(dimensionFile, oldCommon.returnScrollDefaultXpLevelCost());
            dimensionAtNew = WdlDimensionConfigParser.parse(dimensionFile, candidateCommon.returnScrollDefaultXpLevelCost());
        }
        // A new default return-scroll cost is accepted only when no dimension definition,
        // structural issue or warning resolves differently under it, so the change affects only
        // values the dimension parser never reads from that default.
        if (!dimensionAtOld.structuralIssueFingerprints().equals(dimensionAtNew.structuralIssueFingerprints())
                || !dimensionAtOld.warningFingerprints().equals(dimensionAtNew.warningFingerprints())
                || !dimensionAtOld.definitions().equals(dimensionAtNew.definitions())) {
            return CrossProof.issue(new AdminCommonValidationIssue(AdminCommonValidationIssue.Field.RETURN_SCROLL_XP,
                    AdminCommonValidationIssue.Code.SEMANTIC_MISMATCH));
        }
        // The candidate gate and dimension lists are kept so the post-reload check can compare
        // against them.
        return new CrossProof(null, runtimeConflict, activeGeometry, newGates.definitions(), dimensionAtNew.definitions());
    }

    /**
     * Allows a resolved gate to change only in values it inherits from the Common defaults. Every
     * field that does not come from those defaults must match exactly. A bound or open time may
     * differ only when the gate's raw table exists and omits that key. For example, min width
     * going from 2 to 4 passes if the table has no min_inner_width, and fails if it sets one or if
     * the table is null.
     */
    private static boolean allowedGateDifference(GateDefinition before, GateDefinition after, Config raw) {
        if (!before.id().equals(after.id()) || !before.displayName().equals(after.displayName())
                || before.enabled() != after.enabled() || !before.frameBlock().equals(after.frameBlock())
                || !before.cornerBlock().equals(after.cornerBlock())
                || !before.allowedIgniters().equals(after.allowedIgniters())
                || !before.selectionMode().equals(after.selectionMode())
                || !before.dimensions().equals(after.dimensions())
                || before.reopenCooldownSeconds() != after.reopenCooldownSeconds()
                || !before.costs().equals(after.costs())
                || before.legacyReturnAlias() != after.legacyReturnAlias()) {
            return false;
        }
        if (before.minInnerWidth() != after.minInnerWidth() && (raw == null || raw.contains("min_inner_width"))) return false;
        if (before.maxInnerWidth() != after.maxInnerWidth() && (raw == null || raw.contains("max_inner_width"))) return false;
        if (before.minInnerHeight() != after.minInnerHeight() && (raw == null || raw.contains("min_inner_height"))) return false;
        if (before.maxInnerHeight() != after.maxInnerHeight() && (raw == null || raw.contains("max_inner_height"))) return false;
        return before.openTimeSeconds() == after.openTimeSeconds()
                || (raw != null && !raw.contains("open_time_seconds"));
    }

    /**
     * Open time is excluded here, because only the four size bounds count as geometry for active
     * gates.
     */
    private static boolean geometryDiff(GateDefinition before, GateDefinition after) {
        return before.minInnerWidth() != after.minInnerWidth()
                || before.maxInnerWidth() != after.maxInnerWidth()
                || before.minInnerHeight() != after.minInnerHeight()
                || before.maxInnerHeight() != after.maxInnerHeight();
    }

    /**
     * Collects the reasons the sender must acknowledge risk before the write, as checked case by
     * case below. These are: strict validation switched off, a root change, deferred cleanup
     * switched off, a lowered resident limit, active gate geometry, possible history trimming, and
     * a masked field that falls back to a legacy value. The last two are also reported as separate
     * flags for the impact mask.
     */
    private static Hazard hazards(MinecraftServer server, WdlAdminCommonConfigParser.ParseResult oldResult,
            WdlAdminCommonConfigParser.ParseResult newResult, long changedMask, CrossProof crossProof,
            boolean rootChanged) {
        CommonSettingsDto old = oldResult.settings();
        CommonSettingsDto candidate = newResult.settings();
        boolean confirm = false;
        boolean reactivatesLegacy = false;
        boolean historyTrimPossible = false;
        if ((changedMask & AdminCommonField.STRICT_VALIDATION.bit()) != 0 && !candidate.strictValidation()) confirm = true;
        if (rootChanged) confirm = true;
        if ((changedMask & AdminCommonField.DEFER_DIMENSION_CLEANUP_UNTIL_RESTART.bit()) != 0
                && !candidate.deferDimensionCleanupUntilRestart()) confirm = true;
        if ((changedMask & AdminCommonField.RESIDENT_RETIRED_GENERATION_LIMIT.bit()) != 0
                && candidate.residentRetiredGenerationLimit() < old.residentRetiredGenerationLimit()) confirm = true;
        if (crossProof.activeGeometry) confirm = true;
        // Player history is scanned only when its limit is in the mask. With a largest stored
        // history of 8 and a new limit of 5, confirmation is needed and trimming is possible.
        if ((changedMask & AdminCommonField.GATE_HISTORY_MAX_ENTRIES.bit()) != 0) {
            int largestHistory = largestHistory(server);
            if (candidate.gateHistoryMaxEntries() < largestHistory) {
                confirm = true;
                historyTrimPossible = true;
            }
        }
        // A masked field that ends up absent from the candidate while the parser reports a legacy
        // fallback for it means an older setting would take effect again.
        if ((changedMask & AdminCommonField.DEFER_DIMENSION_CLEANUP_UNTIL_RESTART.bit()) != 0
                && !candidate.present(AdminCommonField.DEFER_DIMENSION_CLEANUP_UNTIL_RESTART)
                && (newResult.legacyFallbackMask() & AdminCommonField.DEFER_DIMENSION_CLEANUP_UNTIL_RESTART.bit()) != 0) {
            confirm = true;
            reactivatesLegacy = true;
        }
        if ((changedMask & AdminCommonField.GATE_HISTORY_MAX_ENTRIES.bit()) != 0
                && !candidate.present(AdminCommonField.GATE_HISTORY_MAX_ENTRIES)
                && (newResult.legacyFallbackMask() & AdminCommonField.GATE_HISTORY_MAX_ENTRIES.bit()) != 0) {
            confirm = true;
            reactivatesLegacy = true;
        }
        return new Hazard(confirm, reactivatesLegacy, historyTrimPossible);
    }

    /**
     * The root counts as changed only when it is in the mask and the trimmed strings differ, so
     * "dims" and " dims " are the same root.
     */
    private static boolean rootChanged(CommonSettingsDto old, CommonSettingsDto candidate, long changedMask) {
        return (changedMask & AdminCommonField.DIMENSION_ROOT_FOLDER.bit()) != 0
                && !safe(old.dimensionRootFolder()).trim().equals(safe(candidate.dimensionRootFolder()).trim());
    }

    /**
     * Returns true only when the loader has no loaded, staging, staged, queued-mount,
     * queued-unload or pending-VS-cleanup worlds, and no resident reservations. In addition, no
     * configured dimension may be owned by a reset lifecycle or have its admission blocked.
     */
    private static boolean rootRuntimeQuiescent(MinecraftServer server) {
        if (!ExternalDimensionLoader.getLoadedWorlds().isEmpty()
                || !ExternalDimensionLoader.getStagingWorldIds().isEmpty()
                || !ExternalDimensionLoader.getStagedWorlds().isEmpty()
                || !ExternalDimensionLoader.getQueuedMountIds().isEmpty()
                || !ExternalDimensionLoader.getQueuedUnloadIds().isEmpty()
                || !ExternalDimensionLoader.getPendingVsCleanupIds().isEmpty()
                || RuntimeResetManager.residentReservationCount() != 0) {
            return false;
        }
        for (DimensionDefinition definition : WdlConfigManager.getDimensions()) {
            if (RuntimeResetManager.ownsLifecycle(server, definition.id())
                    || RuntimeResetManager.blocksAdmission(server, definition.id())) return false;
        }
        return true;
    }

    /**
     * Returns the longest per-player gate travel history, or 0 when there is no server or no
     * stored history.
     */
    private static int largestHistory(MinecraftServer server) {
        if (server == null) return 0;
        return PlayerGateTravelHistorySavedData.get(server).view().values().stream()
                .mapToInt(List::size).max().orElse(0);
    }

    /**
     * Encodes the effects of the change as bits for the client. Bit 1 is any changed field outside
     * the restart and resident-GC masks, 2 is a restart-mask field, 4 is resident GC, 8 is a gate
     * default, 0x10 is the return-scroll cost, 0x20 is a root change, 0x40 is legacy reactivation
     * and 0x80 is possible history trimming. Changing only DEFAULT_MIN_INNER_WIDTH gives 1|8 = 9,
     * and changing only RESIDENT_RETIRED_GENERATION_LIMIT gives 2.
     */
    private static int impactMask(WdlAdminCommonConfigParser.ParseResult oldResult,
            WdlAdminCommonConfigParser.ParseResult newResult, long changedMask, CrossProof crossProof,
            boolean rootChanged, Hazard hazard) {
        int impact = 0;
        long restartMask = AdminCommonField.ADVANCED_DIMENSION_IGNITER_DURABILITY.bit()
                | AdminCommonField.DEFER_DIMENSION_CLEANUP_UNTIL_RESTART.bit()
                | AdminCommonField.RESIDENT_RETIRED_GENERATION_LIMIT.bit();
        long residentGc = AdminCommonField.RESIDENT_GC_BACKUP.bit();
        if ((changedMask & ~(restartMask | residentGc)) != 0) impact |= 1;
        if ((changedMask & restartMask) != 0) impact |= 2;
        if ((changedMask & residentGc) != 0) impact |= 4;
        long gateDefault = AdminCommonField.DEFAULT_GATE_OPEN_TIME_SECONDS.bit()
                | AdminCommonField.DEFAULT_MIN_INNER_WIDTH.bit()
                | AdminCommonField.DEFAULT_MAX_INNER_WIDTH.bit()
                | AdminCommonField.DEFAULT_MIN_INNER_HEIGHT.bit()
                | AdminCommonField.DEFAULT_MAX_INNER_HEIGHT.bit();
        if ((changedMask & gateDefault) != 0) impact |= 8;
        if ((changedMask & AdminCommonField.RETURN_SCROLL_DEFAULT_XP_LEVEL_COST.bit()) != 0) {
            impact |= 0x10;
        }
        if (rootChanged) impact |= 0x20;
        if (hazard.legacyReactivated) impact |= 0x40;
        if (hazard.historyTrimPossible) impact |= 0x80;
        return impact;
    }

    /**
     * Checks every reloaded config getter against the candidate settings. The root is compared as
     * the game directory resolved with the candidate folder and normalized, because the manager
     * exposes a resolved path, not the raw string. The rarity weights are looked up by their
     * upper-case tier names.
     */
    private static boolean commonGettersMatch(CommonSettingsDto candidate) {
        return WdlConfigManager.isStrictValidation() == candidate.strictValidation()
                && WdlConfigManager.isDebugLogging() == candidate.debugLogging()
                && WdlConfigManager.getDefaultGateOpenTimeSeconds() == candidate.defaultGateOpenTimeSeconds()
                && WdlConfigManager.getDefaultMinInnerWidth() == candidate.defaultMinInnerWidth()
                && WdlConfigManager.getDefaultMaxInnerWidth() == candidate.defaultMaxInnerWidth()
                && WdlConfigManager.getDefaultMinInnerHeight() == candidate.defaultMinInnerHeight()
                && WdlConfigManager.getDefaultMaxInnerHeight() == candidate.defaultMaxInnerHeight()
                && WdlConfigManager.getDimensionRoot().equals(
                FMLPaths.GAMEDIR.get()
                        .resolve(candidate.dimensionRootFolder()).normalize())
                && WdlConfigManager.getStorageMode().equals(candidate.storageMode())
                && WdlConfigManager.getMaxLoadedDimensions() == candidate.maxLoadedDimensions()
                && WdlConfigManager.isAutoUnloadEnabled() == candidate.autoUnload()
                && WdlConfigManager.getUnloadDelaySeconds() == candidate.unloadDelaySeconds()
                && WdlConfigManager.getVsRemountCooldownTicks() == candidate.vsRemountCooldownTicks()
                && WdlConfigManager.shouldDeferDimensionCleanupUntilRestart()
                == candidate.deferDimensionCleanupUntilRestart()
                && WdlConfigManager.isResidentGcBackupEnabled() == candidate.residentGcBackup()
                && WdlConfigManager.getResidentRetiredGenerationLimit()
                == candidate.residentRetiredGenerationLimit()
                && WdlConfigManager.getRespawnMode().equals(candidate.respawnMode())
                && WdlConfigManager.preferOverworldPlayerSpawn() == candidate.preferOverworldPlayerSpawn()
                && WdlConfigManager.fallbackToOverworldWorldSpawn() == candidate.fallbackToOverworldWorldSpawn()
                && WdlConfigManager.getReturnScrollDefaultXpLevelCost()
                == candidate.returnScrollDefaultXpLevelCost()
                && WdlConfigManager.getGateHistoryMaxEntries() == candidate.gateHistoryMaxEntries()
                && WdlConfigManager.getRarityWeight("COMMON") == candidate.rarityCommon()
                && WdlConfigManager.getRarityWeight("UNCOMMON") == candidate.rarityUncommon()
                && WdlConfigManager.getRarityWeight("RARE") == candidate.rarityRare()
                && WdlConfigManager.getRarityWeight("EPIC") == candidate.rarityEpic()
                && WdlConfigManager.getRarityWeight("LEGENDARY") == candidate.rarityLegendary();
    }

    /**
     * Returns null for an acceptable dimension root folder, or the first issue found. Empty,
     * longer than 512 characters, starting with a slash or a double backslash, or drive-prefixed
     * ("C:x") are refused before any Path is built. Any "." or ".." segment, with either
     * separator, is an escape, so "worlds/../x" gives PATH_ESCAPE.
     */
    private static AdminCommonValidationIssue.Code validatePath(String value) {
        if (value.isEmpty()) return AdminCommonValidationIssue.Code.REQUIRED;
        if (value.length() > 512) return AdminCommonValidationIssue.Code.TOO_LONG;
        if (value.startsWith("/") || value.startsWith("\\\\") || value.matches("^[A-Za-z]:.*")) {
            return AdminCommonValidationIssue.Code.PATH_ESCAPE;
        }
        for (String part : value.replace('\\', '/').split("/")) {
            if (part.equals(".") || part.equals("..")) return AdminCommonValidationIssue.Code.PATH_ESCAPE;
        }
        try {
            Path relative = Path.of(value);
            if (relative.isAbsolute()) return AdminCommonValidationIssue.Code.PATH_ESCAPE;
            Path gameDir = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
            Path target = gameDir.resolve(relative).normalize();
            // Even after the text checks, the normalized target must stay under the normalized
            // game directory.
            if (!target.startsWith(gameDir)) return AdminCommonValidationIssue.Code.PATH_ESCAPE;
            Path gameReal = Files.exists(gameDir) ? gameDir.toRealPath() : gameDir;
            Path cursor = gameDir;
            // Each existing prefix of the path must resolve, through links, to a real path under
            // the game directory's real path; the walk stops at the first prefix that does not
            // exist.
            for (Path part : relative) {
                cursor = cursor.resolve(part);
                if (!Files.exists(cursor)) break;
                Path real = cursor.toRealPath();
                if (!real.startsWith(gameReal)) return AdminCommonValidationIssue.Code.PATH_SYMLINK;
            }
            if (Files.exists(target) && !Files.isDirectory(target)) {
                return AdminCommonValidationIssue.Code.PATH_NOT_DIRECTORY;
            }
            // For a path not yet created, the nearest existing ancestor must be writable. With
            // "dims/new" where only "dims" exists, "dims" is tested.
            Path writable = target;
            while (writable != null && !Files.exists(writable)) writable = writable.getParent();
            return writable != null && Files.isWritable(writable) ? null : AdminCommonValidationIssue.Code.PATH_NOT_WRITABLE;
        } catch (InvalidPathException ex) {
            return AdminCommonValidationIssue.Code.INVALID_FORMAT;
        } catch (IOException ex) {
            return AdminCommonValidationIssue.Code.PATH_SYMLINK;
        }
    }

    /**
     * Builds a VALIDATION_ERROR reply with one issue, using the same GENERAL fallback for a null
     * section as mutate.
     */
    private static WorkbenchCommonMutationResult validation(WorkbenchCommonMutationRequest request,
            AdminCommonValidationIssue.Field field, AdminCommonValidationIssue.Code code) {
        return result(request.containerId(),
                request.section() == null ? AdminCommonSection.GENERAL : request.section(),
                AdminMutationResultCode.VALIDATION_ERROR,
                "", 0, List.of(new AdminCommonValidationIssue(field, code)));
    }

    /**
     * Every reply goes through bounded, so a result never carries more than 16 issues.
     */
    private static WorkbenchCommonMutationResult result(int containerId, AdminCommonSection section,
            AdminMutationResultCode code, String revision, int impact, List<AdminCommonValidationIssue> issues) {
        return new WorkbenchCommonMutationResult(containerId, section, code, revision, impact, bounded(issues));
    }

    /**
     * Keeps the first 16 issues and returns an unmodifiable copy, so later changes to the source
     * list do not reach the reply.
     */
    private static List<AdminCommonValidationIssue> bounded(List<AdminCommonValidationIssue> source) {
        return List.copyOf(source.size() <= 16 ? source : source.subList(0, 16));
    }

    private static void add(List<AdminCommonValidationIssue> issues, AdminCommonValidationIssue.Field field,
            AdminCommonValidationIssue.Code code) {
        // Issues past the sixteenth are dropped while collecting, matching the cap that bounded
        // applies to replies.
        if (issues.size() < 16) issues.add(new AdminCommonValidationIssue(field, code));
    }

    /**
     * A temp file that cannot be deleted never changes the reply; the failure is ignored.
     */
    private static void deleteBestEffort(Path temp) {
        if (temp == null) return;
        try { Files.deleteIfExists(temp); } catch (IOException ignored) {}
    }

    /**
     * Maps null to the empty string, so trimming, comparison and revision checks need no null
     * branches.
     */
    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * requested holds the normalized DTO that is passed to the TOML editor.
     */
    private record Validation(CommonSettingsDto requested, List<AdminCommonValidationIssue> issues) {}
    /**
     * issue, when set, ends the mutation as a validation error. runtimeConflict and activeGeometry
     * feed the conflict and hazard checks, and the two lists are the gates and dimensions the
     * reloaded config must equal.
     */
    private record CrossProof(AdminCommonValidationIssue issue, boolean runtimeConflict, boolean activeGeometry,
        java.util.List<GateDefinition> candidateGates, java.util.List<DimensionDefinition> candidateDimensions) {
        /**
         * Callers check issue first, so the flags and empty lists here are never read as real
         * proof data.
         */
        static CrossProof issue(AdminCommonValidationIssue issue) {
            return new CrossProof(issue, false, false, List.of(), List.of());
        }
    }
    /**
     * legacyReactivated and historyTrimPossible are also set as impact bits 0x40 and 0x80.
     */
    private record Hazard(boolean confirmationRequired, boolean legacyReactivated, boolean historyTrimPossible) {}
}
