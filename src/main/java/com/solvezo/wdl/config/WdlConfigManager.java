/*
 * Loads the mod's settings from three TOML files in a solvezo folder under the Forge config
 * directory and caches them in volatile static fields that callers read through plain getters. A
 * commented template is written for any of the three files that does not exist, and an existing
 * file is left alone. reload() runs the whole sequence: create missing files, read common.toml,
 * create the dimension root folder, then parse dimensions.toml and gates.toml. That order matters
 * because the dimension and gate parsing take their fallbacks from values that loadCommon has just
 * set. The three load methods catch any Exception and fall back to defaults or empty lists, so a
 * broken file never stops startup.
 */
package com.solvezo.wdl.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.admin.WdlConfigRevision;
import com.solvezo.wdl.gate.GateIgniterRules;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Loads WDL user configuration from config/solvezo/*.toml.
 * Missing files are generated from templates; existing files are never overwritten.
 */
public final class WdlConfigManager {
    /**
     * Resolved once when the class initialises; the three file paths below are fixed children of
     * this folder.
     */
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("solvezo");
    private static final Path COMMON = CONFIG_DIR.resolve("common.toml");
    private static final Path DIMENSIONS = CONFIG_DIR.resolve("dimensions.toml");
    private static final Path GATES = CONFIG_DIR.resolve("gates.toml");

    /**
     * These initial values are the same defaults that loadCommon passes as fallbacks and restores
     * in its catch block. Changing a default therefore means changing all three places, plus the
     * matching template text.
     */
    private static volatile String dimensionRootFolder = "WDL_custom_dimensions";
    private static volatile boolean strictValidation = true;
    private static volatile boolean debugLogging = false;
    private static volatile int defaultGateOpenTimeSeconds = 10;
    private static volatile int defaultMinInnerWidth = 2;
    private static volatile int defaultMinInnerHeight = 3;
    private static volatile int defaultMaxInnerWidth = 32;
    private static volatile int defaultMaxInnerHeight = 32;

    /**
     * After loadCommon this holds only an upper-case value from AUTO, DIRECT or IMPORT.
     */
    private static volatile String storageMode = "AUTO";
    private static volatile int maxLoadedDimensions = 8;
    private static volatile boolean autoUnload = false;
    private static volatile int unloadDelaySeconds = 300;
    private static volatile int vsRemountCooldownTicks = 100;
    private static volatile boolean deferDimensionCleanupUntilRestart = true;
    private static volatile boolean residentGcBackup = false;
    /**
     * True only when the deprecated runtime.resident_reset_compatibility key supplied the
     * deferred-cleanup value, meaning the new key was absent.
     */
    private static volatile boolean legacyResidentResetCompatibilityUsed = false;
    /**
     * Read as a long and clamped to 0 or more, so a value above the int range is kept rather than
     * truncated.
     */
    private static volatile long residentRetiredGenerationLimit = 100L;
    private static volatile String respawnMode = "OVERWORLD";
    private static volatile boolean preferOverworldPlayerSpawn = true;
    private static volatile boolean fallbackToOverworldWorldSpawn = true;
    private static volatile int returnScrollDefaultXpLevelCost = 5;
    private static volatile int advancedDimensionIgniterDurability = 100;
    private static volatile int gateHistoryMaxEntries = 3;
    /**
     * Immutable, and replaced as a whole by loadCommon rather than changed in place. A reader on
     * another thread therefore sees either the old map or the new one, never a half-filled one.
     */
    private static volatile Map<String, Integer> rarityWeights = Map.of(
            "COMMON", 100, "UNCOMMON", 60, "RARE", 25, "EPIC", 10, "LEGENDARY", 3
    );
    /**
     * The lists start empty and stay empty until reload has run. Each reload swaps in a new
     * immutable list by reference.
     */
    private static volatile List<DimensionDefinition> dimensions = List.of();
    private static volatile List<GateDefinition> gates = List.of();
    private static volatile List<Component> policyWarnings = List.of();
    /**
     * Empty string when no revision could be computed, so callers can compare it without a null
     * check.
     */
    private static volatile String loadedConfigRevision = "";

    private WdlConfigManager() {
    }

    /**
     * Synchronized on the class together with both bootstrap methods, so two reloads cannot
     * interleave their field writes. Getters take no lock and may see some fields from the new
     * load and some from the old while a reload is running.
     */
    public static synchronized void reload() {
        // Runs first so that every load below finds a file, either the user's own or a freshly
        // written template.
        bootstrapMissingGlobalConfigs();
        loadCommon();

        // Has to follow loadCommon, because getDimensionRoot depends on the dimensionRootFolder
        // value read there. A failure here is only logged, and the dimension and gate files are
        // still loaded.
        try {
            Files.createDirectories(getDimensionRoot());
        } catch (IOException e) {
            SolveZo.LOGGER.error("Failed to create configured dimension root {}", getDimensionRoot(), e);
        }

        // loadDimensions passes returnScrollDefaultXpLevelCost to the parser, and loadGates falls
        // back to the default gate sizes and open time. Both therefore need loadCommon to have
        // finished.
        loadDimensions();
        loadGates();
        // Computed only after all three files are read. An empty Optional is stored as "".
        loadedConfigRevision = WdlConfigRevision.computeCurrent().orElse("");
        SolveZo.LOGGER.info("WDL config loaded: {} dimension definition(s), {} gate definition(s), root={}",
                dimensions.size(), gates.size(), getDimensionRoot());
    }

    public static Path getConfigDir() {
        return CONFIG_DIR;
    }

    /**
     * Resolved on each call, so it follows the latest dimensionRootFolder. normalize() collapses
     * "." and ".." segments: "WDL/../worlds" becomes GAMEDIR/worlds. An absolute folder value
     * replaces the game directory entirely, because that is how Path.resolve treats absolute
     * paths.
     */
    public static Path getDimensionRoot() {
        return FMLPaths.GAMEDIR.get().resolve(dimensionRootFolder).normalize();
    }

    public static boolean isStrictValidation() { return strictValidation; }

    public static boolean isDebugLogging() { return debugLogging; }

    public static int getDefaultGateOpenTimeSeconds() { return defaultGateOpenTimeSeconds; }

    public static int getDefaultMinInnerWidth() { return defaultMinInnerWidth; }

    public static int getDefaultMinInnerHeight() { return defaultMinInnerHeight; }

    public static int getDefaultMaxInnerWidth() { return defaultMaxInnerWidth; }

    public static int getDefaultMaxInnerHeight() { return defaultMaxInnerHeight; }
    public static String getStorageMode() { return storageMode; }
    public static int getMaxLoadedDimensions() { return maxLoadedDimensions; }
    public static boolean isAutoUnloadEnabled() { return autoUnload; }
    public static int getUnloadDelaySeconds() { return unloadDelaySeconds; }
    public static int getVsRemountCooldownTicks() { return vsRemountCooldownTicks; }
    /**
     * Returns the value read by loadCommon, which came from the new key, the legacy key, or the
     * default true, in that order of preference.
     */
    public static boolean shouldDeferDimensionCleanupUntilRestart() { return deferDimensionCleanupUntilRestart; }
    public static boolean isResidentGcBackupEnabled() { return residentGcBackup; }
    public static boolean usedLegacyResidentResetCompatibilityInput() { return legacyResidentResetCompatibilityUsed; }

    /** Legacy compatibility accessor; returns the deferred-cleanup setting. */
    @Deprecated
    public static boolean isResidentResetCompatibilityConfigured() {
        // Returns the same field as shouldDeferDimensionCleanupUntilRestart, whichever key set it.
        return deferDimensionCleanupUntilRestart;
    }

    public static long getResidentRetiredGenerationLimit() { return residentRetiredGenerationLimit; }
    public static String getRespawnMode() { return respawnMode; }
    public static boolean preferOverworldPlayerSpawn() { return preferOverworldPlayerSpawn; }
    public static boolean fallbackToOverworldWorldSpawn() { return fallbackToOverworldWorldSpawn; }
    public static int getReturnScrollDefaultXpLevelCost() { return returnScrollDefaultXpLevelCost; }
    public static int getAdvancedDimensionIgniterDurability() { return advancedDimensionIgniterDurability; }
    public static int getGateHistoryMaxEntries() { return gateHistoryMaxEntries; }
    /**
     * The rarity is upper-cased with Locale.ROOT before the lookup, and any name outside the five
     * keys gets weight 1. With the defaults, "rare" gives 25 and "CUSTOM" gives 1. A null rarity
     * throws NullPointerException from toUpperCase.
     */
    public static int getRarityWeight(String rarity) { return rarityWeights.getOrDefault(rarity.toUpperCase(java.util.Locale.ROOT), 1); }

    /**
     * All four of these return lists that cannot be modified, whether they come from a successful
     * load or from a fallback, so callers must copy a list before changing it.
     */
    public static List<DimensionDefinition> getDimensions() { return dimensions; }
    public static List<GateDefinition> getGates() { return gates; }
    public static List<Component> getPolicyWarnings() { return policyWarnings; }
    public static String getLoadedConfigRevision() { return loadedConfigRevision; }


    /** Reads the startup-only item settings from common.toml. */
    public static synchronized void bootstrapStartupItemSettings() {
        // Runs first so that a fresh install reads the template, in which this key is commented
        // out, so the default of 100 applies.
        bootstrapMissingGlobalConfigs();
        // Starts at the default, so any read failure below leaves 100 in place.
        int resolved = 100;
        try (CommentedFileConfig config = CommentedFileConfig.builder(COMMON).sync().build()) {
            config.load();
            // Clamped to 1..10000, so 0 becomes 1 and 50000 becomes 10000. A quoted value such as
            // "200" is not a Number, so number() returns the fallback of 100.
            resolved = Math.max(1, Math.min(10000, number(config.get("items.advanced_dimension_igniter_durability"), 100).intValue()));
        } catch (Exception e) {
            SolveZo.LOGGER.warn("Failed to read startup item settings from {}. Advanced Dimension Igniter durability will use default 100.", COMMON, e);
        }
        // Assigned after the try so that the field is set exactly once on every path. loadCommon
        // never touches this field, so a later reload does not change the durability. That matches
        // the STARTUP ONLY note in the template.
        advancedDimensionIgniterDurability = resolved;
        SolveZo.LOGGER.info("WDL startup item config: advanced_dimension_igniter_durability={}", advancedDimensionIgniterDurability);
    }

    /**
     * Can be called repeatedly: only files that are absent are written. An IOException aborts the
     * remaining steps. For example, if writing common.toml fails, dimensions.toml and gates.toml
     * are not attempted in that call.
     */
    public static synchronized void bootstrapMissingGlobalConfigs() {
        try {
            Files.createDirectories(CONFIG_DIR);
            writeIfMissing(COMMON, DEFAULT_COMMON);
            writeIfMissing(DIMENSIONS, DEFAULT_DIMENSIONS);
            writeIfMissing(GATES, DEFAULT_GATES);
        } catch (IOException e) {
            SolveZo.LOGGER.error("Failed to create WDL config/default folders", e);
        }
    }

    /**
     * The content goes to a sibling temp file first, so common.toml is written as common.toml.tmp
     * and then moved into place. A reader never sees a half-written config.
     */
    private static void writeIfMissing(Path path, String content) throws IOException {
        if (!Files.exists(path)) {
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(tmp, content, StandardCharsets.UTF_8);
            try {
                // An atomic move is tried first. If the file system rejects it, the catch falls
                // back to a plain move that replaces any existing file.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailure) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Each field is read, clamped and assigned directly, so the fields are updated one at a time
     * as the file is read. If anything throws, the catch block resets every field it covers to its
     * default, including any already assigned from the file.
     */
    private static void loadCommon() {
        try (CommentedFileConfig config = CommentedFileConfig.builder(COMMON).sync().build()) {
            config.load();
            // value() performs an unchecked cast. A wrongly typed entry such as strict_validation
            // = "yes" fails with ClassCastException when the result is unboxed here. That
            // exception reaches the catch below, so every common setting falls back to its
            // default.
            strictValidation = value(config, "general.strict_validation", true);
            debugLogging = value(config, "general.debug_logging", false);
            // The open time is at least 1 second here. The per-gate value in loadGates also
            // accepts -1.
            defaultGateOpenTimeSeconds = Math.max(1, number(config.get("general.default_gate_open_time_seconds"), 10).intValue());
            // The minimum is clamped to 2..32. The maximum on the next lines is clamped to
            // min..32, so it is never below the minimum. Example: min_inner_width = 40 gives 32.
            // Then max_inner_width = 10 gives max(32, 10) = 32, and min(32, 32) = 32.
            defaultMinInnerWidth = Math.max(2, Math.min(32, number(config.get("general.default_min_inner_width"), 2).intValue()));
            defaultMinInnerHeight = Math.max(3, Math.min(32, number(config.get("general.default_min_inner_height"), 3).intValue()));
            // Must come after the minimum lines, because it reads the minimum values assigned just
            // above.
            defaultMaxInnerWidth = Math.min(32, Math.max(defaultMinInnerWidth, number(config.get("general.default_max_inner_width"), 32).intValue()));
            defaultMaxInnerHeight = Math.min(32, Math.max(defaultMinInnerHeight, number(config.get("general.default_max_inner_height"), 32).intValue()));

            // Taken as written, without trimming or checking, and resolved later by
            // getDimensionRoot.
            dimensionRootFolder = value(config, "paths.dimension_root_folder", "WDL_custom_dimensions");
            // " import " becomes IMPORT, while an unknown value such as "fast" silently becomes
            // AUTO.
            storageMode = normalizeEnum(value(config, "runtime.storage_mode", "AUTO"), Set.of("AUTO", "DIRECT", "IMPORT"), "AUTO");
            maxLoadedDimensions = Math.max(1, number(config.get("runtime.max_loaded_dimensions"), 8).intValue());
            autoUnload = value(config, "runtime.auto_unload", false);
            // Floors: the unload delay is at least 10 seconds and the cooldown on the next line is
            // at least 20 ticks. Larger values pass unchanged.
            unloadDelaySeconds = Math.max(10, number(config.get("runtime.unload_delay_seconds"), 300).intValue());
            vsRemountCooldownTicks = Math.max(20, number(config.get("runtime.vs_remount_cooldown_ticks"), 100).intValue());
            // Presence is judged by a non-null lookup, not by the value. The new key wins whenever
            // it exists, even if the legacy key is also set.
            Object newDeferredCleanup = config.get("runtime.defer_dimension_cleanup_until_restart");
            Object legacyResidentCompatibility = config.get("runtime.resident_reset_compatibility");
            if (newDeferredCleanup != null) {
                deferDimensionCleanupUntilRestart = value(config, "runtime.defer_dimension_cleanup_until_restart", true);
                legacyResidentResetCompatibilityUsed = false;
            } else if (legacyResidentCompatibility != null) {
                // The key is known to be present here, so the false fallback is not used. The file
                // is only read, and the key stays as the user wrote it.
                deferDimensionCleanupUntilRestart = value(config, "runtime.resident_reset_compatibility", false);
                legacyResidentResetCompatibilityUsed = true;
                SolveZo.LOGGER.warn(
                        "WDL CONFIG deprecated runtime.resident_reset_compatibility is in use. Migrate to "
                                + "runtime.defer_dimension_cleanup_until_restart. The legacy value is preserved for this "
                                + "startup and the config file is not rewritten automatically."
                );
            } else {
                // With neither key present, deferred cleanup stays on.
                deferDimensionCleanupUntilRestart = true;
                legacyResidentResetCompatibilityUsed = false;
            }
            residentGcBackup = value(config, "runtime.resident_gc_backup", false);
            // Read as a long and clamped to 0 or more: -5 becomes 0.
            residentRetiredGenerationLimit = Math.max(0L,
                    number(config.get("runtime.resident_retired_generation_limit"), 100L).longValue());
            respawnMode = normalizeEnum(value(config, "respawn.mode", "OVERWORLD"), Set.of("OVERWORLD", "VANILLA"), "OVERWORLD");
            preferOverworldPlayerSpawn = value(config, "respawn.prefer_overworld_player_spawn", true);
            fallbackToOverworldWorldSpawn = value(config, "respawn.fallback_to_overworld_world_spawn", true);
            returnScrollDefaultXpLevelCost = Math.max(0, number(config.get("return_scroll.default_xp_level_cost"), 5).intValue());
            // gate_history.max_entries takes precedence, and the legacy return_history key is used
            // only when the first is absent. Either is clamped to 1..10, so
            // return_history.max_entries = 20 alone gives 10.
            Object gateHistoryConfigured = config.get("gate_history.max_entries");
            Object legacyReturnHistoryConfigured = config.get("return_history.max_entries");
            Object historyMax = gateHistoryConfigured != null ? gateHistoryConfigured : legacyReturnHistoryConfigured;
            gateHistoryMaxEntries = Math.max(1, Math.min(10, number(historyMax, 3).intValue()));
            // Only these five keys are read, and any other key in the rarity_weights table is
            // ignored. Each weight is clamped to 0 or more, so -4 becomes 0. The map is wrapped
            // unmodifiable before it is published.
            Map<String, Integer> rw = new HashMap<>();
            rw.put("COMMON", Math.max(0, number(config.get("rarity_weights.COMMON"), 100).intValue()));
            rw.put("UNCOMMON", Math.max(0, number(config.get("rarity_weights.UNCOMMON"), 60).intValue()));
            rw.put("RARE", Math.max(0, number(config.get("rarity_weights.RARE"), 25).intValue()));
            rw.put("EPIC", Math.max(0, number(config.get("rarity_weights.EPIC"), 10).intValue()));
            rw.put("LEGENDARY", Math.max(0, number(config.get("rarity_weights.LEGENDARY"), 3).intValue()));
            rarityWeights = Collections.unmodifiableMap(rw);
        } catch (Exception e) {
            SolveZo.LOGGER.error("Failed to load {}. Defaults will be used.", COMMON, e);
            strictValidation = true;
            debugLogging = false;
            defaultGateOpenTimeSeconds = 10;
            defaultMinInnerWidth = 2;
            defaultMinInnerHeight = 3;
            defaultMaxInnerWidth = 32;
            defaultMaxInnerHeight = 32;
            dimensionRootFolder = "WDL_custom_dimensions";
            storageMode = "AUTO";
            maxLoadedDimensions = 8;
            autoUnload = false;
            unloadDelaySeconds = 300;
            vsRemountCooldownTicks = 100;
            deferDimensionCleanupUntilRestart = true;
            residentGcBackup = false;
            legacyResidentResetCompatibilityUsed = false;
            residentRetiredGenerationLimit = 100L;
            respawnMode = "OVERWORLD";
            preferOverworldPlayerSpawn = true;
            fallbackToOverworldWorldSpawn = true;
            returnScrollDefaultXpLevelCost = 5;
            gateHistoryMaxEntries = 3;
            rarityWeights = Map.of("COMMON", 100, "UNCOMMON", 60, "RARE", 25, "EPIC", 10, "LEGENDARY", 3);
        }
    }

    /**
     * The dimension tables are parsed by WdlDimensionConfigParser. The default XP cost from
     * common.toml is passed in for dimensions that set no xp_level_cost.
     */
    private static void loadDimensions() {
        try (CommentedFileConfig config = CommentedFileConfig.builder(DIMENSIONS).sync().build()) {
            config.load();
            WdlDimensionConfigParser.ParseResult result =
                    WdlDimensionConfigParser.parse(config, returnScrollDefaultXpLevelCost);
            // Unmodifiable views over the parser's result lists, published before the issues are
            // logged.
            dimensions = Collections.unmodifiableList(result.definitions());
            policyWarnings = Collections.unmodifiableList(result.warnings());
            // Structural issues are only logged here, one error line per issue, keyed by its kind.
            for (WdlDimensionConfigParser.StructuralIssue issue : result.structuralIssues()) {
                switch (issue.kind()) {
                    case EMPTY_ID_OR_FOLDER ->
                            SolveZo.LOGGER.error(
                                    "Ignoring dimension entry with empty id/folder: id={} folder={}",
                                    issue.id(), issue.folder());
                    case INVALID_ID ->
                            SolveZo.LOGGER.error(
                                    "Ignoring WDL dimension '{}' because id must be a bare lowercase ResourceLocation path (example: test_world_01). "
                                            + "Do not include a namespace such as solvezo:.",
                                    issue.id());
                    case DUPLICATE_ID ->
                            SolveZo.LOGGER.error("Ignoring duplicate WDL dimension id: {}", issue.id());
                }
            }
            // Policy warnings are logged after the structural errors, each turned to plain text
            // with getString.
            policyWarnings.forEach(warning ->
                    SolveZo.LOGGER.warn("WDL POLICY_CONFIG {}", warning.getString()));
        } catch (Exception e) {
            SolveZo.LOGGER.error("Failed to load {}. No imported dimensions will be active.", DIMENSIONS, e);
            dimensions = List.of();
            policyWarnings = List.of(Component.m_237115_(
                    "message.solvezo.config_warning.dimensions_load_failed"));
        }
    }

    /**
     * A time limit must use exactly one of the four duration keys. With none the limit is
     * disabled. With two or more it is disabled and a warning names them: seconds = 30 plus
     * minutes = 2 warns with "seconds, minutes".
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
            warnings.add(Component.m_237110_(
                    "message.solvezo.config_warning.time_limit_multiple_units",
                    dimensionId, String.join(", ", present)
            ));
            return DimensionTimeLimitDefinition.disabled();
        }
        String key = present.get(0);
        // The value must be 1 or more. A null result means readOptionalBoundedInt rejected or
        // could not read it, and the limit is then disabled.
        Integer value = ConfigReadUtil.readOptionalBoundedInt(config, key, 1, Integer.MAX_VALUE,
                dimensionId + ".time_limit." + key, warnings);
        if (value == null) {
            return DimensionTimeLimitDefinition.disabled();
        }

        // key always comes from the fixed list of four above, so one of the four named units is
        // chosen.
        DimensionTimeLimitDefinition.DurationUnit unit = switch (key) {
            case "seconds" -> DimensionTimeLimitDefinition.DurationUnit.SECONDS;
            case "minutes" -> DimensionTimeLimitDefinition.DurationUnit.MINUTES;
            case "hours" -> DimensionTimeLimitDefinition.DurationUnit.HOURS;
            case "minecraft_days" -> DimensionTimeLimitDefinition.DurationUnit.MINECRAFT_DAYS;
            default -> DimensionTimeLimitDefinition.DurationUnit.NONE;
        };
        // Falls back to PREVIOUS when exit_destination is missing or not one of the enum's
        // constants.
        DimensionTimeLimitDefinition.ExitDestination exit = ConfigReadUtil.readEnum(config,
                "exit_destination", DimensionTimeLimitDefinition.ExitDestination.class,
                DimensionTimeLimitDefinition.ExitDestination.PREVIOUS,
                dimensionId + ".time_limit.exit_destination", warnings);
        return new DimensionTimeLimitDefinition(unit, value, exit);
    }

    /**
     * A missing table allows everything. Otherwise an unknown mode falls back to BLACKLIST with a
     * warning, and the items are lower-cased and deduplicated.
     */
    private static InventoryRuleDefinition parseInventoryRule(Config config, String dimensionId, String direction, List<Component> warnings) {
        if (config == null) {
            return InventoryRuleDefinition.allowAll();
        }
        String rawMode = value(config, "mode", "BLACKLIST");
        String mode = normalizePolicyEnum(rawMode,
                Set.of("BLOCK_ALL", "WHITELIST", "BLACKLIST"), "BLACKLIST",
                dimensionId + ".inventory." + direction + ".mode", warnings);
        List<String> items = normalizeItemResourceList(stringList(config.get("items")));
        return new InventoryRuleDefinition(mode, items);
    }

    /**
     * A missing table allows everything. An unknown mode falls back to ALLOW_ALL with a warning,
     * and the dimension list is normalised into namespaced ids.
     */
    private static TravelRuleDefinition parseTravelRule(Config config, String dimensionId, String direction, List<Component> warnings) {
        if (config == null) {
            return TravelRuleDefinition.allowAll();
        }
        String rawMode = value(config, "mode", "ALLOW_ALL");
        String mode = normalizePolicyEnum(rawMode,
                Set.of("ALLOW_ALL", "WHITELIST", "BLACKLIST"), "ALLOW_ALL",
                dimensionId + ".travel." + direction + ".mode", warnings);
        List<String> dimensions = normalizeTravelDimensionList(stringList(config.get("dimensions")),
                dimensionId, direction, warnings);
        return new TravelRuleDefinition(mode, dimensions);
    }

    /**
     * Works like normalizeEnum but records a warning with the config path and the raw value.
     * "whitelist " becomes WHITELIST, while "DENY" adds a warning and returns the fallback. A null
     * value yields the fallback directly.
     */
    private static String normalizePolicyEnum(String value, Set<String> allowed, String fallback,
                                              String path, List<Component> warnings) {
        String normalized = value == null ? fallback : value.trim().toUpperCase(java.util.Locale.ROOT);
        if (allowed.contains(normalized)) {
            return normalized;
        }
        warnings.add(Component.m_237110_(
                "message.solvezo.config_warning.unsupported_mode",
                path, value, fallback
        ));
        return fallback;
    }

    /**
     * Each entry is lower-cased, and a bare id gets the solvezo namespace: "Test_World_01" becomes
     * "solvezo:test_world_01". An entry for which m_135820_ returns null is dropped with a
     * warning. Duplicates keep their first position.
     */
    private static List<String> normalizeTravelDimensionList(List<String> raw, String dimensionId, String direction,
                                                             List<Component> warnings) {
        List<String> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // raw comes from stringList, so it holds no nulls or blanks.
        for (String value : raw) {
            String normalized = value.trim().toLowerCase(java.util.Locale.ROOT);
            if (!normalized.contains(":")) {
                normalized = "solvezo:" + normalized;
            }
            if (ResourceLocation.m_135820_(normalized) == null) {
                warnings.add(Component.m_237110_(
                        "message.solvezo.config_warning.malformed_dimension",
                        dimensionId, direction, value
                ));
                continue;
            }
            if (seen.add(normalized)) {
                out.add(normalized);
            }
        }
        return out;
    }

    /**
     * Entries are lower-cased first, so "Minecraft:Stone" is parsed as "minecraft:stone". If
     * m_135820_ returns a value, its toString is kept. Otherwise the lower-cased text is kept as
     * it stands, for validateInventoryRule to flag. Empty entries and repeats are dropped.
     */
    private static List<String> normalizeItemResourceList(List<String> raw) {
        List<String> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String value : raw) {
            String normalized = value.trim().toLowerCase(java.util.Locale.ROOT);
            ResourceLocation id = ResourceLocation.m_135820_(normalized);
            String canonical = id == null ? normalized : id.toString();
            if (!canonical.isEmpty() && seen.add(canonical)) out.add(canonical);
        }
        return out;
    }

    /**
     * Copies the warnings passed in, then checks both inventory directions and both travel
     * directions of every definition. The configured ids are lower-cased so that travel references
     * match regardless of case. The result is an immutable copy.
     */
    private static List<Component> validatePolicyReferences(List<DimensionDefinition> parsed,
                                                            List<Component> initialWarnings) {
        List<Component> warnings = new ArrayList<>(initialWarnings);
        Set<String> configuredDimensions = parsed.stream()
                .map(definition -> definition.id().toLowerCase(java.util.Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());

        for (DimensionDefinition definition : parsed) {
            validateInventoryRule(definition.id(), "import", definition.inventory().importRule(), warnings);
            validateInventoryRule(definition.id(), "export", definition.inventory().exportRule(), warnings);
            validateTravelRule(definition.id(), "import", definition.travel().importRule(), configuredDimensions, warnings);
            validateTravelRule(definition.id(), "export", definition.travel().exportRule(), configuredDimensions, warnings);
        }

        return List.copyOf(warnings);
    }

    /**
     * An item for which m_135820_ returns null gets a malformed warning. An item that parses but
     * has no registry entry gets an unknown warning. A RuntimeException from the registry lookup
     * is logged only at debug level, and that item passes without a warning.
     */
    private static void validateInventoryRule(String dimensionId, String direction,
                                              InventoryRuleDefinition rule, List<Component> warnings) {
        for (String item : rule.items()) {
            ResourceLocation id = ResourceLocation.m_135820_(item);
            if (id == null) {
                warnings.add(Component.m_237110_(
                        "message.solvezo.config_warning.malformed_item",
                        dimensionId, direction, item
                ));
                continue;
            }
            try {
                if (ForgeRegistries.ITEMS.getValue(id) == null) {
                    warnings.add(Component.m_237110_(
                            "message.solvezo.config_warning.unknown_item",
                            dimensionId, direction, item
                    ));
                }
            } catch (RuntimeException registryNotReady) {
                SolveZo.LOGGER.debug(
                        "WDL skipped optional item-policy reference validation for {}", item, registryNotReady);
            }
        }
    }

    /**
     * Only references whose m_135827_ is "solvezo" are checked, against the configured ids using a
     * lower-cased m_135815_. "solvezo:test_world_01" is flagged when no dimension has id
     * test_world_01. Other namespaces, and strings for which m_135820_ returns null, pass
     * silently.
     */
    private static void validateTravelRule(String dimensionId, String direction,
                                           TravelRuleDefinition rule, Set<String> configuredDimensions,
                                           List<Component> warnings) {
        for (String dimension : rule.dimensions()) {
            ResourceLocation id = ResourceLocation.m_135820_(dimension);
            if (id != null && "solvezo".equals(id.m_135827_())
                    && !configuredDimensions.contains(id.m_135815_().toLowerCase(java.util.Locale.ROOT))) {
                warnings.add(Component.m_237110_(
                        "message.solvezo.config_warning.unknown_wdl_dimension",
                        dimensionId, direction, dimension
                ));
            }
        }
    }

    /**
     * Reads the gates array and turns each valid table into a GateDefinition. A gate that fails a
     * check is logged and skipped, and the loop moves on. A missing or non-list gates key, or an
     * entry that is not a table, is skipped silently. Ambiguous pairs are removed only after every
     * entry has been read.
     */
    private static void loadGates() {
        List<GateDefinition> parsed = new ArrayList<>();
        List<Component> gateWarnings = new ArrayList<>();
        // Ids are held lower-cased, so duplicate detection ignores case.
        Set<String> seenIds = new HashSet<>();
        try (CommentedFileConfig config = CommentedFileConfig.builder(GATES).sync().build()) {
            config.load();
            Object raw = config.get("gates");
            if (raw instanceof List<?> entries) {
                for (Object entry : entries) {
                    if (entry instanceof Config c) {
                        // The display name defaults to the trimmed id.
                        String id = value(c, "id", "").trim();
                        String displayName = value(c, "display_name", id);
                        boolean enabled = value(c, "enabled", true);
                        // Any gate_type other than DIMENSION or RETURN silently becomes DIMENSION.
                        String rawGateType = normalizeEnum(value(c, "gate_type", "DIMENSION"), Set.of("DIMENSION", "RETURN"), "DIMENSION");
                        // Legacy RETURN gates ignore the dimensions key, always target
                        // minecraft:overworld, and are forced to LIST.
                        boolean legacyReturnAlias = "RETURN".equals(rawGateType);
                        // Block ids are trimmed and lower-cased. The corner falls back to the
                        // already normalised frame value.
                        String frameBlock = value(c, "frame_block", "minecraft:obsidian").trim().toLowerCase(java.util.Locale.ROOT);
                        String cornerBlock = value(c, "corner_block", frameBlock).trim().toLowerCase(java.util.Locale.ROOT);
                        // Same clamping as the common defaults, with those defaults as fallbacks.
                        // min_inner_height = 1 gives 3, and max_inner_height = 2 with that minimum
                        // gives 3.
                        int minW = Math.max(2, Math.min(32, number(c.get("min_inner_width"), defaultMinInnerWidth).intValue()));
                        int minH = Math.max(3, Math.min(32, number(c.get("min_inner_height"), defaultMinInnerHeight).intValue()));
                        int maxW = Math.min(32, Math.max(minW, number(c.get("max_inner_width"), defaultMaxInnerWidth).intValue()));
                        int maxH = Math.min(32, Math.max(minH, number(c.get("max_inner_height"), defaultMaxInnerHeight).intValue()));
                        List<String> dimensionIds = legacyReturnAlias ? List.of("minecraft:overworld") : stringList(c.get("dimensions"));
                        String selectionMode;
                        if (legacyReturnAlias) {
                            selectionMode = "LIST";
                        } else if (c.contains("selection_mode")) {
                            Object configuredSelectionRaw = c.get("selection_mode");
                            String configuredSelectionMode = configuredSelectionRaw == null
                                    ? ""
                                    : configuredSelectionRaw.toString().trim().toUpperCase(Locale.ROOT);
                            if (!Set.of("LIST", "ALL").contains(configuredSelectionMode)) {
                                SolveZo.LOGGER.error(
                                        "Ignoring gate '{}' because selection_mode must be LIST or ALL (configured='{}')",
                                        id, configuredSelectionMode);
                                // Skipping here happens before the id enters seenIds, so a later
                                // gate with the same id is not treated as a duplicate.
                                continue;
                            }
                            selectionMode = configuredSelectionMode;
                        } else {
                            selectionMode = dimensionIds.isEmpty() ? "ALL" : "LIST";
                        }
                        if (legacyReturnAlias) {
                            SolveZo.LOGGER.warn(
                                    "WDL legacy gate_type=RETURN detected for gate '{}'; treating it as DIMENSION -> minecraft:overworld. The TOML file is not rewritten.",
                                    id
                            );
                        }
                        // Igniter ids are trimmed, lower-cased and deduplicated, but not checked
                        // against any registry.
                        List<String> igniters = normalizeResourceList(stringList(c.get("allowed_igniters")));
                        // Accepts -1 (permanent) or any value of 1 or more. 0, or anything at -2
                        // or below, drops the gate. A non-number uses the common default, which
                        // loadCommon keeps at 1 or more.
                        int openTime = number(c.get("open_time_seconds"), defaultGateOpenTimeSeconds).intValue();
                        if (openTime == 0 || openTime < -1) {
                            SolveZo.LOGGER.error("Ignoring gate '{}' because open_time_seconds must be -1 or >= 1", id);
                            continue;
                        }
                        // The cooldown must be 0 or more, and a null result becomes 0. A blank id
                        // is shown as <unnamed_gate> in the warning path so the message still
                        // makes sense.
                        Integer configuredCooldown = ConfigReadUtil.readOptionalBoundedInt(c,
                                "reopen_cooldown_seconds", 0, Integer.MAX_VALUE,
                                (id.isBlank() ? "<unnamed_gate>" : id) + ".reopen_cooldown_seconds",
                                gateWarnings);
                        int reopenCooldownSeconds = configuredCooldown == null ? 0 : configuredCooldown;

                        // Entries in costs that are not tables are skipped. An unknown type
                        // becomes ITEM, and the item id is trimmed but not lower-cased.
                        List<GateCostDefinition> costs = new ArrayList<>();
                        Object rawCosts = c.get("costs");
                        if (rawCosts instanceof List<?> costEntries) {
                            for (Object costEntry : costEntries) {
                                if (costEntry instanceof Config cc) {
                                    String type = normalizeEnum(value(cc, "type", "ITEM"),
                                            Set.of("ITEM", "XP_LEVEL", "XP_POINTS", "HEALTH", "HUNGER"), "ITEM");
                                    String item = value(cc, "item", "minecraft:air").trim();
                                    String amountMode = normalizeEnum(value(cc, "amount_mode", "FIXED"), Set.of("FIXED", "RANGE"), "FIXED");
                                    // min and max default to the clamped amount. With amount = 2,
                                    // min = 5 and no max, max is 2, so a RANGE cost is dropped
                                    // while a FIXED cost is kept. Only that cost is dropped; the
                                    // gate stays.
                                    int amount = Math.max(0, number(cc.get("amount"), 0).intValue());
                                    int min = Math.max(0, number(cc.get("min"), amount).intValue());
                                    int max = Math.max(0, number(cc.get("max"), amount).intValue());
                                    if ("RANGE".equals(amountMode) && min > max) {
                                        SolveZo.LOGGER.error("Ignoring invalid RANGE cost in gate '{}': min={} max={}", id, min, max);
                                        continue;
                                    }
                                    costs.add(new GateCostDefinition(type, item, amountMode, amount, min, max));
                                }
                            }
                        }
                        // Checked after the costs are parsed. The log line prints the whole table,
                        // because the id itself may be blank.
                        if (id.isBlank() || frameBlock.isBlank() || cornerBlock.isBlank()) {
                            SolveZo.LOGGER.error("Ignoring gate with empty id/frame/corner: {}", c);
                            continue;
                        }
                        // The first occurrence wins. "Gate_A" followed by "gate_a" drops the
                        // second.
                        String normalizedId = id.toLowerCase(java.util.Locale.ROOT);
                        if (!seenIds.add(normalizedId)) {
                            SolveZo.LOGGER.error("Ignoring duplicate WDL gate id: {}", id);
                            continue;
                        }
                        // Reachable only with an explicit selection_mode = "LIST". When the mode
                        // is omitted, an empty list becomes ALL, and legacy RETURN always has
                        // minecraft:overworld.
                        if ("LIST".equals(selectionMode) && dimensionIds.isEmpty()) {
                            SolveZo.LOGGER.error("Ignoring DIMENSION gate '{}' because selection_mode=LIST has no dimensions", id);
                            continue;
                        }
                        // Both checks trim and ignore case. A list holding only
                        // minecraft:overworld is accepted, but adding any WDL id drops the gate.
                        if ("LIST".equals(selectionMode)) {
                            boolean hasOverworld = dimensionIds.stream()
                                    .anyMatch(value -> "minecraft:overworld"
                                            .equalsIgnoreCase(value.trim()));
                            boolean hasOther = dimensionIds.stream()
                                    .anyMatch(value -> !"minecraft:overworld"
                                            .equalsIgnoreCase(value.trim()));
                            if (hasOverworld && hasOther) {
                                SolveZo.LOGGER.error("Ignoring gate '{}' because minecraft:overworld cannot be mixed with WDL destinations in the same LIST", id);
                                continue;
                            }
                            // Bare ids are accepted as WDL ids. A namespaced id must use the
                            // solvezo namespace, and a string the ResourceLocation
                            // parser rejects (a null result) fails the gate. Examples:
                            // "test_world_01" and "solvezo:test_world_01" pass;
                            // "minecraft:the_nether" is rejected.
                            boolean unsupported = dimensionIds.stream().anyMatch(value -> {
                                String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
                                if (normalized.isBlank() || "minecraft:overworld".equals(normalized)) {
                                    return false;
                                }
                                // The parse runs on the lower-cased text, so "Test_World_01" is
                                // checked as "test_world_01".
                                ResourceLocation parsedId = ResourceLocation.m_135820_(normalized);
                                if (parsedId == null) {
                                    return true;
                                }
                                // A bare id that parses contains no colon, so it is accepted as a
                                // WDL id.
                                return normalized.contains(":")
                                        && !"solvezo".equals(parsedId.m_135827_());
                            });
                            if (unsupported) {
                                SolveZo.LOGGER.error("Ignoring gate '{}' because LIST contains unsupported native/third-party destination(s). WDL supports imported WDL dimensions and minecraft:overworld as Gate destinations only.", id);
                                continue;
                            }
                        }
                        // The dimension ids are stored as written after trimming, without
                        // lower-casing or namespacing, and every list is copied into an immutable
                        // one.
                        parsed.add(new GateDefinition(id, displayName, enabled, frameBlock, cornerBlock, minW, minH, maxW, maxH,
                                List.copyOf(igniters), selectionMode, List.copyOf(dimensionIds), openTime, reopenCooldownSeconds, List.copyOf(costs), legacyReturnAlias));
                    }
                }
            }
            // The filter runs before publication, so a pair of conflicting gates is never visible
            // in getGates. Cooldown warnings are logged only after the gates are published.
            gates = Collections.unmodifiableList(removeAmbiguousGateDefinitions(parsed));
            gateWarnings.forEach(warning ->
                    SolveZo.LOGGER.warn("WDL GATE_CONFIG {}", warning.getString()));
        } catch (Exception e) {
            SolveZo.LOGGER.error("Failed to load {}. Gate activation will be disabled.", GATES, e);
            gates = List.of();
        }
    }


    /**
     * Two enabled definitions with the same frame/corner, an overlapping inner-size range and
     * at least one shared Igniter are ambiguous, whatever their destinations. Every enabled
     * definition involved in such a conflict is dropped. The TOML source file is not modified.
     */
    private static List<GateDefinition> removeAmbiguousGateDefinitions(List<GateDefinition> parsed) {
        // Each unordered pair is compared once, because j starts after i. Disabled definitions
        // never take part in a conflict and are never removed.
        Set<String> conflictingGateIds = new HashSet<>();

        for (int i = 0; i < parsed.size(); i++) {
            GateDefinition a = parsed.get(i);
            if (!a.enabled()) {
                continue;
            }
            for (int j = i + 1; j < parsed.size(); j++) {
                GateDefinition b = parsed.get(j);
                if (!b.enabled()) {
                    continue;
                }
                // Blocks are compared as exact strings, which loadGates has already trimmed and
                // lower-cased.
                if (!a.frameBlock().equals(b.frameBlock())) {
                    continue;
                }
                if (!a.cornerBlock().equals(b.cornerBlock())) {
                    continue;
                }
                // The width ranges overlap when the larger minimum does not exceed the smaller
                // maximum. Widths 2..5 and 4..10 give 4..5, which overlaps. Widths 2..3 and 4..10
                // give 4 > 3, so the pair is skipped.
                int widthMin = Math.max(a.minInnerWidth(), b.minInnerWidth());
                int widthMax = Math.min(a.maxInnerWidth(), b.maxInnerWidth());
                if (widthMin > widthMax) {
                    continue;
                }
                int heightMin = Math.max(a.minInnerHeight(), b.minInnerHeight());
                int heightMax = Math.min(a.maxInnerHeight(), b.maxInnerHeight());
                if (heightMin > heightMax) {
                    continue;
                }
                // GateIgniterRules.staticOverlap decides which igniters the two gates share. An
                // empty result means the pair does not conflict.
                List<String> overlappingIgniters = overlappingIgniters(a, b);
                if (overlappingIgniters.isEmpty()) {
                    continue;
                }
                // A gate is removed once it appears in any conflict. In an A-B conflict plus a B-C
                // conflict, all three are dropped.
                conflictingGateIds.add(a.id());
                conflictingGateIds.add(b.id());
                SolveZo.LOGGER.error(
                        "WDL GATE_CONFIG_AMBIGUOUS gate_a={} gate_b={} frame={} corner={} width_overlap={}..{} "
                                + "height_overlap={}..{} igniters={}. Both definitions are disabled until the config is made unambiguous.",
                        a.id(), b.id(), a.frameBlock(), a.cornerBlock(), widthMin, widthMax,
                        heightMin, heightMax, String.join(",", overlappingIgniters)
                );
            }
        }

        // With no conflicts, the parsed list is returned as an immutable copy unchanged.
        if (conflictingGateIds.isEmpty()) {
            return List.copyOf(parsed);
        }
        List<GateDefinition> active = new ArrayList<>();
        for (GateDefinition def : parsed) {
            // Ids are unique regardless of case after the duplicate check in loadGates, so
            // matching by id removes exactly the conflicting enabled definitions. Disabled ones
            // are always kept.
            if (def.enabled() && conflictingGateIds.contains(def.id())) {
                continue;
            }
            active.add(def);
        }
        return List.copyOf(active);
    }

    private static List<String> overlappingIgniters(GateDefinition a, GateDefinition b) {
        return GateIgniterRules.staticOverlap(a, b);
    }

    /**
     * Rejects null, blank text or any colon, so "solvezo:x" fails. The trimmed id is then parsed
     * with the solvezo namespace. It passes only when the result is non-null, its m_135827_ is
     * "solvezo", and its m_135815_ equals the trimmed text exactly.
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

    /**
     * The cast is unchecked. A type mismatch surfaces as ClassCastException at the caller's use of
     * the result, not inside this method.
     */
    @SuppressWarnings("unchecked")
    private static <T> T value(Config config, String path, T fallback) {
        Object v = config.get(path);
        return v == null ? fallback : (T) v;
    }

    /**
     * Only Number instances are accepted, so the string "10" yields the fallback. Callers then use
     * intValue, which truncates: 2.9 becomes 2.
     */
    private static Number number(Object value, Number fallback) {
        return value instanceof Number n ? n : fallback;
    }

    /**
     * Unlike normalizePolicyEnum, this falls back silently with no warning. A null value also
     * yields the fallback.
     */
    private static String normalizeEnum(String value, Set<String> allowed, String fallback) {
        String normalized = value == null ? fallback : value.trim().toUpperCase(java.util.Locale.ROOT);
        return allowed.contains(normalized) ? normalized : fallback;
    }

    /**
     * A non-list gives an empty list. Each element is converted with toString and trimmed, and
     * nulls and blanks are dropped: [" a ", "", 5] gives ["a", "5"].
     */
    private static List<String> stringList(Object raw) {
        if (raw instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            for (Object value : list) {
                if (value != null) {
                    String s = value.toString().trim();
                    if (!s.isEmpty()) {
                        out.add(s);
                    }
                }
            }
            return out;
        }
        return List.of();
    }

    /**
     * Trims, lower-cases and deduplicates in first-seen order, without parsing the ids.
     */
    private static List<String> normalizeResourceList(List<String> raw) {
        List<String> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String value : raw) {
            String normalized = value.trim().toLowerCase(java.util.Locale.ROOT);
            if (!normalized.isEmpty() && seen.add(normalized)) {
                out.add(normalized);
            }
        }
        return out;
    }

    /**
     * The common.toml template has every option commented out, so a freshly written file leaves
     * every value at its in-code default. It is written only when the file does not exist.
     */
    private static final String DEFAULT_COMMON = """
# ============================================================
# World Dimension Loader - common.toml
# ============================================================
# Generated automatically when this file is missing.
# Existing files are NEVER overwritten automatically.
#
# Beginner tip:
#   You normally do not need to change this file to start using WDL.
#   Defaults are safe-by-omission. Change only settings you understand.
#
# Most reloadable catalog/config changes can be picked up with /wdl scan.
# Settings marked STARTUP ONLY require a full game/server restart.
# ============================================================

# ============================================================
# ALL OPTIONS
# ============================================================

# [general]

# Strict imported-world generator validation.
# Default: true
# strict_validation = true

# Extra WDL diagnostic logging.
# Default: false
# debug_logging = false

# Default Gate open duration in seconds.
# Default: 10
# Minimum effective value for normal defaults: 1
# default_gate_open_time_seconds = 10

# Default inner Gate width limits.
# Defaults: min=2, max=32
# Allowed effective range: 2..32
# default_min_inner_width = 2
# default_max_inner_width = 32

# Default inner Gate height limits.
# Defaults: min=3, max=32
# Allowed effective range: 3..32
# default_min_inner_height = 3
# default_max_inner_height = 32


# [paths]

# Folder containing COPY/backup source worlds imported by WDL.
# Default: "WDL_custom_dimensions"
# dimension_root_folder = "WDL_custom_dimensions"


# [items]

# Advanced Dimension Igniter maximum durability.
# Default: 100
# Range: 1..10000
# STARTUP ONLY: requires a full game/server restart.
# advanced_dimension_igniter_durability = 100


# ============================================================
# RESET / RUNTIME SAFETY WARNING
# ============================================================
# Reset-enabled Dimensions create fresh runtime generations from the imported
# source copy. With the safe default below, retired generations are NOT deleted
# during gameplay. They are cleaned up at the next game/server startup.
#
# Repeated Reset before a restart can therefore use a large amount of temporary
# disk space because multiple physical world generations may coexist.
#
# Live cleanup is available by setting
# defer_dimension_cleanup_until_restart = false, but it is NOT recommended.
# Other mods may still reference the Dimension and live unload/delete can cause
# Reset failure, crashes, data inconsistency, or compatibility problems.
#
# If Valkyrien Skies is detected, WDL ignores live-cleanup intent and forces
# deferred cleanup for safety.
#
# Resident GC backup is optional and disabled by default. When enabled, WDL
# stores the latest successful backup for this save at:
# WDL_backups/resident_gc/<save-id>/latest.zip
# Backup can add disk usage and startup I/O. If backup fails, candidate deletion
# is cancelled for that startup. Disabling backup does NOT delete an old archive.
# ============================================================

# [runtime]

# Storage mode.
# Default: "AUTO"
# Supported normal values: AUTO, IMPORT
# DIRECT is reserved/unavailable in WDL 1.4.0.
# storage_mode = "AUTO"

# Maximum currently loaded logical WDL Dimensions.
# Default: 8
# Minimum: 1
# Retired Resident physical generations do NOT count toward this limit.
# max_loaded_dimensions = 8

# Automatically unload eligible WDL Dimensions after they become unused.
# Default: false
# auto_unload = false

# Auto-unload delay in seconds.
# Default: 300
# Minimum: 10
# unload_delay_seconds = 300

# Expert compatibility cooldown used around VS remount handling.
# Default: 100 ticks
# Minimum: 20
# vs_remount_cooldown_ticks = 100

# Keep retired physical generations until the next startup.
# Default: true
# STARTUP ONLY.
# true = recommended safe mode.
# false = expert live unload/delete mode; not recommended.
# Valkyrien Skies detection forces the effective value to true.
# defer_dimension_cleanup_until_restart = true

# Backup proved retired generations before Startup GC deletion.
# Default: false
# false = no new backup is created; existing archive is not deleted.
# true = create/replace latest.zip; backup failure cancels deletion that startup.
# resident_gc_backup = false

# Global safety headroom for RETIRED + LIVE_ORPHAN + in-flight reservations.
# Default: 100
# Minimum: 0
# No WDL-defined maximum.
# STARTUP ONLY.
# 0 disables same-process Resident rotation and requires restart/offline progress.
# resident_retired_generation_limit = 100


# [respawn]

# Global WDL respawn policy.
# Default: "OVERWORLD"
# Values: OVERWORLD, VANILLA
# mode = "OVERWORLD"

# Prefer the player's valid Overworld respawn point before world spawn.
# Default: true
# prefer_overworld_player_spawn = true

# Fall back to Overworld world spawn when no player respawn point is usable.
# Default: true
# fallback_to_overworld_world_spawn = true


# [return_scroll]

# Default XP level cost for Return Scroll use.
# Default: 5
# Minimum: 0
# default_xp_level_cost = 5


# [gate_history]

# Number of remembered Gate/return history entries.
# Default: 3
# Range: 1..10
# max_entries = 3


# [rarity_weights]

# Default random-selection weights used when a Dimension has no explicit weight.
# Defaults:
# COMMON = 100
# UNCOMMON = 60
# RARE = 25
# EPIC = 10
# LEGENDARY = 3
# All values are clamped to 0 or greater.
# COMMON = 100
# UNCOMMON = 60
# RARE = 25
# EPIC = 10
# LEGENDARY = 3


# ============================================================
# PRACTICAL EXAMPLES
# ============================================================
# Copy/uncomment only settings you intentionally want to override.

# [runtime]
# max_loaded_dimensions = 12

# [gate_history]
# max_entries = 5


# ============================================================
# LEGACY COMPATIBILITY
# ============================================================
# Do not add these keys to new Configs.
#
# [runtime]
# resident_reset_compatibility = true
# Legacy fallback used ONLY when defer_dimension_cleanup_until_restart is absent.
#
# [return_history]
# max_entries = 3
# Legacy fallback used ONLY when gate_history.max_entries is absent.
""";

    /**
     * The dimensions.toml template has no active [[dimensions]] table; every example is commented
     * out. A freshly written file therefore defines no dimensions.
     */
    private static final String DEFAULT_DIMENSIONS = """
# ============================================================
# World Dimension Loader - dimensions.toml
# ============================================================
# One [[dimensions]] block defines one imported source-world copy.
# Generated automatically when this file is missing.
# Existing files are NEVER overwritten automatically.
#
# Put a COPY of the source world under WDL_custom_dimensions (or the folder
# configured in common.toml). Example:
# WDL_custom_dimensions/test_world_01/level.dat
#
# Beginner tip:
#   Start with the MINIMAL EXAMPLE near the bottom.
#   Add options only when you need them.
# ============================================================

# ============================================================
# ALL OPTIONS
# ============================================================

# [[dimensions]]

# Required bare WDL ID.
# Example: test_world_01
# Do NOT write a namespace such as solvezo:test_world_01.
# Default: none (required)
# id = "test_world_01"

# Player-facing display name.
# Default: same as id
# display_name = "Test World 01"

# Enable/disable this definition.
# Default: true
# enabled = true

# Source folder below common.paths.dimension_root_folder.
# Default: same as id
# folder = "test_world_01"

# Rarity group used for random Gate selection.
# Default: "COMMON"
# Values: COMMON, UNCOMMON, RARE, EPIC, LEGENDARY, CUSTOM
# rarity = "COMMON"

# Optional explicit random-selection weight.
# Default: omitted -> use common rarity weight.
# CUSTOM without an explicit weight ultimately uses fallback weight 1.
# weight = 100


# [dimensions.destination]

# Prefer a saved Dimensional Anchor when available.
# Default: true
# prefer_anchor = true

# Otherwise prefer the imported world's world spawn.
# Default: true
# prefer_world_spawn = true

# Final fallback destination.
# Defaults: x=0, y=80, z=0, yaw=0.0, pitch=0.0
# fallback_x = 0
# fallback_y = 80
# fallback_z = 0
# fallback_yaw = 0.0
# fallback_pitch = 0.0


# [dimensions.respawn]

# Per-Dimension respawn policy.
# Default: "INHERIT"
# Values: INHERIT, OVERWORLD, VANILLA
# INHERIT uses common.toml.
# mode = "INHERIT"


# [dimensions.environment]

# Forced player game mode while inside this WDL Dimension.
# Default: "INHERIT"
# Values: INHERIT, SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
# game_mode = "INHERIT"

# Optional fixed day time.
# Default: omitted -> normal time progression
# Range: 0..23999
# fixed_time = 18000

# Per-Dimension difficulty policy.
# Default: "INHERIT"
# Values: INHERIT, PEACEFUL, EASY, NORMAL, HARD
# difficulty = "INHERIT"


# [dimensions.time_limit]

# Time limit is disabled when all four duration keys are omitted.
# When enabled, set exactly ONE duration key. Each value must be >= 1.
# seconds = 300
# minutes = 30
# hours = 2
# minecraft_days = 3

# Destination used when the Timed Session expires.
# Default: "PREVIOUS"
# Values: PREVIOUS, OVERWORLD
# exit_destination = "PREVIOUS"


# ============================================================
# RESET WARNING
# ============================================================
# Reset is disabled by default.
#
# When reset_on_empty=false, a new/pristine runtime keeps the fixed physical ID
# wdl:<id> and uses dimensions/wdl/<id>/.
# This does not rename an already-current timestamp runtime back to the fixed ID.
# Do not manually rename or move WDL runtime folders to force an ID change.
#
# If exact lifecycle authority is unavailable and physical runtime storage is
# ambiguous, WDL 1.4.0 fails closed instead of guessing, moving, or deleting data.
#
# When reset_on_empty=true, WDL creates the next runtime generation from the
# imported source copy. Reset-enabled new runtimes use timestamp physical generations.
# Changes made while playing inside the resettable runtime
# Dimension can be discarded when Reset occurs, including builds/block changes
# and runtime entity/world changes.
#
# The imported source copy itself is NOT the Reset target and remains untouched.
#
# With the safe common.toml default, retired runtime generations are kept until
# the next startup. Repeated Reset before restart can temporarily use a large
# amount of disk space. See common.toml before enabling expert live cleanup.
# ============================================================

# [dimensions.runtime]

# Keep this logical WDL Dimension loaded.
# Default: false
# keep_loaded = false

# Reset after the used Dimension becomes safely empty.
# Default: false
# false gives a NEW/PRISTINE runtime the fixed physical ID wdl:<id>.
# An existing timestamp current generation remains in place even when this is false.
# reset_on_empty = false

# Grace period after the last player leaves before Reset becomes eligible.
# Default: 30 seconds
# Range: 0..2147483647
# reset_delay_seconds = 30


# [dimensions.bed]

# Allow bed respawn inside this WDL Dimension.
# Default: false
# allow_bed_respawn = false


# [dimensions.return_scroll]

# Allow Return Scroll use in this Dimension.
# Default: true
# enabled = true

# Optional per-Dimension XP level override.
# Default: omitted -> inherit common.return_scroll.default_xp_level_cost
# xp_level_cost = 5


# [dimensions.anchor]

# Allow Dimensional Anchor behavior in this Dimension.
# Default: true
# enabled = true


# [dimensions.inventory.import]

# Inventory policy when entering this Dimension.
# Default: "BLACKLIST"
# Values: BLOCK_ALL, WHITELIST, BLACKLIST
# BLACKLIST + [] means allow all.
# mode = "BLACKLIST"
# items = []


# [dimensions.inventory.export]

# Inventory policy when leaving this Dimension.
# Default: "BLACKLIST"
# Values: BLOCK_ALL, WHITELIST, BLACKLIST
# BLACKLIST + [] means allow all.
# mode = "BLACKLIST"
# items = []


# [dimensions.travel.import]

# Which source Dimensions may enter this Dimension.
# Default: "ALLOW_ALL"
# Values: ALLOW_ALL, WHITELIST, BLACKLIST
# mode = "ALLOW_ALL"
# dimensions = []


# [dimensions.travel.export]

# Which destination Dimensions may be reached from this Dimension.
# Default: "ALLOW_ALL"
# Values: ALLOW_ALL, WHITELIST, BLACKLIST
# mode = "ALLOW_ALL"
# dimensions = []


# ============================================================
# MINIMAL EXAMPLE
# ============================================================
# Source folder:
# WDL_custom_dimensions/test_world_01/

# [[dimensions]]
# id = "test_world_01"


# ============================================================
# LEGACY COMPATIBILITY
# ============================================================
# Do not add this section to new Dimension definitions.
#
# [dimensions.return_gate]
# enabled = true
# Compatibility guard for legacy gate_type="RETURN" Configs only.
""";

    /**
     * The gates.toml template holds one active gate, overworld_gate_default: stone brick frame,
     * emerald block corners, LIST to minecraft:overworld only, open permanently, costing one
     * emerald. It passes every check in loadGates and takes its size limits from the common
     * defaults.
     */
    private static final String DEFAULT_GATES = """
# ============================================================
# World Dimension Loader - gates.toml
# ============================================================
# One [[gates]] block defines one physical Gate rule.
# Generated automatically when this file is missing.
# Existing files are NEVER overwritten automatically.
#
# Beginner destination rule:
#   If dimensions=[...] is present and selection_mode is omitted, WDL uses LIST.
#   Use selection_mode="ALL" explicitly when you want all eligible READY WDL
#   imported Dimensions. ALL does NOT include Overworld automatically.
#
# IMPORTANT FOR MULTIPLE GATES:
#   Destination IDs do not physically distinguish Gate definitions.
#   If two enabled definitions overlap in frame/corner blocks, size range, and
#   applicable Igniters, WDL rejects the ambiguous definitions fail-closed.
#   Give additional Gates a different frame/corner, non-overlapping size range,
#   or Igniter restriction.
# ============================================================

# ============================================================
# ALL OPTIONS
# ============================================================

# [[gates]]

# Required Gate definition ID.
# Default: none (required)
# id = "test_world_01_gate"

# Player-facing Gate name.
# Default: same as id
# display_name = "Test World 01 Gate"

# Enable/disable this definition.
# Default: true
# enabled = true

# Physical frame block.
# Default: "minecraft:obsidian"
# frame_block = "minecraft:obsidian"

# Corner block.
# Default: same as frame_block
# corner_block = "minecraft:obsidian"

# Inner portal size range.
# Defaults come from common.toml: width 2..32, height 3..32
# min_inner_width = 2
# min_inner_height = 3
# max_inner_width = 32
# max_inner_height = 32

# Destination selection.
# New/default meaning when dimensions are supplied: LIST.
# Values: LIST, ALL
# LIST = use the dimensions array below.
# ALL = all eligible READY WDL imported Dimensions; Overworld is NOT included.
# If both selection_mode and dimensions are omitted, WDL preserves legacy ALL
# behavior for old Config compatibility.
# Explicit invalid values are rejected.
# selection_mode = "LIST"

# LIST destinations.
# Default: []
# Supports WDL imported IDs, or exactly minecraft:overworld.
# Do not mix minecraft:overworld with WDL IDs in one LIST.
# dimensions = ["test_world_01"]

# Gate open duration in seconds.
# Default: common.general.default_gate_open_time_seconds (10)
# -1 = permanent
# 0 or values below -1 are invalid.
# open_time_seconds = 10

# Cooldown before the same physical Gate can reopen.
# Default: 0
# Minimum: 0
# reopen_cooldown_seconds = 0

# Normal WDL Dimension Igniters allowed to activate this Gate.
# Default: omitted/[] -> unrestricted normal WDL Igniters.
# Creative Dimension Igniter remains the separate admin/master path.
# allowed_igniters = []


# [[gates.costs]]

# Omit all cost blocks for a free Gate.
# Multiple cost blocks are cumulative: every configured cost must be payable.
#
# Cost type.
# Default: "ITEM"
# Values: ITEM, XP_LEVEL, XP_POINTS, HEALTH, HUNGER
# type = "ITEM"

# Item ID used by ITEM costs.
# Parser fallback: "minecraft:air"
# Set a real item for meaningful ITEM costs.
# item = "minecraft:ender_pearl"

# Amount mode.
# Default: "FIXED"
# Values: FIXED, RANGE
# FIXED/RANGE applies to supported cost types, not only ITEM.
# amount_mode = "FIXED"

# Fixed amount.
# Default: 0
# amount = 1

# RANGE values.
# Defaults: min=amount, max=amount
# Invalid min > max is ignored for that cost under the current parser.
# ITEM RANGE additionally requires the configured maximum stock to be available
# before activation can safely reserve/pay the cost.
# min = 1
# max = 3


# ============================================================
# DEFAULT OVERWORLD GATE
# ============================================================
# This built-in practical/default Gate is separate from the imported-world
# minimal example below.
# Stone bricks + emerald corners, permanent, costs one emerald.

[[gates]]
id = "overworld_gate_default"
display_name = "Overworld Gate"
frame_block = "minecraft:stone_bricks"
corner_block = "minecraft:emerald_block"
selection_mode = "LIST"
dimensions = ["minecraft:overworld"]
open_time_seconds = -1

[[gates.costs]]
type = "ITEM"
item = "minecraft:emerald"
amount_mode = "FIXED"
amount = 1


# ============================================================
# MINIMAL IMPORTED-WORLD EXAMPLE
# ============================================================
# Obsidian frame, common default size, 10-second open time, free activation,
# and unrestricted normal WDL Igniters are inherited defaults.

# [[gates]]
# id = "test_world_01_gate"
# dimensions = ["test_world_01"]


# ============================================================
# EXPLICIT ALL EXAMPLE
# ============================================================
# ALL selects eligible READY WDL imported Dimensions only.
# It does not add Overworld.

# [[gates]]
# id = "random_gate"
# selection_mode = "ALL"
# corner_block = "minecraft:crying_obsidian"


# ============================================================
# LEGACY COMPATIBILITY
# ============================================================
# Do not add gate_type to new Gate definitions.
#
# gate_type = "DIMENSION"
# gate_type = "RETURN"
# Legacy RETURN forces LIST -> minecraft:overworld.
""";
}
