/*
 * Describes each common setting by a wire id, the table and key it is stored under, and a bit in a
 * change mask. The id doubles as the bit position, so bit() builds the long masks that
 * AdminCommonSection.accepts checks against section ranges and ALL_MASK. value() reads the
 * matching property from a CommonSettingsDto, so one field id received from the network yields
 * both a storage path and a current value.
 */
package com.solvezo.wdl.admin;

import com.solvezo.wdl.admin.dto.CommonSettingsDto;

import java.util.Optional;

public enum AdminCommonField {
    STRICT_VALIDATION(0, "general", "strict_validation"),
    DEBUG_LOGGING(1, "general", "debug_logging"),
    DEFAULT_GATE_OPEN_TIME_SECONDS(2, "general", "default_gate_open_time_seconds"),
    DEFAULT_MIN_INNER_WIDTH(3, "general", "default_min_inner_width"),
    DEFAULT_MAX_INNER_WIDTH(4, "general", "default_max_inner_width"),
    DEFAULT_MIN_INNER_HEIGHT(5, "general", "default_min_inner_height"),
    DEFAULT_MAX_INNER_HEIGHT(6, "general", "default_max_inner_height"),
    DIMENSION_ROOT_FOLDER(7, "paths", "dimension_root_folder"),
    ADVANCED_DIMENSION_IGNITER_DURABILITY(8, "items", "advanced_dimension_igniter_durability"),
    STORAGE_MODE(9, "runtime", "storage_mode"),
    MAX_LOADED_DIMENSIONS(10, "runtime", "max_loaded_dimensions"),
    AUTO_UNLOAD(11, "runtime", "auto_unload"),
    UNLOAD_DELAY_SECONDS(12, "runtime", "unload_delay_seconds"),
    VS_REMOUNT_COOLDOWN_TICKS(13, "runtime", "vs_remount_cooldown_ticks"),
    DEFER_DIMENSION_CLEANUP_UNTIL_RESTART(14, "runtime", "defer_dimension_cleanup_until_restart"),
    RESIDENT_GC_BACKUP(15, "runtime", "resident_gc_backup"),
    RESIDENT_RETIRED_GENERATION_LIMIT(16, "runtime", "resident_retired_generation_limit"),
    RESPAWN_MODE(17, "respawn", "mode"),
    PREFER_OVERWORLD_PLAYER_SPAWN(18, "respawn", "prefer_overworld_player_spawn"),
    FALLBACK_TO_OVERWORLD_WORLD_SPAWN(19, "respawn", "fallback_to_overworld_world_spawn"),
    RETURN_SCROLL_DEFAULT_XP_LEVEL_COST(20, "return_scroll", "default_xp_level_cost"),
    GATE_HISTORY_MAX_ENTRIES(21, "gate_history", "max_entries"),
    RARITY_COMMON(22, "rarity_weights", "COMMON"),
    RARITY_UNCOMMON(23, "rarity_weights", "UNCOMMON"),
    RARITY_RARE(24, "rarity_weights", "RARE"),
    RARITY_EPIC(25, "rarity_weights", "EPIC"),
    RARITY_LEGENDARY(26, "rarity_weights", "LEGENDARY");

    /**
     * Has the low 27 bits set, one per constant id 0 through 26, so 0x07ff_ffff equals (1L << 27)
     * - 1; a constant with id 27 would need this mask widened, or AdminCommonSection.accepts
     * rejects its bit.
     */
    public static final long ALL_MASK = 0x07ff_ffffL;

    /**
     * Also the shift used by bit(), so ids must stay below 64 and be distinct for masks to stay
     * unambiguous.
     */
    private final int networkId;
    private final String table;
    private final String key;

    AdminCommonField(int networkId, String table, String key) {
        this.networkId = networkId;
        this.table = table;
        this.key = key;
    }

    public int networkId() {
        return networkId;
    }

    /**
     * Shifts 1 by the wire id, so DEFAULT_MAX_INNER_WIDTH with id 4 gives 0x10 and
     * RARITY_LEGENDARY with id 26 gives 0x0400_0000, the top bit of ALL_MASK.
     */
    public long bit() {
        return 1L << networkId;
    }

    public String table() {
        return table;
    }

    public String key() {
        return key;
    }

    /**
     * Joins table and key with a dot, so RESPAWN_MODE gives respawn.mode and RARITY_EPIC gives
     * rarity_weights.EPIC, keeping the key's case as declared.
     */
    public String path() {
        return table + "." + key;
    }

    /**
     * Returns empty for ids outside 0 to 26 instead of throwing.
     */
    public static Optional<AdminCommonField> fromNetworkId(int id) {
        for (AdminCommonField value : values()) if (value.networkId == id) return Optional.of(value);
        return Optional.empty();
    }

    /**
     * Returns the matching DTO accessor's result boxed as Object, since fields differ in type; the
     * switch expression has no default, so a new constant without a case here stops compilation.
     */
    public Object value(CommonSettingsDto dto) {
        return switch (this) {
            case STRICT_VALIDATION -> dto.strictValidation();
            case DEBUG_LOGGING -> dto.debugLogging();
            case DEFAULT_GATE_OPEN_TIME_SECONDS -> dto.defaultGateOpenTimeSeconds();
            case DEFAULT_MIN_INNER_WIDTH -> dto.defaultMinInnerWidth();
            case DEFAULT_MAX_INNER_WIDTH -> dto.defaultMaxInnerWidth();
            case DEFAULT_MIN_INNER_HEIGHT -> dto.defaultMinInnerHeight();
            case DEFAULT_MAX_INNER_HEIGHT -> dto.defaultMaxInnerHeight();
            case DIMENSION_ROOT_FOLDER -> dto.dimensionRootFolder();
            case ADVANCED_DIMENSION_IGNITER_DURABILITY -> dto.advancedDimensionIgniterDurability();
            case STORAGE_MODE -> dto.storageMode();
            case MAX_LOADED_DIMENSIONS -> dto.maxLoadedDimensions();
            case AUTO_UNLOAD -> dto.autoUnload();
            case UNLOAD_DELAY_SECONDS -> dto.unloadDelaySeconds();
            case VS_REMOUNT_COOLDOWN_TICKS -> dto.vsRemountCooldownTicks();
            case DEFER_DIMENSION_CLEANUP_UNTIL_RESTART -> dto.deferDimensionCleanupUntilRestart();
            case RESIDENT_GC_BACKUP -> dto.residentGcBackup();
            case RESIDENT_RETIRED_GENERATION_LIMIT -> dto.residentRetiredGenerationLimit();
            case RESPAWN_MODE -> dto.respawnMode();
            case PREFER_OVERWORLD_PLAYER_SPAWN -> dto.preferOverworldPlayerSpawn();
            case FALLBACK_TO_OVERWORLD_WORLD_SPAWN -> dto.fallbackToOverworldWorldSpawn();
            case RETURN_SCROLL_DEFAULT_XP_LEVEL_COST -> dto.returnScrollDefaultXpLevelCost();
            case GATE_HISTORY_MAX_ENTRIES -> dto.gateHistoryMaxEntries();
            case RARITY_COMMON -> dto.rarityCommon();
            case RARITY_UNCOMMON -> dto.rarityUncommon();
            case RARITY_RARE -> dto.rarityRare();
            case RARITY_EPIC -> dto.rarityEpic();
            case RARITY_LEGENDARY -> dto.rarityLegendary();
        };
    }
}
