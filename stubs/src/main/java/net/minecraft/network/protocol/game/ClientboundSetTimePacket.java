// Stand-in of the host (Minecraft / Forge) for this project: packet telling the client the game and day time.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetTimePacket implements Packet<ClientGamePacketListener> {
    private final long dayTime;

    public ClientboundSetTimePacket(long gameTime, long dayTime, boolean daylightCycle) {
        // A stopped day cycle is sent as a negative day time, as the game does.
        long time = dayTime;
        if (!daylightCycle) {
            time = -time;
            if (time == 0L) time = -1L;
        }
        this.dayTime = time;
    }

    public long m_133361_() {
        return dayTime;
    }
}
