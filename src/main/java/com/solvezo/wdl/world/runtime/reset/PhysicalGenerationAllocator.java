/*
 * Picks a fresh physical dimension key for an imported world by building a timestamp instance name
 * and adding bijective base-26 suffixes until one candidate passes every check. A candidate is
 * skipped if it equals the state's current physical location, if the caller's predicate marks it
 * reserved or claimed, if the server already holds a level under that key, if the external loader
 * is staging or has staged it, or if its runtime folder already exists on disk. The first
 * candidate that passes goes through the reset path guard and is then returned.
 */
package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.WorldMirror;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class PhysicalGenerationAllocator {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /**
     * Upper bound on suffix attempts; when every attempt is skipped, allocate gives up with an
     * IOException naming the id and the timestamp base.
     */
    private static final int MAX_COLLISION_ATTEMPTS = 1_000_000;

    private PhysicalGenerationAllocator() {
    }

    public static ResourceKey<Level> allocate(MinecraftServer server, ImportedWorldInfo info,
            RuntimeDimensionState state,
            Predicate<ResourceLocation> reservedOrClaimed) throws IOException {
        if (server == null || info == null || state == null) {
            throw new IOException("missing physical allocation context");
        }
        String id = info.definition().id();
        // The pattern has one-second resolution, so allocations within the same second share a
        // base and are told apart only by the suffix.
        String base = LocalDateTime.now().format(FORMAT);
        ResourceLocation current = state.physicalResourceLocation();
        for (int collision = 0; collision < MAX_COLLISION_ATTEMPTS; collision++) {
            String instance = base + collisionSuffix(collision);
            ResourceLocation location =
                    RuntimeDimensionIdentity.newPhysicalLocation(id, instance);
            // A null predicate means no reservation check is made at all.
            if (location.equals(current) || (reservedOrClaimed != null && reservedOrClaimed.test(location))) {
                continue;
            }
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, location);
            if (server.m_129880_(key) != null || ExternalDimensionLoader.isStagingPhysical(location)
                    || ExternalDimensionLoader.isStagedPhysical(location)) {
                continue;
            }
            if (Files.exists(WorldMirror.runtimePath(server, key))) {
                continue;
            }
            // Only the first surviving candidate reaches the guard; if the guard throws,
            // allocation stops instead of trying the next suffix.
            RuntimeResetPathGuard.proveFreshRotationTarget(server, info, key);
            return key;
        }
        throw new IOException("timestamp physical identity collision limit exceeded for "
                + id + " base=" + base);
    }

    // Bijective base-26 letters: 0 -> "", 1 -> "a", 26 -> "z", 27 -> "aa".
    public static String collisionSuffix(int collision) {
        if (collision < 0) {
            throw new IllegalArgumentException("negative collision index");
        }
        if (collision == 0) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int value = collision;
        while (value > 0) {
            // Subtracting one before each digit is what makes the scheme bijective, since no digit
            // stands for zero; for 28 the loop emits 'b' (27 % 26), then 'a' from value 1, giving
            // "ab" after the reverse.
            value -= 1;
            out.append((char) ('a' + (value % 26)));
            value /= 26;
        }
        // Digits are appended least significant first, so the builder is reversed before
        // returning.
        return out.reverse().toString();
    }
}
