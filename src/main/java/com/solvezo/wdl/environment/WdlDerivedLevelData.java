/*
 * Level data for one dimension that replaces day time and difficulty with the dimension's fixed
 * environment settings and otherwise falls back to the wrapped level data. The environment is
 * looked up in the catalog on every call, so config changes apply without rebuilding the object.
 */
package com.solvezo.wdl.environment;

import com.solvezo.wdl.config.DimensionEnvironmentDefinition;
import com.solvezo.wdl.world.DimensionCatalog;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;

public final class WdlDerivedLevelData extends DerivedLevelData {
    private final String dimensionId;

    public WdlDerivedLevelData(WorldData worldData, ServerLevelData wrapped, String dimensionId) {
        super(worldData, wrapped);
        this.dimensionId = dimensionId;
    }

    @Override
    public long m_6792_() {
        DimensionEnvironmentDefinition environment = environment();
        return environment.hasFixedTime() ? environment.fixedTime() : super.m_6792_();
    }

    @Override
    public void m_6247_(long dayTime) {
        // Day-time writes are dropped while the time is fixed, which leaves the stored value
        // untouched.
        if (environment().hasFixedTime()) return;
        super.m_6247_(dayTime);
    }

    @Override
    public Difficulty m_5472_() {
        Difficulty fixed = environment().fixedDifficulty();
        return fixed != null ? fixed : super.m_5472_();
    }

    @Override
    public boolean m_5474_() {
        // Difficulty reads as locked whenever it is fixed; otherwise the wrapped lock applies.
        return environment().hasFixedDifficulty() || super.m_5474_();
    }

    /**
     * Uses the stored id directly as the catalog key, and a missing or disabled entry means
     * inherit.
     */
    private DimensionEnvironmentDefinition environment() {
        return DimensionCatalog.get(dimensionId)
                .filter(info -> info.definition().enabled())
                .map(info -> info.definition().environment())
                .orElseGet(DimensionEnvironmentDefinition::inherit);
    }
}
