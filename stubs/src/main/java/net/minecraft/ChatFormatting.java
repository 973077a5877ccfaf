// Stand-in of the host (Minecraft / Forge) for this project: the chat colours and formats.
package net.minecraft;

public enum ChatFormatting {
    YELLOW
}
