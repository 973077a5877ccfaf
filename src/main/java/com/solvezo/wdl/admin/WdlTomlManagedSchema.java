/*
 * Lists which TOML keys count as managed for the two document kinds. For DIMENSIONS documents
 * there is a root key set plus key sets for each section path; every other kind uses the gate root
 * set and a single "costs" section. The three lookup methods read only these constants and branch
 * only on whether the kind equals DIMENSIONS. Callers can therefore ask about root keys, keys
 * inside a section path, or whether a top-level table name belongs to a managed section.
 */
package com.solvezo.wdl.admin;

import java.util.List;
import java.util.Map;
import java.util.Set;

final class WdlTomlManagedSchema {
    private WdlTomlManagedSchema() {
    }

    static final Set<String> DIMENSION_ROOT = Set.of(
            "id", "display_name", "enabled", "folder", "rarity", "weight");

    /**
     * Section paths are component lists, so a nested table such as inventory.import is keyed by
     * both names. For example, List.of("inventory", "import") maps to {mode, items}, while
     * List.of("inventory") on its own matches no entry.
     */
    static final Map<List<String>, Set<String>> DIMENSION_SECTIONS = Map.ofEntries(
            Map.entry(List.of("destination"), Set.of(
                    "prefer_anchor", "prefer_world_spawn", "fallback_x", "fallback_y",
                    "fallback_z", "fallback_yaw", "fallback_pitch")),
            Map.entry(List.of("respawn"), Set.of("mode")),
            Map.entry(List.of("environment"), Set.of("game_mode", "fixed_time", "difficulty")),
            Map.entry(List.of("time_limit"), Set.of(
                    "seconds", "minutes", "hours", "minecraft_days", "exit_destination")),
            Map.entry(List.of("runtime"), Set.of("keep_loaded", "reset_on_empty", "reset_delay_seconds")),
            Map.entry(List.of("bed"), Set.of("allow_bed_respawn")),
            Map.entry(List.of("return_scroll"), Set.of("enabled", "xp_level_cost")),
            Map.entry(List.of("anchor"), Set.of("enabled")),
            Map.entry(List.of("inventory", "import"), Set.of("mode", "items")),
            Map.entry(List.of("inventory", "export"), Set.of("mode", "items")),
            Map.entry(List.of("travel", "import"), Set.of("mode", "dimensions")),
            Map.entry(List.of("travel", "export"), Set.of("mode", "dimensions")));

    static final Set<String> GATE_ROOT = Set.of(
            "id", "display_name", "enabled", "frame_block", "corner_block",
            "min_inner_width", "min_inner_height", "max_inner_width", "max_inner_height",
            "selection_mode", "dimensions", "allowed_igniters", "open_time_seconds",
            "reopen_cooldown_seconds");

    static final Set<String> GATE_COST = Set.of(
            "type", "item", "amount_mode", "amount", "min", "max");

    static Set<String> managedRoot(final WdlLosslessTomlDocument.Kind kind) {
        // Any kind other than DIMENSIONS, including a kind added later, falls through to
        // GATE_ROOT.
        return kind == WdlLosslessTomlDocument.Kind.DIMENSIONS ? DIMENSION_ROOT : GATE_ROOT;
    }

    /** Managed keys of a known section; keys outside the returned set remain unmanaged. */
    static Set<String> managedSection(
            final WdlLosslessTomlDocument.Kind kind, final List<String> relativePath) {
        if (kind == WdlLosslessTomlDocument.Kind.DIMENSIONS) {
            // The path is compared by list equality, and an unknown path yields an empty set
            // rather than null. List.copyOf throws if the path or any component is null.
            return DIMENSION_SECTIONS.getOrDefault(List.copyOf(relativePath), Set.of());
        }
        // Gate documents manage only the exact path costs; a deeper path such as costs.extra gets
        // the empty set.
        if (relativePath.equals(List.of("costs"))) {
            return GATE_COST;
        }
        return Set.of();
    }

    /** Whether the given first path component names a managed section. */
    static boolean managedSectionName(
            final WdlLosslessTomlDocument.Kind kind, final String firstComponent) {
        if (kind == WdlLosslessTomlDocument.Kind.DIMENSIONS) {
            // Linear scan over the section paths. "inventory" returns true because of
            // inventory.import and inventory.export, and "travel" returns true in the same way,
            // while a name absent from the map returns false.
            for (final List<String> path : DIMENSION_SECTIONS.keySet()) {
                if (!path.isEmpty() && path.get(0).equals(firstComponent)) {
                    return true;
                }
            }
            return false;
        }
        // Calling equals on the constant means a null component returns false instead of throwing.
        return "costs".equals(firstComponent);
    }
}
