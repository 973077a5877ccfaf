package com.solvezo.wdl.client;
import com.solvezo.wdl.admin.AdminGateEditorState;
import com.solvezo.wdl.admin.AdminMutationOperation;
import com.solvezo.wdl.admin.AdminMutationResultCode;
import com.solvezo.wdl.admin.AdminMutationState;
import com.solvezo.wdl.admin.AdminPolicyRule;
import com.solvezo.wdl.admin.AdminValidationIssue;
import com.solvezo.wdl.admin.dto.DimensionEditableDto;
import com.solvezo.wdl.admin.dto.DimensionPolicyRuleEditableDto;
import com.solvezo.wdl.admin.dto.DimensionSummaryDto;
import com.solvezo.wdl.admin.dto.GateCostEditableDto;
import com.solvezo.wdl.admin.dto.GateEditableDto;
import com.solvezo.wdl.admin.dto.GateSummaryDto;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;
import com.solvezo.wdl.network.WorkbenchPageSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class WdlWorkbenchScreen extends AbstractContainerScreen<WdlWorkbenchMenu> {
    private static final List<String> GATE_SELECTION_MODES = List.of("LIST", "ALL");
    private static final List<String> GATE_IGNITERS = List.of(
            "solvezo:basic_dimension_igniter",
            "solvezo:advanced_dimension_igniter",
            "solvezo:creative_dimension_igniter");
    private static final List<String> GATE_COST_TYPES =
            List.of("ITEM", "XP_LEVEL", "XP_POINTS", "HEALTH", "HUNGER");
    private static final List<String> GATE_COST_MODES = List.of("FIXED", "RANGE");

    private enum ViewMode {
        LIST,
        DETAIL,
        DELETE_CONFIRMATION,
        DIMENSION_ADD,
        DIMENSION_EDIT,
        GATE_ADD,
        GATE_EDIT
    }

    private ViewMode mode = ViewMode.LIST;
    private WorkbenchPageSnapshot snapshot;
    private DimensionSummaryDto selectedDimension;
    private GateSummaryDto selectedGate;

    private AdminMutationOperation pendingEditorOperation;
    private AdminMutationOperation editorOperation;
    private String editorBaseRevision = "";
    private String editorTargetId = "";
    private AdminMutationState editorMutationState = AdminMutationState.AVAILABLE;
    private boolean editorStale;
    private boolean editorRecoveryForced;
    private boolean mutationInFlight;
    private boolean updatingEditorFields;
    private boolean editorEnabled = true;
    private List<AdminValidationIssue> validationIssues = List.of();
    private AdminMutationResultCode lastMutationCode;

    private AdminPolicyRule policyRule = AdminPolicyRule.INVENTORY_IMPORT;
    private AdminPolicyRule pendingPolicyRule;
    private String policyMode = "BLACKLIST";
    private final List<String> policyEntries = new ArrayList<>();
    private List<String> initialPolicyEntries = List.of();
    private boolean policyLoading;
    private boolean policyMutationInFlight;
    private boolean policyConfirmationPending;

    private AdminGateEditorState gateEditorState = AdminGateEditorState.SOURCE_INVALID;
    private boolean gatePendingActivation;
    private String gateSelectionMode = "LIST";
    private final List<String> gateDestinations = new ArrayList<>();
    private final List<String> gateIgniters = new ArrayList<>();
    private final List<GateCostEditableDto> gateCosts = new ArrayList<>();
    /**
     * One index serves whichever list is shown, destinations or igniters, so users check it
     * against that list's size. -1 means no selection.
     */
    private int gateSelectedIndex = -1;
    private int gateListOffset;
    private int gateSelectedCostIndex = -1;
    private int gateCostListOffset;
    private String gateIgniterChoice = GATE_IGNITERS.get(0);
    private String gateCostType = "ITEM";
    private String gateCostMode = "FIXED";
    private boolean gatePermanent;
    private boolean gateMutationInFlight;
    private boolean gateConfirmationPending;
    private boolean gateDisplayNameManuallyEdited;

    private EditBox idBox;
    private EditBox displayNameBox;
    private EditBox gateFrameBox;
    private EditBox gateCornerBox;
    private EditBox gateMinWidthBox;
    private EditBox gateMinHeightBox;
    private EditBox gateMaxWidthBox;
    private EditBox gateMaxHeightBox;
    private EditBox gateDestinationBox;
    private EditBox gateOpenTimeBox;
    private EditBox gateCooldownBox;
    private EditBox gateCostItemBox;
    private EditBox gateCostAmountBox;
    private EditBox gateCostMinBox;
    private EditBox gateCostMaxBox;

    /**
     * The flag is raised around the write so code checking it can tell a programmatic write from
     * user input. The finally block keeps it from staying set if the write throws.
     */
    private void setBoxValue(EditBox box, String value) {
        updatingEditorFields = true;
        try {
            box.m_94144_(value);
        } finally {
            updatingEditorFields = false;
        }
    }

    private void onEditorFieldChanged() {
        validationIssues = List.of();
        // Only codes that describe the draft's content are cleared, and other results stay
        // visible.
        if (lastMutationCode == AdminMutationResultCode.VALIDATION_ERROR
                || lastMutationCode == AdminMutationResultCode.DUPLICATE_ID) {
            lastMutationCode = null;
        }
        updateButtons();
    }

    private void saveEditor() {
        // Gate editing is checked first, then the policy page, and the dimension editor last.
        if (isGateEditorMode()) {
            saveGate(false);
            return;
        }
        if (isPolicyPage()) {
            savePolicy(false);
            return;
        }
        if (!isDimensionEditorMode() || !localEditorValid() || !canSaveEditor()) {
            return;
        }
        DimensionEditableDto draft = buildDraftUnchecked();
        if (draft == null) {
            return;
        }
        // The in-flight flag and the button refresh come before sending, so the save cannot be
        // triggered twice while a reply is outstanding.
        mutationInFlight = true;
        validationIssues = List.of();
        lastMutationCode = null;
        updateButtons();
        WdlWorkbenchClientPackets.submitDimensionMutation(
                f_97732_.f_38840_, editorOperation, editorBaseRevision,
                editorOperation == AdminMutationOperation.UPDATE ? editorTargetId : "", draft);
    }

    private void savePolicy(boolean acknowledged) {
        if (!policyEditableNow() || !canSaveEditor()) {
            return;
        }
        DimensionPolicyRuleEditableDto dto = new DimensionPolicyRuleEditableDto(policyMode, List.copyOf(policyEntries));
        mutationInFlight = true;
        policyMutationInFlight = true;
        policyConfirmationPending = false;
        validationIssues = List.of();
        lastMutationCode = null;
        updateButtons();
        WdlWorkbenchClientPackets.submitPolicyMutation(f_97732_.f_38840_, editorBaseRevision,
                editorTargetId, policyRule, acknowledged, dto);
    }

    private void confirmPolicySave() {
        if (!policyConfirmationPending) {
            return;
        }
        // The flag is cleared before resending with the acknowledgement set, so a second click
        // does nothing.
        policyConfirmationPending = false;
        savePolicy(true);
    }

    private void cancelEditor() {
        if (!isEditorMode()) {
            return;
        }
        boolean gateEditor = isGateEditorMode();
        // The return target and the recovery state are read before the fields below are reset.
        boolean returnDetail = editorOperation == AdminMutationOperation.UPDATE
                && (gateEditor ? selectedGate != null : selectedDimension != null);
        boolean recovery = editorRecoveryForced || editorMutationState == AdminMutationState.RECOVERY_REQUIRED;
        editorOperation = null;
        pendingEditorOperation = null;
        validationIssues = List.of();
        lastMutationCode = null;
        editorStale = false;
        mutationInFlight = false;
        gateMutationInFlight = false;
        gateConfirmationPending = false;
        editorRecoveryForced = false;
        // The mutation state is taken from the last snapshot, or AVAILABLE if none has arrived.
        editorMutationState = snapshot != null ? snapshot.mutationState() : AdminMutationState.AVAILABLE;
        pendingPolicyRule = null;
        policyLoading = false;
        policyMutationInFlight = false;
        policyConfirmationPending = false;
        policyEntries.clear();
        initialPolicyEntries = List.of();
        // In recovery, the screen goes to the list and refetches the page instead of reusing local
        // state.
        if (recovery) {
            mode = ViewMode.LIST;
            requestCurrentPage();
            return;
        }
        mode = returnDetail ? ViewMode.DETAIL : ViewMode.LIST;
        updateButtons();
    }

    private void applyGateDto(GateEditableDto dto, boolean resetManualFlags) {
        if (dto == null || idBox == null) {
            return;
        }
        updatingEditorFields = true;
        try {
            idBox.m_94144_(dto.id());
            displayNameBox.m_94144_(dto.displayName());
            editorEnabled = dto.enabled();
            gateFrameBox.m_94144_(dto.frameBlock());
            gateCornerBox.m_94144_(dto.cornerBlock());
            gateMinWidthBox.m_94144_(Integer.toString(dto.minInnerWidth()));
            gateMinHeightBox.m_94144_(Integer.toString(dto.minInnerHeight()));
            gateMaxWidthBox.m_94144_(Integer.toString(dto.maxInnerWidth()));
            gateMaxHeightBox.m_94144_(Integer.toString(dto.maxInnerHeight()));
            // An unknown selection mode falls back to LIST for a new gate and to ALL for an
            // existing one.
            gateSelectionMode = GATE_SELECTION_MODES.contains(dto.selectionMode()) ? dto.selectionMode()
                    : (editorOperation == AdminMutationOperation.CREATE ? "LIST" : "ALL");
            gateDestinations.clear();
            gateDestinations.addAll(dto.dimensions());
            gateIgniters.clear();
            gateIgniters.addAll(dto.allowedIgniters());
            gateCosts.clear();
            gateCosts.addAll(dto.costs());
            // An open time of -1 marks a permanently open gate
            gatePermanent = dto.openTimeSeconds() == -1;
            // A permanent gate stores -1, so the box gets 10. That keeps a valid positive value in
            // the box if permanent is switched off again.
            gateOpenTimeBox.m_94144_(gatePermanent ? "10" : Integer.toString(dto.openTimeSeconds()));
            gateCooldownBox.m_94144_(Integer.toString(dto.reopenCooldownSeconds()));
            // The lists were just replaced, so old selection and scroll positions could point past
            // their ends.
            gateSelectedIndex = -1;
            gateListOffset = 0;
            gateSelectedCostIndex = -1;
            gateCostListOffset = 0;
            gateIgniterChoice = GATE_IGNITERS.get(0);
            clearGateCostDraft();
        } finally {
            updatingEditorFields = false;
        }
        // This runs after the finally block so the manual flag is reset only when the caller asks
        // for it.
        if (resetManualFlags) {
            gateDisplayNameManuallyEdited = false;
        }
    }

    private void onGateFieldChanged() {
        // Any edit withdraws a pending confirmation, so an acknowledgement is never sent for an
        // older draft. Only result codes that describe the draft's content are cleared.
        gateConfirmationPending = false;
        validationIssues = List.of();
        if (lastMutationCode == AdminMutationResultCode.VALIDATION_ERROR
                || lastMutationCode == AdminMutationResultCode.DUPLICATE_ID
                || lastMutationCode == AdminMutationResultCode.CONFIRMATION_REQUIRED
                || lastMutationCode == AdminMutationResultCode.RUNTIME_CONFLICT) {
            lastMutationCode = null;
        }
        updateButtons();
    }

    private void onGateCostDraftChanged() {
        // The cost draft is not part of the gate until it is added, so the last result code is
        // kept.
        gateConfirmationPending = false;
        validationIssues = List.of();
        updateButtons();
    }

    /**
     * Unparsable numbers fall back to 2, 3, 32, 32, 10 and 0. Callers must pass localGateValid
     * first so these defaults are never what gets sent. The lists are copied so later edits do not
     * reach the DTO.
     */
    private GateEditableDto buildGateDraftUnchecked() {
        if (idBox == null) {
            return null;
        }
        return new GateEditableDto(
                idBox.m_94155_(),
                displayNameBox.m_94155_(),
                editorEnabled,
                gateFrameBox.m_94155_(),
                gateCornerBox.m_94155_(),
                parseSignedInt(gateMinWidthBox.m_94155_(), 2),
                parseSignedInt(gateMinHeightBox.m_94155_(), 3),
                parseSignedInt(gateMaxWidthBox.m_94155_(), 32),
                parseSignedInt(gateMaxHeightBox.m_94155_(), 32),
                gateSelectionMode,
                List.copyOf(gateDestinations),
                List.copyOf(gateIgniters),
                gatePermanent ? -1 : parseSignedInt(gateOpenTimeBox.m_94155_(), 10),
                parseNonNegativeInt(gateCooldownBox.m_94155_(), 0),
                List.copyOf(gateCosts));
    }

    private boolean localGateValid() {
        // An existing gate cannot be saved while its activation is pending. A new gate can.
        if (!isGateEditorMode() || editorOperation == null || gateEditorState != AdminGateEditorState.EDITABLE
                || (gatePendingActivation && editorOperation == AdminMutationOperation.UPDATE)) {
            return false;
        }
        String id = idBox.m_94155_();
        // An update must keep the target id, and only a create may choose a new id.
        if (editorOperation == AdminMutationOperation.CREATE && !validBareId(id)
                || editorOperation == AdminMutationOperation.UPDATE && !editorTargetId.equals(id)
                || displayNameBox.m_94155_().length() > 256
                || !validResourceId(gateFrameBox.m_94155_())
                || !validResourceId(gateCornerBox.m_94155_())) {
            return false;
        }
        // A field that fails to parse becomes -1. That always fails, because minW < 2 and minH < 3
        // reject it, and a max of -1 falls below any accepted min. Accepted sizes run from 2x3 up
        // to 32x32, with each min no greater than its max.
        int minW = parseSignedInt(gateMinWidthBox.m_94155_(), -1);
        int minH = parseSignedInt(gateMinHeightBox.m_94155_(), -1);
        int maxW = parseSignedInt(gateMaxWidthBox.m_94155_(), -1);
        int maxH = parseSignedInt(gateMaxHeightBox.m_94155_(), -1);
        if (minW < 2 || minH < 3 || maxW > 32 || maxH > 32 || minW > maxW || minH > maxH
                || !GATE_SELECTION_MODES.contains(gateSelectionMode)
                || gateDestinations.size() > 128
                || gateIgniters.size() > 16
                || gateCosts.size() > 24
                || "LIST".equals(gateSelectionMode) && gateDestinations.isEmpty()
                || "LIST".equals(gateSelectionMode) && gateDestinations.contains("minecraft:overworld") && gateDestinations.size() != 1
                || !gatePermanent && !validPositiveInt(gateOpenTimeBox.m_94155_())
                || !validNonNegativeInt(gateCooldownBox.m_94155_())) {
            return false;
        }
        for (GateCostEditableDto cost : gateCosts) {
            if (!GATE_COST_TYPES.contains(cost.type()) || !GATE_COST_MODES.contains(cost.amountMode())
                    || "ITEM".equals(cost.type()) && !validResourceId(cost.item())
                    || cost.amount() < 0 || cost.min() < 0 || cost.max() < 0
                    || "RANGE".equals(cost.amountMode()) && cost.min() > cost.max()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The check runs on the trimmed, lower-cased form and allows at most 128 characters.
     */
    private boolean validResourceId(String value) {
        return value != null && !value.isBlank() && value.length() <= 128
                && ResourceLocation.m_135820_(value.trim().toLowerCase(Locale.ROOT)) != null;
    }

    private void saveGate(boolean acknowledged) {
        if (!isGateEditorMode() || !localGateValid() || !canSaveEditor()) {
            return;
        }
        GateEditableDto draft = buildGateDraftUnchecked();
        if (draft == null) {
            return;
        }
        mutationInFlight = true;
        gateMutationInFlight = true;
        gateConfirmationPending = false;
        validationIssues = List.of();
        lastMutationCode = null;
        updateButtons();
        WdlWorkbenchClientPackets.submitGateMutation(f_97732_.f_38840_, editorOperation, editorBaseRevision,
                editorOperation == AdminMutationOperation.UPDATE ? editorTargetId : "", draft, acknowledged);
    }

    private void confirmGateSave() {
        if (!gateConfirmationPending) {
            return;
        }
        gateConfirmationPending = false;
        saveGate(true);
    }

    private String canonicalGateDestination(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty() || value.length() > 128) {
            return null;
        }
        if ("minecraft:overworld".equals(value)) {
            return value;
        }
        if (value.indexOf(':') < 0) {
            // A bare name is checked by prefixing the namespace, but it is stored without the
            // prefix, in the same form as the branch below.
            ResourceLocation id = ResourceLocation.m_135820_("solvezo:" + value);
            return id == null ? null : value;
        }
        ResourceLocation id = ResourceLocation.m_135820_(value);
        // Only the solvezo namespace is accepted, and just its path is kept. For
        // example, " SolveZo:Foo" becomes "foo", "foo" stays "foo", and
        // "minecraft:the_nether" gives null.
        return id == null || !"solvezo".equals(id.m_135827_()) ? null : id.m_135815_();
    }

    private void addGateDestination() {
        if (!gateEditableNow() || gateDestinationBox == null) {
            return;
        }
        String value = canonicalGateDestination(gateDestinationBox.m_94155_());
        // Duplicates are compared after canonicalising, so "foo" and "solvezo:foo"
        // count as one entry. The cap of 128 matches localGateValid.
        if (value == null || gateDestinations.contains(value)
                || gateDestinations.size() >= 128) {
            return;
        }
        gateDestinations.add(value);
        gateSelectedIndex = gateDestinations.size() - 1;
        maybeSeedGateIdFromDestination(value);
        gateDestinationBox.m_94144_("");
        ensureGateSelectionVisible(false);
        onGateFieldChanged();
    }

    private void addGateIgniter() {
        if (gateEditableNow() && !gateIgniters.contains(gateIgniterChoice)
                && gateIgniters.size() < 16) {
            gateIgniters.add(gateIgniterChoice);
            gateSelectedIndex = gateIgniters.size() - 1;
            ensureGateSelectionVisible(true);
            onGateFieldChanged();
        }
    }

    private void removeGateListEntry(boolean igniter) {
        if (!gateEditableNow()) {
            return;
        }
        List<String> list = igniter ? gateIgniters : gateDestinations;
        // The shared index may belong to the other list, so it is bounds-checked against this one.
        if (gateSelectedIndex < 0 || gateSelectedIndex >= list.size()) {
            return;
        }
        list.remove(gateSelectedIndex);
        // The selection moves to the entry that took the removed slot, or to the new last entry.
        // It becomes -1 when the list is empty.
        gateSelectedIndex = list.isEmpty() ? -1 : Math.min(gateSelectedIndex, list.size() - 1);
        ensureGateSelectionVisible(igniter);
        onGateFieldChanged();
    }

    private void moveGateListEntry(boolean igniter, int delta) {
        if (!gateEditableNow()) {
            return;
        }
        List<String> list = igniter ? gateIgniters : gateDestinations;
        if (gateSelectedIndex < 0) {
            return;
        }
        int next = gateSelectedIndex + delta;
        if (next < 0 || next >= list.size()) {
            return;
        }
        // Removing first, then inserting at next, swaps the entry with its neighbour when delta is
        // ±1.
        String value = list.remove(gateSelectedIndex);
        list.add(next, value);
        gateSelectedIndex = next;
        ensureGateSelectionVisible(igniter);
        onGateFieldChanged();
    }

    /**
     * Three igniter rows or four destination rows are visible. For example, with 10 destinations,
     * index 7 selected and offset 0, the offset becomes 7 - 4 + 1 = 4. It is always clamped to
     * between 0 and size - visible, here 6.
     */
    private void ensureGateSelectionVisible(boolean igniter) {
        List<String> list = igniter ? gateIgniters : gateDestinations;
        int visible = igniter ? 3 : 4;
        if (gateSelectedIndex >= 0) {
            if (gateSelectedIndex < gateListOffset) {
                gateListOffset = gateSelectedIndex;
            }
            if (gateSelectedIndex >= gateListOffset + visible) {
                gateListOffset = gateSelectedIndex - visible + 1;
            }
        }
        gateListOffset = Math.max(0, Math.min(gateListOffset, Math.max(0, list.size() - visible)));
    }

    private boolean gateEditableNow() {
        // Editing is blocked while a save is in flight, while confirmation is awaited, and while
        // the editor is stale or recovering.
        return isGateEditorMode() && gateEditorState == AdminGateEditorState.EDITABLE
                && (!gatePendingActivation || editorOperation != AdminMutationOperation.UPDATE)
                && !mutationInFlight && !gateConfirmationPending && !editorStale && !editorRecoveryForced
                && editorMutationState == AdminMutationState.AVAILABLE;
    }

    private GateCostEditableDto gateCostDraft(int sourceOrdinal) {
        return new GateCostEditableDto(
                sourceOrdinal,
                gateCostType,
                gateCostItemBox.m_94155_(),
                gateCostMode,
                parseNonNegativeInt(gateCostAmountBox.m_94155_(), 0),
                parseNonNegativeInt(gateCostMinBox.m_94155_(), 0),
                parseNonNegativeInt(gateCostMaxBox.m_94155_(), 0));
    }

    private boolean gateCostDraftValid() {
        if (!GATE_COST_TYPES.contains(gateCostType) || !GATE_COST_MODES.contains(gateCostMode)
                || "ITEM".equals(gateCostType) && !validResourceId(gateCostItemBox.m_94155_())
                || !validNonNegativeInt(gateCostAmountBox.m_94155_())
                || !validNonNegativeInt(gateCostMinBox.m_94155_())
                || !validNonNegativeInt(gateCostMaxBox.m_94155_())) {
            return false;
        }
        // All three numbers must parse in either mode. Only RANGE additionally requires min to be
        // no greater than max.
        return !"RANGE".equals(gateCostMode)
                || parseNonNegativeInt(gateCostMinBox.m_94155_(), 0) <= parseNonNegativeInt(gateCostMaxBox.m_94155_(), 0);
    }

    private void clearGateCostDraft() {
        gateCostType = "ITEM";
        gateCostMode = "FIXED";
        if (gateCostItemBox != null) {
            // The boxes may not exist yet, so each write is guarded. The defaults are
            // minecraft:air with all amounts 0.
            gateCostItemBox.m_94144_("minecraft:air");
        }
        if (gateCostAmountBox != null) {
            gateCostAmountBox.m_94144_("0");
        }
        if (gateCostMinBox != null) {
            gateCostMinBox.m_94144_("0");
        }
        if (gateCostMaxBox != null) {
            gateCostMaxBox.m_94144_("0");
        }
    }

    private void loadGateCostDraft(int index) {
        if (index < 0 || index >= gateCosts.size()) {
            return;
        }
        GateCostEditableDto row = gateCosts.get(index);
        updatingEditorFields = true;
        try {
            // Unknown stored values fall back to ITEM and FIXED so the selectors always show a
            // listed option.
            gateCostType = GATE_COST_TYPES.contains(row.type()) ? row.type() : "ITEM";
            gateCostMode = GATE_COST_MODES.contains(row.amountMode()) ? row.amountMode() : "FIXED";
            gateCostItemBox.m_94144_(row.item());
            gateCostAmountBox.m_94144_(Integer.toString(row.amount()));
            gateCostMinBox.m_94144_(Integer.toString(row.min()));
            gateCostMaxBox.m_94144_(Integer.toString(row.max()));
        } finally {
            updatingEditorFields = false;
        }
        updateButtons();
    }

    private void addGateCost() {
        if (!gateEditableNow() || !gateCostDraftValid() || gateCosts.size() >= 24) {
            return;
        }
        // New rows get -1 as their source ordinal.
        gateCosts.add(gateCostDraft(-1));
        gateSelectedCostIndex = gateCosts.size() - 1;
        ensureGateCostSelectionVisible();
        onGateFieldChanged();
    }

}
