package com.solvezo.wdl.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.solvezo.wdl.admin.AdminDefinitionDeleteResultCode;
import com.solvezo.wdl.admin.AdminDeleteBlockerCode;
import com.solvezo.wdl.admin.dto.AdminDeleteBlockerDto;
import com.solvezo.wdl.admin.dto.DimensionSummaryDto;
import com.solvezo.wdl.admin.dto.GateSummaryDto;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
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
    private ViewMode mode = ViewMode.LIST;
    private boolean commonMode;
    private DimensionSummaryDto selectedDimension;
    private GateSummaryDto selectedGate;
    private boolean deleteInFlight;
    private String deleteTargetId = "";
    private int deleteConfirmationExpiresInTicks;
    private AdminDefinitionDeleteResultCode lastDeleteCode;
    private List<AdminDeleteBlockerDto> deleteBlockers = List.of();
    private boolean deleteBlockersTruncated;
    private boolean chooserOpen;
    private final List<TooltipRegion> detailTooltipRegions = new ArrayList<>();
    private TooltipRegion deleteResultTooltipRegion;
    private List<Component> deleteResultTooltipLines = List.of();

    private record TooltipRegion(int x1, int y1, int x2, int y2, String fullValue) {
        private boolean contains(int x, int y) {
            // The bounds are half-open, so two regions that share an edge never both match one
            // point.
            return x >= x1 && x < x2 && y >= y1 && y < y2;
        }
    }

    private void renderDetail(GuiGraphics graphics) {
        // If both a dimension and a gate are selected, only the dimension is shown.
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
            // An open time of -1 means the gate stays open permanently
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.open_time", row.openTimeSeconds() == -1 ? Component.m_237115_("screen.solvezo.workbench.gate_editor.permanent_value") : Component.m_237110_("screen.solvezo.workbench.seconds", row.openTimeSeconds()));
            drawDetailField(graphics, i++, "screen.solvezo.workbench.detail.reopen_cooldown", Component.m_237110_("screen.solvezo.workbench.seconds", row.reopenCooldownSeconds()));
            drawDetailField(graphics, i, "screen.solvezo.workbench.detail.cost_rule_count", Component.m_237113_(Integer.toString(row.costRuleCount())));
        }
    }

    private void renderDeleteConfirmation(GuiGraphics graphics) {
        int x = 12;
        // The minimum of 24 keeps the wrap width positive when f_97726_ is small.
        int maxWidth = Math.max(24, f_97726_ - 24);
        int y = 78;
        int factsMaxY = 176;
        graphics.m_280614_(f_96547_, fit(Component.m_237110_("screen.solvezo.workbench.delete.confirm_target", deleteTargetId), maxWidth), x, y, 16777215, false);
        y += 14;
        graphics.m_280614_(f_96547_, fit(Component.m_237115_("screen.solvezo.workbench.delete.physical_retained"), maxWidth), x, y, 7864183, false);
        y += 14;
        boolean hasCascade = false;
        boolean hasDeferred = false;
        for (AdminDeleteBlockerDto blocker : deleteBlockers) {
            // A gate list reference selects the cascade note. A live level or an active gate
            // source selects the deferred note, and both notes can apply at once.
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
                // Deferred-note lines past factsMaxY are dropped here. The full note still appears
                // in the tooltip.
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
            // A fact is drawn only if its last wrapped line starts at or above factsMaxY, so facts
            // are never cut off partway. For example, at y 170 a two-line fact would put its last
            // line at 180, past 176, so it is skipped. The loop then stops, so later facts stay
            // hidden even if they are shorter.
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
        // The recheck and countdown rows sit at fixed positions 184 and 198, below the facts area,
        // however many facts were drawn.
        graphics.m_280614_(f_96547_, fit(Component.m_237115_("screen.solvezo.workbench.delete.recheck"), maxWidth), x, 184, 11513775, false);
        if (deleteInFlight) {
            graphics.m_280614_(f_96547_, Component.m_237115_("screen.solvezo.workbench.delete.processing"), x, 198, 13684944, false);
        } else {
            // The division rounds down, so 59 ticks shows 2 and anything under 20 shows 0.
            graphics.m_280614_(f_96547_, Component.m_237110_("screen.solvezo.workbench.delete.token_ttl", deleteConfirmationExpiresInTicks / 20), x, 198, 11513775, false);
        }
        // The tooltip is registered whenever there are blockers at all, not only when some were
        // cut. It repeats the cascade and deferred notes, because those may also have been cut
        // short at factsMaxY.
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
     * Only these three codes have confirmation-specific wording. Any other code falls back to the
     * same blocker key the result panel uses.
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

    private void renderDeleteResultPanel(GuiGraphics graphics) {
        // Nothing is drawn until a delete result code has been recorded.
        if (lastDeleteCode == null) {
            return;
        }
        int x = 12;
        int maxWidth = Math.max(24, f_97726_ - 24);
        int y = 78;
        // This is the lowest row a line may start on. For example, if f_92713_ is 9, lines may
        // start up to row 201.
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
        // The 2-pixel gap before the blockers is added only when there is room and at least one
        // blocker.
        if (y <= maxLineY && !deleteBlockers.isEmpty()) {
            y += 2;
        }
        int shownBlockers = 0;
        for (int i = 0; i < deleteBlockers.size(); i++) {
            AdminDeleteBlockerDto blocker = deleteBlockers.get(i);
            Component blockerText = Component.m_237110_(deleteBlockerTranslationKey(blocker), blocker.relatedId(), blocker.count());
            List<FormattedCharSequence> lines = f_96547_.m_92923_(blockerText, maxWidth);
            // A truncated list counts as having more after its last entry, so room is reserved
            // even after the final listed blocker.
            boolean moreAfter = i + 1 < deleteBlockers.size() || deleteBlockersTruncated;
            int requiredHeight = lines.size() * 10;
            // Leave room for the "more blockers" line when further entries follow
            int reserveHeight = moreAfter ? 10 : 0;
            // The block must fit its last line and, when more entries follow, one extra 10-pixel
            // row for the "more blockers" line. For example, with maxLineY 201 and y 190, a
            // one-line blocker with moreAfter needs 190 + 10 + 10 - 10 = 200 and fits. A two-line
            // blocker needs 210 and ends the loop.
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
        // The key is derived from the enum constant name, lowercased with Locale.ROOT so the
        // result does not depend on the default locale. Renaming a constant changes the
        // translation key it looks up.
        return "screen.solvezo.workbench.delete.result." + code.name().toLowerCase(Locale.ROOT);
    }

    private static String deleteBlockerTranslationKey(AdminDeleteBlockerDto blocker) {
        return "screen.solvezo.workbench.delete.blocker." + blocker.code().name().toLowerCase(Locale.ROOT);
    }

    private void drawDetailField(GuiGraphics graphics, int index, String labelKey, Component value) {
        // Rows are 13 pixels apart starting at 69. For example, index 9, the last gate field,
        // lands at 186.
        int y = 69 + index * 13;
        graphics.m_280614_(f_96547_, Component.m_237115_(labelKey), 12, y, 11513775, false);
        // Values start at column 102 and keep a 12-pixel right margin. The width never drops below
        // 24.
        int maxValueWidth = Math.max(24, f_97726_ - 102 - 12);
        boolean clipped = f_96547_.m_92852_(value) > maxValueWidth;
        Component shown = clipped ? fit(value, maxValueWidth) : value;
        graphics.m_280614_(f_96547_, shown, 102, y, 15263976, false);
        // Only clipped values get a hover region, and it carries the unclipped text. Its band from
        // y - 1 to y + 9 covers the drawn row.
        if (clipped) {
            detailTooltipRegions.add(new TooltipRegion(
                    f_97735_ + 102,
                    f_97736_ + y - 1,
                    f_97735_ + 102 + maxValueWidth,
                    f_97736_ + y + 9,
                    value.getString()));
        }
    }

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
            cancelDefinitionDelete();
            return true;
        }
        if (chooserOpen && keyCode == 256) {
            closeChooser();
            return true;
        }
        // A focused box receives every key except 256 and 258, and the key is reported handled
        // even when the box ignores it. Without this, keys typed into a box could also trigger
        // screen shortcuts.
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

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        EditBox focused = focusedEditableBox();
        if (focused != null) {
            focused.m_5534_(codePoint, modifiers);
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    private EditBox focusedEditableBox() {
        // While the chooser is open, no box counts as focused, so keys and characters go to the
        // chooser handling instead.
        if (!(isEditorMode() || commonMode) || chooserOpen) {
            return null;
        }
        if (m_7222_() instanceof EditBox box && box.f_93624_ && box.f_93623_) {
            return box;
        }
        return null;
    }
}
