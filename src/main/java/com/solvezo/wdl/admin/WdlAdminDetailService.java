/*
 * Builds the dimension editor snapshot sent to an admin client. The build refuses to proceed
 * unless the configuration loaded in memory has a valid revision equal to the one computed from
 * disk. For `CREATE` the snapshot holds a fixed default form. For every other operation it finds
 * the stored dimension by ID and flattens it into editable DTOs, filling each missing section with
 * a default. The snapshot also carries the verified revision and the current recovery state.
 */
package com.solvezo.wdl.admin;

import com.solvezo.wdl.admin.dto.DimensionDestinationEditableDto;
import com.solvezo.wdl.admin.dto.DimensionEditableDto;
import com.solvezo.wdl.admin.dto.DimensionEnvironmentEditableDto;
import com.solvezo.wdl.admin.dto.DimensionPlayerPolicyEditableDto;
import com.solvezo.wdl.admin.dto.DimensionTimeLimitEditableDto;
import com.solvezo.wdl.config.AnchorPolicyDefinition;
import com.solvezo.wdl.config.BedRespawnDefinition;
import com.solvezo.wdl.config.DestinationDefinition;
import com.solvezo.wdl.config.DimensionDefinition;
import com.solvezo.wdl.config.DimensionEnvironmentDefinition;
import com.solvezo.wdl.config.DimensionRuntimeDefinition;
import com.solvezo.wdl.config.DimensionTimeLimitDefinition;
import com.solvezo.wdl.config.RespawnDefinition;
import com.solvezo.wdl.config.ReturnScrollDefinition;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.network.WorkbenchDimensionEditorSnapshot;

public final class WdlAdminDetailService {
  private WdlAdminDetailService() {}

  /**
   * Exactly one of the snapshot and the error is non-null, depending on which factory created the
   * result.
   */
  public record Result(WorkbenchDimensionEditorSnapshot snapshot, AdminErrorCode error) {
    public static Result success(WorkbenchDimensionEditorSnapshot snapshot) { return new Result(snapshot, null); }
    public static Result error(AdminErrorCode code) { return new Result(null, code); }
  }

  public static Result buildDimensionEditor(int containerId, AdminMutationOperation operation, String targetId) {
    var loaded = WdlConfigManager.getLoadedConfigRevision();
    var disk = WdlConfigRevision.computeCurrent().orElse("");
    // Both revisions must pass the validity check before they are compared, so an unreadable disk
    // revision reports `REVISION_UNAVAILABLE` rather than `STALE_CONFIG`.
    if (!WdlConfigRevision.isValidRevision(loaded) || !WdlConfigRevision.isValidRevision(disk)) {
      return Result.error(AdminErrorCode.REVISION_UNAVAILABLE);
    }
    // Editing from an in-memory config that differs from the file on disk would base edits on
    // outdated data, so a mismatch is rejected.
    if (!loaded.equals(disk)) {
      return Result.error(AdminErrorCode.STALE_CONFIG);
    }
    DimensionEditableDto dto;
    // Any operation other than `CREATE` goes through the lookup below, whatever its kind.
    if (operation == AdminMutationOperation.CREATE) {
      dto = defaultDto();
    } else {
      // The ID match is exact and case-sensitive, and the first match wins. A null `targetId`
      // matches nothing and ends in `NOT_FOUND`.
      var definition = WdlConfigManager.getDimensions().stream().filter(d -> d.id().equals(targetId)).findFirst().orElse(null);
      if (definition == null) {
        return Result.error(AdminErrorCode.NOT_FOUND);
      }
      dto = toDto(definition);
    }
    // The snapshot carries the loaded revision, which at this point equals the disk revision, so
    // later mutations can be checked against it.
    return Result.success(new WorkbenchDimensionEditorSnapshot(containerId, operation, loaded, WdlAdminRecoveryState.state(), dto));
  }

  /**
   * The "INHERIT", "NONE" and "PREVIOUS" strings act as sentinels for unset enum values, matching
   * the strings `toDto` writes when those fields are null.
   */
  private static DimensionEditableDto defaultDto() {
    return new DimensionEditableDto("", "", true, "", "COMMON", false, 0,
        false, false, 30, new DimensionDestinationEditableDto(true, true, 0, 80, 0, 0.0F, 0.0F),
        new DimensionPlayerPolicyEditableDto("INHERIT", false, true, false, 0, true),
        new DimensionEnvironmentEditableDto("INHERIT", false, 0, "INHERIT"),
        new DimensionTimeLimitEditableDto("NONE", 0, "PREVIOUS"));
  }

  private static DimensionEditableDto toDto(DimensionDefinition definition) {
    // Each null section is replaced with a default. The destination fallback uses the same values
    // as `defaultDto`, so a dimension without one edits like a new dimension.
    var runtime = definition.runtime() == null ? DimensionRuntimeDefinition.lazy() : definition.runtime();
    var destination = definition.destination() == null ? new DestinationDefinition(true, true, 0, 80, 0, 0.0F, 0.0F) : definition.destination();
    var respawn = definition.respawn() == null ? RespawnDefinition.inherit() : definition.respawn();
    var bed = definition.bed() == null ? BedRespawnDefinition.disabled() : definition.bed();
    var scroll = definition.returnScroll() == null ? ReturnScrollDefinition.inherit() : definition.returnScroll();
    var anchor = definition.anchor() == null ? AnchorPolicyDefinition.enabledByDefault() : definition.anchor();
    var environment = definition.environment() == null ? DimensionEnvironmentDefinition.inherit() : definition.environment();
    var timeLimit = definition.timeLimit() == null ? DimensionTimeLimitDefinition.disabled() : definition.timeLimit();
    // Nullable numbers become a flag plus a value: a weight override of 7 gives (true, 7), and
    // null gives (false, 0). Enums become their names, or the sentinel strings when null.
    return new DimensionEditableDto(definition.id(), definition.displayName(), definition.enabled(), definition.folder(),
        definition.rarity(), definition.weightOverride() != null, definition.weightOverride() == null ? 0 : definition.weightOverride().intValue(),
        runtime.keepLoaded(), runtime.resetOnEmpty(), runtime.resetDelaySeconds(),
        new DimensionDestinationEditableDto(destination.preferAnchor(), destination.preferWorldSpawn(), destination.fallbackX(), destination.fallbackY(), destination.fallbackZ(), destination.fallbackYaw(), destination.fallbackPitch()),
        new DimensionPlayerPolicyEditableDto(respawn.mode(), bed.allowBedRespawn(), scroll.enabled(), scroll.xpLevelCostOverride() != null, scroll.xpLevelCostOverride() == null ? 0 : scroll.xpLevelCostOverride().intValue(), anchor.enabled()),
        new DimensionEnvironmentEditableDto(environment.gameMode() == null ? "INHERIT" : environment.gameMode().name(), environment.fixedTime() != null, environment.fixedTime() == null ? 0 : environment.fixedTime().intValue(), environment.difficulty() == null ? "INHERIT" : environment.difficulty().name()),
        new DimensionTimeLimitEditableDto(timeLimit.durationUnit() == null ? "NONE" : timeLimit.durationUnit().name(), timeLimit.durationValue(), timeLimit.exitDestination() == null ? "PREVIOUS" : timeLimit.exitDestination().name()));
  }
}
