// Stand-in of the host (Minecraft / Forge) for this project: a dimension stem: its dimension type id and its chunk generator.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft's LevelStem, which holds a dimension type and a whole chunk generator, this
 * stub keeps only the two type ids. Its codec reads them by hand from a map with a string "type"
 * and a "generator" map with its own string "type", and returns the first missing or unparsable
 * one as an error.
 */
public final class LevelStem {
    public static final ResourceKey<LevelStem> f_63971_ = ResourceKey.m_135785_(Registries.f_256862_, new ResourceLocation("overworld"));

    /** Decodes a map with a string "type" and a map "generator" that has a string "type". */
    public static final Codec<LevelStem> f_63970_ = new Codec<>() {
        @Override
        public <T> DataResult<LevelStem> parse(DynamicOps<T> ops, T input) {
            DataResult<String> type = ops.get(input, "type").isSuccess()
                    ? ops.getStringValue(ops.get(input, "type").result().orElse(null))
                    : DataResult.error(() -> "No key type in " + input);
            if (!type.isSuccess()) return DataResult.error(() -> "LevelStem type: " + type.error().get().message());
            DataResult<T> generator = ops.get(input, "generator");
            if (!generator.isSuccess()) return DataResult.error(() -> "No key generator in " + input);
            T generatorInput = generator.result().orElse(null);
            DataResult<String> generatorType = ops.get(generatorInput, "type").isSuccess()
                    ? ops.getStringValue(ops.get(generatorInput, "type").result().orElse(null))
                    : DataResult.error(() -> "No key type in generator " + generatorInput);
            if (!generatorType.isSuccess()) {
                return DataResult.error(() -> "LevelStem generator: " + generatorType.error().get().message());
            }
            ResourceLocation typeId = ResourceLocation.m_135820_(type.result().get());
            ResourceLocation generatorId = ResourceLocation.m_135820_(generatorType.result().get());
            if (typeId == null) return DataResult.error(() -> "Bad dimension type id: " + type.result().get());
            if (generatorId == null) return DataResult.error(() -> "Bad generator type id: " + generatorType.result().get());
            return DataResult.success(new LevelStem(typeId, new Generator(generatorId)));
        }
    };

    private final ResourceLocation type;
    private final Generator generator;

    public LevelStem(ResourceLocation type, Generator generator) {
        this.type = type;
        this.generator = generator;
    }

    public Generator f_63976_() {
        return generator;
    }

    /** Stand-in of a chunk generator: only its type id (nothing is generated). */
    public record Generator(ResourceLocation type) {
    }

    @Override
    public String toString() {
        return "LevelStem[type=" + type + ", generator=" + generator.type() + "]";
    }
}
