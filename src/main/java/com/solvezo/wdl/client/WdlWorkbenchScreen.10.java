package com.solvezo.wdl.client;
import com.solvezo.wdl.admin.AdminChooserEntryStatus;
import com.solvezo.wdl.admin.AdminGateEditorState;
import com.solvezo.wdl.admin.AdminMutationOperation;
import com.solvezo.wdl.admin.AdminMutationResultCode;
import com.solvezo.wdl.admin.AdminMutationState;
import com.solvezo.wdl.admin.AdminPolicyEditorState;
import com.solvezo.wdl.admin.AdminValidationIssue;
import com.solvezo.wdl.admin.dto.DimensionSummaryDto;
import com.solvezo.wdl.admin.dto.GateCostEditableDto;
import com.solvezo.wdl.admin.dto.GateSummaryDto;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only screen. Every draw call takes a fixed y, so the labels, lists and status line only
 * line up when their y values are changed together.
 */
@OnlyIn(Dist.CLIENT)
public final class WdlWorkbenchScreen extends AbstractContainerScreen<WdlWorkbenchMenu> {
    private static final int TEXT_PRIMARY = 0xE8E8E8;
    private static final int TEXT_SECONDARY = 0xAFAFAF;
    private static final int TEXT_WARNING = 0xFFD45C;
    private static final int TEXT_DANGER = 0xFF7777;
    private static final int ROW_HEIGHT = 9;
    private static final int LEFT_MARGIN = 12;
    private EditorPage editorPage = EditorPage.GENERAL;
    private GateEditorPage gateEditorPage = GateEditorPage.DESTINATION;
    private AdminMutationOperation editorOperation;
    private AdminMutationState editorMutationState = AdminMutationState.AVAILABLE;
    private boolean editorStale;
    private boolean editorRecoveryForced;
    private boolean mutationInFlight;
    private boolean editorKeepLoaded;
    private boolean editorResetOnEmpty;
    private boolean initialKeepLoaded;
    private boolean initialResetOnEmpty;
    private int initialResetDelaySeconds;
    private List<AdminValidationIssue> validationIssues = List.of();
    private AdminMutationResultCode lastMutationCode;
    private AdminPolicyEditorState policyEditorState = AdminPolicyEditorState.SOURCE_INVALID;
    private final List<String> policyEntries = new ArrayList<>();
    private int policySourceEntryCount;
    private int policySelectedIndex = -1;
    private int policyListOffset;
    private boolean policyLoading;
    private boolean policyConfirmationPending;
    private AdminGateEditorState gateEditorState = AdminGateEditorState.SOURCE_INVALID;
    private boolean gatePendingActivation;
    private int gateActiveCount;
    private int gateSourceDestinationCount;
    private int gateSourceIgniterCount;
    private int gateSourceCostCount;
    private int gateSourceMaxResourceLength;
    private final List<String> gateDestinations = new ArrayList<>();
    private final List<String> gateIgniters = new ArrayList<>();
    private final List<GateCostEditableDto> gateCosts = new ArrayList<>();
    private int gateSelectedIndex = -1;
    private int gateListOffset;
    private int gateSelectedCostIndex = -1;
    private int gateCostListOffset;
    private String gateCostType = "ITEM";
    private String gateCostMode = "FIXED";
    private boolean gatePermanent;
    private boolean gateConfirmationPending;
    private int renderMouseX;
    private int renderMouseY;
    private EditBox resetDelayBox;
    /**
     * The switch lists every constant and has no default, so adding a status to the enum in the
     * same build stops compilation here until the status is mapped.
     */
    private static Component chooserEntryStatusText(AdminChooserEntryStatus status) {
        return switch (status) {
            case WORLD_FOLDER -> Component.m_237115_("screen.solvezo.workbench.chooser.status.world_folder");
            case OVERWORLD -> Component.m_237115_("screen.solvezo.workbench.chooser.status.overworld");
            // These statuses reuse the dimension-status keys, with the name lowercased under
            // Locale.ROOT. For example, INVALID_PATH becomes "...dimension_status.invalid_path"
            // even under a Turkish locale, where a default lowercase would not give a plain "i".
            case READY, DISABLED, MISSING_FOLDER, MISSING_LEVEL_DAT, INVALID_PATH, IO_ERROR, UNKNOWN ->
                    Component.m_237115_("screen.solvezo.workbench.dimension_status."
                            + status.name().toLowerCase(Locale.ROOT));
        };
    }
    private void renderGateEditor(GuiGraphics graphics) {
        // The title width has a floor of 80. For example, if f_97726_ is 280, 280 - 230 = 50, so
        // 80 is used.
        graphics.m_280614_(this.f_96547_,
                this.fit(Component.m_237115_(gateEditorPageTitleKey()), Math.max(80, this.f_97726_ - 230)), 76, 49,
                TEXT_PRIMARY, false);
        switch (this.gateEditorPage) {
            case GENERAL -> {
                drawEditorLabel(graphics, 73, "screen.solvezo.workbench.detail.id");
                drawEditorLabel(graphics, 95, "screen.solvezo.workbench.detail.display_name");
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
                // Destinations and igniters share gateListOffset and gateSelectedIndex, so the
                // offset and selection apply to whichever list the current page shows.
                renderGateStringRows(graphics, this.gateDestinations, this.gateListOffset, this.gateSelectedIndex,
                        155, 4);
            }
            case ACTIVATION -> {
                drawEditorLabel(graphics, 75, "screen.solvezo.workbench.gate_editor.igniter");
                graphics.m_280614_(this.f_96547_,
                        Component.m_237110_("screen.solvezo.workbench.gate_editor.igniter_count",
                                this.gateIgniters.size(), 16),
                        LEFT_MARGIN, 111, TEXT_SECONDARY, false);
                renderGateStringRows(graphics, this.gateIgniters, this.gateListOffset, this.gateSelectedIndex, 116, 3);
                drawEditorLabel(graphics, 159, "screen.solvezo.workbench.gate_editor.permanent");
                // The open-time label is hidden for permanent gates. Cooldown keeps its fixed y,
                // which leaves a gap rather than shifting up.
                if (!this.gatePermanent) {
                    drawEditorLabel(graphics, 181, "screen.solvezo.workbench.gate_editor.open_time");
                }
                drawEditorLabel(graphics, 203, "screen.solvezo.workbench.gate_editor.cooldown");
            }
            case COSTS -> {
                drawEditorLabel(graphics, 75, "screen.solvezo.workbench.gate_editor.cost_type_mode");
                // The item label appears only for the "ITEM" type, and any mode other than "FIXED"
                // gets the range label.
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
        // Drawn after the page content, so the confirmation box covers the lower rows on every
        // gate page.
        if (this.gateConfirmationPending) {
            graphics.m_280509_(10, 154, this.f_97726_ - 10, 203, 0xE0483020);
            graphics.m_280614_(this.f_96547_, this.fit(Component.m_237110_(
                    "screen.solvezo.workbench.gate_editor.confirmation_detail", this.gateActiveCount),
                    this.f_97726_ - 32), 16, 158, TEXT_WARNING, false);
        }
    }
    /**
     * Draws at most visibleRows rows starting at offset, with 1-based numbers. For example, offset
     * 4, visibleRows 4 and 6 values draw "5." and "6.". A selected value of -1 never matches.
     */
    private void renderGateStringRows(GuiGraphics graphics, List<String> values, int offset, int selected,
                                      int startY, int visibleRows) {
        int end = Math.min(values.size(), offset + visibleRows);
        int y = startY;
        for (int i = offset; i < end; i++) {
            if (i == selected) {
                // The highlight runs from y - 1 to y + 9, which is 10 pixels and the same as the
                // row step, so neighbouring highlights touch without overlapping.
                graphics.m_280509_(12, y - 1, this.f_97726_ - 12, y + 9, 0x604A6A8A);
            }
            Component line = Component.m_237113_((i + 1) + ". " + values.get(i));
            graphics.m_280614_(this.f_96547_, this.fit(line, this.f_97726_ - 30), 16, y, TEXT_PRIMARY, false);
            y += 10;
        }
    }
    private void renderGateCostRows(GuiGraphics graphics) {
        // Three cost rows fit below the count line, and the window starts at gateCostListOffset.
        int end = Math.min(this.gateCosts.size(), this.gateCostListOffset + 3);
        int y = 162;
        for (int i = this.gateCostListOffset; i < end; i++) {
            GateCostEditableDto row = this.gateCosts.get(i);
            if (i == this.gateSelectedCostIndex) {
                graphics.m_280509_(12, y - 1, this.f_97726_ - 12, y + 9, 0x604A6A8A);
            }
            // Only ITEM costs show an item. Only the "RANGE" mode shows min-max, and every other
            // mode shows amount.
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
     * Order sets priority because each message returns early. In gate mode, a pending confirmation
     * hides the source-limit, source-invalid and legacy messages. Any of these hides the stale,
     * recovery, validation and result lines below.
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
            // The four source counts are shown together, so the user can see which list went over
            // the limit.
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
            // The pending conflict only applies to UPDATE. For other operations, a pending
            // activation falls through to the generic lines.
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
        // Only one line is drawn at statusY: stale, then recovery, then the first validation
        // issue, then the last result, then saving.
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
            // Unlike the other lines, this text is not passed through fit.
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
    private void renderPolicyEditor(GuiGraphics graphics) {
        drawEditorLabel(graphics, 75, "screen.solvezo.workbench.editor.policy_direction");
        drawEditorLabel(graphics, 97, "screen.solvezo.workbench.editor.policy_mode");
        drawEditorLabel(graphics, 119, "screen.solvezo.workbench.editor.policy_entry");
        // The count shows the live list size only when EDITABLE. Otherwise it shows the entry
        // count reported for the source.
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_("screen.solvezo.workbench.editor.policy_count",
                        this.policyEditorState == AdminPolicyEditorState.EDITABLE
                                ? this.policyEntries.size() : this.policySourceEntryCount,
                        128),
                LEFT_MARGIN, 143, TEXT_SECONDARY, false);
        // A pending confirmation replaces the list, the range indicator and the unsaved note
        // entirely.
        if (this.policyConfirmationPending) {
            graphics.m_280509_(10, 156, this.f_97726_ - 10, 202, 0xE0483020);
            graphics.m_280614_(this.f_96547_,
                    this.fit(Component.m_237115_(
                                    "screen.solvezo.workbench.editor.policy_confirmation_detail"),
                            this.f_97726_ - 32), 16, 160, TEXT_WARNING, false);
            return;
        }
        // Non-editable or loading sources show only the count line, and no entry rows.
        if (this.policyEditorState != AdminPolicyEditorState.EDITABLE || this.policyLoading) {
            return;
        }
        // A window of at most four rows starts at policyListOffset. An offset past the end draws
        // nothing, and index -1 never highlights.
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
        // Range indicator, for example offset 4 with 10 entries gives "5-8/10", and offset 8 gives
        // "9-10/10", because end is clamped to the size.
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
    /**
     * Key from the page name. For example, GENERAL gives "...editor.page.general".
     */
    private String editorPageTitleKey() {
        return "screen.solvezo.workbench.editor.page."
                + this.editorPage.name().toLowerCase(Locale.ROOT);
    }
    private String gateEditorPageTitleKey() {
        return "screen.solvezo.workbench.gate_editor.page."
                + this.gateEditorPage.name().toLowerCase(Locale.ROOT);
    }
    /**
     * A missing box is read as empty text, and -1 is passed as the fallback. If the helper returns
     * the fallback for empty or unparsable text, that can never equal a non-negative initial
     * delay, so the runtime fields count as changed.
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
     * Every row passed in is drawn, with no clipping, so the caller decides how many rows fit.
     */
    private void renderDimensionRows(GuiGraphics graphics, List<DimensionSummaryDto> rows, int startY) {
        // The stored render mouse position has f_97735_ and f_97736_ subtracted before the hover
        // test against the row y values.
        int localMouseX = this.renderMouseX - this.f_97735_;
        int localMouseY = this.renderMouseY - this.f_97736_;
        int y = startY;
        for (DimensionSummaryDto row : rows) {
            if (isRowHovered(localMouseX, localMouseY, y)) {
                // The highlight covers y - 1 to y + 8, which is 9 pixels and equal to ROW_HEIGHT,
                // so adjacent highlights don't overlap.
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
            // Same hover band as the dimension rows, one ROW_HEIGHT tall.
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
}
