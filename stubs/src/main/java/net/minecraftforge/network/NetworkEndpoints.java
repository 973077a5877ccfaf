// Stand-in of the host (Minecraft / Forge) for this project: the two ends of the one-process connection, set by the launcher/tests.
package net.minecraftforge.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class NetworkEndpoints {
    /** The running server; server-bound messages are queued on it. */
    public static volatile MinecraftServer server;
    /** The server player that the local client plays as; client-bound messages reach the client only for it. */
    public static volatile ServerPlayer clientPlayer;

    /** True when the player is the local client's player (same UUID, so a respawned copy still counts). */
    public static boolean isClientPlayer(ServerPlayer player) {
        ServerPlayer local = clientPlayer;
        return local != null && player != null && local.m_20148_().equals(player.m_20148_());
    }
}
