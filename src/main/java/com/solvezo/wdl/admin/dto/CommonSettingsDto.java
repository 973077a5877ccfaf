/*
 * Carries a snapshot of the common admin settings as an immutable record and moves it across a
 * FriendlyByteBuf, together with a presentMask that marks which settings the snapshot actually
 * carries. encode writes every component in a fixed order and decode reads them back in that same
 * order, then rejects masks with bits outside AdminCommonField.ALL_MASK. with produces an edited
 * copy for one AdminCommonField, swapping a single value and setting or clearing that field's
 * presence bit, and present tests that bit. Every construction path, including decode and copy,
 * goes through the compact constructor, so the three String settings are never null.
 */
package com.solvezo.wdl.admin.dto;

import com.solvezo.wdl.admin.AdminCommonField;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Holds 27 setting values plus presentMask. The component order here is the parameter order that
 * copy and decode depend on, so inserting or reordering a component means updating encode, decode,
 * copy and every case of with together. Numeric values are stored exactly as given; only null
 * strings are adjusted.
 */
public record CommonSettingsDto(boolean strictValidation, boolean debugLogging, int defaultGateOpenTimeSeconds,
                                int defaultMinInnerWidth, int defaultMaxInnerWidth, int defaultMinInnerHeight,
                                int defaultMaxInnerHeight, String dimensionRootFolder,
                                int advancedDimensionIgniterDurability, String storageMode, int maxLoadedDimensions,
                                boolean autoUnload, int unloadDelaySeconds, int vsRemountCooldownTicks,
                                boolean deferDimensionCleanupUntilRestart, boolean residentGcBackup,
                                long residentRetiredGenerationLimit, String respawnMode,
                                boolean preferOverworldPlayerSpawn, boolean fallbackToOverworldWorldSpawn,
                                int returnScrollDefaultXpLevelCost, int gateHistoryMaxEntries, int rarityCommon,
                                int rarityUncommon, int rarityRare, int rarityEpic, int rarityLegendary, long presentMask) {
    /**
     * This limit is passed for dimensionRootFolder on both the write side and the read side, while
     * storageMode and respawnMode use a literal 32 in both places; each string keeps the same
     * limit in encode and decode.
     */
    public static final int MAX_STRING_LENGTH = 512;

    /**
     * Runs for every instance, whether it is built directly, by decode or by copy. It replaces a
     * null String with the empty string, so encode never passes null to the string writer and
     * readers of the record need no null checks.
     */
    public CommonSettingsDto {
        dimensionRootFolder = dimensionRootFolder == null ? "" : dimensionRootFolder;
        storageMode = storageMode == null ? "" : storageMode;
        respawnMode = respawnMode == null ? "" : respawnMode;
    }

    /**
     * Reports whether the snapshot carries a value for field by testing that field's bit in
     * presentMask. The component itself still holds a value even when the bit is clear, because
     * with(field, value, false) stores value and only clears the bit.
     */
    public boolean present(AdminCommonField field) {
        // Worked example: with presentMask 0b0110 and a field whose bit() is 0b0100, the AND gives
        // 0b0100, which is non-zero, so the result is true; for bit() 0b0001 it gives 0 and false.
        return (presentMask & field.bit()) != 0L;
    }

    /**
     * Writes the components in declaration order with presentMask last. The layout is purely
     * positional, with no field tags or count, so decode must make the same calls in the same
     * sequence or every later value is read from the wrong bytes. dto must be non-null; its
     * strings already are, because of the compact constructor.
     */
    public static void encode(CommonSettingsDto dto, FriendlyByteBuf buf) {
        buf.writeBoolean(dto.strictValidation);
        buf.writeBoolean(dto.debugLogging);
        // Every int setting goes through m_130130_ and is matched by m_130242_ at the same
        // position in decode.
        buf.m_130130_(dto.defaultGateOpenTimeSeconds);
        buf.m_130130_(dto.defaultMinInnerWidth);
        buf.m_130130_(dto.defaultMaxInnerWidth);
        buf.m_130130_(dto.defaultMinInnerHeight);
        buf.m_130130_(dto.defaultMaxInnerHeight);
        // This is the only string written with MAX_STRING_LENGTH as its limit; decode passes the
        // same constant at this position, its eighth argument.
        buf.m_130072_(dto.dimensionRootFolder, MAX_STRING_LENGTH);
        buf.m_130130_(dto.advancedDimensionIgniterDurability);
        // storageMode uses a limit of 32, matched by the m_130136_(32) read in decode's tenth
        // argument.
        buf.m_130072_(dto.storageMode, 32);
        buf.m_130130_(dto.maxLoadedDimensions);
        // autoUnload sits between two int settings, so swapping this write with a neighbour would
        // shift every following value read by decode.
        buf.writeBoolean(dto.autoUnload);
        buf.m_130130_(dto.unloadDelaySeconds);
        buf.m_130130_(dto.vsRemountCooldownTicks);
        buf.writeBoolean(dto.deferDimensionCleanupUntilRestart);
        buf.writeBoolean(dto.residentGcBackup);
        // residentRetiredGenerationLimit is the only long setting. writeLong sends all 8 bytes, so
        // the value keeps its full 64-bit range, and decode's seventeenth argument is the matching
        // readLong.
        buf.writeLong(dto.residentRetiredGenerationLimit);
        // respawnMode uses the same 32 limit as storageMode and is matched by the eighteenth
        // decode argument.
        buf.m_130072_(dto.respawnMode, 32);
        buf.writeBoolean(dto.preferOverworldPlayerSpawn);
        buf.writeBoolean(dto.fallbackToOverworldWorldSpawn);
        buf.m_130130_(dto.returnScrollDefaultXpLevelCost);
        buf.m_130130_(dto.gateHistoryMaxEntries);
        // The five rarity values go in the order common, uncommon, rare, epic, legendary, which is
        // also their order in the record and in decode.
        buf.m_130130_(dto.rarityCommon);
        buf.m_130130_(dto.rarityUncommon);
        buf.m_130130_(dto.rarityRare);
        buf.m_130130_(dto.rarityEpic);
        buf.m_130130_(dto.rarityLegendary);
        // presentMask is written last as a raw long, so any bits set in it, including bits above
        // ALL_MASK, reach the wire; decode is the place where unknown bits are refused.
        buf.writeLong(dto.presentMask);
    }

    /**
     * Rebuilds a snapshot by reading straight into the constructor's argument list. Java evaluates
     * arguments left to right, so the reads happen in component order and mirror encode exactly.
     * Because presentMask is read last, it can only be checked after the whole record has been
     * consumed from buf, and a rejected record still leaves buf advanced past it.
     */
    public static CommonSettingsDto decode(FriendlyByteBuf buf) {
        // The 28 arguments line up with the components: positions 8, 10 and 18 are the three
        // strings, with limits MAX_STRING_LENGTH, 32 and 32, and positions 17 and 28 are the two
        // longs.
        CommonSettingsDto dto = new CommonSettingsDto(buf.readBoolean(), buf.readBoolean(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130136_(MAX_STRING_LENGTH), buf.m_130242_(), buf.m_130136_(32), buf.m_130242_(),
                buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.readBoolean(),
                buf.readLong(), buf.m_130136_(32), buf.readBoolean(), buf.readBoolean(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.readLong());
        // Only the low 27 bits are known presence flags; anything above is rejected.
        if ((dto.presentMask & ~AdminCommonField.ALL_MASK) != 0L) {
            // Callers receive either a record whose mask fits within ALL_MASK or this exception,
            // never a partial result. For example, a mask with bit 40 set fails here.
            throw new IllegalArgumentException("Unknown WDL Common presence bits");
        }
        return dto;
    }

    /**
     * Returns a new snapshot in which field's component is replaced by value and its presence bit
     * is set when present is true or cleared when false; this record is left untouched. value must
     * box the component's type: Boolean for flags, Integer for int settings, Long for
     * residentRetiredGenerationLimit and String for the three text settings. Any other type makes
     * the cast throw ClassCastException, and a null Boolean, Integer or Long throws
     * NullPointerException on unboxing. A null String is allowed and becomes empty.
     */
    public CommonSettingsDto with(AdminCommonField field, Object value, boolean present) {
        // Worked example: presentMask 0b101 with a field bit of 0b010 gives 0b111 when present is
        // true. With present false and bit 0b100 it gives 0b001. Other bits are never touched, and
        // the value is replaced in either case.
        long mask = present ? presentMask | field.bit() : presentMask & ~field.bit();
        // A switch expression over an enum with no default must name every AdminCommonField
        // constant to compile, so adding a constant to that enum requires a new case here.
        return switch (field) {
            // Each case passes the current components through unchanged except the one at the
            // field's position, which receives the cast value, and ends with the new mask.
            case STRICT_VALIDATION -> copy((Boolean) value, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case DEBUG_LOGGING -> copy(strictValidation, (Boolean) value, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case DEFAULT_GATE_OPEN_TIME_SECONDS -> copy(strictValidation, debugLogging, (Integer) value, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case DEFAULT_MIN_INNER_WIDTH -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, (Integer) value, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case DEFAULT_MAX_INNER_WIDTH -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, (Integer) value, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case DEFAULT_MIN_INNER_HEIGHT -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, (Integer) value, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case DEFAULT_MAX_INNER_HEIGHT -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, (Integer) value, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            // A null value here passes the String cast and is turned into the empty string by the
            // compact constructor. So with(DIMENSION_ROOT_FOLDER, null, false) yields folder ""
            // and a cleared bit.
            case DIMENSION_ROOT_FOLDER -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, (String) value, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case ADVANCED_DIMENSION_IGNITER_DURABILITY -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, (Integer) value, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case STORAGE_MODE -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, (String) value, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case MAX_LOADED_DIMENSIONS -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, (Integer) value, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case AUTO_UNLOAD -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, (Boolean) value, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case UNLOAD_DELAY_SECONDS -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, (Integer) value, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case VS_REMOUNT_COOLDOWN_TICKS -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, (Integer) value, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case DEFER_DIMENSION_CLEANUP_UNTIL_RESTART -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, (Boolean) value, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case RESIDENT_GC_BACKUP -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, (Boolean) value, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            // This is the only case that casts to Long. Passing an Integer here, such as 5
            // autoboxed from an int literal, throws ClassCastException instead of widening.
            case RESIDENT_RETIRED_GENERATION_LIMIT -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, (Long) value, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case RESPAWN_MODE -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, (String) value, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case PREFER_OVERWORLD_PLAYER_SPAWN -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, (Boolean) value, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case FALLBACK_TO_OVERWORLD_WORLD_SPAWN -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, (Boolean) value, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case RETURN_SCROLL_DEFAULT_XP_LEVEL_COST -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, (Integer) value, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case GATE_HISTORY_MAX_ENTRIES -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, (Integer) value, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            // The rarity cases follow the same positional pattern. A value put in the wrong slot
            // would still compile, because the neighbouring components all share the int type.
            case RARITY_COMMON -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, (Integer) value, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
            case RARITY_UNCOMMON -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, (Integer) value, rarityRare, rarityEpic, rarityLegendary, mask);
            case RARITY_RARE -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, (Integer) value, rarityEpic, rarityLegendary, mask);
            case RARITY_EPIC -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, (Integer) value, rarityLegendary, mask);
            case RARITY_LEGENDARY -> copy(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, (Integer) value, mask);
        };
    }

    /**
     * Routes through the canonical constructor so that the null-string handling also applies to
     * edited copies. Its parameter list is the record's component list with presentMask named
     * mask, and every case of with relies on that order.
     */
    private static CommonSettingsDto copy(boolean strictValidation, boolean debugLogging, int defaultGateOpenTimeSeconds, int defaultMinInnerWidth, int defaultMaxInnerWidth, int defaultMinInnerHeight, int defaultMaxInnerHeight, String dimensionRootFolder, int advancedDimensionIgniterDurability, String storageMode, int maxLoadedDimensions, boolean autoUnload, int unloadDelaySeconds, int vsRemountCooldownTicks, boolean deferDimensionCleanupUntilRestart, boolean residentGcBackup, long residentRetiredGenerationLimit, String respawnMode, boolean preferOverworldPlayerSpawn, boolean fallbackToOverworldWorldSpawn, int returnScrollDefaultXpLevelCost, int gateHistoryMaxEntries, int rarityCommon, int rarityUncommon, int rarityRare, int rarityEpic, int rarityLegendary, long mask) {
        return new CommonSettingsDto(strictValidation, debugLogging, defaultGateOpenTimeSeconds, defaultMinInnerWidth, defaultMaxInnerWidth, defaultMinInnerHeight, defaultMaxInnerHeight, dimensionRootFolder, advancedDimensionIgniterDurability, storageMode, maxLoadedDimensions, autoUnload, unloadDelaySeconds, vsRemountCooldownTicks, deferDimensionCleanupUntilRestart, residentGcBackup, residentRetiredGenerationLimit, respawnMode, preferOverworldPlayerSpawn, fallbackToOverworldWorldSpawn, returnScrollDefaultXpLevelCost, gateHistoryMaxEntries, rarityCommon, rarityUncommon, rarityRare, rarityEpic, rarityLegendary, mask);
    }
}
