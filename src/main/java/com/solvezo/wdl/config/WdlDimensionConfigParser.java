/*
 * Turns the "dimensions" list of a loaded config tree into immutable DimensionDefinition records,
 * along with warnings and structural issues. parse walks each table entry and reads its sub-tables
 * with defaults, using either the lenient value/number helpers or ConfigReadUtil calls that append
 * warnings. Only then does it reject entries whose id is blank, invalid or a duplicate. After the
 * loop, validatePolicyReferences checks inventory items against the Forge item registry and checks
 * solvezo travel targets against the ids accepted in the same parse. Warnings and issues are each
 * paired with string fingerprints, and no state is kept between calls.
 */
package com.solvezo.wdl.config;

import com.electronwill.nightconfig.core.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class WdlDimensionConfigParser {

    private WdlDimensionConfigParser() {
    }

    /**
     * One kind per rejection check in parse; the checks run in this order and stop at the first
     * failure, so an entry yields at most one issue.
     */
    public enum StructuralIssueKind {
        EMPTY_ID_OR_FOLDER,
        INVALID_ID,
        DUPLICATE_ID
    }

    public record StructuralIssue(StructuralIssueKind kind, String id, String folder) {
        /**
         * Joins kind, id and folder with "|", with null read as empty. For example, DUPLICATE_ID
         * with id "mine" and folder "mine" gives "DUPLICATE_ID|mine|mine", so equal issues give
         * equal fingerprints.
         */
        public String fingerprint() {
            return this.kind.name() + "|" + safe(this.id) + "|" + safe(this.folder);
        }
    }

    public record ParseResult(List<DimensionDefinition> definitions,
                              List<Component> warnings,
                              List<String> warningFingerprints,
                              List<StructuralIssue> structuralIssues,
                              List<String> structuralIssueFingerprints) {
        /**
         * A null list becomes empty and every list is copied with List.copyOf, so the record
         * cannot be modified afterwards; List.copyOf rejects null elements, so callers must not
         * pass lists containing null.
         */
        public ParseResult {
            definitions = List.copyOf(definitions == null ? List.of() : definitions);
            warnings = List.copyOf(warnings == null ? List.of() : warnings);
            warningFingerprints = List.copyOf(warningFingerprints == null ? List.of() : warningFingerprints);
            structuralIssues = List.copyOf(structuralIssues == null ? List.of() : structuralIssues);
            structuralIssueFingerprints = List.copyOf(structuralIssueFingerprints == null ? List.of() : structuralIssueFingerprints);
        }
    }

    /**
     * A null root, or a missing or non-list "dimensions" value, yields an empty result with no
     * warnings. returnScrollDefaultXpLevelCost is only used when a return_scroll table has an
     * xp_level_cost key whose value is not a number.
     */
    public static ParseResult parse(Config root, int returnScrollDefaultXpLevelCost) {
        List<DimensionDefinition> parsed = new ArrayList<>();
        // Holds lowercased ids, so duplicate detection ignores case.
        Set<String> seenIds = new HashSet<>();
        List<Component> warnings = new ArrayList<>();
        List<StructuralIssue> structuralIssues = new ArrayList<>();

        Object raw = root == null ? null : root.get("dimensions");
        if (raw instanceof List<?> entries) {
            for (Object entry : entries) {
                // Entries that are not tables are dropped with neither a warning nor a structural
                // issue.
                if (!(entry instanceof Config c)) {
                    continue;
                }
                // value returns the fallback when the key holds another type, so a numeric id
                // reads as "" and ends as EMPTY_ID_OR_FOLDER below.
                String id = value(c, "id", "").trim();
                // Defaults to the trimmed id; a given display_name is kept untrimmed.
                String displayName = value(c, "display_name", id);
                boolean enabled = value(c, "enabled", true);
                String folder = value(c, "folder", id).trim();
                // Matching ignores case and surrounding spaces; an unknown rarity silently becomes
                // COMMON, with no warning.
                String rarity = normalizeEnum(value(c, "rarity", "COMMON"),
                        Set.of("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "CUSTOM"), "COMMON");
                // Null when the key is absent. A non-number value reads as 100, negatives clamp to
                // 0, and intValue drops fractions, so -5 gives 0 and 12.7 gives 12.
                Integer weight = c.contains("weight")
                        ? Math.max(0, number(c.get("weight"), 100).intValue())
                        : null;

                Config d = c.get("destination");
                // With no destination table the defaults prefer anchor and world spawn, with
                // fallback position 0, 80, 0 and zero yaw and pitch; each missing key inside a
                // table takes the same default.
                DestinationDefinition dest = d == null
                        ? new DestinationDefinition(true, true, 0, 80, 0, 0.0f, 0.0f)
                        : new DestinationDefinition(
                        value(d, "prefer_anchor", true),
                        value(d, "prefer_world_spawn", true),
                        number(d.get("fallback_x"), 0).intValue(),
                        number(d.get("fallback_y"), 80).intValue(),
                        number(d.get("fallback_z"), 0).intValue(),
                        number(d.get("fallback_yaw"), 0.0f).floatValue(),
                        number(d.get("fallback_pitch"), 0.0f).floatValue()
                );

                Config r = c.get("respawn");
                // A missing table inherits; an unknown mode silently becomes INHERIT.
                RespawnDefinition respawn = r == null
                        ? RespawnDefinition.inherit()
                        : new RespawnDefinition(normalizeEnum(value(r, "mode", "INHERIT"),
                        Set.of("INHERIT", "OVERWORLD", "VANILLA"), "INHERIT"));

                Object rawEnvironment = c.get("environment");
                Config environmentConfig = rawEnvironment instanceof Config ec ? ec : null;
                // A non-table value is reported and treated as absent, so the environment
                // inherits. Inner fields are read through ConfigReadUtil with a dotted path such
                // as "mining.environment.fixed_time" for its warnings.
                if (rawEnvironment != null && environmentConfig == null) {
                    warnings.add(Component.m_237110_(
                            "message.solvezo.config_warning.invalid_type", id + ".environment", "table", "INHERIT"));
                }
                DimensionEnvironmentDefinition environment = environmentConfig == null
                        ? DimensionEnvironmentDefinition.inherit()
                        : new DimensionEnvironmentDefinition(
                        ConfigReadUtil.readEnum(environmentConfig, "game_mode", DimensionEnvironmentDefinition.GameModePolicy.class,
                                DimensionEnvironmentDefinition.GameModePolicy.INHERIT, id + ".environment.game_mode", warnings),
                        ConfigReadUtil.readOptionalBoundedInt(environmentConfig, "fixed_time", 0, 23999,
                                id + ".environment.fixed_time", warnings),
                        ConfigReadUtil.readEnum(environmentConfig, "difficulty", DimensionEnvironmentDefinition.DifficultyPolicy.class,
                                DimensionEnvironmentDefinition.DifficultyPolicy.INHERIT, id + ".environment.difficulty", warnings)
                );

                Object rawTimeLimit = c.get("time_limit");
                Config timeLimitConfig = rawTimeLimit instanceof Config tc ? tc : null;
                // A wrong type is reported and passed on as null, which parseTimeLimit turns into
                // a disabled limit.
                if (rawTimeLimit != null && timeLimitConfig == null) {
                    warnings.add(Component.m_237110_(
                            "message.solvezo.config_warning.invalid_type", id + ".time_limit", "table", "disabled"));
                }
                DimensionTimeLimitDefinition timeLimit = parseTimeLimit(timeLimitConfig, id, warnings);

                Object rawRuntime = c.get("runtime");
                Config runtimeConfig = rawRuntime instanceof Config rc ? rc : null;
                // A wrong type is reported, and the null runtimeConfig is still handed to
                // ConfigReadUtil for each field.
                if (rawRuntime != null && runtimeConfig == null) {
                    warnings.add(Component.m_237110_(
                            "message.solvezo.config_warning.invalid_type", id + ".runtime", "table", "defaults"));
                }
                boolean keepLoaded = ConfigReadUtil.readBoolean(runtimeConfig, "keep_loaded", false, id + ".runtime.keep_loaded", warnings);
                boolean resetOnEmpty = ConfigReadUtil.readBoolean(runtimeConfig, "reset_on_empty", false, id + ".runtime.reset_on_empty", warnings);
                Integer resetDelayRead = ConfigReadUtil.readOptionalBoundedInt(runtimeConfig, "reset_delay_seconds", 0, Integer.MAX_VALUE,
                        id + ".runtime.reset_delay_seconds", warnings);
                // A null read, whether absent or rejected, gives a 30 second delay.
                int resetDelaySeconds = resetDelayRead == null ? 30 : resetDelayRead;
                DimensionRuntimeDefinition runtime = new DimensionRuntimeDefinition(keepLoaded, resetOnEmpty, resetDelaySeconds);

                Config rs = c.get("return_scroll");
                // xp_level_cost stays null when the key is absent. A non-number uses the caller's
                // default, and a negative value clamps to 0.
                ReturnScrollDefinition returnScroll = rs == null
                        ? ReturnScrollDefinition.inherit()
                        : new ReturnScrollDefinition(
                        value(rs, "enabled", true),
                        rs.contains("xp_level_cost")
                                ? Math.max(0, number(rs.get("xp_level_cost"), returnScrollDefaultXpLevelCost).intValue())
                                : null
                );

                Config b = c.get("bed");
                // With no bed table, bed respawn is disabled; inside a table allow_bed_respawn
                // also defaults to false.
                BedRespawnDefinition bed = b == null
                        ? BedRespawnDefinition.disabled()
                        : new BedRespawnDefinition(value(b, "allow_bed_respawn", false));

                Config anchorConfig = c.get("anchor");
                AnchorPolicyDefinition anchor = anchorConfig == null
                        ? AnchorPolicyDefinition.enabledByDefault()
                        : new AnchorPolicyDefinition(value(anchorConfig, "enabled", true));

                Config inventoryConfig = c.get("inventory");
                // Import and export rules are parsed separately, and a missing direction table
                // allows everything for that direction.
                InventoryPolicyDefinition inventory = inventoryConfig == null
                        ? InventoryPolicyDefinition.allowAll()
                        : new InventoryPolicyDefinition(
                                parseInventoryRule(inventoryConfig.get("import"), id, "import", warnings),
                                parseInventoryRule(inventoryConfig.get("export"), id, "export", warnings));

                Config travelConfig = c.get("travel");
                TravelPolicyDefinition travel = travelConfig == null
                        ? TravelPolicyDefinition.allowAll()
                        : new TravelPolicyDefinition(
                                parseTravelRule(travelConfig.get("import"), id, "import", warnings),
                                parseTravelRule(travelConfig.get("export"), id, "export", warnings));

                Config returnGateConfig = c.get("return_gate");
                ReturnGateDefinition returnGate = returnGateConfig == null
                        ? ReturnGateDefinition.enabledByDefault()
                        : new ReturnGateDefinition(value(returnGateConfig, "enabled", true));

                // These checks run only after every sub-table is parsed, so warnings added for a
                // rejected entry stay in the warning list even though the entry is dropped.
                if (id.isBlank() || folder.isBlank()) {
                    structuralIssues.add(new StructuralIssue(StructuralIssueKind.EMPTY_ID_OR_FOLDER, id, folder));
                    continue;
                }
                if (!isValidDimensionDefinitionId(id)) {
                    structuralIssues.add(new StructuralIssue(StructuralIssueKind.INVALID_ID, id, folder));
                    continue;
                }
                // The first entry with a given lowercased id is kept; a later one with the same
                // lowercased id is recorded as DUPLICATE_ID and skipped.
                String normalizedId = id.toLowerCase(Locale.ROOT);
                if (!seenIds.add(normalizedId)) {
                    structuralIssues.add(new StructuralIssue(StructuralIssueKind.DUPLICATE_ID, id, folder));
                    continue;
                }
                // The definition keeps the trimmed id as written, not the lowercased form used for
                // duplicate checks.
                parsed.add(new DimensionDefinition(
                        id,
                        displayName,
                        enabled,
                        folder,
                        rarity,
                        weight,
                        dest,
                        respawn,
                        environment,
                        timeLimit,
                        runtime,
                        bed,
                        returnScroll,
                        anchor,
                        inventory,
                        travel,
                        returnGate
                ));
            }
        }

        // Validation covers only accepted definitions, and its warnings are appended after the
        // parse-time ones in order.
        List<Component> validatedWarnings = validatePolicyReferences(parsed, warnings);
        // Fingerprints line up index by index with validatedWarnings.
        List<String> warningFingerprints = validatedWarnings.stream().map(WdlDimensionConfigParser::warningFingerprint).toList();
        List<String> issueFingerprints = structuralIssues.stream().map(StructuralIssue::fingerprint).toList();

        return new ParseResult(parsed, validatedWarnings, warningFingerprints, structuralIssues, issueFingerprints);
    }

    /**
     * Exactly one unit key must be present. For example, seconds = 30 together with minutes = 1
     * adds a warning naming "seconds, minutes" (in the fixed key order) and disables the limit. A
     * value that ConfigReadUtil rejects against the lower bound of 1 comes back null and also
     * disables it.
     */
    private static DimensionTimeLimitDefinition parseTimeLimit(Config config, String dimensionId, List<Component> warnings) {
        if (config == null) {
            return DimensionTimeLimitDefinition.disabled();
        }
        List<String> present = new ArrayList<>();
        for (String key : List.of("seconds", "minutes", "hours", "minecraft_days")) {
            if (config.contains(key)) {
                present.add(key);
            }
        }
        if (present.isEmpty()) {
            return DimensionTimeLimitDefinition.disabled();
        }
        if (present.size() > 1) {
            warnings.add(Component.m_237110_("message.solvezo.config_warning.time_limit_multiple_units",
                    dimensionId, String.join(", ", present)));
            return DimensionTimeLimitDefinition.disabled();
        }
        String key = present.get(0);
        Integer value = ConfigReadUtil.readOptionalBoundedInt(config, key, 1, Integer.MAX_VALUE,
                dimensionId + ".time_limit." + key, warnings);
        if (value == null) {
            return DimensionTimeLimitDefinition.disabled();
        }
        DimensionTimeLimitDefinition.DurationUnit unit = switch (key) {
            case "seconds" -> DimensionTimeLimitDefinition.DurationUnit.SECONDS;
            case "minutes" -> DimensionTimeLimitDefinition.DurationUnit.MINUTES;
            case "hours" -> DimensionTimeLimitDefinition.DurationUnit.HOURS;
            case "minecraft_days" -> DimensionTimeLimitDefinition.DurationUnit.MINECRAFT_DAYS;
            default -> DimensionTimeLimitDefinition.DurationUnit.NONE;
        };
        // exit_destination defaults to PREVIOUS and is read only after a valid duration has been
        // found.
        DimensionTimeLimitDefinition.ExitDestination exit = ConfigReadUtil.readEnum(config, "exit_destination",
                DimensionTimeLimitDefinition.ExitDestination.class, DimensionTimeLimitDefinition.ExitDestination.PREVIOUS,
                dimensionId + ".time_limit.exit_destination", warnings);
        return new DimensionTimeLimitDefinition(unit, value, exit);
    }

    private static InventoryRuleDefinition parseInventoryRule(Config config, String dimensionId, String direction,
                                                              List<Component> warnings) {
        if (config == null) {
            return InventoryRuleDefinition.allowAll();
        }
        // A non-string mode reads as the "BLACKLIST" fallback through value, with no warning; a
        // string that is not allowed is reported by normalizePolicyEnum.
        String rawMode = value(config, "mode", "BLACKLIST");
        String mode = normalizePolicyEnum(rawMode, Set.of("BLOCK_ALL", "WHITELIST", "BLACKLIST"), "BLACKLIST",
                dimensionId + ".inventory." + direction + ".mode", warnings);
        // A missing or non-list items value gives an empty list.
        List<String> items = normalizeItemResourceList(stringList(config.get("items")));
        return new InventoryRuleDefinition(mode, items);
    }

    private static TravelRuleDefinition parseTravelRule(Config config, String dimensionId, String direction,
                                                        List<Component> warnings) {
        if (config == null) {
            return TravelRuleDefinition.allowAll();
        }
        // Same flow as the inventory rule, but the default mode is ALLOW_ALL, and dimension
        // entries are prefixed and can be reported as malformed here.
        String rawMode = value(config, "mode", "ALLOW_ALL");
        String mode = normalizePolicyEnum(rawMode, Set.of("ALLOW_ALL", "WHITELIST", "BLACKLIST"), "ALLOW_ALL",
                dimensionId + ".travel." + direction + ".mode", warnings);
        List<String> dimensions = normalizeTravelDimensionList(stringList(config.get("dimensions")), dimensionId, direction, warnings);
        return new TravelRuleDefinition(mode, dimensions);
    }

    private static String normalizePolicyEnum(String value, Set<String> allowed, String fallback,
                                              String path, List<Component> warnings) {
        // Trims and uppercases before matching, so " whitelist " is accepted as "WHITELIST". The
        // warning shows the raw value and the fallback that replaced it.
        String normalized = value == null ? fallback : value.trim().toUpperCase(Locale.ROOT);
        if (allowed.contains(normalized)) {
            return normalized;
        }
        warnings.add(Component.m_237110_("message.solvezo.config_warning.unsupported_mode",
                path, value, fallback));
        return fallback;
    }

    private static List<String> normalizeTravelDimensionList(List<String> raw, String dimensionId, String direction,
                                                             List<Component> warnings) {
        List<String> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String value : raw) {
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            // Bare names get the solvezo prefix, so " Mining " becomes
            // "solvezo:mining". Duplicates are removed after prefixing, so "mining"
            // and "solvezo:mining" collapse into one entry.
            if (!normalized.contains(":")) {
                normalized = "solvezo:" + normalized;
            }
            ResourceLocation id = ResourceLocation.m_135820_(normalized);
            // A null parse result is reported with the entry's original text, and the entry is
            // left out of the rule.
            if (id == null) {
                warnings.add(Component.m_237110_("message.solvezo.config_warning.malformed_dimension",
                        dimensionId, direction, value));
                continue;
            }
            if (seen.add(normalized)) {
                out.add(normalized);
            }
        }
        return out;
    }

    /**
     * No prefix is added here. An entry that parses is stored as id.toString(); one that does not
     * parse is kept as its lowercased text and later reported by validateInventoryRule as
     * malformed.
     */
    private static List<String> normalizeItemResourceList(List<String> raw) {
        List<String> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String value : raw) {
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            ResourceLocation id = ResourceLocation.m_135820_(normalized);
            String canonical = id == null ? normalized : id.toString();
            if (canonical.isEmpty()) {
                continue;
            }
            if (seen.add(canonical)) {
                out.add(canonical);
            }
        }
        return out;
    }

    private static List<Component> validatePolicyReferences(List<DimensionDefinition> parsed,
                                                            List<Component> initialWarnings) {
        // Copies the warnings so the caller's list is not changed; the result is unmodifiable.
        List<Component> warnings = new ArrayList<>(initialWarnings);
        // Lowercased ids of accepted definitions, matched against the lowercased m_135815_() of
        // solvezo travel targets.
        Set<String> configuredDimensions = parsed.stream()
                .map(definition -> definition.id().toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
        for (DimensionDefinition definition : parsed) {
            validateInventoryRule(definition.id(), "import", definition.inventory().importRule(), warnings);
            validateInventoryRule(definition.id(), "export", definition.inventory().exportRule(), warnings);
            validateTravelRule(definition.id(), "import", definition.travel().importRule(), configuredDimensions, warnings);
            validateTravelRule(definition.id(), "export", definition.travel().exportRule(), configuredDimensions, warnings);
        }
        return List.copyOf(warnings);
    }

    private static void validateInventoryRule(String dimensionId, String direction, InventoryRuleDefinition rule,
                                              List<Component> warnings) {
        // Items are only reported here, never removed. A malformed item skips the registry lookup.
        for (String item : rule.items()) {
            ResourceLocation id = ResourceLocation.m_135820_(item);
            if (id == null) {
                warnings.add(Component.m_237110_("message.solvezo.config_warning.malformed_item",
                        dimensionId, direction, item));
                continue;
            }
            try {
                // An id missing from the registry means an unknown item; it is reported, but the
                // item stays in the rule.
                if (!ForgeRegistries.ITEMS.containsKey(id)) {
                    warnings.add(Component.m_237110_("message.solvezo.config_warning.unknown_item",
                            dimensionId, direction, item));
                }
            } catch (RuntimeException ignored) {
                // A failed registry lookup leaves the item unchecked.
            }
        }
    }

    private static void validateTravelRule(String dimensionId, String direction, TravelRuleDefinition rule,
                                           Set<String> configuredDimensions, List<Component> warnings) {
        // Entries that fail to parse are skipped silently, because normalizeTravelDimensionList
        // has already reported and dropped them.
        for (String dimension : rule.dimensions()) {
            ResourceLocation id = ResourceLocation.m_135820_(dimension);
            if (id == null) {
                continue;
            }
            // Only entries whose m_135827_() is solvezo are checked, by lowercased
            // m_135815_() against the ids accepted in this parse; other prefixes are never warned
            // about.
            if ("solvezo".equals(id.m_135827_())
                    && !configuredDimensions.contains(id.m_135815_().toLowerCase(Locale.ROOT))) {
                warnings.add(Component.m_237110_("message.solvezo.config_warning.unknown_wdl_dimension",
                        dimensionId, direction, dimension));
            }
        }
    }

    /**
     * A colon is rejected so the id cannot choose its own prefix. The id must also come back
     * unchanged as m_135815_() after parsing with the solvezo prefix; any change made
     * by parsing fails the id.
     */
    private static boolean isValidDimensionDefinitionId(String id) {
        if (id == null) {
            return false;
        }
        String trimmed = id.trim();
        if (trimmed.isEmpty() || trimmed.indexOf(':') >= 0) {
            return false;
        }
        ResourceLocation parsed = ResourceLocation.m_135820_("solvezo:" + trimmed);
        return parsed != null
                && "solvezo".equals(parsed.m_135827_())
                && trimmed.equals(parsed.m_135815_());
    }

    @SuppressWarnings("unchecked")
    private static <T> T value(Config config, String path, T fallback) {
        Object v = config.get(path);
        if (v == null || (fallback != null && !fallback.getClass().isInstance(v))) {
            return fallback;
        }
        return (T) v;
    }

    private static Number number(Object value, Number fallback) {
        // Only actual Number values count, so a string "80" returns the fallback.
        return value instanceof Number n ? n : fallback;
    }

    /**
     * The silent counterpart of normalizePolicyEnum: unknown values return the fallback without a
     * warning.
     */
    private static String normalizeEnum(String value, Set<String> allowed, String fallback) {
        String normalized = value == null ? fallback : value.trim().toUpperCase(Locale.ROOT);
        return allowed.contains(normalized) ? normalized : fallback;
    }

    /**
     * A non-list gives an empty list. Elements are turned into strings with toString and trimmed,
     * while nulls and blanks are dropped, so [" a ", "", 5] becomes ["a", "5"].
     */
    private static List<String> stringList(Object raw) {
        if (!(raw instanceof List<?> list)) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (Object value : list) {
            if (value == null) {
                continue;
            }
            String s = value.toString().trim();
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    private static String warningFingerprint(Component component) {
        // Uses the Component's toString, so two warnings built from the same key and arguments
        // give the same fingerprint; null gives "".
        return component == null ? "" : component.toString();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
