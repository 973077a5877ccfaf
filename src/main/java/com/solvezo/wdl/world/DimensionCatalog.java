/*
 * Holds the latest scan results as an immutable map keyed by lower-cased dimension id, rebuilt by
 * refresh() from a config reload plus a fresh ExternalWorldScanner scan. Writers are serialised by
 * the class lock and swap the whole map through one volatile field, so get, snapshot, size and
 * readyCount read without locking and see either the old or the new map, never a partly built one.
 */
package com.solvezo.wdl.world;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.WdlConfigManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Tek noktadan dimension çalışma zamanı kataloğu. Tarama sonuçlarını
 * küçük harfli dimension id'sine göre tutar.
 */
public final class DimensionCatalog {
    private static volatile Map<String, ImportedWorldInfo> entries = Map.of();

    private DimensionCatalog() {
    }

    /**
     * The config is reloaded before scanning so the scan sees current definitions. Ids that differ
     * only in case share one key, and the later entry replaces the earlier one while keeping its
     * original position.
     */
    public static synchronized Map<String, ImportedWorldInfo> refresh() {
        WdlConfigManager.reload();
        List<ImportedWorldInfo> scan = ExternalWorldScanner.scan();
        LinkedHashMap<String, ImportedWorldInfo> next = new LinkedHashMap<>();
        for (ImportedWorldInfo info : scan) {
            next.put(info.definition().id().toLowerCase(Locale.ROOT), info);
        }
        entries = Collections.unmodifiableMap(next);
        return entries;
    }

    public static synchronized Map<String, ImportedWorldInfo> refreshAndLog() {
        Map<String, ImportedWorldInfo> snapshot = refresh();
        long ready = snapshot.values().stream().filter(i -> i.status() == ImportedWorldInfo.Status.READY).count();

        SolveZo.LOGGER.info("WDL catalog refreshed: {} configured, {} ready, lazy runtime mount enabled", snapshot.size(), ready);
        if (WdlConfigManager.isDebugLogging()) {
            snapshot.values().forEach(info -> SolveZo.LOGGER.info("WDL catalog [{}] {} -> {} ({})",
                    info.status(), info.definition().id(), info.worldPath(), info.detail()));
        }
        return snapshot;
    }

    public static Optional<ImportedWorldInfo> get(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // Lookup ignores case, so "My_Dim" finds the entry stored as "my_dim"; a null id yields
        // empty.
        return Optional.ofNullable(entries.get(id.toLowerCase(Locale.ROOT)));
    }

    public static Map<String, ImportedWorldInfo> snapshot() {
        return entries;
    }

    public static int size() {
        return entries.size();
    }

    public static long readyCount() {
        return entries.values().stream().filter(i -> i.status() == ImportedWorldInfo.Status.READY).count();
    }
}
