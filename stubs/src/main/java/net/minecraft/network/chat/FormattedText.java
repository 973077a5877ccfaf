// Stand-in of the host (Minecraft / Forge) for this project: text that can be measured and drawn.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
