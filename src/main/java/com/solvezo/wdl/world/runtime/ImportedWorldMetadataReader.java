/*
 * Opens level.dat in the given world folder and reads the spawn position, spawn angle and seed out
 * of its Data tag into an ImportedWorldMetadata. Spawn and seed each carry a flag telling whether
 * they were really found, and a missing file or any read error gives unknown metadata instead.
 */
package com.solvezo.wdl.world.runtime;

import com.solvezo.wdl.SolveZo;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Reads spawn and seed metadata from an imported world's {@code level.dat}.
 *
 * <p>Missing fields fall back to defaults, and any read failure yields unknown metadata.</p>
 */
public final class ImportedWorldMetadataReader {
    private ImportedWorldMetadataReader() {
    }

    public static ImportedWorldMetadata read(Path worldPath) {
        Path levelDat = worldPath.resolve("level.dat");
        try {
            CompoundTag root = NbtIo.m_128937_(levelDat.toFile());
            if (root == null || !root.m_128425_("Data", 10)) {
                return ImportedWorldMetadata.unknown();
            }

            CompoundTag data = root.m_128469_("Data");
            // Spawn counts as present only when all three coordinates pass the check. If any one
            // is missing, none are read, so a partial spawn becomes (0, 80, 0) with hasSpawn
            // false.
            boolean hasSpawn = data.m_128425_("SpawnX", 99)
                    && data.m_128425_("SpawnY", 99)
                    && data.m_128425_("SpawnZ", 99);
            int spawnX = hasSpawn ? data.m_128451_("SpawnX") : 0;
            int spawnY = hasSpawn ? data.m_128451_("SpawnY") : 80;
            int spawnZ = hasSpawn ? data.m_128451_("SpawnZ") : 0;
            // The angle is checked on its own, so it can be read even when hasSpawn is false. It
            // defaults to 0.
            float spawnYaw = data.m_128425_("SpawnAngle", 99) ? data.m_128457_("SpawnAngle") : 0.0F;

            boolean hasSeed = false;
            long seed = 0L;
            if (data.m_128425_("WorldGenSettings", 10)) {
                CompoundTag worldGen = data.m_128469_("WorldGenSettings");
                if (worldGen.m_128425_("seed", 99)) {
                    seed = worldGen.m_128454_("seed");
                    hasSeed = true;
                }
            }

            return new ImportedWorldMetadata(spawnX, spawnY, spawnZ, spawnYaw, hasSpawn, seed, hasSeed);
        } catch (Exception e) {
            // Any exception, such as a missing or corrupt file, is logged as a warning and becomes
            // unknown metadata instead of reaching the caller.
            SolveZo.LOGGER.warn("WDL could not read imported metadata from {}: {}",
                    levelDat, e.toString());
            return ImportedWorldMetadata.unknown();
        }
    }
}
