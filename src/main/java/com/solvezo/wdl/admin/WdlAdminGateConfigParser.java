/*
 * Reads the "gates" list from a night-config tree and turns each entry into a ParsedGate. Each
 * ParsedGate holds either a checked GateDefinition with an editable DTO, or a placeholder DTO
 * marked SOURCE_INVALID or SOURCE_LIMIT_EXCEEDED. parse walks the entries in order and hands each
 * Config to parseGate. It folds per-gate failures and case-insensitive id clashes into one
 * sourceValid flag, and only when that flag holds does it check enabled gates pairwise for
 * overlap. parseGate tests fields in a fixed order and returns at the first failure, keeping the
 * counts and longest string seen up to that point.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.Config;
import com.solvezo.wdl.admin.dto.GateCostEditableDto;
import com.solvezo.wdl.admin.dto.GateEditableDto;
import com.solvezo.wdl.config.GateCostDefinition;
import com.solvezo.wdl.config.GateDefinition;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.gate.GateIgniterRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

public final class WdlAdminGateConfigParser {
    /**
     * Allowed tokens are upper case, and input is trimmed and upper-cased before the membership
     * test, so config values match ignoring case.
     */
    private static final Set<String> SELECTION_MODES = Set.of("LIST", "ALL");
    private static final Set<String> COST_TYPES = Set.of("ITEM", "XP_LEVEL", "XP_POINTS", "HEALTH", "HUNGER");
    private static final Set<String> AMOUNT_MODES = Set.of("FIXED", "RANGE");
    /**
     * Igniter entries are compared after canonicalResource, so each must reduce to exactly one of
     * these ids.
     */
    private static final Set<String> SUPPORTED_IGNITERS = Set.of(
            "solvezo:basic_dimension_igniter",
            "solvezo:advanced_dimension_igniter",
            "solvezo:creative_dimension_igniter");

    private WdlAdminGateConfigParser() {
    }

    /**
     * rawIndex is the position in the raw list, counting skipped non-Config entries. definition is
     * null for invalid and limited gates. The source counts and sourceMaxResourceLength reflect
     * only what was read before parsing stopped.
     */
    public record ParsedGate(int rawIndex, String sourceId, GateDefinition definition, GateEditableDto dto,
                             AdminGateEditorState editorState, int sourceDestinationCount,
                             int sourceIgniterCount, int sourceCostCount, int sourceMaxResourceLength) {
    }

    public record ParseResult(List<ParsedGate> gates, boolean sourceValid, boolean ambiguous) {
        public ParseResult {
            // A null list becomes empty, and List.copyOf leaves the record holding an unmodifiable
            // list.
            gates = List.copyOf(gates == null ? List.of() : gates);
        }

        /**
         * The match is case-sensitive, and the result is null both when no gate matches and when
         * more than one does. For example, two entries with id "a" give null for "a".
         */
        public ParsedGate findExact(String id) {
            ParsedGate found = null;
            for (ParsedGate gate : this.gates) {
                if (!gate.sourceId().equals(id)) continue;
                if (found != null) return null;
                found = gate;
            }
            return found;
        }

        /**
         * Invalid and limited gates carry no definition and are left out.
         */
        public List<GateDefinition> definitions() {
            List<GateDefinition> out = new ArrayList<>();
            for (ParsedGate gate : this.gates) if (gate.definition() != null) out.add(gate.definition());
            return List.copyOf(out);
        }
    }

    public record GateDefaults(int openTimeSeconds, int minWidth, int maxWidth, int minHeight, int maxHeight) {
        /**
         * The values are read from WdlConfigManager on each call rather than held.
         */
        public static GateDefaults current() {
            return new GateDefaults(
                    WdlConfigManager.getDefaultGateOpenTimeSeconds(),
                    WdlConfigManager.getDefaultMinInnerWidth(),
                    WdlConfigManager.getDefaultMaxInnerWidth(),
                    WdlConfigManager.getDefaultMinInnerHeight(),
                    WdlConfigManager.getDefaultMaxInnerHeight());
        }
    }

    public static ParseResult parse(Config root) {
        return parse(root, GateDefaults.current());
    }

    /**
     * A null root or a missing "gates" key counts as a valid empty source, while a value that is
     * not a list is invalid with no gates.
     */
    public static ParseResult parse(Config root, GateDefaults defaults) {
        Object raw = root == null ? null : root.get("gates");
        if (raw == null) return new ParseResult(List.of(), true, false);
        if (!(raw instanceof List<?> entries)) return new ParseResult(List.of(), false, false);

        List<ParsedGate> parsed = new ArrayList<>(entries.size());
        boolean sourceValid = true;
        Set<String> seen = new HashSet<>();
        // Configured dimension ids are loaded once and shared by every gate's destination checks.
        Set<String> configuredDimensions = configuredDimensionIds();
        int rawIndex = 0;
        for (Object entry : entries) {
            // A non-Config entry yields no ParsedGate but still advances rawIndex, so later gates
            // keep their positions. For example, [gateA, 5, gateB] gives gateB index 2.
            if (!(entry instanceof Config gate)) {
                sourceValid = false;
                rawIndex++;
                continue;
            }
            ParsedGate result = parseGate(gate, rawIndex++, configuredDimensions, defaults);
            parsed.add(result);
            if (result.definition() == null || result.editorState() == AdminGateEditorState.SOURCE_INVALID
                    || result.editorState() == AdminGateEditorState.SOURCE_LIMIT_EXCEEDED) sourceValid = false;
            // Gate ids must be unique ignoring case
            String folded = result.sourceId().toLowerCase(Locale.ROOT);
            // An empty id comes only from a missing or non-string id and skips the clash check.
            // Such an entry has already cleared sourceValid as invalid.
            if (!folded.isEmpty() && !seen.add(folded)) sourceValid = false;
        }
        // Ambiguity is only computed for a valid source; otherwise it is reported as false.
        boolean ambiguous = sourceValid && hasAmbiguity(parsed);
        return new ParseResult(parsed, sourceValid, ambiguous);
    }

    /**
     * Each early return passes on the counts reached so far. sourceCostCount reads the raw costs
     * list even when costs were never parsed.
     */
    private static ParsedGate parseGate(Config c, int rawIndex, Set<String> configuredDimensions,
                                        GateDefaults d) {
        // maxLen tracks the longest string among frame, corner, destination, igniter and cost item
        // values.
        int maxLen = 0;
        String id = string(c, "id", null);
        // A missing id and a non-string id both land here with an empty source id.
        if (id == null) return invalid(rawIndex, "", 0, 0, sourceCostCount(c), 0, d);
        id = id.trim();
        if (!validBareId(id)) return invalid(rawIndex, id, 0, 0, sourceCostCount(c), 0, d);
        String display = string(c, "display_name", id);
        // The display name defaults to the trimmed id, and it must be a string of at most 256
        // chars with no control characters.
        if (display == null || display.length() > 256 || containsControl(display))
            return invalid(rawIndex, id, 0, 0, sourceCostCount(c), 0, d);
        Boolean enabled = bool(c, "enabled", true);
        if (enabled == null) return invalid(rawIndex, id, 0, 0, sourceCostCount(c), 0, d);
        String gateType = string(c, "gate_type", "DIMENSION");
        if (gateType == null) return invalid(rawIndex, id, 0, 0, sourceCostCount(c), 0, d);
        gateType = gateType.trim().toUpperCase(Locale.ROOT);
        if (!Set.of("DIMENSION", "RETURN").contains(gateType)) return invalid(rawIndex, id, 0, 0, sourceCostCount(c), 0, d);
        // RETURN marks a legacy gate, whose destinations are replaced below and whose editor state
        // becomes LEGACY_COMPATIBILITY.
        boolean legacyReturn = "RETURN".equals(gateType);
        String frame = canonicalResource(string(c, "frame_block", "minecraft:obsidian"));
        // On failure, maxLen includes the rejected value's length so the result still reports it.
        if (!validBlock(frame)) return invalid(rawIndex, id, 0, 0, sourceCostCount(c), maxLen(maxLen, frame), d);
        maxLen = maxLen(maxLen, frame);
        // The corner defaults to the already canonical frame value.
        String corner = canonicalResource(string(c, "corner_block", frame));
        if (!validBlock(corner)) return invalid(rawIndex, id, 0, 0, sourceCostCount(c), maxLen(maxLen, corner), d);
        maxLen = maxLen(maxLen, corner);

        Integer minW = integer(c, "min_inner_width", d.minWidth());
        Integer minH = integer(c, "min_inner_height", d.minHeight());
        Integer maxW = integer(c, "max_inner_width", d.maxWidth());
        Integer maxH = integer(c, "max_inner_height", d.maxHeight());
        // Width must lie in 2..32 and height in 3..32, each with min not above max. For example,
        // min_inner_width 4 with max_inner_width 3 is invalid.
        if (minW == null || minH == null || maxW == null || maxH == null || minW < 2
                || maxW > 32 || minW > maxW || minH < 3 || maxH > 32 || minH > maxH)
            return invalid(rawIndex, id, 0, 0, sourceCostCount(c), maxLen, d);

        // A missing key gives an empty list. A non-list, a non-string element or a blank element
        // gives null and makes the gate invalid.
        List<String> destinations = strictStringList(c.get("dimensions"));
        if (destinations == null) return invalid(rawIndex, id, 0, 0, sourceCostCount(c), maxLen, d);
        int destinationCount = destinations.size();
        // Too many entries marks the gate limited rather than invalid, and the same holds for the
        // length checks below.
        if (destinationCount > 128) return limited(rawIndex, id, destinationCount, 0, sourceCostCount(c), maxLen, d);
        List<String> normalizedDestinations = new ArrayList<>(destinationCount);
        Set<String> destinationSet = new HashSet<>();
        for (String raw : destinations) {
            maxLen = maxLen(maxLen, raw);
            // The length is measured on the trimmed entry.
            if (raw.length() > 128) return limited(rawIndex, id, destinationCount, 0, sourceCostCount(c), maxLen, d);
            String canonical = canonicalDestination(raw, configuredDimensions);
            // Duplicates are found after canonical form, so "Mining" and
            // "solvezo:mining" clash.
            if (canonical == null || !destinationSet.add(canonical))
                return invalid(rawIndex, id, destinationCount, 0, sourceCostCount(c), maxLen, d);
            normalizedDestinations.add(canonical);
        }
        String selection;
        if (legacyReturn) {
            // Legacy return gates always lead back to the overworld
            selection = "LIST";
            // Whatever list was read is replaced, and the count is reset to one.
            destinations = List.of("minecraft:overworld");
            normalizedDestinations = List.of("minecraft:overworld");
            destinationCount = 1;
        } else if (c.contains("selection_mode")) {
            selection = string(c, "selection_mode", null);
            if (selection == null) return invalid(rawIndex, id, destinationCount, 0, sourceCostCount(c), maxLen, d);
            selection = selection.trim().toUpperCase(Locale.ROOT);
            if (!SELECTION_MODES.contains(selection))
                return invalid(rawIndex, id, destinationCount, 0, sourceCostCount(c), maxLen, d);
        } else selection = destinations.isEmpty() ? "ALL" : "LIST";
        if ("LIST".equals(selection)) {
            // LIST needs at least one destination, and the overworld may only appear alone. For
            // example, ["minecraft:overworld", "mining"] is invalid.
            if (normalizedDestinations.isEmpty()) return invalid(rawIndex, id, destinationCount, 0, sourceCostCount(c), maxLen, d);
            boolean hasOverworld = normalizedDestinations.contains("minecraft:overworld");
            if (hasOverworld && normalizedDestinations.size() != 1)
                return invalid(rawIndex, id, destinationCount, 0, sourceCostCount(c), maxLen, d);
        }

        List<String> igniters = strictStringList(c.get("allowed_igniters"));
        if (igniters == null) return invalid(rawIndex, id, destinationCount, 0, sourceCostCount(c), maxLen, d);
        int igniterCount = igniters.size();
        // More than 16 igniters marks the gate limited.
        if (igniterCount > 16) return limited(rawIndex, id, destinationCount, igniterCount, sourceCostCount(c), maxLen, d);
        List<String> normalizedIgniters = new ArrayList<>(igniterCount);
        Set<String> igniterSet = new HashSet<>();
        for (String raw : igniters) {
            maxLen = maxLen(maxLen, raw);
            if (raw.length() > 128) return limited(rawIndex, id, destinationCount, igniterCount, sourceCostCount(c), maxLen, d);
            String canonical = canonicalResource(raw);
            // Each igniter must be supported and must not repeat once in canonical form.
            if (canonical == null || !SUPPORTED_IGNITERS.contains(canonical) || !igniterSet.add(canonical))
                return invalid(rawIndex, id, destinationCount, igniterCount, sourceCostCount(c), maxLen, d);
            normalizedIgniters.add(canonical);
        }

        Integer openTime = integer(c, "open_time_seconds", d.openTimeSeconds());
        Integer cooldown = integer(c, "reopen_cooldown_seconds", 0);
        // The open time must be -1 or at least 1, so 0 is rejected. The cooldown defaults to 0 and
        // must not be negative.
        if (openTime == null || (openTime != -1 && openTime < 1) || cooldown == null || cooldown < 0)
            return invalid(rawIndex, id, destinationCount, igniterCount, sourceCostCount(c), maxLen, d);

        Object rawCosts = c.get("costs");
        // A costs value that is not a list is invalid and reports a cost count of 0.
        if (rawCosts != null && !(rawCosts instanceof List)) return invalid(rawIndex, id, destinationCount, igniterCount, 0, maxLen, d);
        List<?> costs = rawCosts instanceof List<?> list ? list : List.of();
        int costCount = costs.size();
        // More than 24 cost entries marks the gate limited.
        if (costCount > 24) return limited(rawIndex, id, destinationCount, igniterCount, costCount, maxLen, d);
        List<GateCostDefinition> costDefs = new ArrayList<>(costCount);
        List<GateCostEditableDto> costDtos = new ArrayList<>(costCount);
        for (int i = 0; i < costs.size(); i++) {
            if (!(costs.get(i) instanceof Config cc))
                return invalid(rawIndex, id, destinationCount, igniterCount, costCount, maxLen, d);
            // type defaults to ITEM and amount_mode to FIXED. An unknown value or a non-string
            // value gives null.
            String type = enumString(cc, "type", "ITEM", COST_TYPES);
            String mode = enumString(cc, "amount_mode", "FIXED", AMOUNT_MODES);
            if (type == null || mode == null) return invalid(rawIndex, id, destinationCount, igniterCount, costCount, maxLen, d);
            String rawItem = string(cc, "item", "minecraft:air");
            if (rawItem == null) return invalid(rawIndex, id, destinationCount, igniterCount, costCount, maxLen, d);
            String item = canonicalResource(rawItem);
            // maxLen is updated before the length check, so a limited result reports the overlong
            // item.
            maxLen = maxLen(maxLen, rawItem);
            if (rawItem.length() > 128) return limited(rawIndex, id, destinationCount, igniterCount, costCount, maxLen, d);
            // Only ITEM costs need a registered item. Other types keep the item as given, with a
            // null canonical form replaced by "minecraft:air".
            if ("ITEM".equals(type) && !validItem(item))
                return invalid(rawIndex, id, destinationCount, igniterCount, costCount, maxLen, d);
            if (item == null) item = "minecraft:air";
            Integer amount = integer(cc, "amount", 0);
            // min and max default to amount. For example, amount 3 with neither key gives min 3
            // and max 3.
            Integer min = integer(cc, "min", amount == null ? 0 : amount);
            Integer max = integer(cc, "max", amount == null ? 0 : amount);
            // All three values must be non-negative, but min <= max is enforced only in RANGE
            // mode. A FIXED cost with min 5 and max 1 passes.
            if (amount == null || min == null || max == null || amount < 0 || min < 0 || max < 0
                    || "RANGE".equals(mode) && min > max)
                return invalid(rawIndex, id, destinationCount, igniterCount, costCount, maxLen, d);
            costDefs.add(new GateCostDefinition(type, item, mode, amount, min, max));
            // The DTO keeps i, the entry's position in the costs list.
            costDtos.add(new GateCostEditableDto(i, type, item, mode, amount, min, max));
        }

        // The definition receives the destination strings as read and trimmed, while the DTO below
        // receives their canonical forms.
        GateDefinition definition = new GateDefinition(id, display, enabled, frame, corner, minW, minH,
                maxW, maxH, List.copyOf(normalizedIgniters), selection, List.copyOf(destinations), openTime,
                cooldown, List.copyOf(costDefs), legacyReturn);
        GateEditableDto dto = new GateEditableDto(id, display, enabled, frame, corner, minW, minH, maxW, maxH,
                selection, List.copyOf(normalizedDestinations), List.copyOf(normalizedIgniters), openTime, cooldown,
                List.copyOf(costDtos));
        return new ParsedGate(rawIndex, id, definition, dto, legacyReturn
                ? AdminGateEditorState.LEGACY_COMPATIBILITY : AdminGateEditorState.EDITABLE,
                destinationCount, igniterCount, costCount, maxLen);
    }

    /**
     * A failed gate has no definition and a placeholder DTO built from the defaults.
     */
    private static ParsedGate invalid(int rawIndex, String id, int destinations, int igniters,
                                      int costs, int maxLength, GateDefaults d) {
        return new ParsedGate(rawIndex, id == null ? "" : id, null, minimalDto(id, d),
                AdminGateEditorState.SOURCE_INVALID, destinations, igniters, costs, maxLength);
    }

    private static ParsedGate limited(int rawIndex, String id, int destinations, int igniters,
                                      int costs, int maxLength, GateDefaults d) {
        return new ParsedGate(rawIndex, id == null ? "" : id, null, minimalDto(id, d),
                AdminGateEditorState.SOURCE_LIMIT_EXCEEDED, destinations, igniters, costs, maxLength);
    }

    /**
     * The placeholder uses obsidian for both blocks, an empty display name, ALL selection and
     * empty lists.
     */
    private static GateEditableDto minimalDto(String id, GateDefaults d) {
        return new GateEditableDto(id == null ? "" : id, "", true, "minecraft:obsidian",
                "minecraft:obsidian", d.minWidth(), d.minHeight(), d.maxWidth(), d.maxHeight(),
                "ALL", List.of(), List.of(), d.openTimeSeconds(), 0, List.of());
    }

    /**
     * Flags a pair of enabled definitions with the same frame and corner blocks whose size ranges
     * intersect and whose igniters overlap according to GateIgniterRules. For example, widths 2..5
     * and 4..10 intersect at 4..5.
     */
    private static boolean hasAmbiguity(List<ParsedGate> parsed) {
        List<GateDefinition> defs = new ArrayList<>();
        for (ParsedGate gate : parsed) if (gate.definition() != null) defs.add(gate.definition());
        for (int i = 0; i < defs.size(); i++) {
            GateDefinition a = defs.get(i);
            if (!a.enabled()) continue;
            for (int j = i + 1; j < defs.size(); j++) {
                GateDefinition b = defs.get(j);
                if (!b.enabled() || !a.frameBlock().equals(b.frameBlock()) || !a.cornerBlock().equals(b.cornerBlock()))
                    continue;
                int minW = Math.max(a.minInnerWidth(), b.minInnerWidth());
                int maxW = Math.min(a.maxInnerWidth(), b.maxInnerWidth());
                int minH = Math.max(a.minInnerHeight(), b.minInnerHeight());
                int maxH = Math.min(a.maxInnerHeight(), b.maxInnerHeight());
                if (minW <= maxW && minH <= maxH && !GateIgniterRules.staticOverlap(a, b).isEmpty())
                    return true;
            }
        }
        return false;
    }

    private static Set<String> configuredDimensionIds() {
        Set<String> ids = new HashSet<>();
        // Ids are lowercased so they match the lowercased paths produced by canonicalDestination.
        WdlConfigManager.getDimensions().forEach(d -> ids.add(d.id().toLowerCase(Locale.ROOT)));
        return ids;
    }

    /**
     * Returns only the lowercase path of a configured dimension in the solvezo
     * namespace, or "minecraft:overworld" as is. For example, " SolveZo:Mining "
     * gives "mining" when that dimension is configured. Anything else gives null.
     */
    public static String canonicalDestination(String value, Set<String> configuredDimensions) {
        if (value == null) return null;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return null;
        // The overworld is returned in full, while other destinations come back as bare paths.
        if ("minecraft:overworld".equals(normalized)) return normalized;
        // Bare ids are taken as being in the mod's own namespace
        if (normalized.indexOf(':') < 0) {
            ResourceLocation id = ResourceLocation.m_135820_("solvezo:" + normalized);
            if (id == null || !"solvezo".equals(id.m_135827_())) return null;
            return configuredDimensions.contains(id.m_135815_()) ? id.m_135815_() : null;
        }
        // With an explicit namespace, the path is returned only when it passes the same namespace
        // test and is configured.
        ResourceLocation id = ResourceLocation.m_135820_(normalized);
        if (id == null || !"solvezo".equals(id.m_135827_())) return null;
        return configuredDimensions.contains(id.m_135815_()) ? id.m_135815_() : null;
    }

    /**
     * The value is trimmed and lowercased before m_135820_. For example, " Minecraft:Obsidian " is
     * passed on as "minecraft:obsidian". The result is null for null, blank, or a null return, and
     * otherwise the toString of the returned id.
     */
    public static String canonicalResource(String value) {
        if (value == null) return null;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return null;
        ResourceLocation id = ResourceLocation.m_135820_(normalized);
        return id == null ? null : id.toString();
    }

    /**
     * The value must match exactly, with no trimming or lowercasing, so callers pass the canonical
     * form.
     */
    public static boolean supportedIgniter(String value) {
        return value != null && SUPPORTED_IGNITERS.contains(value);
    }

    /**
     * A block counts only if its id is in the block registry and does not map to Blocks.f_50016_.
     */
    private static boolean validBlock(String value) {
        if (value == null) return false;
        ResourceLocation id = ResourceLocation.m_135820_(value);
        return id != null && ForgeRegistries.BLOCKS.containsKey(id)
                && ForgeRegistries.BLOCKS.getValue(id) != Blocks.f_50016_;
    }

    /**
     * An item counts only if its id is in the item registry and does not map to Items.f_41852_.
     */
    public static boolean validItem(String value) {
        if (value == null) return false;
        ResourceLocation id = ResourceLocation.m_135820_(value);
        return id != null && ForgeRegistries.ITEMS.containsKey(id)
                && ForgeRegistries.ITEMS.getValue(id) != Items.f_41852_;
    }

    /**
     * The id must be 1..128 chars with no surrounding spaces and no colon. Prefixed with
     * "solvezo:", it must come back unchanged as the path.
     */
    private static boolean validBareId(String id) {
        if (id == null || id.isEmpty() || id.length() > 128 || !id.equals(id.trim()) || id.indexOf(':') >= 0)
            return false;
        ResourceLocation parsed = ResourceLocation.m_135820_("solvezo:" + id);
        return parsed != null && "solvezo".equals(parsed.m_135827_()) && id.equals(parsed.m_135815_());
    }

    /**
     * A missing key falls back. A non-string value or a token outside allowed gives null.
     */
    private static String enumString(Config c, String key, String fallback, Set<String> allowed) {
        String value = string(c, key, fallback);
        if (value == null) return null;
        value = value.trim().toUpperCase(Locale.ROOT);
        return allowed.contains(value) ? value : null;
    }

    /**
     * Returning the fallback for a missing key but null for a wrong type lets callers tell absent
     * values from mistyped ones.
     */
    private static String string(Config c, String key, String fallback) {
        Object value = c.get(key);
        if (value == null) return fallback;
        return value instanceof String s ? s : null;
    }

    /**
     * Follows the same rule as string: the fallback for a missing key, null for a non-Boolean
     * value.
     */
    private static Boolean bool(Config c, String key, boolean fallback) {
        Object value = c.get(key);
        if (value == null) return fallback;
        return value instanceof Boolean b ? b : null;
    }

    // Accepts only whole numbers within int range; anything else yields null
    private static Integer integer(Config c, String key, int fallback) {
        Object value = c.get(key);
        if (value == null) return fallback;
        if (!(value instanceof Number number)) return null;
        long longValue = number.longValue();
        // Values outside int range are rejected. For example, 3000000000 gives null.
        if (longValue < Integer.MIN_VALUE || longValue > Integer.MAX_VALUE) return null;
        // Fractional values are rejected. For example, 2.5 has longValue 2 but doubleValue 2.5, so
        // it gives null.
        if (number.doubleValue() != longValue) return null;
        return (int) longValue;
    }

    /**
     * An absent value is an empty list. The returned elements are trimmed, and any non-string or
     * blank element makes the whole result null.
     */
    private static List<String> strictStringList(Object raw) {
        if (raw == null) return List.of();
        if (!(raw instanceof List<?> list)) return null;
        List<String> out = new ArrayList<>(list.size());
        for (Object element : list) {
            if (!(element instanceof String s)) return null;
            String trimmed = s.trim();
            if (trimmed.isEmpty()) return null;
            out.add(trimmed);
        }
        return out;
    }

    /**
     * Counts the raw list regardless of what its entries hold, and gives 0 when the value is
     * absent or not a list.
     */
    private static int sourceCostCount(Config c) {
        Object raw = c.get("costs");
        return raw instanceof List<?> list ? list.size() : 0;
    }

    private static int maxLen(int current, String value) {
        // A null value leaves the current maximum unchanged.
        return value == null ? current : Math.max(current, value.length());
    }

    private static boolean containsControl(String value) {
        // Any ISO control character, such as a newline or tab, rejects the display name.
        for (int i = 0; i < value.length(); i++)
            if (Character.isISOControl(value.charAt(i))) return true;
        return false;
    }
}
