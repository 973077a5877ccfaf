package com.solvezo.wdl.client;

import com.solvezo.wdl.admin.AdminChooserKind;
import com.solvezo.wdl.admin.AdminChooserState;
import com.solvezo.wdl.admin.AdminDefinitionDeleteResultCode;
import com.solvezo.wdl.admin.AdminErrorCode;
import com.solvezo.wdl.admin.AdminMutationOperation;
import com.solvezo.wdl.admin.AdminMutationResultCode;
import com.solvezo.wdl.admin.AdminMutationState;
import com.solvezo.wdl.admin.AdminPolicyRule;
import com.solvezo.wdl.admin.AdminSection;
import com.solvezo.wdl.admin.AdminValidationIssue;
import com.solvezo.wdl.admin.dto.AdminChooserEntryDto;
import com.solvezo.wdl.admin.dto.AdminDeleteBlockerDto;
import com.solvezo.wdl.admin.dto.DimensionEditableDto;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;
import com.solvezo.wdl.network.WorkbenchChooserSnapshot;
import com.solvezo.wdl.network.WorkbenchDefinitionDeleteResult;
import com.solvezo.wdl.network.WorkbenchError;
import com.solvezo.wdl.network.WorkbenchMutationResult;
import com.solvezo.wdl.network.WorkbenchPageSnapshot;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class WdlWorkbenchScreen extends AbstractContainerScreen<WdlWorkbenchMenu> {
    private static final List<String> RARITIES = List.of("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "CUSTOM");
    private static final List<String> RESPAWN_MODES = List.of("INHERIT", "OVERWORLD", "VANILLA");
    private static final List<String> GAME_MODES = List.of("INHERIT", "SURVIVAL", "CREATIVE", "ADVENTURE", "SPECTATOR");
    private static final List<String> DIFFICULTIES = List.of("INHERIT", "PEACEFUL", "EASY", "NORMAL", "HARD");
    private static final List<String> TIME_UNITS = List.of("SECONDS", "MINUTES", "HOURS", "MINECRAFT_DAYS");
    private static final List<String> TIME_EXITS = List.of("PREVIOUS", "OVERWORLD");

private enum ViewMode { LIST, DETAIL, DELETE_CONFIRMATION, DIMENSION_ADD, DIMENSION_EDIT, GATE_ADD, GATE_EDIT }

    private AdminSection section = AdminSection.DIMENSIONS;
    private ViewMode mode = ViewMode.LIST;
    private boolean commonMode;
    private boolean commonLoading;
    private boolean commonMutationInFlight;
    private int pageIndex;
    private WorkbenchPageSnapshot snapshot;
    private AdminErrorCode error;
    private boolean loading = true;
    private boolean fatal;
    private String pendingOpenDimensionId;
    private String pendingOpenGateId;
    private AdminMutationOperation pendingEditorOperation;

    private boolean deleteInFlight;
    private AdminSection deleteSection;
    private String deleteTargetId = "";
    private String deleteConfirmationToken = "";
    private int deleteConfirmationExpiresInTicks;
    private AdminDefinitionDeleteResultCode lastDeleteCode;
    private List<AdminDeleteBlockerDto> deleteBlockers = List.of();
    private boolean deleteBlockersTruncated;

    private AdminMutationOperation editorOperation;
    private String editorBaseRevision = "";
    private AdminMutationState editorMutationState = AdminMutationState.AVAILABLE;
    private boolean editorStale;
    private boolean editorRecoveryForced;
    private boolean mutationInFlight;
    private boolean dimensionIdAutoOwned;
    private boolean updatingEditorFields;
    private boolean editorEnabled = true;
    private String editorRarity = "COMMON";
    private boolean editorKeepLoaded;
    private boolean editorResetOnEmpty;
    private boolean editorPreferAnchor = true;
    private boolean editorPreferWorldSpawn = true;
    private String editorRespawnMode = "INHERIT";
    private boolean editorAllowBedRespawn;
    private boolean editorReturnScrollEnabled = true;
    private boolean editorAnchorEnabled = true;
    private String editorGameMode = "INHERIT";
    private String editorDifficulty = "INHERIT";
    private boolean editorTimeLimitEnabled;
    private String editorTimeLimitUnit = "SECONDS";
    private String editorTimeLimitExit = "PREVIOUS";
    private List<AdminValidationIssue> validationIssues = List.of();
    private AdminMutationResultCode lastMutationCode;

    private AdminPolicyRule pendingPolicyRule;
    private boolean policyLoading;
    private boolean policyMutationInFlight;
    private boolean policyConfirmationPending;
    private boolean gatePendingActivation;
    private boolean gateMutationInFlight;
    private boolean gateConfirmationPending;

    private boolean chooserOpen;
    private boolean chooserLoading;
    private AdminChooserKind chooserKind;
    private AdminChooserState chooserState = AdminChooserState.READY;
    private List<AdminChooserEntryDto> chooserEntries = List.of();
    private int chooserPageIndex;
    private int chooserPageCount = 1;
    private int chooserTotalEntries;
    private boolean chooserTruncated;
    private int chooserSelectedIndex = -1;
    private int chooserPendingRequestId = -1;
    private AdminErrorCode chooserError;

    private EditBox idBox;
    private EditBox displayNameBox;
    private EditBox folderBox;
    private EditBox weightBox;
    private EditBox resetDelayBox;
    private EditBox fallbackXBox;
    private EditBox fallbackYBox;
    private EditBox fallbackZBox;
    private EditBox fallbackYawBox;
    private EditBox fallbackPitchBox;
    private EditBox returnScrollXpBox;
    private EditBox fixedTimeBox;
    private EditBox timeLimitValueBox;

public void acceptChooserSnapshot(WorkbenchChooserSnapshot response) {
        // Responses are dropped when their container id differs from f_97732_.f_38840_, when the
        // chooser is closed, or when no chooser kind is set.
        if (response.containerId() != f_97732_.f_38840_ || !chooserOpen || chooserKind == null) return;
        // Ignore answers to requests that have since been superseded.
        if (response.kind() != chooserKind || response.requestId() != chooserPendingRequestId) return;
        // A pending id of -1 means no chooser request is outstanding, the same as the initial
        // value.
        chooserLoading = false;
        chooserPendingRequestId = -1;
        chooserState = response.state();
        chooserPageIndex = response.pageIndex();
        chooserPageCount = response.pageCount();
        chooserTotalEntries = response.totalEntries();
        chooserTruncated = response.truncated();
        chooserEntries = List.copyOf(response.entries());
        // The selection is cleared because any old index pointed into the previous entry list.
        chooserSelectedIndex = -1;
        chooserError = null;
        updateButtons();
    }

/**
 * A delete result is applied only if it matches the pending section and target id (ignoring case)
 * and the screen is still in DETAIL or DELETE_CONFIRMATION; otherwise it is dropped.
 */
public void acceptDefinitionDeleteResult(WorkbenchDefinitionDeleteResult response) {
        if (response.containerId() != f_97732_.f_38840_ || deleteSection == null) return;
        if (response.section() != deleteSection || !response.targetId().equalsIgnoreCase(deleteTargetId)) return;
        if (mode != ViewMode.DETAIL && mode != ViewMode.DELETE_CONFIRMATION) return;
        deleteInFlight = false;
        lastDeleteCode = response.resultCode();
        deleteBlockers = response.blockers();
        deleteBlockersTruncated = response.blockersTruncated();
        // The server asks for a second step, so the token and its expiry in ticks are kept for the
        // confirming request.
        if (response.resultCode() == AdminDefinitionDeleteResultCode.CONFIRMATION_REQUIRED) {
            deleteConfirmationToken = response.confirmationToken();
            deleteConfirmationExpiresInTicks = response.confirmationExpiresInTicks();
            mode = ViewMode.DELETE_CONFIRMATION;
            updateButtons();
            return;
        }
        // These three codes end the delete: the screen returns to the list and requests the page
        // again. The snapshot is nulled so old rows are not kept while that page loads.
        if (response.resultCode() == AdminDefinitionDeleteResultCode.SUCCESS
                || response.resultCode() == AdminDefinitionDeleteResultCode.DEFERRED_SCHEDULED
                || response.resultCode() == AdminDefinitionDeleteResultCode.PENDING_DELETE_CANCELLED) {
            section = response.section();
            // A negative target page index from the server is clamped to page 0.
            pageIndex = Math.max(0, response.targetPageIndex());
            clearSelection();
            clearDeleteContext();
            mode = ViewMode.LIST;
            snapshot = null;
            loading = true;
            error = null;
            updateButtons();
            WdlWorkbenchClientPackets.requestPage(f_97732_.f_38840_, section, pageIndex);
            return;
        }
        // Any other outcome discards the confirmation token, so a later delete must be confirmed
        // again.
        deleteConfirmationToken = "";
        deleteConfirmationExpiresInTicks = 0;
        if (response.resultCode() == AdminDefinitionDeleteResultCode.STALE_CONFIG) snapshot = null;
        // Recovery codes from a delete also force the editor into RECOVERY_REQUIRED.
        if (response.resultCode() == AdminDefinitionDeleteResultCode.RECOVERY_REQUIRED
                || response.resultCode() == AdminDefinitionDeleteResultCode.COMMIT_FAILED_RECOVERY_REQUIRED
                || response.resultCode() == AdminDefinitionDeleteResultCode.APPLY_FAILED_RECOVERY_REQUIRED) {
            editorMutationState = AdminMutationState.RECOVERY_REQUIRED;
            editorRecoveryForced = true;
        }
        // Losing authorization or the menu is treated as fatal rather than as a retryable failure.
        if (response.resultCode() == AdminDefinitionDeleteResultCode.UNAUTHORIZED
                || response.resultCode() == AdminDefinitionDeleteResultCode.MENU_INVALID) fatal = true;
        mode = ViewMode.DETAIL;
        updateButtons();
    }

/**
 * The result is routed by whichever in-flight flag is set. The policy flag is checked before the
 * gate flag, and the dimension editor gets the result only when neither is set. A result for
 * another container or operation, or one arriving outside editor mode, is ignored.
 */
public void acceptMutationResult(WorkbenchMutationResult response) {
        if (response.containerId() != f_97732_.f_38840_ || !isEditorMode() || editorOperation != response.operation()) {
            return;
        }
        mutationInFlight = false;
        lastMutationCode = response.resultCode();
        validationIssues = response.validationIssues();
        if (policyMutationInFlight) {
            policyMutationInFlight = false;
            // Confirmation is tracked by the pending flag alone, so the result code is cleared
            // rather than kept as an outcome.
            if (response.resultCode() == AdminMutationResultCode.CONFIRMATION_REQUIRED) {
                policyConfirmationPending = true;
                lastMutationCode = null;
                updateButtons();
                return;
            }
            if (response.resultCode() == AdminMutationResultCode.SUCCESS) {
                // The new revision becomes the base for the next mutation, and the policy is
                // requested again for the current page.
                editorBaseRevision = response.newRevision();
                editorStale = false;
                policyConfirmationPending = false;
                validationIssues = List.of();
                lastMutationCode = null;
                requestPolicyForCurrentPage(true);
                return;
            }
            if (response.resultCode() == AdminMutationResultCode.STALE_CONFIG) editorStale = true;
            if (response.resultCode() == AdminMutationResultCode.RECOVERY_REQUIRED
                    || response.resultCode() == AdminMutationResultCode.COMMIT_FAILED_RECOVERY_REQUIRED
                    || response.resultCode() == AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED) {
                editorRecoveryForced = true;
                editorMutationState = AdminMutationState.RECOVERY_REQUIRED;
            }
            if (response.resultCode() == AdminMutationResultCode.UNAUTHORIZED
                    || response.resultCode() == AdminMutationResultCode.MENU_INVALID) fatal = true;
            updateButtons();
            return;
        }
        if (gateMutationInFlight) {
            gateMutationInFlight = false;
            if (response.resultCode() == AdminMutationResultCode.CONFIRMATION_REQUIRED) {
                gateConfirmationPending = true;
                lastMutationCode = null;
                updateButtons();
                return;
            }
            // On success the screen leaves the editor for the gate list. The target id is kept in
            // pendingOpenGateId and the page is clamped to 0 or more.
            if (response.resultCode() == AdminMutationResultCode.SUCCESS) {
                section = AdminSection.GATES;
                pendingOpenGateId = response.targetId();
                editorStale = false;
                editorRecoveryForced = false;
                gateConfirmationPending = false;
                validationIssues = List.of();
                lastMutationCode = null;
                mode = ViewMode.LIST;
                editorOperation = null;
                pageIndex = Math.max(0, response.targetPageIndex());
                loading = true;
                updateButtons();
                WdlWorkbenchClientPackets.requestPage(f_97732_.f_38840_, AdminSection.GATES, pageIndex);
                return;
            }
            if (response.resultCode() == AdminMutationResultCode.STALE_CONFIG) editorStale = true;
            // RUNTIME_CONFLICT on a gate sets gatePendingActivation; the other failure codes are
            // handled as in the policy branch.
            if (response.resultCode() == AdminMutationResultCode.RUNTIME_CONFLICT) gatePendingActivation = true;
            if (response.resultCode() == AdminMutationResultCode.RECOVERY_REQUIRED
                    || response.resultCode() == AdminMutationResultCode.COMMIT_FAILED_RECOVERY_REQUIRED
                    || response.resultCode() == AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED) {
                editorRecoveryForced = true;
                editorMutationState = AdminMutationState.RECOVERY_REQUIRED;
            }
            if (response.resultCode() == AdminMutationResultCode.UNAUTHORIZED
                    || response.resultCode() == AdminMutationResultCode.MENU_INVALID) fatal = true;
            updateButtons();
            return;
        }
        // A dimension save that succeeds returns to the dimension list and remembers the target id
        // in pendingOpenDimensionId.
        if (response.resultCode() == AdminMutationResultCode.SUCCESS) {
            section = AdminSection.DIMENSIONS;
            pendingOpenDimensionId = response.targetId();
            editorStale = false;
            editorRecoveryForced = false;
            validationIssues = List.of();
            lastMutationCode = null;
            mode = ViewMode.LIST;
            editorOperation = null;
            pageIndex = Math.max(0, response.targetPageIndex());
            loading = true;
            updateButtons();
            WdlWorkbenchClientPackets.requestPage(f_97732_.f_38840_, AdminSection.DIMENSIONS, pageIndex);
        } else {
            if (response.resultCode() == AdminMutationResultCode.STALE_CONFIG) editorStale = true;
            if (response.resultCode() == AdminMutationResultCode.RECOVERY_REQUIRED
                    || response.resultCode() == AdminMutationResultCode.COMMIT_FAILED_RECOVERY_REQUIRED
                    || response.resultCode() == AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED) {
                editorRecoveryForced = true;
                editorMutationState = AdminMutationState.RECOVERY_REQUIRED;
            }
            if (response.resultCode() == AdminMutationResultCode.UNAUTHORIZED
                    || response.resultCode() == AdminMutationResultCode.MENU_INVALID) fatal = true;
            updateButtons();
        }
    }

/**
 * In common mode only the common flags are reset. With the chooser open, a non-fatal error stays
 * inside the chooser. Everything else clears pending editor, policy, gate and chooser work.
 */
public void acceptError(WorkbenchError response) {
        if (response.containerId() != f_97732_.f_38840_) return;
        // Only UNAUTHORIZED and MENU_NOT_OPEN are fatal.
        boolean fatalError = response.code() == AdminErrorCode.UNAUTHORIZED
                || response.code() == AdminErrorCode.MENU_NOT_OPEN;
        if (commonMode) {
            commonLoading = false;
            commonMutationInFlight = false;
            error = response.code();
            fatal = fatalError;
            updateButtons();
            return;
        }
        // A fatal error while the chooser is open skips this branch and takes the full reset
        // below.
        if (chooserOpen && !fatalError) {
            chooserLoading = false;
            chooserPendingRequestId = -1;
            chooserError = response.code();
            updateButtons();
            return;
        }
        pendingEditorOperation = null;
        pendingPolicyRule = null;
        policyLoading = false;
        gateMutationInFlight = false;
        gateConfirmationPending = false;
        chooserLoading = false;
        chooserPendingRequestId = -1;
        loading = false;
        error = response.code();
        fatal = fatalError;
        updateButtons();
    }

/**
 * Copies a definition into the editor boxes and choices. Nothing happens when dto is null or the
 * boxes have not been built yet (idBox null).
 */
private void applyEditorDto(DimensionEditableDto dto, boolean resetManualFlags) {
        if (dto == null || idBox == null) return;
        // updatingEditorFields stays true for the whole copy and is cleared in finally, even if an
        // accessor throws part way.
        updatingEditorFields = true;
        try {
            idBox.m_94144_(dto.id());
            displayNameBox.m_94144_(dto.displayName());
            folderBox.m_94144_(dto.folder());
            // An absent optional value is shown as an empty box, not as 0.
            weightBox.m_94144_(dto.hasWeight() ? Integer.toString(dto.weight()) : "");
            resetDelayBox.m_94144_(Integer.toString(dto.resetDelaySeconds()));
            fallbackXBox.m_94144_(Integer.toString(dto.destination().fallbackX()));
            fallbackYBox.m_94144_(Integer.toString(dto.destination().fallbackY()));
            fallbackZBox.m_94144_(Integer.toString(dto.destination().fallbackZ()));
            fallbackYawBox.m_94144_(Float.toString(dto.destination().fallbackYaw()));
            fallbackPitchBox.m_94144_(Float.toString(dto.destination().fallbackPitch()));
            returnScrollXpBox.m_94144_(dto.player().hasReturnScrollXpLevelCost()
                    ? Integer.toString(dto.player().returnScrollXpLevelCost()) : "");
            fixedTimeBox.m_94144_(dto.environment().hasFixedTime()
                    ? Integer.toString(dto.environment().fixedTime()) : "");
            // A duration unit of "NONE" means the time limit is off. The value box then starts at
            // "1", and the unit falls back to SECONDS because "NONE" is not in TIME_UNITS.
            boolean timeEnabled = !"NONE".equals(dto.timeLimit().durationUnit());
            timeLimitValueBox.m_94144_(timeEnabled ? Integer.toString(dto.timeLimit().durationValue()) : "1");
            editorEnabled = dto.enabled();
            // A value outside its allowed list falls back to a fixed default instead of being
            // shown as is.
            editorRarity = RARITIES.contains(dto.rarity()) ? dto.rarity() : "COMMON";
            editorKeepLoaded = dto.keepLoaded();
            editorResetOnEmpty = dto.resetOnEmpty();
            editorPreferAnchor = dto.destination().preferAnchor();
            editorPreferWorldSpawn = dto.destination().preferWorldSpawn();
            editorRespawnMode = RESPAWN_MODES.contains(dto.player().respawnMode()) ? dto.player().respawnMode() : "INHERIT";
            editorAllowBedRespawn = dto.player().allowBedRespawn();
            editorReturnScrollEnabled = dto.player().returnScrollEnabled();
            editorAnchorEnabled = dto.player().anchorEnabled();
            editorGameMode = GAME_MODES.contains(dto.environment().gameMode()) ? dto.environment().gameMode() : "INHERIT";
            editorDifficulty = DIFFICULTIES.contains(dto.environment().difficulty()) ? dto.environment().difficulty() : "INHERIT";
            editorTimeLimitEnabled = timeEnabled;
            editorTimeLimitUnit = TIME_UNITS.contains(dto.timeLimit().durationUnit()) ? dto.timeLimit().durationUnit() : "SECONDS";
            editorTimeLimitExit = TIME_EXITS.contains(dto.timeLimit().exitDestination()) ? dto.timeLimit().exitDestination() : "PREVIOUS";
        } finally {
            updatingEditorFields = false;
        }
        // Clearing auto ownership means a later folder edit replaces the id only if the id box is
        // empty.
        if (resetManualFlags) dimensionIdAutoOwned = false;
    }

private void updateDimensionIdFromFolder(String folderValue) {
        if (idBox == null) return;
        // Only overwrite the id while it is empty or was filled in automatically.
        if (!dimensionIdAutoOwned && !idBox.m_94155_().isEmpty()) return;
        dimensionIdAutoOwned = true;
        setBoxValue(idBox, dimensionIdSuggestionFromFolder(folderValue));
    }

/**
 * The suggestion comes from the last path segment, e.g. "worlds/My Dim!/" gives "my dim!", then
 * "my_dim_". The result is returned only if validBareId accepts it, and "" otherwise.
 */
private String dimensionIdSuggestionFromFolder(String rawFolder) {
        if (rawFolder == null || rawFolder.isEmpty()) return "";
        int end = rawFolder.length();
        while (end > 0 && isPathSeparator(rawFolder.charAt(end - 1))) end--;
        // A folder made only of separators gives no suggestion.
        if (end == 0) return "";
        int start = end;
        while (start > 0 && !isPathSeparator(rawFolder.charAt(start - 1))) start--;
        String segment = rawFolder.substring(start, end).trim().toLowerCase(Locale.ROOT);
        if (segment.isEmpty()) return "";
        StringBuilder normalized = new StringBuilder(Math.min(segment.length(), 128));
        boolean invalidRun = false;
        // Keep [a-z0-9._-]; each run of other characters becomes a single '_'.
        for (int offset = 0; offset < segment.length() && normalized.length() < 128;) {
            int codePoint = segment.codePointAt(offset);
            offset += Character.charCount(codePoint);
            boolean valid = (codePoint >= 'a' && codePoint <= 'z')
                    || (codePoint >= '0' && codePoint <= '9')
                    || codePoint == '.' || codePoint == '_' || codePoint == '-';
            if (valid) {
                // The cast keeps the character intact because only ASCII code points reach this
                // branch.
                normalized.append((char) codePoint);
                invalidRun = false;
            } else if (!invalidRun) {
                normalized.append('_');
                invalidRun = true;
            }
        }
        String candidate = normalized.toString();
        return validBareId(candidate) ? candidate : "";
    }

    private static boolean isPathSeparator(char value) { return value == '/' || value == '\\'; }

/**
 * A gate id is suggested only when creating in the gate editor and the id box is still empty, so
 * an existing or typed id is left as it is.
 */
private void maybeSeedGateIdFromDestination(String canonicalDestination) {
        if (editorOperation != AdminMutationOperation.CREATE || !isGateEditorMode() || idBox == null
                || !idBox.m_94155_().isEmpty() || canonicalDestination == null) {
            return;
        }
        String candidate = gateIdSuggestionFromDestination(canonicalDestination);
        if (!candidate.isEmpty()) setBoxValue(idBox, candidate);
    }

private String gateIdSuggestionFromDestination(String canonicalDestination) {
        String path = canonicalDestination;
        // With no ':' the whole value is used as the path. Otherwise a failed parse gives no
        // suggestion.
        if (canonicalDestination.indexOf(':') >= 0) {
            ResourceLocation parsed = ResourceLocation.m_135820_(canonicalDestination);
            if (parsed == null) return "";
            path = parsed.m_135815_();
        }
        if (path == null || path.isEmpty()) return "";
        String suffix = "_gate";
        int maxBaseLength = 128 - suffix.length();
        if (maxBaseLength <= 0) return "";
        // The base is cut to 123 characters so that base plus "_gate" is at most 128, e.g. a
        // 200-character path keeps 123 characters and yields 128. A short path like "mines" gives
        // "mines_gate".
        String base = path.length() > maxBaseLength ? path.substring(0, maxBaseLength) : path;
        String candidate = base + suffix;
        return validBareId(candidate) ? candidate : "";
    }

}
