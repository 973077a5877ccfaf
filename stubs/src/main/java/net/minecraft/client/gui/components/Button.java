// Stand-in of the host (Minecraft / Forge) for this project: a push button, built with Button.builder(...).bounds(...).build().
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** builder */
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** onPress: fires only while visible and active. */
    public void m_5691_() {
        if (f_93624_ && f_93623_) {
            onPress.onPress(this);
        }
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    /** Enter, numpad Enter and Space press a focused button. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_ || !m_93696_()) {
            return false;
        }
        if (keyCode == InputConstants.KEY_ENTER || keyCode == InputConstants.KEY_SPACE
                || keyCode == InputConstants.KEY_NUMPADENTER) {
            m_5691_();
            return true;
        }
        return false;
    }

    /**
     * Prints the label as "[label]" (active) or "[(label)]" (inactive), centred but never starting left of the
     * button, so clicking at the printed position hits the button.
     */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        String label = m_6035_() == null ? "" : m_6035_().getString();
        String shown = f_93623_ ? "[" + label + "]" : "[(" + label + ")]";
        int textX = m_252754_() + Math.max(0, (f_93618_ - font.m_92895_(shown)) / 2);
        graphics.m_280056_(font, shown, textX, m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0, true);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** bounds */
        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build */
        public Button m_253136_() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
