// Stand-in of the host (Minecraft / Forge) for this project: the integrated server: world folder, levels, players, task queue, tick loop, commands.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.server.level.progress.ChunkProgressListenerFactory;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflection-visible shape (the mod looks fields up by declared type): exactly one field each of
 * LevelStorageSource.LevelStorageAccess, Executor and ChunkProgressListenerFactory, and the live levels
 * map as the first Map field.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final LevelStorageSource.LevelStorageAccess storageSource;
    private final Executor executor = this::execute;
    private final ChunkProgressListenerFactory progressListenerFactory = radius -> new ChunkProgressListener() {
    };
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Path gameDir;
    private final String worldName;
    private final PlayerList playerList = new PlayerList(this);
    private PrimaryLevelData worldData;
    private RegistryAccess.Frozen registryAccess;
    private Commands commands;
    private int tickCount;
    private boolean running;
    private boolean worldsDirty;

    public MinecraftServer(Path gameDir, String worldName) {
        this.gameDir = gameDir;
        this.worldName = worldName;
        this.storageSource = new LevelStorageSource(gameDir.resolve("saves")).m_78260_(worldName);
    }

    /** Creates the overworld, data storage and commands; posts RegisterCommands, ServerStarting, ServerStarted. */
    public void start() {
        try {
            Files.createDirectories(m_129843_(LevelResource.f_78182_));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        worldData = readLevelDat();
        LevelStem overworldStem = new LevelStem(new ResourceLocation("overworld"),
                new LevelStem.Generator(new ResourceLocation("noise")));
        // Only the overworld stem is registered, so only one level is ever created here; the game
        // builds a level for every dimension stem, the nether and the end included.
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.f_256862_);
        stems.register(LevelStem.f_63971_, overworldStem);
        registryAccess = RegistryAccess.of(stems);
        ServerLevel overworld = new ServerLevel(this, executor, storageSource, worldData, Level.f_46428_, overworldStem,
                progressListenerFactory.m_9620_(11), false, BiomeManager.m_47877_(worldData.seed()), List.of(), true, null);
        levels.put(Level.f_46428_, overworld);
        writeLevelDat();
        running = true;
        commands = new Commands();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    private PrimaryLevelData readLevelDat() {
        File file = m_129843_(LevelResource.f_78176_).toFile();
        if (file.isFile()) {
            try {
                return PrimaryLevelData.load(NbtIo.m_128937_(file).m_128469_("Data"), worldName);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + file, e);
            }
        }
        return new PrimaryLevelData(worldName, new Random().nextLong());
    }

    private void writeLevelDat() {
        CompoundTag root = new CompoundTag();
        root.m_128365_("Data", worldData.save());
        try {
            NbtIo.m_128944_(root, m_129843_(LevelResource.f_78176_).toFile());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write level.dat", e);
        }
    }

    /** One tick: START event, queued tasks, block contact of players, open menus, END event, clocks. */
    public void tickServer() {
        // The tick counter rises at the end of this method, so START and END handlers read one
        // less than in the game, which increments it right after posting START.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        runAllTasks();
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
                if (player.m_284548_() == level && player.m_6084_()) player.checkInsideBlocks();
            }
        }
        for (ServerPlayer player : new ArrayList<>(playerList.m_11314_())) player.tickMenu();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        worldData.m_6253_(worldData.m_6793_() + 1L);
        if (worldData.m_5470_().m_46207_(GameRules.f_46140_)) worldData.m_6247_(worldData.m_6792_() + 1L);
        // Nothing here saves periodically, unlike the game's autosave during ticks, so data
        // reaches disk only through saveAll or stop.
        tickCount++;
    }

    /** Always queues; safe from any thread. The task runs on the next runAllTasks / tick. */
    public void execute(Runnable task) {
        // On its own server thread the game runs the task at once; here even a call from inside a
        // running task is queued behind the tasks already waiting.
        tasks.add(task);
    }

    /** Runs queued tasks until the queue is empty (tasks they queue run too); a failing task is logged. */
    public void runAllTasks() {
        Runnable task;
        int guard = 0;
        // At most 100,000 tasks run per call and any others stay queued for the next call, whereas
        // the game drains its queue without a cap.
        while (guard++ < 100_000 && (task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on the server thread", e);
            }
        }
    }

    /** ServerStopping, players logged out and saved, levels saved, ServerStopped. */
    public void stop() {
        if (!running) return;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        saveAll();
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            level.close();
        }
        running = false;
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    /** Saves each level's saved data, the online players and level.dat. */
    public void saveAll() {
        playerList.m_11302_();
        for (ServerLevel level : new ArrayList<>(levels.values())) level.m_8643_(null, true, false);
        writeLevelDat();
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> m_129785_() {
        // Returns a copy, so levels put into the map afterwards are not seen through it; the game
        // hands back a live view of its levels.
        return new ArrayList<>(levels.values());
    }

    /** Forge: the live levels map (mutations are seen by getLevel and the tick). */
    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() {
        return levels;
    }

    public void markWorldsDirty() {
        worldsDirty = true;
    }

    public Path m_129843_(LevelResource resource) {
        return storageSource.m_78283_(resource);
    }

    public WorldData m_129910_() {
        return worldData;
    }

    public RegistryAccess.Frozen m_206579_() {
        return registryAccess;
    }

    public int m_129921_() {
        return tickCount;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** Runs a command line as the console (op level 4). */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, m_129783_(), null, 4, "Server");
    }

    /** Stand-in: runs a command line as that player; failures are printed through the player's messages. */
    public int runCommand(ServerPlayer player, String command) {
        return commands.performPrefixedCommand(player.m_20203_(), command);
    }
}
