// Stand-in of the host (Minecraft / Forge) for this project: a kind of menu and how to make one on the client.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }

    /** Stand-in: a factory that also reads the extra data sent with the open request (Forge's IContainerFactory). */
    @FunctionalInterface
    public interface ExtendedFactory<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory, FriendlyByteBuf extraData);
    }

    private final MenuSupplier<T> supplier;
    private final ExtendedFactory<T> extended;

    /** Stand-in: a menu type made from extra data (pass a 3-argument lambda, or cast a method reference). */
    public MenuType(ExtendedFactory<T> extended) {
        this.supplier = null;
        this.extended = extended;
    }

    /** Stand-in: create with the extra data (ignored by a plain supplier). */
    public T create(int containerId, Inventory inventory, FriendlyByteBuf extraData) {
        return extended != null ? extended.create(containerId, inventory, extraData) : supplier.create(containerId, inventory);
    }
}
