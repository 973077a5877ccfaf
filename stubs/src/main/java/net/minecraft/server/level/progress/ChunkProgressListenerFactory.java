// Stand-in of the host (Minecraft / Forge) for this project: makes chunk progress listeners for new levels.
package net.minecraft.server.level.progress;

public interface ChunkProgressListenerFactory {
    ChunkProgressListener m_9620_(int radius);
}
