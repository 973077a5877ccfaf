// Stand-in of the host (Minecraft / Forge) for this project: GUI drawing that draws nothing but records the text of one frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** One piece of text drawn in this frame, at screen coordinates (pose translation applied). */
    public record Text(int x, int y, int color, String text, boolean tooltip) {
    }

    private final PoseStack pose = new PoseStack();
    private final List<Text> drawn = new ArrayList<>();

    public GuiGraphics(int guiWidth, int guiHeight) {
    }

    public PoseStack m_280168_() {
        return pose;
    }

    private void record(String text, int x, int y, int color, boolean tooltip) {
        if (text == null || text.isEmpty()) {
            return;
        }
        drawn.add(new Text(Math.round(x + pose.translateX()), Math.round(y + pose.translateY()), color, text, tooltip));
    }

    /** fill: nothing to record. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** drawString(Font, String, x, y, color, shadow) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        record(text, x, y, color, false);
        return x + font.m_92895_(text);
    }

    /** drawString(Font, Component, x, y, color, shadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text == null ? "" : text.getString(), x, y, color, shadow);
    }

    /** drawString(Font, FormattedCharSequence, x, y, color, shadow) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text == null ? "" : text.getString(), x, y, color, shadow);
    }

    /** renderComponentTooltip: lines start 12 px right of and 12 px above the mouse, 10 px apart. */
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        int y = mouseY - 12;
        for (Component line : lines) {
            record(line.getString(), mouseX + 12, y, 0xFFFFFF, true);
            y += 10;
        }
    }

    /** The frame's text as lines "x,y: text" sorted by y then x; tooltip lines read "x,y: (tooltip) text". */
    public List<String> frameText() {
        List<Text> sorted = new ArrayList<>(drawn);
        sorted.sort(Comparator.comparingInt(Text::y).thenComparingInt(Text::x));
        List<String> lines = new ArrayList<>();
        for (Text t : sorted) {
            lines.add(t.x() + "," + t.y() + ": " + (t.tooltip() ? "(tooltip) " : "") + t.text());
        }
        return lines;
    }
}
