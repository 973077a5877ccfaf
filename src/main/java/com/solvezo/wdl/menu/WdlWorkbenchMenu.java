/*
 * Binds a workbench menu to one block position and keeps it valid only while its player passes the
 * admin check and the m_38889_ test against the workbench block there. The buffer constructor
 * reads that position from the packet and delegates to the position constructor. Each m_38946_
 * pass re-runs m_6875_ and calls m_6915_ on a server owner who no longer qualifies, so losing
 * admin rights closes the screen without any extra packet.
 */
package com.solvezo.wdl.menu;

import com.solvezo.wdl.admin.WdlAdminAuthorization;
import com.solvezo.wdl.registry.ModBlocks;
import com.solvezo.wdl.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class WdlWorkbenchMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    private final BlockPos blockPos;
    /**
     * The player whose inventory opened the menu; m_38946_ rechecks this player, not every viewer.
     */
    private final Player owner;

    public WdlWorkbenchMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.m_130135_());
    }

    public WdlWorkbenchMenu(int containerId, Inventory inventory, BlockPos blockPos) {
        super((MenuType) ModMenus.WDL_WORKBENCH.get(), containerId);
        this.blockPos = blockPos.m_7949_();
        this.access = ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), this.blockPos);
        this.owner = inventory.f_35978_;
    }

    public BlockPos blockPos() {
        return this.blockPos;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Only server players face the admin check; any other player is judged by the block test
        // alone.
        if (player instanceof ServerPlayer serverPlayer && !WdlAdminAuthorization.canUse(serverPlayer)) {
            return false;
        }
        return m_38889_(this.access, player, (Block) ModBlocks.WDL_WORKBENCH.get());
    }

    @Override
    public void m_38946_() {
        super.m_38946_();
        if (this.owner instanceof ServerPlayer serverPlayer && !this.m_6875_(serverPlayer)) {
            serverPlayer.m_6915_();
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        // Moves nothing for any slot index, always answering ItemStack.f_41583_.
        return ItemStack.f_41583_;
    }
}
