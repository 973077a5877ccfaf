package com.solvezo.wdl.client;
import com.solvezo.wdl.admin.AdminChooserKind;
import com.solvezo.wdl.admin.AdminCommonEditorState;
import com.solvezo.wdl.admin.AdminCommonField;
import com.solvezo.wdl.admin.AdminCommonSection;
import com.solvezo.wdl.admin.AdminCommonValidationIssue;
import com.solvezo.wdl.admin.AdminErrorCode;
import com.solvezo.wdl.admin.AdminMutationOperation;
import com.solvezo.wdl.admin.AdminMutationResultCode;
import com.solvezo.wdl.admin.AdminMutationState;
import com.solvezo.wdl.admin.AdminPolicyRule;
import com.solvezo.wdl.admin.AdminSyncState;
import com.solvezo.wdl.admin.AdminValidationIssue;
import com.solvezo.wdl.admin.dto.AdminChooserEntryDto;
import com.solvezo.wdl.admin.dto.CommonRuntimeSnapshotDto;
import com.solvezo.wdl.admin.dto.CommonSettingsDto;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;
import com.solvezo.wdl.network.WorkbenchCommonEditorSnapshot;
import com.solvezo.wdl.network.WorkbenchCommonMutationResult;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class WdlWorkbenchScreen extends AbstractContainerScreen<WdlWorkbenchMenu> {

    private enum ViewMode {LIST, DETAIL, DELETE_CONFIRMATION, DIMENSION_ADD, DIMENSION_EDIT, GATE_ADD, GATE_EDIT}

    private enum EditorPage {GENERAL, RUNTIME, DESTINATION, PLAYER, ENVIRONMENT, TIME_LIMIT, INVENTORY, TRAVEL}

    private enum GateEditorPage {DESTINATION, GENERAL, FRAME, ACTIVATION, COSTS}

    /**
     * List order sets the cycle order in cycleCommonValue.
     */
    private static final List<String> COMMON_STORAGE_MODES = List.of("AUTO", "IMPORT");
    private static final List<String> COMMON_RESPAWN_MODES = List.of("OVERWORLD", "VANILLA");

    private ViewMode mode = ViewMode.LIST;
    private EditorPage editorPage = EditorPage.GENERAL;
    private GateEditorPage gateEditorPage = GateEditorPage.DESTINATION;

    private boolean commonMode;
    private AdminCommonSection commonSection = AdminCommonSection.GENERAL;
    private String commonBaseRevision = "";
    private AdminSyncState commonSyncState = AdminSyncState.REVISION_UNAVAILABLE;
    private AdminMutationState commonMutationState = AdminMutationState.AVAILABLE;
    private AdminCommonEditorState commonEditorState = AdminCommonEditorState.SOURCE_INVALID;
    private CommonSettingsDto commonOriginal;
    private CommonSettingsDto commonDraft;
    private CommonRuntimeSnapshotDto commonRuntime;
    private long commonLegacyFallbackMask;
    private long commonNormalizedSourceMask;
    private long commonChangedMask;
    private boolean commonLoading;
    private boolean commonMutationInFlight;
    private boolean commonConfirmationPending;
    private boolean updatingCommonFields;
    private AdminMutationResultCode commonLastResult;
    /** Impact mask returned with the most recent result. */
    private int commonLastImpactMask;
    /** Validation issues returned with the most recent result. */
    private List<AdminCommonValidationIssue> commonValidationIssues = List.of();

    private AdminErrorCode error;
    private boolean fatal;
    private boolean deleteInFlight;
    private AdminMutationOperation editorOperation;
    private String editorTargetId = "";
    private boolean mutationInFlight;
    private List<AdminValidationIssue> validationIssues = List.of();
    private AdminMutationResultCode lastMutationCode;

    private AdminPolicyRule policyRule = AdminPolicyRule.INVENTORY_IMPORT;
    private AdminPolicyRule pendingPolicyRule;
    private boolean policyLoading;
    private boolean policyConfirmationPending;

    /**
     * -1 means no row is selected, as with chooserSelectedIndex.
     */
    private int gateSelectedIndex = -1;
    private int gateListOffset;
    private boolean gateConfirmationPending;

    private boolean chooserOpen;
    private boolean chooserLoading;
    private AdminChooserKind chooserKind;
    private List<AdminChooserEntryDto> chooserEntries = List.of();
    private int chooserPageIndex;
    private int chooserPageCount = 1;
    private int chooserTotalEntries;
    private boolean chooserTruncated;
    private int chooserSelectedIndex = -1;
    private int chooserNextRequestId;
    /**
     * -1 means no chooser request is pending. closeChooser resets it to this.
     */
    private int chooserPendingRequestId = -1;
    private AdminErrorCode chooserError;

    private final Button[] commonPresenceButtons = new Button[7];
    private final Button[] commonValueButtons = new Button[7];
    private final EditBox[] commonValueBoxes = new EditBox[7];

    private EditBox folderBox;
    private EditBox gateDestinationBox;

    private void openCommonSettings() {
        if (fatal || isEditorMode() || mode == ViewMode.DELETE_CONFIRMATION || deleteInFlight || commonMode) {
            return;
        }
        // Any earlier impact mask is cleared so it is not shown against the new session.
        clearCommonImpactStatus();
        clearSelection();
        clearDeleteContext();
        commonMode = true;
        commonSection = AdminCommonSection.GENERAL;
        // Loading stays true until acceptCommonSnapshot, which keeps every edit path disabled.
        commonLoading = true;
        commonMutationInFlight = false;
        commonConfirmationPending = false;
        commonChangedMask = 0L;
        commonValidationIssues = List.of();
        commonLastResult = null;
        error = null;
        updateButtons();
        WdlWorkbenchClientPackets.requestCommonEditor(f_97732_.f_38840_);
    }

    private void changeCommonPage(int delta) {
        // Switching sections is blocked while there are unsaved edits, which keeps the changed
        // mask to a single section.
        if (!commonMode || commonLoading || commonMutationInFlight || commonDirty()) {
            return;
        }
        int next = commonSection.ordinal() + delta;
        // Paging stops at the first and last sections instead of wrapping.
        if (next < 0 || next >= AdminCommonSection.values().length) {
            return;
        }
        clearCommonImpactStatus();
        clearCommonInputFocus();
        commonSection = AdminCommonSection.values()[next];
        commonConfirmationPending = false;
        commonValidationIssues = List.of();
        commonLastResult = null;
        syncCommonWidgets();
        updateButtons();
    }

    private void clearCommonImpactStatus() {
        commonLastImpactMask = 0;
    }

    private boolean commonDirty() {
        return commonChangedMask != 0L;
    }

    /**
     * Every condition must hold. A missing draft, an in-flight request, lost sync or a required
     * recovery each makes the editor read-only.
     */
    private boolean commonEditableNow() {
        return commonMode && !commonLoading && !commonMutationInFlight && !fatal
                && commonDraft != null
                && commonEditorState == AdminCommonEditorState.EDITABLE
                && commonSyncState == AdminSyncState.IN_SYNC
                && commonMutationState == AdminMutationState.AVAILABLE;
    }

    /**
     * Fields come out in AdminCommonField declaration order, and position in this list is the
     * widget row.
     */
    private List<AdminCommonField> commonFields() {
        List<AdminCommonField> out = new ArrayList<>();
        long mask = commonSection.fieldMask();
        for (AdminCommonField field : AdminCommonField.values()) {
            if ((mask & field.bit()) != 0L) {
                out.add(field);
            }
        }
        return out;
    }

    private AdminCommonField commonFieldAt(int row) {
        List<AdminCommonField> fields = commonFields();
        return row >= 0 && row < fields.size() ? fields.get(row) : null;
    }

    /**
     * Button fields are the boolean fields plus the two mode fields, which cycle through fixed
     * lists. Every other field is edited as text.
     */
    private static boolean commonUsesButton(AdminCommonField field) {
        return switch (field) {
            case STRICT_VALIDATION, DEBUG_LOGGING, AUTO_UNLOAD,
                    DEFER_DIMENSION_CLEANUP_UNTIL_RESTART, RESIDENT_GC_BACKUP,
                    PREFER_OVERWORLD_PLAYER_SPAWN, FALLBACK_TO_OVERWORLD_WORLD_SPAWN,
                    STORAGE_MODE, RESPAWN_MODE -> true;
            default -> false;
        };
    }

    private static String commonValueText(AdminCommonField field, CommonSettingsDto dto) {
        if (field == null || dto == null) {
            return "";
        }
        Object value = field.value(dto);
        return value == null ? "" : String.valueOf(value);
    }

    private void syncCommonWidgets() {
        // The widgets are not built yet, so there is nothing to sync.
        if (commonDraft == null || commonValueBoxes[0] == null) {
            return;
        }
        // This flag makes onCommonTextChanged ignore the box updates below. Without it, syncing
        // would mark every present text field as changed. The finally block clears it even if a
        // widget call throws.
        updatingCommonFields = true;
        try {
            // There are seven rows to match the widget arrays. Rows past the section's field count
            // keep their old contents.
            for (int row = 0; row < 7; row++) {
                AdminCommonField field = commonFieldAt(row);
                if (field == null) {
                    continue;
                }
                boolean present = commonDraft.present(field);
                commonPresenceButtons[row].m_93666_(Component.m_237115_(
                        present ? "screen.solvezo.workbench.common.override"
                                : "screen.solvezo.workbench.common.default"));
                String text = commonValueText(field, commonDraft);
                commonValueButtons[row].m_93666_(commonBooleanField(field)
                        ? stateText(Boolean.parseBoolean(text)) : Component.m_237113_(text));
                commonValueBoxes[row].m_94144_(text);
            }
        } finally {
            updatingCommonFields = false;
        }
    }

    private static boolean commonBooleanField(AdminCommonField field) {
        return switch (field) {
            case STRICT_VALIDATION, DEBUG_LOGGING, AUTO_UNLOAD,
                    DEFER_DIMENSION_CLEANUP_UNTIL_RESTART, RESIDENT_GC_BACKUP,
                    PREFER_OVERWORLD_PLAYER_SPAWN, FALLBACK_TO_OVERWORLD_WORLD_SPAWN -> true;
            default -> false;
        };
    }

    private void toggleCommonPresence(int row) {
        AdminCommonField field = commonFieldAt(row);
        if (field == null || !commonEditableNow() || commonConfirmationPending) {
            return;
        }
        clearCommonImpactStatus();
        // Only presence flips and the current value is carried along, so turning an override back
        // on restores the same value.
        boolean present = !commonDraft.present(field);
        commonDraft = commonDraft.with(field, field.value(commonDraft), present);
        commonChangedMask |= field.bit();
        commonLastResult = null;
        commonValidationIssues = List.of();
        syncCommonWidgets();
        updateButtons();
    }

    private void cycleCommonValue(int row) {
        AdminCommonField field = commonFieldAt(row);
        // Absent fields show the default, so their value cannot be cycled.
        if (field == null || !commonEditableNow() || commonConfirmationPending
                || !commonDraft.present(field)) {
            return;
        }
        clearCommonImpactStatus();
        Object value;
        if (commonBooleanField(field)) {
            value = !((Boolean) field.value(commonDraft));
        } else if (field == AdminCommonField.STORAGE_MODE) {
            value = nextValue(COMMON_STORAGE_MODES, commonDraft.storageMode());
        } else if (field == AdminCommonField.RESPAWN_MODE) {
            value = nextValue(COMMON_RESPAWN_MODES, commonDraft.respawnMode());
        } else {
            return;
        }
        commonDraft = commonDraft.with(field, value, true);
        commonChangedMask |= field.bit();
        commonLastResult = null;
        commonValidationIssues = List.of();
        syncCommonWidgets();
        updateButtons();
    }

    private void onCommonTextChanged(int row, String value) {
        if (updatingCommonFields || !commonMode || commonDraft == null) {
            return;
        }
        AdminCommonField field = commonFieldAt(row);
        if (field == null || commonUsesButton(field) || !commonDraft.present(field)) {
            return;
        }
        clearCommonImpactStatus();
        Object parsed = parseCommonValue(field, value);
        // Unparsable text leaves the last good value in the draft but still marks the field
        // changed. commonLocalValid then re-parses the box and blocks the save.
        if (parsed != null) {
            commonDraft = commonDraft.with(field, parsed, true);
        }
        commonChangedMask |= field.bit();
        // Typing withdraws a pending confirmation, because the confirmed values no longer match
        // the draft.
        commonConfirmationPending = false;
        commonLastResult = null;
        commonValidationIssues = List.of();
        updateButtons();
    }

    private static Object parseCommonValue(AdminCommonField field, String text) {
        String value = text == null ? "" : text.trim();
        // The folder value is only trimmed and never returns null, so it always passes local
        // validation.
        if (field == AdminCommonField.DIMENSION_ROOT_FOLDER) {
            return value;
        }
        try {
            if (field == AdminCommonField.RESIDENT_RETIRED_GENERATION_LIMIT) {
                // Only this field is a long. Every other non-folder text field parses as an int,
                // so "3000000000" is rejected there. Empty or null text fails and returns null.
                return Long.parseLong(value);
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private boolean commonLocalValid() {
        if (commonDraft == null) {
            return false;
        }
        List<AdminCommonField> fields = commonFields();
        for (int row = 0; row < fields.size(); row++) {
            AdminCommonField field = fields.get(row);
            // Row indexes line up with widget rows because both come from commonFields in the same
            // order.
            if (commonDraft.present(field) && !commonUsesButton(field)
                    && parseCommonValue(field, commonValueBoxes[row].m_94155_()) == null) {
                return false;
            }
        }
        return true;
    }

    /** Parses every present text box back into the draft before a mutation is submitted. */
    private void reconcileCommonTextFields() {
        if (commonDraft == null) {
            return;
        }
        List<AdminCommonField> fields = commonFields();
        for (int row = 0; row < fields.size(); row++) {
            AdminCommonField field = fields.get(row);
            if (!commonDraft.present(field) || commonUsesButton(field)) {
                continue;
            }
            Object parsed = parseCommonValue(field, commonValueBoxes[row].m_94155_());
            if (parsed != null) {
                commonDraft = commonDraft.with(field, parsed, true);
            }
        }
    }

    /** Save one branch with a mask containing only that branch's known changed bits. */
    private void saveCommonSettings() {
        if (!commonEditableNow() || !commonDirty() || !commonLocalValid()) {
            return;
        }
        clearCommonImpactStatus();
        // Box text is folded into the draft before the mask is taken, so the submitted DTO matches
        // what is shown.
        reconcileCommonTextFields();
        // Only bits of the open section are sent. Paging is blocked while dirty, so changed bits
        // can only belong to this section.
        long mask = commonChangedMask & commonSection.fieldMask();
        if (!commonSection.accepts(mask)) {
            return;
        }
        commonMutationInFlight = true;
        commonValidationIssues = List.of();
        commonLastResult = null;
        updateButtons();
        // The pending-confirmation flag is sent so a save after CONFIRMATION_REQUIRED counts as
        // the confirmed attempt.
        WdlWorkbenchClientPackets.submitCommonMutation(f_97732_.f_38840_, commonSection,
                commonBaseRevision, mask, commonDraft, commonConfirmationPending);
    }

    /** Reset all editable branches to the last loaded baseline; the open branch stays open. */
    private void cancelCommonChanges() {
        if (!commonMode || commonMutationInFlight || commonOriginal == null) {
            return;
        }
        clearCommonImpactStatus();
        clearCommonInputFocus();
        // The draft goes back to the last snapshot. Because it is reassigned rather than edited,
        // commonOriginal stays the untouched baseline.
        commonDraft = commonOriginal;
        commonChangedMask = 0L;
        commonConfirmationPending = false;
        commonValidationIssues = List.of();
        commonLastResult = null;
        syncCommonWidgets();
        updateButtons();
    }

    /** Accept a common snapshot response addressed to this exact server menu instance. */
    public void acceptCommonSnapshot(WorkbenchCommonEditorSnapshot response) {
        // Snapshots from another container, or ones that arrive after common mode is left, are
        // ignored.
        if (response.containerId() != f_97732_.f_38840_ || !commonMode) {
            return;
        }
        commonBaseRevision = response.baseRevision();
        commonSyncState = response.syncState();
        commonMutationState = response.mutationState();
        commonEditorState = response.editorState();
        commonOriginal = response.settings();
        commonDraft = response.settings();
        commonRuntime = response.runtime();
        commonLegacyFallbackMask = response.legacyFallbackMask();
        commonNormalizedSourceMask = response.normalizedSourceMask();
        commonChangedMask = 0L;
        commonLoading = false;
        commonMutationInFlight = false;
        commonConfirmationPending = false;
        commonValidationIssues = List.of();
        commonLastResult = null;
        error = null;
        // A fresh snapshot clears the fatal state along with every local edit and status.
        fatal = false;
        syncCommonWidgets();
        updateButtons();
    }

    /**
     * Accept a result addressed to this exact server menu and this exact branch. Validation
     * results keep the branch's fields and draft; confirmation simply stays open.
     */
    public void acceptCommonMutationResult(WorkbenchCommonMutationResult response) {
        if (response.containerId() != f_97732_.f_38840_ || !commonMode
                || response.section() != commonSection) {
            return;
        }
        commonMutationInFlight = false;
        commonLastResult = response.resultCode();
        commonLastImpactMask = response.impactMask();
        commonValidationIssues = response.validationIssues();
        // The draft and the changed mask are kept, so the next save sends the same fields with the
        // confirmation flag set.
        if (response.resultCode() == AdminMutationResultCode.CONFIRMATION_REQUIRED) {
            commonConfirmationPending = true;
            updateButtons();
            return;
        }
        // A success reloads the whole editor instead of folding the draft into commonOriginal. The
        // snapshot then replaces the baseline, masks and states, and loading stays true until it
        // arrives.
        if (response.resultCode() == AdminMutationResultCode.SUCCESS) {
            commonBaseRevision = response.newRevision();
            commonChangedMask = 0L;
            commonConfirmationPending = false;
            commonLoading = true;
            updateButtons();
            WdlWorkbenchClientPackets.requestCommonEditor(f_97732_.f_38840_);
            return;
        }
        // Any of these codes makes commonEditableNow false, which blocks further edits and saves
        // in this session.
        if (response.resultCode() == AdminMutationResultCode.RECOVERY_REQUIRED
                || response.resultCode() == AdminMutationResultCode.COMMIT_FAILED_RECOVERY_REQUIRED
                || response.resultCode() == AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED) {
            commonMutationState = AdminMutationState.RECOVERY_REQUIRED;
        }
        // DISK_CHANGED leaves IN_SYNC, so editing stays blocked until a fresh snapshot arrives.
        if (response.resultCode() == AdminMutationResultCode.STALE_CONFIG) {
            commonSyncState = AdminSyncState.DISK_CHANGED;
        }
        // Fatal also blocks openCommonSettings. Only an accepted snapshot clears it.
        if (response.resultCode() == AdminMutationResultCode.UNAUTHORIZED
                || response.resultCode() == AdminMutationResultCode.MENU_INVALID) {
            fatal = true;
        }
        // Other codes, such as validation failures, keep the draft, the changed mask and the
        // section, so the shown issues can be fixed and saved again.
        updateButtons();
    }

    private EditBox createEditBox(int x, int y, int width, int maxLength, String labelKey) {
        EditBox box = new EditBox(f_96547_, x, y, width, 18, Component.m_237115_(labelKey));
        box.m_94199_(maxLength);
        m_142416_(box);
        return box;
    }

    private void openChooser(AdminChooserKind kind) {
        if (!isEditorMode() || mutationInFlight || policyConfirmationPending || gateConfirmationPending) {
            return;
        }
        // The folder chooser is only offered when creating a dimension, on the general page.
        if (kind == AdminChooserKind.DIMENSION_SOURCE_FOLDER) {
            if (!isDimensionEditorMode() || editorOperation != AdminMutationOperation.CREATE
                    || editorPage != EditorPage.GENERAL) {
                return;
            }
        } else if (kind == AdminChooserKind.GATE_DESTINATION) {
            // The destination chooser needs the destination page and an editable gate. Other
            // chooser kinds get no extra checks.
            if (!isGateEditorMode() || gateEditorPage != GateEditorPage.DESTINATION || !gateEditableNow()) {
                return;
            }
        }
        chooserOpen = true;
        chooserKind = kind;
        chooserEntries = List.of();
        chooserPageIndex = 0;
        chooserPageCount = 1;
        chooserTotalEntries = 0;
        chooserTruncated = false;
        chooserSelectedIndex = -1;
        chooserError = null;
        requestChooserPage(0);
    }

    private void requestChooserPage(int page) {
        // Only one chooser request runs at a time. A page request made while loading is dropped,
        // not queued.
        if (!chooserOpen || chooserKind == null || chooserLoading) {
            return;
        }
        // The page is clamped to 0..127, so a request for page 200 asks for 127.
        int boundedPage = Math.max(0, Math.min(127, page));
        int requestId = chooserNextRequestId;
        // The id wraps from Integer.MAX_VALUE to 0 and never goes negative, so it cannot collide
        // with -1, which means no pending request.
        chooserNextRequestId = chooserNextRequestId == Integer.MAX_VALUE ? 0 : chooserNextRequestId + 1;
        chooserPendingRequestId = requestId;
        chooserLoading = true;
        chooserSelectedIndex = -1;
        chooserError = null;
        updateButtons();
        WdlWorkbenchClientPackets.requestChooser(f_97732_.f_38840_, requestId, chooserKind, boundedPage);
    }

    private void selectChooserEntry() {
        // A stale or unset selection, such as -1, does nothing.
        if (!chooserOpen || chooserSelectedIndex < 0 || chooserSelectedIndex >= chooserEntries.size()) {
            return;
        }
        AdminChooserEntryDto selected = chooserEntries.get(chooserSelectedIndex);
        if (chooserKind == AdminChooserKind.DIMENSION_SOURCE_FOLDER && folderBox != null) {
            folderBox.m_94144_(selected.value());
        } else if (chooserKind == AdminChooserKind.GATE_DESTINATION && gateDestinationBox != null) {
            gateDestinationBox.m_94144_(selected.value());
            // A chosen gate destination may also seed the gate id, using the canonical form of the
            // value.
            maybeSeedGateIdFromDestination(canonicalGateDestination(selected.value()));
        }
        closeChooser();
    }

    private void closeChooser() {
        chooserOpen = false;
        chooserLoading = false;
        chooserPendingRequestId = -1;
        chooserSelectedIndex = -1;
        chooserEntries = List.of();
        chooserError = null;
        updateButtons();
    }

    private void changeEditorPage(int delta) {
        if (!isEditorMode() || mutationInFlight || policyConfirmationPending || gateConfirmationPending) {
            return;
        }
        if (isDimensionEditorMode()) {
            // Leaving a policy page with unsaved policy edits is blocked.
            if (isPolicyPage() && policyDirty()) {
                return;
            }
            EditorPage[] pages = EditorPage.values();
            // Create stops at TIME_LIMIT, so the INVENTORY and TRAVEL policy pages are only
            // reachable when updating.
            int maxOrdinal = editorOperation == AdminMutationOperation.CREATE
                    ? EditorPage.TIME_LIMIT.ordinal() : EditorPage.TRAVEL.ordinal();
            // Paging clamps at both ends instead of wrapping.
            int next = Math.max(0, Math.min(maxOrdinal, editorPage.ordinal() + delta));
            editorPage = pages[next];
            if (isPolicyPage()) {
                requestPolicyForCurrentPage(false);
            }
        } else if (isGateEditorMode()) {
            GateEditorPage[] pages = GateEditorPage.values();
            int next = Math.max(0, Math.min(pages.length - 1, gateEditorPage.ordinal() + delta));
            gateEditorPage = pages[next];
            // Row selection and scroll are reset because each gate page lists different rows.
            gateSelectedIndex = -1;
            gateListOffset = 0;
        }
        updateButtons();
    }

    private boolean isPolicyPage() {
        return editorPage == EditorPage.INVENTORY || editorPage == EditorPage.TRAVEL;
    }

    private void requestPolicyForCurrentPage(boolean preserveDirection) {
        // Policies exist only for an existing target, so nothing is requested while creating or
        // without an id.
        if (!isPolicyPage() || editorOperation != AdminMutationOperation.UPDATE
                || editorTargetId.isEmpty()) {
            return;
        }
        // With preserveDirection, the current rule is kept only if its inventory() flag matches
        // the page. Otherwise it is reset to the page's import rule.
        if (!preserveDirection || (editorPage == EditorPage.INVENTORY) != policyRule.inventory()) {
            policyRule = editorPage == EditorPage.INVENTORY
                    ? AdminPolicyRule.INVENTORY_IMPORT : AdminPolicyRule.TRAVEL_IMPORT;
        }
        pendingPolicyRule = policyRule;
        policyLoading = true;
        policyConfirmationPending = false;
        validationIssues = List.of();
        lastMutationCode = null;
        updateButtons();
        WdlWorkbenchClientPackets.requestPolicyEditor(f_97732_.f_38840_, editorTargetId, policyRule);
    }
}
