// Stand-in of the host (Minecraft / Forge) for this project: makes a client menu from the extra data sent with the open request.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

@FunctionalInterface
public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.ExtendedFactory<T> {
    @Override
    T create(int windowId, Inventory inv, FriendlyByteBuf data);
}
