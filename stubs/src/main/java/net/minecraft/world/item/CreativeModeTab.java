// Stand-in of the host (Minecraft / Forge) for this project: a creative-inventory tab (title, icon, listed items).
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private CreativeModeTab(Builder builder) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class ItemDisplayParameters {
    }

    public interface Output {
        /** accept. */
        void m_246326_(Item item);
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    /**
     * This stub's builder drops the title, icon and display items, so every built tab carries none
     * of them; the game's builder keeps each for the tab.
     */
    public static class Builder {
        /** title. */
        public Builder m_257941_(Component title) {
            return this;
        }

        /** icon. */
        public Builder m_257737_(Supplier<ItemStack> icon) {
            return this;
        }

        /** displayItems. */
        public Builder m_257501_(DisplayItemsGenerator generator) {
            return this;
        }

        /** build. */
        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }
}
