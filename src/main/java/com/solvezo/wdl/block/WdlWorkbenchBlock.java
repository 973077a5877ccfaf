/*
 * Opens the workbench menu when a player uses the block, after a server-side check with
 * WdlAdminAuthorization.canUse. For an allowed player the server builds a WdlWorkbenchMenu bound
 * to the clicked position and opens it through Forge's NetworkHooks. A refused player gets a
 * translated message instead, and on the f_46443_ side the method returns SUCCESS without doing
 * anything more.
 */
package com.solvezo.wdl.block;

import com.solvezo.wdl.admin.WdlAdminAuthorization;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public final class WdlWorkbenchBlock extends Block {
    public WdlWorkbenchBlock(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level,
                                     BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When f_46443_ is true the method returns SUCCESS at once; the authorization check and
        // the menu opening run only on the other branch.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (!WdlAdminAuthorization.canUse(serverPlayer)) {
                serverPlayer.m_5661_(Component.m_237115_(
                    "message.solvezo.workbench.unauthorized"), true);
                // A refusal also returns CONSUME, so it is reported as handled in the same way as
                // a successful open.
                return InteractionResult.CONSUME;
            }
            MenuProvider provider = new SimpleMenuProvider(
                (containerId, inventory, ignored) -> new WdlWorkbenchMenu(containerId, inventory, pos),
                Component.m_237115_("block.solvezo.wdl_workbench"));
            // Passing pos to openScreen writes it into the extra data that Forge sends with the
            // open request, so the client can build its menu for the same block.
            NetworkHooks.openScreen(serverPlayer, provider, pos);
            return InteractionResult.CONSUME;
        }
        // Players that are not ServerPlayer instances get PASS, and no check or menu follows.
        return InteractionResult.PASS;
    }
}
