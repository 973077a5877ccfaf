// Stand-in of the host (Minecraft / Forge) for this project: the server-side data of a level (name, clock, game mode).
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;

public interface ServerLevelData extends LevelData {
    void m_6253_(long gameTime);

    void m_6247_(long dayTime);

    GameType m_5464_();
}
