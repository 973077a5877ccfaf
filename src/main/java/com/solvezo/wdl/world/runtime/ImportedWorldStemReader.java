/*
 * Walks level.dat down through Data, WorldGenSettings and dimensions to the minecraft:overworld
 * entry. At the first missing level it stops with a failure Result that names that level. The
 * generator type string is read only for reporting, then the whole entry is decoded with
 * LevelStem's codec through RegistryOps built on the caller's RegistryAccess. Every outcome,
 * thrown exceptions included, comes back as a Result rather than being thrown, so callers branch
 * on success() and read error.
 */
package com.solvezo.wdl.world.runtime;

import com.mojang.serialization.DataResult;
import com.solvezo.wdl.SolveZo;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.dimension.LevelStem;

/**
 * Reads {@code Data.WorldGenSettings.dimensions["minecraft:overworld"]} from an imported world's
 * {@code level.dat} and decodes it into a {@link LevelStem} via the vanilla codec.
 *
 * <p>Decoding uses {@link RegistryOps} over the given registry access so that registry references
 * inside the stem are resolved.</p>
 */
public final class ImportedWorldStemReader {
    private ImportedWorldStemReader() {
    }

    /**
     * Through the factories, generatorType is never null or blank and error is never null.
     * success() looks only at stem, so a Result that holds a stem counts as a success whatever
     * error says.
     */
    public record Result(LevelStem stem, String generatorType, String error) {
        public static Result success(LevelStem stem, String generatorType) {
            // A null or blank type is stored as unknown; for example, a generator whose type tag
            // is an empty string reports unknown.
            return new Result(stem, generatorType == null || generatorType.isBlank() ? "unknown" : generatorType, "");
        }

        public static Result failure(String error) {
            return new Result(null, "unknown", error == null ? "unknown error" : error);
        }

        public boolean success() {
            return stem != null;
        }
    }

    public static Result readOverworld(Path worldPath, RegistryAccess registryAccess) {
        Path levelDat = worldPath.resolve("level.dat");
        try {
            CompoundTag root = NbtIo.m_128937_(levelDat.toFile());
            if (root == null || !root.m_128425_("Data", 10)) {
                return Result.failure("level.dat has no Data compound");
            }
            CompoundTag data = root.m_128469_("Data");
            if (!data.m_128425_("WorldGenSettings", 10)) {
                return Result.failure("level.dat has no Data.WorldGenSettings compound");
            }
            CompoundTag worldGen = data.m_128469_("WorldGenSettings");
            if (!worldGen.m_128425_("dimensions", 10)) {
                return Result.failure("WorldGenSettings has no dimensions compound");
            }
            CompoundTag dimensions = worldGen.m_128469_("dimensions");
            if (!dimensions.m_128425_("minecraft:overworld", 10)) {
                return Result.failure("WorldGenSettings.dimensions has no minecraft:overworld entry");
            }
            CompoundTag stemTag = dimensions.m_128469_("minecraft:overworld");

            // Goes only into the Result and the failure message. The codec decodes the stem from
            // stemTag independently of this value.
            String generatorType = "unknown";
            if (stemTag.m_128425_("generator", 10)) {
                CompoundTag generator = stemTag.m_128469_("generator");
                if (generator.m_128425_("type", 8)) {
                    generatorType = generator.m_128461_("type");
                }
            }

            // Wraps the plain NBT ops with registryAccess so that registry references inside the
            // stem are looked up in those registries while decoding.
            RegistryOps<Tag> ops = RegistryOps.m_255058_(NbtOps.f_128958_, registryAccess);
            DataResult<LevelStem> decoded = LevelStem.f_63970_.parse(ops, stemTag);
            // resultOrPartial logs each codec error message as a warning and still returns a
            // partial value when the codec gives one. A partly decoded stem is therefore treated
            // as a success.
            Optional<LevelStem> stem = decoded.resultOrPartial(message ->
                    SolveZo.LOGGER.warn("WDL imported LevelStem decode warning for {}: {}",
                            levelDat, message));
            // Empty only when the codec produced neither a full nor a partial LevelStem.
            if (stem.isEmpty()) {
                return Result.failure("LevelStem codec could not decode minecraft:overworld (generator="
                        + generatorType + ")");
            }
            return Result.success(stem.get(), generatorType);
        } catch (Exception e) {
            // File and parse errors become a failure made of the exception's simple class name and
            // message; unlike the metadata reader, nothing is logged here.
            return Result.failure(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
