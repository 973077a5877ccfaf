/*
 * When used on a block, asks GateRuntimeManager to activate a gate, passing the server player and
 * the context's m_43724_ and m_8083_ values, and returns its result.
 */
package com.solvezo.wdl.item;

import com.solvezo.wdl.gate.GateRuntimeManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

public final class DimensionIgniterItem extends Item {
    public DimensionIgniterItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // When the level's f_46443_ flag is set, reports SUCCESS without activating. Non-server
        // players get PASS.
        if (context.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (context.m_43723_() instanceof ServerPlayer player) {
            return GateRuntimeManager.tryActivate(player, context.m_43724_(), context.m_8083_());
        }
        return InteractionResult.PASS;
    }
}
