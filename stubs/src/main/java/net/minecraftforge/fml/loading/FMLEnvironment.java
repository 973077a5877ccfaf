// Stand-in of the host (Minecraft / Forge) for this project: the side this process runs as (a one-process game: CLIENT by default).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Stand-in: settable by the launcher/tests (DEDICATED_SERVER runs no client code). */
    public static volatile Dist dist = Dist.CLIENT;
}
