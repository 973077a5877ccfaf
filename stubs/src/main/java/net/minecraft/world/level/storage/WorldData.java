// Stand-in of the host (Minecraft / Forge) for this project: the saved world's top-level data.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;

public interface WorldData {
    Difficulty m_5472_();

    boolean m_5474_();

    GameType m_5464_();

    /** Stand-in: the world seed. */
    long seed();
}
