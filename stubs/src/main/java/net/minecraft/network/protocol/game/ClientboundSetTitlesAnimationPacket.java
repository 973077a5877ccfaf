// Stand-in of the host (Minecraft / Forge) for this project: packet setting title fade-in / stay / fade-out ticks.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetTitlesAnimationPacket implements Packet<ClientGamePacketListener> {
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;

    public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
    }

    public int m_179410_() {
        return fadeIn;
    }

    public int m_179411_() {
        return stay;
    }

    public int m_179412_() {
        return fadeOut;
    }
}
