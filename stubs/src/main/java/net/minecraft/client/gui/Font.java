// Stand-in of the host (Minecraft / Forge) for this project: font metrics, every character 6 px wide, lines 9 px high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    /** lineHeight as the mod spells it (see the stand-in report). */
    public final int f_92713_ = 9;

    /** width(String) */
    public int m_92895_(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** width(FormattedText) */
    public int m_92852_(FormattedText text) {
        return text == null ? 0 : m_92895_(text.getString());
    }

    /** plainSubstrByWidth: the longest prefix that is at most maxWidth wide. */
    public String m_92834_(String text, int maxWidth) {
        int end = 0;
        int width = 0;
        while (end < text.length()) {
            int next = text.offsetByCodePoints(end, 1);
            if (width + CHAR_WIDTH > maxWidth) {
                break;
            }
            width += CHAR_WIDTH;
            end = next;
        }
        return text.substring(0, end);
    }

    /** split: word-wraps the text into lines at most maxWidth wide (a word too long is cut). */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String all = text == null ? "" : text.getString();
        if (all.isEmpty()) {
            return lines;
        }
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : all.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (word.isEmpty() && line.length() > 0) {
                    continue;
                }
                int needed = line.length() == 0 ? word.length() : line.length() + 1 + word.length();
                if (needed <= maxChars) {
                    if (line.length() > 0) {
                        line.append(' ');
                    }
                    line.append(word);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(FormattedCharSequence.ofText(line.toString()));
                    line.setLength(0);
                }
                while (word.length() > maxChars) {
                    lines.add(FormattedCharSequence.ofText(word.substring(0, maxChars)));
                    word = word.substring(maxChars);
                }
                line.append(word);
            }
            lines.add(FormattedCharSequence.ofText(line.toString()));
        }
        return lines;
    }
}
