/*
 * Builds an ordered list of teleport targets for an imported dimension and picks the first. An
 * anchor comes first when the destination prefers anchors, the policy allows them and a saved
 * anchor exists. The world spawn follows when it is preferred and the cached level metadata has
 * one. The config fallback is always appended last, so the list is never empty and resolve's
 * get(0) always succeeds.
 */
package com.solvezo.wdl.world.runtime;

import com.solvezo.wdl.config.DimensionDefinition;
import com.solvezo.wdl.policy.DimensionPolicyManager;
import com.solvezo.wdl.saved.AnchorPoint;
import com.solvezo.wdl.saved.AnchorSavedData;
import com.solvezo.wdl.world.ImportedWorldInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

/**
 * Oyuncunun hedef dimension için hangi konuma ışınlanacağına karar verir.
 *
 * <p>Yapmadıkları: güvenli zemini tahmin etmez, blok değiştirmez veya chunk üretmez.</p>
 */
public final class DestinationResolver {
    private DestinationResolver() {
    }

    public enum CandidateKind {
        ANCHOR,
        WORLD_SPAWN,
        CONFIG_FALLBACK
    }

    public record Candidate(CandidateKind kind, AnchorPoint target) {
    }

    public static AnchorPoint resolve(MinecraftServer server, ImportedWorldInfo info) {
        // Öncelik sırası: anchor, world spawn, config fallback; fallback her zaman listede bulunur.
        return resolveCandidates(server, info).get(0).target();
    }

    public static List<Candidate> resolveCandidates(MinecraftServer server, ImportedWorldInfo info) {
        DimensionDefinition def = info.definition();
        ArrayList<Candidate> candidates = new ArrayList<>(3);

        if (def.destination().preferAnchor() && DimensionPolicyManager.isAnchorEnabled(def)) {
            Optional<AnchorPoint> anchor = AnchorSavedData.get(server).getAnchor(def.id());
            anchor.ifPresent(point -> candidates.add(new Candidate(CandidateKind.ANCHOR, point)));
        }

        if (def.destination().preferWorldSpawn()) {
            ImportedWorldMetadata meta = ImportedWorldMetadataCache.get(info);
            if (meta.hasSpawn()) {
                // Integer spawn coordinates become the block centre (+0.5 on X and Z) and 0.1
                // above the stored Y, and pitch is set to 0.
                candidates.add(new Candidate(CandidateKind.WORLD_SPAWN, new AnchorPoint(
                        meta.spawnX() + 0.5D,
                        meta.spawnY() + 0.1D,
                        meta.spawnZ() + 0.5D,
                        meta.spawnYaw(),
                        0.0F)));
            }
        }

        // Uses the same offsets, so a fallback of 10, 64, -3 becomes 10.5, 64.1, -2.5, while the
        // configured yaw and pitch are kept.
        candidates.add(new Candidate(CandidateKind.CONFIG_FALLBACK, new AnchorPoint(
                def.destination().fallbackX() + 0.5D,
                def.destination().fallbackY() + 0.1D,
                def.destination().fallbackZ() + 0.5D,
                def.destination().fallbackYaw(),
                def.destination().fallbackPitch())));

        // Returns an unmodifiable copy, so callers cannot reorder or extend the priority list.
        return List.copyOf(candidates);
    }
}
