// Stand-in of the host (Minecraft / Forge) for this project: a player's play connection; client-bound packets are recorded and titles printed.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer f_9743_;
    /** Stand-in: every packet sent to this client, in order. */
    public final List<Packet<?>> sentPackets = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.f_9743_ = player;
    }

    public void m_9829_(Packet<?> packet) {
        sentPackets.add(packet);
        if (packet instanceof ClientboundSetTitleTextPacket title) {
            f_9743_.receiveLine("[title] " + title.m_179401_().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            f_9743_.receiveLine("[subtitle] " + subtitle.m_179389_().getString());
        }
    }
}
