// Stand-in of the host (Minecraft / Forge) for this project: how a block is rendered.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL
}
