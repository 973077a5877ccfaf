package com.solvezo.wdl.client;

import com.solvezo.wdl.admin.AdminChooserKind;
import com.solvezo.wdl.admin.AdminErrorCode;
import com.solvezo.wdl.admin.AdminMutationOperation;
import com.solvezo.wdl.admin.AdminMutationResultCode;
import com.solvezo.wdl.admin.AdminPolicyRule;
import com.solvezo.wdl.admin.AdminSection;
import com.solvezo.wdl.admin.AdminValidationIssue;
import com.solvezo.wdl.admin.dto.AdminChooserEntryDto;
import com.solvezo.wdl.admin.dto.CommonSettingsDto;
import com.solvezo.wdl.admin.dto.DimensionEditableDto;
import com.solvezo.wdl.admin.dto.GateEditableDto;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;
import com.solvezo.wdl.network.WorkbenchPageSnapshot;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only container screen that lists, edits and deletes dimension and gate definitions and
 * edits common settings. Widgets for every mode are created on each init.
 */
@OnlyIn(Dist.CLIENT)
public final class WdlWorkbenchScreen extends AbstractContainerScreen<WdlWorkbenchMenu> {
    /**
     * The order of each list is the cycle order for its button. The field defaults below use
     * entries from these lists.
     */
    private static final List<String> RARITIES = List.of("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "CUSTOM");
    private static final List<String> RESPAWN_MODES = List.of("INHERIT", "OVERWORLD", "VANILLA");
    private static final List<String> GAME_MODES = List.of("INHERIT", "SURVIVAL", "CREATIVE", "ADVENTURE", "SPECTATOR");
    private static final List<String> DIFFICULTIES = List.of("INHERIT", "PEACEFUL", "EASY", "NORMAL", "HARD");
    private static final List<String> TIME_UNITS = List.of("SECONDS", "MINUTES", "HOURS", "MINECRAFT_DAYS");
    private static final List<String> TIME_EXITS = List.of("PREVIOUS", "OVERWORLD");
    private static final List<String> INVENTORY_POLICY_MODES = List.of("BLOCK_ALL", "WHITELIST", "BLACKLIST");
    private static final List<String> TRAVEL_POLICY_MODES = List.of("ALLOW_ALL", "WHITELIST", "BLACKLIST");
    private static final List<String> GATE_SELECTION_MODES = List.of("LIST", "ALL");
    private static final List<String> GATE_IGNITERS = List.of(
            "solvezo:basic_dimension_igniter",
            "solvezo:advanced_dimension_igniter",
            "solvezo:creative_dimension_igniter");
    private static final List<String> GATE_COST_TYPES = List.of("ITEM", "XP_LEVEL", "XP_POINTS", "HEALTH", "HUNGER");
    private static final List<String> GATE_COST_MODES = List.of("FIXED", "RANGE");

    private boolean commonMode;
    private CommonSettingsDto commonDraft;
    private WorkbenchPageSnapshot snapshot;
    private AdminMutationOperation editorOperation;
    private boolean dimensionIdAutoOwned;
    /**
     * While true, edit box listeners ignore value changes.
     */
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
    private AdminPolicyRule policyRule = AdminPolicyRule.INVENTORY_IMPORT;
    private String policyMode = "BLACKLIST";
    private boolean policyConfirmationPending;
    private String gateSelectionMode = "LIST";
    /**
     * The first igniter in the list is the default choice.
     */
    private String gateIgniterChoice = GATE_IGNITERS.get(0);
    private String gateCostType = "ITEM";
    private String gateCostMode = "FIXED";
    private boolean gatePermanent;
    private boolean gateConfirmationPending;
    private boolean gateDisplayNameManuallyEdited;
    private boolean chooserOpen;
    private boolean chooserLoading;
    private List<AdminChooserEntryDto> chooserEntries = List.of();
    private int chooserPageIndex;
    private int chooserPageCount = 1;
    /**
     * -1 means no chooser entry is selected.
     */
    private int chooserSelectedIndex = -1;
    /**
     * -1 means no chooser request is pending.
     */
    private int chooserPendingRequestId = -1;
    private AdminErrorCode chooserError;
    private Button dimensionsButton;
    private Button gatesButton;
    private Button commonButton;
    private Button commonSaveButton;
    private Button commonCancelButton;
    /**
     * Seven entries, one per common settings row built in init.
     */
    private final Button[] commonPresenceButtons = new Button[7];
    private final Button[] commonValueButtons = new Button[7];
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

    @Override
    protected void m_7856_() {
        // Keep in-progress editor state across re-initialisation of the screen.
        DimensionEditableDto retainedDraft = isDimensionEditorMode() && idBox != null ? buildDraftUnchecked() : null;
        GateEditableDto retainedGateDraft = isGateEditorMode() && idBox != null ? buildGateDraftUnchecked() : null;
        boolean retainedDimensionIdAutoOwned = dimensionIdAutoOwned;
        boolean retainedGateDisplayManual = gateDisplayNameManuallyEdited;
        String retainedPolicyEntry = policyEntryBox == null ? "" : policyEntryBox.m_94155_();
        // The chooser is always closed on init. The pending request id goes back to -1, the same
        // value as the field's initial state.
        chooserOpen = false;
        chooserLoading = false;
        chooserPendingRequestId = -1;
        chooserEntries = List.of();
        chooserSelectedIndex = -1;
        chooserError = null;
        // The width is clamped to 316..420 from f_96543_ minus 16. For example, 380 gives 364, 300
        // gives 316 and 500 gives 420. The 316 floor applies even when f_96543_ is smaller than
        // 332, so the panel can be wider than the space the 16 is subtracted from.
        f_97726_ = Math.max(316, Math.min(420, f_96543_ - 16));
        f_97727_ = 240;
        // The sizes are assigned before the super call, and f_97735_ and f_97736_ are read only
        // after it. Every widget position below is offset from those two values.
        super.m_7856_();
        int buttonY = f_97736_ + 43;
        dimensionsButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.tab.dimensions"),
                ignored -> switchSection(AdminSection.DIMENSIONS)).m_252987_(f_97735_ + 8, buttonY, 70, 20).m_253136_());
        gatesButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.tab.gates"),
                ignored -> switchSection(AdminSection.GATES)).m_252987_(f_97735_ + 82, buttonY, 70, 20).m_253136_());
        commonButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.tab.common"),
                ignored -> openCommonSettings()).m_252987_(f_97735_ + 156, buttonY, 70, 20).m_253136_());
        // Add, edit and common save all share the x + 230 slot at buttonY. Showing more than one
        // at a time would make them overlap.
        addButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.add"),
                ignored -> requestEditor(AdminMutationOperation.CREATE)).m_252987_(f_97735_ + 230, buttonY, 54, 20).m_253136_());
        editButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.edit"),
                ignored -> requestEditor(AdminMutationOperation.UPDATE)).m_252987_(f_97735_ + 230, buttonY, 40, 20).m_253136_());
        deleteButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.delete"),
                ignored -> requestDefinitionDeleteInitial()).m_252987_(f_97735_ + 272, buttonY, 40, 20).m_253136_());
        // The literal 240 repeats the height assigned to f_97727_ above, so the two must change
        // together.
        int navY = f_97736_ + 240 - 24;
        refreshButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.refresh"),
                ignored -> requestCurrentPage()).m_252987_(f_97735_ + (f_97726_ - 62) / 2, navY, 62, 20).m_253136_());
        previousButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.previous"),
                ignored -> onPreviousOrBack()).m_252987_(f_97735_ + 8, navY, 72, 20).m_253136_());
        nextButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.next"),
                ignored -> onNextPage()).m_252987_(f_97735_ + f_97726_ - 80, navY, 72, 20).m_253136_());
        deleteCancelButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.cancel"),
                ignored -> cancelDefinitionDelete()).m_252987_(f_97735_ + 12, navY, 88, 20).m_253136_());
        deleteConfirmButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.delete.confirm_button"),
                ignored -> confirmDefinitionDelete()).m_252987_(f_97735_ + f_97726_ - 124, navY, 112, 20).m_253136_());
        // The editor page arrows occupy the same area as the dimensions and gates tabs at buttonY.
        editorPreviousPageButton = m_142416_(Button.m_253074_(Component.m_237113_("<"),
                ignored -> changeEditorPage(-1)).m_252987_(f_97735_ + 8, buttonY, 28, 20).m_253136_());
        editorNextPageButton = m_142416_(Button.m_253074_(Component.m_237113_(">"),
                ignored -> changeEditorPage(1)).m_252987_(f_97735_ + 40, buttonY, 28, 20).m_253136_());
        saveButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.save"),
                ignored -> saveEditor()).m_252987_(f_97735_ + f_97726_ - 136, buttonY, 62, 20).m_253136_());
        cancelButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.cancel"),
                ignored -> cancelEditor()).m_252987_(f_97735_ + f_97726_ - 70, buttonY, 62, 20).m_253136_());
        int fieldX = f_97735_ + 112;
        // Since f_97726_ is at least 316, fieldWidth is at least 316 - 124 = 192, and the 80 floor
        // never applies. At 192, chooserFieldWidth is 128, which leaves a 4-pixel gap before the
        // 60-wide choose button placed at fieldWidth - 60.
        int fieldWidth = Math.max(80, f_97726_ - 112 - 12);
        int chooserFieldWidth = Math.max(128, fieldWidth - 64);
        // The chooser-backed folder box is narrowed to chooserFieldWidth so the choose button fits
        // on the same row.
        folderBox = createEditBox(fieldX, f_97736_ + 68, chooserFieldWidth, 512,
                "screen.solvezo.workbench.detail.folder");
        folderChooseButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.chooser.choose"),
                ignored -> openChooser(AdminChooserKind.DIMENSION_SOURCE_FOLDER))
                .m_252987_(fieldX + fieldWidth - 60, f_97736_ + 68, 60, 18).m_253136_());
        idBox = createEditBox(fieldX, f_97736_ + 90, fieldWidth, 128,
                "screen.solvezo.workbench.detail.id");
        displayNameBox = createEditBox(fieldX, f_97736_ + 112, fieldWidth, 256,
                "screen.solvezo.workbench.detail.display_name");
        enabledButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { editorEnabled = !editorEnabled; onEditorFieldChanged(); })
                .m_252987_(fieldX, f_97736_ + 134, Math.min(96, fieldWidth), 18).m_253136_());
        rarityButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { int index = RARITIES.indexOf(editorRarity); editorRarity = RARITIES.get((Math.max(0, index) + 1)
                        % RARITIES.size()); onEditorFieldChanged(); })
                .m_252987_(fieldX, f_97736_ + 156, Math.min(110, fieldWidth), 18).m_253136_());
        // Eleven characters are enough for any int, including -2147483648.
        weightBox = createEditBox(fieldX, f_97736_ + 178, fieldWidth, 11,
                "screen.solvezo.workbench.editor.weight");
        keepLoadedButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { editorKeepLoaded = !editorKeepLoaded; onEditorFieldChanged(); })
                .m_252987_(fieldX, f_97736_ + 76, Math.min(96, fieldWidth), 18).m_253136_());
        resetOnEmptyButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { editorResetOnEmpty = !editorResetOnEmpty; onEditorFieldChanged(); })
                .m_252987_(fieldX, f_97736_ + 104, Math.min(96, fieldWidth), 18).m_253136_());
        resetDelayBox = createEditBox(fieldX, f_97736_ + 132, fieldWidth, 11,
                "screen.solvezo.workbench.detail.reset_delay");
        preferAnchorButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { editorPreferAnchor = !editorPreferAnchor; onEditorFieldChanged(); })
                .m_252987_(fieldX, f_97736_ + 68, Math.min(96, fieldWidth), 18).m_253136_());
        preferWorldSpawnButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { editorPreferWorldSpawn = !editorPreferWorldSpawn; onEditorFieldChanged(); })
                .m_252987_(fieldX, f_97736_ + 86, Math.min(96, fieldWidth), 18).m_253136_());
        fallbackXBox = createEditBox(fieldX, f_97736_ + 104, fieldWidth, 11,
                "screen.solvezo.workbench.editor.fallback_x");
        fallbackYBox = createEditBox(fieldX, f_97736_ + 122, fieldWidth, 11,
                "screen.solvezo.workbench.editor.fallback_y");
        fallbackZBox = createEditBox(fieldX, f_97736_ + 140, fieldWidth, 11,
                "screen.solvezo.workbench.editor.fallback_z");
        fallbackYawBox = createEditBox(fieldX, f_97736_ + 158, fieldWidth, 32,
                "screen.solvezo.workbench.editor.fallback_yaw");
        fallbackPitchBox = createEditBox(fieldX, f_97736_ + 176, fieldWidth, 32,
                "screen.solvezo.workbench.editor.fallback_pitch");
        respawnModeButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { editorRespawnMode = nextValue(RESPAWN_MODES, editorRespawnMode);
                onEditorFieldChanged(); }).m_252987_(fieldX, f_97736_ + 72,
                Math.min(120, fieldWidth), 18).m_253136_());
        bedRespawnButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { editorAllowBedRespawn = !editorAllowBedRespawn; onEditorFieldChanged(); })
                .m_252987_(fieldX, f_97736_ + 98, Math.min(96, fieldWidth), 18).m_253136_());
        returnScrollButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { editorReturnScrollEnabled = !editorReturnScrollEnabled; onEditorFieldChanged(); })
                .m_252987_(fieldX, f_97736_ + 124, Math.min(96, fieldWidth), 18).m_253136_());
        returnScrollXpBox = createEditBox(fieldX, f_97736_ + 150, fieldWidth, 11,
                "screen.solvezo.workbench.editor.return_scroll_xp");
        anchorButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { editorAnchorEnabled = !editorAnchorEnabled; onEditorFieldChanged(); })
                .m_252987_(fieldX, f_97736_ + 176, Math.min(96, fieldWidth), 18).m_253136_());
        gameModeButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { editorGameMode = nextValue(GAME_MODES, editorGameMode);
                onEditorFieldChanged(); }).m_252987_(fieldX, f_97736_ + 82,
                Math.min(132, fieldWidth), 18).m_253136_());
        // The fixed time box accepts at most five characters.
        fixedTimeBox = createEditBox(fieldX, f_97736_ + 112, fieldWidth, 5,
                "screen.solvezo.workbench.editor.fixed_time");
        difficultyButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { editorDifficulty = nextValue(DIFFICULTIES, editorDifficulty);
                onEditorFieldChanged(); }).m_252987_(fieldX, f_97736_ + 142,
                Math.min(120, fieldWidth), 18).m_253136_());
        timeLimitEnabledButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { editorTimeLimitEnabled = !editorTimeLimitEnabled; onEditorFieldChanged(); })
                .m_252987_(fieldX, f_97736_ + 82, Math.min(96, fieldWidth), 18).m_253136_());
        timeLimitUnitButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { editorTimeLimitUnit = nextValue(TIME_UNITS, editorTimeLimitUnit);
                onEditorFieldChanged(); }).m_252987_(fieldX, f_97736_ + 112,
                Math.min(140, fieldWidth), 18).m_253136_());
        timeLimitValueBox = createEditBox(fieldX, f_97736_ + 142, fieldWidth, 11,
                "screen.solvezo.workbench.editor.time_limit_value");
        timeLimitExitButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { editorTimeLimitExit = nextValue(TIME_EXITS, editorTimeLimitExit);
                onEditorFieldChanged(); }).m_252987_(fieldX, f_97736_ + 172,
                Math.min(120, fieldWidth), 18).m_253136_());
        policyDirectionButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> togglePolicyDirection()).m_252987_(fieldX, f_97736_ + 70,
                Math.min(120, fieldWidth), 18).m_253136_());
        policyModeButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { policyMode = nextValue(policyRule.inventory() ? INVENTORY_POLICY_MODES : TRAVEL_POLICY_MODES, policyMode);
                // The mode list depends on the rule kind: BLOCK_ALL exists only for inventory
                // rules and ALLOW_ALL only for travel rules. Any change cancels a pending
                // confirmation and drops stale issues and results.
                policyConfirmationPending = false; validationIssues = List.of(); lastMutationCode = null; updateButtons(); })
                .m_252987_(fieldX, f_97736_ + 92, Math.min(120, fieldWidth), 18).m_253136_());
        policyEntryBox = createEditBox(fieldX, f_97736_ + 114, fieldWidth, 128,
                "screen.solvezo.workbench.editor.policy_entry");
        policyAddButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.editor.policy_add"),
                ignored -> addPolicyEntry()).m_252987_(fieldX, f_97736_ + 136, 46, 18).m_253136_());
        policyRemoveButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.editor.policy_remove"),
                ignored -> removePolicyEntry()).m_252987_(fieldX + 50, f_97736_ + 136, 58, 18).m_253136_());
        policyMoveUpButton = m_142416_(Button.m_253074_(Component.m_237113_("\u2191"),
                ignored -> movePolicyEntry(-1)).m_252987_(fieldX + 112, f_97736_ + 136, 24, 18).m_253136_());
        policyMoveDownButton = m_142416_(Button.m_253074_(Component.m_237113_("\u2193"),
                ignored -> movePolicyEntry(1)).m_252987_(fieldX + 140, f_97736_ + 136, 24, 18).m_253136_());
        policyConfirmButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.editor.policy_confirm"),
                ignored -> confirmPolicySave()).m_252987_(f_97735_ + 72, f_97736_ + 172, 92, 20).m_253136_());
        policyAbortConfirmButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.editor.policy_cancel_confirm"),
                ignored -> { policyConfirmationPending = false; lastMutationCode = null; updateButtons(); })
                .m_252987_(f_97735_ + 170, f_97736_ + 172, 92, 20).m_253136_());

        gateFrameBox = createEditBox(fieldX, f_97736_ + 70, fieldWidth, 128,
                "screen.solvezo.workbench.gate_editor.frame_block");
        gateCornerBox = createEditBox(fieldX, f_97736_ + 92, fieldWidth, 128,
                "screen.solvezo.workbench.gate_editor.corner_block");
        // There are two boxes per row with an 8-pixel gap. At fieldWidth 192, smallW is 90 and the
        // row spans 90 + 8 + 90 = 188.
        int smallW = Math.max(38, (fieldWidth - 12) / 2);
        // A maximum length of 2 limits gate dimensions to at most two digits.
        gateMinWidthBox = createEditBox(fieldX, f_97736_ + 118, smallW, 2,
                "screen.solvezo.workbench.gate_editor.min_width");
        gateMaxWidthBox = createEditBox(fieldX + smallW + 8, f_97736_ + 118, smallW, 2,
                "screen.solvezo.workbench.gate_editor.max_width");
        gateMinHeightBox = createEditBox(fieldX, f_97736_ + 146, smallW, 2,
                "screen.solvezo.workbench.gate_editor.min_height");
        gateMaxHeightBox = createEditBox(fieldX + smallW + 8, f_97736_ + 146, smallW, 2,
                "screen.solvezo.workbench.gate_editor.max_height");
        gateSelectionModeButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { gateSelectionMode = nextValue(GATE_SELECTION_MODES, gateSelectionMode); onGateFieldChanged(); })
                .m_252987_(fieldX, f_97736_ + 70, Math.min(100, fieldWidth), 18).m_253136_());
        gateDestinationBox = createEditBox(fieldX, f_97736_ + 94, chooserFieldWidth, 128,
                "screen.solvezo.workbench.gate_editor.destination");
        gateDestinationChooseButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.chooser.choose"),
                ignored -> openChooser(AdminChooserKind.GATE_DESTINATION)).m_252987_(fieldX + fieldWidth - 60, f_97736_ + 94, 60, 18)
                .m_253136_());
        gateDestinationAddButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.gate_editor.add"),
                ignored -> addGateDestination()).m_252987_(fieldX, f_97736_ + 116, 46, 18).m_253136_());
        gateDestinationRemoveButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.gate_editor.remove"),
                ignored -> removeGateListEntry(false)).m_252987_(fieldX + 50, f_97736_ + 116, 58, 18).m_253136_());
        gateDestinationUpButton = m_142416_(Button.m_253074_(Component.m_237113_("\u2191"),
                ignored -> moveGateListEntry(false, -1)).m_252987_(fieldX + 112, f_97736_ + 116, 24, 18).m_253136_());
        gateDestinationDownButton = m_142416_(Button.m_253074_(Component.m_237113_("\u2193"),
                ignored -> moveGateListEntry(false, 1)).m_252987_(fieldX + 140, f_97736_ + 116, 24, 18).m_253136_());
        gateIgniterChoiceButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { gateIgniterChoice = nextValue(GATE_IGNITERS, gateIgniterChoice); onGateFieldChanged(); })
                .m_252987_(fieldX, f_97736_ + 70, Math.min(180, fieldWidth), 18).m_253136_());
        gateIgniterAddButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.gate_editor.add"),
                ignored -> addGateIgniter()).m_252987_(fieldX, f_97736_ + 92, 46, 18).m_253136_());
        gateIgniterRemoveButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.gate_editor.remove"),
                ignored -> removeGateListEntry(true)).m_252987_(fieldX + 50, f_97736_ + 92, 58, 18).m_253136_());
        gateIgniterUpButton = m_142416_(Button.m_253074_(Component.m_237113_("\u2191"),
                ignored -> moveGateListEntry(true, -1)).m_252987_(fieldX + 112, f_97736_ + 92, 24, 18).m_253136_());
        gateIgniterDownButton = m_142416_(Button.m_253074_(Component.m_237113_("\u2193"),
                ignored -> moveGateListEntry(true, 1)).m_252987_(fieldX + 140, f_97736_ + 92, 24, 18).m_253136_());
        gatePermanentButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { gatePermanent = !gatePermanent; onGateFieldChanged(); })
                .m_252987_(fieldX, f_97736_ + 154, Math.min(96, fieldWidth), 18).m_253136_());
        gateOpenTimeBox = createEditBox(fieldX, f_97736_ + 176, fieldWidth, 11,
                "screen.solvezo.workbench.gate_editor.open_time");
        gateCooldownBox = createEditBox(fieldX, f_97736_ + 198, fieldWidth, 11,
                "screen.solvezo.workbench.gate_editor.cooldown");
        gateCostTypeButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { gateCostType = nextValue(GATE_COST_TYPES, gateCostType); onGateCostDraftChanged(); })
                .m_252987_(fieldX, f_97736_ + 70, Math.min(105, fieldWidth), 18).m_253136_());
        gateCostModeButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { gateCostMode = nextValue(GATE_COST_MODES, gateCostMode); onGateCostDraftChanged(); })
                .m_252987_(fieldX + Math.min(110, fieldWidth / 2), f_97736_ + 70,
                        Math.max(55, fieldWidth - Math.min(110, fieldWidth / 2)), 18).m_253136_());
        gateCostItemBox = createEditBox(fieldX, f_97736_ + 92, fieldWidth, 128,
                "screen.solvezo.workbench.gate_editor.cost_item");
        // There are three boxes with 6-pixel gaps between them. At fieldWidth 192, thirdW is 60
        // and the boxes start at 0, 66 and 132, so the last one ends exactly at 192.
        int thirdW = Math.max(30, (fieldWidth - 12) / 3);
        gateCostAmountBox = createEditBox(fieldX, f_97736_ + 116, thirdW, 11,
                "screen.solvezo.workbench.gate_editor.cost_amount");
        gateCostMinBox = createEditBox(fieldX + thirdW + 6, f_97736_ + 116, thirdW, 11,
                "screen.solvezo.workbench.gate_editor.cost_min");
        gateCostMaxBox = createEditBox(fieldX + (thirdW + 6) * 2, f_97736_ + 116, thirdW, 11,
                "screen.solvezo.workbench.gate_editor.cost_max");
        gateCostAddButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.gate_editor.add"),
                ignored -> addGateCost()).m_252987_(fieldX, f_97736_ + 138, 42, 18).m_253136_());
        gateCostApplyButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.gate_editor.apply"),
                ignored -> applyGateCost()).m_252987_(fieldX + 46, f_97736_ + 138, 46, 18).m_253136_());
        gateCostRemoveButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.gate_editor.remove"),
                ignored -> removeGateCost()).m_252987_(fieldX + 96, f_97736_ + 138, 54, 18).m_253136_());
        gateCostUpButton = m_142416_(Button.m_253074_(Component.m_237113_("\u2191"),
                ignored -> moveGateCost(-1)).m_252987_(fieldX + 154, f_97736_ + 138, 24, 18).m_253136_());
        gateCostDownButton = m_142416_(Button.m_253074_(Component.m_237113_("\u2193"),
                ignored -> moveGateCost(1)).m_252987_(fieldX + 182, f_97736_ + 138, 24, 18).m_253136_());
        gateConfirmButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.gate_editor.confirm"),
                ignored -> confirmGateSave()).m_252987_(f_97735_ + 72, f_97736_ + 172, 92, 20).m_253136_());
        gateAbortConfirmButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.gate_editor.cancel_confirm"),
                ignored -> { gateConfirmationPending = false; lastMutationCode = null; updateButtons(); })
                .m_252987_(f_97735_ + 170, f_97736_ + 172, 92, 20).m_253136_());

        chooserPreviousButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.previous"),
                ignored -> requestChooserPage(Math.max(0, chooserPageIndex - 1))).m_252987_(f_97735_ + 8, f_97736_ + 190, 42, 18)
                .m_253136_());
        // chooserPageCount starts at 1, so on the first page this clamps to page 0.
        chooserNextButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.next"),
                ignored -> requestChooserPage(Math.min(chooserPageCount - 1, chooserPageIndex + 1))).m_252987_(f_97735_ + 54, f_97736_ + 190, 42, 18)
                .m_253136_());
        chooserRefreshButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.refresh"),
                ignored -> requestChooserPage(chooserPageIndex)).m_252987_(f_97735_ + 100, f_97736_ + 190, 58, 18)
                .m_253136_());
        chooserSelectButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.chooser.select"),
                ignored -> selectChooserEntry()).m_252987_(f_97735_ + f_97726_ - 132, f_97736_ + 190, 60, 18).m_253136_());
        chooserCancelButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.cancel"),
                ignored -> closeChooser()).m_252987_(f_97735_ + f_97726_ - 68, f_97736_ + 190, 60, 18).m_253136_());

        commonSaveButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.save"),
                ignored -> saveCommonSettings()).m_252987_(f_97735_ + 230, buttonY, 54, 20).m_253136_());
        commonCancelButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.cancel"),
                ignored -> cancelCommonChanges()).m_252987_(f_97735_ + (f_97726_ - 70) / 2, navY, 70, 20).m_253136_());
        int commonPresenceX = f_97735_ + 108;
        int commonValueX = f_97735_ + 174;
        int commonValueWidth = Math.max(120, f_97726_ - 184);
        // The bound 7 must match the length of the common button and box arrays.
        for (int row = 0; row < 7; row++) {
            // The loop index is copied into an effectively final local so each lambda captures its
            // own row.
            int commonRow = row;
            // Rows are 20 pixels apart starting at +70, so row 6 sits at +190.
            int y = f_97736_ + 70 + row * 20;
            commonPresenceButtons[row] = m_142416_(Button.m_253074_(Component.m_237119_(),
                    ignored -> toggleCommonPresence(commonRow)).m_252987_(commonPresenceX, y, 62, 18).m_253136_());
            commonValueButtons[row] = m_142416_(Button.m_253074_(Component.m_237119_(),
                    ignored -> cycleCommonValue(commonRow)).m_252987_(commonValueX, y, commonValueWidth, 18).m_253136_());
            commonValueBoxes[row] = createEditBox(commonValueX, y, commonValueWidth, 512,
                    "screen.solvezo.workbench.common.value");
            commonValueBoxes[row].m_94151_(value -> onCommonTextChanged(commonRow, value));
        }

        // Listeners are attached only after every box exists and before the retained drafts are
        // applied. Each one returns early while updatingEditorFields is set, so field updates made
        // by code are not treated as user edits.
        idBox.m_94151_(value -> {
            if (updatingEditorFields) return;
            if (editorOperation == AdminMutationOperation.CREATE) {
                if (isGateEditorMode()) {
                    // When creating a gate, the display name follows the id until the display name
                    // box has been edited directly.
                    if (!gateDisplayNameManuallyEdited) setBoxValue(displayNameBox, value);
                } else if (isDimensionEditorMode()) {
                    // In create mode, typing an id by hand in the dimension editor clears
                    // dimensionIdAutoOwned.
                    dimensionIdAutoOwned = false;
                }
            }
            if (isGateEditorMode()) onGateFieldChanged(); else onEditorFieldChanged();
        });
        displayNameBox.m_94151_(value -> {
            if (updatingEditorFields) return;
            // This is set only during gate creation. It is carried across re-init through
            // retainedGateDisplayManual.
            if (editorOperation == AdminMutationOperation.CREATE && isGateEditorMode()) gateDisplayNameManuallyEdited = true;
            if (isGateEditorMode()) onGateFieldChanged(); else onEditorFieldChanged();
        });
        folderBox.m_94151_(value -> {
            if (updatingEditorFields) return;
            // Only creating a dimension passes folder edits on to updateDimensionIdFromFolder.
            // Updates leave the id as it is.
            if (editorOperation == AdminMutationOperation.CREATE && isDimensionEditorMode()) updateDimensionIdFromFolder(value);
            onEditorFieldChanged();
        });
        weightBox.m_94151_(value -> { if (!updatingEditorFields) onEditorFieldChanged(); });
        resetDelayBox.m_94151_(value -> { if (!updatingEditorFields) onEditorFieldChanged(); });
        fallbackXBox.m_94151_(value -> { if (!updatingEditorFields) onEditorFieldChanged(); });
        fallbackYBox.m_94151_(value -> { if (!updatingEditorFields) onEditorFieldChanged(); });
        fallbackZBox.m_94151_(value -> { if (!updatingEditorFields) onEditorFieldChanged(); });
        fallbackYawBox.m_94151_(value -> { if (!updatingEditorFields) onEditorFieldChanged(); });
        fallbackPitchBox.m_94151_(value -> { if (!updatingEditorFields) onEditorFieldChanged(); });
        returnScrollXpBox.m_94151_(value -> { if (!updatingEditorFields) onEditorFieldChanged(); });
        fixedTimeBox.m_94151_(value -> { if (!updatingEditorFields) onEditorFieldChanged(); });
        timeLimitValueBox.m_94151_(value -> { if (!updatingEditorFields) onEditorFieldChanged(); });
        // Editing the entry text cancels a pending policy confirmation, so an earlier confirm
        // prompt cannot apply to changed input.
        policyEntryBox.m_94151_(value -> { if (!updatingEditorFields) { policyConfirmationPending = false; updateButtons(); } });
        for (EditBox box : List.of(gateFrameBox, gateCornerBox, gateMinWidthBox, gateMinHeightBox,
                gateMaxWidthBox, gateMaxHeightBox, gateDestinationBox, gateOpenTimeBox, gateCooldownBox)) {
            box.m_94151_(value -> { if (!updatingEditorFields) onGateFieldChanged(); });
        }
        for (EditBox box : List.of(gateCostItemBox, gateCostAmountBox, gateCostMinBox, gateCostMaxBox)) {
            box.m_94151_(value -> { if (!updatingEditorFields) onGateCostDraftChanged(); });
        }

        if (retainedDraft != null) {
            applyEditorDto(retainedDraft, false);
            // The flag is restored after applyEditorDto, so the value saved before re-init wins
            // over whatever the apply step leaves behind.
            dimensionIdAutoOwned = retainedDimensionIdAutoOwned;
        }
        if (retainedGateDraft != null) {
            applyGateDto(retainedGateDraft, false);
            // The same ordering applies here: the manual-edit flag from before re-init overrides
            // the state left by applyGateDto.
            gateDisplayNameManuallyEdited = retainedGateDisplayManual;
        }
        // The entry text is restored only when non-empty. On the first init policyEntryBox is
        // null, so retainedPolicyEntry is "".
        if (!retainedPolicyEntry.isEmpty()) policyEntryBox.m_94144_(retainedPolicyEntry);
        if (commonMode && commonDraft != null) syncCommonWidgets();
        updateButtons();
        // Common mode fetches only while it has no draft. Otherwise a fetch happens only when
        // there is no snapshot and no editor is open. This way, re-initialising over a loaded page
        // or an open editor does not reload it.
        if (commonMode && commonDraft == null) requestCurrentPage();
        else if (!commonMode && snapshot == null && !isEditorMode()) requestCurrentPage();
    }

}
