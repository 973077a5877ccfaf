// Stand-in of the host (Minecraft / Forge) for this project: the overworld's level data and the world data, saved as level.dat.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;

/**
 * Holds the overworld's spawn, clock, difficulty, game mode and two game rules, and load reads
 * back what save writes. A new instance starts in normal difficulty and creative mode, fixed here
 * rather than taken from world settings.
 */
public class PrimaryLevelData implements ServerLevelData, WorldData {
    private final String levelName;
    private final long seed;
    private final GameRules gameRules = new GameRules();
    private int spawnX;
    private int spawnY = 64;
    private int spawnZ;
    private float spawnAngle;
    private long gameTime;
    private long dayTime;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean difficultyLocked;
    private GameType gameType = GameType.CREATIVE;

    public PrimaryLevelData(String levelName, long seed) {
        this.levelName = levelName;
        this.seed = seed;
    }

    /** Reads the Data compound of a level.dat written by {@link #save()}. */
    public static PrimaryLevelData load(CompoundTag data, String fallbackName) {
        String name = data.m_128441_("LevelName") ? data.m_128461_("LevelName") : fallbackName;
        long seed = data.m_128469_("WorldGenSettings").m_128454_("seed");
        PrimaryLevelData result = new PrimaryLevelData(name, seed);
        result.spawnX = data.m_128451_("SpawnX");
        result.spawnY = data.m_128451_("SpawnY");
        result.spawnZ = data.m_128451_("SpawnZ");
        result.spawnAngle = data.m_128457_("SpawnAngle");
        result.gameTime = data.m_128454_("Time");
        result.dayTime = data.m_128454_("DayTime");
        int difficultyId = data.m_128451_("Difficulty");
        for (Difficulty d : Difficulty.values()) if (d.m_19028_() == difficultyId) result.difficulty = d;
        result.difficultyLocked = data.m_128471_("DifficultyLocked");
        int gameTypeId = data.m_128451_("GameType");
        for (GameType t : GameType.values()) if (t.m_46392_() == gameTypeId) result.gameType = t;
        CompoundTag rules = data.m_128469_("GameRules");
        // Only these two boolean rules are read and written, each as a string, while Minecraft
        // stores every game rule in this compound.
        for (GameRules.Key<GameRules.BooleanValue> key : java.util.List.of(GameRules.f_46140_, GameRules.f_46133_)) {
            if (rules.m_128441_(key.m_46328_())) {
                result.gameRules.m_46170_(key).m_46246_(Boolean.parseBoolean(rules.m_128461_(key.m_46328_())), null);
            }
        }
        return result;
    }

    /** The Data compound: spawn, clock, rules and a WorldGenSettings with the seed and overworld stem. */
    public CompoundTag save() {
        CompoundTag data = new CompoundTag();
        data.m_128359_("LevelName", levelName);
        data.m_128405_("SpawnX", spawnX);
        data.m_128405_("SpawnY", spawnY);
        data.m_128405_("SpawnZ", spawnZ);
        data.m_128350_("SpawnAngle", spawnAngle);
        data.m_128356_("Time", gameTime);
        data.m_128356_("DayTime", dayTime);
        data.m_128405_("Difficulty", difficulty.m_19028_());
        data.m_128379_("DifficultyLocked", difficultyLocked);
        data.m_128405_("GameType", gameType.m_46392_());
        CompoundTag rules = new CompoundTag();
        for (GameRules.Key<GameRules.BooleanValue> key : java.util.List.of(GameRules.f_46140_, GameRules.f_46133_)) {
            rules.m_128359_(key.m_46328_(), Boolean.toString(gameRules.m_46207_(key)));
        }
        data.m_128365_("GameRules", rules);
        CompoundTag generator = new CompoundTag();
        // The saved WorldGenSettings names only a fixed overworld stem, while Minecraft writes
        // every dimension and its other world-generation options.
        generator.m_128359_("type", "minecraft:noise");
        generator.m_128359_("settings", "minecraft:overworld");
        CompoundTag overworld = new CompoundTag();
        overworld.m_128359_("type", "minecraft:overworld");
        overworld.m_128365_("generator", generator);
        CompoundTag dimensions = new CompoundTag();
        dimensions.m_128365_("minecraft:overworld", overworld);
        CompoundTag worldGen = new CompoundTag();
        worldGen.m_128356_("seed", seed);
        worldGen.m_128365_("dimensions", dimensions);
        data.m_128365_("WorldGenSettings", worldGen);
        return data;
    }

    @Override
    public long seed() {
        return seed;
    }

    @Override
    public int m_6789_() {
        return spawnX;
    }

    @Override
    public int m_6527_() {
        return spawnY;
    }

    @Override
    public int m_6526_() {
        return spawnZ;
    }

    @Override
    public float m_6790_() {
        return spawnAngle;
    }

    @Override
    public long m_6793_() {
        return gameTime;
    }

    @Override
    public void m_6253_(long gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public long m_6792_() {
        return dayTime;
    }

    @Override
    public void m_6247_(long dayTime) {
        this.dayTime = dayTime;
    }

    @Override
    public GameRules m_5470_() {
        return gameRules;
    }

    @Override
    public Difficulty m_5472_() {
        return difficulty;
    }

    @Override
    public boolean m_5474_() {
        return difficultyLocked;
    }

    @Override
    public GameType m_5464_() {
        return gameType;
    }
}
