package com.solvezo.wdl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraftforge.launch.Launcher;

/**
 * The stand-in host started with the mod, driven as the launcher drives it. The mod loads once per test JVM (as the game
 * loads it once), so every game shares one game folder; {@link #fresh()} clears what an earlier game left there.
 */
public final class TestGame {
    public static final Path DIR = tempDir();

    public final List<String> out = new ArrayList<>();
    private Launcher launcher;

    /** A game folder without config, source worlds or saves. */
    public static TestGame fresh() {
        for (String sub : new String[] {"config", "WDL_custom_dimensions", "saves", "WDL_backups"}) delete(DIR.resolve(sub));
        return new TestGame();
    }

    /** Writes a file under the game folder. */
    public TestGame file(String path, String text) {
        try {
            Path file = DIR.resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** A source world folder WDL_custom_dimensions/&lt;folder&gt; with a level.dat (spawn, seed, overworld stem) and region/. */
    public TestGame world(String folder, int spawnX, int spawnY, int spawnZ) {
        CompoundTag generator = new CompoundTag();
        generator.m_128359_("type", "minecraft:noise");
        CompoundTag stem = new CompoundTag();
        stem.m_128359_("type", "minecraft:overworld");
        stem.m_128365_("generator", generator);
        CompoundTag dimensions = new CompoundTag();
        dimensions.m_128365_("minecraft:overworld", stem);
        CompoundTag worldGen = new CompoundTag();
        worldGen.m_128356_("seed", 1234L);
        worldGen.m_128365_("dimensions", dimensions);
        CompoundTag data = new CompoundTag();
        data.m_128405_("SpawnX", spawnX);
        data.m_128405_("SpawnY", spawnY);
        data.m_128405_("SpawnZ", spawnZ);
        data.m_128365_("WorldGenSettings", worldGen);
        CompoundTag root = new CompoundTag();
        root.m_128365_("Data", data);
        Path dir = DIR.resolve("WDL_custom_dimensions").resolve(folder);
        try {
            Files.createDirectories(dir.resolve("region"));
            NbtIo.m_128944_(root, dir.resolve("level.dat").toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Starts the server on the world "world" and logs the player in. */
    public TestGame start() {
        launcher = new Launcher(DIR, "world", out::add);
        launcher.start(null);
        return this;
    }

    /** Stops the server and starts it again on the same folder. */
    public TestGame restart() {
        launcher.stop();
        return start();
    }

    /** Feeds input lines to the launcher and returns what they printed. */
    public List<String> run(String... lines) {
        int from = out.size();
        for (String line : lines) launcher.handle(line);
        return new ArrayList<>(out.subList(from, out.size()));
    }

    /** Ticks, pausing 10 ms between ticks for the background world import, until done holds (at most 10 s); returns done. */
    public boolean tickUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            run("tick 1");
        }
        return done.getAsBoolean();
    }

    /** /wdl load, ticks until the import has staged the world, then /wdl mount and a tick; true once its level is there. */
    public boolean mount(String id) {
        run("/wdl load " + id);
        tickUntil(() -> com.solvezo.wdl.world.runtime.ExternalDimensionLoader.isStaged(id));
        run("/wdl mount " + id, "tick 1");
        return com.solvezo.wdl.world.runtime.ExternalDimensionLoader.getLoadedWorld(id).isPresent();
    }

    public Launcher launcher() {
        return launcher;
    }

    public Path path(String path) {
        return DIR.resolve(path);
    }

    public String read(String path) {
        try {
            return Files.readString(DIR.resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path tempDir() {
        try {
            return Files.createTempDirectory("solvezo-game");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void delete(Path path) {
        if (!Files.exists(path)) return;
        try (Stream<Path> files = Files.walk(path)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
