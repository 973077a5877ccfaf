/*
 * Rebuilds the Dimension catalog, notifies the environment, reset and loading managers of the
 * reload in a fixed order, then reports whether the loaded config revision equals the one computed
 * from disk. Recovery state is cleared only when the two converge.
 */
package com.solvezo.wdl.admin;

import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.environment.EnvironmentManager;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.ResidentResetCompatibilityPolicy;
import com.solvezo.wdl.world.runtime.reset.RuntimeResetManager;

import java.util.Map;

import net.minecraft.server.MinecraftServer;

/** Refreshes the Dimension catalog and notifies the dependent managers of a config reload. */
public final class WdlReloadCoordinator {
    public enum Cause { COMMAND_SCAN, ADMIN_MUTATION }

    public record Result(int total, long ready, String loadedRevision, String diskRevision, boolean converged) {}

    private WdlReloadCoordinator() {
    }

    /**
     * total is the size of the whole refreshed catalog; ready counts only the entries whose status
     * is READY.
     */
    public static Result reload(MinecraftServer server, Cause cause) {
        Map<String, ImportedWorldInfo> catalog = DimensionCatalog.refresh();
        long ready = catalog.values().stream()
                .filter(info -> info.status() == ImportedWorldInfo.Status.READY)
                .count();

        EnvironmentManager.onConfigReload(server);
        RuntimeResetManager.onConfigReload(server);
        ResidentResetCompatibilityPolicy.onConfigReloadObserved();
        ExternalDimensionLoader.reconcileKeepLoadedDimensions(server, true);

        String loaded = WdlConfigManager.getLoadedConfigRevision();
        String disk = WdlConfigRevision.computeCurrent().orElse("");
        // Convergence needs the loaded revision to pass isValidRevision and equal the disk value;
        // the cause name is passed along when recovery state is cleared.
        boolean converged = WdlConfigRevision.isValidRevision(loaded) && loaded.equals(disk);
        if (converged) {
            WdlAdminRecoveryState.clearIfConverged(loaded, disk, cause.name());
        }
        return new Result(catalog.size(), ready, loaded, disk, converged);
    }
}
