// Stand-in of the host (Minecraft / Forge) for this project: packet telling the client the difficulty and whether it is locked.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.Difficulty;

public class ClientboundChangeDifficultyPacket implements Packet<ClientGamePacketListener> {
    private final Difficulty difficulty;
    private final boolean locked;

    public ClientboundChangeDifficultyPacket(Difficulty difficulty, boolean locked) {
        this.difficulty = difficulty;
        this.locked = locked;
    }

    public Difficulty m_131817_() {
        return difficulty;
    }

    public boolean m_131820_() {
        return locked;
    }
}
