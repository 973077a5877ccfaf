/*
 * Copies a source world's dimension folders into a per-key directory under the active save and
 * records progress with two marker files. The prepare methods resolve the target and return at
 * once if the complete marker exists. Otherwise they write the importing marker, copy each folder,
 * write the complete marker and then delete the importing marker. A failure mid-copy leaves the
 * importing marker behind, so the next prepare resumes by copying everything again with overwrite.
 * isComplete requires the complete marker to be present and the importing marker to be absent.
 */
package com.solvezo.wdl.world.runtime;

import com.solvezo.wdl.SolveZo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public final class WorldMirror {
    /**
     * Only these subfolders are copied; anything else in the source world is ignored.
     */
    private static final List<String> DIMENSION_FOLDERS = List.of("region", "entities", "poi", "data");
    public static final String COMPLETE_MARKER = ".wdl-import-source";
    public static final String IMPORTING_MARKER = ".wdl-importing";

    private WorldMirror() {
    }

    /**
     * Example: key "wdl:foo/123" resolves to <save>/dimensions/wdl/foo/123. Normalizing and then
     * checking startsWith rejects paths that climb out of the save with "..".
     */
    public static Path runtimePath(MinecraftServer server, ResourceKey<Level> key) throws IOException {
        Path saveRoot = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        Path target = saveRoot
                .resolve("dimensions")
                .resolve(key.m_135782_().m_135827_())
                .resolve(key.m_135782_().m_135815_())
                .normalize();
        if (!target.startsWith(saveRoot)) {
            throw new IOException("Resolved dimension path escaped active save: " + target);
        }
        return target;
    }

    /**
     * Between writing the complete marker and deleting the importing one, both exist and this
     * returns false.
     */
    public static boolean isComplete(Path target) {
        return target != null
                && Files.isRegularFile(target.resolve(COMPLETE_MARKER))
                && !Files.exists(target.resolve(IMPORTING_MARKER));
    }

    /** Imports the source world into the runtime target, resuming an interrupted import if one is marked. */
    public static Path prepare(MinecraftServer server, ResourceKey<Level> key, Path sourceWorld) throws IOException {
        return prepareInternal(server, key, sourceWorld, false);
    }

    /** Like prepare, but fails if the runtime target already exists. */
    public static Path prepareFresh(MinecraftServer server, ResourceKey<Level> key, Path sourceWorld) throws IOException {
        return prepareInternal(server, key, sourceWorld, true);
    }

    private static Path prepareInternal(
            MinecraftServer server, ResourceKey<Level> key, Path sourceWorld, boolean requireFresh) throws IOException {
        Path target = runtimePath(server, key);
        if (requireFresh && Files.exists(target)) {
            throw new IOException("Fresh rotation target already exists: " + target);
        }
        Files.createDirectories(target);
        Path completeMarker = target.resolve(COMPLETE_MARKER);
        Path importingMarker = target.resolve(IMPORTING_MARKER);
        // This test comes before any importing check, so a target with both markers is treated as
        // done.
        if (Files.isRegularFile(completeMarker)) {
            SolveZo.LOGGER.info("WDL dimension mirror already prepared: {}", target);
            return target;
        }

        boolean targetHasWorldData = DIMENSION_FOLDERS.stream().anyMatch(name -> Files.exists(target.resolve(name)));
        // World data without an importing marker is of unknown origin, so the method refuses
        // rather than overwrite it.
        if (targetHasWorldData && !Files.isRegularFile(importingMarker)) {
            throw new IOException(
                    "Target contains an incomplete/unmarked import: " + target
                            + ". This can be left by an interrupted previous import/copy operation. "
                            + "Back up and delete this target folder, then run /wdl load again.");
        }

        // An existing importing marker is kept, so its source and start time stay those of the
        // first attempt.
        if (!Files.isRegularFile(importingMarker)) {
            String markerText = "source=" + sourceWorld.toAbsolutePath().normalize() + System.lineSeparator()
                    + "started_at=" + Instant.now() + System.lineSeparator()
                    + "mode=MIRROR_ONCE_PHASE1B_ASYNC" + System.lineSeparator();
            Files.writeString(importingMarker, markerText, StandardCharsets.UTF_8);
        } else {
            SolveZo.LOGGER.warn("WDL resuming interrupted import into {}", target);
        }

        SolveZo.LOGGER.info("WDL importing external world storage in background: {} -> {}", sourceWorld, target);
        // A resumed import copies every file again with REPLACE_EXISTING.
        for (String folder : DIMENSION_FOLDERS) {
            copyTreeIfPresent(sourceWorld.resolve(folder), target.resolve(folder));
        }

        String markerText = "source=" + sourceWorld.toAbsolutePath().normalize() + System.lineSeparator()
                + "imported_at=" + Instant.now() + System.lineSeparator()
                + "mode=MIRROR_ONCE_PHASE1B_ASYNC" + System.lineSeparator();
        // Writing this marker before deleting the importing one means a crash between them still
        // counts as finished on the next prepare.
        Files.writeString(completeMarker, markerText, StandardCharsets.UTF_8);
        Files.deleteIfExists(importingMarker);
        SolveZo.LOGGER.info("WDL background import finished: {}", target);
        return target;
    }

    /**
     * A missing or non-directory source is skipped. Files already in the target but absent from
     * the source are left in place.
     */
    private static void copyTreeIfPresent(Path source, Path target) throws IOException {
        if (!Files.isDirectory(source)) {
            return;
        }

        try (Stream<Path> stream = Files.walk(source)) {
            for (Path path : (Iterable<Path>) stream::iterator) {
                Path relative = source.relativize(path);
                Path out = target.resolve(relative);
                if (Files.isDirectory(path)) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(path, out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
