package com.solvezo.wdl.client;
import com.solvezo.wdl.admin.AdminChooserKind;
import com.solvezo.wdl.admin.AdminChooserState;
import com.solvezo.wdl.admin.AdminCommonEditorState;
import com.solvezo.wdl.admin.AdminCommonField;
import com.solvezo.wdl.admin.AdminCommonSection;
import com.solvezo.wdl.admin.AdminCommonValidationIssue;
import com.solvezo.wdl.admin.AdminDefinitionDeleteResultCode;
import com.solvezo.wdl.admin.AdminErrorCode;
import com.solvezo.wdl.admin.AdminMutationResultCode;
import com.solvezo.wdl.admin.AdminMutationState;
import com.solvezo.wdl.admin.AdminSection;
import com.solvezo.wdl.admin.AdminSyncState;
import com.solvezo.wdl.admin.dto.AdminChooserEntryDto;
import com.solvezo.wdl.admin.dto.CommonRuntimeSnapshotDto;
import com.solvezo.wdl.admin.dto.CommonSettingsDto;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;
import com.solvezo.wdl.network.WorkbenchPageSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class WdlWorkbenchScreen extends AbstractContainerScreen<WdlWorkbenchMenu> {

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
     * The bounds are half-open, so a point on x2 or y2 is outside. fullValue keeps the unclipped
     * text for the tooltip.
     */
    private record TooltipRegion(int x1, int y1, int x2, int y2, String fullValue) {
        private boolean contains(int x, int y) {
            return x >= x1 && x < x2 && y >= y1 && y < y2;
        }
    }

    private AdminSection section = AdminSection.DIMENSIONS;
    private ViewMode mode = ViewMode.LIST;
    private EditorPage editorPage = EditorPage.GENERAL;
    private boolean commonMode = false;
    private AdminCommonSection commonSection = AdminCommonSection.GENERAL;
    private AdminSyncState commonSyncState = AdminSyncState.REVISION_UNAVAILABLE;
    private AdminMutationState commonMutationState = AdminMutationState.AVAILABLE;
    private AdminCommonEditorState commonEditorState = AdminCommonEditorState.SOURCE_INVALID;
    private CommonSettingsDto commonDraft;
    private CommonRuntimeSnapshotDto commonRuntime;
    private long commonLegacyFallbackMask;
    private long commonNormalizedSourceMask;
    private boolean commonLoading;
    private boolean commonConfirmationPending;
    private AdminMutationResultCode commonLastResult;
    private int commonLastImpactMask;
    private List<AdminCommonValidationIssue> commonValidationIssues = List.of();
    private int pageIndex = 0;
    private int pageCount = 1;
    private int totalEntries = 0;
    private WorkbenchPageSnapshot snapshot;
    private AdminErrorCode error;
    private boolean loading = true;
    private AdminDefinitionDeleteResultCode lastDeleteCode;
    private AdminMutationState editorMutationState = AdminMutationState.AVAILABLE;
    private boolean editorRecoveryForced = false;
    private boolean chooserOpen = false;
    private boolean chooserLoading = false;
    private AdminChooserKind chooserKind;
    private AdminChooserState chooserState = AdminChooserState.READY;
    private List<AdminChooserEntryDto> chooserEntries = List.of();
    private int chooserPageIndex = 0;
    private int chooserPageCount = 1;
    private int chooserTotalEntries = 0;
    private boolean chooserTruncated = false;
    private int chooserSelectedIndex = -1;
    private AdminErrorCode chooserError;
    private final List<TooltipRegion> detailTooltipRegions = new ArrayList<>();
    private TooltipRegion commonStatusTooltipRegion;
    private TooltipRegion deleteResultTooltipRegion;
    private List<Component> deleteResultTooltipLines = List.of();
    private int renderMouseX;
    private int renderMouseY;
    private Button chooserPreviousButton;
    private Button chooserNextButton;
    private Button chooserRefreshButton;
    private Button chooserSelectButton;
    private Button chooserCancelButton;

    /**
     * While the chooser is open, this hides and deactivates every other widget so input can only
     * reach the five chooser buttons. When it is closed, the method only hides those buttons and
     * returns without touching any other widget.
     */
    private void applyChooserOverlayState() {
        // The previous-page button works only past the first page and never while a page is
        // loading.
        setButtonState(chooserPreviousButton, chooserOpen, chooserOpen && !chooserLoading && chooserPageIndex > 0);
        // The page index is zero-based, so with 3 pages the next button turns off at index 2
        // because 2 + 1 < 3 fails.
        setButtonState(chooserNextButton, chooserOpen, chooserOpen && !chooserLoading && chooserPageIndex + 1 < chooserPageCount);
        setButtonState(chooserRefreshButton, chooserOpen, chooserOpen && !chooserLoading);
        // A selection of -1 means nothing is chosen. An index that is out of range for the current
        // page also keeps select off, which covers a page that shrank after the selection was
        // made.
        setButtonState(chooserSelectButton, chooserOpen,
                chooserOpen && !chooserLoading && chooserSelectedIndex >= 0 && chooserSelectedIndex < chooserEntries.size());
        // Cancel stays active even while loading, so the overlay can always be left.
        setButtonState(chooserCancelButton, chooserOpen, chooserOpen);
        if (!chooserOpen) {
            return;
        }
        // This skips non-widget listeners and the chooser's own buttons, which were set above and
        // must stay usable.
        for (GuiEventListener child : this.m_6702_()) {
            if (!(child instanceof AbstractWidget widget) || isChooserActionWidget(widget)) {
                continue;
            }
            widget.f_93624_ = false;
            widget.f_93623_ = false;
            // An edit box can still hold focus and take keystrokes after it is hidden, so it is
            // also made read-only and unfocused.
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
     * A null button is ignored, so this can run before the buttons exist. A hidden button is never
     * active, whatever is passed.
     */
    private static void setButtonState(Button button, boolean visible, boolean active) {
        if (button == null) {
            return;
        }
        button.f_93624_ = visible;
        button.f_93623_ = visible && active;
    }

    /**
     * The editable flag drives both active and the box's own editable state. Focus is dropped when
     * the box is hidden or read-only so typed keys don't land in it.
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

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The tooltip regions are rebuilt every frame by the label drawing, so they are cleared
        // first. Otherwise a region from an earlier frame could show a stale tooltip.
        this.renderMouseX = mouseX;
        this.renderMouseY = mouseY;
        this.detailTooltipRegions.clear();
        this.commonStatusTooltipRegion = null;
        this.deleteResultTooltipRegion = null;
        this.deleteResultTooltipLines = List.of();
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
        // The tooltips are drawn after everything else so they appear above the widgets and
        // labels.
        renderDetailValueTooltip(graphics, mouseX, mouseY);
        renderCommonStatusTooltip(graphics, mouseX, mouseY);
        renderDeleteResultTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The panel height is a fixed 240 px. The frame is inset 3 px, and the content well runs
        // from y 67 to 214 with a 7 px inset. The alpha bytes E0 and D0 leave the layers slightly
        // translucent.
        graphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + 240, 0xE0181818);
        graphics.m_280509_(this.f_97735_ + 3, this.f_97736_ + 3, this.f_97735_ + this.f_97726_ - 3,
                this.f_97736_ + 240 - 3, 0xE02A2A2A);
        graphics.m_280509_(this.f_97735_ + 7, this.f_97736_ + 67, this.f_97735_ + this.f_97726_ - 7,
                this.f_97736_ + 214, 0xD0101010);
    }

    /**
     * Only one status message is shown, picked in priority order: loading, error, recovery,
     * non-editable source, sync state, pending confirmation, first validation issue, failed last
     * result, impact mask, runtime counts.
     */
    private void renderCommonLabels(GuiGraphics graphics) {
        String sectionKey = "screen.solvezo.workbench.common.section." + commonSection.name().toLowerCase(Locale.ROOT);
        Component title = Component.m_237115_("screen.solvezo.workbench.common.title")
                .m_6881_().m_7220_(Component.m_237113_(" - ")).m_7220_(Component.m_237115_(sectionKey));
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
            // The sync state is shown by its enum name, not through a translation key.
            statusMessage = Component.m_237113_(commonSyncState.name());
            statusColor = 0xFFD45C;
        } else if (commonConfirmationPending) {
            statusMessage = Component.m_237115_("screen.solvezo.workbench.common.confirm_required");
            statusColor = 0xFFD45C;
        } else if (!commonValidationIssues.isEmpty()) {
            // When there are several issues, only the first one is reported.
            AdminCommonValidationIssue issue = commonValidationIssues.get(0);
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
            // Text is drawn relative to the panel, but the tooltip region uses screen coordinates
            // because it is tested against the raw mouse position. It spans y 30 to 40 around the
            // line drawn at 31.
            statusClipped = this.f_96547_.m_92852_(statusMessage) > statusWidth;
            graphics.m_280614_(this.f_96547_,
                    statusClipped ? this.fit(statusMessage, statusWidth) : statusMessage,
                    8, 31, statusColor, false);
            if (statusClipped) {
                commonStatusTooltipRegion = new TooltipRegion(this.f_97735_ + 8, this.f_97736_ + 30,
                        this.f_97735_ + 8 + statusWidth, this.f_97736_ + 40, statusMessage.getString());
            }
        }
        // The field labels need a loaded draft. While loading, with no draft, or on error, only
        // the title and status are shown.
        if (commonLoading || commonDraft == null || error != null) {
            return;
        }
        List<AdminCommonField> fields = commonFields();
        for (int index = 0; index < fields.size(); index++) {
            AdminCommonField field = fields.get(index);
            // Marks fields taken from a legacy fallback (L) or normalized from the source (~)
            String marker = "";
            // Both markers can apply to one field, giving " L ~".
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
            // Rows are 20 px apart starting at y 75, so index 2 sits at 115. Labels are clipped to
            // 96 px.
            graphics.m_280614_(this.f_96547_, this.fit(label, 96), 8, 70 + index * 20 + 5, 0xE6E6E6, false);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, 8, 7, 0xFFFFFF, false);
        // Common mode replaces everything below the title and skips the page status line.
        if (commonMode) {
            renderCommonLabels(graphics);
            return;
        }
        graphics.m_280614_(this.f_96547_, subtitle(), 8, 19, subtitleColor(), false);
        // The page index is zero-based and shown one-based, so index 0 of 3 reads as 1 of 3.
        Component status = Component.m_237110_("screen.solvezo.workbench.status_line",
                statusLine(), pageIndex + 1, pageCount, totalEntries);
        graphics.m_280614_(this.f_96547_, this.fit(status, this.f_97726_ - 16), 8, 31, statusColor(), false);
        // Loading and error only replace the list and detail views. The editor keeps drawing so
        // the fields being edited stay visible.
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
            // In detail mode, a pending delete result replaces the detail text until it is
            // cleared.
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

    private Component subtitle() {
        // The recovery notice outranks every other subtitle. It can come from the editor flags or
        // from the snapshot's mutation state.
        if (editorRecoveryForced || editorMutationState == AdminMutationState.RECOVERY_REQUIRED
                || (snapshot != null && snapshot.mutationState() == AdminMutationState.RECOVERY_REQUIRED)) {
            return Component.m_237115_("screen.solvezo.workbench.recovery_read_only");
        }
        if (mode == ViewMode.DELETE_CONFIRMATION) {
            return Component.m_237115_("screen.solvezo.workbench.delete.confirm_title");
        }
        // The editor subtitle wins over the gate subtitle, so the gate title shows only outside
        // the editor.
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

    private void renderEditor(GuiGraphics graphics) {
        // An open chooser replaces the editor page and its status line entirely.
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

    private void renderDimensionEditor(GuiGraphics graphics) {
        // The page title gets at least 80 px even when the panel is narrow.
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
                // This warning appears only once a runtime field differs from its loaded value.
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
            // INVENTORY and TRAVEL share one renderer. Any other page draws only the title.
            case INVENTORY, TRAVEL -> renderPolicyEditor(graphics);
            default -> {
            }
        }
    }

    private void renderChooser(GuiGraphics graphics) {
        // Every chooser kind except the source folder uses the dimension title.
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
        // While loading or on error, the status line carries the message and no entries are drawn.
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
        // At most 8 entries are drawn even if the page holds more. Rows are 11 px apart from y 96,
        // so the eighth sits at 173.
        for (int index = 0; index < chooserEntries.size() && index < 8; index++) {
            AdminChooserEntryDto entry = chooserEntries.get(index);
            if (index == chooserSelectedIndex) {
                // The highlight is drawn before the text so the text stays readable, and it spans
                // from 1 px above to 9 px below the row's y.
                graphics.m_280509_(8, y - 1, this.f_97726_ - 8, y + 9, 0x604A6A8A);
            }
            Component line;
            if (chooserKind == AdminChooserKind.DIMENSION_SOURCE_FOLDER) {
                line = Component.m_237113_(entry.value());
                // The usage count is appended only when the folder is referenced at least once.
                if (entry.referenceCount() > 0) {
                    line = line.m_6881_().m_7220_(Component.m_237113_(" | "))
                            .m_7220_(Component.m_237110_(
                                    "screen.solvezo.workbench.chooser.used_by",
                                    entry.referenceCount()));
                }
            } else {
                line = Component.m_237113_(entry.value());
                // A blank display name is left out rather than shown as an empty " | " segment.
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

}
