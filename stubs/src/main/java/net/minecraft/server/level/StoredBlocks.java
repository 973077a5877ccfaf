// Stand-in of the host (Minecraft / Forge) for this project: reads and writes a level's block states (region/standin-blocks.dat, compressed NBT).
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps a level's blocks in one compressed NBT file, as a list of entries that each hold x, y, z,
 * a block registry id and property values as strings, whereas the game stores blocks chunk by
 * chunk in region files.
 */
public final class StoredBlocks {
    /** The state of a block with the named property values set; an unknown name or value gives an exception. */
    public static BlockState withProperties(Block block, Map<String, String> properties) {
        BlockState state = block.m_49966_();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            Property<?> property = null;
            for (Property<?> candidate : block.m_49965_().m_61092_()) {
                if (candidate.m_61708_().equals(entry.getKey())) property = candidate;
            }
            if (property == null) {
                throw new IllegalArgumentException("Block " + block + " has no property '" + entry.getKey() + "'");
            }
            state = withValue(state, property, entry.getValue());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        for (T candidate : property.m_6908_()) {
            if (property.valueName(candidate).equals(value)) return state.m_61124_(property, candidate);
        }
        throw new IllegalArgumentException("Property " + property.m_61708_() + " has no value '" + value + "'");
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String valueName(Property property, Comparable value) {
        return property.valueName(value);
    }

    public static void load(Level level, File file) {
        if (!file.isFile()) return;
        CompoundTag root;
        try {
            root = NbtIo.m_128937_(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read blocks " + file, e);
        }
        ListTag list = root.m_128437_("blocks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            Block block = id == null ? null : ForgeRegistries.BLOCKS.getValue(id);
            if (block == null) continue;
            CompoundTag props = entry.m_128469_("props");
            Map<String, String> values = new java.util.LinkedHashMap<>();
            for (String key : props.m_128431_()) values.put(key, props.m_128461_(key));
            BlockState state;
            try {
                state = withProperties(block, values);
            } catch (IllegalArgumentException e) {
                state = block.m_49966_();
            }
            level.m_7731_(new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z")), state, 2);
        }
    }

    public static void save(Level level, File file) {
        if (level.storedBlocks().isEmpty() && !file.exists()) return;
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, BlockState> stored : level.storedBlocks().entrySet()) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(stored.getValue().m_60734_());
            if (id == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("x", stored.getKey().m_123341_());
            entry.m_128405_("y", stored.getKey().m_123342_());
            entry.m_128405_("z", stored.getKey().m_123343_());
            entry.m_128359_("id", id.toString());
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> value : stored.getValue().m_61148_().entrySet()) {
                props.m_128359_(value.getKey().m_61708_(), valueName(value.getKey(), value.getValue()));
            }
            entry.m_128365_("props", props);
            list.add(entry);
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("blocks", list);
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write blocks " + file, e);
        }
    }
}
