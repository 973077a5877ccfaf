// Stand-in of the host (Minecraft / Forge) for this project: an open container menu (no slots in this stand-in).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int f_38840_;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType. */
    public MenuType<?> m_6772_() {
        if (menuType == null) {
            throw new IllegalStateException("This menu has no type");
        }
        return menuType;
    }

    /** stillValid. */
    public abstract boolean m_6875_(Player player);

    /** quickMoveStack. */
    public abstract ItemStack m_7648_(Player player, int slotIndex);

    /** broadcastChanges: the server tick calls it; with no slots there is nothing to send. */
    public void m_38946_() {
    }

    /** removed: the menu was closed. */
    public void m_6877_(Player player) {
    }

    /** stillValid(access, player, block): that block is at the position and the player is within 8 blocks of its centre. */
    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return access.m_39299_((level, pos) -> {
            if (!level.m_8055_(pos).m_60713_(block)) {
                return false;
            }
            double dx = player.m_20185_() - (pos.m_123341_() + 0.5D);
            double dy = player.m_20186_() - (pos.m_123342_() + 0.5D);
            double dz = player.m_20189_() - (pos.m_123343_() + 0.5D);
            return dx * dx + dy * dy + dz * dz <= 64.0D;
        }, true);
    }
}
