// Stand-in of the host (Minecraft / Forge) for this project: a listener told about spawn-chunk progress (nothing is generated here).
package net.minecraft.server.level.progress;

public interface ChunkProgressListener {
}
