// Stand-in of the host (Minecraft / Forge) for this project: a player's play connection; client-bound packets are recorded; titles, time and difficulty printed.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer f_9743_;
    /** Stand-in: every packet sent to this client, in order. */
    public final List<Packet<?>> sentPackets = new ArrayList<>();
    private String shownTime;
    private String shownDifficulty;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.f_9743_ = player;
    }

    public void m_9829_(Packet<?> packet) {
        sentPackets.add(packet);
        if (packet instanceof ClientboundSetTitleTextPacket title) {
            f_9743_.receiveLine("[title] " + title.m_179401_().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            f_9743_.receiveLine("[subtitle] " + subtitle.m_179389_().getString());
        } else if (packet instanceof ClientboundSetTimePacket time) {
            // A negative day time stops the cycle; what the client shows is printed when it changes.
            long dayTime = time.m_133361_();
            String line = "[time] " + (dayTime < 0 ? -dayTime + " (fixed)" : dayTime);
            if (!line.equals(shownTime)) f_9743_.receiveLine(shownTime = line);
        } else if (packet instanceof ClientboundChangeDifficultyPacket difficulty) {
            String line = "[difficulty] " + difficulty.m_131817_() + (difficulty.m_131820_() ? " (locked)" : "");
            if (!line.equals(shownDifficulty)) f_9743_.receiveLine(shownDifficulty = line);
        }
    }
}
