/*
 * Describes one place a gate can send a player: the runtime dimension to travel to and a weight
 * for random choice. The resolver builds overworld entries with a null wdlId and importedWorld and
 * a weight of 1.
 */
package com.solvezo.wdl.gate;

import com.solvezo.wdl.world.ImportedWorldInfo;

import net.minecraft.resources.ResourceLocation;

public record GateDestination(Kind kind,
                              String storedId,
                              ResourceLocation runtimeDimension,
                              String wdlId,
                              ImportedWorldInfo importedWorld,
                              int weight) {
    public enum Kind {
        WDL_IMPORTED,
        OVERWORLD
    }

    public boolean isWdlImported() {
        return kind == Kind.WDL_IMPORTED;
    }

    public boolean isOverworld() {
        return kind == Kind.OVERWORLD;
    }
}
