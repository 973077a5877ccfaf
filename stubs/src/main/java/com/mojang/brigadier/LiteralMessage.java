// Stand-in of the host (Minecraft / Forge) for this project: Brigadier's plain-string Message.
package com.mojang.brigadier;

public final class LiteralMessage implements Message {
    private final String text;

    public LiteralMessage(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
