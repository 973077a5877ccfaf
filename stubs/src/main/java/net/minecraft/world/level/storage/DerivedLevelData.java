// Stand-in of the host (Minecraft / Forge) for this project: level data of an extra dimension, delegating to the overworld's data.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;

/**
 * Like Minecraft's DerivedLevelData, it reads most values through the wrapped data, but its clock
 * setters also write through to it, where Minecraft ignores them.
 */
public class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData;
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.worldData = worldData;
        this.wrapped = wrapped;
    }

    @Override
    public int m_6789_() {
        return wrapped.m_6789_();
    }

    @Override
    public int m_6527_() {
        return wrapped.m_6527_();
    }

    @Override
    public int m_6526_() {
        return wrapped.m_6526_();
    }

    @Override
    public float m_6790_() {
        return wrapped.m_6790_();
    }

    @Override
    public long m_6793_() {
        return wrapped.m_6793_();
    }

    @Override
    public long m_6792_() {
        return wrapped.m_6792_();
    }

    @Override
    public GameRules m_5470_() {
        return wrapped.m_5470_();
    }

    @Override
    public Difficulty m_5472_() {
        return worldData.m_5472_();
    }

    @Override
    public boolean m_5474_() {
        return worldData.m_5474_();
    }

    @Override
    public void m_6253_(long gameTime) {
        wrapped.m_6253_(gameTime);
    }

    @Override
    public void m_6247_(long dayTime) {
        wrapped.m_6247_(dayTime);
    }

    @Override
    public GameType m_5464_() {
        return worldData.m_5464_();
    }
}
