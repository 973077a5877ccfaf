/*
 * Keeps a snapshot, taken once per server, of whether dimension cleanup is put off until restart.
 * It is built from config plus automatic triggers, whose only source is
 * ValkyrienSkiesCompat.isLoaded(). initializeForServer takes the snapshot, clearRuntime restores
 * the defaults, and the accessors read the volatile fields without locking. Config reloads never
 * change the snapshot; onConfigReloadObserved only warns when the raw config differs from it.
 * isRemovalProtected combines the snapshot with whether ExternalDimensionLoader has a live world
 * for the id.
 */
package com.solvezo.wdl.world.runtime;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.WdlConfigManager;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

public final class ResidentResetCompatibilityPolicy {
    /**
     * Records why the policy is on: config alone, the automatic trigger alone, both, or neither.
     */
    public enum Reason {
        DISABLED,
        MANUAL_CONFIG,
        AUTO_VS,
        MANUAL_AND_AUTO
    }

    /**
     * The server the snapshot belongs to; null means no snapshot has been taken.
     */
    private static volatile MinecraftServer initializedForServer;
    private static volatile boolean configuredForce;
    /**
     * This default of 100 applies before initialization and again after clearRuntime.
     */
    private static volatile long retiredGenerationLimit = 100L;
    private static volatile Set<String> autoTriggers = Set.of();
    private static volatile boolean effective;
    private static volatile Reason reason = Reason.DISABLED;

    private ResidentResetCompatibilityPolicy() {
    }

    public static synchronized void initializeForServer(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Compared by reference, so a different server instance causes a fresh snapshot without
        // clearRuntime being needed first.
        if (initializedForServer == server) {
            // Preserve the exact snapshot used by the live session; do not continuously re-read config.
            return;
        }

        boolean configured = WdlConfigManager.shouldDeferDimensionCleanupUntilRestart();
        // Negative config values are clamped, so -5 becomes 0.
        long limit = Math.max(0L, WdlConfigManager.getResidentRetiredGenerationLimit());
        LinkedHashSet<String> triggers = new LinkedHashSet<>();
        if (ValkyrienSkiesCompat.isLoaded()) {
            triggers.add("valkyrienskies");
        }

        configuredForce = configured;
        retiredGenerationLimit = limit;
        // Kept as an immutable copy so callers of autoTriggers() cannot change the snapshot.
        autoTriggers = Set.copyOf(triggers);
        effective = configured || !triggers.isEmpty();
        // Example: configured true with the trigger present gives MANUAL_AND_AUTO. Configured
        // false with no trigger gives DISABLED, which matches effective being false.
        reason = configured && !triggers.isEmpty() ? Reason.MANUAL_AND_AUTO
                : configured ? Reason.MANUAL_CONFIG
                : triggers.contains("valkyrienskies") ? Reason.AUTO_VS
                : Reason.DISABLED;
        // Written last, after every snapshot field, so an unsynchronized isInitializedFor call
        // that sees this server also sees the finished snapshot.
        initializedForServer = server;

        SolveZo.LOGGER.info(
                "WDL DEFERRED_CLEANUP STARTUP configured={} autoTriggers={} effective={} reason={} retiredGenerationLimit={} legacyConfigInput={}",
                configuredForce,
                autoTriggers.isEmpty() ? "none" : autoTriggers,
                effective,
                reason,
                retiredGenerationLimit,
                WdlConfigManager.usedLegacyResidentResetCompatibilityInput());
    }

    /**
     * Restores the same values as the field initializers, so the next initializeForServer call
     * rebuilds the snapshot even for the same server instance.
     */
    public static synchronized void clearRuntime() {
        initializedForServer = null;
        configuredForce = false;
        retiredGenerationLimit = 100L;
        autoTriggers = Set.of();
        effective = false;
        reason = Reason.DISABLED;
    }

    public static boolean isInitializedFor(MinecraftServer server) {
        return server != null && initializedForServer == server;
    }

    public static boolean isEffective() {
        return effective;
    }

    /**
     * effective is checked first, so the live-world lookup runs only while the policy is on. A
     * logical id with no live world is not protected.
     */
    public static boolean isRemovalProtected(MinecraftServer server, String logicalId) {
        // Compatibility only applies to resident worlds which are materially live.
        return effective && server != null && logicalId != null
                && ExternalDimensionLoader.getLiveWorld(server, logicalId).isPresent();
    }

    public static boolean configuredForce() {
        return configuredForce;
    }

    public static Set<String> autoTriggers() {
        return autoTriggers;
    }

    public static Reason reason() {
        return reason;
    }

    public static long retiredGenerationLimit() {
        return retiredGenerationLimit;
    }

    /** Warns when the reloaded config differs from the startup snapshot, which stays in effect until restart. */
    public static void onConfigReloadObserved() {
        // Does nothing before initialization. Unlike initializeForServer it is not synchronized,
        // and it never writes the snapshot.
        if (initializedForServer == null) {
            return;
        }
        boolean rawConfigured = WdlConfigManager.shouldDeferDimensionCleanupUntilRestart();
        long rawLimit = Math.max(0L, WdlConfigManager.getResidentRetiredGenerationLimit());
        // Compares clamped values, so changing the config limit from -1 to 0 gives no warning.
        // Automatic triggers are not rechecked.
        if (rawConfigured != configuredForce || rawLimit != retiredGenerationLimit) {
            SolveZo.LOGGER.warn(
                    "WDL DEFERRED_CLEANUP STARTUP_ONLY config changed during active server; effective snapshot remains configured={} limit={} until restart (raw configured={} limit={})",
                    configuredForce, retiredGenerationLimit, rawConfigured, rawLimit);
        }
    }
}
