// Stand-in of the host (Minecraft / Forge) for this project: level data whose spawn can be set.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface WritableLevelData extends LevelData {
    void m_7250_(BlockPos pos, float angle);
}
