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
    private final int guiWidth;
    private final int guiHeight;

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public int m_280182_() {
        return guiWidth;
    }

    public int m_280206_() {
        return guiHeight;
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

    /** drawString(Font, String, x, y, color) */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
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

    /** drawCenteredString(Font, Component, centerX, y, color) */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        String s = text == null ? "" : text.getString();
        m_280056_(font, s, centerX - font.m_92895_(s) / 2, y, color, true);
    }

    /** renderComponentTooltip: lines start 12 px right of and 12 px above the mouse, 10 px apart. */
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        int y = mouseY - 12;
        for (Component line : lines) {
            record(line.getString(), mouseX + 12, y, 0xFFFFFF, true);
            y += 10;
        }
    }

    /** renderTooltip(Font, Component, x, y) */
    public void m_280557_(Font font, Component line, int mouseX, int mouseY) {
        m_280666_(font, List.of(line), mouseX, mouseY);
    }

    /** Everything drawn so far in this frame, in drawing order. */
    public List<Text> frameEntries() {
        return List.copyOf(drawn);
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
