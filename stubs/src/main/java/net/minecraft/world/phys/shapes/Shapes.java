// Stand-in of the host (Minecraft / Forge) for this project: the two shapes the stand-in knows.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(true);
    private static final VoxelShape BLOCK = new VoxelShape(false);

    /** empty. */
    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    /** block (full cube). */
    public static VoxelShape m_83144_() {
        return BLOCK;
    }
}
