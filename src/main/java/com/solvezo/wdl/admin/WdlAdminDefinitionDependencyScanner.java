/*
 * Walks the gates list, then each other Dimension's travel import and export rules, counting
 * entries that resolve to the target and adding one blocker per referencing gate or rule. Every
 * structural check that fails returns at once with sourceValid false and no blockers, discarding
 * any blockers already found. A caller therefore has to check sourceValid before treating an empty
 * blocker list as clear.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.Config;
import com.solvezo.wdl.admin.dto.AdminDeleteBlockerDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * Scans gate and travel definitions for references to a Dimension that block its deletion. Any malformed
 * source makes the scan result invalid rather than reporting no references. RETURN gates and ALL selectors
 * are not treated as LIST Dimension references.
 */
public final class WdlAdminDefinitionDependencyScanner {
    private WdlAdminDefinitionDependencyScanner() {}

    public record ScanResult(boolean sourceValid, List<AdminDeleteBlockerDto> blockers) {
        /**
         * Null becomes empty and the list is copied unmodifiable.
         */
        public ScanResult { blockers = List.copyOf(blockers == null ? List.of() : blockers); }
    }

    public static ScanResult scanDimension(Config dimensionsRoot, Config gatesRoot, String targetId) {
        String target = normalize(targetId);
        List<AdminDeleteBlockerDto> blockers = new ArrayList<>();
        // A missing gates root or key means no gates, but a value that is not a list invalidates
        // the whole scan.
        Object rawGates = gatesRoot == null ? null : gatesRoot.get("gates");
        if (rawGates != null && !(rawGates instanceof List<?>)) return new ScanResult(false, List.of());
        if (rawGates instanceof List<?> gates) {
            for (Object node : gates) {
                if (!(node instanceof Config gate)) return new ScanResult(false, List.of());
                String gateId = text(gate.get("id"));
                String gateType = text(gate.get("gate_type")).toUpperCase(Locale.ROOT);
                if ("RETURN".equals(gateType)) continue;
                Object refs = gate.get("dimensions");
                String mode;
                // An explicit selection_mode must be LIST or ALL. Without one, the mode is
                // inferred from dimensions: an empty list means ALL, a non-empty list means LIST,
                // and a missing key skips the gate.
                if (gate.contains("selection_mode")) {
                    mode = text(gate.get("selection_mode")).toUpperCase(Locale.ROOT);
                    if (!"LIST".equals(mode) && !"ALL".equals(mode)) {
                        return new ScanResult(false, List.of());
                    }
                } else {
                    if (refs == null) continue;
                    if (!(refs instanceof List<?> inferred)) return new ScanResult(false, List.of());
                    mode = inferred.isEmpty() ? "ALL" : "LIST";
                }
                if (!"LIST".equals(mode)) continue;
                // With an explicit LIST mode the dimensions value must be a list, so a missing one
                // invalidates the scan.
                if (!(refs instanceof List<?> list)) return new ScanResult(false, List.of());
                int count = countRefs(list, target);
                // Adds one blocker per gate with the number of matching entries. For example,
                // dimensions ['mine', ' MINE '] with target 'mine' gives a count of 2.
                if (count > 0) blockers.add(new AdminDeleteBlockerDto(AdminDeleteBlockerCode.GATE_LIST_REFERENCE, gateId, count));
            }
        }
        Object rawDimensions = dimensionsRoot == null ? null : dimensionsRoot.get("dimensions");
        if (rawDimensions != null && !(rawDimensions instanceof List<?>)) return new ScanResult(false, List.of());
        if (rawDimensions instanceof List<?> dimensions) {
            for (Object node : dimensions) {
                if (!(node instanceof Config dimension)) return new ScanResult(false, List.of());
                String owner = normalize(text(dimension.get("id")));
                // Entries without an id and the target's own entry are skipped, so a Dimension's
                // rules that refer to itself do not block its own deletion.
                if (owner.isEmpty() || owner.equals(target)) continue;
                Object rawTravel = dimension.get("travel");
                if (rawTravel == null) continue;
                if (!(rawTravel instanceof Config travel)) return new ScanResult(false, List.of());
                // Import is scanned before export, and either malformed rule ends the whole scan
                // with its invalid result.
                ScanResult imp = scanTravelRule(travel.get("import"), target, owner,
                    AdminDeleteBlockerCode.TRAVEL_IMPORT_REFERENCE);
                if (!imp.sourceValid()) return imp;
                blockers.addAll(imp.blockers());
                ScanResult exp = scanTravelRule(travel.get("export"), target, owner,
                    AdminDeleteBlockerCode.TRAVEL_EXPORT_REFERENCE);
                if (!exp.sourceValid()) return exp;
                blockers.addAll(exp.blockers());
            }
        }
        return new ScanResult(true, blockers);
    }

    private static ScanResult scanTravelRule(Object raw, String target, String owner,
                                             AdminDeleteBlockerCode code) {
        // An absent rule or an absent dimensions key is valid and contributes nothing. A value of
        // the wrong type is invalid.
        if (raw == null) return new ScanResult(true, List.of());
        if (!(raw instanceof Config rule)) return new ScanResult(false, List.of());
        Object refs = rule.get("dimensions");
        if (refs == null) return new ScanResult(true, List.of());
        if (!(refs instanceof List<?> list)) return new ScanResult(false, List.of());
        int count = countRefs(list, target);
        return count == 0
            ? new ScanResult(true, List.of())
            : new ScanResult(true, List.of(new AdminDeleteBlockerDto(code, owner, count)));
    }

    private static int countRefs(List<?> list, String target) {
        int count = 0;
        for (Object ref : list) {
            // Each entry is compared through its toString text, so entries that are not strings
            // are matched by their text.
            if (target.equals(logicalWdlRef(text(ref)))) count++;
        }
        return count;
    }

    /**
     * Case and surrounding space are ignored. A value containing a colon counts only when parsing
     * gives a non-null result that passes the "solvezo" check. Any other such value
     * maps to empty and matches no non-empty target.
     */
    private static String logicalWdlRef(String value) {
        String normalized = normalize(value);
        if (normalized.isEmpty()) return "";
        if (!normalized.contains(":")) return normalized;
        ResourceLocation parsed = ResourceLocation.m_135820_(normalized);
        return parsed != null && "solvezo".equals(parsed.m_135827_())
            ? parsed.m_135815_() : "";
    }
    private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
    /**
     * Unlike normalize it keeps case, so blocker ids keep their written casing while mode strings
     * get upper-cased separately.
     */
    private static String text(Object value) { return value == null ? "" : value.toString().trim(); }
}
