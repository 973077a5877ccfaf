/*
 * Thin wrappers that build a level key through RuntimeDimensionIdentity; the one-argument form
 * always uses physical generation 0.
 */
package com.solvezo.wdl.world.runtime;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DimensionKeyUtil {
    private DimensionKeyUtil() {
    }

    public static ResourceKey<Level> key(String id) {
        return RuntimeDimensionIdentity.physicalKey(id, 0L);
    }

    public static ResourceKey<Level> key(String id, long physicalGeneration) {
        return RuntimeDimensionIdentity.physicalKey(id, physicalGeneration);
    }
}
