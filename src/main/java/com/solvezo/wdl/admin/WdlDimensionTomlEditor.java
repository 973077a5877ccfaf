/*
 * Edits the dimension definitions stored in a TOML config in one of two ways: by changing a parsed
 * night-config tree (apply), or by producing a candidate file that keeps the original bytes
 * wherever possible (writeCandidateTemp). apply sends CREATE to code that appends a new
 * [[dimensions]] table. It sends UPDATE to code that rewrites the managed keys of the single table
 * whose trimmed id matches. writeCandidateTemp runs apply on a freshly loaded copy of the
 * authoritative file and mirrors the same change into a lossless document. It writes that document
 * to a sibling temp file, reloads it and requires both trees to be semantically equal. ROOT_KEYS
 * and SECTION_KEYS name the keys the lossless update compares and syncs.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.solvezo.wdl.admin.dto.DimensionDestinationEditableDto;
import com.solvezo.wdl.admin.dto.DimensionEditableDto;
import com.solvezo.wdl.admin.dto.DimensionEnvironmentEditableDto;
import com.solvezo.wdl.admin.dto.DimensionPlayerPolicyEditableDto;
import com.solvezo.wdl.admin.dto.DimensionTimeLimitEditableDto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class WdlDimensionTomlEditor {

    private WdlDimensionTomlEditor() {
    }

    /**
     * Top-level keys the lossless update compares before and after apply; id and folder are absent
     * because applyUpdate never sets them, so their bytes are left exactly as found.
     */
    private static final List<String> ROOT_KEYS = List.of(
            "display_name",
            "enabled",
            "rarity",
            "weight"
    );

    /**
     * Maps each section path under a definition to its managed keys; the insertion order fixes the
     * order in which sections are synced and in which newly created sections are appended, and it
     * matches the header order of canonicalCreateFragment.
     */
    private static final LinkedHashMap<List<String>, List<String>> SECTION_KEYS = new LinkedHashMap<>();

    static {
        SECTION_KEYS.put(List.of("destination"), List.of(
                "prefer_anchor",
                "prefer_world_spawn",
                "fallback_x",
                "fallback_y",
                "fallback_z",
                "fallback_yaw",
                "fallback_pitch"
        ));
        SECTION_KEYS.put(List.of("respawn"), List.of("mode"));
        SECTION_KEYS.put(List.of("environment"), List.of(
                "game_mode",
                "fixed_time",
                "difficulty"
        ));
        // All four unit keys are listed because writeTimeLimit strips the unused ones, so a unit
        // change shows up as one removal plus one assignment, e.g. minutes removed and hours set.
        SECTION_KEYS.put(List.of("time_limit"), List.of(
                "seconds",
                "minutes",
                "hours",
                "minecraft_days",
                "exit_destination"
        ));
        SECTION_KEYS.put(List.of("runtime"), List.of(
                "keep_loaded",
                "reset_on_empty",
                "reset_delay_seconds"
        ));
        SECTION_KEYS.put(List.of("bed"), List.of("allow_bed_respawn"));
        SECTION_KEYS.put(List.of("return_scroll"), List.of(
                "enabled",
                "xp_level_cost"
        ));
        SECTION_KEYS.put(List.of("anchor"), List.of("enabled"));
    }

    /**
     * Returns whether the tree was changed: CREATE always returns true, while UPDATE returns false
     * when dimensions is not a list or the id matches zero or several tables; targetId is ignored
     * for CREATE.
     */
    public static boolean apply(Config root, AdminMutationOperation operation,
                                String targetId, DimensionEditableDto dto) {
        return switch (operation) {
            case CREATE -> applyCreate(root, dto);
            case UPDATE -> applyUpdate(root, targetId, dto);
        };
    }

    // ===== Lossless on-disk candidate path (diff-minimal) =====

    public static Path writeCandidateTemp(Path authoritative, AdminMutationOperation operation,
                                          String targetId, DimensionEditableDto dto) throws IOException {
        // The raw bytes feed the lossless document, while the same file is loaded again below
        // through night-config to get the semantic tree that apply mutates.
        byte[] original = Files.readAllBytes(authoritative);
        WdlLosslessTomlDocument document = WdlLosslessTomlDocument.parse(
                original, WdlLosslessTomlDocument.Kind.DIMENSIONS
        );
        // A random UUID in the name keeps concurrent candidates for the same file from colliding,
        // and resolveSibling keeps the temp file in the authoritative file's directory.
        Path temp = authoritative.resolveSibling(
                authoritative.getFileName() + ".wdl-admin-" + UUID.randomUUID() + ".tmp.toml"
        );
        boolean success = false;
        try (CommentedFileConfig expected = CommentedFileConfig.builder(authoritative).sync().build()) {
            expected.load();
            // rawDefinitionCount yields 0 for an absent list and -1 for a non-list value; handing
            // that count to the lossless document is what lets an ordinal found in the semantic
            // tree index document.definition(ordinal) below.
            int semanticCount = rawDefinitionCount(expected);
            document.requireDefinitionCount(semanticCount);
            if (operation == AdminMutationOperation.CREATE) {
                if (!apply(expected, operation, targetId, dto)) {
                    throw new IOException("Target table was not uniquely mutable");
                }
                // The appended text is built from the DTO rather than from the mutated tree, so
                // the semantic comparison after rendering is what catches any drift between
                // canonicalCreateFragment and applyCreate.
                document.appendDefinition(canonicalCreateFragment(dto, document.newline()));
            } else {
                int ordinal = findUniqueOrdinal(expected, targetId);
                if (ordinal < 0) throw new IOException("Target table was not uniquely mutable");
                // applyUpdate mutates this same table object in place, so the managed values must
                // be captured now, before apply runs.
                Config beforeTarget = definitionAt(expected, ordinal);
                ManagedSnapshot before = captureManaged(beforeTarget);
                if (!apply(expected, operation, targetId, dto)) {
                    throw new IOException("Target table was not uniquely mutable");
                }
                // Fetched again by ordinal after apply; definitionAt throws if the entry is no
                // longer a table at that position.
                Config afterTarget = definitionAt(expected, ordinal);
                WdlLosslessTomlDocument.Definition definition = document.definition(ordinal);
                // Only keys whose values differ are written into the definition, so unchanged keys
                // keep their original text, comments and layout.
                applyLosslessUpdate(definition, before, afterTarget);
            }
            byte[] candidate = document.render();
            Files.write(temp, candidate);
            try (CommentedFileConfig actual = CommentedFileConfig.builder(temp).sync().build()) {
                // A candidate the library cannot parse is reported as a semantic mismatch, with
                // the parse error kept as the cause.
                try {
                    actual.load();
                } catch (RuntimeException parseFailure) {
                    throw new WdlLosslessTomlException(
                            WdlLosslessTomlException.Reason.SEMANTIC_MISMATCH,
                            "Lossless Dimension candidate could not be parsed", parseFailure
                    );
                }
                // Final gate: the reloaded candidate must equal the tree that apply produced, or
                // the whole write is rejected.
                if (!WdlTomlSemanticEquality.equals(expected, actual)) {
                    throw new WdlLosslessTomlException(
                            WdlLosslessTomlException.Reason.SEMANTIC_MISMATCH,
                            "Lossless Dimension candidate semantic tree differs from apply(...) result"
                    );
                }
            }
            success = true;
            return temp;
        } finally {
            // Any failure, including a mismatch, deletes the temp file; on success the file is
            // left in place and its path is returned to the caller.
            if (!success) Files.deleteIfExists(temp);
        }
    }

    /**
     * Counts tables in dimensions whose id, converted with toString and trimmed, equals
     * canonicalId; non-table entries are skipped, and null arguments or a non-list dimensions
     * value give 0. Example: ids "a", " a " and "b" with canonicalId "a" give 2.
     */
    public static int countRawId(Config root, String canonicalId) {
        if (root == null || canonicalId == null) return 0;
        Object raw = root.get("dimensions");
        if (!(raw instanceof List<?> entries)) return 0;
        int count = 0;
        for (Object entry : entries) {
            if (entry instanceof Config table) {
                Object id = table.get("id");
                if (id != null && canonicalId.equals(id.toString().trim())) count++;
            }
        }
        return count;
    }

    /* ===== internal lossless helpers ===== */

    private record FieldRef(List<String> path, String key) {
        /**
         * Copying the path into an unmodifiable list keeps FieldRef equality and hashing stable
         * when it is used as a map key, even if the caller's list changes later.
         */
        FieldRef { path = List.copyOf(path); }
    }

    /**
     * Separates "key absent" from "key present" independently of the stored value; syncField
     * relies on this to choose between removing and assigning.
     */
    private record ValueState(boolean present, Object value) {
        static final ValueState MISSING = new ValueState(false, null);
    }

    /**
     * values holds every managed field of one definition; tables holds the section paths that
     * existed, plus the empty path for the definition itself.
     */
    private record ManagedSnapshot(Map<FieldRef, ValueState> values, Set<List<String>> tables) {

    }

    /**
     * Syncs root keys first, then each section in SECTION_KEYS order. A section that apply created
     * (absent before, present after) is emitted as one whole fragment holding its encoded after
     * values, not as per-key edits. All such fragments are appended together at the end. Example:
     * if the file had no [anchor] table, writePlayer creates one, and a fragment for path
     * ["anchor"] with enabled is appended.
     */
    private static void applyLosslessUpdate(
            WdlLosslessTomlDocument.Definition definition,
            ManagedSnapshot before,
            Config afterTarget
    ) throws WdlLosslessTomlException {
        for (String key : ROOT_KEYS) {
            syncField(definition, List.of(), key,
                    before.values.get(new FieldRef(List.of(), key)),
                    state(afterTarget, List.of(), key));
        }
        List<WdlLosslessTomlDocument.SectionFragment> missingSections = new ArrayList<>();
        for (var section : SECTION_KEYS.entrySet()) {
            List<String> path = section.getKey();
            Config afterSection = section(afterTarget, path);
            boolean hasAfter = afterSection != null;
            boolean hadBeforeTable = before.tables.contains(path);
            if (!hadBeforeTable && hasAfter) {
                LinkedHashMap<String, String> assignments = new LinkedHashMap<>();
                for (String key : section.getValue()) {
                    ValueState value = state(afterTarget, path, key);
                    // Only keys present after apply go into the fragment, so, for example, a
                    // missing xp_level_cost adds no line to a new return_scroll section.
                    if (value.present) assignments.put(key, WdlTomlValueCodec.encode(value.value));
                }
                missingSections.add(new WdlLosslessTomlDocument.SectionFragment(path, assignments));
                continue;
            }
            // A section that is absent both before and after needs no edits; one that existed
            // before is synced key by key, even if it is gone afterwards.
            if (!hasAfter && !hadBeforeTable) continue;
            for (String key : section.getValue()) {
                syncField(definition, path, key,
                        before.values.get(new FieldRef(path, key)),
                        state(afterTarget, path, key));
            }
        }
        definition.appendMissingSections(missingSections);
    }

    /**
     * Has three outcomes: when the key is absent after, it is removed only if it was present
     * before; when it is present with a semantically equal value, nothing is written, so the
     * original spelling survives; otherwise the encoded new value is set. Example: fallback_y 64
     * before and 64 after writes nothing, while 70 after sets it. A null snapshot entry counts as
     * missing.
     */
    private static void syncField(
            WdlLosslessTomlDocument.Definition definition,
            List<String> path,
            String key,
            ValueState before,
            ValueState after
    ) throws WdlLosslessTomlException {
        ValueState b = before == null ? ValueState.MISSING : before;
        ValueState a = after == null ? ValueState.MISSING : after;
        if (!a.present) {
            if (b.present) definition.removeAssignment(path, key);
            return;
        }
        if (b.present && WdlTomlSemanticEquality.valuesEqual(b.value, a.value)) return;
        definition.setAssignment(path, key, WdlTomlValueCodec.encode(a.value));
    }

    private static ManagedSnapshot captureManaged(Config target) {
        Map<FieldRef, ValueState> values = new LinkedHashMap<>();
        Set<List<String>> tables = new HashSet<>();
        // The empty path stands for the definition table itself, which always exists.
        tables.add(List.of());
        for (String key : ROOT_KEYS) {
            values.put(new FieldRef(List.of(), key), state(target, List.of(), key));
        }
        for (var section : SECTION_KEYS.entrySet()) {
            if (section(target, section.getKey()) != null) tables.add(List.copyOf(section.getKey()));
            for (String key : section.getValue()) {
                values.put(new FieldRef(section.getKey(), key), state(target, section.getKey(), key));
            }
        }
        return new ManagedSnapshot(values, tables);
    }

    /**
     * Matches the literal key through entrySet, so the result reports presence even when the
     * stored value is null; an absent section or key returns MISSING.
     */
    private static ValueState state(Config target, List<String> path, String key) {
        Config table = path.isEmpty() ? target : section(target, path);
        if (table == null) return ValueState.MISSING;
        for (var entry : table.entrySet()) {
            if (entry.getKey().equals(key)) return new ValueState(true, entry.getValue());
        }
        return ValueState.MISSING;
    }

    /**
     * Walks the path one table at a time and returns null as soon as a step is not a table; an
     * empty path returns target itself. Unlike the String overload below, this never creates
     * anything.
     */
    private static Config section(Config target, List<String> path) {
        Config cursor = target;
        for (String part : path) {
            Object raw = cursor.get(part);
            if (!(raw instanceof Config next)) return null;
            cursor = next;
        }
        return cursor;
    }

    private static int rawDefinitionCount(Config root) {
        Object raw = root.get("dimensions");
        if (raw == null) return 0;
        // -1 marks a non-list value so it can be told apart from a missing list (0).
        if (!(raw instanceof List<?> list)) return -1;
        return list.size();
    }

    /**
     * Returns the index of the only table whose trimmed id matches targetId, or -1. It returns -1
     * when dimensions is not a list, when any entry is not a table, or on a second match. Example:
     * ids a, b, a with target a gives ordinal 0 at i=0, then -1 at i=2. targetId must not be null.
     */
    private static int findUniqueOrdinal(Config root, String targetId) {
        Object raw = root.get("dimensions");
        if (!(raw instanceof List<?> entries)) return -1;
        int ordinal = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (!(entries.get(i) instanceof Config table)) return -1;
            Object id = table.get("id");
            if (id != null && targetId.equals(id.toString().trim())) {
                if (ordinal >= 0) return -1;
                ordinal = i;
            }
        }
        return ordinal;
    }

    private static Config definitionAt(Config root, int ordinal) {
        Object raw = root.get("dimensions");
        if (raw instanceof List<?> list && ordinal >= 0 && ordinal < list.size()
                && list.get(ordinal) instanceof Config config) return config;
        throw new IllegalStateException("Dimension semantic ordinal disappeared");
    }

    /**
     * Builds the text of one new [[dimensions]] entry, using the document's newline. Sub-table
     * headers such as [dimensions.destination] apply to the most recent [[dimensions]] element in
     * TOML, so every header must follow the array header inside this single fragment. The optional
     * keys weight, fixed_time and xp_level_cost, and the whole time_limit table, are left out
     * under the same conditions applyCreate uses.
     */
    private static String canonicalCreateFragment(DimensionEditableDto dto, String nl) {
        StringBuilder out = new StringBuilder();
        out.append("[[dimensions]]").append(nl);
        append(out, "id", dto.id(), nl);
        append(out, "display_name", dto.displayName(), nl);
        append(out, "enabled", dto.enabled(), nl);
        append(out, "folder", dto.folder(), nl);
        append(out, "rarity", dto.rarity(), nl);
        if (dto.hasWeight()) append(out, "weight", dto.weight(), nl);
        var d = dto.destination();
        header(out, "dimensions.destination", nl);
        append(out, "prefer_anchor", d.preferAnchor(), nl);
        append(out, "prefer_world_spawn", d.preferWorldSpawn(), nl);
        append(out, "fallback_x", d.fallbackX(), nl);
        append(out, "fallback_y", d.fallbackY(), nl);
        append(out, "fallback_z", d.fallbackZ(), nl);
        append(out, "fallback_yaw", d.fallbackYaw(), nl);
        append(out, "fallback_pitch", d.fallbackPitch(), nl);
        var p = dto.player();
        header(out, "dimensions.respawn", nl);
        append(out, "mode", p.respawnMode(), nl);
        var e = dto.environment();
        header(out, "dimensions.environment", nl);
        append(out, "game_mode", e.gameMode(), nl);
        if (e.hasFixedTime()) append(out, "fixed_time", e.fixedTime(), nl);
        append(out, "difficulty", e.difficulty(), nl);
        var t = dto.timeLimit();
        if (t.enabled()) {
            header(out, "dimensions.time_limit", nl);
            // This mapping must stay in step with writeTimeLimit or the semantic check fails.
            // Example: unit MINUTES with value 30 writes minutes followed by the encoded 30.
            String s = switch (t.durationUnit()) {
                case "SECONDS" -> "seconds";
                case "MINUTES" -> "minutes";
                case "HOURS" -> "hours";
                case "MINECRAFT_DAYS" -> "minecraft_days";
                default -> throw new IllegalArgumentException("Unsupported time-limit unit: " + t.durationUnit());
            };
            append(out, s, t.durationValue(), nl);
            append(out, "exit_destination", t.exitDestination(), nl);
        }
        header(out, "dimensions.runtime", nl);
        append(out, "keep_loaded", dto.keepLoaded(), nl);
        append(out, "reset_on_empty", dto.resetOnEmpty(), nl);
        append(out, "reset_delay_seconds", dto.resetDelaySeconds(), nl);
        header(out, "dimensions.bed", nl);
        append(out, "allow_bed_respawn", p.allowBedRespawn(), nl);
        header(out, "dimensions.return_scroll", nl);
        append(out, "enabled", p.returnScrollEnabled(), nl);
        if (p.hasReturnScrollXpLevelCost()) {
            append(out, "xp_level_cost", p.returnScrollXpLevelCost(), nl);
        }
        header(out, "dimensions.anchor", nl);
        append(out, "enabled", p.anchorEnabled(), nl);
        return out.toString();
    }

    private static void header(StringBuilder out, String name, String nl) {
        // Putting the newline before the bracket leaves a blank line ahead of each section header.
        out.append(nl).append('[').append(name).append(']').append(nl);
    }

    private static void append(StringBuilder out, String key, Object value, String nl) {
        // Values go through the same WdlTomlValueCodec encoding that the lossless sync uses for
        // changed fields.
        out.append(key).append(" = ")
                .append(WdlTomlValueCodec.encode(value)).append(nl);
    }

    private static boolean applyCreate(Config root, DimensionEditableDto dto) {
        Object raw = root.get("dimensions");
        // Works on a copy of the existing list (or a new empty list when the value is absent or
        // not a list), then sets the whole list back on the root.
        List<Object> entries = raw instanceof List<?> list ? new ArrayList<>(list) : new ArrayList<>();
        Config table = Config.inMemory();
        table.set("id", dto.id());
        table.set("display_name", dto.displayName());
        table.set("enabled", dto.enabled());
        table.set("folder", dto.folder());
        table.set("rarity", dto.rarity());
        if (dto.hasWeight()) {
            table.set("weight", dto.weight());
        }
        writeDestination(table, dto.destination());
        // The write helpers create the destination, respawn, bed, return_scroll, anchor and
        // environment tables on demand, so the new entry carries the same sections as
        // canonicalCreateFragment.
        writePlayer(table, dto.player());
        writeEnvironment(table, dto.environment());
        writeTimeLimit(table, dto.timeLimit());
        Config runtime = Config.inMemory();
        runtime.set("keep_loaded", dto.keepLoaded());
        runtime.set("reset_on_empty", dto.resetOnEmpty());
        runtime.set("reset_delay_seconds", dto.resetDelaySeconds());
        table.set("runtime", runtime);
        entries.add(table);
        root.set("dimensions", entries);
        return true;
    }

    /**
     * Counts every table whose trimmed id matches and proceeds only on exactly one match;
     * non-table entries are skipped. id and folder are never changed, and weight is removed when
     * the DTO carries none.
     */
    private static boolean applyUpdate(Config root, String targetId, DimensionEditableDto dto) {
        Object raw = root.get("dimensions");
        if (raw instanceof List<?> entries) {
            Config target = null;
            int matches = 0;
            for (Object entry : entries) {
                if (entry instanceof Config table) {
                    Object rawId = table.get("id");
                    if (rawId != null && targetId.equals(rawId.toString().trim())) {
                        target = table;
                        matches++;
                    }
                }
            }
            if (matches != 1 || target == null) {
                return false;
            }
            target.set("display_name", dto.displayName());
            target.set("enabled", dto.enabled());
            target.set("rarity", dto.rarity());
            if (dto.hasWeight()) {
                target.set("weight", dto.weight());
            } else {
                target.remove("weight");
            }
            Object rawRuntime = target.get("runtime");
            // Reusing an existing runtime table keeps any extra keys in it; a new table is
            // attached only when runtime is missing or is not a table.
            Config runtime = rawRuntime instanceof Config c ? c : Config.inMemory();
            runtime.set("keep_loaded", dto.keepLoaded());
            runtime.set("reset_on_empty", dto.resetOnEmpty());
            runtime.set("reset_delay_seconds", dto.resetDelaySeconds());
            if (!(rawRuntime instanceof Config)) target.set("runtime", runtime);
            writeDestination(target, dto.destination());
            writePlayer(target, dto.player());
            writeEnvironment(target, dto.environment());
            writeTimeLimit(target, dto.timeLimit());
            return true;
        }
        return false;
    }

    private static void writeDestination(Config target, DimensionDestinationEditableDto dto) {
        // The String overload of section creates the table when it is missing, so every updated
        // definition ends up with a destination table.
        Config destination = section(target, "destination");
        destination.set("prefer_anchor", dto.preferAnchor());
        destination.set("prefer_world_spawn", dto.preferWorldSpawn());
        destination.set("fallback_x", dto.fallbackX());
        destination.set("fallback_y", dto.fallbackY());
        destination.set("fallback_z", dto.fallbackZ());
        destination.set("fallback_yaw", dto.fallbackYaw());
        destination.set("fallback_pitch", dto.fallbackPitch());
    }

    private static void writePlayer(Config target, DimensionPlayerPolicyEditableDto dto) {
        Config respawn = section(target, "respawn");
        respawn.set("mode", dto.respawnMode());
        Config bed = section(target, "bed");
        bed.set("allow_bed_respawn", dto.allowBedRespawn());
        Config scroll = section(target, "return_scroll");
        scroll.set("enabled", dto.returnScrollEnabled());
        if (dto.hasReturnScrollXpLevelCost()) {
            scroll.set("xp_level_cost", dto.returnScrollXpLevelCost());
        } else {
            scroll.remove("xp_level_cost");
        }
        Config anchor = section(target, "anchor");
        anchor.set("enabled", dto.anchorEnabled());
    }

    private static void writeEnvironment(Config target, DimensionEnvironmentEditableDto dto) {
        Config environment = section(target, "environment");
        environment.set("game_mode", dto.gameMode());
        if (dto.hasFixedTime()) {
            environment.set("fixed_time", dto.fixedTime());
        } else {
            environment.remove("fixed_time");
        }
        environment.set("difficulty", dto.difficulty());
    }

    /**
     * When disabled, it never creates a time_limit table; if one exists, it strips the duration
     * and exit keys but keeps the table and any other keys. When enabled, it first removes all
     * four unit keys so that only the chosen unit remains. Example: an existing minutes = 5 with
     * new unit HOURS and value 2 leaves only hours = 2.
     */
    private static void writeTimeLimit(Config target, DimensionTimeLimitEditableDto dto) {
        Object raw = target.get("time_limit");
        Config timeLimit = raw instanceof Config c ? c : null;
        if (!dto.enabled()) {
            if (timeLimit == null) return;
            removeDurationKeys(timeLimit);
            timeLimit.remove("exit_destination");
            return;
        }
        if (timeLimit == null) {
            timeLimit = Config.inMemory();
            target.set("time_limit", timeLimit);
        }
        removeDurationKeys(timeLimit);
        String key = switch (dto.durationUnit()) {
            case "SECONDS" -> "seconds";
            case "MINUTES" -> "minutes";
            case "HOURS" -> "hours";
            case "MINECRAFT_DAYS" -> "minecraft_days";
            default -> throw new IllegalArgumentException("Unsupported time-limit unit: " + dto.durationUnit());
        };
        timeLimit.set(key, dto.durationValue());
        timeLimit.set("exit_destination", dto.exitDestination());
    }

    private static void removeDurationKeys(Config timeLimit) {
        timeLimit.remove("seconds");
        timeLimit.remove("minutes");
        timeLimit.remove("hours");
        timeLimit.remove("minecraft_days");
    }

    /**
     * Get-or-create for a direct child table; a non-table value stored under the key is replaced
     * by a new empty table.
     */
    private static Config section(Config target, String key) {
        Object raw = target.get(key);
        if (raw instanceof Config c) return c;
        Config created = Config.inMemory();
        target.set(key, created);
        return created;
    }

}
