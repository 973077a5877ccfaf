// Stand-in of the host (Minecraft / Forge) for this project: Brigadier's marker for a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
