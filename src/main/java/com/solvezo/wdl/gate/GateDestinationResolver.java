/*
 * Chooses where a gate leads and rebuilds saved destinations. In LIST mode, select limits itself
 * to the named destinations, which are either the overworld alone or imported world ids; any other
 * mode considers every imported world in the catalog. A candidate must be enabled, READY, not the
 * source dimension, allowed by travel policy unless creative bypass is set, and of positive
 * weight; one is then drawn at random by weight. resolveStored turns a saved id back into a
 * destination, and normalizeWdlRef maps refs to the catalog's id form for both.
 */
package com.solvezo.wdl.gate;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.DimensionDefinition;
import com.solvezo.wdl.config.GateDefinition;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.policy.DimensionPolicyManager;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.DimensionKeyUtil;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public final class GateDestinationResolver {
    public static final String OVERWORLD_ID = "minecraft:overworld";

    private GateDestinationResolver() {
    }

    /**
     * gate.dimensions() is only read in LIST mode, so other modes work even when it is null.
     */
    public static Selection select(GateDefinition gate, ResourceLocation source, boolean creativeBypass) {
        if (gate == null) {
            return Selection.status(Status.INVALID_CONFIGURATION);
        }
        if ("LIST".equals(gate.selectionMode())) {
            List<String> refs = gate.dimensions();
            if (refs == null || refs.isEmpty()) {
                return Selection.status(Status.INVALID_CONFIGURATION);
            }
            // The overworld may only be listed on its own, never mixed with imported dimensions.
            boolean hasOverworld = refs.stream().anyMatch(GateDestinationResolver::isOverworldRef);
            boolean hasOther = refs.stream().anyMatch(dimension -> !isOverworldRef(dimension));
            if (hasOverworld && hasOther) {
                return Selection.status(Status.INVALID_CONFIGURATION);
            }
            if (hasOverworld) {
                GateDestination overworld = overworld();
                // A gate already in the overworld has nowhere to send the player when the
                // overworld is its only listed target.
                if (source != null && source.equals(overworld.runtimeDimension())) {
                    return Selection.status(Status.NO_READY_DESTINATION);
                }
                if (!creativeBypass && !DimensionPolicyManager.checkTravel(source, overworld.runtimeDimension()).allowed()) {
                    return Selection.status(Status.POLICY_SEALED);
                }
                return Selection.found(overworld);
            }
        }
        // Stays empty outside LIST mode, where the filter below is skipped and every catalog entry
        // is eligible.
        Set<String> requested = new HashSet<>();
        if ("LIST".equals(gate.selectionMode())) {
            for (String ref : gate.dimensions()) {
                String id = normalizeWdlRef(ref);
                // A single unusable ref, such as one under a namespace other than solvezo, makes
                // the whole list invalid instead of being ignored.
                if (id == null) {
                    return Selection.status(Status.INVALID_CONFIGURATION);
                }
                requested.add(id.toLowerCase(Locale.ROOT));
            }
        }
        List<GateDestination> candidates = new ArrayList<>();
        // Set only for a candidate that passed the enabled, READY, list, id and source checks, so
        // an empty result can report POLICY_SEALED instead of NO_READY_DESTINATION.
        boolean sawPolicyDeniedReadyCandidate = false;
        for (ImportedWorldInfo info : DimensionCatalog.snapshot().values()) {
            DimensionDefinition definition = info.definition();
            if (!definition.enabled() || info.status() != ImportedWorldInfo.Status.READY) {
                continue;
            }
            if ("LIST".equals(gate.selectionMode()) && !requested.contains(definition.id().toLowerCase(Locale.ROOT))) {
                continue;
            }
            ResourceLocation runtime;
            try {
                runtime = DimensionKeyUtil.key(definition.id()).m_135782_();
            } catch (IllegalArgumentException invalidId) {
                SolveZo.LOGGER.error("WDL skipping invalid Gate destination id '{}' for gate '{}'", definition.id(), gate.id());
                // A catalog entry whose id cannot form a dimension key is logged and skipped,
                // without failing the selection.
                continue;
            }
            if (source != null && RuntimeDimensionIdentity.sameLogical(runtime, source)) {
                continue;
            }
            if (!creativeBypass && !DimensionPolicyManager.checkTravel(source, runtime).allowed()) {
                sawPolicyDeniedReadyCandidate = true;
                continue;
            }
            int weight = weight(definition);
            // A zero weight, from a zero override or a zero rarity weight, removes the candidate;
            // this also keeps the total positive, as the bounded random draw requires.
            if (weight <= 0) {
                continue;
            }
            candidates.add(new GateDestination(GateDestination.Kind.WDL_IMPORTED, definition.id(), runtime, definition.id(), info, weight));
        }
        if (candidates.isEmpty()) {
            return Selection.status(sawPolicyDeniedReadyCandidate ? Status.POLICY_SEALED : Status.NO_READY_DESTINATION);
        }
        // Weighted random pick across all remaining candidates.
        int total = candidates.stream().mapToInt(GateDestination::weight).sum();
        // Worked example: weights 3 and 1 give a total of 4 and a roll of 0 to 3. Rolls 0 to 2 go
        // negative after subtracting 3 and pick the first candidate. Roll 3 reaches 0, then -1,
        // and picks the second, so the first wins three times in four.
        int roll = RandomSource.m_216327_().m_188503_(total);
        for (GateDestination candidate : candidates) {
            roll -= candidate.weight();
            if (roll < 0) {
                return Selection.found(candidate);
            }
        }
        // The loop always returns first, because roll starts below the sum of all weights; this
        // line only gives the method a value on every path.
        return Selection.found(candidates.get(candidates.size() - 1));
    }

    /**
     * Unlike select, this skips the enabled, READY and policy checks, so a saved destination
     * resolves even when select would not offer it. Blank, unparseable or unknown ids, and ids
     * that cannot form a dimension key, give null.
     */
    public static GateDestination resolveStored(String storedId) {
        if (storedId == null || storedId.isBlank()) {
            return null;
        }
        if (isOverworldRef(storedId)) {
            return overworld();
        }
        String wdlId = normalizeWdlRef(storedId);
        if (wdlId == null) {
            return null;
        }
        ImportedWorldInfo info = DimensionCatalog.get(wdlId).orElse(null);
        if (info == null) {
            return null;
        }
        ResourceLocation runtime;
        try {
            runtime = DimensionKeyUtil.key(info.definition().id()).m_135782_();
        } catch (IllegalArgumentException invalidId) {
            return null;
        }
        return new GateDestination(GateDestination.Kind.WDL_IMPORTED, info.definition().id(), runtime, info.definition().id(), info, weight(info.definition()));
    }

    public static boolean isOverworldRef(String value) {
        // Trimmed and lowercased, so " Minecraft:Overworld " also matches.
        return value != null && OVERWORLD_ID.equals(value.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Bare names are accepted as they are, and namespaced refs only under solvezo.
     * Returns the lowercased path: "SolveZo:Caves" gives "caves", and
     * "minecraft:caves" gives null.
     */
    public static String normalizeWdlRef(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        // Text that is not a valid id parses to null, and that null is returned here.
        ResourceLocation parsed = ResourceLocation.m_135820_(trimmed);
        if (parsed == null) {
            return null;
        }
        // The colon test is made on the text, because a bare name parses with the default
        // minecraft namespace and would fail the solvezo check below.
        if (!trimmed.contains(":")) {
            return parsed.m_135815_();
        }
        if (!"solvezo".equals(parsed.m_135827_())) {
            return null;
        }
        return parsed.m_135815_();
    }

    private static GateDestination overworld() {
        return new GateDestination(GateDestination.Kind.OVERWORLD, OVERWORLD_ID, Level.f_46428_.m_135782_(), null, null, 1);
    }

    /**
     * A set weightOverride wins over the configured rarity weight; negative values clamp to 0,
     * which select treats as excluded.
     */
    private static int weight(DimensionDefinition definition) {
        return Math.max(0, definition.weightOverride() != null
                ? definition.weightOverride()
                : WdlConfigManager.getRarityWeight(definition.rarity()));
    }

    public enum Status {
        FOUND,
        NO_READY_DESTINATION,
        POLICY_SEALED,
        INVALID_CONFIGURATION
    }

    /**
     * destination is null for every status except FOUND.
     */
    public record Selection(Status status, GateDestination destination) {
        public static Selection found(GateDestination destination) {
            return new Selection(Status.FOUND, destination);
        }

        public static Selection status(Status status) {
            return new Selection(status, null);
        }
    }
}
