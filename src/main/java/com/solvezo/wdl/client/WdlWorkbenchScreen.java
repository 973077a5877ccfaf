package com.solvezo.wdl.client;
import com.solvezo.wdl.admin.AdminChooserKind;
import com.solvezo.wdl.admin.AdminChooserState;
import com.solvezo.wdl.admin.AdminCommonEditorState;
import com.solvezo.wdl.admin.AdminCommonSection;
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
import com.solvezo.wdl.admin.AdminSyncState;
import com.solvezo.wdl.admin.AdminValidationIssue;
import com.solvezo.wdl.admin.dto.AdminChooserEntryDto;
import com.solvezo.wdl.admin.dto.AdminDeleteBlockerDto;
import com.solvezo.wdl.admin.dto.CommonRuntimeSnapshotDto;
import com.solvezo.wdl.admin.dto.CommonSettingsDto;
import com.solvezo.wdl.admin.dto.DimensionSummaryDto;
import com.solvezo.wdl.admin.dto.GateCostEditableDto;
import com.solvezo.wdl.admin.dto.GateSummaryDto;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;
import com.solvezo.wdl.network.WorkbenchPageSnapshot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Forge keeps this class off the dedicated server, so only client-side code may refer to it.
 */
@OnlyIn(value=Dist.CLIENT)
public final class WdlWorkbenchScreen extends AbstractContainerScreen<WdlWorkbenchMenu> {
    /**
     * Panel width range; the constructor begins at the lower bound.
     */
    private static final int MIN_PANEL_WIDTH = 316;
    private static final int MAX_PANEL_WIDTH = 420;
    private static final int PANEL_HORIZONTAL_MARGIN = 8;
    private static final int PANEL_HEIGHT = 240;
    private static final int LIST_START_Y = 69;
    private static final int LIST_ROW_STEP = 9;
    private static final int DETAIL_ROW_STEP = 13;
    /**
     * Labels get a 90-pixel column before detail values (102 - 12) and a 100-pixel column before
     * editor values (112 - 12).
     */
    private static final int DETAIL_LABEL_X = 12;
    private static final int DETAIL_VALUE_X = 102;
    private static final int EDITOR_VALUE_X = 112;
    /**
     * editorRarity starts at "COMMON", the first entry here.
     */
    private static final List<String> RARITIES = List.of("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "CUSTOM");
    private static final List<String> RESPAWN_MODES;
    private static final List<String> GAME_MODES;
    private static final List<String> DIFFICULTIES;
    private static final List<String> TIME_UNITS;
    private static final List<String> TIME_EXITS;
    private static final List<String> INVENTORY_POLICY_MODES;
    private static final List<String> TRAVEL_POLICY_MODES;
    /**
     * Four rows from 158 in steps of 10 put the last row at 188.
     */
    private static final int POLICY_VISIBLE_ROWS = 4;
    private static final int POLICY_LIST_START_Y = 158;
    private static final int POLICY_LIST_ROW_STEP = 10;
    /**
     * The gate lists share the four-row window and the 10-pixel step. Destination rows end at 155
     * + 30 = 185, igniter rows at 116 + 30 = 146, and cost rows at 162 + 30 = 192.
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
     * Eight rows from 96 in steps of 11 put the last row at 96 + 7 * 11 = 173.
     */
    private static final int CHOOSER_VISIBLE_ROWS = 8;
    private static final int CHOOSER_LIST_START_Y = 96;
    private static final int CHOOSER_LIST_ROW_STEP = 11;
    /**
     * With these values the seven rows start at 70, 90, … 190, all inside the 240-high panel.
     */
    private static final int COMMON_VISIBLE_ROWS = 7;
    private static final int COMMON_ROW_START_Y = 70;
    private static final int COMMON_ROW_STEP = 20;
    /**
     * Line starts that stay below the bottom value run 78, 88, … 208.
     */
    private static final int DELETE_RESULT_START_Y = 78;
    private static final int DELETE_RESULT_BOTTOM_Y = 210;
    private static final int DELETE_RESULT_LINE_STEP = 10;
    private static final List<String> COMMON_STORAGE_MODES;
    private static final List<String> COMMON_RESPAWN_MODES;
    private AdminSection section = AdminSection.DIMENSIONS;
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
    /**
     * Each mask is a long, so at most 64 flags fit.
     */
    private long commonLegacyFallbackMask;
    private long commonNormalizedSourceMask;
    private long commonChangedMask;
    private boolean commonLoading;
    private boolean commonMutationInFlight;
    private boolean commonConfirmationPending;
    private boolean updatingCommonFields;
    private AdminMutationResultCode commonLastResult;
    private int commonLastImpactMask;
    /**
     * Starts as an empty immutable list rather than null; validationIssues and deleteBlockers do
     * the same.
     */
    private List<AdminCommonValidationIssue> commonValidationIssues = List.of();
    private int pageIndex;
    /**
     * Starts at 1 with pageIndex 0, so an empty listing still counts as one page. chooserPageCount
     * starts the same way.
     */
    private int pageCount = 1;
    private int totalEntries;
    private WorkbenchPageSnapshot snapshot;
    private AdminErrorCode error;
    /**
     * Starts true while snapshot is still null, before any page has arrived.
     */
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
    private boolean initialKeepLoaded;
    private boolean initialResetOnEmpty;
    private int initialResetDelaySeconds;
    private List<AdminValidationIssue> validationIssues = List.of();
    private AdminMutationResultCode lastMutationCode;
    private AdminPolicyRule policyRule = AdminPolicyRule.INVENTORY_IMPORT;
    private AdminPolicyRule pendingPolicyRule;
    private AdminPolicyEditorState policyEditorState = AdminPolicyEditorState.SOURCE_INVALID;
    private String policyMode = "BLACKLIST";
    /**
     * The working list is a mutable ArrayList. The baseline below is an immutable List.of until it
     * is replaced, so it cannot be edited by accident through that reference.
     */
    private final List<String> policyEntries = new ArrayList<>();
    private List<String> initialPolicyEntries = List.of();
    private String initialPolicyMode = "BLACKLIST";
    private int policySourceEntryCount;
    /**
     * -1 means no row is selected; the gate indices use the same convention.
     */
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
    private String gateSelectionMode = "LIST";
    /**
     * Final lists: their contents are changed in place, never the references.
     */
    private final List<String> gateDestinations = new ArrayList<>();
    private final List<String> gateIgniters = new ArrayList<>();
    private final List<GateCostEditableDto> gateCosts = new ArrayList<>();
    private int gateSelectedIndex = -1;
    private int gateListOffset;
    private int gateSelectedCostIndex = -1;
    private int gateCostListOffset;
    /**
     * Taken from the list's first entry when the screen is built; the static block has already run
     * by then, so the list is set. An empty GATE_IGNITERS would make construction throw.
     */
    private String gateIgniterChoice = GATE_IGNITERS.get(0);
    private String gateCostType = "ITEM";
    private String gateCostMode = "FIXED";
    private boolean gatePermanent;
    private boolean gateMutationInFlight;
    private boolean gateConfirmationPending;
    private boolean gateDisplayNameManuallyEdited;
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
    private int chooserNextRequestId;
    /**
     * -1 lies outside the non-negative range that chooserNextRequestId starts in, so it cannot
     * clash with an issued id from that counter.
     */
    private int chooserPendingRequestId = -1;
    private AdminErrorCode chooserError;
    private final List<TooltipRegion> detailTooltipRegions = new ArrayList<>();
    private TooltipRegion commonStatusTooltipRegion;
    private TooltipRegion deleteResultTooltipRegion;
    private List<Component> deleteResultTooltipLines = List.of();
    private int renderMouseX;
    private int renderMouseY;
    private Button dimensionsButton;
    private Button gatesButton;
    private Button commonButton;
    private Button commonSaveButton;
    private Button commonCancelButton;
    /**
     * Seven slots each, the same as COMMON_VISIBLE_ROWS; the three arrays and that constant have
     * to stay in step.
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

    public WdlWorkbenchScreen(WdlWorkbenchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The panel starts at its narrowest width, 316, with a fixed height of 240.
        this.f_97726_ = MIN_PANEL_WIDTH;
        this.f_97727_ = PANEL_HEIGHT;
        this.f_97731_ = 10000;
    }

    private record TooltipRegion(int x1, int y1, int x2, int y2, String fullValue) {
        private boolean contains(int x, int y) {
            // Half-open bounds: x1 and y1 are inside, x2 and y2 are not. So x1=10, x2=20 covers 10
            // through 19, two regions that share an edge never both match, and a region with x1 ==
            // x2 matches nothing.
            return x >= this.x1 && x < this.x2 && y >= this.y1 && y < this.y2;
        }
    }

    private enum ViewMode {
        LIST,
        DETAIL,
        DELETE_CONFIRMATION,
        DIMENSION_ADD,
        DIMENSION_EDIT,
        GATE_ADD,
        GATE_EDIT
    }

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

    private enum GateEditorPage {
        DESTINATION,
        GENERAL,
        FRAME,
        ACTIVATION,
        COSTS
    }

    static {
        // editorRespawnMode, editorGameMode and editorDifficulty all start at "INHERIT", the first
        // entry of their lists.
        RESPAWN_MODES = List.of(new String[]{"INHERIT", "OVERWORLD", "VANILLA"});
        GAME_MODES = List.of(new String[]{"INHERIT", "SURVIVAL", "CREATIVE", "ADVENTURE", "SPECTATOR"});
        DIFFICULTIES = List.of(new String[]{"INHERIT", "PEACEFUL", "EASY", "NORMAL", "HARD"});
        TIME_UNITS = List.of(new String[]{"SECONDS", "MINUTES", "HOURS", "MINECRAFT_DAYS"});
        TIME_EXITS = List.of(new String[]{"PREVIOUS", "OVERWORLD"});
        // The two policy lists differ only in their first entry, BLOCK_ALL against ALLOW_ALL. The
        // "BLACKLIST" default of policyMode is valid in both.
        INVENTORY_POLICY_MODES = List.of(new String[]{"BLOCK_ALL", "WHITELIST", "BLACKLIST"});
        TRAVEL_POLICY_MODES = List.of(new String[]{"ALLOW_ALL", "WHITELIST", "BLACKLIST"});

        GATE_SELECTION_MODES = List.of(new String[]{"LIST", "ALL"});
        // The first igniter is the initial gateIgniterChoice.
        GATE_IGNITERS = List.of(new String[]{
                "solvezo:basic_dimension_igniter",
                "solvezo:advanced_dimension_igniter",
                "solvezo:creative_dimension_igniter"});
        GATE_COST_TYPES = List.of(new String[]{"ITEM", "XP_LEVEL", "XP_POINTS", "HEALTH", "HUNGER"});
        GATE_COST_MODES = List.of(new String[]{"FIXED", "RANGE"});
        COMMON_STORAGE_MODES = List.of(new String[]{"AUTO", "IMPORT"});
        // Unlike RESPAWN_MODES, there is no INHERIT choice here.
        COMMON_RESPAWN_MODES = List.of(new String[]{"OVERWORLD", "VANILLA"});
    }
}
