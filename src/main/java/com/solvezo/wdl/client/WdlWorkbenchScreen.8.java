package com.solvezo.wdl.client;
import com.solvezo.wdl.admin.AdminDefinitionDeleteResultCode;
import com.solvezo.wdl.admin.AdminGateEditorState;
import com.solvezo.wdl.admin.AdminMutationOperation;
import com.solvezo.wdl.admin.AdminMutationState;
import com.solvezo.wdl.admin.AdminPolicyRule;
import com.solvezo.wdl.admin.AdminSection;
import com.solvezo.wdl.admin.dto.DimensionSummaryDto;
import com.solvezo.wdl.admin.dto.GateCostEditableDto;
import com.solvezo.wdl.admin.dto.GateSummaryDto;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only screen that lists dimensions and gates and edits them. Each widget's two flags and
 * its label are recomputed from the fields below in updateButtons().
 */
@OnlyIn(Dist.CLIENT)
public final class WdlWorkbenchScreen extends AbstractContainerScreen<WdlWorkbenchMenu> {

    private AdminSection section = AdminSection.DIMENSIONS;
    private ViewMode mode = ViewMode.LIST;
    private EditorPage editorPage = EditorPage.GENERAL;
    private GateEditorPage gateEditorPage = GateEditorPage.DESTINATION;
    private boolean commonMode;
    private int pageIndex;
    /**
     * Starts at 1 so that, with pageIndex 0, next is disabled before the first load.
     */
    private int pageCount = 1;

    /**
     * True until the first load completes, which keeps navigation and refresh disabled.
     */
    private boolean loading = true;
    private boolean fatal;
    private DimensionSummaryDto selectedDimension;
    private GateSummaryDto selectedGate;

    private boolean deleteInFlight;
    /**
     * Empty means no token has been received, and the delete confirm button stays disabled.
     */
    private String deleteConfirmationToken = "";
    private AdminDefinitionDeleteResultCode lastDeleteCode;
    private AdminMutationOperation editorOperation;
    private AdminMutationState editorMutationState = AdminMutationState.AVAILABLE;
    private boolean editorStale;
    private boolean editorRecoveryForced;
    private boolean mutationInFlight;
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

    private AdminPolicyRule policyRule = AdminPolicyRule.INVENTORY_IMPORT;
    private String policyMode = "BLACKLIST";
    private final List<String> policyEntries = new ArrayList<>();
    /**
     * -1 means no entry is selected.
     */
    private int policySelectedIndex = -1;
    private boolean policyConfirmationPending;

    private AdminGateEditorState gateEditorState = AdminGateEditorState.SOURCE_INVALID;
    private boolean gatePendingActivation;
    private String gateSelectionMode = "LIST";
    private final List<String> gateDestinations = new ArrayList<>();
    private final List<String> gateIgniters = new ArrayList<>();
    private final List<GateCostEditableDto> gateCosts = new ArrayList<>();
    /**
     * One index is shared by the destination list and the igniter list, and is bounds-checked
     * against whichever list the current page shows.
     */
    private int gateSelectedIndex = -1;
    private int gateSelectedCostIndex = -1;
    /**
     * GATE_IGNITERS must hold at least one entry, or constructing the screen throws.
     */
    private String gateIgniterChoice = GATE_IGNITERS.get(0);
    private String gateCostType = "ITEM";
    private String gateCostMode = "FIXED";
    private boolean gatePermanent;
    private boolean gateConfirmationPending;

    private Button dimensionsButton;
    private Button gatesButton;
    private Button commonButton;
    private Button addButton;
    private Button editButton;
    private Button deleteButton;
    private Button deleteConfirmButton;
    private Button deleteCancelButton;
    private Button refreshButton;
    private Button previousButton;
    private Button nextButton;
    private Button editorPreviousPageButton;
    private Button editorNextPageButton;
    private Button saveButton;
    private Button cancelButton;
    private Button enabledButton;
    private Button rarityButton;
    private Button keepLoadedButton;
    private Button resetOnEmptyButton;
    private Button preferAnchorButton;
    private Button preferWorldSpawnButton;
    private Button respawnModeButton;
    private Button bedRespawnButton;
    private Button returnScrollButton;
    private Button anchorButton;
    private Button gameModeButton;
    private Button difficultyButton;
    private Button timeLimitEnabledButton;
    private Button timeLimitUnitButton;
    private Button timeLimitExitButton;
    private Button policyDirectionButton;
    private Button policyModeButton;
    private Button policyAddButton;
    private Button policyRemoveButton;
    private Button policyMoveUpButton;
    private Button policyMoveDownButton;
    private Button policyConfirmButton;
    private Button policyAbortConfirmButton;
    private Button gateSelectionModeButton;
    private Button gateDestinationAddButton;
    private Button gateDestinationRemoveButton;
    private Button gateDestinationUpButton;
    private Button gateDestinationDownButton;
    private Button gateIgniterChoiceButton;
    private Button gateIgniterAddButton;
    private Button gateIgniterRemoveButton;
    private Button gateIgniterUpButton;
    private Button gateIgniterDownButton;
    private Button gatePermanentButton;
    private Button gateCostTypeButton;
    private Button gateCostModeButton;
    private Button gateCostAddButton;
    private Button gateCostApplyButton;
    private Button gateCostRemoveButton;
    private Button gateCostUpButton;
    private Button gateCostDownButton;
    private Button gateConfirmButton;
    private Button gateAbortConfirmButton;
    private Button folderChooseButton;
    private Button gateDestinationChooseButton;

    private EditBox idBox;
    private EditBox displayNameBox;
    private EditBox folderBox;
    private EditBox weightBox;
    private EditBox resetDelayBox;
    private EditBox fallbackXBox;
    private EditBox fallbackYBox;
    private EditBox fallbackZBox;

    /**
     * Recomputes both flag fields and the label of every widget from current screen state. It has
     * no side effects on that state, so it can be called after any change. The common-mode view
     * takes a separate path and returns early.
     */
    private void updateButtons() {
        // Widgets are not built yet. Once dimensionsButton is set, every button dereferenced below
        // without a null check must be set too.
        if (dimensionsButton == null) return;
        if (commonMode) {
            updateCommonButtons();
            return;
        }

        hideCommonWidgets();
        boolean editor = isEditorMode();
        boolean dimensionEditor = isDimensionEditorMode();
        boolean gateEditor = isGateEditorMode();
        boolean detail = mode == ViewMode.DETAIL;
        boolean deleteConfirm = mode == ViewMode.DELETE_CONFIRMATION;
        // Only a dimension can be pending delete. That blocks editing it, but the edit button
        // stays shown.
        boolean pendingDimension = section == AdminSection.DIMENSIONS && isPendingDelete(selectedDimension);

        dimensionsButton.f_93624_ = !editor && !deleteConfirm;
        gatesButton.f_93624_ = !editor && !deleteConfirm;
        commonButton.f_93624_ = !editor && !deleteConfirm;
        refreshButton.f_93624_ = !editor && !deleteConfirm;
        addButton.f_93624_ = !editor && !deleteConfirm && mode == ViewMode.LIST;
        // Once a delete result is being shown in detail, edit and delete are withheld for that
        // entry.
        boolean deleteResult = detail && lastDeleteCode != null;
        editButton.f_93624_ = !editor && !deleteConfirm && detail && !deleteResult
                && (section == AdminSection.DIMENSIONS && selectedDimension != null
                    || section == AdminSection.GATES && selectedGate != null);
        // Delete is offered only for gates. A dimension detail never shows it.
        deleteButton.f_93624_ = !editor && !deleteConfirm && detail && !deleteResult
                && section == AdminSection.GATES && selectedGate != null;
        deleteConfirmButton.f_93624_ = deleteConfirm;
        deleteCancelButton.f_93624_ = deleteConfirm;
        previousButton.f_93624_ = !editor && !deleteConfirm;
        // In detail view, previous acts as back (see its label below), so next is hidden.
        nextButton.f_93624_ = !editor && !deleteConfirm && !detail;

        // The tab for the section already shown is disabled.
        dimensionsButton.f_93623_ = !fatal && !loading && !deleteInFlight && section != AdminSection.DIMENSIONS;
        gatesButton.f_93623_ = !fatal && !loading && !deleteInFlight && section != AdminSection.GATES;
        commonButton.f_93623_ = !fatal && !loading && !deleteInFlight;
        refreshButton.f_93623_ = !fatal && !loading && !deleteInFlight;
        addButton.f_93623_ = canMutate() && !deleteInFlight;
        editButton.f_93623_ = !deleteResult && !pendingDimension && canMutate() && !deleteInFlight
                && (section == AdminSection.DIMENSIONS && selectedDimension != null
                || section == AdminSection.GATES && selectedGate != null);
        deleteButton.f_93623_ = !deleteResult && !deleteInFlight && canMutate()
                && section == AdminSection.GATES && selectedGate != null;
        deleteButton.m_93666_(Component.m_237115_("screen.solvezo.workbench.delete"));
        // Confirm needs a non-empty token, so an empty token keeps the delete unconfirmable.
        deleteConfirmButton.f_93623_ = deleteConfirm && !deleteInFlight && !deleteConfirmationToken.isEmpty();
        deleteCancelButton.f_93623_ = deleteConfirm && !deleteInFlight;

        previousButton.m_93666_(Component.m_237115_(detail
                ? "screen.solvezo.workbench.back"
                : "screen.solvezo.workbench.previous"));
        // Back is always enabled in detail view. In the list it needs a previous page. With
        // pageIndex 2 and pageCount 3, previous is on and next is off, since 3 < 3 is false.
        previousButton.f_93623_ = !fatal && !loading && !deleteInFlight && (detail || pageIndex > 0);
        nextButton.f_93623_ = !detail && !fatal && !loading && !deleteInFlight && pageIndex + 1 < pageCount;

        editorPreviousPageButton.f_93624_ = editor;
        editorNextPageButton.f_93624_ = editor;
        // While a policy or gate confirmation is pending, save is hidden and the confirm/abort
        // pair is shown in its place.
        saveButton.f_93624_ = editor && !policyConfirmationPending && !gateConfirmationPending;
        cancelButton.f_93624_ = editor;
        if (dimensionEditor) {
            // A CREATE may page up to TIME_LIMIT, while an update stops at TRAVEL. Both limits
            // come from the EditorPage ordinals, so reordering that enum changes which pages each
            // operation can reach.
            int maxEditorOrdinal = editorOperation == AdminMutationOperation.CREATE
                    ? EditorPage.TIME_LIMIT.ordinal()
                    : EditorPage.TRAVEL.ordinal();
            // On a policy page with unsaved policy changes, paging either way is blocked until
            // they are saved or the editor is cancelled.
            editorPreviousPageButton.f_93623_ = editorPage.ordinal() > 0 && !mutationInFlight
                    && !policyConfirmationPending && (!isPolicyPage() || !policyDirty());
            editorNextPageButton.f_93623_ = editorPage.ordinal() < maxEditorOrdinal && !mutationInFlight
                    && !policyConfirmationPending && (!isPolicyPage() || !policyDirty());
            saveButton.f_93623_ = canSaveEditor() && (isPolicyPage()
                    ? policyEditableNow()
                    : localEditorValid());
        } else if (gateEditor) {
            editorPreviousPageButton.f_93623_ = gateEditorPage.ordinal() > 0 && !mutationInFlight
                    && !gateConfirmationPending;
            // Gate pages are bounded by the enum length, so every GateEditorPage is reachable in
            // both create and update.
            editorNextPageButton.f_93623_ = gateEditorPage.ordinal() + 1 < GateEditorPage.values().length
                    && !mutationInFlight && !gateConfirmationPending;
            saveButton.f_93623_ = canSaveEditor() && gateEditableNow() && localGateValid();
        } else {
            editorPreviousPageButton.f_93623_ = false;
            editorNextPageButton.f_93623_ = false;
            saveButton.f_93623_ = false;
        }
        cancelButton.f_93623_ = editor && !mutationInFlight;

        boolean general = dimensionEditor && editorPage == EditorPage.GENERAL;
        boolean runtime = dimensionEditor && editorPage == EditorPage.RUNTIME;
        boolean destination = dimensionEditor && editorPage == EditorPage.DESTINATION;
        boolean player = dimensionEditor && editorPage == EditorPage.PLAYER;
        boolean environment = dimensionEditor && editorPage == EditorPage.ENVIRONMENT;
        boolean timeLimit = dimensionEditor && editorPage == EditorPage.TIME_LIMIT;
        boolean policyPage = dimensionEditor && isPolicyPage();
        boolean editorInputEnabled = dimensionEditor && !mutationInFlight;
        boolean gateGeneral = gateEditor && gateEditorPage == GateEditorPage.GENERAL;
        boolean gateFrame = gateEditor && gateEditorPage == GateEditorPage.FRAME;
        boolean gateDestination = gateEditor && gateEditorPage == GateEditorPage.DESTINATION;
        boolean gateActivation = gateEditor && gateEditorPage == GateEditorPage.ACTIVATION;
        boolean gateCostsPage = gateEditor && gateEditorPage == GateEditorPage.COSTS;
        // On an update, a pending gate activation counts as a conflict and locks every gate input
        // below.
        boolean gateConflict = gatePendingActivation && editorOperation == AdminMutationOperation.UPDATE;
        // A gate input is enabled only when all of these hold. Any stale, forced-recovery or
        // non-AVAILABLE mutation state makes the gate editor read-only.
        boolean gateInputEnabled = gateEditor
                && gateEditorState == AdminGateEditorState.EDITABLE
                && !gateConflict
                && !mutationInFlight
                && !gateConfirmationPending
                && !editorStale
                && !editorRecoveryForced
                && editorMutationState == AdminMutationState.AVAILABLE;

        // The id is shown on both general pages but is editable only during CREATE.
        setWidgetState(idBox, general || gateGeneral, general && editorInputEnabled
                && editorOperation == AdminMutationOperation.CREATE
            || gateGeneral && gateInputEnabled && editorOperation == AdminMutationOperation.CREATE);
        setWidgetState(displayNameBox, general || gateGeneral,
                (general && editorInputEnabled) || (gateGeneral && gateInputEnabled));
        setButtonState(enabledButton, general || gateGeneral,
                (general && editorInputEnabled) || (gateGeneral && gateInputEnabled));
        // The folder is shown on every general page but fixed after creation. Its chooser is shown
        // only for CREATE.
        setWidgetState(folderBox, general, editorInputEnabled
                && editorOperation == AdminMutationOperation.CREATE);
        setButtonState(folderChooseButton, general && editorOperation == AdminMutationOperation.CREATE,
            editorInputEnabled);
        setWidgetState(weightBox, general, editorInputEnabled);
        setButtonState(rarityButton, general, editorInputEnabled);

        setButtonState(keepLoadedButton, runtime, editorInputEnabled);
        setButtonState(resetOnEmptyButton, runtime, editorInputEnabled);
        setWidgetState(resetDelayBox, runtime, editorInputEnabled);

        setButtonState(preferAnchorButton, destination, editorInputEnabled);
        setButtonState(preferWorldSpawnButton, destination, editorInputEnabled);
        setWidgetState(fallbackXBox, destination, editorInputEnabled);
        setWidgetState(fallbackYBox, destination, editorInputEnabled);
        setWidgetState(fallbackZBox, destination, editorInputEnabled);
        setWidgetState(fallbackYawBox, destination, editorInputEnabled);
        setWidgetState(fallbackPitchBox, destination, editorInputEnabled);

        setButtonState(respawnModeButton, player, editorInputEnabled);
        setButtonState(bedRespawnButton, player, editorInputEnabled);
        setButtonState(returnScrollButton, player, editorInputEnabled);
        setWidgetState(returnScrollXpBox, player, editorInputEnabled);
        setButtonState(anchorButton, player, editorInputEnabled);

        setButtonState(gameModeButton, environment, editorInputEnabled);
        setWidgetState(fixedTimeBox, environment, editorInputEnabled);
        setButtonState(difficultyButton, environment, editorInputEnabled);
            setButtonState(timeLimitEnabledButton, timeLimit, editorInputEnabled);
            // Unit, value and exit stay visible but are disabled while the time limit is off.
            setButtonState(timeLimitUnitButton, timeLimit, editorInputEnabled && editorTimeLimitEnabled);
            setWidgetState(timeLimitValueBox, timeLimit, editorInputEnabled && editorTimeLimitEnabled);
            setButtonState(timeLimitExitButton, timeLimit, editorInputEnabled && editorTimeLimitEnabled);
        boolean policyEditable = policyPage && policyEditableNow();
        // The import/export direction cannot be switched while policy edits are unsaved.
        setButtonState(policyDirectionButton, policyPage, policyEditable && !policyDirty());
        setButtonState(policyModeButton, policyPage, policyEditable);
        setWidgetState(policyEntryBox, policyPage, policyEditable);
        // The candidate is null when the box is absent or the entry does not canonicalize.
        // Duplicates are judged on the canonical form, so two spellings that canonicalize the same
        // count as one entry.
        String canonicalCandidate = policyEntryBox == null
            ? null
            : canonicalizePolicyEntry(policyEntryBox.m_94155_());
        // Add needs a canonical, new entry and a list below the 128 cap.
        setButtonState(policyAddButton, policyPage, policyEditable && canonicalCandidate != null
            && !policyEntries.contains(canonicalCandidate) && policyEntries.size() < 128);
        // An index of -1, or one past the end, means nothing is selected, and remove stays
        // disabled.
        setButtonState(policyRemoveButton, policyPage, policyEditable
            && policySelectedIndex >= 0 && policySelectedIndex < policyEntries.size());
        setButtonState(policyMoveUpButton, policyPage, policyEditable && policySelectedIndex > 0);
        setButtonState(policyMoveDownButton, policyPage, policyEditable
            && policySelectedIndex >= 0 && policySelectedIndex + 1 < policyEntries.size());
        // Confirm also requires canSaveEditor(). Abort only needs no mutation in flight, so a
        // confirmation can always be backed out of.
        setButtonState(policyConfirmButton, policyPage && policyConfirmationPending,
            !mutationInFlight && canSaveEditor());
        setButtonState(policyAbortConfirmButton, policyPage && policyConfirmationPending, !mutationInFlight);

        setWidgetState(gateFrameBox, gateFrame, gateInputEnabled);
        setWidgetState(gateCornerBox, gateFrame, gateInputEnabled);
        setWidgetState(gateMinWidthBox, gateFrame, gateInputEnabled);
        setWidgetState(gateMaxWidthBox, gateFrame, gateInputEnabled);
        setWidgetState(gateMinHeightBox, gateFrame, gateInputEnabled);
        setWidgetState(gateMaxHeightBox, gateFrame, gateInputEnabled);

        setButtonState(gateSelectionModeButton, gateDestination, gateInputEnabled);
        setWidgetState(gateDestinationBox, gateDestination, gateInputEnabled);
        setButtonState(gateDestinationChooseButton, gateDestination, gateInputEnabled);
        String gateDestinationCandidate = gateDestinationBox == null
                ? null
                : canonicalGateDestination(gateDestinationBox.m_94155_());
        setButtonState(gateDestinationAddButton, gateDestination, gateInputEnabled
                && gateDestinationCandidate != null
            && !gateDestinations.contains(gateDestinationCandidate)
            && gateDestinations.size() < 128);
        setButtonState(gateDestinationRemoveButton, gateDestination, gateInputEnabled
            && gateSelectedIndex >= 0 && gateSelectedIndex < gateDestinations.size());
        setButtonState(gateDestinationUpButton, gateDestination, gateInputEnabled
            && gateSelectedIndex > 0);
        setButtonState(gateDestinationDownButton, gateDestination, gateInputEnabled
            && gateSelectedIndex >= 0 && gateSelectedIndex + 1 < gateDestinations.size());

        setButtonState(gateIgniterChoiceButton, gateActivation, gateInputEnabled);
        // An igniter is added from the current choice only if it is not already listed and fewer
        // than 16 are listed.
        setButtonState(gateIgniterAddButton, gateActivation, gateInputEnabled
            && !gateIgniters.contains(gateIgniterChoice) && gateIgniters.size() < 16);
        setButtonState(gateIgniterRemoveButton, gateActivation, gateInputEnabled
            && gateSelectedIndex >= 0 && gateSelectedIndex < gateIgniters.size());
        setButtonState(gateIgniterUpButton, gateActivation, gateInputEnabled
            && gateSelectedIndex > 0);
        setButtonState(gateIgniterDownButton, gateActivation, gateInputEnabled
            && gateSelectedIndex >= 0 && gateSelectedIndex + 1 < gateIgniters.size());
        setButtonState(gatePermanentButton, gateActivation, gateInputEnabled);
        // A permanent gate has no open time, so the box is hidden and disabled.
        setWidgetState(gateOpenTimeBox, gateActivation && !gatePermanent, gateInputEnabled && !gatePermanent);
        setWidgetState(gateCooldownBox, gateActivation, gateInputEnabled);

        setButtonState(gateCostTypeButton, gateCostsPage, gateInputEnabled);
        setButtonState(gateCostModeButton, gateCostsPage, gateInputEnabled);
        // Which draft boxes apply depends on the type and mode. The item box is for ITEM, amount
        // is for FIXED, and min/max are for RANGE.
        setWidgetState(gateCostItemBox, gateCostsPage && "ITEM".equals(gateCostType), gateInputEnabled && "ITEM".equals(gateCostType));
        setWidgetState(gateCostAmountBox, gateCostsPage && "FIXED".equals(gateCostMode), gateInputEnabled && "FIXED".equals(gateCostMode));
        setWidgetState(gateCostMinBox, gateCostsPage && "RANGE".equals(gateCostMode), gateInputEnabled && "RANGE".equals(gateCostMode));
        setWidgetState(gateCostMaxBox, gateCostsPage && "RANGE".equals(gateCostMode), gateInputEnabled && "RANGE".equals(gateCostMode));
        boolean costDraftValid = gateCostsPage && gateCostDraftValid();
        // Add needs a valid draft and fewer than 24 costs. Apply also needs a selected cost in
        // range, and overwrites that cost.
        setButtonState(gateCostAddButton, gateCostsPage, gateInputEnabled
                && costDraftValid && gateCosts.size() < 24);
        setButtonState(gateCostApplyButton, gateCostsPage, gateInputEnabled
                && costDraftValid && gateSelectedCostIndex >= 0 && gateSelectedCostIndex < gateCosts.size());
        setButtonState(gateCostRemoveButton, gateCostsPage, gateInputEnabled
                && gateSelectedCostIndex >= 0 && gateSelectedCostIndex < gateCosts.size());
        setButtonState(gateCostUpButton, gateCostsPage, gateInputEnabled
                && gateSelectedCostIndex > 0);
        setButtonState(gateCostDownButton, gateCostsPage, gateInputEnabled
                && gateSelectedCostIndex >= 0 && gateSelectedCostIndex + 1 < gateCosts.size());
        setButtonState(gateConfirmButton, gateEditor && gateConfirmationPending,
                !mutationInFlight && canSaveEditor());
        setButtonState(gateAbortConfirmButton, gateEditor && gateConfirmationPending, !mutationInFlight);

        // Labels are refreshed on every pass, hidden or not, so a widget shown later already
        // carries the current value.
        enabledButton.m_93666_(stateText(editorEnabled));
        rarityButton.m_93666_(Component.m_237113_(editorRarity));
        keepLoadedButton.m_93666_(stateText(editorKeepLoaded));
        resetOnEmptyButton.m_93666_(stateText(editorResetOnEmpty));
        preferAnchorButton.m_93666_(stateText(editorPreferAnchor));
        preferWorldSpawnButton.m_93666_(stateText(editorPreferWorldSpawn));
        respawnModeButton.m_93666_(Component.m_237113_(editorRespawnMode));
        bedRespawnButton.m_93666_(stateText(editorAllowBedRespawn));
        returnScrollButton.m_93666_(stateText(editorReturnScrollEnabled));
        anchorButton.m_93666_(stateText(editorAnchorEnabled));
        gameModeButton.m_93666_(Component.m_237113_(editorGameMode));
        difficultyButton.m_93666_(Component.m_237113_(editorDifficulty));
            timeLimitEnabledButton.m_93666_(stateText(editorTimeLimitEnabled));
            timeLimitUnitButton.m_93666_(Component.m_237113_(editorTimeLimitUnit));
            timeLimitExitButton.m_93666_(Component.m_237113_(editorTimeLimitExit));
        // These buttons may be absent, so their labels are set only when present.
        if (policyDirectionButton != null) {
            // Only INVENTORY_IMPORT and TRAVEL_IMPORT read as import. Every other rule reads as
            // export.
            policyDirectionButton.m_93666_(Component.m_237115_(
                    policyRule == AdminPolicyRule.INVENTORY_IMPORT
                            || policyRule == AdminPolicyRule.TRAVEL_IMPORT
                    ? "screen.solvezo.workbench.editor.policy_import"
                    : "screen.solvezo.workbench.editor.policy_export"));
        }
        if (policyModeButton != null) policyModeButton.m_93666_(Component.m_237113_(policyMode));
        if (gateSelectionModeButton != null) {
            gateSelectionModeButton.m_93666_(Component.m_237113_(gateSelectionMode));
        }
        if (gateIgniterChoiceButton != null) {
            gateIgniterChoiceButton.m_93666_(Component.m_237113_(gateIgniterChoice));
        }
        if (gatePermanentButton != null) gatePermanentButton.m_93666_(stateText(gatePermanent));
        if (gateCostTypeButton != null) gateCostTypeButton.m_93666_(Component.m_237113_(gateCostType));
        if (gateCostModeButton != null) gateCostModeButton.m_93666_(Component.m_237113_(gateCostMode));
        // Runs last, after every widget above has its state for this pass.
        applyChooserOverlayState();
    }
}
