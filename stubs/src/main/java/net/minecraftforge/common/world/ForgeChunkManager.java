// Stand-in of the host (Minecraft / Forge) for this project: Forge's forced-chunk registry (no chunk is ever forced here).
package net.minecraftforge.common.world;

import net.minecraft.server.level.ServerLevel;

public final class ForgeChunkManager {
    public static boolean hasForcedChunks(ServerLevel level) {
        return false;
    }
}
