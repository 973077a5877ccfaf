/*
 * Holds whether bed respawning is allowed, and the factory returns it switched off.
 */
package com.solvezo.wdl.config;

public record BedRespawnDefinition(boolean allowBedRespawn) {
    public static BedRespawnDefinition disabled() {
        return new BedRespawnDefinition(false);
    }
}
