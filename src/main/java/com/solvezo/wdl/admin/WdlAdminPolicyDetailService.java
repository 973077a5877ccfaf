/*
 * Builds the editor view of one policy rule for one dimension by reading dimensions.toml directly.
 * buildPolicyEditor first requires equal, valid loaded and disk revisions and a dimension present
 * in the loaded config, then calls inspect. inspect walks dimension, family table, direction
 * table, mode and list, checking the type at each level, and canonicalizes every entry into a
 * resource id string. Each problem is reported as an Inspection state rather than an exception.
 * Only an unexpected RuntimeException yields null, which becomes INTERNAL_ERROR.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.admin.dto.DimensionPolicyRuleEditableDto;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.network.WorkbenchPolicyEditorSnapshot;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class WdlAdminPolicyDetailService {
	/**
	 * Inventory rules accept BLOCK_ALL and travel rules accept ALLOW_ALL. Both accept WHITELIST
	 * and BLACKLIST.
	 */
	private static final Set<String> INVENTORY_MODES = Set.of("BLOCK_ALL", "WHITELIST", "BLACKLIST");
	private static final Set<String> TRAVEL_MODES = Set.of("ALLOW_ALL", "WHITELIST", "BLACKLIST");

	private WdlAdminPolicyDetailService() { }

	/**
	 * sourceEntryCount is the raw list size in the file, reported even when the entries are
	 * rejected.
	 */
	public record Inspection(
			AdminPolicyEditorState state,
			int sourceEntryCount,
			DimensionPolicyRuleEditableDto dto) { }

	public record Result(WorkbenchPolicyEditorSnapshot snapshot, AdminErrorCode error) {
		public static Result success(WorkbenchPolicyEditorSnapshot snapshot) {
			return new Result(snapshot, null);
		}

		public static Result error(AdminErrorCode error) {
			return new Result(null, error);
		}
	}

	public static Result buildPolicyEditor(int containerId, String dimensionId, AdminPolicyRule rule) {
		String loadedRevision = WdlConfigManager.getLoadedConfigRevision();
		String diskRevision = WdlConfigRevision.computeCurrent().orElse("");

		if (!WdlConfigRevision.isValidRevision(loadedRevision) || !WdlConfigRevision.isValidRevision(diskRevision)) {
			return Result.error(AdminErrorCode.REVISION_UNAVAILABLE);
		}

		if (!loadedRevision.equals(diskRevision)) {
			return Result.error(AdminErrorCode.STALE_CONFIG);
		}

		// Existence is checked against the loaded definitions, while inspect reads the file again
		// and looks up the id there.
		boolean dimensionExists = WdlConfigManager.getDimensions().stream()
				.anyMatch(d -> d.id().equals(dimensionId));
		if (!dimensionExists) {
			return Result.error(AdminErrorCode.NOT_FOUND);
		}

		Inspection inspection = inspect(dimensionId, rule);
		// inspect returns null only from its catch block.
		if (inspection == null) {
			return Result.error(AdminErrorCode.INTERNAL_ERROR);
		}

		return Result.success(new WorkbenchPolicyEditorSnapshot(
				containerId, dimensionId, loadedRevision, WdlAdminRecoveryState.state(),
				rule, inspection.state(), inspection.sourceEntryCount(), inspection.dto()));
	}

	public static Inspection inspect(String dimensionId, AdminPolicyRule rule) {
		Path dimensionsFile = WdlConfigManager.getConfigDir().resolve("dimensions.toml");
		try (CommentedFileConfig root = CommentedFileConfig.builder(dimensionsFile).sync().build()) {
			root.load();
			Config target = findUniqueTarget(root, dimensionId);
			// A missing or duplicated dimension id is reported as SOURCE_INVALID with the rule's
			// default mode and a count of 0.
			if (target == null) {
				return new Inspection(AdminPolicyEditorState.SOURCE_INVALID, 0,
						new DimensionPolicyRuleEditableDto(rule.defaultMode(), List.of()));
			}

			Object familyObject = target.get(rule.familyKey());
			// An absent family or rule table is allowed and means defaults. A value present under
			// that key that is not a table is invalid.
			if (familyObject != null && !(familyObject instanceof Config)) {
				return invalid(rule, 0);
			}
			Config family = familyObject instanceof Config config ? config : null;

			Object ruleObject = family == null ? null : family.get(rule.directionKey());
			if (ruleObject != null && !(ruleObject instanceof Config)) {
				return invalid(rule, 0);
			}
			Config ruleConfig = ruleObject instanceof Config config ? config : null;

			String sourceMode = rule.defaultMode();
			if (ruleConfig != null) {
				Object mode = ruleConfig.get("mode");
				if (mode != null) {
					if (!(mode instanceof String modeText)) {
						return invalid(rule, 0);
					}
					// Mode text is trimmed and uppercased, so " whitelist " becomes WHITELIST.
					sourceMode = modeText.trim().toUpperCase(Locale.ROOT);
				}
			}

			Set<String> allowedModes = rule.inventory() ? INVENTORY_MODES : TRAVEL_MODES;
			// This also rejects a mode from the other rule kind, such as ALLOW_ALL on an inventory
			// rule.
			if (!allowedModes.contains(sourceMode)) {
				return invalid(rule, 0);
			}

			Object listObject = ruleConfig == null ? null : ruleConfig.get(rule.listKey());
			if (listObject != null && !(listObject instanceof List<?>)) {
				return invalid(rule, 0);
			}

			List<?> source = listObject instanceof List<?> list ? list : List.of();
			int sourceSize = source.size();
			// Too long a list keeps the mode and the true size, but sends no entries, so the
			// editor does not receive a partial list.
			if (sourceSize > 128) {
				return new Inspection(AdminPolicyEditorState.SOURCE_LIMIT_EXCEEDED, sourceSize,
						new DimensionPolicyRuleEditableDto(sourceMode, List.of()));
			}

			List<String> entries = new ArrayList<>(sourceSize);
			for (Object raw : source) {
				if (!(raw instanceof String entry)) {
					// One non-string entry rejects the whole list, while the count still reports
					// the source size.
					return invalid(rule, sourceSize);
				}
				String canonical = canonicalize(rule, entry);
				if (canonical == null) {
					return invalid(rule, sourceSize);
				}
				// The length limit applies to the canonical form, after trimming, lowercasing and
				// adding a namespace.
				if (canonical.length() > 128) {
					return new Inspection(AdminPolicyEditorState.SOURCE_LIMIT_EXCEEDED, sourceSize,
							new DimensionPolicyRuleEditableDto(sourceMode, List.of()));
				}
				entries.add(canonical);
			}

			return new Inspection(AdminPolicyEditorState.EDITABLE, sourceSize,
					new DimensionPolicyRuleEditableDto(sourceMode, entries));
		} catch (RuntimeException ex) {
			// The exception is logged with its target and rule, then null is returned for the
			// caller to map to INTERNAL_ERROR.
			SolveZo.LOGGER.error("Failed to inspect WDL policy target={} rule={}",
					dimensionId, rule, ex);
			return null;
		}
	}

	/**
	 * Invalid results fall back to the rule's default mode, not the mode written in the file.
	 */
	private static Inspection invalid(AdminPolicyRule rule, int sourceCount) {
		return new Inspection(AdminPolicyEditorState.SOURCE_INVALID, sourceCount,
				new DimensionPolicyRuleEditableDto(rule.defaultMode(), List.of()));
	}

	/**
	 * Elements that are not tables are skipped. The id is compared after toString and trim, and
	 * the match is case-sensitive. A second match returns null, so duplicate ids are treated the
	 * same as a missing one.
	 */
	private static Config findUniqueTarget(Config root, String dimensionId) {
		Object dimensionsObject = root.get("dimensions");
		if (!(dimensionsObject instanceof List<?> dimensions)) {
			return null;
		}
		Config match = null;
		for (Object object : dimensions) {
			if (!(object instanceof Config dimension)) {
				continue;
			}
			Object id = dimension.get("id");
			if (id == null || !dimensionId.equals(id.toString().trim())) {
				continue;
			}
			if (match != null) {
				return null;
			}
			match = dimension;
		}
		return match;
	}

	private static String canonicalize(AdminPolicyRule rule, String raw) {
		if (raw == null) {
			return null;
		}
		// Trimming and lowercasing happen before the empty check, so an all-whitespace entry is
		// rejected.
		String value = raw.trim().toLowerCase(Locale.ROOT);
		if (value.isEmpty()) {
			return null;
		}
		// Travel entries without a namespace get solvezo, so "Nether" becomes
		// "solvezo:nether". Inventory entries are parsed as written.
		if (rule.travel() && value.indexOf(':') < 0) {
			value = "solvezo:" + value;
		}

		ResourceLocation id = ResourceLocation.m_135820_(value);
		// A value that ResourceLocation.m_135820_ does not accept comes back as null, and the list
		// is then marked invalid.
		return id == null ? null : id.toString();
	}
}
