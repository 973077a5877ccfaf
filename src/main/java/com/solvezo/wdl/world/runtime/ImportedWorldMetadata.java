package com.solvezo.wdl.world.runtime;

/**
 * Spawn and seed metadata of an imported world. Spawn and seed each carry a
 * completeness flag so callers can distinguish a read value from a fallback.
 *
 * @param spawnX    world spawn X, or a fallback origin when {@code hasSpawn} is false
 * @param spawnY    world spawn Y, or a fallback height when {@code hasSpawn} is false
 * @param spawnZ    world spawn Z, or a fallback origin when {@code hasSpawn} is false
 * @param spawnYaw  spawn yaw
 * @param hasSpawn  whether a spawn position is known
 * @param seed      world generation seed, or {@code 0} when {@code hasSeed} is false
 * @param hasSeed   whether a seed is known
 */
public record ImportedWorldMetadata(
        int spawnX,
        int spawnY,
        int spawnZ,
        float spawnYaw,
        boolean hasSpawn,
        long seed,
        boolean hasSeed
) {
    /** A fallback with neither spawn nor seed known. */
    public static ImportedWorldMetadata unknown() {
        // The fallback is origin at height 80 with seed 0. Both flags are false, so callers can
        // tell these values were not read.
        return new ImportedWorldMetadata(0, 80, 0, 0.0F, false, 0L, false);
    }
}
