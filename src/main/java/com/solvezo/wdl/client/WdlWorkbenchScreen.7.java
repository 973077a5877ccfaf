package com.solvezo.wdl.client;
import com.solvezo.wdl.admin.AdminCommonField;
import com.solvezo.wdl.admin.AdminCommonSection;
import com.solvezo.wdl.admin.AdminMutationOperation;
import com.solvezo.wdl.admin.AdminMutationState;
import com.solvezo.wdl.admin.AdminSyncState;
import com.solvezo.wdl.admin.dto.CommonSettingsDto;
import com.solvezo.wdl.admin.dto.DimensionDestinationEditableDto;
import com.solvezo.wdl.admin.dto.DimensionEditableDto;
import com.solvezo.wdl.admin.dto.DimensionEnvironmentEditableDto;
import com.solvezo.wdl.admin.dto.DimensionPlayerPolicyEditableDto;
import com.solvezo.wdl.admin.dto.DimensionSummaryDto;
import com.solvezo.wdl.admin.dto.DimensionTimeLimitEditableDto;
import com.solvezo.wdl.admin.dto.GateCostEditableDto;
import com.solvezo.wdl.admin.dto.GateSummaryDto;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;
import com.solvezo.wdl.network.WorkbenchPageSnapshot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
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
    private AdminCommonSection commonSection = AdminCommonSection.GENERAL;
    private CommonSettingsDto commonDraft;
    private boolean commonLoading;
    private boolean commonMutationInFlight;
    private boolean commonConfirmationPending;
    private WorkbenchPageSnapshot snapshot;
    private boolean loading = true;
    private boolean fatal;
    private DimensionSummaryDto selectedDimension;
    private GateSummaryDto selectedGate;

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
    private final List<GateCostEditableDto> gateCosts = new ArrayList<>();
    private int gateSelectedCostIndex = -1;
    private int gateCostListOffset;
    private final List<TooltipRegion> detailTooltipRegions = new ArrayList<>();

    private Button dimensionsButton;
    private Button gatesButton;
    private Button commonButton;
    private Button commonSaveButton;
    private Button commonCancelButton;
    private final Button[] commonPresenceButtons = new Button[7];
    private final Button[] commonValueButtons = new Button[7];
    private Button refreshButton;
    private Button previousButton;
    private Button nextButton;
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
    private final EditBox[] commonValueBoxes = new EditBox[7];

    private void applyGateCost() {
        if (!gateEditableNow() || !gateCostDraftValid() || gateSelectedCostIndex < 0
                || gateSelectedCostIndex >= gateCosts.size()) {
            return;
        }
        // The replacement row keeps the sourceOrdinal of the row it overwrites, so editing a cost
        // does not change which source entry it points to.
        int ordinal = gateCosts.get(gateSelectedCostIndex).sourceOrdinal();
        gateCosts.set(gateSelectedCostIndex, gateCostDraft(ordinal));
        onGateFieldChanged();
    }

    private void removeGateCost() {
        if (!gateEditableNow() || gateSelectedCostIndex < 0 || gateSelectedCostIndex >= gateCosts.size()) {
            return;
        }
        gateCosts.remove(gateSelectedCostIndex);
        // The selection stays at the same position after removal. If the last row was removed, it
        // moves to the new last row, and it becomes -1 when no costs remain. For example, removing
        // index 2 of 3 rows selects index 1.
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
        // A move that would leave the list, such as moving the first row up, is ignored rather
        // than clamped.
        if (next < 0 || next >= gateCosts.size()) {
            return;
        }
        // Removing first and then inserting at the target index puts the row at that final
        // position. With a delta of ±1 this swaps it with its neighbour.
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
        // Clamps the offset so the window never runs past the last full page of rows. For example,
        // with 5 costs the largest offset is 5 - 3 = 2. With 3 or fewer costs, or an empty list,
        // the offset is always 0.
        gateCostListOffset = Math.max(0, Math.min(gateCostListOffset, Math.max(0, gateCosts.size() - visible)));
    }

    /**
     * Builds the DTO without validating it. Text that does not parse falls back to defaults:
     * weight, delay and coordinates become 0, fallback Y becomes 80, and the time limit value
     * becomes 1. Returns null until the edit boxes exist.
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

    private boolean localEditorValid() {
        if (!isDimensionEditorMode() || editorOperation == null) {
            return false;
        }
        String id = idBox.m_94155_();
        String folder = folderBox.m_94155_();
        // The id is checked only when creating. An edit keeps the existing id whatever the box
        // holds.
        if (editorOperation == AdminMutationOperation.CREATE && !validBareId(id)) {
            return false;
        }
        // The folder must be a relative path with forward slashes only and no surrounding
        // whitespace. It may not use a leading or trailing slash, backslashes or colons, and is
        // limited to 512 characters.
        if (folder.isEmpty() || !folder.equals(folder.trim()) || folder.length() > 512
                || folder.startsWith("/") || folder.endsWith("/")
                || folder.indexOf('\\') >= 0 || folder.indexOf(':') >= 0) {
            return false;
        }
        // The -1 limit keeps empty segments, so "a//b" is rejected. Segments "." and ".." are also
        // refused, which keeps the path from pointing at itself or a parent.
        for (String segment : folder.split("/", -1)) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                return false;
            }
        }
        if (!RARITIES.contains(editorRarity)) {
            return false;
        }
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
            // A fallback of -1 makes unparsable or negative text fail. Fixed time must fall within
            // one 24000-tick Minecraft day, 0 to 23999.
            int fixed = parseNonNegativeInt(fixedTimeBox.m_94155_(), -1);
            if (fixed < 0 || fixed > 23999) {
                return false;
            }
        }
        return !editorTimeLimitEnabled || (TIME_UNITS.contains(editorTimeLimitUnit)
                && validPositiveInt(timeLimitValueBox.m_94155_()) && TIME_EXITS.contains(editorTimeLimitExit));
    }

    private boolean validBareId(String id) {
        // The bare id holds no namespace, so a colon is refused here.
        if (id == null || id.isEmpty() || id.length() > 128 || !id.equals(id.trim()) || id.indexOf(':') >= 0) {
            return false;
        }
        // The id must parse as a path in the solvezo namespace and come back
        // unchanged. This rejects anything the parser alters or refuses.
        ResourceLocation parsed = ResourceLocation.m_135820_("solvezo:" + id);
        return parsed != null && id.equals(parsed.m_135815_());
    }

    /**
     * Null and blank are checked before parsing, so only NumberFormatException needs catching.
     * Values outside the int range fail.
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
     * Null, unparsable or overflowing text returns the fallback. A negative number also returns
     * the fallback rather than being clamped to 0.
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

    private static int parseSignedInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception exception) {
            return fallback;
        }
    }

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

    /**
     * "NaN" and "Infinity" parse successfully, so the finiteness check sends them to the fallback
     * too.
     */
    private static float parseFiniteFloat(String value, float fallback) {
        try {
            float parsed = Float.parseFloat(value);
            return Float.isFinite(parsed) ? parsed : fallback;
        } catch (Exception exception) {
            return fallback;
        }
    }

    /**
     * Mutations from the list views require the server snapshot to be in sync and to report
     * mutations available. The editor save uses its own state instead.
     */
    private boolean canMutate() {
        return snapshot != null && snapshot.syncState() == AdminSyncState.IN_SYNC
                && snapshot.mutationState() == AdminMutationState.AVAILABLE
                && !fatal && !loading;
    }

    /**
     * Saving from the editor is blocked while a request is in flight, and once the editor is stale
     * or has been forced into recovery.
     */
    private boolean canSaveEditor() {
        return !fatal && !loading && !mutationInFlight && !editorStale && !editorRecoveryForced
                && editorMutationState == AdminMutationState.AVAILABLE;
    }

    private void clearSelection() {
        selectedDimension = null;
        selectedGate = null;
        // Tooltip regions belong to the detail view and would point at the old selection
        // otherwise.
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

    private void clearCommonInputFocus() {
        for (EditBox box : commonValueBoxes) {
            if (box != null) {
                box.m_93692_(false);
            }
        }
    }

    private void updateCommonButtons() {
        // Focus on a common value box is kept while it can be edited, so rebuilding the buttons on
        // each change does not steal the caret from the field being typed in.
        boolean preserveCommonFocus = commonEditableNow() && !commonConfirmationPending;
        // Every child widget is reset first. Only the widgets this view needs are turned back on
        // below.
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
        // Leaving the common page or refreshing is blocked while loading, while saving, or while
        // the draft has unsaved changes. This prevents a navigation from silently dropping edits.
        boolean navigationAllowed = !fatal && !commonLoading && !commonMutationInFlight && !commonDirty();
        setButtonState(dimensionsButton, true, navigationAllowed);
        setButtonState(gatesButton, true, navigationAllowed);
        // The common button stays visible but is never enabled here, because this is already the
        // common page.
        setButtonState(commonButton, true, false);
        setButtonState(refreshButton, !commonDirty(), navigationAllowed);
        refreshButton.m_93666_(Component.m_237115_("screen.solvezo.workbench.refresh"));
        setButtonState(previousButton, true, navigationAllowed && commonSection.ordinal() > 0);
        setButtonState(nextButton, true, navigationAllowed
                && commonSection.ordinal() + 1 < AdminCommonSection.values().length);
        previousButton.m_93666_(Component.m_237115_("screen.solvezo.workbench.previous"));
        nextButton.m_93666_(Component.m_237115_("screen.solvezo.workbench.next"));

        boolean editable = commonEditableNow() && !commonConfirmationPending;
        // The same button confirms a pending save. Only its label switches, so confirmation does
        // not disable it.
        setButtonState(commonSaveButton, true, commonEditableNow() && commonDirty() && commonLocalValid());
        commonSaveButton.m_93666_(Component.m_237115_(commonConfirmationPending
                ? "screen.solvezo.workbench.common.confirm"
                : "screen.solvezo.workbench.save"));
        // Cancel appears only when there is something to discard, and it cannot be pressed while a
        // save is in flight.
        setButtonState(commonCancelButton, commonDirty(), !commonMutationInFlight && commonDirty());
        commonCancelButton.m_93666_(Component.m_237115_("screen.solvezo.workbench.cancel"));

        // While loading or before a draft exists, the field rows stay in the reset state from the
        // loop above.
        if (commonLoading || commonDraft == null) {
            return;
        }
        List<AdminCommonField> fields = commonFields();
        // Each section shows at most 7 rows, matching the widget arrays. Rows beyond a section's
        // field count are hidden.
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
            // A field is edited either with a value button or with a value box, never both. The
            // value can be changed only when the field is overridden rather than left at its
            // default.
            if (commonUsesButton(field)) {
                setButtonState(commonValueButtons[row], true, editable && present);
                setWidgetState(commonValueBoxes[row], false, false);
            } else {
                setButtonState(commonValueButtons[row], false, false);
                setWidgetState(commonValueBoxes[row], true, editable && present);
            }
        }
    }

}
