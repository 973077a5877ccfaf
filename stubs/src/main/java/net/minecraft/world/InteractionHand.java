// Stand-in of the host (Minecraft / Forge) for this project: which hand a player uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
