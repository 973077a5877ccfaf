// Stand-in of the host (Minecraft / Forge) for this project: a collision shape; only a box or nothing.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    private final boolean empty;

    VoxelShape(boolean empty) {
        this.empty = empty;
    }

    /** isEmpty. */
    public boolean m_83281_() {
        return empty;
    }

    @Override
    public String toString() {
        return empty ? "VoxelShape[empty]" : "VoxelShape[block]";
    }
}
