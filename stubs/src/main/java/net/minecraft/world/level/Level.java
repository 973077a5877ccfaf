// Stand-in of the host (Minecraft / Forge) for this project: a level: its key, data and a plain map of block states (air by default).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));

    public final boolean f_46443_;
    protected final LevelData f_46442_;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    protected Level(LevelData levelData, ResourceKey<Level> dimension, boolean isClientSide) {
        this.f_46442_ = levelData;
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public LevelData m_6106_() {
        return f_46442_;
    }

    public MinecraftServer m_7654_() {
        return null;
    }

    public List<? extends Player> m_6907_() {
        return List.of();
    }

    /**
     * Any position at any height reads as air until set, whereas the game gives void air outside
     * its build height.
     */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_7949_());
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    /**
     * Flags are ignored, no neighbours update, and the result is always true, where the game
     * returns false outside the build height.
     */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.m_7949_();
        if (state == null || state.m_60795_()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        return true;
    }

    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Stand-in: every non-air block stored in this level. */
    public Map<BlockPos, BlockState> storedBlocks() {
        return java.util.Collections.unmodifiableMap(blocks);
    }

    /**
     * Every position counts as loaded here.
     */
    public boolean m_46805_(BlockPos pos) {
        return true;
    }

    public long m_46467_() {
        return f_46442_.m_6793_();
    }

    public long m_46468_() {
        return f_46442_.m_6792_();
    }

    public Difficulty m_46791_() {
        return f_46442_.m_5472_();
    }

    public GameRules m_46469_() {
        return f_46442_.m_5470_();
    }

    public BlockPos m_220360_() {
        return new BlockPos(f_46442_.m_6789_(), f_46442_.m_6527_(), f_46442_.m_6526_());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }
}
