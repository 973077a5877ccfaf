/*
 * Defines the gate portal block, which stores an axis property and, on the server side, hands each
 * entity touching it to GateRuntimeManager.onEntityInside. The constructor sets AXIS to X in the
 * default state, which relies on m_7926_ having added AXIS to the state definition. The shape from
 * m_5939_ is the same for every state and position.
 */
package com.solvezo.wdl.block;

import com.solvezo.wdl.gate.GateRuntimeManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WdlPortalBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61364_;

    public WdlPortalBlock(Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(AXIS, Direction.Axis.X));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(AXIS);
    }

    @Override
    public VoxelShape m_5939_(
        BlockState state,
        BlockGetter level,
        BlockPos pos,
        CollisionContext context
    ) {
        // Returns the shape from Shapes.m_83040_ for every state and position, ignoring the
        // collision context.
        return Shapes.m_83040_();
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // The call is made only when f_46443_ is false and the level is a ServerLevel, so
        // GateRuntimeManager always receives a ServerLevel and is never called on the other
        // branch.
        if (!level.f_46443_ && level instanceof ServerLevel serverLevel) {
            GateRuntimeManager.onEntityInside(serverLevel, pos, entity);
        }
    }
}
