/*
 * Turns a loaded config tree into a CommonSettingsDto, replacing missing, mistyped or out-of-range
 * values with fixed defaults. Alongside the settings it returns three bit masks built from
 * AdminCommonField bits: which keys exist, which present values had to be coerced or clamped, and
 * which settings were read from an older key name. Each setting is read through a small helper
 * that returns the value and a normalized flag, and parse combines that flag with the presence
 * mask.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.Config;
import com.solvezo.wdl.admin.dto.CommonSettingsDto;

import java.util.Locale;
import java.util.Set;

public final class WdlAdminCommonConfigParser {
    private WdlAdminCommonConfigParser() {
    }

    /**
     * legacyFallbackMask marks settings taken from an older key, normalizedSourceMask marks
     * present values that were coerced or clamped, and sourceValid is false only for a null root.
     */
    public record ParseResult(CommonSettingsDto settings, long legacyFallbackMask, long normalizedSourceMask,
                              boolean sourceValid, String detail) {
    }

    public static ParseResult parse(Config c) {
        // A null root yields the same defaults with empty masks, so callers still get a complete
        // settings object.
        if (c == null) return new ParseResult(defaults(0L), 0L, 0L, false, "NULL_ROOT");
        long present = 0L;
        long normalized = 0L;
        // A bit is set for each field whose path exists in the config, whatever its type; later
        // steps flag a value as normalized only when its bit is set here.
        for (AdminCommonField f : AdminCommonField.values()) if (c.contains(f.path())) present |= f.bit();
        boolean strict = bool(c.get("general.strict_validation"), true);
        // A present but non-Boolean value, such as the string "true", is replaced by the default
        // and flagged.
        if (present(c, present, AdminCommonField.STRICT_VALIDATION) && !(c.get("general.strict_validation") instanceof Boolean))
            normalized |= AdminCommonField.STRICT_VALIDATION.bit();
        boolean debug = bool(c.get("general.debug_logging"), false);
        if (present(c, present, AdminCommonField.DEBUG_LOGGING) && !(c.get("general.debug_logging") instanceof Boolean))
            normalized |= AdminCommonField.DEBUG_LOGGING.bit();
        IntNorm gateOpen = intMin(c.get("general.default_gate_open_time_seconds"), 10, 1);
        if (present(c, present, AdminCommonField.DEFAULT_GATE_OPEN_TIME_SECONDS) && gateOpen.normalized)
            normalized |= AdminCommonField.DEFAULT_GATE_OPEN_TIME_SECONDS.bit();
        IntNorm minW = intClamp(c.get("general.default_min_inner_width"), 2, 2, 32);
        if (present(c, present, AdminCommonField.DEFAULT_MIN_INNER_WIDTH) && minW.normalized)
            normalized |= AdminCommonField.DEFAULT_MIN_INNER_WIDTH.bit();
        IntNorm minH = intClamp(c.get("general.default_min_inner_height"), 3, 3, 32);
        if (present(c, present, AdminCommonField.DEFAULT_MIN_INNER_HEIGHT) && minH.normalized)
            normalized |= AdminCommonField.DEFAULT_MIN_INNER_HEIGHT.bit();
        // The maximum is clamped to the range from the effective minimum up to 32, so max is never
        // below min; with min width 5 and max width 3, maxW becomes 5 and the field is flagged.
        IntNorm maxW0 = intValue(c.get("general.default_max_inner_width"), 32);
        int maxW = Math.min(32, Math.max(minW.value, maxW0.value));
        if (present(c, present, AdminCommonField.DEFAULT_MAX_INNER_WIDTH) && (maxW0.normalized || maxW != maxW0.value))
            normalized |= AdminCommonField.DEFAULT_MAX_INNER_WIDTH.bit();
        IntNorm maxH0 = intValue(c.get("general.default_max_inner_height"), 32);
        int maxH = Math.min(32, Math.max(minH.value, maxH0.value));
        if (present(c, present, AdminCommonField.DEFAULT_MAX_INNER_HEIGHT) && (maxH0.normalized || maxH != maxH0.value))
            normalized |= AdminCommonField.DEFAULT_MAX_INNER_HEIGHT.bit();
        String root = string(c.get("paths.dimension_root_folder"), "WDL_custom_dimensions");
        if (present(c, present, AdminCommonField.DIMENSION_ROOT_FOLDER) && !(c.get("paths.dimension_root_folder") instanceof String))
            normalized |= AdminCommonField.DIMENSION_ROOT_FOLDER.bit();
        IntNorm igniter = intClamp(c.get("items.advanced_dimension_igniter_durability"), 100, 1, 10000);
        if (present(c, present, AdminCommonField.ADVANCED_DIMENSION_IGNITER_DURABILITY) && igniter.normalized)
            normalized |= AdminCommonField.ADVANCED_DIMENSION_IGNITER_DURABILITY.bit();
        StringNorm storage = enumString(c.get("runtime.storage_mode"), "AUTO", Set.of("AUTO", "DIRECT", "IMPORT"));
        if (present(c, present, AdminCommonField.STORAGE_MODE) && storage.normalized) normalized |= AdminCommonField.STORAGE_MODE.bit();
        IntNorm maxLoaded = intMin(c.get("runtime.max_loaded_dimensions"), 8, 1);
        if (present(c, present, AdminCommonField.MAX_LOADED_DIMENSIONS) && maxLoaded.normalized)
            normalized |= AdminCommonField.MAX_LOADED_DIMENSIONS.bit();
        boolean autoUnload = bool(c.get("runtime.auto_unload"), false);
        if (present(c, present, AdminCommonField.AUTO_UNLOAD) && !(c.get("runtime.auto_unload") instanceof Boolean))
            normalized |= AdminCommonField.AUTO_UNLOAD.bit();
        IntNorm unload = intMin(c.get("runtime.unload_delay_seconds"), 300, 10);
        if (present(c, present, AdminCommonField.UNLOAD_DELAY_SECONDS) && unload.normalized)
            normalized |= AdminCommonField.UNLOAD_DELAY_SECONDS.bit();
        IntNorm cooldown = intMin(c.get("runtime.vs_remount_cooldown_ticks"), 100, 20);
        if (present(c, present, AdminCommonField.VS_REMOUNT_COOLDOWN_TICKS) && cooldown.normalized)
            normalized |= AdminCommonField.VS_REMOUNT_COOLDOWN_TICKS.bit();
        // The new key wins over the old one; only a missing or null new key falls back to the old
        // key.
        long legacy = 0L;
        Object deferRaw = c.get("runtime.defer_dimension_cleanup_until_restart");
        Object deferLegacy = c.get("runtime.resident_reset_compatibility");
        boolean defer;
        if (deferRaw != null) {
            defer = bool(deferRaw, true);
            // Unlike other fields, this bit depends on the raw value being non-null rather than on
            // the presence mask.
            if (!(deferRaw instanceof Boolean)) normalized |= AdminCommonField.DEFER_DIMENSION_CLEANUP_UNTIL_RESTART.bit();
        } else if (deferLegacy != null) {
            // A non-Boolean value under the old key gives false instead of the new key's default
            // of true, and is recorded as a legacy fallback, not as normalized.
            defer = bool(deferLegacy, false);
            legacy |= AdminCommonField.DEFER_DIMENSION_CLEANUP_UNTIL_RESTART.bit();
        } else defer = true;
        boolean backup = bool(c.get("runtime.resident_gc_backup"), false);
        if (present(c, present, AdminCommonField.RESIDENT_GC_BACKUP) && !(c.get("runtime.resident_gc_backup") instanceof Boolean))
            normalized |= AdminCommonField.RESIDENT_GC_BACKUP.bit();
        LongNorm residentLimit = longMin(c.get("runtime.resident_retired_generation_limit"), 100L, 0L);
        if (present(c, present, AdminCommonField.RESIDENT_RETIRED_GENERATION_LIMIT) && residentLimit.normalized)
            normalized |= AdminCommonField.RESIDENT_RETIRED_GENERATION_LIMIT.bit();
        StringNorm respawn = enumString(c.get("respawn.mode"), "OVERWORLD", Set.of("OVERWORLD", "VANILLA"));
        if (present(c, present, AdminCommonField.RESPAWN_MODE) && respawn.normalized) normalized |= AdminCommonField.RESPAWN_MODE.bit();
        boolean prefer = bool(c.get("respawn.prefer_overworld_player_spawn"), true);
        if (present(c, present, AdminCommonField.PREFER_OVERWORLD_PLAYER_SPAWN) && !(c.get("respawn.prefer_overworld_player_spawn") instanceof Boolean))
            normalized |= AdminCommonField.PREFER_OVERWORLD_PLAYER_SPAWN.bit();
        boolean fallback = bool(c.get("respawn.fallback_to_overworld_world_spawn"), true);
        if (present(c, present, AdminCommonField.FALLBACK_TO_OVERWORLD_WORLD_SPAWN) && !(c.get("respawn.fallback_to_overworld_world_spawn") instanceof Boolean))
            normalized |= AdminCommonField.FALLBACK_TO_OVERWORLD_WORLD_SPAWN.bit();
        IntNorm returnXp = intMin(c.get("return_scroll.default_xp_level_cost"), 5, 0);
        if (present(c, present, AdminCommonField.RETURN_SCROLL_DEFAULT_XP_LEVEL_COST) && returnXp.normalized)
            normalized |= AdminCommonField.RETURN_SCROLL_DEFAULT_XP_LEVEL_COST.bit();
        Object historyRaw = c.get("gate_history.max_entries");
        Object historyLegacy = c.get("return_history.max_entries");
        // Same new-over-old key precedence as the cleanup flag, with the result clamped to 1..10;
        // a value of 15 becomes 10.
        Object historySource = historyRaw != null ? historyRaw : historyLegacy;
        IntNorm history0 = intValue(historySource, 3);
        int history = Math.max(1, Math.min(10, history0.value));
        if (historyRaw == null && historyLegacy != null) legacy |= AdminCommonField.GATE_HISTORY_MAX_ENTRIES.bit();
        // A clamped value is flagged only when it came from the new key; one read from the old key
        // sets only the legacy bit.
        if (historyRaw != null && (history0.normalized || history != history0.value))
            normalized |= AdminCommonField.GATE_HISTORY_MAX_ENTRIES.bit();
        // Weights are read first and flagged afterwards; each one only has a floor of 0, so 0 is a
        // valid weight.
        IntNorm rc = intMin(c.get("rarity_weights.COMMON"), 100, 0);
        IntNorm ru = intMin(c.get("rarity_weights.UNCOMMON"), 60, 0);
        IntNorm rr = intMin(c.get("rarity_weights.RARE"), 25, 0);
        IntNorm re = intMin(c.get("rarity_weights.EPIC"), 10, 0);
        IntNorm rl = intMin(c.get("rarity_weights.LEGENDARY"), 3, 0);
        if (present(c, present, AdminCommonField.RARITY_COMMON) && rc.normalized) normalized |= AdminCommonField.RARITY_COMMON.bit();
        if (present(c, present, AdminCommonField.RARITY_UNCOMMON) && ru.normalized) normalized |= AdminCommonField.RARITY_UNCOMMON.bit();
        if (present(c, present, AdminCommonField.RARITY_RARE) && rr.normalized) normalized |= AdminCommonField.RARITY_RARE.bit();
        if (present(c, present, AdminCommonField.RARITY_EPIC) && re.normalized) normalized |= AdminCommonField.RARITY_EPIC.bit();
        if (present(c, present, AdminCommonField.RARITY_LEGENDARY) && rl.normalized) normalized |= AdminCommonField.RARITY_LEGENDARY.bit();
        // The presence mask is passed into the DTO, so consumers can tell defaulted settings from
        // explicitly set ones.
        CommonSettingsDto dto = new CommonSettingsDto(strict, debug, gateOpen.value, minW.value, maxW, minH.value, maxH,
                root, igniter.value, storage.value, maxLoaded.value, autoUnload, unload.value, cooldown.value, defer,
                backup, residentLimit.value, respawn.value, prefer, fallback, returnXp.value, history, rc.value,
                ru.value, rr.value, re.value, rl.value, present);
        return new ParseResult(dto, legacy, normalized, true, "OK");
    }

    /**
     * Builds the same fallback values that parse uses for each field; those values must be changed
     * in both places together.
     */
    public static CommonSettingsDto defaults(long presentMask) {
        return new CommonSettingsDto(true, false, 10, 2, 32, 3, 32, "WDL_custom_dimensions", 100, "AUTO", 8,
                false, 300, 100, true, false, 100L, "OVERWORLD", true, true, 5, 3,
                100, 60, 25, 10, 3, presentMask);
    }

    /**
     * Checks the bit in the presence mask computed at the top of parse; the config argument is not
     * consulted.
     */
    private static boolean present(Config c, long mask, AdminCommonField f) {
        return (mask & f.bit()) != 0L;
    }

    private static boolean bool(Object raw, boolean fallback) {
        return raw instanceof Boolean b ? b : fallback;
    }

    private static String string(Object raw, String fallback) {
        return raw instanceof String s ? s : fallback;
    }

    /**
     * A Number is narrowed with intValue, so 2.7 becomes 2 without being flagged; a non-null value
     * of another type gives the fallback and is flagged, while null gives the fallback unflagged.
     */
    private static IntNorm intValue(Object raw, int fallback) {
        return raw instanceof Number n ? new IntNorm(n.intValue(), false) : new IntNorm(fallback, raw != null);
    }

    /**
     * Raises the value to min and flags it if it was raised; fallback 300 with min 10 and a raw 4
     * gives 10, flagged.
     */
    private static IntNorm intMin(Object raw, int fallback, int min) {
        IntNorm n = intValue(raw, fallback);
        int v = Math.max(min, n.value);
        return new IntNorm(v, n.normalized || v != n.value);
    }

    /**
     * Clamps to min..max; with raw 50, min 1 and max 32 the result is 32, flagged because it
     * differs from 50.
     */
    private static IntNorm intClamp(Object raw, int fallback, int min, int max) {
        IntNorm n = intValue(raw, fallback);
        int v = Math.max(min, Math.min(max, n.value));
        return new IntNorm(v, n.normalized || v != n.value);
    }

    /**
     * Long counterpart of intMin, kept separate so large values are not narrowed to int; negative
     * values become 0 for the retired generation limit.
     */
    private static LongNorm longMin(Object raw, long fallback, long min) {
        long v = raw instanceof Number n ? n.longValue() : fallback;
        boolean norm = raw != null && !(raw instanceof Number);
        long x = Math.max(min, v);
        return new LongNorm(x, norm || x != v);
    }

    /**
     * A string is trimmed and upper-cased with the root locale; " direct" is accepted as "DIRECT"
     * but flagged because it changed, while an unknown word or a non-string value gives the
     * fallback, flagged.
     */
    private static StringNorm enumString(Object raw, String fallback, Set<String> allowed) {
        if (raw instanceof String s) {
            String n = s.trim().toUpperCase(java.util.Locale.ROOT);
            return allowed.contains(n) ? new StringNorm(n, !n.equals(s)) : new StringNorm(fallback, true);
        }
        return new StringNorm(fallback, raw != null);
    }

    /**
     * Pairs a value with whether it differs from what was stored in the source.
     */
    private record IntNorm(int value, boolean normalized) {
    }

    private record LongNorm(long value, boolean normalized) {
    }

    private record StringNorm(String value, boolean normalized) {
    }
}
