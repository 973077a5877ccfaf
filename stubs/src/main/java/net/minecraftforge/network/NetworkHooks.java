// Stand-in of the host (Minecraft / Forge) for this project: opens a menu on the server and its screen on the client, with extra data.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class NetworkHooks {
    /** Largest extra data Forge lets an open-screen message carry. */
    public static final int MAX_EXTRA_DATA_BYTES = 32600;

    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        openScreen(player, provider, buf -> buf.m_130064_(pos));
    }

    /**
     * Closes an open menu, makes the server menu with the next container id, makes it the player's open menu, and
     * (for the local client's player) queues the client side: menu from the type with a copy of the extra bytes, then the screen.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.f_36096_ != player.f_36095_) player.m_6915_();
        int containerId = player.nextContainerId();
        FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extra);
        if (extra.readableBytes() > MAX_EXTRA_DATA_BYTES) {
            throw new IllegalArgumentException("Invalid PacketBuffer for openGui, found " + extra.readableBytes() + " bytes");
        }
        byte[] bytes = new byte[extra.readableBytes()];
        extra.readBytes(bytes);
        AbstractContainerMenu menu = provider.m_7208_(containerId, player.m_150109_(), player);
        if (menu == null) return;
        MenuType<?> type = menu.m_6772_();
        Component title = provider.m_5446_();
        player.openMenu(menu);
        if (FMLEnvironment.dist != Dist.CLIENT || !NetworkEndpoints.isClientPlayer(player)) return;
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.execute(() -> {
            Player local = minecraft.f_91074_;
            Inventory inventory = local != null ? local.m_150109_() : player.m_150109_();
            MenuScreens.openScreen(type, containerId, inventory, title, new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
        });
    }
}
