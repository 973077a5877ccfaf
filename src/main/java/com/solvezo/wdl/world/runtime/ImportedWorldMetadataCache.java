package com.solvezo.wdl.world.runtime;

import com.solvezo.wdl.world.ImportedWorldInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches imported-world metadata by world id, invalidating an entry when the
 * world's {@code level.dat} last-modified timestamp changes.
 */
public final class ImportedWorldMetadataCache {
    private static final ConcurrentHashMap<String, CacheEntry> CACHE = new ConcurrentHashMap<>();

    private ImportedWorldMetadataCache() {
    }

    /**
     * Returns the metadata for an imported world, reading it on the first call
     * and again only when the {@code level.dat} timestamp changes.
     */
    public static ImportedWorldMetadata get(ImportedWorldInfo info) {
        Path levelDat = info.worldPath().resolve("level.dat");
        // A missing or unreadable level.dat yields -1. An entry stamped -1 is reused until the
        // file gains a real timestamp.
        long stamp = lastModified(levelDat);
        // Keyed by definition id, not by path, so a changed worldPath under the same id is reread
        // only if the stamps differ.
        CacheEntry current = CACHE.get(info.definition().id());
        if (current != null && current.lastModifiedMillis() == stamp) {
            return current.metadata();
        }

        // Lookup and put are not atomic. Threads that miss at the same time each read the file,
        // and the last put wins.
        ImportedWorldMetadata metadata = ImportedWorldMetadataReader.read(info.worldPath());
        CACHE.put(info.definition().id(), new CacheEntry(stamp, metadata));
        return metadata;
    }

    /** Drops cached metadata for one id. */
    public static void invalidate(String id) {
        CACHE.remove(id);
    }

    public static void clear() {
        CACHE.clear();
    }

    private static long lastModified(Path path) {
        try {
            FileTime time = Files.getLastModifiedTime(path);
            return time.toMillis();
        } catch (Exception ignored) {
            return -1L;
        }
    }

    private record CacheEntry(long lastModifiedMillis, ImportedWorldMetadata metadata) {
    }
}
