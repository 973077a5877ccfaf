// Stand-in of the host (Minecraft / Forge) for this project: a network packet (held as an object; nothing is serialized).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
