/*
 * Applies an admin's request to create or update one gate definition in gates.toml, reloads the
 * configuration and reports the outcome as a WorkbenchMutationResult. mutate runs its rejection
 * checks in a fixed order: authorization, open menu, recovery state, rate limit, pending dimension
 * delete, operation shape and revision agreement. It then has validateRequest normalize the
 * incoming DTO. The edit is applied to a freshly loaded tree, reparsed and proven, written to a
 * temp file, reparsed and proven again, and only then moved over gates.toml after a verified
 * backup and a last revision check. The revision observed after the move and the reload's result
 * decide between success, plain failure and entering WdlAdminRecoveryState.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.admin.dto.GateCostEditableDto;
import com.solvezo.wdl.admin.dto.GateEditableDto;
import com.solvezo.wdl.config.DimensionDefinition;
import com.solvezo.wdl.config.GateCostDefinition;
import com.solvezo.wdl.config.GateDefinition;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.gate.GateRuntimeManager;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;
import com.solvezo.wdl.network.WorkbenchGateMutationRequest;
import com.solvezo.wdl.network.WorkbenchMutationResult;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

public final class WdlAdminGateMutationService {
	/**
	 * Allowed selection modes, compared after the input is trimmed and upper-cased with
	 * Locale.ROOT, so " list " is accepted as "LIST".
	 */
	private static final Set<String> SELECTION_MODES = Set.of("LIST", "ALL");
	/**
	 * Cost type names accepted by canonicalCosts after the same trim and upper-casing; only "ITEM"
	 * also requires the item to pass validItem.
	 */
	private static final Set<String> COST_TYPES = Set.of("ITEM", "XP_LEVEL", "XP_POINTS", "HEALTH", "HUNGER");
	/**
	 * Amount modes; only RANGE enforces min <= max in canonicalCosts.
	 */
	private static final Set<String> AMOUNT_MODES = Set.of("FIXED", "RANGE");
	/**
	 * Igniter ids are compared after canonicalResource, so any input that canonicalizes to one of
	 * these strings is accepted and stored in canonical form.
	 */
	private static final Set<String> SUPPORTED_IGNITERS = Set.of(
			"solvezo:basic_dimension_igniter",
			"solvezo:advanced_dimension_igniter",
			"solvezo:creative_dimension_igniter"
	);

	private WdlAdminGateMutationService() {
	}

	/**
	 * Synchronized and static, so two mutate calls never interleave their read, prove and move
	 * steps. Every path returns a result: IOException, WdlLosslessTomlException and
	 * RuntimeException raised inside the main try are mapped to result codes. After the commit is
	 * proven, any failure enters WdlAdminRecoveryState instead of reporting a plain error.
	 */
	public static synchronized WorkbenchMutationResult mutate(
			ServerPlayer sender, WorkbenchGateMutationRequest request) {
		// An unknown operation id becomes null here and is rejected later as INVALID_OPERATION;
		// until then results report CREATE as their operation.
		AdminMutationOperation operation = AdminMutationOperation.fromNetworkId(request.operationId()).orElse(null);
		AdminMutationOperation resultOperation = operation == null ? AdminMutationOperation.CREATE : operation;
		// Target echoed in results: the requested gate id for CREATE, otherwise targetId, which
		// includes the null-operation case. Both are null-safe.
		String targetForResult = operation == AdminMutationOperation.CREATE
				? safe(request.gate() == null ? "" : request.gate().id()) : safe(request.targetId());
		// Authorization is checked before anything else, so an unauthorized sender always gets
		// UNAUTHORIZED. If such a sender has a WdlWorkbenchMenu in f_36096_, m_6915_ is called on
		// them first.
		if (sender == null || !WdlAdminAuthorization.canUse(sender)) {
			if (sender != null && sender.f_36096_ instanceof WdlWorkbenchMenu) sender.m_6915_();
			return result(request.containerId(), resultOperation, AdminMutationResultCode.UNAUTHORIZED,
					targetForResult, "", 0, List.of());
		}
		// The request's containerId must equal the open WdlWorkbenchMenu's f_38840_, and m_6875_
		// must accept the sender; otherwise MENU_INVALID.
		if (!(sender.f_36096_ instanceof WdlWorkbenchMenu menu)
				|| menu.f_38840_ != request.containerId() || !menu.m_6875_(sender)) {
			if (sender.f_36096_ instanceof WdlWorkbenchMenu) sender.m_6915_();
			return result(request.containerId(), resultOperation, AdminMutationResultCode.MENU_INVALID,
					targetForResult, "", 0, List.of());
		}
		// After any enter call further down, mutations stop here with RECOVERY_REQUIRED for as
		// long as isRecoveryRequired reports true.
		if (WdlAdminRecoveryState.isRecoveryRequired()) {
			return result(request.containerId(), resultOperation,
					AdminMutationResultCode.RECOVERY_REQUIRED, targetForResult, "", 0, List.of());
		}
		// The rate limiter comes after the cheap rejections and before any file I/O.
		if (!WdlAdminMutationLimiter.tryAcquire(sender)) {
			return result(request.containerId(), resultOperation,
					AdminMutationResultCode.RATE_LIMITED, targetForResult, "", 0, List.of());
		}

		// A pending dimension delete store for this server locks gate mutations.
		if (WdlPendingDimensionDeleteStore.exists(sender.m_284548_().m_7654_())) {
			return result(request.containerId(), resultOperation,
					AdminMutationResultCode.PENDING_DELETE_LOCKED, targetForResult, "", 0, List.of());
		}
		// Shape rules: both operations need a gate DTO; CREATE must carry an empty targetId and
		// UPDATE a non-empty one.
		if (operation == null || request.gate() == null
				|| operation == AdminMutationOperation.CREATE && !safe(request.targetId()).isEmpty()
				|| operation == AdminMutationOperation.UPDATE && safe(request.targetId()).isEmpty()) {
			return result(request.containerId(), resultOperation,
					AdminMutationResultCode.INVALID_OPERATION, targetForResult, "", 0, List.of());
		}

		// Three revisions must all be valid and identical: the client's base, the one loaded into
		// memory and one computed from disk now. For example, base=X, loaded=X and disk=Y means
		// the files changed after the last load, which gives STALE_CONFIG.
		String baseRevision = safe(request.baseRevision());
		String loadedRevision = safe(WdlConfigManager.getLoadedConfigRevision());
		String diskRevision = WdlConfigRevision.computeCurrent().orElse("");
		if (!WdlConfigRevision.isValidRevision(baseRevision)
				|| !WdlConfigRevision.isValidRevision(loadedRevision)
				|| !WdlConfigRevision.isValidRevision(diskRevision)) {
			// From here on operation is known to be non-null, so results report it directly.
			return result(request.containerId(), operation,
					AdminMutationResultCode.REVISION_UNAVAILABLE, targetForResult, "", 0, List.of());
		}
		if (!baseRevision.equals(loadedRevision) || !baseRevision.equals(diskRevision)) {
			return result(request.containerId(), operation,
					AdminMutationResultCode.STALE_CONFIG, targetForResult, "", 0, List.of());
		}

		// Any validation issue fails the whole request; the list holds at most 16 issues,
		// deduplicated by add.
		Validation validation = validateRequest(operation, request);
		if (!validation.issues().isEmpty()) return result(request.containerId(), operation,
				AdminMutationResultCode.VALIDATION_ERROR, targetForResult, "", 0, validation.issues());
		GateEditableDto normalized = validation.dto();
		// From here on a CREATE result reports the normalized id rather than the raw request
		// field.
		targetForResult = operation == AdminMutationOperation.CREATE ? normalized.id() : safe(request.targetId());

		Path configDir = WdlConfigManager.getConfigDir();
		Path gatesPath = configDir.resolve("gates.toml");
		// temp holds the candidate file while this method owns it and is set to null once moved,
		// so the cleanup calls below become no-ops instead of touching the committed path.
		Path temp = null;
		// expectedRevision is the combined revision the files must show after the move;
		// commitProven flips once disk matches it, and that changes how later exceptions are
		// reported.
		String expectedRevision = "";
		boolean commitProven = false;
		try {
			GateDefinition currentTarget = null;
			GateEditableDto sourceDto = null;
			WdlAdminGateConfigParser.ParsedGate currentParsedTarget = null;
			WdlAdminGateConfigParser.ParseResult currentParse;
			WdlAdminGateConfigParser.ParseResult candidateMemoryParse;
			// gates.toml is loaded fresh instead of reusing memory, so the edit is based on the
			// actual bytes; try-with-resources closes the config before the temp file is written.
			try (CommentedFileConfig currentTree = CommentedFileConfig.builder(gatesPath).sync().build()) {
				currentTree.load();
				currentParse = WdlAdminGateConfigParser.parse(currentTree);
				// The file must parse cleanly, without ambiguity, to exactly the definitions
				// currently loaded; otherwise the edit base is not what the client saw.
				if (!currentParse.sourceValid() || currentParse.ambiguous()
						|| !currentParse.definitions().equals(WdlConfigManager.getGates())) {
					// The revision is recomputed to tell the two causes apart: a valid revision
					// now different from base means the file changed after the revision check
					// (STALE_CONFIG); anything else is reported as a semantic mismatch.
					String raced = WdlConfigRevision.computeCurrent().orElse("");
					if (WdlConfigRevision.isValidRevision(raced) && !baseRevision.equals(raced)) {
						return result(request.containerId(), operation,
								AdminMutationResultCode.STALE_CONFIG, targetForResult, "", 0, List.of());
					}
					return semanticFailure(request.containerId(), operation, targetForResult);
				}

				if (operation == AdminMutationOperation.CREATE) {
					// The duplicate check ignores case and looks at both raw ids in the tree and
					// parsed definitions, so creating "Gate_A" collides with an existing "gate_a".
					if (WdlGateTomlEditor.countRawIdIgnoreCase(currentTree, normalized.id()) > 0
							|| findIgnoreCase(currentParse.definitions(), normalized.id()) != null) {
						return duplicateId(request.containerId(), operation, normalized.id());
					}
				} else {
					// UPDATE needs an exact target that parsed to a definition and whose editor
					// state is EDITABLE; its definition and DTO become the baseline for apply and
					// proveCandidate.
					currentParsedTarget = currentParse.findExact(request.targetId());
					if (currentParsedTarget == null || currentParsedTarget.definition() == null) {
						return result(request.containerId(), operation,
								AdminMutationResultCode.NOT_FOUND, targetForResult, "", 0, List.of());
					}
					if (currentParsedTarget.editorState() != AdminGateEditorState.EDITABLE) {
						return semanticFailure(request.containerId(), operation, targetForResult);
					}
					currentTarget = currentParsedTarget.definition();
					sourceDto = currentParsedTarget.dto();
					if (!normalized.id().equals(request.targetId())) {
						return validationError(request.containerId(), operation, targetForResult,
								AdminValidationIssue.Field.ID, AdminValidationIssue.Code.IMMUTABLE_CHANGED);
					}
					// A pending activation for this gate blocks updates; the same check runs again
					// just before the move.
					if (GateRuntimeManager.hasPendingActivationForGate(request.targetId())) {
						return result(request.containerId(), operation,
								AdminMutationResultCode.RUNTIME_CONFLICT, targetForResult, "", 0, List.of());
					}
					// Confirmation is needed only when the gate has active instances and
					// invalidatesActiveGate reports an affecting change; riskAcknowledged lets the
					// request continue.
					int activeCount = GateRuntimeManager.activeGateCountForGate(
							sender.m_284548_().m_7654_(), request.targetId());
					if (activeCount > 0 && invalidatesActiveGate(currentTarget, normalized)
							&& !request.riskAcknowledged()) {
						return result(request.containerId(), operation,
								AdminMutationResultCode.CONFIRMATION_REQUIRED, targetForResult, "", 0, List.of());
					}
				}

				// apply edits currentTree in memory only; for CREATE sourceDto is still null.
				if (!WdlGateTomlEditor.apply(
						currentTree, operation, request.targetId(), sourceDto, normalized)) {
					return semanticFailure(request.containerId(), operation, targetForResult);
				}
				// The edited tree is reparsed; ambiguity there is reported against the frame block
				// field.
				candidateMemoryParse = WdlAdminGateConfigParser.parse(currentTree);
				if (candidateMemoryParse.ambiguous()) {
					return validationError(request.containerId(), operation, targetForResult,
							AdminValidationIssue.Field.GATE_FRAME_BLOCK,
							AdminValidationIssue.Code.AMBIGUOUS);
				}
				// proveCandidate must show that only the target gate changed, and changed into
				// exactly the requested form.
				if (!candidateMemoryParse.sourceValid() || !proveCandidate(operation, currentParse,
						candidateMemoryParse, request.targetId(), currentTarget, sourceDto, normalized)) {
					return semanticFailure(request.containerId(), operation, targetForResult);
				}
			}

			// The written candidate file must parse back to exactly what was proven in memory.
			temp = WdlGateTomlEditor.writeCandidateTemp(
					gatesPath, operation, request.targetId(), sourceDto, normalized);
			WdlAdminGateConfigParser.ParseResult candidateTempParse;
			// The temp file is loaded through the same parser as the live file, so the comparison
			// below checks the bytes that would actually be committed.
			try (CommentedFileConfig tempTree = CommentedFileConfig.builder(temp).sync().build()) {
				tempTree.load();
				candidateTempParse = WdlAdminGateConfigParser.parse(tempTree);
			}
			// Beyond equal definitions, sameSourceShape compares per-gate ids, editor states and
			// source list counts position by position, and proveCandidate is rerun against the
			// temp parse.
			if (!candidateTempParse.sourceValid() || candidateTempParse.ambiguous()
					|| !candidateMemoryParse.definitions().equals(candidateTempParse.definitions())
					|| !sameSourceShape(candidateMemoryParse, candidateTempParse)
					|| !proveCandidate(operation, currentParse, candidateTempParse,
					request.targetId(), currentTarget, sourceDto, normalized)) {
				deleteBestEffort(temp);
				return semanticFailure(request.containerId(), operation, targetForResult);
			}

			// All three files are read once, and the revision is recomputed from those exact
			// bytes, so the check and the candidate revision below use the same common and
			// dimensions content.
			ConfigBytes currentBytes = readConfigBytes(configDir);
			String bytesRevision = WdlConfigRevision.computeFromBytes(
					currentBytes.common(), currentBytes.dimensions(), currentBytes.gates()).orElse("");
			if (!baseRevision.equals(bytesRevision)) {
				deleteBestEffort(temp);
				return result(request.containerId(), operation,
						AdminMutationResultCode.STALE_CONFIG, targetForResult, "", 0, List.of());
			}
			// The expected revision combines the same common and dimensions bytes with the
			// candidate gates bytes, so it differs from base only through gates.toml.
			byte[] candidateGateBytes = Files.readAllBytes(temp);
			expectedRevision = WdlConfigRevision.computeFromBytes(
					currentBytes.common(), currentBytes.dimensions(), candidateGateBytes).orElse("");
			if (!WdlConfigRevision.isValidRevision(expectedRevision)) {
				deleteBestEffort(temp);
				return result(request.containerId(), operation,
						AdminMutationResultCode.IO_PREPARE_FAILED, targetForResult, "", 0, List.of());
			}

			// The backup is made only after every proof has passed; if it fails, the temp file is
			// removed and nothing on disk changes.
			WdlConfigAdminBackup.Result backup = WdlConfigAdminBackup.createVerified(
					AdminSection.GATES, operation, targetForResult, baseRevision);
			if (!backup.success()) {
				deleteBestEffort(temp);
				return result(request.containerId(), operation,
						AdminMutationResultCode.BACKUP_FAILED, targetForResult, "", 0, List.of());
			}
			// The disk revision is checked again after the backup, so an outside edit landing
			// after the byte read still gives STALE_CONFIG.
			String preCommitRevision = WdlConfigRevision.computeCurrent().orElse("");
			if (!baseRevision.equals(preCommitRevision)) {
				deleteBestEffort(temp);
				return result(request.containerId(), operation,
						AdminMutationResultCode.STALE_CONFIG, targetForResult, "", 0, List.of());
			}
			// Runtime state is checked again right before the move, because activations may have
			// started during the file work above.
			if (operation == AdminMutationOperation.UPDATE
					&& GateRuntimeManager.hasPendingActivationForGate(request.targetId())) {
				deleteBestEffort(temp);
				return result(request.containerId(), operation,
						AdminMutationResultCode.RUNTIME_CONFLICT, targetForResult, "", 0, List.of());
			}
			// Active instances are recounted now; a gate that became active after the first count
			// still needs riskAcknowledged.
			if (operation == AdminMutationOperation.UPDATE && currentTarget != null
					&& invalidatesActiveGate(currentTarget, normalized)) {
				int activeCountNow = GateRuntimeManager.activeGateCountForGate(
						sender.m_284548_().m_7654_(), request.targetId());
				if (activeCountNow > 0 && !request.riskAcknowledged()) {
					deleteBestEffort(temp);
					return result(request.containerId(), operation,
							AdminMutationResultCode.CONFIRMATION_REQUIRED, targetForResult, "", 0, List.of());
				}
			}

			// Prefer an atomic replace; fall back to a plain replace where unsupported.
			IOException moveFailure = null;
			// An atomic replace is tried first; on AtomicMoveNotSupportedException a plain
			// REPLACE_EXISTING move is attempted. Any IOException is recorded rather than thrown,
			// because the disk revision decides the outcome.
			try {
				Files.move(temp, gatesPath, StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
				temp = null;
			} catch (AtomicMoveNotSupportedException unsupported) {
				try {
					Files.move(temp, gatesPath, StandardCopyOption.REPLACE_EXISTING);
					temp = null;
				} catch (IOException fallbackFailure) {
					moveFailure = fallbackFailure;
				}
			} catch (IOException failure) {
				moveFailure = failure;
			}
			// The outcome depends on the observed revision. If it equals expectedRevision, the
			// commit counts as done even when the move threw. If the move threw and disk still
			// shows base, nothing changed and COMMIT_FAILED is returned. Any other mismatch enters
			// recovery.
			String observedAfterCommit = WdlConfigRevision.computeCurrent().orElse("");
			if (!expectedRevision.equals(observedAfterCommit)) {
				if (moveFailure == null || !baseRevision.equals(observedAfterCommit)) {
					deleteBestEffort(temp);
					WdlAdminRecoveryState.enter(operation, targetForResult, baseRevision,
							expectedRevision, observedAfterCommit,
							moveFailure == null ? "GATE_POST_COMMIT_REVISION_PROOF" : "GATE_COMMIT_MOVE_FAILED");
					return result(request.containerId(), operation,
							AdminMutationResultCode.COMMIT_FAILED_RECOVERY_REQUIRED,
							targetForResult, "", 0, List.of());
				}
				deleteBestEffort(temp);
				return result(request.containerId(), operation,
						AdminMutationResultCode.COMMIT_FAILED, targetForResult, "", 0, List.of());
			}
			// From here on the new gates.toml is on disk, so every failure path must enter
			// recovery rather than report a plain error.
			commitProven = true;
			if (moveFailure != null) {
				SolveZo.LOGGER.warn(
						"WDL admin Gate move reported failure but post-commit revision proves candidate bytes operation={} target={}",
						operation, targetForResult, moveFailure);
			}
			// The reload runs only after the commit is proven; a RuntimeException from it enters
			// recovery with GATE_APPLY_EXCEPTION.
			WdlReloadCoordinator.Result reload;
			try {
				reload = WdlReloadCoordinator.reload(sender.m_284548_().m_7654_(),
						WdlReloadCoordinator.Cause.ADMIN_MUTATION);
			} catch (RuntimeException applyFailure) {
				WdlAdminRecoveryState.enter(operation, targetForResult, baseRevision,
						expectedRevision, WdlConfigRevision.computeCurrent().orElse(""), "GATE_APPLY_EXCEPTION");
				SolveZo.LOGGER.error(
						"WDL admin Gate post-commit apply failed operation={} target={}", operation, targetForResult,
						applyFailure);
				return result(request.containerId(), operation,
						AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
						targetForResult, "", 0, List.of());
			}
			// Success requires that the reload converged, that its loaded and disk revisions both
			// equal expectedRevision, and that the loaded gates equal the definitions parsed from
			// the temp file.
			if (reload.converged() && expectedRevision.equals(reload.loadedRevision())
					&& expectedRevision.equals(reload.diskRevision())
					&& candidateTempParse.definitions().equals(WdlConfigManager.getGates())) {
				// The page index lets the client jump to the page showing the created or updated
				// gate.
				int page = WdlAdminSnapshotService.pageIndexForGate(targetForResult);
				SolveZo.LOGGER.info(
						"WDL ADMIN GATE_MUTATION_OK operation={} target={} old_revision={} new_revision={}",
						operation, targetForResult, baseRevision, expectedRevision);
				return result(request.containerId(), operation,
						AdminMutationResultCode.SUCCESS, targetForResult, expectedRevision, page, List.of());
			}
			// A reload that returned but did not meet every success condition leaves disk and
			// memory out of step, so recovery is recorded with the reload's disk revision.
			WdlAdminRecoveryState.enter(operation, targetForResult, baseRevision,
					expectedRevision, reload.diskRevision(), "GATE_POST_APPLY_PROOF");
			return result(request.containerId(), operation,
					AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
					targetForResult, "", 0, List.of());
		} catch (WdlLosslessTomlException fidelityFailure) {
			// Any temp file still owned is removed, and the refusal is logged with the exception's
			// reason and reported as DOCUMENT_FIDELITY_UNSUPPORTED.
			deleteBestEffort(temp);
			SolveZo.LOGGER.warn(
					"WDL admin Gate mutation refused lossless TOML edit operation={} target={} reason={}",
					operation, targetForResult, fidelityFailure.reason());
			return result(request.containerId(), operation,
					AdminMutationResultCode.DOCUMENT_FIDELITY_UNSUPPORTED, targetForResult, "", 0, List.of());
		} catch (IOException prepareFailure) {
			deleteBestEffort(temp);
			// An IOException after the proven commit means gates.toml already changed, so recovery
			// is recorded with the revision observed now; before the commit it is only a
			// preparation failure.
			if (commitProven) {
				String observed = WdlConfigRevision.computeCurrent().orElse("");
				WdlAdminRecoveryState.enter(operation, targetForResult, baseRevision,
						expectedRevision, observed, "GATE_POST_COMMIT_IO_EXCEPTION");
				return result(request.containerId(), operation,
						AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
						targetForResult, "", 0, List.of());
			}
			SolveZo.LOGGER.error(
					"WDL admin Gate mutation prepare failed operation={} target={}", operation, targetForResult,
					prepareFailure);
			return result(request.containerId(), operation,
					AdminMutationResultCode.IO_PREPARE_FAILED, targetForResult, "", 0, List.of());
		} catch (RuntimeException unexpected) {
			deleteBestEffort(temp);
			// Same split as for IOException: after the proven commit an unexpected exception
			// enters recovery, and before it gives INTERNAL_ERROR with the temp file removed.
			if (commitProven) {
				String observed = WdlConfigRevision.computeCurrent().orElse("");
				WdlAdminRecoveryState.enter(operation, targetForResult, baseRevision,
						expectedRevision, observed, "GATE_POST_COMMIT_INTERNAL_EXCEPTION");
				return result(request.containerId(), operation,
						AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED,
						targetForResult, "", 0, List.of());
			}
			SolveZo.LOGGER.error(
					"WDL admin Gate mutation internal failure before commit operation={} target={}",
					operation, targetForResult, unexpected);
			return result(request.containerId(), operation,
					AdminMutationResultCode.INTERNAL_ERROR, targetForResult, "", 0, List.of());
		}
	}

	/**
	 * Collects issues instead of stopping at the first one and always returns a normalized DTO
	 * alongside them. Strings are canonicalized, and modes are trimmed and upper-cased. Numbers
	 * are range-checked but left unchanged. A null gate yields emptyDto with a single GENERAL
	 * REQUIRED issue.
	 */
	private static Validation validateRequest(AdminMutationOperation operation, WorkbenchGateMutationRequest request) {
		GateEditableDto in = request.gate();
		List<AdminValidationIssue> issues = new ArrayList<>();
		if (in == null) {
			add(issues, AdminValidationIssue.Field.GENERAL, AdminValidationIssue.Code.REQUIRED);
			return new Validation(emptyDto(), bounded(issues));
		}

		String id = safe(in.id());
		// Checked with validBareId; the id is not trimmed or lowercased, so surrounding spaces
		// fail rather than being stripped.
		if (!validBareId(id)) add(issues, AdminValidationIssue.Field.ID, AdminValidationIssue.Code.INVALID_FORMAT);
		if (operation == AdminMutationOperation.UPDATE && !id.equals(safe(request.targetId()))) {
			add(issues, AdminValidationIssue.Field.ID, AdminValidationIssue.Code.IMMUTABLE_CHANGED);
		}
		String display = safe(in.displayName());
		// Display names may be up to 256 characters and must not contain ISO control characters
		// such as tab or newline.
		if (display.length() > 256) add(issues, AdminValidationIssue.Field.DISPLAY_NAME, AdminValidationIssue.Code.TOO_LONG);
		if (containsControl(display)) add(issues, AdminValidationIssue.Field.DISPLAY_NAME, AdminValidationIssue.Code.INVALID_FORMAT);

		// canonicalBlock returns the canonical id, or the lowercased raw text when
		// canonicalization fails, so the DTO is still built.
		String frame = canonicalBlock(in.frameBlock(), AdminValidationIssue.Field.GATE_FRAME_BLOCK, issues);
		String corner = canonicalBlock(in.cornerBlock(), AdminValidationIssue.Field.GATE_CORNER_BLOCK, issues);
		int minW = in.minInnerWidth();
		int minH = in.minInnerHeight();
		int maxW = in.maxInnerWidth();
		int maxH = in.maxInnerHeight();
		// Inclusive ranges: widths 2..32 and heights 3..32. A min greater than its max is flagged
		// on the max field; for example, minW=5 and maxW=4 gives GATE_MAX_WIDTH OUT_OF_RANGE.
		if (minW < 2 || minW > 32) add(issues, AdminValidationIssue.Field.GATE_MIN_WIDTH, AdminValidationIssue.Code.OUT_OF_RANGE);
		if (minH < 3 || minH > 32) add(issues, AdminValidationIssue.Field.GATE_MIN_HEIGHT, AdminValidationIssue.Code.OUT_OF_RANGE);
		if (maxW < 2 || maxW > 32) add(issues, AdminValidationIssue.Field.GATE_MAX_WIDTH, AdminValidationIssue.Code.OUT_OF_RANGE);
		if (maxH < 3 || maxH > 32) add(issues, AdminValidationIssue.Field.GATE_MAX_HEIGHT, AdminValidationIssue.Code.OUT_OF_RANGE);
		if (minW > maxW) add(issues, AdminValidationIssue.Field.GATE_MAX_WIDTH, AdminValidationIssue.Code.OUT_OF_RANGE);
		if (minH > maxH) add(issues, AdminValidationIssue.Field.GATE_MAX_HEIGHT, AdminValidationIssue.Code.OUT_OF_RANGE);

		// Selection is normalized first because canonicalDestinations applies extra rules only for
		// LIST.
		String selection = safe(in.selectionMode()).trim().toUpperCase(Locale.ROOT);
		if (!SELECTION_MODES.contains(selection)) add(issues, AdminValidationIssue.Field.GATE_SELECTION_MODE, AdminValidationIssue.Code.INVALID_FORMAT);
		List<String> destinations = canonicalDestinations(in.dimensions(), selection, issues);
		List<String> igniters = canonicalIgniters(in.allowedIgniters(), issues);

		// -1 means the gate stays open indefinitely.
		int open = in.openTimeSeconds();
		// Zero and anything below -1 are rejected; positive values have no upper bound here, so -2
		// fails while 1 passes.
		if (open == 0 || open < -1) add(issues, AdminValidationIssue.Field.GATE_OPEN_TIME, AdminValidationIssue.Code.OUT_OF_RANGE);
		int cooldown = in.reopenCooldownSeconds();
		// A cooldown of zero is allowed; only negative values are rejected.
		if (cooldown < 0) add(issues, AdminValidationIssue.Field.GATE_COOLDOWN, AdminValidationIssue.Code.OUT_OF_RANGE);
		List<GateCostEditableDto> costs = canonicalCosts(operation, in.costs(), issues);
		// The normalized DTO is built even when issues exist; mutate uses it only when the issue
		// list is empty.
		GateEditableDto normalized = new GateEditableDto(id, display, in.enabled(), frame, corner, minW, minH, maxW, maxH,
				selection, destinations, igniters, open, cooldown, costs);
		return new Validation(normalized, bounded(issues));
	}

	/**
	 * Each raw entry is canonicalized against the lowercased ids of the loaded dimensions.
	 * Unknown, over-long and repeated entries are flagged and dropped, and more than 128 entries
	 * is flagged without truncating. Because add deduplicates, several unknown entries produce one
	 * issue.
	 */
	private static List<String> canonicalDestinations(
			List<String> input, String selection, List<AdminValidationIssue> issues) {
		List<String> values = input == null ? List.of() : input;
		if (values.size() > 128) add(issues, AdminValidationIssue.Field.GATE_DESTINATION, AdminValidationIssue.Code.OUT_OF_RANGE);
		Set<String> configured = new HashSet<>();
		for (DimensionDefinition d : WdlConfigManager.getDimensions()) configured.add(safe(d.id()).toLowerCase(Locale.ROOT));
		List<String> out = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (String raw : values) {
			String canonical = WdlAdminGateConfigParser.canonicalDestination(raw, configured);
			if (canonical == null) {
				add(issues, AdminValidationIssue.Field.GATE_DESTINATION, AdminValidationIssue.Code.UNKNOWN_REFERENCE);
				continue;
			}
			if (canonical.length() > 128) {
				add(issues, AdminValidationIssue.Field.GATE_DESTINATION, AdminValidationIssue.Code.TOO_LONG);
				continue;
			}
			if (!seen.add(canonical)) {
				add(issues, AdminValidationIssue.Field.GATE_DESTINATION, AdminValidationIssue.Code.DUPLICATE);
				continue;
			}
			out.add(canonical);
		}
		// Under LIST at least one destination is required, and "minecraft:overworld" may only
		// appear alone; ["minecraft:overworld", "a"] gives SEMANTIC_MISMATCH. Under ALL the list
		// may be empty.
		if ("LIST".equals(selection)) {
			if (out.isEmpty()) add(issues, AdminValidationIssue.Field.GATE_DESTINATION, AdminValidationIssue.Code.REQUIRED);
			if (out.contains("minecraft:overworld") && out.size() > 1) {
				add(issues, AdminValidationIssue.Field.GATE_DESTINATION, AdminValidationIssue.Code.SEMANTIC_MISMATCH);
			}
		}
		return List.copyOf(out);
	}

	/**
	 * At most 16 entries; each must canonicalize to one of SUPPORTED_IGNITERS and appear once.
	 * Failing entries are dropped from the result, and an empty list is accepted.
	 */
	private static List<String> canonicalIgniters(List<String> input, List<AdminValidationIssue> issues) {
		List<String> values = input == null ? List.of() : input;
		if (values.size() > 16) add(issues, AdminValidationIssue.Field.GATE_IGNITER, AdminValidationIssue.Code.OUT_OF_RANGE);
		List<String> out = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (String raw : values) {
			String canonical = WdlAdminGateConfigParser.canonicalResource(raw);
			if (canonical == null || !SUPPORTED_IGNITERS.contains(canonical)) {
				add(issues, AdminValidationIssue.Field.GATE_IGNITER, AdminValidationIssue.Code.UNKNOWN_REFERENCE);
				continue;
			}
			if (canonical.length() > 128) {
				add(issues, AdminValidationIssue.Field.GATE_IGNITER, AdminValidationIssue.Code.TOO_LONG);
				continue;
			}
			if (!seen.add(canonical)) {
				add(issues, AdminValidationIssue.Field.GATE_IGNITER, AdminValidationIssue.Code.DUPLICATE);
				continue;
			}
			out.add(canonical);
		}
		return List.copyOf(out);
	}

	/**
	 * Each non-null row is normalized and kept even when flagged, while null rows are flagged and
	 * dropped. More than 24 rows is flagged without truncating. Ordinals link rows to their source
	 * position: CREATE rows must use -1, and UPDATE rows use -1 for new entries or a non-negative
	 * ordinal at most once.
	 */
	private static List<GateCostEditableDto> canonicalCosts(AdminMutationOperation operation,
			List<GateCostEditableDto> input, List<AdminValidationIssue> issues) {
		List<GateCostEditableDto> values = input == null ? List.of() : input;
		if (values.size() > 24) add(issues, AdminValidationIssue.Field.GATE_COST_LIST, AdminValidationIssue.Code.OUT_OF_RANGE);
		List<GateCostEditableDto> out = new ArrayList<>();
		Set<Integer> ordinals = new HashSet<>();
		for (GateCostEditableDto row : values) {
			if (row == null) {
				add(issues, AdminValidationIssue.Field.GATE_COST_LIST, AdminValidationIssue.Code.REQUIRED);
				continue;
			}
			// New rows carry ordinal -1; existing rows reference their source position once.
			int ordinal = row.sourceOrdinal();
			if (operation == AdminMutationOperation.CREATE && ordinal != -1) {
				add(issues, AdminValidationIssue.Field.GATE_COST_LIST, AdminValidationIssue.Code.INVALID_FORMAT);
			} else if (ordinal < -1 || ordinal >= 0 && !ordinals.add(ordinal)) {
				add(issues, AdminValidationIssue.Field.GATE_COST_LIST,
						ordinal >= 0 ? AdminValidationIssue.Code.DUPLICATE : AdminValidationIssue.Code.INVALID_FORMAT);
			}
			String type = safe(row.type()).trim().toUpperCase(Locale.ROOT);
			String mode = safe(row.amountMode()).trim().toUpperCase(Locale.ROOT);
			if (!COST_TYPES.contains(type)) add(issues, AdminValidationIssue.Field.GATE_COST_TYPE, AdminValidationIssue.Code.INVALID_FORMAT);
			if (!AMOUNT_MODES.contains(mode)) add(issues, AdminValidationIssue.Field.GATE_COST_AMOUNT_MODE, AdminValidationIssue.Code.INVALID_FORMAT);
			// An empty item becomes "minecraft:air" before canonicalization, so rows of non-item
			// types still carry a canonical item string.
			String item = safe(row.item()).trim().toLowerCase(Locale.ROOT);
			if (item.isEmpty()) item = "minecraft:air";
			String canonicalItem = WdlAdminGateConfigParser.canonicalResource(item);
			// On failure the lowercased text is kept so the row still appears in the normalized
			// list.
			if (canonicalItem == null || canonicalItem.length() > 128) {
				add(issues, AdminValidationIssue.Field.GATE_COST_ITEM, AdminValidationIssue.Code.INVALID_FORMAT);
				canonicalItem = item;
			}
			if ("ITEM".equals(type) && !WdlAdminGateConfigParser.validItem(canonicalItem)) {
				add(issues, AdminValidationIssue.Field.GATE_COST_ITEM, AdminValidationIssue.Code.UNKNOWN_REFERENCE);
			}
			// Amount, min and max must be non-negative; min <= max is enforced only for RANGE, so
			// FIXED with min=5 and max=1 passes.
			if (row.amount() < 0) add(issues, AdminValidationIssue.Field.GATE_COST_AMOUNT, AdminValidationIssue.Code.OUT_OF_RANGE);
			if (row.min() < 0 || row.max() < 0 || "RANGE".equals(mode) && row.min() > row.max()) {
				add(issues, AdminValidationIssue.Field.GATE_COST_RANGE, AdminValidationIssue.Code.OUT_OF_RANGE);
			}
			out.add(new GateCostEditableDto(ordinal, type, canonicalItem, mode, row.amount(), row.min(), row.max()));
		}
		return List.copyOf(out);
	}

	/**
	 * Returns the canonical id when canonicalResource accepts the input. The id must also be
	 * registered in ForgeRegistries.BLOCKS and must not resolve to Blocks.f_50016_.
	 */
	private static String canonicalBlock(String raw, AdminValidationIssue.Field field,
			List<AdminValidationIssue> issues) {
		String canonical = WdlAdminGateConfigParser.canonicalResource(raw);
		if (canonical == null) {
			add(issues, field, AdminValidationIssue.Code.INVALID_FORMAT);
			return safe(raw).trim().toLowerCase(Locale.ROOT);
		}
		if (canonical.length() > 128) add(issues, field, AdminValidationIssue.Code.TOO_LONG);
		ResourceLocation id = ResourceLocation.m_135820_(canonical);
		if (id == null || !ForgeRegistries.BLOCKS.containsKey(id)
				|| ForgeRegistries.BLOCKS.getValue(id) == Blocks.f_50016_) {
			add(issues, field, AdminValidationIssue.Code.UNKNOWN_REFERENCE);
		}
		return canonical;
	}

	/**
	 * For CREATE the candidate must hold exactly one more definition, and the new one must equal
	 * toDefinition(requested, false). For UPDATE the count must stay the same, and the target must
	 * equal what withMutation derives from the current definition. Both cases require every other
	 * gate to be unchanged.
	 */
	private static boolean proveCandidate(AdminMutationOperation operation,
			WdlAdminGateConfigParser.ParseResult before, WdlAdminGateConfigParser.ParseResult after,
			String targetId, GateDefinition currentTarget, GateEditableDto source, GateEditableDto requested) {
		if (!after.sourceValid() || after.ambiguous()) return false;
		if (operation == AdminMutationOperation.CREATE) {
			if (after.definitions().size() != before.definitions().size() + 1) return false;
			GateDefinition created = findExact(after.definitions(), requested.id());
			if (created == null || !created.equals(toDefinition(requested, false))) return false;
			return unchangedExcept(before.definitions(), after.definitions(), null, requested.id());
		}
		if (before.definitions().size() != after.definitions().size() || currentTarget == null || source == null) {
			return false;
		}
		GateDefinition changed = findExact(after.definitions(), targetId);
		GateDefinition expected = withMutation(currentTarget, source, requested);
		if (changed == null || !changed.equals(expected)) return false;
		return unchangedExcept(before.definitions(), after.definitions(), targetId, targetId);
	}

	/**
	 * Maps the after list by id, then requires each before gate other than excludedBefore to have
	 * an equal counterpart. The second pass counts after gates other than excludedAfter. For
	 * example, CREATE with before=3 and after=4 passes only if exactly 3 non-new gates remain, so
	 * an extra gate fails the proof.
	 */
	private static boolean unchangedExcept(
			List<GateDefinition> before, List<GateDefinition> after,
			String excludedBefore, String excludedAfter) {
		Map<String, GateDefinition> afterById = new HashMap<>();
		for (GateDefinition gate : after) afterById.put(gate.id(), gate);
		for (GateDefinition gate : before) {
			if (excludedBefore != null && excludedBefore.equals(gate.id())) continue;
			GateDefinition other = afterById.get(gate.id());
			if (other == null || !other.equals(gate)) return false;
		}
		if (excludedAfter == null) return true;
		int expectedUnchanged = before.size() - (excludedBefore == null ? 0 : 1);
		int actualUnchanged = 0;
		for (GateDefinition gate : after) if (!excludedAfter.equals(gate.id())) actualUnchanged++;
		return actualUnchanged == expectedUnchanged;
	}

	/**
	 * For dimensions, igniters and costs, the current definition's list is kept when the requested
	 * list equals the source DTO's. Otherwise the requested list is used. The id and
	 * legacyReturnAlias always come from the current definition, and every scalar field comes from
	 * the request.
	 */
	private static GateDefinition withMutation(
			GateDefinition current, GateEditableDto source, GateEditableDto requested) {
		List<String> dimensions = source.dimensions().equals(requested.dimensions())
				? current.dimensions() : requested.dimensions();
		List<String> igniters = source.allowedIgniters().equals(requested.allowedIgniters())
				? current.allowedIgniters() : requested.allowedIgniters();
		List<GateCostDefinition> costs = source.costs().equals(requested.costs())
				? current.costs() : toCostDefinitions(requested.costs());
		return new GateDefinition(current.id(), requested.displayName(), requested.enabled(),
				requested.frameBlock(), requested.cornerBlock(),
				requested.minInnerWidth(), requested.minInnerHeight(),
				requested.maxInnerWidth(), requested.maxInnerHeight(),
				List.copyOf(igniters), requested.selectionMode(), List.copyOf(dimensions),
				requested.openTimeSeconds(), requested.reopenCooldownSeconds(),
				List.copyOf(costs), current.legacyReturnAlias());
	}

	/**
	 * CREATE passes legacyReturn=false, so a newly created gate never carries the legacy return
	 * alias.
	 */
	private static GateDefinition toDefinition(GateEditableDto dto, boolean legacyReturn) {
		return new GateDefinition(dto.id(), dto.displayName(), dto.enabled(), dto.frameBlock(), dto.cornerBlock(),
				dto.minInnerWidth(), dto.minInnerHeight(), dto.maxInnerWidth(), dto.maxInnerHeight(),
				List.copyOf(dto.allowedIgniters()), dto.selectionMode(), List.copyOf(dto.dimensions()),
				dto.openTimeSeconds(), dto.reopenCooldownSeconds(), toCostDefinitions(dto.costs()), legacyReturn);
	}

	/**
	 * Field-by-field copy that drops sourceOrdinal, so cost equality ignores ordinals.
	 */
	private static List<GateCostDefinition> toCostDefinitions(List<GateCostEditableDto> rows) {
		List<GateCostDefinition> out = new ArrayList<>();
		for (GateCostEditableDto row : rows) out.add(new GateCostDefinition(
				row.type(), row.item(), row.amountMode(), row.amount(), row.min(), row.max()));
		return List.copyOf(out);
	}

	/**
	 * Compares the parsed gates position by position, so reordering gates or changing a gate's
	 * source destination, igniter or cost count fails the check even when the definitions match.
	 */
	private static boolean sameSourceShape(WdlAdminGateConfigParser.ParseResult left,
			WdlAdminGateConfigParser.ParseResult right) {
		if (left.gates().size() != right.gates().size()) return false;
		for (int i = 0; i < left.gates().size(); i++) {
			WdlAdminGateConfigParser.ParsedGate a = left.gates().get(i);
			WdlAdminGateConfigParser.ParsedGate b = right.gates().get(i);
			if (!a.sourceId().equals(b.sourceId()) || a.editorState() != b.editorState()
					|| a.sourceDestinationCount() != b.sourceDestinationCount()
					|| a.sourceIgniterCount() != b.sourceIgniterCount()
					|| a.sourceCostCount() != b.sourceCostCount()) return false;
		}
		return true;
	}

	/**
	 * True when an enabled gate is disabled, when the frame or corner block changes, or when any
	 * of the four inner size bounds changes. Changes to destinations, igniters, costs or timing,
	 * and enabling a disabled gate, do not count.
	 */
	private static boolean invalidatesActiveGate(GateDefinition current, GateEditableDto requested) {
		return current.enabled() && !requested.enabled()
				|| !current.frameBlock().equals(requested.frameBlock())
				|| !current.cornerBlock().equals(requested.cornerBlock())
				|| current.minInnerWidth() != requested.minInnerWidth()
				|| current.minInnerHeight() != requested.minInnerHeight()
				|| current.maxInnerWidth() != requested.maxInnerWidth()
				|| current.maxInnerHeight() != requested.maxInnerHeight();
	}

	/**
	 * Returns null both when no gate matches and when more than one does, so duplicate ids fail
	 * callers' proofs.
	 */
	private static GateDefinition findExact(List<GateDefinition> gates, String id) {
		GateDefinition found = null;
		for (GateDefinition gate : gates) {
			if (!safe(id).equals(gate.id())) continue;
			if (found != null) return null;
			found = gate;
		}
		return found;
	}

	/**
	 * Same contract as findExact, except the comparison ignores case.
	 */
	private static GateDefinition findIgnoreCase(List<GateDefinition> gates, String id) {
		GateDefinition found = null;
		for (GateDefinition gate : gates) {
			if (!safe(id).equalsIgnoreCase(gate.id())) continue;
			if (found != null) return null;
			found = gate;
		}
		return found;
	}

	/**
	 * The id must be non-empty, at most 128 characters, free of surrounding whitespace and of ':'.
	 * It must also come back unchanged as the path when parsed under the solvezo
	 * namespace.
	 */
	private static boolean validBareId(String id) {
		if (id == null || id.isEmpty() || id.length() > 128 || !id.equals(id.trim())) return false;
		if (id.indexOf(':') >= 0) return false;
		ResourceLocation parsed = ResourceLocation.m_135820_("solvezo:" + id);
		return parsed != null && "solvezo".equals(parsed.m_135827_()) && id.equals(parsed.m_135815_());
	}

	/**
	 * Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F.
	 */
	private static boolean containsControl(String value) {
		for (int i = 0; i < value.length(); i++) if (Character.isISOControl(value.charAt(i))) return true;
		return false;
	}

	/**
	 * Skips an issue already present by equals, so repeated failures of the same field and code
	 * are reported once.
	 */
	private static void add(List<AdminValidationIssue> issues,
			AdminValidationIssue.Field field, AdminValidationIssue.Code code) {
		AdminValidationIssue issue = new AdminValidationIssue(field, code);
		if (!issues.contains(issue)) issues.add(issue);
	}

	/**
	 * Keeps the first 16 issues in insertion order as an unmodifiable copy.
	 */
	private static List<AdminValidationIssue> bounded(List<AdminValidationIssue> issues) {
		int max = 16;
		return List.copyOf(issues.subList(0, Math.min(max, issues.size())));
	}

	private static WorkbenchMutationResult duplicateId(int containerId, AdminMutationOperation op, String id) {
		return validationError(containerId, op, id, AdminValidationIssue.Field.ID,
				AdminValidationIssue.Code.DUPLICATE);
	}

	private static WorkbenchMutationResult semanticFailure(int containerId, AdminMutationOperation op, String target) {
		return validationError(containerId, op, target, AdminValidationIssue.Field.GENERAL,
				AdminValidationIssue.Code.SEMANTIC_MISMATCH);
	}

	private static WorkbenchMutationResult validationError(int containerId, AdminMutationOperation op, String target,
			AdminValidationIssue.Field field, AdminValidationIssue.Code code) {
		return result(containerId, op, AdminMutationResultCode.VALIDATION_ERROR, target, "", 0,
				List.of(new AdminValidationIssue(field, code)));
	}

	/**
	 * Null-safe wrapper: null strings become empty, a negative page becomes 0 and issues are
	 * capped at 16.
	 */
	private static WorkbenchMutationResult result(int containerId, AdminMutationOperation op,
			AdminMutationResultCode code, String targetId, String newRevision, int page,
			List<AdminValidationIssue> issues) {
		return new WorkbenchMutationResult(
				containerId, op, code, safe(targetId), safe(newRevision), Math.max(0, page), bounded(issues));
	}

	/**
	 * Reads each file fully; a missing file throws IOException, which before the commit is
	 * reported as IO_PREPARE_FAILED.
	 */
	private static ConfigBytes readConfigBytes(Path configDir) throws IOException {
		return new ConfigBytes(Files.readAllBytes(configDir.resolve("common.toml")),
				Files.readAllBytes(configDir.resolve("dimensions.toml")),
				Files.readAllBytes(configDir.resolve("gates.toml")));
	}

	/**
	 * A null path is a no-op, and deletion errors are swallowed so cleanup never masks the result
	 * being returned.
	 */
	private static void deleteBestEffort(Path path) {
		if (path == null) return;
		try { Files.deleteIfExists(path); } catch (IOException ignored) { }
	}

	/**
	 * Placeholder DTO paired with the GENERAL REQUIRED issue when no gate is supplied.
	 */
	private static GateEditableDto emptyDto() {
		return new GateEditableDto("", "", true, "minecraft:obsidian", "minecraft:obsidian",
				2, 3, 32, 32, "ALL", List.of(), List.of(), 10, 0, List.of());
	}

	/**
	 * Maps null to the empty string so comparisons and results never see null.
	 */
	private static String safe(String value) { return value == null ? "" : value; }

	private record Validation(GateEditableDto dto, List<AdminValidationIssue> issues) { }

	private record ConfigBytes(byte[] common, byte[] dimensions, byte[] gates) { }
}
