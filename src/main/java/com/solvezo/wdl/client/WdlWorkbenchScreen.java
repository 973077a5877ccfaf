/*
 * Client screen for an admin workbench that browses dimension and gate definitions, opens editors
 * for them, deletes gates, and edits grouped common settings, all through request and response
 * packets. User actions go out through WdlWorkbenchClientPackets and set loading or in-flight
 * flags. The public accept methods take the server's replies, drop any whose containerId differs
 * from f_97732_.f_38840_ or that no longer match what is pending, then write the result into the
 * screen's fields. updateButtons is the single place where widget visibility and activity are
 * derived from those fields, and the render methods draw from the same state. commonMode sits
 * outside ViewMode and takes precedence over it in updateButtons, in the label pass and in
 * navigation.
 */
package com.solvezo.wdl.client;
import com.solvezo.wdl.admin.AdminChooserEntryStatus;
import com.solvezo.wdl.admin.AdminChooserKind;
import com.solvezo.wdl.admin.AdminChooserState;
import com.solvezo.wdl.admin.AdminCommonEditorState;
import com.solvezo.wdl.admin.AdminCommonField;
import com.solvezo.wdl.admin.AdminCommonSection;
import com.solvezo.wdl.admin.AdminCommonValidationIssue;
import com.solvezo.wdl.admin.AdminDefinitionDeleteResultCode;
import com.solvezo.wdl.admin.AdminDeleteBlockerCode;
import com.solvezo.wdl.admin.AdminErrorCode;
import com.solvezo.wdl.admin.AdminGateEditorState;
import com.solvezo.wdl.admin.AdminMutationOperation;
import com.solvezo.wdl.admin.AdminMutationResultCode;
import com.solvezo.wdl.admin.AdminMutationState;
import com.solvezo.wdl.admin.AdminPolicyEditorState;
import com.solvezo.wdl.admin.AdminPolicyRule;
import com.solvezo.wdl.admin.AdminSection;
import com.solvezo.wdl.admin.AdminSyncState;
import com.solvezo.wdl.admin.AdminValidationIssue;
import com.solvezo.wdl.admin.dto.AdminChooserEntryDto;
import com.solvezo.wdl.admin.dto.AdminDeleteBlockerDto;
import com.solvezo.wdl.admin.dto.CommonRuntimeSnapshotDto;
import com.solvezo.wdl.admin.dto.CommonSettingsDto;
import com.solvezo.wdl.admin.dto.DimensionDestinationEditableDto;
import com.solvezo.wdl.admin.dto.DimensionEditableDto;
import com.solvezo.wdl.admin.dto.DimensionEnvironmentEditableDto;
import com.solvezo.wdl.admin.dto.DimensionPlayerPolicyEditableDto;
import com.solvezo.wdl.admin.dto.DimensionPolicyRuleEditableDto;
import com.solvezo.wdl.admin.dto.DimensionSummaryDto;
import com.solvezo.wdl.admin.dto.DimensionTimeLimitEditableDto;
import com.solvezo.wdl.admin.dto.GateCostEditableDto;
import com.solvezo.wdl.admin.dto.GateEditableDto;
import com.solvezo.wdl.admin.dto.GateSummaryDto;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;
import com.solvezo.wdl.network.WorkbenchChooserSnapshot;
import com.solvezo.wdl.network.WorkbenchCommonEditorSnapshot;
import com.solvezo.wdl.network.WorkbenchCommonMutationResult;
import com.solvezo.wdl.network.WorkbenchDefinitionDeleteResult;
import com.solvezo.wdl.network.WorkbenchDimensionEditorSnapshot;
import com.solvezo.wdl.network.WorkbenchError;
import com.solvezo.wdl.network.WorkbenchGateEditorSnapshot;
import com.solvezo.wdl.network.WorkbenchMutationResult;
import com.solvezo.wdl.network.WorkbenchPageSnapshot;
import com.solvezo.wdl.network.WorkbenchPolicyEditorSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(value=Dist.CLIENT)
public final class WdlWorkbenchScreen extends AbstractContainerScreen<WdlWorkbenchMenu> {
    private static final int MIN_PANEL_WIDTH = 316;
    private static final int MAX_PANEL_WIDTH = 420;
    private static final int PANEL_HORIZONTAL_MARGIN = 8;
    private static final int PANEL_HEIGHT = 240;
    private static final int LIST_START_Y = 69;
    private static final int LIST_ROW_STEP = 9;
    private static final int DETAIL_ROW_STEP = 13;
    private static final int DETAIL_LABEL_X = 12;
    private static final int DETAIL_VALUE_X = 102;
    private static final int EDITOR_VALUE_X = 112;
    /**
     * Rarity values cycled by rarityButton. applyEditorDto replaces any value not in this list
     * with COMMON, so localEditorValid's contains check holds for loaded drafts.
     */
    private static final List<String> RARITIES = List.of("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "CUSTOM");

    /**
     * Visible row count of the policy list. ensurePolicySelectionVisible scrolls by this number,
     * and it equals the four rows that renderPolicyEditor draws and that the click and scroll
     * handlers use.
     */
    private static final int LIST_CAPACITY = 4;

    private static final String POLICY_MODE_BLACKLIST = "BLACKLIST";
    private static final int TEXT_PRIMARY = 0xE8E8E8;
    private static final int TEXT_SECONDARY = 0xAFAFAF;
    private static final int TEXT_WARNING = 0xFFD45C;
    private static final int TEXT_DANGER = 0xFF7777;
    /**
     * Height of one list-page row in renderDimensionRows and renderGateRows. The click loop in the
     * mouse handler steps by the same 9 pixels, and isRowHovered spans exactly 9 pixels, so hover
     * and click land on the same row.
     */
    private static final int ROW_HEIGHT = 9;
    /**
     * X offset for editor labels and status lines, relative to the panel.
     */
    private static final int LEFT_MARGIN = 12;
    private static final List<String> RESPAWN_MODES;
    private static final List<String> GAME_MODES;
    private static final List<String> DIFFICULTIES;
    private static final List<String> TIME_UNITS;
    private static final List<String> TIME_EXITS;
    private static final List<String> INVENTORY_POLICY_MODES;
    private static final List<String> TRAVEL_POLICY_MODES;
    /**
     * Policy list layout: four rows, 10 pixels apart, starting at y 158. renderPolicyEditor and
     * the mouse handler use the same numbers, so the clickable band is 158 to 198.
     */
    private static final int POLICY_VISIBLE_ROWS = 4;
    private static final int POLICY_LIST_START_Y = 158;
    private static final int POLICY_LIST_ROW_STEP = 10;
    /**
     * Gate list layout. Destinations show four rows from y 155, igniters three rows from y 116,
     * and costs three rows from y 162, each 10 pixels tall, matching the render calls and the
     * click bands in the mouse handler.
     */
    private static final int GATE_VISIBLE_ROWS = 4;
    private static final int GATE_LIST_START_Y = 155;
    private static final int GATE_IGNITER_LIST_START_Y = 116;
    private static final int GATE_COST_LIST_START_Y = 162;
    private static final int GATE_LIST_ROW_STEP = 10;
    private static final List<String> GATE_SELECTION_MODES;
    private static final List<String> GATE_IGNITERS;
    private static final List<String> GATE_COST_TYPES;
    private static final List<String> GATE_COST_MODES;
    /**
     * Chooser grid: up to eight rows of 11 pixels from y 96. The click handler accepts y 96 to
     * 184, which is 8 × 11 pixels, and maps a click to (y - 96) / 11.
     */
    private static final int CHOOSER_VISIBLE_ROWS = 8;
    private static final int CHOOSER_LIST_START_Y = 96;
    private static final int CHOOSER_LIST_ROW_STEP = 11;
    /**
     * Common-settings grid: seven rows, 20 pixels apart, from y 70. The widget arrays have seven
     * slots, so a section can show at most seven fields.
     */
    private static final int COMMON_VISIBLE_ROWS = 7;
    private static final int COMMON_ROW_START_Y = 70;
    private static final int COMMON_ROW_STEP = 20;
    /**
     * Bounds of the delete-result panel. Its text must stay between y 78 and y 210, and each
     * wrapped line advances 10 pixels.
     */
    private static final int DELETE_RESULT_START_Y = 78;
    private static final int DELETE_RESULT_BOTTOM_Y = 210;
    private static final int DELETE_RESULT_LINE_STEP = 10;
    private static final List<String> COMMON_STORAGE_MODES;
    private static final List<String> COMMON_RESPAWN_MODES;
    /**
     * Section whose list is shown. It is sent with page requests and compared against page
     * snapshots so that an answer for another section is dropped.
     */
    private AdminSection section = AdminSection.DIMENSIONS;
    /**
     * Current view when commonMode is off. The four editor values are grouped by
     * isDimensionEditorMode and isGateEditorMode, and most guards check the mode first.
     */
    private ViewMode mode = ViewMode.LIST;
    private EditorPage editorPage = EditorPage.GENERAL;
    private GateEditorPage gateEditorPage = GateEditorPage.DESTINATION;
    /**
     * When true, the common-settings editor replaces list, detail and editor views. updateButtons
     * hands over to updateCommonButtons, and the label pass hands over to renderCommonLabels.
     */
    private boolean commonMode;
    private AdminCommonSection commonSection = AdminCommonSection.GENERAL;
    /**
     * Revision the common draft is based on. It is sent with each common mutation and replaced by
     * a fresh snapshot or by the newRevision of a successful save.
     */
    private String commonBaseRevision = "";
    private AdminSyncState commonSyncState = AdminSyncState.REVISION_UNAVAILABLE;
    private AdminMutationState commonMutationState = AdminMutationState.AVAILABLE;
    private AdminCommonEditorState commonEditorState = AdminCommonEditorState.SOURCE_INVALID;
    /**
     * Baseline and working copy of the common settings. They start as the same snapshot value;
     * cancelCommonChanges copies the baseline back into the draft.
     */
    private CommonSettingsDto commonOriginal;
    private CommonSettingsDto commonDraft;
    private CommonRuntimeSnapshotDto commonRuntime;
    /**
     * Bit masks over AdminCommonField.bit(). The legacy and normalized masks come from the server
     * and only drive the L and ~ markers. commonChangedMask collects each field touched since the
     * baseline, and any nonzero value counts as dirty and blocks navigation.
     */
    private long commonLegacyFallbackMask;
    private long commonNormalizedSourceMask;
    private long commonChangedMask;
    private boolean commonLoading;
    private boolean commonMutationInFlight;
    /**
     * Set after the server answers CONFIRMATION_REQUIRED for a common save. The next Save press
     * sends it as true, and any text edit resets it to false.
     */
    private boolean commonConfirmationPending;
    /**
     * Raised while syncCommonWidgets writes into the value boxes, so their responders do not treat
     * that write as a user edit.
     */
    private boolean updatingCommonFields;
    private AdminMutationResultCode commonLastResult;
    /**
     * Impact mask from the last common mutation result. It is shown as a status line until any
     * later edit or navigation clears it.
     */
    private int commonLastImpactMask;
    private List<AdminCommonValidationIssue> commonValidationIssues = List.of();
    private int pageIndex;
    private int pageCount = 1;
    private int totalEntries;
    /**
     * Last accepted page snapshot. canMutate reads its sync and mutation state, and a null value
     * makes m_7856_ request the page again.
     */
    private WorkbenchPageSnapshot snapshot;
    private AdminErrorCode error;
    /**
     * Starts true because nothing has been received yet. It blocks the tab, add and edit buttons
     * until the first page snapshot or error arrives.
     */
    private boolean loading = true;
    /**
     * Set by UNAUTHORIZED or MENU_INVALID style answers. Once true, every request method refuses
     * to send until a snapshot clears it.
     */
    private boolean fatal;
    private DimensionSummaryDto selectedDimension;
    private GateSummaryDto selectedGate;
    /**
     * Id to reopen in detail view once the next page snapshot arrives. A successful save sets it,
     * and acceptSnapshot clears it whether or not a matching row is found.
     */
    private String pendingOpenDimensionId;
    private String pendingOpenGateId;
    /**
     * Operation of the editor request now awaiting a reply. Editor snapshots with another
     * operation, or arriving when this is null, are ignored.
     */
    private AdminMutationOperation pendingEditorOperation;
    /**
     * Delete context for one gate. The section, target and revision are captured on the first
     * request and reused for the confirmed request together with the server's token.
     */
    private boolean deleteInFlight;
    private AdminSection deleteSection;
    private String deleteTargetId = "";
    private String deleteBaseRevision = "";
    private String deleteConfirmationToken = "";
    private int deleteConfirmationExpiresInTicks;
    private AdminDefinitionDeleteResultCode lastDeleteCode;
    private List<AdminDeleteBlockerDto> deleteBlockers = List.of();
    private boolean deleteBlockersTruncated;
    /**
     * Operation of the open editor, or null when no editor is open. acceptMutationResult only
     * accepts results whose operation equals it.
     */
    private AdminMutationOperation editorOperation;
    private String editorBaseRevision = "";
    private String editorTargetId = "";
    private AdminMutationState editorMutationState = AdminMutationState.AVAILABLE;
    /**
     * editorStale marks a STALE_CONFIG answer, and editorRecoveryForced marks a recovery-required
     * state. Both block saving through canSaveEditor until the editor is reopened.
     */
    private boolean editorStale;
    private boolean editorRecoveryForced;
    private boolean mutationInFlight;
    /**
     * True while the id box holds a suggestion derived from the folder. Typing into the id box
     * clears it, so later folder edits no longer overwrite the user's id.
     */
    private boolean dimensionIdAutoOwned;
    /**
     * Raised while code fills the edit boxes, so their responders skip change handling and do not
     * clear status or take id ownership.
     */
    private boolean updatingEditorFields;
    private boolean editorEnabled = true;
    /**
     * Current values of the dimension editor's toggle and cycle buttons. Text fields live in the
     * edit boxes; buildDraftUnchecked combines both sources into a DimensionEditableDto.
     */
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
    /**
     * Runtime values as loaded. runtimeFieldsDirty compares against them to decide whether to show
     * the runtime warning.
     */
    private boolean initialKeepLoaded;
    private boolean initialResetOnEmpty;
    private int initialResetDelaySeconds;
    private List<AdminValidationIssue> validationIssues = List.of();
    private AdminMutationResultCode lastMutationCode;
    /**
     * Policy rule being edited. The inventory and travel pages each use an import and an export
     * variant, switched by togglePolicyDirection.
     */
    private AdminPolicyRule policyRule = AdminPolicyRule.INVENTORY_IMPORT;
    /**
     * Rule of the policy request now awaiting a reply. A snapshot for any other rule is ignored,
     * so an older answer cannot overwrite a newer selection.
     */
    private AdminPolicyRule pendingPolicyRule;
    private AdminPolicyEditorState policyEditorState = AdminPolicyEditorState.SOURCE_INVALID;
    private String policyMode = "BLACKLIST";
    private final List<String> policyEntries = new ArrayList<>();
    /**
     * Mode and entries as last loaded. policyDirty compares against them, and any difference
     * blocks paging and direction changes.
     */
    private List<String> initialPolicyEntries = List.of();
    private String initialPolicyMode = "BLACKLIST";
    /**
     * Entry count reported by the source. It is shown instead of the list size when the policy
     * cannot be edited.
     */
    private int policySourceEntryCount;
    /**
     * Index into policyEntries, or -1 when nothing is selected. Add, remove and move keep it
     * inside the list.
     */
    private int policySelectedIndex = -1;
    private int policyListOffset;
    private boolean policyLoading;
    private boolean policyMutationInFlight;
    private boolean policyConfirmationPending;
    /**
     * Gate editor source state and runtime facts from the gate snapshot. A pending activation on
     * UPDATE locks the inputs, and the source counts feed the source-limit message.
     */
    private AdminGateEditorState gateEditorState = AdminGateEditorState.SOURCE_INVALID;
    private boolean gatePendingActivation;
    private int gateActiveCount;
    private int gateSourceDestinationCount;
    private int gateSourceIgniterCount;
    private int gateSourceCostCount;
    private int gateSourceMaxResourceLength;
    private String gateSelectionMode = "LIST";
    /**
     * Working lists of the gate draft, edited in place by the add, remove and move handlers and
     * copied into the DTO on save.
     */
    private final List<String> gateDestinations = new ArrayList<>();
    private final List<String> gateIgniters = new ArrayList<>();
    private final List<GateCostEditableDto> gateCosts = new ArrayList<>();
    /**
     * Selected row shared by the destination and igniter lists. Changing the gate page resets it
     * to -1 so a selection made on one list never applies to the other.
     */
    private int gateSelectedIndex = -1;
    private int gateListOffset;
    /**
     * Selected cost row and the scroll offset of the cost list. These are kept apart from the
     * string lists because the costs page loads the selected row into the draft boxes.
     */
    private int gateSelectedCostIndex = -1;
    private int gateCostListOffset;
    /**
     * Igniter offered by the Add button. It starts at the first entry of GATE_IGNITERS and is
     * cycled by gateIgniterChoiceButton.
     */
    private String gateIgniterChoice = GATE_IGNITERS.get(0);
    private String gateCostType = "ITEM";
    private String gateCostMode = "FIXED";
    private boolean gatePermanent;
    private boolean gateMutationInFlight;
    private boolean gateConfirmationPending;
    /**
     * Set once the user types into the display name of a new gate. From then on, id edits stop
     * copying into the display name.
     */
    private boolean gateDisplayNameManuallyEdited;
    /**
     * Overlay chooser state. While it is open, applyChooserOverlayState hides every other widget,
     * and replies are matched by kind and request id.
     */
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
    /**
     * Counter for chooser request ids and the id still awaited. -1 means no request is pending.
     */
    private int chooserNextRequestId;
    private int chooserPendingRequestId = -1;
    private AdminErrorCode chooserError;
    /**
     * Tooltip hit areas rebuilt on every frame by the render pass. They hold the full text of
     * values that were cut short on screen.
     */
    private final List<TooltipRegion> detailTooltipRegions = new ArrayList<>();
    private TooltipRegion commonStatusTooltipRegion;
    private TooltipRegion deleteResultTooltipRegion;
    private List<Component> deleteResultTooltipLines = List.of();
    /**
     * Mouse position saved at the start of each frame for the row hover highlight, which is drawn
     * in a pass that does not receive the mouse position.
     */
    private int renderMouseX;
    private int renderMouseY;
    private Button dimensionsButton;
    private Button gatesButton;
    private Button commonButton;
    private Button commonSaveButton;
    private Button commonCancelButton;
    /**
     * One presence button, one value button and one value box per common row. Only one of the
     * value widgets is shown for a given field.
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
    private Button chooserPreviousButton;
    private Button chooserNextButton;
    private Button chooserRefreshButton;
    private Button chooserSelectButton;
    private Button chooserCancelButton;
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
    private EditBox policyEntryBox;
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
    private final EditBox[] commonValueBoxes = new EditBox[7];

    /**
     * The width starts at the minimum panel width and the height at the fixed panel height.
     * m_7856_ recomputes the width from f_96543_ each time it runs.
     */
    public WdlWorkbenchScreen(WdlWorkbenchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = MIN_PANEL_WIDTH;
        this.f_97727_ = PANEL_HEIGHT;
        this.f_97731_ = 10000;
    }

    /**
     * Rectangle in screen coordinates, left and top inclusive, right and bottom exclusive.
     * fullValue holds the text the tooltip should show.
     */
    private record TooltipRegion(int x1, int y1, int x2, int y2, String fullValue) {
        private boolean contains(int x, int y) {
            // With x1 10 and x2 20, x 10 is inside and x 20 is outside, so two regions that touch
            // never both match.
            return x >= this.x1 && x < this.x2 && y >= this.y1 && y < this.y2;
        }
    }

    /**
     * LIST, DETAIL and DELETE_CONFIRMATION belong to the browser, and the other four open editors.
     * Common settings are not a mode here; they are the separate commonMode flag.
     */
    private enum ViewMode {
        LIST,
        DETAIL,
        DELETE_CONFIRMATION,
        DIMENSION_ADD,
        DIMENSION_EDIT,
        GATE_ADD,
        GATE_EDIT
    }

    /**
     * Order matters: pages are stepped by ordinal. CREATE stops at TIME_LIMIT, so the INVENTORY
     * and TRAVEL policy pages are only reachable when editing an existing dimension.
     */
    private enum EditorPage {
        GENERAL,
        RUNTIME,
        DESTINATION,
        PLAYER,
        ENVIRONMENT,
        TIME_LIMIT,
        INVENTORY,
        TRAVEL
    }

    /**
     * Gate editor pages in paging order. DESTINATION comes first, and each gate snapshot reopens
     * the editor on it.
     */
    private enum GateEditorPage {
        DESTINATION,
        GENERAL,
        FRAME,
        ACTIVATION,
        COSTS
    }

    static {
        // The first entry of each list is the default that applyEditorDto falls back to. nextValue
        // cycles through the list and wraps from the last entry back to the first.
        RESPAWN_MODES = List.of(new String[]{"INHERIT", "OVERWORLD", "VANILLA"});
        GAME_MODES = List.of(new String[]{"INHERIT", "SURVIVAL", "CREATIVE", "ADVENTURE", "SPECTATOR"});
        DIFFICULTIES = List.of(new String[]{"INHERIT", "PEACEFUL", "EASY", "NORMAL", "HARD"});
        TIME_UNITS = List.of(new String[]{"SECONDS", "MINUTES", "HOURS", "MINECRAFT_DAYS"});
        TIME_EXITS = List.of(new String[]{"PREVIOUS", "OVERWORLD"});
        INVENTORY_POLICY_MODES = List.of(new String[]{"BLOCK_ALL", "WHITELIST", "BLACKLIST"});
        TRAVEL_POLICY_MODES = List.of(new String[]{"ALLOW_ALL", "WHITELIST", "BLACKLIST"});

        // LIST uses the explicit destination list; localGateValid requires that list to be
        // non-empty in LIST mode.
        GATE_SELECTION_MODES = List.of(new String[]{"LIST", "ALL"});
        // Igniter ids offered by the Activation page. The first entry is the initial and reset
        // choice.
        GATE_IGNITERS = List.of(new String[]{
                "solvezo:basic_dimension_igniter",
                "solvezo:advanced_dimension_igniter",
                "solvezo:creative_dimension_igniter"});
        GATE_COST_TYPES = List.of(new String[]{"ITEM", "XP_LEVEL", "XP_POINTS", "HEALTH", "HUNGER"});
        GATE_COST_MODES = List.of(new String[]{"FIXED", "RANGE"});
        // Values cycled by the common STORAGE_MODE and RESPAWN_MODE value buttons.
        COMMON_STORAGE_MODES = List.of(new String[]{"AUTO", "IMPORT"});
        COMMON_RESPAWN_MODES = List.of(new String[]{"OVERWORLD", "VANILLA"});
    }


    /**
     * Builds every widget from scratch each time it runs, keeping open editor drafts by reading
     * them from the old boxes first and writing them back into the new ones afterwards.
     */
    @Override
    protected void m_7856_() {
        // Keep in-progress editor state across re-initialisation of the screen.
        DimensionEditableDto retainedDraft = isDimensionEditorMode() && idBox != null ? buildDraftUnchecked() : null;
        // idBox is null on the first run, so nothing is kept then. On later runs, the draft is
        // read from the old boxes before they are replaced.
        GateEditableDto retainedGateDraft = isGateEditorMode() && idBox != null ? buildGateDraftUnchecked() : null;
        boolean retainedDimensionIdAutoOwned = dimensionIdAutoOwned;
        boolean retainedGateDisplayManual = gateDisplayNameManuallyEdited;
        // The text typed for a pending policy entry is not part of any draft, so it is kept on its
        // own.
        String retainedPolicyEntry = policyEntryBox == null ? "" : policyEntryBox.m_94155_();
        // The chooser is closed on every rebuild and its pending request id is dropped, so a late
        // chooser reply fails the chooserOpen check and is ignored.
        chooserOpen = false;
        chooserLoading = false;
        chooserPendingRequestId = -1;
        chooserEntries = List.of();
        chooserSelectedIndex = -1;
        chooserError = null;
        // Panel width tracks the screen width minus 16, clamped to 316..420. A 500-wide screen
        // gives min(420, 484) = 420; a 300-wide screen gives max(316, 284) = 316.
        f_97726_ = Math.max(316, Math.min(420, f_96543_ - 16));
        f_97727_ = 240;
        super.m_7856_();
        // The tab row, the editor buttons and the common Save button all share this row, 43 pixels
        // below the panel top. updateButtons makes sure they never show at the same time.
        int buttonY = f_97736_ + 43;
        dimensionsButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.tab.dimensions"),
                ignored -> switchSection(AdminSection.DIMENSIONS)).m_252987_(f_97735_ + 8, buttonY, 70, 20).m_253136_());
        gatesButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.tab.gates"),
                ignored -> switchSection(AdminSection.GATES)).m_252987_(f_97735_ + 82, buttonY, 70, 20).m_253136_());
        commonButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.tab.common"),
                ignored -> openCommonSettings()).m_252987_(f_97735_ + 156, buttonY, 70, 20).m_253136_());
        // Add and Edit share x 230. Add is only visible in LIST mode and Edit only in DETAIL mode,
        // so they never overlap.
        addButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.add"),
                ignored -> requestEditor(AdminMutationOperation.CREATE)).m_252987_(f_97735_ + 230, buttonY, 54, 20).m_253136_());
        editButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.edit"),
                ignored -> requestEditor(AdminMutationOperation.UPDATE)).m_252987_(f_97735_ + 230, buttonY, 40, 20).m_253136_());
        deleteButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.delete"),
                ignored -> requestDefinitionDeleteInitial()).m_252987_(f_97735_ + 272, buttonY, 40, 20).m_253136_());
        // Bottom navigation row, 24 pixels above the panel's 240-pixel bottom edge. The delete
        // confirmation buttons use the same row while the page buttons are hidden.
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
        // Editor page arrows. changeEditorPage clamps at both ends, and updateButtons disables
        // each arrow at its end.
        editorPreviousPageButton = m_142416_(Button.m_253074_(Component.m_237113_("<"),
                ignored -> changeEditorPage(-1)).m_252987_(f_97735_ + 8, buttonY, 28, 20).m_253136_());
        editorNextPageButton = m_142416_(Button.m_253074_(Component.m_237113_(">"),
                ignored -> changeEditorPage(1)).m_252987_(f_97735_ + 40, buttonY, 28, 20).m_253136_());
        saveButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.save"),
                ignored -> saveEditor()).m_252987_(f_97735_ + f_97726_ - 136, buttonY, 62, 20).m_253136_());
        cancelButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.cancel"),
                ignored -> cancelEditor()).m_252987_(f_97735_ + f_97726_ - 70, buttonY, 62, 20).m_253136_());
        // Editor input geometry. With f_97726_ 316, fieldWidth is 192 and chooserFieldWidth is
        // 128, so the 60-wide Choose button at fieldX + 132 ends exactly at fieldX + 192, clear of
        // the box.
        int fieldX = f_97735_ + 112;
        int fieldWidth = Math.max(80, f_97726_ - 112 - 12);
        int chooserFieldWidth = Math.max(128, fieldWidth - 64);
        folderBox = createEditBox(fieldX, f_97736_ + 68, chooserFieldWidth, 512,
                "screen.solvezo.workbench.detail.folder");
        folderChooseButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.chooser.choose"),
                ignored -> openChooser(AdminChooserKind.DIMENSION_SOURCE_FOLDER))
                .m_252987_(fieldX + fieldWidth - 60, f_97736_ + 68, 60, 18).m_253136_());
        // The 128-character cap equals the length limit in validBareId.
        idBox = createEditBox(fieldX, f_97736_ + 90, fieldWidth, 128,
                "screen.solvezo.workbench.detail.id");
        displayNameBox = createEditBox(fieldX, f_97736_ + 112, fieldWidth, 256,
                "screen.solvezo.workbench.detail.display_name");
        enabledButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { editorEnabled = !editorEnabled; onEditorFieldChanged(); })
                .m_252987_(fieldX, f_97736_ + 134, Math.min(96, fieldWidth), 18).m_253136_());
        // Cycles rarity like nextValue does. An unknown value has index -1, Math.max turns it into
        // 0, and the next pick is index 1, UNCOMMON.
        rarityButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { int index = RARITIES.indexOf(editorRarity); editorRarity = RARITIES.get((Math.max(0, index) + 1)
                        % RARITIES.size()); onEditorFieldChanged(); })
                .m_252987_(fieldX, f_97736_ + 156, Math.min(110, fieldWidth), 18).m_253136_());
        // Eleven characters fit "-2147483648", the longest int text. Range checks happen later in
        // localEditorValid.
        weightBox = createEditBox(fieldX, f_97736_ + 178, fieldWidth, 11,
                "screen.solvezo.workbench.editor.weight");
        // Widgets on different editor pages reuse the same y positions because updateButtons shows
        // only the widgets of the current page.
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
        // Yaw and pitch take up to 32 characters because they are parsed as floats rather than
        // ints.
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
        // A five-character cap fits the 23999 upper bound that localEditorValid enforces for fixed
        // time.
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
        // Its label switches between import and export in updateButtons. togglePolicyDirection
        // refuses while the policy is dirty.
        policyDirectionButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> togglePolicyDirection()).m_252987_(fieldX, f_97736_ + 70,
                Math.min(120, fieldWidth), 18).m_253136_());
        // Cycles the mode within the inventory or travel list, depending on the current rule. A
        // mode that is not in that list moves to the list's second entry, as nextValue does.
        policyModeButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { policyMode = nextValue(policyRule.inventory() ? INVENTORY_POLICY_MODES : TRAVEL_POLICY_MODES, policyMode);
                // A mode change invalidates a pending confirmation and the last result, but it
                // does not go through onEditorFieldChanged.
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
        // Shown only while policyConfirmationPending is set. It resends the policy save with the
        // acknowledgement flag.
        policyConfirmButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.editor.policy_confirm"),
                ignored -> confirmPolicySave()).m_252987_(f_97735_ + 72, f_97736_ + 172, 92, 20).m_253136_());
        policyAbortConfirmButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.editor.policy_cancel_confirm"),
                ignored -> { policyConfirmationPending = false; lastMutationCode = null; updateButtons(); })
                .m_252987_(f_97735_ + 170, f_97736_ + 172, 92, 20).m_253136_());

        gateFrameBox = createEditBox(fieldX, f_97736_ + 70, fieldWidth, 128,
                "screen.solvezo.workbench.gate_editor.frame_block");
        gateCornerBox = createEditBox(fieldX, f_97736_ + 92, fieldWidth, 128,
                "screen.solvezo.workbench.gate_editor.corner_block");
        // Half-width boxes for min and max. With fieldWidth 192, smallW is (192 - 12) / 2 = 90,
        // and the max box starts 98 pixels further right.
        int smallW = Math.max(38, (fieldWidth - 12) / 2);
        // Two characters are enough for the 2..32 range that localGateValid allows.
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
        // Only offered on the Destination page while the gate is editable. openChooser repeats
        // those checks.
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
        // The mode button sits halfway along the row. With fieldWidth 192 it starts at fieldX + 96
        // and is max(55, 96) = 96 wide.
        gateCostModeButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                ignored -> { gateCostMode = nextValue(GATE_COST_MODES, gateCostMode); onGateCostDraftChanged(); })
                .m_252987_(fieldX + Math.min(110, fieldWidth / 2), f_97736_ + 70,
                        Math.max(55, fieldWidth - Math.min(110, fieldWidth / 2)), 18).m_253136_());
        gateCostItemBox = createEditBox(fieldX, f_97736_ + 92, fieldWidth, 128,
                "screen.solvezo.workbench.gate_editor.cost_item");
        // Three boxes share one row. With fieldWidth 192, thirdW is (192 - 12) / 3 = 60, placing
        // them at fieldX, fieldX + 66 and fieldX + 132.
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

        // Chooser paging clamps locally to 0..chooserPageCount - 1, and requestChooserPage also
        // bounds the page to 0..127.
        chooserPreviousButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.previous"),
                ignored -> requestChooserPage(Math.max(0, chooserPageIndex - 1))).m_252987_(f_97735_ + 8, f_97736_ + 190, 42, 18)
                .m_253136_());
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

        // Shares the Add button's place; updateCommonButtons hides Add along with every other
        // non-common widget before showing this one.
        commonSaveButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.save"),
                ignored -> saveCommonSettings()).m_252987_(f_97735_ + 230, buttonY, 54, 20).m_253136_());
        commonCancelButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.solvezo.workbench.cancel"),
                ignored -> cancelCommonChanges()).m_252987_(f_97735_ + (f_97726_ - 70) / 2, navY, 70, 20).m_253136_());
        // Common row geometry. With f_97726_ 316 the value widgets are max(120, 132) = 132 wide
        // from x 174, ending 10 pixels inside the panel.
        int commonPresenceX = f_97735_ + 108;
        int commonValueX = f_97735_ + 174;
        int commonValueWidth = Math.max(120, f_97726_ - 184);
        for (int row = 0; row < 7; row++) {
            // Each lambda needs its own final copy of the row index to know which field it acts
            // on.
            int commonRow = row;
            int y = f_97736_ + 70 + row * 20;
            commonPresenceButtons[row] = m_142416_(Button.m_253074_(Component.m_237119_(),
                    ignored -> toggleCommonPresence(commonRow)).m_252987_(commonPresenceX, y, 62, 18).m_253136_());
            commonValueButtons[row] = m_142416_(Button.m_253074_(Component.m_237119_(),
                    ignored -> cycleCommonValue(commonRow)).m_252987_(commonValueX, y, commonValueWidth, 18).m_253136_());
            // Each row has both a value button and a value box at the same place.
            // updateCommonButtons shows the button for fields in commonUsesButton and the box for
            // the rest.
            commonValueBoxes[row] = createEditBox(commonValueX, y, commonValueWidth, 512,
                    "screen.solvezo.workbench.common.value");
            commonValueBoxes[row].m_94151_(value -> onCommonTextChanged(commonRow, value));
        }

        // The id box serves both editors, so its responder checks the current mode. Writes made
        // through setBoxValue or under updatingEditorFields skip all of this.
        idBox.m_94151_(value -> {
            if (updatingEditorFields) return;
            if (editorOperation == AdminMutationOperation.CREATE) {
                if (isGateEditorMode()) {
                    // For a new gate, the display name mirrors the id until the user edits the
                    // display name directly.
                    if (!gateDisplayNameManuallyEdited) setBoxValue(displayNameBox, value);
                } else if (isDimensionEditorMode()) {
                    // In a new dimension, a typed id takes ownership away from the folder
                    // suggestion, so later folder edits leave it alone.
                    dimensionIdAutoOwned = false;
                }
            }
            if (isGateEditorMode()) onGateFieldChanged(); else onEditorFieldChanged();
        });
        displayNameBox.m_94151_(value -> {
            if (updatingEditorFields) return;
            if (editorOperation == AdminMutationOperation.CREATE && isGateEditorMode()) gateDisplayNameManuallyEdited = true;
            if (isGateEditorMode()) onGateFieldChanged(); else onEditorFieldChanged();
        });
        // While creating a dimension, each folder edit may refresh the suggested id, but only
        // while the id is empty or still auto-owned.
        folderBox.m_94151_(value -> {
            if (updatingEditorFields) return;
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
        // The pending policy entry is not part of the saved draft. Typing in it only drops a
        // pending confirmation and refreshes the Add button.
        policyEntryBox.m_94151_(value -> { if (!updatingEditorFields) { policyConfirmationPending = false; updateButtons(); } });
        for (EditBox box : List.of(gateFrameBox, gateCornerBox, gateMinWidthBox, gateMinHeightBox,
                gateMaxWidthBox, gateMaxHeightBox, gateDestinationBox, gateOpenTimeBox, gateCooldownBox)) {
            box.m_94151_(value -> { if (!updatingEditorFields) onGateFieldChanged(); });
        }
        // Cost boxes hold a row draft rather than gate data, so they reset the confirmation
        // without clearing lastMutationCode.
        for (EditBox box : List.of(gateCostItemBox, gateCostAmountBox, gateCostMinBox, gateCostMaxBox)) {
            box.m_94151_(value -> { if (!updatingEditorFields) onGateCostDraftChanged(); });
        }

        // Restores the drafts captured at the top. Text that did not parse was replaced by the
        // builder's fallback, so "abc" in a fallback coordinate box comes back as 0.
        if (retainedDraft != null) {
            applyEditorDto(retainedDraft, false);
            dimensionIdAutoOwned = retainedDimensionIdAutoOwned;
        }
        // Restoring through applyGateDto also clears list selections and the cost draft, so only
        // the gate data itself survives a rebuild.
        if (retainedGateDraft != null) {
            applyGateDto(retainedGateDraft, false);
            gateDisplayNameManuallyEdited = retainedGateDisplayManual;
        }
        if (!retainedPolicyEntry.isEmpty()) policyEntryBox.m_94144_(retainedPolicyEntry);
        // The new common boxes start empty, so an open common draft is written back into them.
        if (commonMode && commonDraft != null) syncCommonWidgets();
        updateButtons();
        // Reloads whatever has no data yet: the common snapshot in common mode, otherwise the
        // page, unless an editor is open.
        if (commonMode && commonDraft == null) requestCurrentPage();
        else if (!commonMode && snapshot == null && !isEditorMode()) requestCurrentPage();
    }

    /**
     * Enters common mode from the browser and asks the server for a fresh common snapshot. Until
     * that snapshot arrives, commonLoading keeps every edit control disabled.
     */
    private void openCommonSettings() {
        if (fatal || isEditorMode() || mode == ViewMode.DELETE_CONFIRMATION || deleteInFlight || commonMode) {
            return;
        }
        clearCommonImpactStatus();
        // Leaving the browser drops the selected row and any delete context, so returning shows a
        // plain list.
        clearSelection();
        clearDeleteContext();
        commonMode = true;
        commonSection = AdminCommonSection.GENERAL;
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

    /**
     * Steps between common sections. It refuses while the draft is dirty, so one save never mixes
     * changes from two sections.
     */
    private void changeCommonPage(int delta) {
        if (!commonMode || commonLoading || commonMutationInFlight || commonDirty()) {
            return;
        }
        // From GENERAL, ordinal 0, a delta of -1 gives -1 and is rejected rather than wrapped.
        int next = commonSection.ordinal() + delta;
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
     * All of these must hold before any common edit is allowed: loaded, nothing in flight, a draft
     * present, the source editable, in sync, and mutations available.
     */
    private boolean commonEditableNow() {
        return commonMode && !commonLoading && !commonMutationInFlight && !fatal
                && commonDraft != null
                && commonEditorState == AdminCommonEditorState.EDITABLE
                && commonSyncState == AdminSyncState.IN_SYNC
                && commonMutationState == AdminMutationState.AVAILABLE;
    }

    /**
     * Lists the fields of the current section in enum order by testing each bit against the
     * section mask. Row n of the grid shows the n-th field returned.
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
        // Rows past the section's field count return null, and callers treat null as an empty row.
        return row >= 0 && row < fields.size() ? fields.get(row) : null;
    }

    /**
     * True for the boolean fields and for STORAGE_MODE and RESPAWN_MODE, which are edited with a
     * cycling button. All other fields use a text box.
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

    /**
     * Turns a field's value into box text. A null dto, field or value gives "", so an unset field
     * shows an empty box.
     */
    private static String commonValueText(AdminCommonField field, CommonSettingsDto dto) {
        if (field == null || dto == null) {
            return "";
        }
        Object value = field.value(dto);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Pushes the draft into the presence buttons, value buttons and boxes. It does nothing before
     * the widgets exist, and the flag stops onCommonTextChanged from reacting to these writes.
     */
    private void syncCommonWidgets() {
        if (commonDraft == null || commonValueBoxes[0] == null) {
            return;
        }
        updatingCommonFields = true;
        try {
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
                // Boolean fields get their on or off label from the text form of the value, for
                // example "true" becomes the on label.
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

    /**
     * Flips whether a field overrides the default and keeps its current value. The field's changed
     * bit stays set even when toggled back, so the draft remains dirty until cancel or a
     * successful save.
     */
    private void toggleCommonPresence(int row) {
        AdminCommonField field = commonFieldAt(row);
        if (field == null || !commonEditableNow() || commonConfirmationPending) {
            return;
        }
        clearCommonImpactStatus();
        boolean present = !commonDraft.present(field);
        commonDraft = commonDraft.with(field, field.value(commonDraft), present);
        commonChangedMask |= field.bit();
        commonLastResult = null;
        commonValidationIssues = List.of();
        syncCommonWidgets();
        updateButtons();
    }

    /**
     * Cycles a present field that uses a button: booleans are negated, and the two mode fields
     * step through their lists. Fields edited by text boxes return without change.
     */
    private void cycleCommonValue(int row) {
        AdminCommonField field = commonFieldAt(row);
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

    /**
     * Applies typed text to a present text field. Text that does not parse leaves the old draft
     * value in place but still marks the field changed, and commonLocalValid then keeps Save
     * disabled.
     */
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
        if (parsed != null) {
            commonDraft = commonDraft.with(field, parsed, true);
        }
        commonChangedMask |= field.bit();
        commonConfirmationPending = false;
        commonLastResult = null;
        commonValidationIssues = List.of();
        updateButtons();
    }

    /**
     * The root folder is taken as trimmed text, the retired-generation limit as a long, and every
     * other field as an int. " 42 " gives 42, while "" or "4x" give null.
     */
    private static Object parseCommonValue(AdminCommonField field, String text) {
        String value = text == null ? "" : text.trim();
        if (field == AdminCommonField.DIMENSION_ROOT_FOLDER) {
            return value;
        }
        try {
            if (field == AdminCommonField.RESIDENT_RETIRED_GENERATION_LIMIT) {
                return Long.parseLong(value);
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Checks the box text rather than the draft, because the draft keeps the last value that
     * parsed while the box may hold newer text that does not.
     */
    private boolean commonLocalValid() {
        if (commonDraft == null) {
            return false;
        }
        List<AdminCommonField> fields = commonFields();
        for (int row = 0; row < fields.size(); row++) {
            AdminCommonField field = fields.get(row);
            if (commonDraft.present(field) && !commonUsesButton(field)
                    && parseCommonValue(field, commonValueBoxes[row].m_94155_()) == null) {
                return false;
            }
        }
        return true;
    }

    /** Parses every present text box back into the draft before a mutation is submitted. */
    private void reconcileCommonTextFields() {
        // Called before submitting, so text typed after the last responder call is still picked
        // up.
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
        reconcileCommonTextFields();
        // Keeps only the changed bits of the open section. If the section's accepts check refuses
        // that combination, nothing is sent.
        long mask = commonChangedMask & commonSection.fieldMask();
        if (!commonSection.accepts(mask)) {
            return;
        }
        commonMutationInFlight = true;
        commonValidationIssues = List.of();
        commonLastResult = null;
        updateButtons();
        // The pending-confirmation flag goes out as the acknowledgement. The first press sends
        // false; after CONFIRMATION_REQUIRED, the next press sends true.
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
        // The draft goes back to the loaded baseline and the changed mask is cleared. The open
        // section and the widgets stay in place.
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
        // A snapshot that arrives after the user left common mode is dropped rather than reopening
        // the editor.
        if (response.containerId() != f_97732_.f_38840_ || !commonMode) {
            return;
        }
        // Every common state field is replaced from the snapshot, which also clears fatal and
        // error, so a fresh snapshot recovers from earlier non-fatal failures.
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
        // Whatever the outcome, the in-flight flag is cleared and the server's result, impact mask
        // and validation issues are stored for the status line.
        commonMutationInFlight = false;
        commonLastResult = response.resultCode();
        commonLastImpactMask = response.impactMask();
        commonValidationIssues = response.validationIssues();
        if (response.resultCode() == AdminMutationResultCode.CONFIRMATION_REQUIRED) {
            commonConfirmationPending = true;
            updateButtons();
            return;
        }
        // After a successful save the editor reloads to pick up the new baseline. commonLoading
        // keeps edits disabled until that snapshot arrives.
        if (response.resultCode() == AdminMutationResultCode.SUCCESS) {
            commonBaseRevision = response.newRevision();
            commonChangedMask = 0L;
            commonConfirmationPending = false;
            commonLoading = true;
            updateButtons();
            WdlWorkbenchClientPackets.requestCommonEditor(f_97732_.f_38840_);
            return;
        }
        // Any recovery-required result makes the common editor read-only until a later snapshot
        // brings a different mutation state.
        if (response.resultCode() == AdminMutationResultCode.RECOVERY_REQUIRED
                || response.resultCode() == AdminMutationResultCode.COMMIT_FAILED_RECOVERY_REQUIRED
                || response.resultCode() == AdminMutationResultCode.APPLY_FAILED_RECOVERY_REQUIRED) {
            commonMutationState = AdminMutationState.RECOVERY_REQUIRED;
        }
        if (response.resultCode() == AdminMutationResultCode.STALE_CONFIG) {
            commonSyncState = AdminSyncState.DISK_CHANGED;
        }
        if (response.resultCode() == AdminMutationResultCode.UNAUTHORIZED
                || response.resultCode() == AdminMutationResultCode.MENU_INVALID) {
            fatal = true;
        }
        updateButtons();
    }

    /**
     * Builds an 18-pixel-high box, caps its length and registers it with the screen. Callers
     * attach responders afterwards.
     */
    private EditBox createEditBox(int x, int y, int width, int maxLength, String labelKey) {
        EditBox box = new EditBox(f_96547_, x, y, width, 18, Component.m_237115_(labelKey));
        box.m_94199_(maxLength);
        m_142416_(box);
        return box;
    }

    /**
     * Opens the overlay chooser for the kind given. The folder chooser needs a dimension CREATE on
     * the General page; the destination chooser needs an editable gate on the Destination page.
     */
    private void openChooser(AdminChooserKind kind) {
        if (!isEditorMode() || mutationInFlight || policyConfirmationPending || gateConfirmationPending) {
            return;
        }
        if (kind == AdminChooserKind.DIMENSION_SOURCE_FOLDER) {
            if (!isDimensionEditorMode() || editorOperation != AdminMutationOperation.CREATE
                    || editorPage != EditorPage.GENERAL) {
                return;
            }
        } else if (kind == AdminChooserKind.GATE_DESTINATION) {
            if (!isGateEditorMode() || gateEditorPage != GateEditorPage.DESTINATION || !gateEditableNow()) {
                return;
            }
        }
        // Each opening starts on page 0 with an empty list, so entries from an earlier chooser
        // never show while the first page is loading.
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

    /**
     * Sends one chooser page request at a time; a press while one is pending is ignored.
     */
    private void requestChooserPage(int page) {
        if (!chooserOpen || chooserKind == null || chooserLoading) {
            return;
        }
        // The page is bounded to 0..127 before sending, so a request for page 200 asks for page
        // 127.
        int boundedPage = Math.max(0, Math.min(127, page));
        int requestId = chooserNextRequestId;
        // The counter wraps from Integer.MAX_VALUE to 0 instead of going negative, which keeps -1
        // free to mean that no request is pending.
        chooserNextRequestId = chooserNextRequestId == Integer.MAX_VALUE ? 0 : chooserNextRequestId + 1;
        chooserPendingRequestId = requestId;
        chooserLoading = true;
        chooserSelectedIndex = -1;
        chooserError = null;
        updateButtons();
        WdlWorkbenchClientPackets.requestChooser(f_97732_.f_38840_, requestId, chooserKind, boundedPage);
    }

    /**
     * Writes the chosen value into its box. The box responders run as for typing, so a chosen
     * folder can also refresh the suggested dimension id.
     */
    private void selectChooserEntry() {
        if (!chooserOpen || chooserSelectedIndex < 0 || chooserSelectedIndex >= chooserEntries.size()) {
            return;
        }
        AdminChooserEntryDto selected = chooserEntries.get(chooserSelectedIndex);
        if (chooserKind == AdminChooserKind.DIMENSION_SOURCE_FOLDER && folderBox != null) {
            folderBox.m_94144_(selected.value());
        } else if (chooserKind == AdminChooserKind.GATE_DESTINATION && gateDestinationBox != null) {
            // A chosen destination only fills the entry box and may seed an empty gate id; the
            // user still presses Add to put it in the list.
            gateDestinationBox.m_94144_(selected.value());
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

    /**
     * Moves the editor one page in either direction. A dirty policy page keeps the user on it, and
     * the last reachable dimension page depends on CREATE versus UPDATE.
     */
    private void changeEditorPage(int delta) {
        if (!isEditorMode() || mutationInFlight || policyConfirmationPending || gateConfirmationPending) {
            return;
        }
        if (isDimensionEditorMode()) {
            if (isPolicyPage() && policyDirty()) {
                return;
            }
            EditorPage[] pages = EditorPage.values();
            int maxOrdinal = editorOperation == AdminMutationOperation.CREATE
                    ? EditorPage.TIME_LIMIT.ordinal() : EditorPage.TRAVEL.ordinal();
            // Clamped rather than wrapped: on CREATE, TIME_LIMIT plus one stays on TIME_LIMIT.
            int next = Math.max(0, Math.min(maxOrdinal, editorPage.ordinal() + delta));
            editorPage = pages[next];
            // Entering a policy page always fetches that page's policy, starting from its import
            // rule.
            if (isPolicyPage()) {
                requestPolicyForCurrentPage(false);
            }
        } else if (isGateEditorMode()) {
            GateEditorPage[] pages = GateEditorPage.values();
            int next = Math.max(0, Math.min(pages.length - 1, gateEditorPage.ordinal() + delta));
            gateEditorPage = pages[next];
            // The destination and igniter lists share one selection and offset, so both reset on
            // every page change.
            gateSelectedIndex = -1;
            gateListOffset = 0;
        }
        updateButtons();
    }

    private boolean isPolicyPage() {
        return editorPage == EditorPage.INVENTORY || editorPage == EditorPage.TRAVEL;
    }

    /**
     * Requests the policy of the current page for an existing dimension. Nothing is sent on CREATE
     * or without a target id.
     */
    private void requestPolicyForCurrentPage(boolean preserveDirection) {
        if (!isPolicyPage() || editorOperation != AdminMutationOperation.UPDATE
                || editorTargetId.isEmpty()) {
            return;
        }
        // The current rule is kept only if it belongs to the current page. For example,
        // INVENTORY_EXPORT on the Travel page is replaced by TRAVEL_IMPORT.
        if (!preserveDirection || (editorPage == EditorPage.INVENTORY) != policyRule.inventory()) {
            policyRule = editorPage == EditorPage.INVENTORY
                    ? AdminPolicyRule.INVENTORY_IMPORT : AdminPolicyRule.TRAVEL_IMPORT;
        }
        // Remembering the requested rule lets acceptPolicySnapshot drop answers for rules that
        // were asked for earlier.
        pendingPolicyRule = policyRule;
        policyLoading = true;
        policyConfirmationPending = false;
        validationIssues = List.of();
        lastMutationCode = null;
        updateButtons();
        WdlWorkbenchClientPackets.requestPolicyEditor(f_97732_.f_38840_, editorTargetId, policyRule);
    }

    /**
     * Swaps between import and export within the same family and reloads. It refuses while the
     * policy is dirty, so unsaved entries are never shown under the wrong rule.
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

    /**
     * Adds the canonical form of the typed entry and selects it. Blank, unparsable, duplicate
     * entries and a 129th entry are refused.
     */
    private void addPolicyEntry() {
        if (!policyEditableNow() || policyEntryBox == null) {
            return;
        }
        String entry = canonicalizePolicyEntry(policyEntryBox.m_94155_());
        if (entry == null || policyEntries.contains(entry) || policyEntries.size() >= 128) {
            return;
        }
        policyEntries.add(entry);
        policySelectedIndex = policyEntries.size() - 1;
        ensurePolicySelectionVisible();
        policyEntryBox.m_94144_("");
        policyConfirmationPending = false;
        validationIssues = List.of();
        lastMutationCode = null;
        updateButtons();
    }

    /**
     * Removes the selected entry and keeps the selection on the same index, or on the new last
     * entry. Removing the only entry leaves nothing selected.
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
     * Swaps the selected entry one step; a move past either end is ignored.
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
     * Scrolls the four-row policy window so the selection stays visible. With 10 entries, offset 0
     * and index 6 selected, the offset becomes 3, showing rows 3 to 6.
     */
    private void ensurePolicySelectionVisible() {
        if (policySelectedIndex < 0) {
            // Without a selection the offset is only clamped, so a shrinking list never leaves
            // blank rows at the end.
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
     * Turns raw input into a trimmed, lower-case resource id of at most 128 characters, or null
     * when the parse returns null. "Foo" on a travel rule becomes "solvezo:foo".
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
        return canonical.length() <= 128 ? canonical : null;
    }

    /**
     * Compares with the loaded values. The list comparison depends on order, so reordering alone
     * counts as a change.
     */
    private boolean policyDirty() {
        return !policyMode.equals(initialPolicyMode) || !policyEntries.equals(initialPolicyEntries);
    }

    /**
     * Every condition must hold before a policy edit is allowed: a policy page of an existing
     * dimension, an editable source, nothing loading or in flight, no confirmation pending, and
     * the editor neither stale nor in recovery.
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
     * Returns the entry after current and wraps at the end. An unknown value has index -1, treated
     * as 0, and moves to index 1. ["LIST", "ALL"] with "ALL" gives (1 + 1) % 2 = 0, "LIST".
     */
    private static String nextValue(List<String> values, String current) {
        int index = values.indexOf(current);
        return values.get((Math.max(0, index) + 1) % values.size());
    }

    /**
     * One button with three roles: previous common section, leave the delete confirmation or the
     * detail view, or go to the previous list page.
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
     * Switches tabs. Leaving common mode is allowed even toward the section already shown, and
     * then reloads it; a clean list tab clicked again does nothing.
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
        snapshot = null;
        error = null;
        requestCurrentPage();
    }

    /**
     * In common mode this reloads the common snapshot, unless that would discard unsaved or
     * in-flight changes; otherwise it reloads the current page.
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

    private void onNextPage() {
        if (commonMode) {
            changeCommonPage(1);
        } else {
            // The upper bound comes from the last snapshot's pageCount, and requestPage only
            // clamps the lower end.
            requestPage(Math.min(pageCount - 1, pageIndex + 1));
        }
    }

    /**
     * Requests a list page and resets to LIST, dropping any selection or delete context. Nothing
     * is sent while fatal, in an editor or in common mode.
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
     * Starts a gate deletion. The first request carries an empty token, and the server replies
     * with CONFIRMATION_REQUIRED and a token, or with a final result.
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
        // The snapshot revision is captured now and reused for the confirmed request, so both
        // requests name the same definition state.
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
     * Sends the same target and revision again, this time with the server's token. It needs a
     * token and nothing in flight.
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
     * Returns to the detail view and discards the token and blockers but keeps the target. A
     * delete result that still arrives for it is accepted while the view is DETAIL.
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
     * Asks the server for an editor. UPDATE needs a selected row of the current section, and
     * CREATE sends an empty target.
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
     * Accepts a page only if it answers the section and page currently wanted; anything older is
     * dropped.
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
        // The page's mutation state becomes the base state that the editors and cancelEditor start
        // from.
        editorMutationState = response.mutationState();
        editorRecoveryForced = false;
        // After a save, the saved item is looked for on this page and opened in detail if present.
        // The pending id is cleared either way, so a missing row just shows the list.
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
     * Opens the dimension editor from the server's draft. UPDATE answers must name the
     * still-selected dimension, otherwise they are ignored.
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
        editorRecoveryForced = response.mutationState() == AdminMutationState.RECOVERY_REQUIRED;
        editorStale = false;
        mutationInFlight = false;
        validationIssues = List.of();
        lastMutationCode = null;
        pendingPolicyRule = null;
        policyLoading = false;
        policyMutationInFlight = false;
        policyConfirmationPending = false;
        // Policy state is reset here and only loaded once a policy page is entered.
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
        // resetManualFlags true clears the id auto-ownership, because this is a fresh draft rather
        // than a restore.
        applyEditorDto(response.dimension(), true);
        initialKeepLoaded = response.dimension().keepLoaded();
        initialResetOnEmpty = response.dimension().resetOnEmpty();
        initialResetDelaySeconds = response.dimension().resetDelaySeconds();
        updateButtons();
    }

    /**
     * Opens the gate editor from the server's draft. It uses the same matching rules as the
     * dimension editor and additionally stores the gate's source and runtime facts.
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
     * Loads the policy for the rule requested last. An answer for another target, for CREATE, or
     * for an older rule is ignored.
     */
    public void acceptPolicySnapshot(WorkbenchPolicyEditorSnapshot response) {
        if (response.containerId() != f_97732_.f_38840_ || !isEditorMode()) {
            return;
        }
        if (editorOperation != AdminMutationOperation.UPDATE
                || !editorTargetId.equals(response.targetId())) {
            return;
        }
        // If the user toggled direction again before this answer came back, pendingPolicyRule has
        // moved on and this answer is dropped.
        if (pendingPolicyRule == null || pendingPolicyRule != response.rule()) {
            return;
        }
        pendingPolicyRule = null;
        policyLoading = false;
        // Taking the revision from the policy snapshot keeps the next policy save based on the
        // policy actually shown.
        editorBaseRevision = response.baseRevision();
        editorMutationState = response.mutationState();
        editorRecoveryForced = response.mutationState() == AdminMutationState.RECOVERY_REQUIRED;
        policyRule = response.rule();
        policyEditorState = response.editorState();
        policySourceEntryCount = response.sourceEntryCount();
        policyMode = response.policy().mode();
        policyEntries.clear();
        policyEntries.addAll(response.policy().entries());
        initialPolicyMode = policyMode;
        // The baseline copy is taken after filling the live list, so policyDirty starts false.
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

public void acceptChooserSnapshot(WorkbenchChooserSnapshot response) {
        // The chooser must still be open and of the same kind; replies that arrive after closing
        // or reopening are dropped.
        if (response.containerId() != f_97732_.f_38840_ || !chooserOpen || chooserKind == null) return;
        // Ignore answers to requests that have since been superseded.
        if (response.kind() != chooserKind || response.requestId() != chooserPendingRequestId) return;
        // The page index comes from the server, so it may differ from the bounded page that was
        // requested.
        chooserLoading = false;
        chooserPendingRequestId = -1;
        chooserState = response.state();
        chooserPageIndex = response.pageIndex();
        chooserPageCount = response.pageCount();
        chooserTotalEntries = response.totalEntries();
        chooserTruncated = response.truncated();
        chooserEntries = List.copyOf(response.entries());
        chooserSelectedIndex = -1;
        chooserError = null;
        updateButtons();
    }

/**
 * Handles both the first delete request and the confirmed one. The reply must name the same
 * section and target, with ids compared without regard to case.
 */
public void acceptDefinitionDeleteResult(WorkbenchDefinitionDeleteResult response) {
        if (response.containerId() != f_97732_.f_38840_ || deleteSection == null) return;
        if (response.section() != deleteSection || !response.targetId().equalsIgnoreCase(deleteTargetId)) return;
        // A reply that arrives after the user left the detail or confirmation view is ignored.
        if (mode != ViewMode.DETAIL && mode != ViewMode.DELETE_CONFIRMATION) return;
        deleteInFlight = false;
        lastDeleteCode = response.resultCode();
        deleteBlockers = response.blockers();
        deleteBlockersTruncated = response.blockersTruncated();
        // The server wants confirmation: its token and time to live are stored, and the
        // confirmation view opens.
        if (response.resultCode() == AdminDefinitionDeleteResultCode.CONFIRMATION_REQUIRED) {
            deleteConfirmationToken = response.confirmationToken();
            deleteConfirmationExpiresInTicks = response.confirmationExpiresInTicks();
            mode = ViewMode.DELETE_CONFIRMATION;
            updateButtons();
            return;
        }
        // The definition is gone or scheduled, so the list reloads at the page the server points
        // to and the detail view closes.
        if (response.resultCode() == AdminDefinitionDeleteResultCode.SUCCESS
                || response.resultCode() == AdminDefinitionDeleteResultCode.DEFERRED_SCHEDULED
                || response.resultCode() == AdminDefinitionDeleteResultCode.PENDING_DELETE_CANCELLED) {
            section = response.section();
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
        // Any other result leaves the detail view showing the result panel, and the token is
        // dropped so a new confirmation has to start over.
        deleteConfirmationToken = "";
        deleteConfirmationExpiresInTicks = 0;
        // A stale result clears the snapshot, so canMutate stays false until the list is reloaded.
        if (response.resultCode() == AdminDefinitionDeleteResultCode.STALE_CONFIG) snapshot = null;
        if (response.resultCode() == AdminDefinitionDeleteResultCode.RECOVERY_REQUIRED
                || response.resultCode() == AdminDefinitionDeleteResultCode.COMMIT_FAILED_RECOVERY_REQUIRED
                || response.resultCode() == AdminDefinitionDeleteResultCode.APPLY_FAILED_RECOVERY_REQUIRED) {
            editorMutationState = AdminMutationState.RECOVERY_REQUIRED;
            editorRecoveryForced = true;
        }
        if (response.resultCode() == AdminDefinitionDeleteResultCode.UNAUTHORIZED
                || response.resultCode() == AdminDefinitionDeleteResultCode.MENU_INVALID) fatal = true;
        mode = ViewMode.DETAIL;
        updateButtons();
    }

/**
 * Routes a mutation result by which save was in flight: policy first, then gate, otherwise
 * dimension. The first check drops results for a closed editor or for another operation.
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
            if (response.resultCode() == AdminMutationResultCode.CONFIRMATION_REQUIRED) {
                policyConfirmationPending = true;
                // lastMutationCode is cleared so the status line shows the confirmation prompt
                // instead of the raw result.
                lastMutationCode = null;
                updateButtons();
                return;
            }
            if (response.resultCode() == AdminMutationResultCode.SUCCESS) {
                editorBaseRevision = response.newRevision();
                editorStale = false;
                policyConfirmationPending = false;
                validationIssues = List.of();
                lastMutationCode = null;
                // A policy save keeps the editor open and reloads the same rule, so the new
                // revision and entries come from the server.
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
            // A successful gate save closes the editor and reloads the gate list at the server's
            // page; pendingOpenGateId then reopens the saved gate.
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
            // A runtime conflict marks the gate as pending activation, which locks the UPDATE
            // inputs on later checks.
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
        // A successful dimension save mirrors the gate path: close the editor, reload the list at
        // the target page, and reopen the saved dimension.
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
 * Applies a server error to whichever part is waiting. Common mode keeps its own state, and a
 * non-fatal error during chooser use stays inside the chooser.
 */
public void acceptError(WorkbenchError response) {
        if (response.containerId() != f_97732_.f_38840_) return;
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
        if (chooserOpen && !fatalError) {
            chooserLoading = false;
            chooserPendingRequestId = -1;
            chooserError = response.code();
            updateButtons();
            return;
        }
        // Otherwise every pending request and in-flight save is dropped, so the screen never waits
        // for an answer that will not come.
        pendingEditorOperation = null;
        pendingPolicyRule = null;
        policyLoading = false;
        mutationInFlight = false;
        policyMutationInFlight = false;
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
 * Fills the dimension widgets from a DTO with the responders muted. Values outside the known lists
 * fall back to each list's default.
 */
private void applyEditorDto(DimensionEditableDto dto, boolean resetManualFlags) {
        if (dto == null || idBox == null) return;
        updatingEditorFields = true;
        try {
            idBox.m_94144_(dto.id());
            displayNameBox.m_94144_(dto.displayName());
            folderBox.m_94144_(dto.folder());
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
            // A duration unit of "NONE" means no time limit. The value box then shows "1", so
            // enabling the limit starts from a valid positive value.
            boolean timeEnabled = !"NONE".equals(dto.timeLimit().durationUnit());
            timeLimitValueBox.m_94144_(timeEnabled ? Integer.toString(dto.timeLimit().durationValue()) : "1");
            editorEnabled = dto.enabled();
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
        // Only fresh drafts clear auto-ownership; restores keep whatever the caller saves and
        // reapplies.
        if (resetManualFlags) dimensionIdAutoOwned = false;
    }

/**
 * Writes a folder-based id suggestion into the id box. The write goes through setBoxValue, so it
 * does not trigger the id responder that would cancel auto-ownership.
 */
private void updateDimensionIdFromFolder(String folderValue) {
        if (idBox == null) return;
        // Only overwrite the id while it is empty or was filled in automatically.
        if (!dimensionIdAutoOwned && !idBox.m_94155_().isEmpty()) return;
        dimensionIdAutoOwned = true;
        setBoxValue(idBox, dimensionIdSuggestionFromFolder(folderValue));
    }

/**
 * Builds an id from the last folder segment. "worlds/My World!/" drops the trailing slash, takes
 * "My World!", lower-cases it, and turns each run of other characters into "_", giving
 * "my_world_".
 */
private String dimensionIdSuggestionFromFolder(String rawFolder) {
        if (rawFolder == null || rawFolder.isEmpty()) return "";
        int end = rawFolder.length();
        while (end > 0 && isPathSeparator(rawFolder.charAt(end - 1))) end--;
        if (end == 0) return "";
        int start = end;
        while (start > 0 && !isPathSeparator(rawFolder.charAt(start - 1))) start--;
        String segment = rawFolder.substring(start, end).trim().toLowerCase(Locale.ROOT);
        if (segment.isEmpty()) return "";
        // The result is capped at 128 characters, the bareId limit, and the candidate is still
        // checked by validBareId, which returns "" if it fails.
        StringBuilder normalized = new StringBuilder(Math.min(segment.length(), 128));
        boolean invalidRun = false;
        // Keep [a-z0-9._-]; each run of other characters becomes a single '_'.
        for (int offset = 0; offset < segment.length() && normalized.length() < 128;) {
            int codePoint = segment.codePointAt(offset);
            // Works by code point, so a character outside the BMP becomes one "_" rather than two.
            offset += Character.charCount(codePoint);
            boolean valid = (codePoint >= 'a' && codePoint <= 'z')
                    || (codePoint >= '0' && codePoint <= '9')
                    || codePoint == '.' || codePoint == '_' || codePoint == '-';
            if (valid) {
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
 * Seeds the id of a new gate from a destination, but only while the id box is empty, so a typed id
 * is never replaced.
 */
private void maybeSeedGateIdFromDestination(String canonicalDestination) {
        if (editorOperation != AdminMutationOperation.CREATE || !isGateEditorMode() || idBox == null
                || !idBox.m_94155_().isEmpty() || canonicalDestination == null) {
            return;
        }
        String candidate = gateIdSuggestionFromDestination(canonicalDestination);
        if (!candidate.isEmpty()) setBoxValue(idBox, candidate);
    }

/**
 * Appends "_gate" to a destination path: "foo" gives "foo_gate". Text with a colon uses only its
 * path, so "minecraft:overworld" gives "overworld_gate".
 */
private String gateIdSuggestionFromDestination(String canonicalDestination) {
        String path = canonicalDestination;
        if (canonicalDestination.indexOf(':') >= 0) {
            ResourceLocation parsed = ResourceLocation.m_135820_(canonicalDestination);
            if (parsed == null) return "";
            path = parsed.m_135815_();
        }
        if (path == null || path.isEmpty()) return "";
        String suffix = "_gate";
        int maxBaseLength = 128 - suffix.length();
        if (maxBaseLength <= 0) return "";
        // The base is cut to 123 characters so that base plus "_gate" stays within 128.
        String base = path.length() > maxBaseLength ? path.substring(0, maxBaseLength) : path;
        String candidate = base + suffix;
        return validBareId(candidate) ? candidate : "";
    }

    /**
     * Writes a box with the responders muted and restores the flag even if the write throws.
     */
    private void setBoxValue(EditBox box, String value) {
        updatingEditorFields = true;
        try {
            box.m_94144_(value);
        } finally {
            updatingEditorFields = false;
        }
    }

    /**
     * Clears only results caused by the fields themselves. Results such as STALE_CONFIG or a
     * recovery state stay on screen after an edit.
     */
    private void onEditorFieldChanged() {
        validationIssues = List.of();
        if (lastMutationCode == AdminMutationResultCode.VALIDATION_ERROR
                || lastMutationCode == AdminMutationResultCode.DUPLICATE_ID) {
            lastMutationCode = null;
        }
        updateButtons();
    }

    /**
     * The editor's one Save button routes to the gate save, the policy save on policy pages, or
     * the dimension save.
     */
    private void saveEditor() {
        if (isGateEditorMode()) {
            saveGate(false);
            return;
        }
        if (isPolicyPage()) {
            savePolicy(false);
            return;
        }
        // Local validation is repeated here because the button state may be older than the current
        // box text.
        if (!isDimensionEditorMode() || !localEditorValid() || !canSaveEditor()) {
            return;
        }
        DimensionEditableDto draft = buildDraftUnchecked();
        if (draft == null) {
            return;
        }
        mutationInFlight = true;
        validationIssues = List.of();
        lastMutationCode = null;
        updateButtons();
        WdlWorkbenchClientPackets.submitDimensionMutation(
                f_97732_.f_38840_, editorOperation, editorBaseRevision,
                editorOperation == AdminMutationOperation.UPDATE ? editorTargetId : "", draft);
    }

    /**
     * Sends the current policy. Both in-flight flags are set, so acceptMutationResult routes the
     * answer to the policy branch.
     */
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

    /**
     * The second step after CONFIRMATION_REQUIRED sends the same policy with the acknowledgement
     * set.
     */
    private void confirmPolicySave() {
        if (!policyConfirmationPending) {
            return;
        }
        policyConfirmationPending = false;
        savePolicy(true);
    }

    /**
     * Leaves the editor. UPDATE goes back to the detail view of the still-selected row, CREATE
     * goes back to the list, and a recovery state reloads the list instead.
     */
    private void cancelEditor() {
        if (!isEditorMode()) {
            return;
        }
        boolean gateEditor = isGateEditorMode();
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
        // The editor's own mutation state falls back to the page snapshot's, or to AVAILABLE
        // without one.
        editorMutationState = snapshot != null ? snapshot.mutationState() : AdminMutationState.AVAILABLE;
        pendingPolicyRule = null;
        policyLoading = false;
        policyMutationInFlight = false;
        policyConfirmationPending = false;
        policyEntries.clear();
        initialPolicyEntries = List.of();
        if (recovery) {
            mode = ViewMode.LIST;
            requestCurrentPage();
            return;
        }
        mode = returnDetail ? ViewMode.DETAIL : ViewMode.LIST;
        updateButtons();
    }

    /**
     * Fills the gate widgets and lists from a DTO with the responders muted, then clears
     * selections and the cost draft.
     */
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
            // The hidden open-time box gets "10", so switching permanent off gives a value that
            // passes validPositiveInt.
            gateOpenTimeBox.m_94144_(gatePermanent ? "10" : Integer.toString(dto.openTimeSeconds()));
            gateCooldownBox.m_94144_(Integer.toString(dto.reopenCooldownSeconds()));
            gateSelectedIndex = -1;
            gateListOffset = 0;
            gateSelectedCostIndex = -1;
            gateCostListOffset = 0;
            gateIgniterChoice = GATE_IGNITERS.get(0);
            clearGateCostDraft();
        } finally {
            updatingEditorFields = false;
        }
        if (resetManualFlags) {
            gateDisplayNameManuallyEdited = false;
        }
    }

    /**
     * Any gate edit drops a pending confirmation and field-related results, including
     * RUNTIME_CONFLICT and CONFIRMATION_REQUIRED, so a fresh save is needed.
     */
    private void onGateFieldChanged() {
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

    /**
     * Cost draft edits leave lastMutationCode alone, since the gate itself does not change until
     * Add or Apply.
     */
    private void onGateCostDraftChanged() {
        gateConfirmationPending = false;
        validationIssues = List.of();
        updateButtons();
    }

    /**
     * Builds a gate DTO from the current widgets without validating. Unparsable numbers take fixed
     * fallbacks, such as 2 and 3 for the minimum sizes, and permanent becomes an open time of -1.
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

    /**
     * Mirrors the server's limits so Save is only enabled for a draft expected to pass: editable
     * source, id rules, resource ids, size ranges, list caps, LIST rules, timing and every cost
     * row.
     */
    private boolean localGateValid() {
        if (!isGateEditorMode() || editorOperation == null || gateEditorState != AdminGateEditorState.EDITABLE
                || (gatePendingActivation && editorOperation == AdminMutationOperation.UPDATE)) {
            return false;
        }
        String id = idBox.m_94155_();
        if (editorOperation == AdminMutationOperation.CREATE && !validBareId(id)
                || editorOperation == AdminMutationOperation.UPDATE && !editorTargetId.equals(id)
                || displayNameBox.m_94155_().length() > 256
                || !validResourceId(gateFrameBox.m_94155_())
                || !validResourceId(gateCornerBox.m_94155_())) {
            return false;
        }
        // Unparsable sizes give -1, which fails the minimum checks, and a maximum of -1 fails minW
        // > maxW.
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
     * The 128-character limit applies to the raw text, while the parse sees the trimmed lower-case
     * form, so " Minecraft:Stone " passes.
     */
    private boolean validResourceId(String value) {
        return value != null && !value.isBlank() && value.length() <= 128
                && ResourceLocation.m_135820_(value.trim().toLowerCase(Locale.ROOT)) != null;
    }

    /**
     * Submits the gate draft after local validation. acknowledged is true only when resent from
     * the confirmation prompt.
     */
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

    /**
     * Second step after CONFIRMATION_REQUIRED: the same gate is sent with the acknowledgement set.
     */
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
        // The overworld is the one id kept with its namespace.
        if ("minecraft:overworld".equals(value)) {
            return value;
        }
        // A bare name is checked as if it were in the solvezo namespace, but it is stored without
        // the prefix.
        if (value.indexOf(':') < 0) {
            ResourceLocation id = ResourceLocation.m_135820_("solvezo:" + value);
            return id == null ? null : value;
        }
        ResourceLocation id = ResourceLocation.m_135820_(value);
        // Only the solvezo namespace is accepted, and just its path is kept. For
        // example, " SolveZo:Foo" becomes "foo", "foo" stays "foo", and
        // "minecraft:the_nether" gives null.
        return id == null || !"solvezo".equals(id.m_135827_()) ? null : id.m_135815_();
    }

    /**
     * Adds the canonical destination, selects it, may seed an empty gate id, and clears the entry
     * box.
     */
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

    /**
     * Adds the chosen igniter once, up to 16 entries, and selects it.
     */
    private void addGateIgniter() {
        if (gateEditableNow() && !gateIgniters.contains(gateIgniterChoice)
                && gateIgniters.size() < 16) {
            gateIgniters.add(gateIgniterChoice);
            gateSelectedIndex = gateIgniters.size() - 1;
            ensureGateSelectionVisible(true);
            onGateFieldChanged();
        }
    }

    /**
     * Removes the selected row from the igniter or the destination list; which one depends on the
     * page that called it.
     */
    private void removeGateListEntry(boolean igniter) {
        if (!gateEditableNow()) {
            return;
        }
        List<String> list = igniter ? gateIgniters : gateDestinations;
        if (gateSelectedIndex < 0 || gateSelectedIndex >= list.size()) {
            return;
        }
        list.remove(gateSelectedIndex);
        gateSelectedIndex = list.isEmpty() ? -1 : Math.min(gateSelectedIndex, list.size() - 1);
        ensureGateSelectionVisible(igniter);
        onGateFieldChanged();
    }

    /**
     * Swaps the selected row one step; a move past either end is ignored.
     */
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
        String value = list.remove(gateSelectedIndex);
        list.add(next, value);
        gateSelectedIndex = next;
        ensureGateSelectionVisible(igniter);
        onGateFieldChanged();
    }

    /**
     * Keeps the shared selection in view. The igniter list shows three rows and the destination
     * list four, matching the render calls.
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

    /**
     * Gate inputs are editable only for an editable source, without a pending activation on
     * UPDATE, with nothing in flight or awaiting confirmation, and with the editor neither stale
     * nor in recovery.
     */
    private boolean gateEditableNow() {
        return isGateEditorMode() && gateEditorState == AdminGateEditorState.EDITABLE
                && (!gatePendingActivation || editorOperation != AdminMutationOperation.UPDATE)
                && !mutationInFlight && !gateConfirmationPending && !editorStale && !editorRecoveryForced
                && editorMutationState == AdminMutationState.AVAILABLE;
    }

    /**
     * Builds a cost row from the draft widgets. FIXED amount 3 gives amount 3, min 3 and max 3;
     * RANGE 2..5 gives amount 0, min 2 and max 5.
     */
    private GateCostEditableDto gateCostDraft(int sourceOrdinal) {
        boolean fixed = "FIXED".equals(gateCostMode);
        return new GateCostEditableDto(
                sourceOrdinal,
                gateCostType,
                gateCostItemBox.m_94155_(),
                gateCostMode,
                // A new row is written with amount alone (FIXED) or min and max alone (RANGE), and the
                // config reads a missing min and max as the amount and a missing amount as 0.
                fixed ? parseNonNegativeInt(gateCostAmountBox.m_94155_(), 0) : 0,
                parseNonNegativeInt((fixed ? gateCostAmountBox : gateCostMinBox).m_94155_(), 0),
                parseNonNegativeInt((fixed ? gateCostAmountBox : gateCostMaxBox).m_94155_(), 0));
    }

    /**
     * All three number boxes must parse, even the hidden ones. clearGateCostDraft and
     * loadGateCostDraft always leave numbers in them.
     */
    private boolean gateCostDraftValid() {
        if (!GATE_COST_TYPES.contains(gateCostType) || !GATE_COST_MODES.contains(gateCostMode)
                || "ITEM".equals(gateCostType) && !validResourceId(gateCostItemBox.m_94155_())
                || !validNonNegativeInt(gateCostAmountBox.m_94155_())
                || !validNonNegativeInt(gateCostMinBox.m_94155_())
                || !validNonNegativeInt(gateCostMaxBox.m_94155_())) {
            return false;
        }
        return !"RANGE".equals(gateCostMode)
                || parseNonNegativeInt(gateCostMinBox.m_94155_(), 0) <= parseNonNegativeInt(gateCostMaxBox.m_94155_(), 0);
    }

    private void clearGateCostDraft() {
        gateCostType = "ITEM";
        gateCostMode = "FIXED";
        if (gateCostItemBox != null) {
            // A new ITEM row starts from "minecraft:air" and zero amounts, which pass
            // gateCostDraftValid.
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

    /**
     * Copies a cost row into the draft widgets with the responders muted. Unknown type or mode
     * falls back to ITEM or FIXED.
     */
    private void loadGateCostDraft(int index) {
        if (index < 0 || index >= gateCosts.size()) {
            return;
        }
        GateCostEditableDto row = gateCosts.get(index);
        updatingEditorFields = true;
        try {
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

    /**
     * New rows take source ordinal -1, while applyGateCost keeps a row's original ordinal. Up to
     * 24 rows are allowed.
     */
    private void addGateCost() {
        if (!gateEditableNow() || !gateCostDraftValid() || gateCosts.size() >= 24) {
            return;
        }
        gateCosts.add(gateCostDraft(-1));
        gateSelectedCostIndex = gateCosts.size() - 1;
        ensureGateCostSelectionVisible();
        onGateFieldChanged();
    }

    /**
     * Replaces the selected row with the draft and keeps its source ordinal.
     */
    private void applyGateCost() {
        if (!gateEditableNow() || !gateCostDraftValid() || gateSelectedCostIndex < 0
                || gateSelectedCostIndex >= gateCosts.size()) {
            return;
        }
        int ordinal = gateCosts.get(gateSelectedCostIndex).sourceOrdinal();
        gateCosts.set(gateSelectedCostIndex, gateCostDraft(ordinal));
        onGateFieldChanged();
    }

    /**
     * After a removal, the row now at that index, or the new last row, is loaded into the draft.
     */
    private void removeGateCost() {
        if (!gateEditableNow() || gateSelectedCostIndex < 0 || gateSelectedCostIndex >= gateCosts.size()) {
            return;
        }
        gateCosts.remove(gateSelectedCostIndex);
        gateSelectedCostIndex = gateCosts.isEmpty() ? -1 : Math.min(gateSelectedCostIndex, gateCosts.size() - 1);
        if (gateSelectedCostIndex >= 0) {
            loadGateCostDraft(gateSelectedCostIndex);
        }
        ensureGateCostSelectionVisible();
        onGateFieldChanged();
    }

    private void moveGateCost(int delta) {
        if (!gateEditableNow() || gateSelectedCostIndex < 0) {
            return;
        }
        int next = gateSelectedCostIndex + delta;
        if (next < 0 || next >= gateCosts.size()) {
            return;
        }
        GateCostEditableDto row = gateCosts.remove(gateSelectedCostIndex);
        gateCosts.add(next, row);
        gateSelectedCostIndex = next;
        ensureGateCostSelectionVisible();
        onGateFieldChanged();
    }

    // Scrolls the cost list, which shows three rows at a time, so the selected row stays in view.
    private void ensureGateCostSelectionVisible() {
        int visible = 3;
        if (gateSelectedCostIndex >= 0) {
            if (gateSelectedCostIndex < gateCostListOffset) {
                gateCostListOffset = gateSelectedCostIndex;
            }
            if (gateSelectedCostIndex >= gateCostListOffset + visible) {
                gateCostListOffset = gateSelectedCostIndex - visible + 1;
            }
        }
        gateCostListOffset = Math.max(0, Math.min(gateCostListOffset, Math.max(0, gateCosts.size() - visible)));
    }

    /**
     * Builds a dimension DTO without validating. Blank weight, XP and fixed-time boxes set their
     * presence flag to false, and unparsable numbers use fallbacks such as 80 for fallback Y.
     */
    private DimensionEditableDto buildDraftUnchecked() {
        if (idBox == null) {
            return null;
        }
        String weightText = weightBox.m_94155_();
        int weight = parseNonNegativeInt(weightText, 0);
        int delay = parseNonNegativeInt(resetDelayBox.m_94155_(), 0);
        String xpText = returnScrollXpBox.m_94155_();
        String fixedTimeText = fixedTimeBox.m_94155_();
        // A disabled time limit is written as unit "NONE" with value 0, the same form
        // applyEditorDto reads back as disabled.
        DimensionTimeLimitEditableDto timeLimit = editorTimeLimitEnabled
                ? new DimensionTimeLimitEditableDto(editorTimeLimitUnit,
                        parsePositiveInt(timeLimitValueBox.m_94155_(), 1), editorTimeLimitExit)
                : new DimensionTimeLimitEditableDto("NONE", 0, "PREVIOUS");
        return new DimensionEditableDto(
                idBox.m_94155_(), displayNameBox.m_94155_(), editorEnabled, folderBox.m_94155_(),
                editorRarity, !weightText.isBlank(), weight, editorKeepLoaded, editorResetOnEmpty, delay,
                new DimensionDestinationEditableDto(editorPreferAnchor, editorPreferWorldSpawn,
                        parseSignedInt(fallbackXBox.m_94155_(), 0), parseSignedInt(fallbackYBox.m_94155_(), 80),
                        parseSignedInt(fallbackZBox.m_94155_(), 0), parseFiniteFloat(fallbackYawBox.m_94155_(), 0F),
                        parseFiniteFloat(fallbackPitchBox.m_94155_(), 0F)),
                new DimensionPlayerPolicyEditableDto(editorRespawnMode, editorAllowBedRespawn,
                        editorReturnScrollEnabled, !xpText.isBlank(), parseNonNegativeInt(xpText, 0),
                        editorAnchorEnabled),
                new DimensionEnvironmentEditableDto(editorGameMode, !fixedTimeText.isBlank(),
                        parseNonNegativeInt(fixedTimeText, 0), editorDifficulty),
                timeLimit);
    }

    /**
     * Checks the dimension draft as far as the client can: the id on CREATE, folder shape, enum
     * values, and numeric ranges.
     */
    private boolean localEditorValid() {
        if (!isDimensionEditorMode() || editorOperation == null) {
            return false;
        }
        String id = idBox.m_94155_();
        String folder = folderBox.m_94155_();
        if (editorOperation == AdminMutationOperation.CREATE && !validBareId(id)) {
            return false;
        }
        // The folder must be a relative path without padding, backslashes or colons. "a/b" passes,
        // while "/a", "a/" and "c:x" fail.
        if (folder.isEmpty() || !folder.equals(folder.trim()) || folder.length() > 512
                || folder.startsWith("/") || folder.endsWith("/")
                || folder.indexOf('\\') >= 0 || folder.indexOf(':') >= 0) {
            return false;
        }
        // The -1 limit keeps empty segments, so "a//b" fails, and so do "." and ".." segments such
        // as "../x".
        for (String segment : folder.split("/", -1)) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                return false;
            }
        }
        if (!RARITIES.contains(editorRarity)) {
            return false;
        }
        // Weight and return-scroll XP may be blank, meaning not set; if filled, they must be
        // non-negative ints.
        if (!weightBox.m_94155_().isBlank() && !validNonNegativeInt(weightBox.m_94155_())) {
            return false;
        }
        if (!validNonNegativeInt(resetDelayBox.m_94155_())) {
            return false;
        }
        if (!validSignedInt(fallbackXBox.m_94155_()) || !validSignedInt(fallbackYBox.m_94155_())
                || !validSignedInt(fallbackZBox.m_94155_())
                || !validFiniteFloat(fallbackYawBox.m_94155_())
                || !validFiniteFloat(fallbackPitchBox.m_94155_())) {
            return false;
        }
        if (!RESPAWN_MODES.contains(editorRespawnMode)) {
            return false;
        }
        if (!returnScrollXpBox.m_94155_().isBlank() && !validNonNegativeInt(returnScrollXpBox.m_94155_())) {
            return false;
        }
        if (!GAME_MODES.contains(editorGameMode) || !DIFFICULTIES.contains(editorDifficulty)) {
            return false;
        }
        if (!fixedTimeBox.m_94155_().isBlank()) {
            // A filled fixed time must be between 0 and 23999; "24000" fails.
            int fixed = parseNonNegativeInt(fixedTimeBox.m_94155_(), -1);
            if (fixed < 0 || fixed > 23999) {
                return false;
            }
        }
        return !editorTimeLimitEnabled || (TIME_UNITS.contains(editorTimeLimitUnit)
                && validPositiveInt(timeLimitValueBox.m_94155_()) && TIME_EXITS.contains(editorTimeLimitExit));
    }

    private boolean validBareId(String id) {
        // Refuses empty ids, ids over 128 characters, padded ids and ids with a namespace before
        // the parse check.
        if (id == null || id.isEmpty() || id.length() > 128 || !id.equals(id.trim()) || id.indexOf(':') >= 0) {
            return false;
        }
        // The id must parse as a path in the solvezo namespace and come back
        // unchanged. This rejects anything the parser alters or refuses.
        ResourceLocation parsed = ResourceLocation.m_135820_("solvezo:" + id);
        return parsed != null && id.equals(parsed.m_135815_());
    }

    /**
     * Blank or null text is never valid. "0" passes, while "-1" and "3.5" fail.
     */
    private static boolean validNonNegativeInt(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            return Integer.parseInt(value) >= 0;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Falls back on negative, unparsable or null input: ("-5", 0) gives 0, and (null, 7) gives 7.
     */
    private static int parseNonNegativeInt(String value, int fallback) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed >= 0 ? parsed : fallback;
        } catch (Exception exception) {
            return fallback;
        }
    }

    private static boolean validPositiveInt(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            return Integer.parseInt(value) >= 1;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Falls back on anything below 1, so ("0", 1) gives 1.
     */
    private static int parsePositiveInt(String value, int fallback) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed >= 1 ? parsed : fallback;
        } catch (Exception exception) {
            return fallback;
        }
    }

    private static boolean validSignedInt(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Accepts any int, including negatives, and falls back only when the text does not parse.
     */
    private static int parseSignedInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception exception) {
            return fallback;
        }
    }

    /**
     * Rejects text that parses to an infinite or NaN float, as well as text that does not parse.
     */
    private static boolean validFiniteFloat(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            return Float.isFinite(Float.parseFloat(value));
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    private static float parseFiniteFloat(String value, float fallback) {
        try {
            float parsed = Float.parseFloat(value);
            return Float.isFinite(parsed) ? parsed : fallback;
        } catch (Exception exception) {
            return fallback;
        }
    }

    /**
     * List actions need a loaded snapshot that is in sync with mutations available, nothing fatal,
     * and no load in progress.
     */
    private boolean canMutate() {
        return snapshot != null && snapshot.syncState() == AdminSyncState.IN_SYNC
                && snapshot.mutationState() == AdminMutationState.AVAILABLE
                && !fatal && !loading;
    }

    /**
     * Editor saves need nothing in flight and an editor that is neither stale nor in recovery,
     * with mutations available.
     */
    private boolean canSaveEditor() {
        return !fatal && !loading && !mutationInFlight && !editorStale && !editorRecoveryForced
                && editorMutationState == AdminMutationState.AVAILABLE;
    }

    /**
     * Also drops the detail tooltip regions, since they belong to the row that was just
     * deselected.
     */
    private void clearSelection() {
        selectedDimension = null;
        selectedGate = null;
        detailTooltipRegions.clear();
    }

    private boolean isDimensionEditorMode() {
        return mode == ViewMode.DIMENSION_ADD || mode == ViewMode.DIMENSION_EDIT;
    }

    private boolean isGateEditorMode() {
        return mode == ViewMode.GATE_ADD || mode == ViewMode.GATE_EDIT;
    }

    private boolean isEditorMode() {
        return isDimensionEditorMode() || isGateEditorMode();
    }

    /**
     * Hides and disables every common widget before the browser or editor widgets are set up.
     */
    private void hideCommonWidgets() {
        setButtonState(commonSaveButton, false, false);
        setButtonState(commonCancelButton, false, false);
        for (int row = 0; row < 7; row++) {
            setButtonState(commonPresenceButtons[row], false, false);
            setButtonState(commonValueButtons[row], false, false);
            setWidgetState(commonValueBoxes[row], false, false);
        }
    }

    private boolean isCommonValueBox(EditBox box) {
        for (EditBox commonValueBox : commonValueBoxes) {
            if (box == commonValueBox) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unfocuses every common box so a section change or cancel does not leave typing directed at a
     * box that is now hidden.
     */
    private void clearCommonInputFocus() {
        for (EditBox box : commonValueBoxes) {
            if (box != null) {
                box.m_93692_(false);
            }
        }
    }

    /**
     * Hides every widget and then re-shows only the common ones. A common box the user is typing
     * in keeps its focus, because each keystroke calls updateButtons through onCommonTextChanged.
     */
    private void updateCommonButtons() {
        boolean preserveCommonFocus = commonEditableNow() && !commonConfirmationPending;
        for (GuiEventListener child : m_6702_()) {
            if (child instanceof AbstractWidget widget) {
                widget.f_93624_ = false;
                widget.f_93623_ = false;
                if (widget instanceof EditBox box) {
                    box.m_94186_(false);
                    if (!preserveCommonFocus || !isCommonValueBox(box)) {
                        box.m_93692_(false);
                    }
                }
            }
        }
        // Tabs and section paging are blocked while the draft is dirty, loading or saving, so
        // unsaved changes cannot be left behind.
        boolean navigationAllowed = !fatal && !commonLoading && !commonMutationInFlight && !commonDirty();
        setButtonState(dimensionsButton, true, navigationAllowed);
        setButtonState(gatesButton, true, navigationAllowed);
        // The common tab stays visible but inactive while common mode is already open.
        setButtonState(commonButton, true, false);
        // Refresh is hidden while dirty, since requestCurrentPage would refuse the reload anyway.
        setButtonState(refreshButton, !commonDirty(), navigationAllowed);
        refreshButton.m_93666_(Component.m_237115_("screen.solvezo.workbench.refresh"));
        setButtonState(previousButton, true, navigationAllowed && commonSection.ordinal() > 0);
        setButtonState(nextButton, true, navigationAllowed
                && commonSection.ordinal() + 1 < AdminCommonSection.values().length);
        previousButton.m_93666_(Component.m_237115_("screen.solvezo.workbench.previous"));
        nextButton.m_93666_(Component.m_237115_("screen.solvezo.workbench.next"));

        // Rows are frozen while a confirmation is pending, so the confirmed save sends exactly
        // what the server warned about.
        boolean editable = commonEditableNow() && !commonConfirmationPending;
        setButtonState(commonSaveButton, true, commonEditableNow() && commonDirty() && commonLocalValid());
        commonSaveButton.m_93666_(Component.m_237115_(commonConfirmationPending
                ? "screen.solvezo.workbench.common.confirm"
                : "screen.solvezo.workbench.save"));
        // Cancel appears only with unsaved changes and cannot interrupt a save in flight.
        setButtonState(commonCancelButton, commonDirty(), !commonMutationInFlight && commonDirty());
        commonCancelButton.m_93666_(Component.m_237115_("screen.solvezo.workbench.cancel"));

        // Without a loaded draft the rows stay hidden from the loop above.
        if (commonLoading || commonDraft == null) {
            return;
        }
        List<AdminCommonField> fields = commonFields();
        for (int row = 0; row < 7; row++) {
            AdminCommonField field = row < fields.size() ? fields.get(row) : null;
            if (field == null) {
                setButtonState(commonPresenceButtons[row], false, false);
                setButtonState(commonValueButtons[row], false, false);
                setWidgetState(commonValueBoxes[row], false, false);
                continue;
            }
            boolean present = commonDraft.present(field);
            setButtonState(commonPresenceButtons[row], true, editable);
            commonPresenceButtons[row].m_93666_(Component.m_237115_(present
                    ? "screen.solvezo.workbench.common.override"
                    : "screen.solvezo.workbench.common.default"));
            if (commonUsesButton(field)) {
                setButtonState(commonValueButtons[row], true, editable && present);
                setWidgetState(commonValueBoxes[row], false, false);
            } else {
                setButtonState(commonValueButtons[row], false, false);
                setWidgetState(commonValueBoxes[row], true, editable && present);
            }
        }
    }

    /**
     * Derives every widget's visibility and activity from state. It returns before the widgets
     * exist, and m_7856_ calls it again once they have been built.
     */
    private void updateButtons() {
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
        // A dimension that is pending deletion keeps its Edit button visible but inactive.
        boolean pendingDimension = section == AdminSection.DIMENSIONS && isPendingDelete(selectedDimension);

        dimensionsButton.f_93624_ = !editor && !deleteConfirm;
        gatesButton.f_93624_ = !editor && !deleteConfirm;
        commonButton.f_93624_ = !editor && !deleteConfirm;
        refreshButton.f_93624_ = !editor && !deleteConfirm;
        addButton.f_93624_ = !editor && !deleteConfirm && mode == ViewMode.LIST;
        // Once a delete result is shown, the result panel replaces the detail fields, so Edit and
        // Delete are hidden.
        boolean deleteResult = detail && lastDeleteCode != null;
        editButton.f_93624_ = !editor && !deleteConfirm && detail && !deleteResult
                && (section == AdminSection.DIMENSIONS && selectedDimension != null
                    || section == AdminSection.GATES && selectedGate != null);
        deleteButton.f_93624_ = !editor && !deleteConfirm && detail && !deleteResult
                && section == AdminSection.GATES && selectedGate != null;
        deleteConfirmButton.f_93624_ = deleteConfirm;
        deleteCancelButton.f_93624_ = deleteConfirm;
        previousButton.f_93624_ = !editor && !deleteConfirm;
        // In the detail view the previous button acts as Back, so Next is hidden.
        nextButton.f_93624_ = !editor && !deleteConfirm && !detail;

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
        deleteConfirmButton.f_93623_ = deleteConfirm && !deleteInFlight && !deleteConfirmationToken.isEmpty();
        deleteCancelButton.f_93623_ = deleteConfirm && !deleteInFlight;

        previousButton.m_93666_(Component.m_237115_(detail
                ? "screen.solvezo.workbench.back"
                : "screen.solvezo.workbench.previous"));
        previousButton.f_93623_ = !fatal && !loading && !deleteInFlight && (detail || pageIndex > 0);
        nextButton.f_93623_ = !detail && !fatal && !loading && !deleteInFlight && pageIndex + 1 < pageCount;

        editorPreviousPageButton.f_93624_ = editor;
        editorNextPageButton.f_93624_ = editor;
        // During a confirmation, Save is hidden and the Confirm and Cancel prompt buttons take
        // over.
        saveButton.f_93624_ = editor && !policyConfirmationPending && !gateConfirmationPending;
        cancelButton.f_93624_ = editor;
        if (dimensionEditor) {
            int maxEditorOrdinal = editorOperation == AdminMutationOperation.CREATE
                    ? EditorPage.TIME_LIMIT.ordinal()
                    : EditorPage.TRAVEL.ordinal();
            // The page arrows are blocked while the policy page is dirty, matching the refusal in
            // changeEditorPage.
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
        // Dimension inputs are locked only by an in-flight save. A stale or recovery state still
        // blocks Save through canSaveEditor.
        boolean editorInputEnabled = dimensionEditor && !mutationInFlight;
        boolean gateGeneral = gateEditor && gateEditorPage == GateEditorPage.GENERAL;
        boolean gateFrame = gateEditor && gateEditorPage == GateEditorPage.FRAME;
        boolean gateDestination = gateEditor && gateEditorPage == GateEditorPage.DESTINATION;
        boolean gateActivation = gateEditor && gateEditorPage == GateEditorPage.ACTIVATION;
        boolean gateCostsPage = gateEditor && gateEditorPage == GateEditorPage.COSTS;
        boolean gateConflict = gatePendingActivation && editorOperation == AdminMutationOperation.UPDATE;
        boolean gateInputEnabled = gateEditor
                && gateEditorState == AdminGateEditorState.EDITABLE
                && !gateConflict
                && !mutationInFlight
                && !gateConfirmationPending
                && !editorStale
                && !editorRecoveryForced
                && editorMutationState == AdminMutationState.AVAILABLE;

        // The id is editable only on CREATE; an existing definition keeps its id.
        setWidgetState(idBox, general || gateGeneral, general && editorInputEnabled
                && editorOperation == AdminMutationOperation.CREATE
            || gateGeneral && gateInputEnabled && editorOperation == AdminMutationOperation.CREATE);
        setWidgetState(displayNameBox, general || gateGeneral,
                (general && editorInputEnabled) || (gateGeneral && gateInputEnabled));
        setButtonState(enabledButton, general || gateGeneral,
                (general && editorInputEnabled) || (gateGeneral && gateInputEnabled));
        setWidgetState(folderBox, general, editorInputEnabled
                && editorOperation == AdminMutationOperation.CREATE);
        // Folder and Choose appear only for a new dimension, because an existing dimension's
        // folder is fixed.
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
            // The unit, value and exit widgets remain visible but inactive while the time limit is
            // off.
            setButtonState(timeLimitEnabledButton, timeLimit, editorInputEnabled);
            setButtonState(timeLimitUnitButton, timeLimit, editorInputEnabled && editorTimeLimitEnabled);
            setWidgetState(timeLimitValueBox, timeLimit, editorInputEnabled && editorTimeLimitEnabled);
            setButtonState(timeLimitExitButton, timeLimit, editorInputEnabled && editorTimeLimitEnabled);
        boolean policyEditable = policyPage && policyEditableNow();
        // The direction cannot change while entries are unsaved, matching the refusal in
        // togglePolicyDirection.
        setButtonState(policyDirectionButton, policyPage, policyEditable && !policyDirty());
        setButtonState(policyModeButton, policyPage, policyEditable);
        setWidgetState(policyEntryBox, policyPage, policyEditable);
        // Add is enabled by checking the canonical form of the current box text. The policy box
        // responder calls updateButtons, so this check follows each keystroke.
        String canonicalCandidate = policyEntryBox == null
            ? null
            : canonicalizePolicyEntry(policyEntryBox.m_94155_());
        setButtonState(policyAddButton, policyPage, policyEditable && canonicalCandidate != null
            && !policyEntries.contains(canonicalCandidate) && policyEntries.size() < 128);
        setButtonState(policyRemoveButton, policyPage, policyEditable
            && policySelectedIndex >= 0 && policySelectedIndex < policyEntries.size());
        setButtonState(policyMoveUpButton, policyPage, policyEditable && policySelectedIndex > 0);
        setButtonState(policyMoveDownButton, policyPage, policyEditable
            && policySelectedIndex >= 0 && policySelectedIndex + 1 < policyEntries.size());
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
        // The same live check applies to destinations: Add lights up only for a new canonical
        // value while the list has room.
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
        setButtonState(gateIgniterAddButton, gateActivation, gateInputEnabled
            && !gateIgniters.contains(gateIgniterChoice) && gateIgniters.size() < 16);
        setButtonState(gateIgniterRemoveButton, gateActivation, gateInputEnabled
            && gateSelectedIndex >= 0 && gateSelectedIndex < gateIgniters.size());
        setButtonState(gateIgniterUpButton, gateActivation, gateInputEnabled
            && gateSelectedIndex > 0);
        setButtonState(gateIgniterDownButton, gateActivation, gateInputEnabled
            && gateSelectedIndex >= 0 && gateSelectedIndex + 1 < gateIgniters.size());
        setButtonState(gatePermanentButton, gateActivation, gateInputEnabled);
        // The open-time box is hidden while the gate is permanent, because the draft then sends
        // -1.
        setWidgetState(gateOpenTimeBox, gateActivation && !gatePermanent, gateInputEnabled && !gatePermanent);
        setWidgetState(gateCooldownBox, gateActivation, gateInputEnabled);

        setButtonState(gateCostTypeButton, gateCostsPage, gateInputEnabled);
        setButtonState(gateCostModeButton, gateCostsPage, gateInputEnabled);
        // Only the inputs for the current cost type and mode are shown: the item box for ITEM, the
        // amount box for FIXED, and the min and max boxes for RANGE.
        setWidgetState(gateCostItemBox, gateCostsPage && "ITEM".equals(gateCostType), gateInputEnabled && "ITEM".equals(gateCostType));
        setWidgetState(gateCostAmountBox, gateCostsPage && "FIXED".equals(gateCostMode), gateInputEnabled && "FIXED".equals(gateCostMode));
        setWidgetState(gateCostMinBox, gateCostsPage && "RANGE".equals(gateCostMode), gateInputEnabled && "RANGE".equals(gateCostMode));
        setWidgetState(gateCostMaxBox, gateCostsPage && "RANGE".equals(gateCostMode), gateInputEnabled && "RANGE".equals(gateCostMode));
        boolean costDraftValid = gateCostsPage && gateCostDraftValid();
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

        // Labels are refreshed from the draft values on every update, so toggles and cycled values
        // show their current state.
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
        if (policyDirectionButton != null) {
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
        // Runs last so the open chooser can hide everything set up above.
        applyChooserOverlayState();
    }

    /**
     * Shows the chooser controls when the chooser is open and hides them otherwise. While it is
     * open, every other widget is hidden, disabled and unfocused.
     */
    private void applyChooserOverlayState() {
        setButtonState(chooserPreviousButton, chooserOpen, chooserOpen && !chooserLoading && chooserPageIndex > 0);
        setButtonState(chooserNextButton, chooserOpen, chooserOpen && !chooserLoading && chooserPageIndex + 1 < chooserPageCount);
        setButtonState(chooserRefreshButton, chooserOpen, chooserOpen && !chooserLoading);
        setButtonState(chooserSelectButton, chooserOpen,
                chooserOpen && !chooserLoading && chooserSelectedIndex >= 0 && chooserSelectedIndex < chooserEntries.size());
        setButtonState(chooserCancelButton, chooserOpen, chooserOpen);
        if (!chooserOpen) {
            return;
        }
        for (GuiEventListener child : this.m_6702_()) {
            if (!(child instanceof AbstractWidget widget) || isChooserActionWidget(widget)) {
                continue;
            }
            widget.f_93624_ = false;
            widget.f_93623_ = false;
            if (widget instanceof EditBox box) {
                box.m_94186_(false);
                box.m_93692_(false);
            }
        }
    }

    private boolean isChooserActionWidget(AbstractWidget widget) {
        return widget == chooserPreviousButton
                || widget == chooserNextButton
                || widget == chooserRefreshButton
                || widget == chooserSelectButton
                || widget == chooserCancelButton;
    }

    /**
     * A hidden button is never left active.
     */
    private static void setButtonState(Button button, boolean visible, boolean active) {
        if (button == null) {
            return;
        }
        button.f_93624_ = visible;
        button.f_93623_ = visible && active;
    }

    /**
     * Hidden or locked boxes also lose focus, so keystrokes cannot reach a box the user cannot see
     * or edit.
     */
    private static void setWidgetState(EditBox box, boolean visible, boolean editable) {
        if (box == null) {
            return;
        }
        box.f_93624_ = visible;
        box.f_93623_ = visible && editable;
        box.m_94186_(editable);
        if (!visible || !editable) {
            box.m_93692_(false);
        }
    }

    /**
     * Each frame clears the tooltip regions before drawing and then draws the tooltips last, so
     * only regions rebuilt in this frame are tested and the tooltips appear above the widgets.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderMouseX = mouseX;
        this.renderMouseY = mouseY;
        this.detailTooltipRegions.clear();
        this.commonStatusTooltipRegion = null;
        this.deleteResultTooltipRegion = null;
        this.deleteResultTooltipLines = List.of();
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
        renderDetailValueTooltip(graphics, mouseX, mouseY);
        renderCommonStatusTooltip(graphics, mouseX, mouseY);
        renderDeleteResultTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Draws the panel frame and the darker content area between y 67 and y 214, where lists,
     * details and editors are drawn.
     */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + 240, 0xE0181818);
        graphics.m_280509_(this.f_97735_ + 3, this.f_97736_ + 3, this.f_97735_ + this.f_97726_ - 3,
                this.f_97736_ + 240 - 3, 0xE02A2A2A);
        graphics.m_280509_(this.f_97735_ + 7, this.f_97736_ + 67, this.f_97735_ + this.f_97726_ - 7,
                this.f_97736_ + 214, 0xD0101010);
    }

    /**
     * Draws the common section title, one status line and the field labels. Status messages are
     * chosen in priority order, from loading and errors down to the runtime summary.
     */
    private void renderCommonLabels(GuiGraphics graphics) {
        String sectionKey = "screen.solvezo.workbench.common.section." + commonSection.name().toLowerCase(Locale.ROOT);
        Component title = Component.m_237115_("screen.solvezo.workbench.common.title")
                .m_6881_().m_7220_(Component.m_237113_(" - ")).m_7220_(Component.m_237115_(sectionKey));
        // Coordinates here are relative to the panel, so the tooltip region below adds f_97735_
        // and f_97736_ to match mouse coordinates.
        graphics.m_280614_(this.f_96547_, this.fit(title, this.f_97726_ - 16), 8, 19, 0xA0A0A0, false);
        boolean statusClipped = false;
        Component statusMessage = null;
        int statusColor = 0xAFAFAF;
        if (commonLoading) {
            statusMessage = Component.m_237115_("screen.solvezo.workbench.loading");
        } else if (error != null) {
            statusMessage = Component.m_237115_(errorTranslationKey(error));
            statusColor = 0xFF7777;
        } else if (commonMutationState == AdminMutationState.RECOVERY_REQUIRED) {
            statusMessage = Component.m_237115_("screen.solvezo.workbench.recovery_read_only");
            statusColor = 0xFF9A6B;
        } else if (commonEditorState != AdminCommonEditorState.EDITABLE) {
            statusMessage = Component.m_237115_("screen.solvezo.workbench.common.source_invalid");
            statusColor = 0xFF7777;
        } else if (commonSyncState != AdminSyncState.IN_SYNC) {
            statusMessage = Component.m_237113_(commonSyncState.name());
            statusColor = 0xFFD45C;
        } else if (commonConfirmationPending) {
            statusMessage = Component.m_237115_("screen.solvezo.workbench.common.confirm_required");
            statusColor = 0xFFD45C;
        } else if (!commonValidationIssues.isEmpty()) {
            AdminCommonValidationIssue issue = commonValidationIssues.get(0);
            // Only the first validation issue is shown, as its field and code names.
            statusMessage = Component.m_237110_("screen.solvezo.workbench.common.validation",
                    issue.field().name(), issue.code().name());
            statusColor = 0xFF7777;
        } else if (commonLastResult != null && commonLastResult != AdminMutationResultCode.SUCCESS) {
            statusMessage = Component.m_237113_(commonLastResult.name());
            statusColor = 0xFF7777;
        } else if (commonLastImpactMask != 0) {
            statusMessage = Component.m_237110_("screen.solvezo.workbench.common.impact",
                    commonLastImpactMask);
        } else if (commonRuntime != null) {
            statusMessage = Component.m_237110_("screen.solvezo.workbench.common.runtime",
                    commonRuntime.loadedLogicalDimensionCount(), commonRuntime.stagedSourceCount());
        }
        if (statusMessage != null) {
            int statusWidth = this.f_97726_ - 16;
            statusClipped = this.f_96547_.m_92852_(statusMessage) > statusWidth;
            graphics.m_280614_(this.f_96547_,
                    statusClipped ? this.fit(statusMessage, statusWidth) : statusMessage,
                    8, 31, statusColor, false);
            // A cut-off status line registers its full text for the hover tooltip.
            if (statusClipped) {
                commonStatusTooltipRegion = new TooltipRegion(this.f_97735_ + 8, this.f_97736_ + 30,
                        this.f_97735_ + 8 + statusWidth, this.f_97736_ + 40, statusMessage.getString());
            }
        }
        // Labels are drawn only when a draft is loaded and no error is shown.
        if (commonLoading || commonDraft == null || error != null) {
            return;
        }
        List<AdminCommonField> fields = commonFields();
        for (int index = 0; index < fields.size(); index++) {
            AdminCommonField field = fields.get(index);
            // Marks fields taken from a legacy fallback (L) or normalized from the source (~)
            String marker = "";
            if ((commonLegacyFallbackMask & field.bit()) != 0L) {
                marker += " L";
            }
            if ((commonNormalizedSourceMask & field.bit()) != 0L) {
                marker += " ~";
            }
            Component label = Component.m_237115_(
                    "screen.solvezo.workbench.common.field."
                        + field.name().toLowerCase(Locale.ROOT))
                    .m_6881_().m_7220_(Component.m_237113_(marker));
            // Row y is 70 + index × 20, the same as the widget rows, plus 5 to line the text up
            // with the middle of the widgets.
            graphics.m_280614_(this.f_96547_, this.fit(label, 96), 8, 70 + index * 20 + 5, 0xE6E6E6, false);
        }
    }

    /**
     * Draws the title, subtitle and status line. In the browser a load or an error replaces the
     * content; editors keep drawing their fields beneath their own status line.
     */
    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, 8, 7, 0xFFFFFF, false);
        if (commonMode) {
            renderCommonLabels(graphics);
            return;
        }
        graphics.m_280614_(this.f_96547_, subtitle(), 8, 19, subtitleColor(), false);
        // The status line combines sync state with the 1-based page, so page index 0 of 3 reads
        // page 1 of 3.
        Component status = Component.m_237110_("screen.solvezo.workbench.status_line",
                statusLine(), pageIndex + 1, pageCount, totalEntries);
        graphics.m_280614_(this.f_96547_, this.fit(status, this.f_97726_ - 16), 8, 31, statusColor(), false);
        if (loading && !isEditorMode()) {
            graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.solvezo.workbench.loading"),
                    12, 69, 0xD0D0D0, false);
            return;
        }
        if (error != null && !isEditorMode()) {
            Component message = Component.m_237115_(errorTranslationKey(error));
            graphics.m_280614_(this.f_96547_, this.fit(message, this.f_97726_ - 24),
                    12, 69, 0xFF7777, false);
            return;
        }
        if (mode == ViewMode.DELETE_CONFIRMATION) {
            renderDeleteConfirmation(graphics);
        } else if (isEditorMode()) {
            renderEditor(graphics);
        } else if (mode == ViewMode.DETAIL) {
            if (lastDeleteCode != null) {
                renderDeleteResultPanel(graphics);
            } else {
                renderDetail(graphics);
            }
        } else if (snapshot != null && section == AdminSection.DIMENSIONS) {
            renderDimensionRows(graphics, snapshot.dimensions(), 69);
        } else if (snapshot != null) {
            renderGateRows(graphics, snapshot.gates(), 69);
        }
    }

    /**
     * Recovery takes priority over every other subtitle, followed by the delete confirmation, the
     * gate list, editors and the dimension list.
     */
    private Component subtitle() {
        if (editorRecoveryForced || editorMutationState == AdminMutationState.RECOVERY_REQUIRED
                || (snapshot != null && snapshot.mutationState() == AdminMutationState.RECOVERY_REQUIRED)) {
            return Component.m_237115_("screen.solvezo.workbench.recovery_read_only");
        }
        if (mode == ViewMode.DELETE_CONFIRMATION) {
            return Component.m_237115_("screen.solvezo.workbench.delete.confirm_title");
        }
        if (section == AdminSection.GATES && !isEditorMode()) {
            return Component.m_237115_("screen.solvezo.workbench.gate_management");
        }
        if (isEditorMode()) {
            return Component.m_237115_("screen.solvezo.workbench.editor.subtitle");
        }
        return Component.m_237115_("screen.solvezo.workbench.management");
    }

    private int subtitleColor() {
        return editorRecoveryForced || editorMutationState == AdminMutationState.RECOVERY_REQUIRED ? 0xFF9A6B : 0xA0A0A0;
    }

    /**
     * While the chooser is open it replaces both the editor page and the editor status line.
     */
    private void renderEditor(GuiGraphics graphics) {
        if (chooserOpen) {
            renderChooser(graphics);
            return;
        }
        if (isGateEditorMode()) {
            renderGateEditor(graphics);
        } else {
            renderDimensionEditor(graphics);
        }
        renderEditorStatus(graphics);
    }

    /**
     * Labels sit 5 pixels below their widgets' y, for example the folder box at 68 and its label
     * at 73.
     */
    private void renderDimensionEditor(GuiGraphics graphics) {
        graphics.m_280614_(this.f_96547_, this.fit(Component.m_237115_(editorPageTitleKey()), Math.max(80, this.f_97726_ - 230)),
                76, 49, 0xE8E8E8, false);
        switch (editorPage) {
            case GENERAL -> {
                drawEditorLabel(graphics, 73, "screen.solvezo.workbench.detail.folder");
                drawEditorLabel(graphics, 95, "screen.solvezo.workbench.detail.id");
                drawEditorLabel(graphics, 117, "screen.solvezo.workbench.detail.display_name");
                drawEditorLabel(graphics, 139, "screen.solvezo.workbench.detail.enabled");
                drawEditorLabel(graphics, 161, "screen.solvezo.workbench.detail.rarity");
                drawEditorLabel(graphics, 183, "screen.solvezo.workbench.editor.weight");
            }
            case RUNTIME -> {
                drawEditorLabel(graphics, 81, "screen.solvezo.workbench.detail.keep_loaded");
                drawEditorLabel(graphics, 109, "screen.solvezo.workbench.detail.reset_on_empty");
                drawEditorLabel(graphics, 137, "screen.solvezo.workbench.editor.reset_delay_seconds");
                // The warning appears as soon as any runtime field differs from the loaded values.
                if (runtimeFieldsDirty()) {
                    graphics.m_280614_(this.f_96547_, this.fit(Component.m_237115_(
                            "screen.solvezo.workbench.editor.runtime_warning"), this.f_97726_ - 24),
                            12, 166, 0xFFD45C, false);
                }
            }
            case DESTINATION -> {
                drawEditorLabel(graphics, 73, "screen.solvezo.workbench.editor.prefer_anchor");
                drawEditorLabel(graphics, 91, "screen.solvezo.workbench.editor.prefer_world_spawn");
                drawEditorLabel(graphics, 109, "screen.solvezo.workbench.editor.fallback_x");
                drawEditorLabel(graphics, 127, "screen.solvezo.workbench.editor.fallback_y");
                drawEditorLabel(graphics, 145, "screen.solvezo.workbench.editor.fallback_z");
                drawEditorLabel(graphics, 163, "screen.solvezo.workbench.editor.fallback_yaw");
                drawEditorLabel(graphics, 181, "screen.solvezo.workbench.editor.fallback_pitch");
            }
            case PLAYER -> {
                drawEditorLabel(graphics, 77, "screen.solvezo.workbench.editor.respawn_mode");
                drawEditorLabel(graphics, 103, "screen.solvezo.workbench.editor.bed_respawn");
                drawEditorLabel(graphics, 129, "screen.solvezo.workbench.editor.return_scroll");
                drawEditorLabel(graphics, 155, "screen.solvezo.workbench.editor.return_scroll_xp");
                drawEditorLabel(graphics, 181, "screen.solvezo.workbench.editor.anchor");
            }
            case ENVIRONMENT -> {
                drawEditorLabel(graphics, 87, "screen.solvezo.workbench.editor.game_mode");
                drawEditorLabel(graphics, 117, "screen.solvezo.workbench.editor.fixed_time");
                drawEditorLabel(graphics, 147, "screen.solvezo.workbench.editor.difficulty");
            }
            case TIME_LIMIT -> {
                drawEditorLabel(graphics, 87, "screen.solvezo.workbench.editor.time_limit_enabled");
                drawEditorLabel(graphics, 117, "screen.solvezo.workbench.editor.time_limit_unit");
                drawEditorLabel(graphics, 147, "screen.solvezo.workbench.editor.time_limit_value");
                drawEditorLabel(graphics, 177, "screen.solvezo.workbench.editor.time_limit_exit");
            }
            case INVENTORY, TRAVEL -> renderPolicyEditor(graphics);
            default -> {
            }
        }
    }

    /**
     * Draws the chooser title, a status line combining state, truncation and page info, and then
     * up to eight entries on the same grid the click handler uses.
     */
    private void renderChooser(GuiGraphics graphics) {
        String titleKey = chooserKind == AdminChooserKind.DIMENSION_SOURCE_FOLDER
                ? "screen.solvezo.workbench.chooser.folder_title"
                : "screen.solvezo.workbench.chooser.dimension_title";
        graphics.m_280614_(this.f_96547_, this.fit(Component.m_237115_(titleKey), this.f_97726_ - 16),
                8, 68, 0xFFFFFF, false);
        Component status;
        if (chooserError != null) {
            status = Component.m_237115_(errorTranslationKey(chooserError));
        } else if (chooserLoading) {
            status = Component.m_237115_("screen.solvezo.workbench.chooser.loading");
        } else {
            status = Component.m_237115_("screen.solvezo.workbench.chooser.state."
                    + chooserState.name().toLowerCase(Locale.ROOT));
            if (chooserTruncated) {
                status = status.m_6881_().m_7220_(Component.m_237113_(" | "))
                        .m_7220_(Component.m_237115_("screen.solvezo.workbench.chooser.truncated"));
            }
            status = status.m_6881_().m_7220_(Component.m_237113_(" | "))
                    .m_7220_(Component.m_237110_("screen.solvezo.workbench.chooser.page",
                            chooserPageIndex + 1, chooserPageCount, chooserTotalEntries));
        }
        graphics.m_280614_(this.f_96547_, this.fit(status, this.f_97726_ - 16), 8, 82,
                chooserError == null ? 0xCFCFCF : 0xFF7777, false);
        // No entries are drawn while loading or after an error, and the click handler also ignores
        // the grid then.
        if (chooserLoading || chooserError != null) {
            return;
        }
        if (chooserEntries.isEmpty()) {
            graphics.m_280614_(this.f_96547_,
                    Component.m_237115_("screen.solvezo.workbench.chooser.empty"),
                    12, 96, 0xAFAFAF, false);
            return;
        }
        int y = 96;
        for (int index = 0; index < chooserEntries.size() && index < 8; index++) {
            AdminChooserEntryDto entry = chooserEntries.get(index);
            if (index == chooserSelectedIndex) {
                graphics.m_280509_(8, y - 1, this.f_97726_ - 8, y + 9, 0x604A6A8A);
            }
            Component line;
            // Folder entries show how many definitions use them; destination entries show the
            // display name and a status label.
            if (chooserKind == AdminChooserKind.DIMENSION_SOURCE_FOLDER) {
                line = Component.m_237113_(entry.value());
                if (entry.referenceCount() > 0) {
                    line = line.m_6881_().m_7220_(Component.m_237113_(" | "))
                            .m_7220_(Component.m_237110_(
                                    "screen.solvezo.workbench.chooser.used_by",
                                    entry.referenceCount()));
                }
            } else {
                line = Component.m_237113_(entry.value());
                if (!entry.displayName().isBlank()) {
                    line = line.m_6881_().m_7220_(Component.m_237113_(" | " + entry.displayName()));
                }
                line = line.m_6881_().m_7220_(Component.m_237113_(" | "))
                        .m_7220_(chooserEntryStatusText(entry.status()));
            }
            graphics.m_280614_(this.f_96547_, this.fit(line, this.f_97726_ - 24), 12, y, 0xE8E8E8, false);
            y += 11;
        }
    }
    /**
     * World folder and overworld statuses have their own keys; every other status reuses the
     * dimension status keys.
     */
    private static Component chooserEntryStatusText(AdminChooserEntryStatus status) {
        return switch (status) {
            case WORLD_FOLDER -> Component.m_237115_("screen.solvezo.workbench.chooser.status.world_folder");
            case OVERWORLD -> Component.m_237115_("screen.solvezo.workbench.chooser.status.overworld");
            case READY, DISABLED, MISSING_FOLDER, MISSING_LEVEL_DAT, INVALID_PATH, IO_ERROR, UNKNOWN ->
                    Component.m_237115_("screen.solvezo.workbench.dimension_status."
                            + status.name().toLowerCase(Locale.ROOT));
        };
    }
    /**
     * Draws the labels, counters and lists of the current gate page, plus the confirmation overlay
     * when one is pending.
     */
    private void renderGateEditor(GuiGraphics graphics) {
        graphics.m_280614_(this.f_96547_,
                this.fit(Component.m_237115_(gateEditorPageTitleKey()), Math.max(80, this.f_97726_ - 230)), 76, 49,
                TEXT_PRIMARY, false);
        switch (this.gateEditorPage) {
            case GENERAL -> {
                drawEditorLabel(graphics, 95, "screen.solvezo.workbench.detail.id");
                drawEditorLabel(graphics, 117, "screen.solvezo.workbench.detail.display_name");
                drawEditorLabel(graphics, 139, "screen.solvezo.workbench.detail.enabled");
            }
            case FRAME -> {
                drawEditorLabel(graphics, 75, "screen.solvezo.workbench.gate_editor.frame_block");
                drawEditorLabel(graphics, 97, "screen.solvezo.workbench.gate_editor.corner_block");
                drawEditorLabel(graphics, 123, "screen.solvezo.workbench.gate_editor.width_range");
                drawEditorLabel(graphics, 151, "screen.solvezo.workbench.gate_editor.height_range");
            }
            case DESTINATION -> {
                drawEditorLabel(graphics, 75, "screen.solvezo.workbench.gate_editor.selection_mode");
                drawEditorLabel(graphics, 99, "screen.solvezo.workbench.gate_editor.destination");
                graphics.m_280614_(this.f_96547_,
                        Component.m_237110_("screen.solvezo.workbench.gate_editor.destination_count",
                                this.gateDestinations.size(), 128),
                        LEFT_MARGIN, 143, TEXT_SECONDARY, false);
                // Four destination rows from y 155, matching the 155..195 band in the mouse
                // handler and the destination branch of ensureGateSelectionVisible.
                renderGateStringRows(graphics, this.gateDestinations, this.gateListOffset, this.gateSelectedIndex,
                        155, 4);
            }
            case ACTIVATION -> {
                drawEditorLabel(graphics, 75, "screen.solvezo.workbench.gate_editor.igniter");
                graphics.m_280614_(this.f_96547_,
                        Component.m_237110_("screen.solvezo.workbench.gate_editor.igniter_count",
                                this.gateIgniters.size(), 16),
                        LEFT_MARGIN, 111, TEXT_SECONDARY, false);
                // Three igniter rows from y 116, matching the 116..146 click band and the igniter
                // branch of ensureGateSelectionVisible.
                renderGateStringRows(graphics, this.gateIgniters, this.gateListOffset, this.gateSelectedIndex, 116, 3);
                drawEditorLabel(graphics, 159, "screen.solvezo.workbench.gate_editor.permanent");
                if (!this.gatePermanent) {
                    drawEditorLabel(graphics, 181, "screen.solvezo.workbench.gate_editor.open_time");
                }
                drawEditorLabel(graphics, 203, "screen.solvezo.workbench.gate_editor.cooldown");
            }
            case COSTS -> {
                drawEditorLabel(graphics, 75, "screen.solvezo.workbench.gate_editor.cost_type_mode");
                if ("ITEM".equals(this.gateCostType)) {
                    drawEditorLabel(graphics, 97, "screen.solvezo.workbench.gate_editor.cost_item");
                }
                drawEditorLabel(graphics, 121, "FIXED".equals(this.gateCostMode)
                        ? "screen.solvezo.workbench.gate_editor.cost_amount"
                        : "screen.solvezo.workbench.gate_editor.cost_range");
                graphics.m_280614_(this.f_96547_,
                        Component.m_237110_("screen.solvezo.workbench.gate_editor.cost_count",
                                this.gateCosts.size(), 24),
                        LEFT_MARGIN, 151, TEXT_SECONDARY, false);
                renderGateCostRows(graphics);
            }
        }
        // The overlay covers the page's list area while the server waits for confirmation and
        // reports how many active gates are affected.
        if (this.gateConfirmationPending) {
            graphics.m_280509_(10, 154, this.f_97726_ - 10, 203, 0xE0483020);
            graphics.m_280614_(this.f_96547_, this.fit(Component.m_237110_(
                    "screen.solvezo.workbench.gate_editor.confirmation_detail", this.gateActiveCount),
                    this.f_97726_ - 32), 16, 158, TEXT_WARNING, false);
        }
    }
    /**
     * Draws the rows offset..offset + visibleRows - 1 with 1-based numbers and highlights the
     * selected row.
     */
    private void renderGateStringRows(GuiGraphics graphics, List<String> values, int offset, int selected,
                                      int startY, int visibleRows) {
        int end = Math.min(values.size(), offset + visibleRows);
        int y = startY;
        for (int i = offset; i < end; i++) {
            if (i == selected) {
                graphics.m_280509_(12, y - 1, this.f_97726_ - 12, y + 9, 0x604A6A8A);
            }
            Component line = Component.m_237113_((i + 1) + ". " + values.get(i));
            graphics.m_280614_(this.f_96547_, this.fit(line, this.f_97726_ - 30), 16, y, TEXT_PRIMARY, false);
            y += 10;
        }
    }
    /**
     * Shows each cost row compactly, such as "1. ITEM minecraft:air / FIXED 0" or "2. HEALTH /
     * RANGE 1-5".
     */
    private void renderGateCostRows(GuiGraphics graphics) {
        int end = Math.min(this.gateCosts.size(), this.gateCostListOffset + 3);
        int y = 162;
        for (int i = this.gateCostListOffset; i < end; i++) {
            GateCostEditableDto row = this.gateCosts.get(i);
            if (i == this.gateSelectedCostIndex) {
                graphics.m_280509_(12, y - 1, this.f_97726_ - 12, y + 9, 0x604A6A8A);
            }
            String itemPart = "ITEM".equals(row.type()) ? " " + row.item() : "";
            String amountPart = "RANGE".equals(row.amountMode())
                    ? " " + row.min() + "-" + row.max()
                    : " " + row.amount();
            Component line = Component.m_237113_((i + 1) + ". " + row.type() + itemPart + " / "
                    + row.amountMode() + amountPart);
            graphics.m_280614_(this.f_96547_, this.fit(line, this.f_97726_ - 30), 16, y, TEXT_PRIMARY, false);
            y += 10;
        }
    }
    /**
     * Shows a single status line, chosen by priority. Confirmation and source-state messages stop
     * early, then stale, recovery, validation, result, saving and the active-gate warning follow
     * in that order.
     */
    private void renderEditorStatus(GuiGraphics graphics) {
        int statusY = 205;
        if (isGateEditorMode()) {
            if (this.gateConfirmationPending) {
                graphics.m_280614_(this.f_96547_, this.fit(
                                Component.m_237115_("screen.solvezo.workbench.gate_editor.confirmation"),
                                this.f_97726_ - 24), LEFT_MARGIN, statusY, TEXT_WARNING,
                        false);
                return;
            }
            if (this.gateEditorState == AdminGateEditorState.SOURCE_LIMIT_EXCEEDED) {
                graphics.m_280614_(this.f_96547_, this.fit(Component.m_237110_(
                                "screen.solvezo.workbench.gate_editor.source_limit",
                                this.gateSourceDestinationCount, this.gateSourceIgniterCount,
                                this.gateSourceCostCount, this.gateSourceMaxResourceLength), this.f_97726_ - 24),
                        LEFT_MARGIN, statusY, TEXT_WARNING, false);
                return;
            }
            if (this.gateEditorState == AdminGateEditorState.SOURCE_INVALID) {
                graphics.m_280614_(this.f_96547_, this.fit(
                                Component.m_237115_("screen.solvezo.workbench.gate_editor.source_invalid"),
                                this.f_97726_ - 24), LEFT_MARGIN, statusY, TEXT_DANGER,
                        false);
                return;
            }
            if (this.gateEditorState == AdminGateEditorState.LEGACY_COMPATIBILITY) {
                graphics.m_280614_(this.f_96547_, this.fit(Component.m_237115_(
                                "screen.solvezo.workbench.gate_editor.legacy_read_only"),
                        this.f_97726_ - 24), LEFT_MARGIN, statusY, TEXT_WARNING, false);
                return;
            }
            // A pending activation on an existing gate is reported here, and the same condition
            // locks the gate inputs.
            if (this.gatePendingActivation && this.editorOperation == AdminMutationOperation.UPDATE) {
                graphics.m_280614_(this.f_96547_, this.fit(Component.m_237115_(
                                "screen.solvezo.workbench.gate_editor.pending_conflict"),
                        this.f_97726_ - 24), LEFT_MARGIN, statusY, TEXT_DANGER, false);
                return;
            }
        } else if (isPolicyPage() && this.policyLoading) {
            graphics.m_280614_(this.f_96547_, this.fit(Component.m_237115_(
                            "screen.solvezo.workbench.editor.policy_loading"), this.f_97726_ - 24),
                    LEFT_MARGIN, statusY, 0xD0D0D0, false);
            return;
        } else if (isPolicyPage() && this.policyConfirmationPending) {
            graphics.m_280614_(this.f_96547_, this.fit(Component.m_237115_(
                            "screen.solvezo.workbench.editor.policy_confirmation"),
                    this.f_97726_ - 24), LEFT_MARGIN, statusY, TEXT_WARNING, false);
            return;
        } else if (isPolicyPage()
                && this.policyEditorState == AdminPolicyEditorState.SOURCE_LIMIT_EXCEEDED) {
            graphics.m_280614_(this.f_96547_,
                    this.fit(Component.m_237110_(
                                    "screen.solvezo.workbench.editor.policy_source_limit",
                                    this.policySourceEntryCount), this.f_97726_ - 24),
                    LEFT_MARGIN, statusY, TEXT_WARNING, false);
            return;
        } else if (isPolicyPage()
                && this.policyEditorState == AdminPolicyEditorState.SOURCE_INVALID) {
            graphics.m_280614_(this.f_96547_,
                    this.fit(Component.m_237115_(
                                    "screen.solvezo.workbench.editor.policy_source_invalid"),
                            this.f_97726_ - 24),
                    LEFT_MARGIN, statusY, TEXT_DANGER, false);
            return;
        }
        if (this.editorStale) {
            graphics.m_280614_(this.f_96547_, this.fit(Component.m_237115_(
                            "screen.solvezo.workbench.editor.stale"), this.f_97726_ - 24),
                    LEFT_MARGIN, statusY, TEXT_WARNING, false);
        } else if (this.editorRecoveryForced
                || this.editorMutationState == AdminMutationState.RECOVERY_REQUIRED) {
            graphics.m_280614_(this.f_96547_, this.fit(Component.m_237115_(
                            "screen.solvezo.workbench.recovery_read_only"), this.f_97726_ - 24),
                    LEFT_MARGIN, statusY, 0xFF9A6B, false);
        } else if (!this.validationIssues.isEmpty()) {
            AdminValidationIssue issue = this.validationIssues.get(0);
            // Only the first issue is shown. Its field and code keys may use gate-specific
            // variants, chosen by the helper methods.
            graphics.m_280614_(this.f_96547_,
                    this.fit(Component.m_237110_("screen.solvezo.workbench.validation.issue",
                            Component.m_237115_(validationFieldKey(issue.field())),
                            Component.m_237115_(editorValidationCodeKey(issue.code()))), this.f_97726_ - 24),
                    LEFT_MARGIN, statusY, TEXT_DANGER, false);
        } else if (this.lastMutationCode != null) {
            graphics.m_280614_(this.f_96547_,
                    this.fit(Component.m_237115_(editorMutationResultKey(this.lastMutationCode)),
                            this.f_97726_ - 24), LEFT_MARGIN, statusY, TEXT_DANGER, false);
        } else if (this.mutationInFlight) {
            graphics.m_280614_(this.f_96547_,
                    Component.m_237115_("screen.solvezo.workbench.editor.saving"),
                    LEFT_MARGIN, statusY, 0xD0D0D0, false);
        } else if (isGateEditorMode() && this.gateActiveCount > 0
                && this.editorOperation == AdminMutationOperation.UPDATE) {
            graphics.m_280614_(this.f_96547_, this.fit(Component.m_237110_(
                            "screen.solvezo.workbench.gate_editor.active_warning",
                            this.gateActiveCount), this.f_97726_ - 24), LEFT_MARGIN, statusY, TEXT_WARNING,
                    false);
        }
    }
    /**
     * Draws the policy labels and the entry count. The list appears only for an editable, loaded
     * policy, and the confirmation overlay replaces it while pending.
     */
    private void renderPolicyEditor(GuiGraphics graphics) {
        drawEditorLabel(graphics, 75, "screen.solvezo.workbench.editor.policy_direction");
        drawEditorLabel(graphics, 97, "screen.solvezo.workbench.editor.policy_mode");
        drawEditorLabel(graphics, 119, "screen.solvezo.workbench.editor.policy_entry");
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_("screen.solvezo.workbench.editor.policy_count",
                        this.policyEditorState == AdminPolicyEditorState.EDITABLE
                                ? this.policyEntries.size() : this.policySourceEntryCount,
                        128),
                LEFT_MARGIN, 143, TEXT_SECONDARY, false);
        if (this.policyConfirmationPending) {
            graphics.m_280509_(10, 156, this.f_97726_ - 10, 202, 0xE0483020);
            graphics.m_280614_(this.f_96547_,
                    this.fit(Component.m_237115_(
                                    "screen.solvezo.workbench.editor.policy_confirmation_detail"),
                            this.f_97726_ - 32), 16, 160, TEXT_WARNING, false);
            return;
        }
        if (this.policyEditorState != AdminPolicyEditorState.EDITABLE || this.policyLoading) {
            return;
        }
        int end = Math.min(this.policyEntries.size(), this.policyListOffset + 4);
        int y = 158;
        for (int i = this.policyListOffset; i < end; i++) {
            if (i == this.policySelectedIndex) {
                graphics.m_280509_(12, y - 1, this.f_97726_ - 12, y + 9, 0x604A6A8A);
            }
            Component prefix = Component.m_237113_((i + 1) + ". ");
            Component value = Component.m_237113_(this.policyEntries.get(i));
            graphics.m_280614_(this.f_96547_,
                    this.fit(prefix.m_6881_().m_7220_(value), this.f_97726_ - 30),
                    16, y, TEXT_PRIMARY, false);
            y += 10;
        }
        // For longer lists, a range marker is shown: offset 3 with 10 entries reads "4-7/10".
        if (this.policyEntries.size() > 4) {
            graphics.m_280614_(this.f_96547_,
                    Component.m_237113_((this.policyListOffset + 1) + "-" + end + "/"
                            + this.policyEntries.size()), this.f_97726_ - 66, 143, TEXT_SECONDARY,
                    false);
        }
        if (this.policyDirty()) {
            graphics.m_280614_(this.f_96547_,
                    this.fit(Component.m_237115_(
                                    "screen.solvezo.workbench.editor.policy_unsaved"),
                            this.f_97726_ - 24),
                    LEFT_MARGIN, 198, TEXT_WARNING, false);
        }
    }
    private String editorPageTitleKey() {
        return "screen.solvezo.workbench.editor.page."
                + this.editorPage.name().toLowerCase(Locale.ROOT);
    }
    private String gateEditorPageTitleKey() {
        return "screen.solvezo.workbench.gate_editor.page."
                + this.gateEditorPage.name().toLowerCase(Locale.ROOT);
    }
    /**
     * An unparsable reset delay parses as -1, which never equals a loaded value, so it counts as
     * changed.
     */
    private boolean runtimeFieldsDirty() {
        return this.editorKeepLoaded != this.initialKeepLoaded
                || this.editorResetOnEmpty != this.initialResetOnEmpty
                || parseNonNegativeInt(this.resetDelayBox == null ? "" : this.resetDelayBox.m_94155_(), -1)
                != this.initialResetDelaySeconds;
    }
    private void drawEditorLabel(GuiGraphics graphics, int y, String key) {
        graphics.m_280614_(this.f_96547_, Component.m_237115_(key), LEFT_MARGIN, y, TEXT_SECONDARY,
                false);
    }
    /**
     * Highlights the row under the mouse using the mouse position saved by the render pass,
     * converted to panel coordinates.
     */
    private void renderDimensionRows(GuiGraphics graphics, List<DimensionSummaryDto> rows, int startY) {
        int localMouseX = this.renderMouseX - this.f_97735_;
        int localMouseY = this.renderMouseY - this.f_97736_;
        int y = startY;
        for (DimensionSummaryDto row : rows) {
            if (isRowHovered(localMouseX, localMouseY, y)) {
                graphics.m_280509_(9, y - 1, this.f_97726_ - 9, y + 8, 0x503F5F7F);
            }
            Component line = Component.m_237110_(
                    "screen.solvezo.workbench.dimension_list_row",
                    primaryLabel(row.displayName(), row.id()), stateText(row.enabled()),
                    statusText(row.status()), row.rarity());
            graphics.m_280614_(this.f_96547_, this.fit(line, this.f_97726_ - 24),
                    LEFT_MARGIN, y, TEXT_PRIMARY, false);
            y += ROW_HEIGHT;
        }
    }

    private void renderGateRows(GuiGraphics graphics, List<GateSummaryDto> rows, int startY) {
        int localMouseX = this.renderMouseX - this.f_97735_;
        int localMouseY = this.renderMouseY - this.f_97736_;
        int y = startY;
        for (GateSummaryDto row : rows) {
            if (isRowHovered(localMouseX, localMouseY, y)) {
                graphics.m_280509_(9, y - 1, this.f_97726_ - 9, y + 8, 0x503F5F7F);
            }
            Component line = Component.m_237110_("screen.solvezo.workbench.gate_list_row",
                    primaryLabel(row.displayName(), row.id()), stateText(row.enabled()), row.selectionMode(),
                    row.destinationCount());
            graphics.m_280614_(this.f_96547_, this.fit(line, this.f_97726_ - 24),
                    LEFT_MARGIN, y, TEXT_PRIMARY, false);
            y += ROW_HEIGHT;
        }
    }

    /**
     * Draws the fields of the selected dimension or gate, one per 13-pixel row. Values that are
     * cut short register tooltip regions through drawDetailField.
     */
    private void renderDetail(GuiGraphics graphics) {
        if (selectedDimension != null) {
            DimensionSummaryDto row = selectedDimension;
            int i = 0;
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.display_name", displayNameValue(row.displayName()));
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.id", Component.m_237113_(row.id()));
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.folder", Component.m_237113_(row.folder()));
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.enabled", stateText(row.enabled()));
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.catalog_status", statusText(row.status()));
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.rarity", Component.m_237113_(row.rarity()));
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.reset_on_empty", stateText(row.resetOnEmpty()));
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.reset_delay", Component.m_237110_("screen.solvezo.workbench.seconds", row.resetDelaySeconds()));
            drawDetailField(graphics, i, "screen.solvezo.workbench.detail.keep_loaded", stateText(row.keepLoaded()));
            return;
        }
        if (selectedGate != null) {
            GateSummaryDto row = selectedGate;
            int i = 0;
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.display_name", displayNameValue(row.displayName()));
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.id", Component.m_237113_(row.id()));
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.enabled", stateText(row.enabled()));
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.frame_block", Component.m_237113_(row.frameBlock()));
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.corner_block", Component.m_237113_(row.cornerBlock()));
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.selection_mode", Component.m_237113_(row.selectionMode()));
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.destination_count", Component.m_237113_(Integer.toString(row.destinationCount())));
            // A permanent gate (-1) arrives as 0: the page snapshot clamps negative counts to 0
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.open_time", row.openTimeSeconds() <= 0 ? Component.m_237115_("screen.solvezo.workbench.gate_editor.permanent_value") : Component.m_237110_("screen.solvezo.workbench.seconds", row.openTimeSeconds()));
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.reopen_cooldown", Component.m_237110_("screen.solvezo.workbench.seconds", row.reopenCooldownSeconds()));
            drawDetailField(graphics, i, "screen.solvezo.workbench.detail.cost_rule_count", Component.m_237113_(Integer.toString(row.costRuleCount())));
        }
    }

    /**
     * Shows the target, the fact that physical files are kept, cascade or deferral notes, and as
     * many blocker facts as fit above y 176. The full list goes into a tooltip.
     */
    private void renderDeleteConfirmation(GuiGraphics graphics) {
        int x = 12;
        int maxWidth = Math.max(24, f_97726_ - 24);
        int y = 78;
        int factsMaxY = 176;
        graphics.m_280614_(f_96547_, fit(Component.m_237110_("screen.solvezo.workbench.delete.confirm_target", deleteTargetId), maxWidth), x, y, 16777215, false);
        y += 14;
        graphics.m_280614_(f_96547_, fit(Component.m_237115_("screen.solvezo.workbench.delete.physical_retained"), maxWidth), x, y, 7864183, false);
        y += 14;
        boolean hasCascade = false;
        boolean hasDeferred = false;
        // References from gate lists mean a cascade, while a live level or an active gate source
        // means the deletion is deferred.
        for (AdminDeleteBlockerDto blocker : deleteBlockers) {
            hasCascade |= blocker.code() == AdminDeleteBlockerCode.GATE_LIST_REFERENCE;
            hasDeferred |= blocker.code() == AdminDeleteBlockerCode.LIVE_LEVEL
                    || blocker.code() == AdminDeleteBlockerCode.ACTIVE_GATE_SOURCE;
        }
        if (hasCascade) {
            graphics.m_280614_(f_96547_, fit(Component.m_237115_("screen.solvezo.workbench.delete.confirm_cascade"), maxWidth), x, y, 16766044, false);
            y += 12;
        } else {
            graphics.m_280614_(f_96547_, fit(Component.m_237115_("screen.solvezo.workbench.delete.definition_only"), maxWidth), x, y, 16766044, false);
            y += 12;
        }
        if (hasDeferred) {
            List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237115_("screen.solvezo.workbench.delete.confirm_deferred"), maxWidth);
            for (FormattedCharSequence line : lines) {
                if (y > factsMaxY) {
                    break;
                }
                graphics.m_280649_(f_96547_, line, x, y, 16766044, false);
                y += 10;
            }
        }
        boolean overflow = false;
        int shown = 0;
        for (AdminDeleteBlockerDto blocker : deleteBlockers) {
            Component fact = deleteConfirmationFact(blocker);
            List<FormattedCharSequence> lines = f_96547_.m_92923_(fact, maxWidth);
            // A fact is drawn only if its last line still starts at or above 176: at y 170, two
            // lines need 170 + 20 - 10 = 180 and overflow.
            if (y + lines.size() * 10 - 10 > factsMaxY) {
                overflow = true;
                break;
            }
            for (FormattedCharSequence line : lines) {
                graphics.m_280649_(f_96547_, line, x, y, 15263976, false);
                y += 10;
            }
            shown++;
        }
        if (shown < deleteBlockers.size()) {
            overflow = true;
        }
        graphics.m_280614_(f_96547_, fit(Component.m_237115_("screen.solvezo.workbench.delete.recheck"), maxWidth), x, 184, 11513775, false);
        if (deleteInFlight) {
            graphics.m_280614_(f_96547_, Component.m_237115_("screen.solvezo.workbench.delete.processing"), x, 198, 13684944, false);
        } else {
            // The time to live arrives in ticks; dividing by 20 gives whole seconds, so 600 ticks
            // shows 30.
            graphics.m_280614_(f_96547_, Component.m_237110_("screen.solvezo.workbench.delete.token_ttl", deleteConfirmationExpiresInTicks / 20), x, 198, 11513775, false);
        }
        if (overflow || !deleteBlockers.isEmpty()) {
            List<Component> tooltipLines = new ArrayList<>();
            if (hasCascade) {
                tooltipLines.add(Component.m_237115_("screen.solvezo.workbench.delete.confirm_cascade"));
            }
            if (hasDeferred) {
                tooltipLines.add(Component.m_237115_("screen.solvezo.workbench.delete.confirm_deferred"));
            }
            for (AdminDeleteBlockerDto blocker : deleteBlockers) {
                tooltipLines.add(deleteConfirmationFact(blocker));
            }
            deleteResultTooltipLines = List.copyOf(tooltipLines);
            deleteResultTooltipRegion = new TooltipRegion(
                    f_97735_ + 9,
                    f_97736_ + 78 - 4,
                    f_97735_ + f_97726_ - 9,
                    f_97736_ + 210 + 3,
                    deleteTargetId);
        }
    }

    /**
     * Blocker codes with confirmation-specific wording get their own keys; any other code uses the
     * generic blocker key.
     */
    private static Component deleteConfirmationFact(AdminDeleteBlockerDto blocker) {
        if (blocker.code() == AdminDeleteBlockerCode.GATE_LIST_REFERENCE) {
            return Component.m_237110_("screen.solvezo.workbench.delete.confirm_gate",
                    blocker.relatedId(), blocker.count());
        }
        if (blocker.code() == AdminDeleteBlockerCode.LIVE_LEVEL) {
            return Component.m_237110_("screen.solvezo.workbench.delete.confirm_live",
                    blocker.relatedId(), blocker.count());
        }
        if (blocker.code() == AdminDeleteBlockerCode.ACTIVE_GATE_SOURCE) {
            return Component.m_237110_("screen.solvezo.workbench.delete.confirm_source_gate",
                    blocker.relatedId(), blocker.count());
        }
        return Component.m_237110_(deleteBlockerTranslationKey(blocker),
                blocker.relatedId(), blocker.count());
    }

    /**
     * Draws the failure head and as many blockers as fit, with a "more" line when some are left
     * out. When anything is cut, the full text goes into a tooltip.
     */
    private void renderDeleteResultPanel(GuiGraphics graphics) {
        if (lastDeleteCode == null) {
            return;
        }
        int x = 12;
        int maxWidth = Math.max(24, f_97726_ - 24);
        int y = 78;
        // Last line start is the panel bottom minus one font line, so the final line ends by y
        // 210.
        int maxLineY = 210 - f_96547_.f_92713_;
        graphics.m_280509_(9, 74, f_97726_ - 9, 213, 0xD0301818);
        Component head = Component.m_237115_(deleteResultTranslationKey(lastDeleteCode));
        List<FormattedCharSequence> headLines = f_96547_.m_92923_(head, maxWidth);
        boolean overflow = false;
        for (FormattedCharSequence line : headLines) {
            if (y > maxLineY) {
                overflow = true;
                break;
            }
            graphics.m_280649_(f_96547_, line, x, y, 0xFF9A6B, false);
            y += 10;
        }
        if (y <= maxLineY && !deleteBlockers.isEmpty()) {
            y += 2;
        }
        int shownBlockers = 0;
        for (int i = 0; i < deleteBlockers.size(); i++) {
            AdminDeleteBlockerDto blocker = deleteBlockers.get(i);
            Component blockerText = Component.m_237110_(deleteBlockerTranslationKey(blocker), blocker.relatedId(), blocker.count());
            List<FormattedCharSequence> lines = f_96547_.m_92923_(blockerText, maxWidth);
            boolean moreAfter = i + 1 < deleteBlockers.size() || deleteBlockersTruncated;
            int requiredHeight = lines.size() * 10;
            // Leave room for the "more blockers" line when further entries follow
            int reserveHeight = moreAfter ? 10 : 0;
            // When more blockers follow, 10 extra pixels stay free for the "more" line.
            if (y + requiredHeight - 10 > maxLineY || y + requiredHeight + reserveHeight - 10 > maxLineY) {
                overflow = true;
                break;
            }
            for (FormattedCharSequence line : lines) {
                graphics.m_280649_(f_96547_, line, x, y, 15263976, false);
                y += 10;
            }
            shownBlockers++;
        }
        boolean blockersOmitted = deleteBlockersTruncated || shownBlockers < deleteBlockers.size();
        if (blockersOmitted) {
            // The count is at least 1, so a truncated list whose entries were all shown still
            // reads as one more.
            Component more = Component.m_237110_("screen.solvezo.workbench.delete.more_blockers",
                    Math.max(1, deleteBlockers.size() - shownBlockers));
            if (y <= maxLineY) {
                graphics.m_280614_(f_96547_, fit(more, maxWidth), x, y, 11513775, false);
            } else {
                overflow = true;
            }
        }
        if (overflow || blockersOmitted) {
            List<Component> tooltipLines = new ArrayList<>();
            tooltipLines.add(head);
            for (AdminDeleteBlockerDto blocker : deleteBlockers) {
                tooltipLines.add(Component.m_237110_(deleteBlockerTranslationKey(blocker), blocker.relatedId(), blocker.count()));
            }
            if (deleteBlockersTruncated) {
                tooltipLines.add(Component.m_237110_("screen.solvezo.workbench.delete.more_blockers", 1));
            }
            deleteResultTooltipLines = List.copyOf(tooltipLines);
            deleteResultTooltipRegion = new TooltipRegion(
                    f_97735_ + 9,
                    f_97736_ + 78 - 4,
                    f_97735_ + f_97726_ - 9,
                    f_97736_ + 210 + 3,
                    head.getString());
        }
    }

    private static String deleteResultTranslationKey(AdminDefinitionDeleteResultCode code) {
        return "screen.solvezo.workbench.delete.result." + code.name().toLowerCase(Locale.ROOT);
    }

    private static String deleteBlockerTranslationKey(AdminDeleteBlockerDto blocker) {
        return "screen.solvezo.workbench.delete.blocker." + blocker.code().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Draws a label and value at y 69 + index × 13; index 8 lands at y 173. With f_97726_ 316,
     * values get 202 pixels before being cut short.
     */
    private void drawDetailField(GuiGraphics graphics, int index, String labelKey, Component value) {
        int y = 69 + index * 13;
        graphics.m_280614_(f_96547_, Component.m_237115_(labelKey), 12, y, 11513775, false);
        int maxValueWidth = Math.max(24, f_97726_ - 102 - 12);
        boolean clipped = f_96547_.m_92852_(value) > maxValueWidth;
        Component shown = clipped ? fit(value, maxValueWidth) : value;
        graphics.m_280614_(f_96547_, shown, 102, y, 15263976, false);
        if (clipped) {
            detailTooltipRegions.add(new TooltipRegion(
                    f_97735_ + 102,
                    f_97736_ + y - 1,
                    f_97735_ + 102 + maxValueWidth,
                    f_97736_ + y + 9,
                    value.getString()));
        }
    }

    /**
     * Rows cover y - 1 up to y + 8, exclusive, 9 pixels in all, so with a 9-pixel step each mouse
     * position matches only one row.
     */
    private boolean isRowHovered(int localMouseX, int localMouseY, int rowY) {
        return localMouseX >= 9
                && localMouseX < f_97726_ - 9
                && localMouseY >= rowY - 1
                && localMouseY < rowY + 8;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 256 is Escape, 258 is Tab
        if (mode == ViewMode.DELETE_CONFIRMATION && keyCode == 256) {
            // Escape during a delete confirmation steps back to the detail view instead of closing
            // the screen.
            cancelDefinitionDelete();
            return true;
        }
        if (chooserOpen && keyCode == 256) {
            closeChooser();
            return true;
        }
        // A focused, editable box takes every other key, so letters typed into it are never
        // treated as screen shortcuts.
        EditBox focused = focusedEditableBox();
        if (focused != null) {
            if (keyCode == 256 || keyCode == 258) {
                return super.m_7933_(keyCode, scanCode, modifiers);
            }
            focused.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        // Swallow the inventory key so it does not close the screen in editor or common mode
        if (((isEditorMode() || commonMode) && f_96541_ != null
                && f_96541_.f_91066_.f_92092_.isActiveAndMatches(InputConstants.m_84827_(keyCode, scanCode)))) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters go straight to a focused, editable box in editor or common mode.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        EditBox focused = focusedEditableBox();
        if (focused != null) {
            focused.m_5534_(codePoint, modifiers);
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Returns the focused box only in an editor or in common mode, with the chooser closed, and
     * only if that box is visible and active.
     */
    private EditBox focusedEditableBox() {
        if (!(isEditorMode() || commonMode) || chooserOpen) {
            return null;
        }
        if (m_7222_() instanceof EditBox box && box.f_93624_ && box.f_93623_) {
            return box;
        }
        return null;
    }

    /**
     * Left clicks select rows in the chooser, the gate lists, the policy list or the browser list,
     * in that order of precedence. Clicks that hit no row fall through to the widgets.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && chooserOpen && !chooserLoading && chooserError == null) {
            int localX = (int) mouseX - f_97735_;
            int localY = (int) mouseY - f_97736_;
            if (localX >= 8 && localX < f_97726_ - 8 && localY >= 96 && localY < 184) {
                // Row index is (y - 96) / 11, so y 130 selects row 3. The index counts from the
                // start of the current chooser page.
                int index = (localY - 96) / 11;
                if (index >= 0 && index < this.chooserEntries.size()) {
                    this.chooserSelectedIndex = index;
                    updateButtons();
                    return true;
                }
            }
        }
        if (button == 0 && isGateEditorMode() && !this.gateConfirmationPending && !this.chooserOpen) {
            int localX = (int) mouseX - f_97735_;
            int localY = (int) mouseY - f_97736_;
            if (localX >= 12 && localX < f_97726_ - 12) {
                if (this.gateEditorPage == GateEditorPage.DESTINATION && localY >= 155 && localY < 195) {
                    // The list offset is added, so with offset 2 a click in the first visible row
                    // selects destination 2.
                    int index = this.gateListOffset + (localY - 155) / 10;
                    if (index >= 0 && index < this.gateDestinations.size()) {
                        this.gateSelectedIndex = index;
                        updateButtons();
                        return true;
                    }
                } else if (this.gateEditorPage == GateEditorPage.ACTIVATION && localY >= 116 && localY < 146) {
                    int index = this.gateListOffset + (localY - 116) / 10;
                    if (index >= 0 && index < this.gateIgniters.size()) {
                        this.gateSelectedIndex = index;
                        updateButtons();
                        return true;
                    }
                } else if (this.gateEditorPage == GateEditorPage.COSTS && localY >= 162 && localY < 192) {
                    int index = this.gateCostListOffset + (localY - 162) / 10;
                    if (index >= 0 && index < this.gateCosts.size()) {
                        this.gateSelectedCostIndex = index;
                        // Selecting a cost row also loads it into the draft widgets for Apply.
                        loadGateCostDraft(index);
                        return true;
                    }
                }
            }
        }
        if (button == 0 && isPolicyPage() && this.policyEditorState == AdminPolicyEditorState.EDITABLE
                && !this.policyLoading && !this.policyConfirmationPending) {
            int localX = (int) mouseX - f_97735_;
            int localY = (int) mouseY - f_97736_;
            if (localX >= 12 && localX < f_97726_ - 12 && localY >= 158 && localY < 198) {
                int relative = (localY - 158) / 10;
                int index = this.policyListOffset + relative;
                if (index >= 0 && index < this.policyEntries.size()) {
                    this.policySelectedIndex = index;
                    updateButtons();
                    return true;
                }
            }
        }
        // Browser clicks walk the rows with the same 9-pixel step as the render pass and open the
        // first row hovered.
        if (button == 0 && !commonMode && !fatal && !loading && error == null && snapshot != null && mode == ViewMode.LIST) {
            int localX = (int) mouseX - f_97735_;
            int localY = (int) mouseY - f_97736_;
            int y = 69;
            if (section == AdminSection.DIMENSIONS) {
                for (DimensionSummaryDto row : snapshot.dimensions()) {
                    if (isRowHovered(localX, localY, y)) {
                        selectedDimension = row;
                        selectedGate = null;
                        mode = ViewMode.DETAIL;
                        updateButtons();
                        return true;
                    }
                    y += 9;
                }
            } else {
                for (GateSummaryDto row : snapshot.gates()) {
                    if (isRowHovered(localX, localY, y)) {
                        selectedGate = row;
                        selectedDimension = null;
                        mode = ViewMode.DETAIL;
                        updateButtons();
                        return true;
                    }
                    y += 9;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Scrolls the gate lists or the policy list by one row per wheel event, only when the list has
     * more rows than fit. Scrolling down (delta < 0) raises the offset.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (delta != 0 && isGateEditorMode()) {
            if (this.gateEditorPage == GateEditorPage.DESTINATION && this.gateDestinations.size() > 4) {
                int maxOffset = Math.max(0, this.gateDestinations.size() - 4);
                this.gateListOffset = Math.max(0, Math.min(maxOffset, this.gateListOffset + (delta < 0 ? 1 : -1)));
                return true;
            }
            if (this.gateEditorPage == GateEditorPage.ACTIVATION && this.gateIgniters.size() > 3) {
                int maxOffset = Math.max(0, this.gateIgniters.size() - 3);
                this.gateListOffset = Math.max(0, Math.min(maxOffset, this.gateListOffset + (delta < 0 ? 1 : -1)));
                return true;
            }
            if (this.gateEditorPage == GateEditorPage.COSTS && this.gateCosts.size() > 3) {
                int maxOffset = Math.max(0, this.gateCosts.size() - 3);
                this.gateCostListOffset = Math.max(0, Math.min(maxOffset, this.gateCostListOffset + (delta < 0 ? 1 : -1)));
                return true;
            }
        }
        if (isPolicyPage() && this.policyEditorState == AdminPolicyEditorState.EDITABLE
                && this.policyEntries.size() > 4 && delta != 0) {
            int maxOffset = Math.max(0, this.policyEntries.size() - 4);
            int next = this.policyListOffset + (delta < 0 ? 1 : -1);
            this.policyListOffset = Math.max(0, Math.min(maxOffset, next));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Shows the full common status text when the mouse is over a status line that was cut short.
     */
    private void renderCommonStatusTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!commonMode) {
            return;
        }
        if (commonStatusTooltipRegion == null) {
            return;
        }
        if (commonStatusTooltipRegion.contains(mouseX, mouseY)) {
            graphics.m_280666_(f_96547_, List.of(Component.m_237113_(commonStatusTooltipRegion.fullValue())), mouseX, mouseY);
        }
    }

    private void renderDeleteResultTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (deleteResultTooltipRegion == null || deleteResultTooltipLines.isEmpty()) {
            return;
        }
        if (deleteResultTooltipRegion.contains(mouseX, mouseY)) {
            graphics.m_280666_(f_96547_, deleteResultTooltipLines, mouseX, mouseY);
        }
    }

    /**
     * In the detail view, shows the full text of the first clipped value under the mouse.
     */
    private void renderDetailValueTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (mode != ViewMode.DETAIL) {
            return;
        }
        for (TooltipRegion region : detailTooltipRegions) {
            if (region.contains(mouseX, mouseY)) {
                graphics.m_280666_(f_96547_, List.of(Component.m_237113_(region.fullValue())), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * Fatal errors, recovery and staleness take priority over the snapshot's sync state, and
     * before any snapshot arrives the line reports waiting.
     */
    private Component statusLine() {
        if (fatal && error != null) {
            return Component.m_237115_(errorTranslationKey(error));
        }
        if (editorRecoveryForced || editorMutationState == AdminMutationState.RECOVERY_REQUIRED) {
            return Component.m_237115_("screen.solvezo.workbench.sync.recovery_required");
        }
        if (editorStale) {
            return Component.m_237115_("screen.solvezo.workbench.sync.disk_changed");
        }
        if (snapshot == null) {
            return Component.m_237115_("screen.solvezo.workbench.sync.waiting");
        }
        MutableComponent component = switch (snapshot.syncState()) {
            case IN_SYNC -> Component.m_237115_("screen.solvezo.workbench.sync.in_sync");
            case DISK_CHANGED -> Component.m_237115_("screen.solvezo.workbench.sync.disk_changed");
            case REVISION_UNAVAILABLE -> Component.m_237115_("screen.solvezo.workbench.sync.unavailable");
        };
        return component;
    }

    /**
     * Color for the status line, following the same priority order as statusLine.
     */
    private int statusColor() {
        if (fatal) {
            return 0xFF7777;
        }
        if (editorRecoveryForced || editorMutationState == AdminMutationState.RECOVERY_REQUIRED) {
            return 0xFF9A6B;
        }
        if (editorStale) {
            return 0xFFD45C;
        }
        if (snapshot == null) {
            return 0xA0A0A0;
        }
        return switch (snapshot.syncState()) {
            case IN_SYNC -> 0x77FF77;
            case DISK_CHANGED -> 0xFFD45C;
            case REVISION_UNAVAILABLE -> 0xFF9A6B;
        };
    }

    // Clips the text to maxWidth pixels, ending it with an ellipsis when it does not fit.
    private Component fit(Component component, int maxWidth) {
        String text = component.getString();
        if (f_96547_.m_92895_(text) <= maxWidth) {
            return component;
        }
        // The suffix width is subtracted before clipping, and Math.max keeps the budget from going
        // negative when maxWidth is narrower than the suffix.
        String suffix = "...";
        String clipped = f_96547_.m_92834_(text, Math.max(0, maxWidth - f_96547_.m_92895_(suffix)));
        return Component.m_237113_(clipped + suffix);
    }

    /**
     * Falls back to the id when the display name is null or blank.
     */
    private static String primaryLabel(String displayName, String id) {
        return displayName == null || displayName.isBlank() ? id : displayName;
    }

    private static Component displayNameValue(String displayName) {
        return displayName == null || displayName.isBlank()
                ? Component.m_237115_("screen.solvezo.workbench.detail.not_set")
                : Component.m_237113_(displayName);
    }

    private static Component stateText(boolean enabled) {
        return Component.m_237115_(enabled
                ? "screen.solvezo.workbench.state.on"
                : "screen.solvezo.workbench.state.off");
    }

    /**
     * Both pending-delete statuses count; a null row or status is not pending.
     */
    private static boolean isPendingDelete(DimensionSummaryDto row) {
        return row != null && row.status() != null
                && (row.status() == DimensionSummaryDto.Status.PENDING_DELETE
                || row.status() == DimensionSummaryDto.Status.PENDING_DELETE_BLOCKED);
    }

    private static Component statusText(DimensionSummaryDto.Status status) {
        return Component.m_237115_("screen.solvezo.workbench.dimension_status."
                + status.name().toLowerCase(Locale.ROOT));
    }

    private static String errorTranslationKey(AdminErrorCode code) {
        return "screen.solvezo.workbench.error." + code.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Gate editors use their own wording for not-found, duplicate-id and confirmation results;
     * other codes share the general keys.
     */
    private String editorMutationResultKey(AdminMutationResultCode code) {
        if (isGateEditorMode() && (code == AdminMutationResultCode.NOT_FOUND
                || code == AdminMutationResultCode.DUPLICATE_ID
                || code == AdminMutationResultCode.CONFIRMATION_REQUIRED)) {
            return "screen.solvezo.workbench.gate_editor.mutation_result."
                    + code.name().toLowerCase(Locale.ROOT);
        }
        return "screen.solvezo.workbench.mutation_result."
                + code.name().toLowerCase(Locale.ROOT);
    }

    private static String validationFieldKey(AdminValidationIssue.Field field) {
        return "screen.solvezo.workbench.validation.field."
                + field.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Gate editors use their own wording for duplicate, immutable-change and unknown-reference
     * issues.
     */
    private String editorValidationCodeKey(AdminValidationIssue.Code code) {
        if (isGateEditorMode() && (code == AdminValidationIssue.Code.DUPLICATE
                || code == AdminValidationIssue.Code.IMMUTABLE_CHANGED
                || code == AdminValidationIssue.Code.UNKNOWN_REFERENCE)) {
            return "screen.solvezo.workbench.gate_editor.validation.code."
                    + code.name().toLowerCase(Locale.ROOT);
        }
        return "screen.solvezo.workbench.validation.code."
                + code.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Drops the selection and the detail tooltip regions before the superclass handling runs.
     */
    @Override
    public void m_7861_() {
        clearSelection();
        super.m_7861_();
    }

    public boolean m_7043_() {
        return false;
    }
}
