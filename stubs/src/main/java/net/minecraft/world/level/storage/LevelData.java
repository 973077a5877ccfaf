// Stand-in of the host (Minecraft / Forge) for this project: read access to a level's data (spawn, time, difficulty, rules).
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

public interface LevelData {
    int m_6789_();

    int m_6527_();

    int m_6526_();

    float m_6790_();

    long m_6793_();

    long m_6792_();

    GameRules m_5470_();

    Difficulty m_5472_();

    boolean m_5474_();
}
