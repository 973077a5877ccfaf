/*
 * Checks each configured external dimension folder on disk and turns it into an ImportedWorldInfo
 * whose status comes from the first check it fails, in this order: disabled, path outside the
 * root, missing directory, missing level.dat, otherwise READY. scan() rebuilds the list under the
 * class lock and publishes it through a volatile field that getLastScan() reads without locking.
 * scanAndLog() runs a scan and then reports it.
 */
package com.solvezo.wdl.world;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.DimensionDefinition;
import com.solvezo.wdl.config.WdlConfigManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Konfigürasyondaki dış world klasörlerini diskte kontrol eder.
 * Sonucu katalog için snapshot olarak tutar ve teşhis mesajları üretir.
 *
 * <p>Yaptıkları: konfigürasyondaki dimension listesini gezer; yolu doğrular;
 * level.dat varlığını kontrol eder; uygun olmayan klasörleri uyarı olarak loglar.
 * Yapmadıkları: world'leri yüklemez.</p>
 */
public final class ExternalWorldScanner {
    private static volatile List<ImportedWorldInfo> lastScan = List.of();

    private ExternalWorldScanner() {
    }

    public static synchronized List<ImportedWorldInfo> scan() {
        final Path root = WdlConfigManager.getDimensionRoot().toAbsolutePath().normalize();
        try {
            // A failure here is only logged and the loop still runs, so the problem shows up per
            // entry instead of aborting the scan.
            Files.createDirectories(root);
        } catch (IOException e) {
            SolveZo.LOGGER.error("Unable to create external dimension root {}", root, e);
        }

        List<ImportedWorldInfo> result = new ArrayList<>();
        for (DimensionDefinition def : WdlConfigManager.getDimensions()) {
            if (!def.enabled()) {
                // Disabled entries skip every check, so their path is neither normalized nor
                // confined to the root.
                result.add(new ImportedWorldInfo(def, root.resolve(def.folder()), ImportedWorldInfo.Status.DISABLED, "disabled in config"));
                continue;
            }

            // Normalizing before startsWith collapses ".." segments: with root /srv/dims and
            // folder "../other", the path becomes /srv/other and is rejected below.
            Path world = root.resolve(def.folder()).normalize();
            if (!world.startsWith(root)) {
                result.add(new ImportedWorldInfo(def, world, ImportedWorldInfo.Status.INVALID_PATH, "folder escapes dimension root"));
                continue;
            }
            if (!Files.isDirectory(world)) {
                result.add(new ImportedWorldInfo(def, world, ImportedWorldInfo.Status.MISSING_FOLDER, "world folder not found"));
                continue;
            }

            Path levelDat = world.resolve("level.dat");
            if (!Files.isRegularFile(levelDat)) {
                result.add(new ImportedWorldInfo(def, world, ImportedWorldInfo.Status.MISSING_LEVEL_DAT, "level.dat not found"));
                continue;
            }

            result.add(new ImportedWorldInfo(def, world, ImportedWorldInfo.Status.READY, "ready for loader prototype"));
        }

        lastScan = Collections.unmodifiableList(result);
        return lastScan;
    }

    public static List<ImportedWorldInfo> getLastScan() {
        return lastScan;
    }

    public static void scanAndLog() {
        List<ImportedWorldInfo> scan = scan();
        long ready = scan.stream().filter(i -> i.status() == ImportedWorldInfo.Status.READY).count();
        SolveZo.LOGGER.info("External world scan complete: {} configured, {} ready", scan.size(), ready);
        for (ImportedWorldInfo info : scan) {
            // READY entries always log at info, and other entries do too when debug logging is on;
            // otherwise problems log as warnings and disabled entries stay silent.
            if (info.status() == ImportedWorldInfo.Status.READY || WdlConfigManager.isDebugLogging()) {
                SolveZo.LOGGER.info("WDL world [{}] {} -> {} ({})", info.status(), info.definition().id(), info.worldPath(), info.detail());
            } else if (info.status() != ImportedWorldInfo.Status.DISABLED) {
                SolveZo.LOGGER.warn("WDL world [{}] {} -> {} ({})", info.status(), info.definition().id(), info.worldPath(), info.detail());
            }
        }
    }
}
