// Stand-in of the host (Minecraft / Forge) for this project: chat text (literal or translatable, with siblings).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message, FormattedText {
    /** translatable(key) */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, new Object[0]);
    }

    /** translatable(key, args...) */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, args == null ? new Object[0] : args.clone());
    }

    /** literal(text) */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(MutableComponent.Kind.LITERAL, text, new Object[0]);
    }

    /** empty() */
    static MutableComponent m_237119_() {
        return new MutableComponent(MutableComponent.Kind.EMPTY, "", new Object[0]);
    }

    /** copy(): a mutable deep copy with siblings and style. */
    MutableComponent m_6881_();

    /** The plain text: own contents resolved through the language table, then the siblings. */
    @Override
    String getString();
}
