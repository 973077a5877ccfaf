/*
 * Builds the gate editor snapshot sent to a workbench screen, for either a new gate or an existing
 * gate read fresh from gates.toml. It first requires the loaded config revision and the on-disk
 * revision to both be valid and equal. CREATE then gets default values with zero source counts;
 * any other operation parses the file, finds the gate by exact id, and adds runtime activation
 * data. Every outcome is a Result carrying either a snapshot or an error code.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.solvezo.wdl.admin.dto.GateEditableDto;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.gate.GateRuntimeManager;
import com.solvezo.wdl.network.WorkbenchGateEditorSnapshot;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public final class WdlAdminGateDetailService {
	private WdlAdminGateDetailService() {}

	/**
	 * Built only through the factories, so exactly one of snapshot and error is non-null.
	 */
	public record Result(WorkbenchGateEditorSnapshot snapshot, AdminErrorCode error) {
		public static Result success(WorkbenchGateEditorSnapshot snapshot) {
			return new Result(snapshot, null);
		}

		public static Result error(AdminErrorCode error) {
			return new Result(null, error);
		}
	}

	public static Result buildGateEditor(int containerId, AdminMutationOperation operation, String targetGateId, MinecraftServer server) {
		String loadedRevision = WdlConfigManager.getLoadedConfigRevision();
		// An absent disk revision becomes the empty string, so it goes through the same validity
		// check as the loaded one.
		String diskRevision = WdlConfigRevision.computeCurrent().orElse("");

		if (!WdlConfigRevision.isValidRevision(loadedRevision) || !WdlConfigRevision.isValidRevision(diskRevision)) {
			return Result.error(AdminErrorCode.REVISION_UNAVAILABLE);
		}

		// Different revisions mean the file changed since the last load, so an editor built from
		// it would not match the running config.
		if (!loadedRevision.equals(diskRevision)) {
			return Result.error(AdminErrorCode.STALE_CONFIG);
		}

		// A new gate has no source entry, so the file is not read and every count in the snapshot
		// is zero.
		if (operation == AdminMutationOperation.CREATE) {
			GateEditableDto emptyDto = defaultDto();
			return Result.success(new WorkbenchGateEditorSnapshot(
					containerId, operation, loadedRevision, WdlAdminRecoveryState.state(),
					AdminGateEditorState.EDITABLE, false, 0, 0, 0, 0, 0, emptyDto));
		}

		Path gateFile = WdlConfigManager.getConfigDir().resolve("gates.toml");
		// The file is opened and loaded on every call, and try-with-resources closes it on every
		// return path.
		try (CommentedFileConfig root = CommentedFileConfig.builder(gateFile).sync().build()) {
			root.load();
			WdlAdminGateConfigParser.ParseResult parseResult = WdlAdminGateConfigParser.parse(root);
			WdlAdminGateConfigParser.ParsedGate parsed = parseResult.findExact(targetGateId);

			if (parsed == null) {
				return Result.error(AdminErrorCode.NOT_FOUND);
			}

			AdminGateEditorState state = parsed.editorState();
			// A gate that parsed cleanly is still downgraded to SOURCE_INVALID when the file as a
			// whole is invalid or has ambiguous ids. Any other state the parser chose is kept.
			if ((!parseResult.sourceValid() || parseResult.ambiguous()) && state == AdminGateEditorState.EDITABLE) {
				state = AdminGateEditorState.SOURCE_INVALID;
			}

			boolean pendingRuntime = GateRuntimeManager.hasPendingActivationForGate(targetGateId);
			int activeCount = GateRuntimeManager.activeGateCountForGate(server, targetGateId);

			return Result.success(new WorkbenchGateEditorSnapshot(
					containerId, operation, loadedRevision, WdlAdminRecoveryState.state(),
					state, pendingRuntime, activeCount,
					parsed.sourceDestinationCount(), parsed.sourceIgniterCount(),
					parsed.sourceCostCount(), parsed.sourceMaxResourceLength(),
					parsed.dto()));
		} catch (RuntimeException ex) {
			// Any RuntimeException from loading, parsing or the runtime queries becomes
			// INTERNAL_ERROR, and nothing is logged here.
			return Result.error(AdminErrorCode.INTERNAL_ERROR);
		}
	}

	/**
	 * Gives two empty strings, enabled true, obsidian for both block fields, the configured
	 * default min/max inner sizes and open time, selection mode LIST, empty lists and a zero.
	 */
	private static GateEditableDto defaultDto() {
		return new GateEditableDto(
				"", "",
				true,
				"minecraft:obsidian", "minecraft:obsidian",
				WdlConfigManager.getDefaultMinInnerWidth(),
				WdlConfigManager.getDefaultMinInnerHeight(),
				WdlConfigManager.getDefaultMaxInnerWidth(),
				WdlConfigManager.getDefaultMaxInnerHeight(),
				"LIST",
				List.of(),
				List.of(),
				WdlConfigManager.getDefaultGateOpenTimeSeconds(),
				0,
				List.of());
	}
}
