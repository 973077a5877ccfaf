// Stand-in of the host (Minecraft / Forge) for this project: shared block-state properties (only those the mod uses).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    /** HORIZONTAL_AXIS: x or z. */
    public static final EnumProperty<Direction.Axis> f_61364_ =
        EnumProperty.m_61598_("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z);
}
