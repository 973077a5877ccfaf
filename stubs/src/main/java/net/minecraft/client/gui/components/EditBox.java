// Stand-in of the host (Minecraft / Forge) for this project: a one-line text field with cursor, max length, responder and editing keys.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private int cursor;
    private int displayPos;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setMaxLength: a longer value is cut (and reported). */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    /** setValue: cut to the max length, cursor to the end, responder told. */
    public void m_94144_(String text) {
        // Minecraft first tests the new text against the box's filter, as it also does on insert,
        // and keeps the old value if the test fails; this stub has no filter.
        value = text == null ? "" : text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setEditable */
    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    private void changed() {
        cursor = Math.max(0, Math.min(cursor, value.length()));
        if (responder != null) {
            responder.accept(value);
        }
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_() && editable;
    }

    /** insertText at the cursor, keeping to the max length. */
    public void m_94164_(String text) {
        int room = maxLength - value.length();
        if (room <= 0 || text.isEmpty()) {
            return;
        }
        String insert = text.length() > room ? text.substring(0, room) : text;
        value = value.substring(0, cursor) + insert + value.substring(cursor);
        cursor += insert.length();
        changed();
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (codePoint >= ' ' && codePoint != 127 && codePoint != '\u00a7') {
            m_94164_(String.valueOf(codePoint));
        }
        // Minecraft returns false for a character it does not accept; this stub returns true for
        // every character while input can be taken.
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Minecraft's EditBox also handles select-all, copy, cut and paste, Shift selection and
        // Ctrl word moves here; this stub has no selection and handles only these six keys.
        switch (keyCode) {
            case InputConstants.KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
                return true;
            }
            case InputConstants.KEY_DELETE -> {
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    changed();
                }
                return true;
            }
            case InputConstants.KEY_LEFT -> {
                cursor = Math.max(0, cursor - 1);
                return true;
            }
            case InputConstants.KEY_RIGHT -> {
                cursor = Math.min(value.length(), cursor + 1);
                return true;
            }
            case InputConstants.KEY_HOME -> {
                cursor = 0;
                return true;
            }
            case InputConstants.KEY_END -> {
                cursor = value.length();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** A click puts the cursor at the clicked character. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        int chars = (int) Math.floor((mouseX - m_252754_() - 4) / Font.CHAR_WIDTH);
        cursor = Math.max(0, Math.min(value.length(), displayPos + Math.max(0, chars)));
    }

    private int innerWidth() {
        return Math.max(0, f_93618_ - 8);
    }

    /**
     * Prints the visible part of the value as "{value}" (editable) or "{(value)}" (read-only); a focused box shows
     * its cursor as "|".
     */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int maxChars = innerWidth() / Font.CHAR_WIDTH;
        if (cursor < displayPos) {
            displayPos = cursor;
        }
        if (cursor - displayPos > maxChars) {
            displayPos = cursor - maxChars;
        }
        displayPos = Math.max(0, Math.min(displayPos, value.length()));
        String shown = font.m_92834_(value.substring(displayPos), innerWidth());
        if (m_93696_() && editable) {
            int at = Math.min(shown.length(), cursor - displayPos);
            shown = shown.substring(0, at) + "|" + shown.substring(at);
        }
        shown = editable && f_93623_ ? "{" + shown + "}" : "{(" + shown + ")}";
        graphics.m_280056_(font, shown, m_252754_() + 4, m_252907_() + (f_93619_ - 8) / 2,
                editable ? 0xE0E0E0 : 0x707070, true);
    }
}
