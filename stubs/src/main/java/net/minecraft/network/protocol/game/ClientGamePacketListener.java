// Stand-in of the host (Minecraft / Forge) for this project: the client side of the play connection (marker type of client-bound packets).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
