// Stand-in of the host (Minecraft / Forge) for this project: Brigadier's Message (text of a command error).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
