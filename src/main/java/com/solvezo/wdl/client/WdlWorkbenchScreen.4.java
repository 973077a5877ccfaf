package com.solvezo.wdl.client;
import com.solvezo.wdl.admin.AdminCommonValidationIssue;
import com.solvezo.wdl.admin.AdminDefinitionDeleteResultCode;
import com.solvezo.wdl.admin.AdminErrorCode;
import com.solvezo.wdl.admin.AdminGateEditorState;
import com.solvezo.wdl.admin.AdminMutationOperation;
import com.solvezo.wdl.admin.AdminMutationResultCode;
import com.solvezo.wdl.admin.AdminMutationState;
import com.solvezo.wdl.admin.AdminPolicyEditorState;
import com.solvezo.wdl.admin.AdminPolicyRule;
import com.solvezo.wdl.admin.AdminSection;
import com.solvezo.wdl.admin.AdminValidationIssue;
import com.solvezo.wdl.admin.dto.AdminDeleteBlockerDto;
import com.solvezo.wdl.admin.dto.DimensionSummaryDto;
import com.solvezo.wdl.admin.dto.GateSummaryDto;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;
import com.solvezo.wdl.network.WorkbenchDimensionEditorSnapshot;
import com.solvezo.wdl.network.WorkbenchGateEditorSnapshot;
import com.solvezo.wdl.network.WorkbenchPageSnapshot;
import com.solvezo.wdl.network.WorkbenchPolicyEditorSnapshot;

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
    private enum ViewMode { LIST, DETAIL, DELETE_CONFIRMATION, DIMENSION_ADD, DIMENSION_EDIT, GATE_ADD, GATE_EDIT }
    private enum EditorPage { GENERAL, RUNTIME, DESTINATION, PLAYER, ENVIRONMENT, TIME_LIMIT, INVENTORY, TRAVEL }
    private enum GateEditorPage { DESTINATION, GENERAL, FRAME, ACTIVATION, COSTS }

    /**
     * Number of policy rows visible at once. It bounds policyListOffset.
     */
    private static final int LIST_CAPACITY = 4;

    private static final String POLICY_MODE_BLACKLIST = "BLACKLIST";

    private AdminSection section = AdminSection.DIMENSIONS;
    private ViewMode mode = ViewMode.LIST;
    private EditorPage editorPage = EditorPage.GENERAL;
    private GateEditorPage gateEditorPage = GateEditorPage.DESTINATION;
    private boolean commonMode;
    private boolean commonLoading;
    private boolean commonMutationInFlight;
    private boolean commonConfirmationPending;
    private AdminMutationResultCode commonLastResult;
    private List<AdminCommonValidationIssue> commonValidationIssues = List.of();
    private int pageIndex;
    private int pageCount = 1;
    private int totalEntries;
    private WorkbenchPageSnapshot snapshot;
    private AdminErrorCode error;
    private boolean loading = true;
    private boolean fatal;
    private DimensionSummaryDto selectedDimension;
    private GateSummaryDto selectedGate;
    private String pendingOpenDimensionId;
    private String pendingOpenGateId;

    private AdminMutationOperation pendingEditorOperation;
    private boolean deleteInFlight;
    private AdminSection deleteSection;
    private String deleteTargetId = "";
    private String deleteBaseRevision = "";
    private String deleteConfirmationToken = "";
    private int deleteConfirmationExpiresInTicks;
    private AdminDefinitionDeleteResultCode lastDeleteCode;

    private List<AdminDeleteBlockerDto> deleteBlockers = List.of();
    private boolean deleteBlockersTruncated;
    private AdminMutationOperation editorOperation;
    private String editorBaseRevision = "";
    private String editorTargetId = "";
    private AdminMutationState editorMutationState = AdminMutationState.AVAILABLE;
    private boolean editorStale;
    private boolean editorRecoveryForced;
    private boolean mutationInFlight;
    private boolean dimensionIdAutoOwned;
    private boolean initialKeepLoaded;
    private boolean initialResetOnEmpty;
    private int initialResetDelaySeconds;
    private List<AdminValidationIssue> validationIssues = List.of();
    private AdminMutationResultCode lastMutationCode;
    private AdminPolicyRule policyRule = AdminPolicyRule.INVENTORY_IMPORT;
    private AdminPolicyRule pendingPolicyRule;
    private AdminPolicyEditorState policyEditorState = AdminPolicyEditorState.SOURCE_INVALID;
    private String policyMode = POLICY_MODE_BLACKLIST;
    private final List<String> policyEntries = new ArrayList<>();
    private List<String> initialPolicyEntries = List.of();
    private String initialPolicyMode = POLICY_MODE_BLACKLIST;
    private int policySourceEntryCount;
    private int policySelectedIndex = -1;
    private int policyListOffset;
    private boolean policyLoading;
    private boolean policyMutationInFlight;
    private boolean policyConfirmationPending;
    private AdminGateEditorState gateEditorState = AdminGateEditorState.SOURCE_INVALID;
    private boolean gatePendingActivation;
    private int gateActiveCount;
    private int gateSourceDestinationCount;
    private int gateSourceIgniterCount;
    private int gateSourceCostCount;
    private int gateSourceMaxResourceLength;
    private boolean gateMutationInFlight;
    private boolean gateConfirmationPending;
    private boolean gateDisplayNameManuallyEdited;

    private EditBox policyEntryBox;

    /**
     * Only allowed while the list is unchanged, so unsaved entries are not lost by switching
     * rules. Each rule flips between IMPORT and EXPORT of the same kind. The switch expression has
     * no default, so a new AdminPolicyRule constant will not compile until it is handled here.
     */
    private void togglePolicyDirection() {
        if (!(isPolicyPage() && !policyLoading && !mutationInFlight && !policyDirty() && !policyConfirmationPending)) {
            return;
        }
        AdminPolicyRule nextRule = switch (policyRule) {
            case INVENTORY_IMPORT -> AdminPolicyRule.INVENTORY_EXPORT;
            case INVENTORY_EXPORT -> AdminPolicyRule.INVENTORY_IMPORT;
            case TRAVEL_IMPORT -> AdminPolicyRule.TRAVEL_EXPORT;
            case TRAVEL_EXPORT -> AdminPolicyRule.TRAVEL_IMPORT;
        };
        policyRule = nextRule;
        requestPolicyForCurrentPage(true);
    }

    private void addPolicyEntry() {
        if (!policyEditableNow() || policyEntryBox == null) {
            return;
        }
        String entry = canonicalizePolicyEntry(policyEntryBox.m_94155_());
        // Duplicates are compared after canonicalizing, so " Foo" and "foo" count as the same
        // entry. The list holds at most 128 entries.
        if (entry == null || policyEntries.contains(entry) || policyEntries.size() >= 128) {
            return;
        }
        policyEntries.add(entry);
        policySelectedIndex = policyEntries.size() - 1;
        ensurePolicySelectionVisible();
        // The box is cleared only after a successful add. On rejection the typed text stays so it
        // can be corrected.
        policyEntryBox.m_94144_("");
        // Any change to the list drops a pending confirmation, so that confirmation cannot apply
        // to a different list.
        policyConfirmationPending = false;
        validationIssues = List.of();
        lastMutationCode = null;
        updateButtons();
    }

    /**
     * After removal the same index stays selected, which is the following entry, or the new last
     * entry when the last one was removed. Removing index 4 of 5 selects index 3. An empty list
     * gives -1.
     */
    private void removePolicyEntry() {
        if (!policyEditableNow() || policySelectedIndex < 0 || policySelectedIndex >= policyEntries.size()) {
            return;
        }
        policyEntries.remove(policySelectedIndex);
        if (policyEntries.isEmpty()) {
            policySelectedIndex = -1;
        } else {
            policySelectedIndex = Math.min(policySelectedIndex, policyEntries.size() - 1);
        }
        ensurePolicySelectionVisible();
        policyConfirmationPending = false;
        updateButtons();
    }

    /**
     * Moves out of range are ignored rather than clamped. With 3 entries, selection 2 and delta
     * +1, the target is 3, so nothing moves.
     */
    private void movePolicyEntry(int delta) {
        if (!policyEditableNow() || policySelectedIndex < 0) {
            return;
        }
        int target = policySelectedIndex + delta;
        if (target < 0 || target >= policyEntries.size()) {
            return;
        }
        String entry = policyEntries.remove(policySelectedIndex);
        policyEntries.add(target, entry);
        policySelectedIndex = target;
        ensurePolicySelectionVisible();
        policyConfirmationPending = false;
        updateButtons();
    }

    /**
     * Keeps policyListOffset within 0..max(0, size - LIST_CAPACITY) and scrolls as little as
     * needed. With 10 entries, offset 0 and selection 6, the offset becomes 3, showing rows 3 to
     * 6.
     */
    private void ensurePolicySelectionVisible() {
        if (policySelectedIndex < 0) {
            // With no selection the offset is only clamped, so a shrunken list does not stay
            // scrolled past its end.
            policyListOffset = Math.min(policyListOffset, Math.max(0, policyEntries.size() - LIST_CAPACITY));
            return;
        }
        if (policySelectedIndex < policyListOffset) {
            policyListOffset = policySelectedIndex;
        }
        if (policySelectedIndex >= policyListOffset + LIST_CAPACITY) {
            policyListOffset = policySelectedIndex - LIST_CAPACITY + 1;
        }
        policyListOffset = Math.max(0, Math.min(policyListOffset, Math.max(0, policyEntries.size() - LIST_CAPACITY)));
    }

    /**
     * Returns null for null, blank or unparsable input, or when the canonical form is longer than
     * 128 characters. Locale.ROOT keeps lowercasing independent of the default locale.
     */
    private String canonicalizePolicyEntry(String rawValue) {
        if (rawValue == null) {
            return null;
        }
        String value = rawValue.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            return null;
        }
        // Travel entries without a namespace default to the mod's own namespace.
        if (policyRule.travel() && value.indexOf(':') < 0) {
            value = "solvezo:" + value;
        }
        var id = ResourceLocation.m_135820_(value);
        if (id == null) {
            return null;
        }
        String canonical = id.toString();
        // The length is checked on the final form, including any added namespace.
        return canonical.length() <= 128 ? canonical : null;
    }

    /**
     * The comparison is ordered, so reordering entries also counts as a change.
     */
    private boolean policyDirty() {
        return !policyMode.equals(initialPolicyMode) || !policyEntries.equals(initialPolicyEntries);
    }

    /**
     * Editing needs an UPDATE editor in the EDITABLE state with no load, mutation, confirmation,
     * staleness or forced recovery outstanding.
     */
    private boolean policyEditableNow() {
        return isPolicyPage()
                && editorOperation == AdminMutationOperation.UPDATE
                && policyEditorState == AdminPolicyEditorState.EDITABLE
                && !policyLoading
                && !mutationInFlight
                && !policyConfirmationPending
                && !editorStale
                && !editorRecoveryForced
                && editorMutationState == AdminMutationState.AVAILABLE;
    }

    /**
     * The values list must not be empty, because % 0 throws. The last value wraps to the first. A
     * current value not in the list is treated as index 0, so the second value is returned.
     */
    private static String nextValue(List<String> values, String current) {
        int index = values.indexOf(current);
        return values.get((Math.max(0, index) + 1) % values.size());
    }

    /**
     * Delete confirmation goes back to DETAIL and DETAIL goes back to LIST. Otherwise the previous
     * page is requested, never going below 0.
     */
    private void onPreviousOrBack() {
        if (commonMode) {
            changeCommonPage(-1);
            return;
        }
        if (mode == ViewMode.DELETE_CONFIRMATION) {
            cancelDefinitionDelete();
        } else if (mode == ViewMode.DETAIL) {
            mode = ViewMode.LIST;
            clearSelection();
            clearDeleteContext();
            updateButtons();
        } else {
            requestPage(Math.max(0, pageIndex - 1));
        }
    }

    /**
     * Blocked while fatal, while an editor is open, or while common edits are unsaved. From common
     * mode even the current section is reloaded, because the same-section shortcut applies only
     * outside common mode.
     */
    private void switchSection(AdminSection nextSection) {
        if (fatal || isEditorMode() || commonMode && commonDirty()) {
            return;
        }
        if (commonMode) {
            clearCommonImpactStatus();
        } else if (section == nextSection) {
            return;
        }
        commonMode = false;
        commonConfirmationPending = false;
        commonValidationIssues = List.of();
        commonLastResult = null;
        clearSelection();
        clearDeleteContext();
        mode = ViewMode.LIST;
        section = nextSection;
        pageIndex = 0;
        // The old section's snapshot is dropped, since acceptSnapshot ignores replies for any
        // other section.
        snapshot = null;
        error = null;
        requestCurrentPage();
    }

    /**
     * In common mode a reload is refused while there are unsaved edits or a mutation is in flight,
     * so local changes are not overwritten.
     */
    private void requestCurrentPage() {
        if (commonMode) {
            if (commonDirty() || commonMutationInFlight) {
                return;
            }
            clearCommonImpactStatus();
            commonLoading = true;
            error = null;
            updateButtons();
            WdlWorkbenchClientPackets.requestCommonEditor(f_97732_.f_38840_);
        } else {
            requestPage(pageIndex);
        }
    }

    /**
     * Clamped to pageCount - 1. pageCount is never below 1 after a snapshot is accepted.
     */
    private void onNextPage() {
        if (commonMode) {
            changeCommonPage(1);
        } else {
            requestPage(Math.min(pageCount - 1, pageIndex + 1));
        }
    }

    /**
     * Selection and delete context are cleared before the request, so nothing refers to rows of
     * the previous page. A negative target becomes 0.
     */
    private void requestPage(int targetPage) {
        if (fatal || isEditorMode() || commonMode) {
            return;
        }
        clearSelection();
        clearDeleteContext();
        mode = ViewMode.LIST;
        loading = true;
        error = null;
        pageIndex = Math.max(0, targetPage);
        updateButtons();
        WdlWorkbenchClientPackets.requestPage(f_97732_.f_38840_, section, pageIndex);
    }

    /**
     * The first delete phase is only allowed for a selected gate in DETAIL. It captures the
     * section, target and loaded revision, and sends an empty confirmation token.
     */
    private void requestDefinitionDeleteInitial() {
        if (section != AdminSection.GATES
                || mode != ViewMode.DETAIL
                || deleteInFlight
                || snapshot == null
                || !canMutate()
                || selectedGate == null) {
            return;
        }
        String targetId = selectedGate.id();
        if (targetId.isEmpty()) {
            return;
        }
        deleteSection = section;
        deleteTargetId = targetId;
        deleteBaseRevision = snapshot.loadedRevision();
        deleteConfirmationToken = "";
        deleteConfirmationExpiresInTicks = 0;
        lastDeleteCode = null;
        deleteBlockers = List.of();
        deleteBlockersTruncated = false;
        deleteInFlight = true;
        updateButtons();
        WdlWorkbenchClientPackets.submitDefinitionDelete(
                f_97732_.f_38840_, deleteSection, deleteBaseRevision, deleteTargetId, "");
    }

    /**
     * Resends exactly the section, revision and target captured by the first phase, together with
     * the confirmation token. Nothing is sent until a token is present.
     */
    private void confirmDefinitionDelete() {
        if (mode != ViewMode.DELETE_CONFIRMATION || deleteInFlight || deleteConfirmationToken.isEmpty()) {
            return;
        }
        deleteInFlight = true;
        updateButtons();
        WdlWorkbenchClientPackets.submitDefinitionDelete(
                f_97732_.f_38840_, deleteSection, deleteBaseRevision, deleteTargetId, deleteConfirmationToken);
    }

    /**
     * Unlike clearDeleteContext(), this keeps the section, target and revision and returns to
     * DETAIL.
     */
    private void cancelDefinitionDelete() {
        if (mode != ViewMode.DELETE_CONFIRMATION) {
            return;
        }
        deleteInFlight = false;
        deleteConfirmationToken = "";
        deleteConfirmationExpiresInTicks = 0;
        lastDeleteCode = null;
        deleteBlockers = List.of();
        deleteBlockersTruncated = false;
        mode = ViewMode.DETAIL;
        updateButtons();
    }

    /**
     * Called whenever the selection or page changes, so a delete can never carry over to another
     * row.
     */
    private void clearDeleteContext() {
        deleteInFlight = false;
        deleteSection = null;
        deleteTargetId = "";
        deleteBaseRevision = "";
        deleteConfirmationToken = "";
        deleteConfirmationExpiresInTicks = 0;
        lastDeleteCode = null;
        deleteBlockers = List.of();
        deleteBlockersTruncated = false;
    }

    /**
     * UPDATE needs a selected entry with a non-empty id, while CREATE sends an empty target. Any
     * section other than DIMENSIONS is treated as gates.
     */
    private void requestEditor(AdminMutationOperation operation) {
        if (fatal || loading || !canMutate()) {
            return;
        }
        final String target;
        if (section == AdminSection.DIMENSIONS) {
            target = operation == AdminMutationOperation.UPDATE && selectedDimension != null
                    ? selectedDimension.id()
                    : "";
            if (operation == AdminMutationOperation.UPDATE && target.isEmpty()) {
                return;
            }
        } else {
            target = operation == AdminMutationOperation.UPDATE && selectedGate != null
                    ? selectedGate.id()
                    : "";
            if (operation == AdminMutationOperation.UPDATE && target.isEmpty()) {
                return;
            }
        }
        // Recording the operation lets the editor replies accept only a response for this
        // operation.
        pendingEditorOperation = operation;
        loading = true;
        error = null;
        updateButtons();
        if (section == AdminSection.DIMENSIONS) {
            WdlWorkbenchClientPackets.requestDimensionEditor(f_97732_.f_38840_, operation, target);
        } else {
            WdlWorkbenchClientPackets.requestGateEditor(f_97732_.f_38840_, operation, target);
        }
    }

    /**
     * Replies for another container, section or page index are dropped. Because of this only a
     * reply for the page last requested is applied. pageCount is kept at least 1 and totalEntries
     * at least 0.
     */
    public void acceptSnapshot(WorkbenchPageSnapshot response) {
        if (response.containerId() != f_97732_.f_38840_) {
            return;
        }
        if (response.section() != section || response.pageIndex() != pageIndex) {
            return;
        }
        clearSelection();
        clearDeleteContext();
        snapshot = response;
        pageCount = Math.max(1, response.pageCount());
        totalEntries = Math.max(0, response.totalEntries());
        loading = false;
        error = null;
        fatal = false;
        mode = ViewMode.LIST;
        editorMutationState = response.mutationState();
        editorRecoveryForced = false;
        // The pending id is consumed whether or not it is found. If the entry is not on this page,
        // the screen stays in LIST.
        if (pendingOpenDimensionId != null && section == AdminSection.DIMENSIONS) {
            for (var dimension : response.dimensions()) {
                if (pendingOpenDimensionId.equals(dimension.id())) {
                    selectedDimension = dimension;
                    mode = ViewMode.DETAIL;
                    break;
                }
            }
            pendingOpenDimensionId = null;
        }
        if (pendingOpenGateId != null && section == AdminSection.GATES) {
            for (var gate : response.gates()) {
                if (pendingOpenGateId.equals(gate.id())) {
                    selectedGate = gate;
                    mode = ViewMode.DETAIL;
                    break;
                }
            }
            pendingOpenGateId = null;
        }
        updateButtons();
    }

    /**
     * For UPDATE the reply must match the selected dimension's id, so a late reply for an earlier
     * selection is ignored. All policy state is reset because it belongs to the previous target.
     */
    public void acceptEditorSnapshot(WorkbenchDimensionEditorSnapshot response) {
        if (response.containerId() != f_97732_.f_38840_) {
            return;
        }
        if (pendingEditorOperation == null || response.operation() != pendingEditorOperation) {
            return;
        }
        if (response.operation() == AdminMutationOperation.UPDATE
                && (selectedDimension == null || !selectedDimension.id().equals(response.dimension().id()))) {
            return;
        }
        pendingEditorOperation = null;
        editorOperation = response.operation();
        editorBaseRevision = response.baseRevision();
        editorTargetId = response.operation() == AdminMutationOperation.UPDATE ? response.dimension().id() : "";
        editorMutationState = response.mutationState();
        // RECOVERY_REQUIRED sets editorRecoveryForced, which keeps policyEditableNow() false.
        editorRecoveryForced = response.mutationState() == AdminMutationState.RECOVERY_REQUIRED;
        editorStale = false;
        mutationInFlight = false;
        validationIssues = List.of();
        lastMutationCode = null;
        pendingPolicyRule = null;
        policyLoading = false;
        policyMutationInFlight = false;
        policyConfirmationPending = false;
        policyEditorState = AdminPolicyEditorState.SOURCE_INVALID;
        policyEntries.clear();
        initialPolicyEntries = List.of();
        policySelectedIndex = -1;
        policyListOffset = 0;
        editorPage = EditorPage.GENERAL;
        mode = response.operation() == AdminMutationOperation.CREATE
                ? ViewMode.DIMENSION_ADD
                : ViewMode.DIMENSION_EDIT;
        loading = false;
        error = null;
        dimensionIdAutoOwned = false;
        applyEditorDto(response.dimension(), true);
        initialKeepLoaded = response.dimension().keepLoaded();
        initialResetOnEmpty = response.dimension().resetOnEmpty();
        initialResetDelaySeconds = response.dimension().resetDelaySeconds();
        updateButtons();
    }

    /**
     * Same acceptance rules as the dimension editor: container, pending operation and, for UPDATE,
     * the selected gate id must all match.
     */
    public void acceptGateSnapshot(WorkbenchGateEditorSnapshot response) {
        if (response.containerId() != f_97732_.f_38840_) {
            return;
        }
        if (pendingEditorOperation == null || response.operation() != pendingEditorOperation) {
            return;
        }
        if (response.operation() == AdminMutationOperation.UPDATE
                && (selectedGate == null || !selectedGate.id().equals(response.gate().id()))) {
            return;
        }
        pendingEditorOperation = null;
        editorOperation = response.operation();
        editorBaseRevision = response.baseRevision();
        editorTargetId = response.operation() == AdminMutationOperation.UPDATE ? response.gate().id() : "";
        editorMutationState = response.mutationState();
        editorRecoveryForced = response.mutationState() == AdminMutationState.RECOVERY_REQUIRED;
        editorStale = false;
        mutationInFlight = false;
        gateMutationInFlight = false;
        gateConfirmationPending = false;
        validationIssues = List.of();
        lastMutationCode = null;
        gateEditorPage = GateEditorPage.DESTINATION;
        gateEditorState = response.editorState();
        gatePendingActivation = response.pendingActivationPresent();
        gateActiveCount = response.activeGateCount();
        gateSourceDestinationCount = response.sourceDestinationCount();
        gateSourceIgniterCount = response.sourceIgniterCount();
        gateSourceCostCount = response.sourceCostCount();
        gateSourceMaxResourceLength = response.sourceMaxResourceLength();
        mode = response.operation() == AdminMutationOperation.CREATE
                ? ViewMode.GATE_ADD
                : ViewMode.GATE_EDIT;
        loading = false;
        error = null;
        gateDisplayNameManuallyEdited = false;
        applyGateDto(response.gate(), true);
        updateButtons();
    }

    /**
     * Accepted only in an UPDATE editor whose target id matches, and only when the rule equals
     * pendingPolicyRule, so a reply for an earlier rule or another target is dropped. List.copyOf
     * rejects null elements, so the incoming entries must contain no nulls.
     */
    public void acceptPolicySnapshot(WorkbenchPolicyEditorSnapshot response) {
        if (response.containerId() != f_97732_.f_38840_ || !isEditorMode()) {
            return;
        }
        if (editorOperation != AdminMutationOperation.UPDATE
                || !editorTargetId.equals(response.targetId())) {
            return;
        }
        if (pendingPolicyRule == null || pendingPolicyRule != response.rule()) {
            return;
        }
        pendingPolicyRule = null;
        policyLoading = false;
        // The policy reply also replaces editorBaseRevision, so later submits use the revision
        // that came with the policy.
        editorBaseRevision = response.baseRevision();
        editorMutationState = response.mutationState();
        editorRecoveryForced = response.mutationState() == AdminMutationState.RECOVERY_REQUIRED;
        policyRule = response.rule();
        policyEditorState = response.editorState();
        policySourceEntryCount = response.sourceEntryCount();
        policyMode = response.policy().mode();
        policyEntries.clear();
        policyEntries.addAll(response.policy().entries());
        // The initial copies are taken from the loaded values, so policyDirty() is false right
        // after a load. The copy is separate from policyEntries, so later edits do not change it.
        initialPolicyMode = policyMode;
        initialPolicyEntries = List.copyOf(policyEntries);
        policySelectedIndex = policyEntries.isEmpty() ? -1 : 0;
        policyListOffset = 0;
        policyConfirmationPending = false;
        validationIssues = List.of();
        lastMutationCode = null;
        if (policyEntryBox != null) {
            policyEntryBox.m_94144_("");
        }
        updateButtons();
    }
}
