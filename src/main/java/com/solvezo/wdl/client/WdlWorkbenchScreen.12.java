package com.solvezo.wdl.client;

import com.solvezo.wdl.admin.AdminErrorCode;
import com.solvezo.wdl.admin.AdminMutationResultCode;
import com.solvezo.wdl.admin.AdminMutationState;
import com.solvezo.wdl.admin.AdminPolicyEditorState;
import com.solvezo.wdl.admin.AdminSection;
import com.solvezo.wdl.admin.AdminValidationIssue;
import com.solvezo.wdl.admin.dto.AdminChooserEntryDto;
import com.solvezo.wdl.admin.dto.DimensionSummaryDto;
import com.solvezo.wdl.admin.dto.GateCostEditableDto;
import com.solvezo.wdl.admin.dto.GateSummaryDto;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;
import com.solvezo.wdl.network.WorkbenchPageSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class WdlWorkbenchScreen extends AbstractContainerScreen<WdlWorkbenchMenu> {
    private enum ViewMode { LIST, DETAIL, DELETE_CONFIRMATION, DIMENSION_ADD, DIMENSION_EDIT, GATE_ADD, GATE_EDIT }
    private enum GateEditorPage { DESTINATION, GENERAL, FRAME, ACTIVATION, COSTS }

    /**
     * Screen-space rectangle with inclusive x1/y1 and exclusive x2/y2, so regions that share an
     * edge never both match one point.
     */
    private record TooltipRegion(int x1, int y1, int x2, int y2, String fullValue) {
        private boolean contains(int mouseX, int mouseY) {
            return mouseX >= x1 && mouseX < x2 && mouseY >= y1 && mouseY < y2;
        }
    }

    private AdminSection section = AdminSection.DIMENSIONS;
    private ViewMode mode = ViewMode.LIST;
    private GateEditorPage gateEditorPage = GateEditorPage.DESTINATION;
    private boolean commonMode;
    private WorkbenchPageSnapshot snapshot;
    private AdminErrorCode error;
    private boolean loading = true;
    private boolean fatal;
    private DimensionSummaryDto selectedDimension;
    private GateSummaryDto selectedGate;
    private AdminMutationState editorMutationState = AdminMutationState.AVAILABLE;
    private boolean editorStale;
    private boolean editorRecoveryForced;
    private AdminPolicyEditorState policyEditorState = AdminPolicyEditorState.SOURCE_INVALID;
    private final List<String> policyEntries = new ArrayList<>();
    /**
     * -1 means no policy entry is selected; any other value indexes policyEntries.
     */
    private int policySelectedIndex = -1;
    private int policyListOffset;
    private boolean policyLoading;
    private boolean policyConfirmationPending;
    private final List<String> gateDestinations = new ArrayList<>();
    private final List<String> gateIgniters = new ArrayList<>();
    private final List<GateCostEditableDto> gateCosts = new ArrayList<>();
    /**
     * -1 means no row is selected; it indexes gateDestinations or gateIgniters, depending on the
     * gate editor page.
     */
    private int gateSelectedIndex = -1;
    /**
     * The destination and activation pages share this scroll offset. Costs keep their own offset
     * below.
     */
    private int gateListOffset;
    /**
     * -1 means no cost row is selected.
     */
    private int gateSelectedCostIndex = -1;
    private int gateCostListOffset;
    private boolean gateConfirmationPending;
    private boolean chooserOpen;
    private boolean chooserLoading;
    private List<AdminChooserEntryDto> chooserEntries = List.of();
    /**
     * -1 means no chooser entry is selected.
     */
    private int chooserSelectedIndex = -1;
    private AdminErrorCode chooserError;
    private final List<TooltipRegion> detailTooltipRegions = new ArrayList<>();
    private TooltipRegion commonStatusTooltipRegion;
    private TooltipRegion deleteResultTooltipRegion;
    private List<Component> deleteResultTooltipLines = List.of();

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The open chooser takes left clicks first. Rows are 11 px tall from y 96 to 184, so 8
        // rows fit; localY 120 gives (120 - 96) / 11 = row 2. Clicks below the last entry fall
        // through to the checks that follow.
        if (button == 0 && chooserOpen && !chooserLoading && chooserError == null) {
            // Subtracting f_97735_ and f_97736_ makes the bounds below relative to the same origin
            // the rows are laid out from.
            int localX = (int) mouseX - f_97735_;
            int localY = (int) mouseY - f_97736_;
            if (localX >= 8 && localX < f_97726_ - 8 && localY >= 96 && localY < 184) {
                int index = (localY - 96) / 11;
                if (index >= 0 && index < this.chooserEntries.size()) {
                    this.chooserSelectedIndex = index;
                    updateButtons();
                    return true;
                }
            }
        }
        // Row hit tests use 10 px rows. The bands hold 4 destination rows (155 to 195), 3 igniter
        // rows (116 to 146) and 3 cost rows (162 to 192). These counts must match the scroll
        // windows in m_6050_.
        if (button == 0 && isGateEditorMode() && !this.gateConfirmationPending && !this.chooserOpen) {
            int localX = (int) mouseX - f_97735_;
            int localY = (int) mouseY - f_97736_;
            if (localX >= 12 && localX < f_97726_ - 12) {
                if (this.gateEditorPage == GateEditorPage.DESTINATION && localY >= 155 && localY < 195) {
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
                        // A cost click loads that entry's draft instead of only moving the
                        // selection.
                        loadGateCostDraft(index);
                        return true;
                    }
                }
            }
        }
        // The policy list shows 4 rows of 10 px from y 158. With offset 2, localY 177 gives
        // relative row 1 and index 3.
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
        // List rows start at y 69 and step 9 px, in snapshot order. Picking one row clears the
        // other selection, so selectedDimension and selectedGate are never both set from here.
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

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each non-zero wheel event moves one row, whatever its size. A negative delta scrolls
        // down the list. The offset is clamped to 0..size - window; with 6 destinations and a
        // window of 4, it tops out at 2. The gate editor is checked before the policy page.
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
        // Scrolling only happens when there are more entries than the 4 visible rows.
        if (isPolicyPage() && this.policyEditorState == AdminPolicyEditorState.EDITABLE
                && this.policyEntries.size() > 4 && delta != 0) {
            int maxOffset = Math.max(0, this.policyEntries.size() - 4);
            int next = this.policyListOffset + (delta < 0 ? 1 : -1);
            this.policyListOffset = Math.max(0, Math.min(maxOffset, next));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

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

    private void renderDetailValueTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (mode != ViewMode.DETAIL) {
            return;
        }
        // Only the first region containing the pointer shows its tooltip, so regions listed
        // earlier win where they overlap.
        for (TooltipRegion region : detailTooltipRegions) {
            if (region.contains(mouseX, mouseY)) {
                graphics.m_280666_(f_96547_, List.of(Component.m_237113_(region.fullValue())), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * Checks run in priority order: a fatal error, then recovery, then a stale editor, then a
     * missing snapshot, and only then the snapshot's sync state. A fatal flag with no error code
     * falls through to the later checks.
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
        // This switch has no default, so adding a sync state without a case here fails to compile.
        MutableComponent component = switch (snapshot.syncState()) {
            case IN_SYNC -> Component.m_237115_("screen.solvezo.workbench.sync.in_sync");
            case DISK_CHANGED -> Component.m_237115_("screen.solvezo.workbench.sync.disk_changed");
            case REVISION_UNAVAILABLE -> Component.m_237115_("screen.solvezo.workbench.sync.unavailable");
        };
        return component;
    }

    private int statusColor() {
        // Unlike statusLine, the colour turns red on the fatal flag alone, even when error is
        // null.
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
        String suffix = "...";
        // The suffix width is reserved first and clamped at 0. A width narrower than "..." yields
        // just "...". The result is a plain literal, so any style or translation on the input is
        // lost.
        String clipped = f_96547_.m_92834_(text, Math.max(0, maxWidth - f_96547_.m_92895_(suffix)));
        return Component.m_237113_(clipped + suffix);
    }

    private static String primaryLabel(String displayName, String id) {
        // A null or blank display name falls back to the id.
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

    private static boolean isPendingDelete(DimensionSummaryDto row) {
        // Null rows and null statuses count as not pending.
        return row != null && row.status() != null
                && (row.status() == DimensionSummaryDto.Status.PENDING_DELETE
                || row.status() == DimensionSummaryDto.Status.PENDING_DELETE_BLOCKED);
    }

    /**
     * The key comes from the lower-cased enum name. PENDING_DELETE_BLOCKED maps to
     * "...dimension_status.pending_delete_blocked". A null status throws.
     */
    private static Component statusText(DimensionSummaryDto.Status status) {
        return Component.m_237115_("screen.solvezo.workbench.dimension_status."
                + status.name().toLowerCase(Locale.ROOT));
    }

    private static String errorTranslationKey(AdminErrorCode code) {
        // Locale.ROOT keeps keys the same under every default locale. Under the Turkish locale,
        // for example, "I" would lower-case to a dotless i.
        return "screen.solvezo.workbench.error." + code.name().toLowerCase(Locale.ROOT);
    }

    private String editorMutationResultKey(AdminMutationResultCode code) {
        // Only these three codes get gate-specific wording while the gate editor is open; every
        // other code uses the shared key.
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

    private String editorValidationCodeKey(AdminValidationIssue.Code code) {
        // Same split as the mutation results: three validation codes have gate-specific text in
        // the gate editor.
        if (isGateEditorMode() && (code == AdminValidationIssue.Code.DUPLICATE
                || code == AdminValidationIssue.Code.IMMUTABLE_CHANGED
                || code == AdminValidationIssue.Code.UNKNOWN_REFERENCE)) {
            return "screen.solvezo.workbench.gate_editor.validation.code."
                    + code.name().toLowerCase(Locale.ROOT);
        }
        return "screen.solvezo.workbench.validation.code."
                + code.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public void m_7861_() {
        // Selection is cleared before the superclass call runs.
        clearSelection();
        super.m_7861_();
    }

    public boolean m_7043_() {
        return false;
    }
}
