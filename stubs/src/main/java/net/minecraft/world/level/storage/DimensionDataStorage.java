// Stand-in of the host (Minecraft / Forge) for this project: a level's saved data, one cached instance per name, stored as data/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one SavedData per name and also caches a null for a missing or unreadable file. Unlike
 * Minecraft, this stub loads the "data" compound as it is and does not upgrade it by its
 * DataVersion.
 */
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("DimensionDataStorage");
    private final File dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File getDataFile(String name) {
        return new File(dataFolder, name + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && !cache.containsKey(name)) {
            cached = read(loader, name);
            cache.put(name, cached);
        }
        return (T) cached;
    }

    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        T existing = m_164858_(loader, name);
        if (existing != null) return existing;
        T created = factory.get();
        m_164855_(name, created);
        return created;
    }

    public void m_164855_(String name, SavedData data) {
        cache.put(name, data);
    }

    private <T extends SavedData> T read(Function<CompoundTag, T> loader, String name) {
        File file = getDataFile(name);
        if (!file.isFile()) return null;
        try {
            CompoundTag root = NbtIo.m_128937_(file);
            return loader.apply(root.m_128469_("data"));
        } catch (IOException | RuntimeException e) {
            // As the game does: an unreadable file is logged and the data starts fresh.
            LOGGER.error("Error loading saved data: {}", name, e);
            return null;
        }
    }

    /** Writes every dirty entry to data/<name>.dat. */
    public void m_78151_() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (entry.getValue() != null) entry.getValue().m_77757_(getDataFile(entry.getKey()));
        }
    }
}
