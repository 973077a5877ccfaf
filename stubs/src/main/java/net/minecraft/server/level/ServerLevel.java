// Stand-in of the host (Minecraft / Forge) for this project: a server level: a map of block states, its players and its saved data.
package net.minecraft.server.level;

import java.util.concurrent.CopyOnWriteArrayList;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;

public class ServerLevel extends Level implements AutoCloseable {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final File blocksFile;

    public ServerLevel(MinecraftServer server, Executor executor, LevelStorageSource.LevelStorageAccess storage,
                       ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem stem,
                       ChunkProgressListener progressListener, boolean isDebug, long biomeZoomSeed,
                       List<?> customSpawners, boolean tickTime, Object randomSequences) {
        super(levelData, dimension, false);
        this.server = server;
        this.serverLevelData = levelData;
        Path folder = storage.m_197394_(dimension);
        this.dataStorage = new DimensionDataStorage(folder.resolve("data").toFile());
        this.blocksFile = folder.resolve("region").resolve("standin-blocks.dat").toFile();
        StoredBlocks.load(this, blocksFile);
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerLevelData m_6106_() {
        return serverLevelData;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        return players;
    }

    /** Stand-in: puts a player into this level's player list. */
    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    /** Stand-in: takes a player out of this level's player list. */
    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public long m_7328_() {
        return server.m_129910_().seed();
    }

    /** Saves this level's saved data and blocks unless skipSave; the first argument (a progress listener) may be null. */
    public void m_8643_(Object progressListener, boolean flush, boolean skipSave) {
        if (skipSave) return;
        dataStorage.m_78151_();
        StoredBlocks.save(this, blocksFile);
    }

    @Override
    public void close() {
    }
}
