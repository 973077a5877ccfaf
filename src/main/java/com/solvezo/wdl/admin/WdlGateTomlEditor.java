/*
 * Edits the gates list of a TOML config in two parallel ways: a semantic edit on a parsed Config
 * tree, and a text edit on a WdlLosslessTomlDocument that keeps the file's existing layout.
 * writeCandidateTemp loads the authoritative file both ways and checks that both see the same
 * number of gate definitions. It applies the change to each, writes the rendered text to a sibling
 * temp file, then reparses that file and requires its tree to equal the mutated Config. Only a
 * verified temp path is returned; on any failure the temp file is deleted. CREATE appends a new
 * gate table, while UPDATE writes only the fields whose source and requested values differ, on the
 * one gate whose id matches.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.solvezo.wdl.admin.dto.GateCostEditableDto;
import com.solvezo.wdl.admin.dto.GateEditableDto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class WdlGateTomlEditor {

    private WdlGateTomlEditor() {
    }

    /**
     * Mutates root in place and reports false when the target cannot be changed. The switch
     * expression over the enum has no default, so a new operation constant will not compile until
     * it gets a case here.
     */
    public static boolean apply(
            Config root,
            AdminMutationOperation operation,
            String targetId,
            GateEditableDto source,
            GateEditableDto requested) {
        return switch (operation) {
            case CREATE -> applyCreate(root, requested);
            case UPDATE -> applyUpdate(root, targetId, source, requested);
        };
    }

    /**
     * On success the caller owns the returned temp file, and the authoritative file is never
     * written here. The same change is made to the parsed tree `expected` and to the text
     * `document`, and the two results are compared before returning.
     */
    public static Path writeCandidateTemp(
            Path authoritative,
            AdminMutationOperation operation,
            String targetId,
            GateEditableDto source,
            GateEditableDto requested) throws IOException {
        byte[] original = Files.readAllBytes(authoritative);
        WdlLosslessTomlDocument document = WdlLosslessTomlDocument.parse(
                original, WdlLosslessTomlDocument.Kind.GATES);
        // The temp file sits in the same directory as the original, and a random UUID keeps names
        // unique, e.g. gates.toml becomes gates.toml.wdl-admin-gate-<uuid>.tmp.toml.
        Path temp = authoritative.resolveSibling(
                authoritative.getFileName() + ".wdl-admin-gate-" + UUID.randomUUID() + ".tmp.toml");
        boolean success = false;
        try (CommentedFileConfig expected = CommentedFileConfig.builder(authoritative)
                .sync().build()) {
            expected.load();
            // Yields -1 when gates exists but is not a list, so the count check against the text
            // document can reject it.
            int semanticCount = rawDefinitionCount(expected);
            document.requireDefinitionCount(semanticCount);
            // The new table is added to the tree first and then to the end of the text, matching
            // applyCreate, which appends to the end of the list.
            if (operation == AdminMutationOperation.CREATE) {
                if (!apply(expected, operation, targetId, source, requested)) {
                    throw new IOException("Target Gate table was not uniquely mutable");
                }
                document.appendDefinition(canonicalCreateFragment(
                        requested, document.newline()));
            } else {
                // The ordinal is looked up before apply, while the tree is unchanged. This lookup
                // is stricter than findUniqueTarget: any non-table entry in gates makes it fail,
                // even where apply alone would succeed.
                int ordinal = findUniqueOrdinal(expected, targetId);
                if (ordinal < 0) {
                    throw new IOException("Target Gate table was not uniquely mutable");
                }
                if (!apply(expected, operation, targetId, source, requested)) {
                    throw new IOException("Target Gate table was not uniquely mutable");
                }
                // Relies on the semantic list index matching the definition index in the text
                // document, which the count check above is there to back.
                WdlLosslessTomlDocument.Definition definition = document.definition(ordinal);
                // Root keys and costs are patched separately, and the cost text is rewritten only
                // when the two cost lists differ, mirroring applyUpdate.
                patchRoot(definition, source, requested);
                if (!source.costs().equals(requested.costs())) {
                    definition.rewriteGateCosts(source.costs(), requested.costs());
                }
            }
            Files.write(temp, document.render());
            try (CommentedFileConfig actual = CommentedFileConfig.builder(temp)
                    .sync().build()) {
                // A candidate that fails to parse is reported with the same SEMANTIC_MISMATCH
                // reason as a differing tree, so callers handle a single failure kind.
                try {
                    actual.load();
                } catch (RuntimeException parseFailure) {
                    throw new WdlLosslessTomlException(
                            WdlLosslessTomlException.Reason.SEMANTIC_MISMATCH,
                            "Lossless Gate candidate could not be parsed",
                            parseFailure);
                }
                // The text edits are accepted only if rereading them gives exactly the tree that
                // apply produced, so any drift between the text path and the tree path is caught
                // here.
                if (!WdlTomlSemanticEquality.equals(expected, actual)) {
                    throw new WdlLosslessTomlException(
                            WdlLosslessTomlException.Reason.SEMANTIC_MISMATCH,
                            "Lossless Gate candidate semantic tree differs from apply(...) result");
                }
            }
            // Set only after verification passes, so an exception anywhere earlier, including in
            // the write, leaves it false and the finally block removes the temp file.
            success = true;
            return temp;
        } finally {
            if (!success) {
                Files.deleteIfExists(temp);
            }
        }
    }

    /**
     * Matching ignores case and surrounding whitespace in stored ids, so the id "NETHER" counts
     * both "Nether" and " nether " and returns 2. Non-table entries are skipped, and a null root,
     * a null id, or a gates value that is not a list gives 0.
     */
    public static int countRawIdIgnoreCase(Config root, String id) {
        if (root == null || id == null) {
            return 0;
        }
        Object raw = root.get("gates");
        if (!(raw instanceof List<?> entries)) {
            return 0;
        }
        int count = 0;
        for (Object entry : entries) {
            if (entry instanceof Config table) {
                Object rawId = table.get("id");
                if (rawId != null && id.equalsIgnoreCase(rawId.toString().trim())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Covers the same root keys as applyUpdate, minus id and costs. Because each key is written
     * only when it changed, untouched assignments keep their original text.
     */
    private static void patchRoot(
            WdlLosslessTomlDocument.Definition definition,
            GateEditableDto source,
            GateEditableDto requested) throws WdlLosslessTomlException {
        setIfChanged(definition, "display_name", source.displayName(), requested.displayName());
        setIfChanged(definition, "enabled", source.enabled(), requested.enabled());
        setIfChanged(definition, "frame_block", source.frameBlock(), requested.frameBlock());
        setIfChanged(definition, "corner_block", source.cornerBlock(), requested.cornerBlock());
        setIfChanged(definition, "min_inner_width", source.minInnerWidth(), requested.minInnerWidth());
        setIfChanged(definition, "min_inner_height", source.minInnerHeight(), requested.minInnerHeight());
        setIfChanged(definition, "max_inner_width", source.maxInnerWidth(), requested.maxInnerWidth());
        setIfChanged(definition, "max_inner_height", source.maxInnerHeight(), requested.maxInnerHeight());
        setIfChanged(definition, "selection_mode", source.selectionMode(), requested.selectionMode());
        setIfChanged(definition, "dimensions", source.dimensions(), requested.dimensions());
        setIfChanged(definition, "allowed_igniters", source.allowedIgniters(), requested.allowedIgniters());
        setIfChanged(definition, "open_time_seconds",
                source.openTimeSeconds(), requested.openTimeSeconds());
        setIfChanged(definition, "reopen_cooldown_seconds",
                source.reopenCooldownSeconds(), requested.reopenCooldownSeconds());
    }

    /**
     * Uses WdlTomlSemanticEquality.valuesEqual rather than Objects.equals, and an empty path
     * addresses the definition's own table.
     */
    private static void setIfChanged(
            WdlLosslessTomlDocument.Definition definition,
            String key, Object before, Object after) throws WdlLosslessTomlException {
        if (WdlTomlSemanticEquality.valuesEqual(before, after)) {
            return;
        }
        definition.setAssignment(List.of(), key, WdlTomlValueCodec.encode(after));
    }

    private static int rawDefinitionCount(Config root) {
        Object raw = root.get("gates");
        // Three outcomes: the list size, 0 when the key is absent, and -1 for any other value
        // type.
        return raw instanceof List<?> list ? list.size() : raw == null ? 0 : -1;
    }

    /**
     * Matching is exact and case-sensitive after trimming the stored id. For ids [a, b, a] and
     * target a, the first hit sets ordinal 0 and the second returns -1. Absence, a non-list, or
     * any non-table entry also give -1.
     */
    private static int findUniqueOrdinal(Config root, String targetId) {
        Object raw = root.get("gates");
        if (!(raw instanceof List<?> entries)) {
            return -1;
        }
        int ordinal = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (!(entries.get(i) instanceof Config table)) {
                return -1;
            }
            Object rawId = table.get("id");
            if (rawId != null && targetId.equals(rawId.toString().trim())) {
                if (ordinal >= 0) {
                    return -1;
                }
                ordinal = i;
            }
        }
        return ordinal;
    }

    /**
     * Must stay in step with applyCreate and newCost: the same keys and the same conditional
     * item/min/max/amount choices. Any divergence makes the reparsed tree differ, and verification
     * fails. Each cost becomes a [[gates.costs]] block after a blank line, which TOML nests under
     * the [[gates]] header just written. An empty cost list writes no block, just as applyCreate
     * omits the key.
     */
    private static String canonicalCreateFragment(GateEditableDto dto, String nl) {
        StringBuilder out = new StringBuilder();
        out.append("[[gates]]").append(nl);
        append(out, "id", dto.id(), nl);
        append(out, "display_name", dto.displayName(), nl);
        append(out, "enabled", dto.enabled(), nl);
        append(out, "frame_block", dto.frameBlock(), nl);
        append(out, "corner_block", dto.cornerBlock(), nl);
        append(out, "min_inner_width", dto.minInnerWidth(), nl);
        append(out, "min_inner_height", dto.minInnerHeight(), nl);
        append(out, "max_inner_width", dto.maxInnerWidth(), nl);
        append(out, "max_inner_height", dto.maxInnerHeight(), nl);
        append(out, "selection_mode", dto.selectionMode(), nl);
        append(out, "dimensions", dto.dimensions(), nl);
        append(out, "allowed_igniters", dto.allowedIgniters(), nl);
        append(out, "open_time_seconds", dto.openTimeSeconds(), nl);
        append(out, "reopen_cooldown_seconds", dto.reopenCooldownSeconds(), nl);
        for (GateCostEditableDto cost : dto.costs()) {
            out.append(nl).append("[[gates.costs]]").append(nl);
            append(out, "type", cost.type(), nl);
            // item is written for ITEM costs, or for any cost carrying a non-blank item.
            if ("ITEM".equals(cost.type()) || (cost.item() != null && !cost.item().isBlank())) {
                append(out, "item", cost.item(), nl);
            }
            append(out, "amount_mode", cost.amountMode(), nl);
            // RANGE costs carry min and max; every other mode carries a single amount.
            if ("RANGE".equals(cost.amountMode())) {
                append(out, "min", cost.min(), nl);
                append(out, "max", cost.max(), nl);
            } else {
                append(out, "amount", cost.amount(), nl);
            }
        }
        return out.toString();
    }

    private static void append(StringBuilder out, String key, Object value, String nl) {
        out.append(key).append(" = ").append(WdlTomlValueCodec.encode(value)).append(nl);
    }

    /**
     * Fails only when gates exists but is not a list; an absent key starts a new list.
     */
    private static boolean applyCreate(Config root, GateEditableDto dto) {
        Object raw = root.get("gates");
        if (raw != null && !(raw instanceof List)) {
            return false;
        }
        // The existing list is copied and the copy is set back on root, so the list object root
        // held before is not modified.
        List<Object> entries = raw instanceof List<?> list ? new ArrayList<>(list) : new ArrayList<>();
        Config gate = Config.inMemory();
        gate.set("id", dto.id());
        gate.set("display_name", dto.displayName());
        gate.set("enabled", dto.enabled());
        gate.set("frame_block", dto.frameBlock());
        gate.set("corner_block", dto.cornerBlock());
        gate.set("min_inner_width", dto.minInnerWidth());
        gate.set("min_inner_height", dto.minInnerHeight());
        gate.set("max_inner_width", dto.maxInnerWidth());
        gate.set("max_inner_height", dto.maxInnerHeight());
        gate.set("selection_mode", dto.selectionMode());
        gate.set("dimensions", new ArrayList<>(dto.dimensions()));
        gate.set("allowed_igniters", new ArrayList<>(dto.allowedIgniters()));
        gate.set("open_time_seconds", dto.openTimeSeconds());
        gate.set("reopen_cooldown_seconds", dto.reopenCooldownSeconds());
        // The costs key is left out entirely when there are no costs, matching a created fragment
        // without [[gates.costs]] blocks.
        if (!dto.costs().isEmpty()) {
            List<Config> costs = new ArrayList<>();
            for (GateCostEditableDto cost : dto.costs()) {
                costs.add(newCost(cost));
            }
            gate.set("costs", costs);
        }
        entries.add(gate);
        root.set("gates", entries);
        return true;
    }

    /**
     * Returns false without changes when no unique target exists or a DTO is null.
     */
    private static boolean applyUpdate(
            Config root,
            String targetId,
            GateEditableDto source,
            GateEditableDto requested) {
        Config target = findUniqueTarget(root, targetId);
        if (target == null || source == null || requested == null) {
            return false;
        }
        setIfChanged(target, "display_name", source.displayName(), requested.displayName());
        setIfChanged(target, "enabled", source.enabled(), requested.enabled());
        setIfChanged(target, "frame_block", source.frameBlock(), requested.frameBlock());
        setIfChanged(target, "corner_block", source.cornerBlock(), requested.cornerBlock());
        setIfChanged(target, "min_inner_width", source.minInnerWidth(), requested.minInnerWidth());
        setIfChanged(target, "min_inner_height", source.minInnerHeight(), requested.minInnerHeight());
        setIfChanged(target, "max_inner_width", source.maxInnerWidth(), requested.maxInnerWidth());
        setIfChanged(target, "max_inner_height", source.maxInnerHeight(), requested.maxInnerHeight());
        setIfChanged(target, "selection_mode", source.selectionMode(), requested.selectionMode());
        // List-valued fields are compared whole and replaced with a copy of the requested list,
        // not edited element by element.
        if (!source.dimensions().equals(requested.dimensions())) {
            target.set("dimensions", new ArrayList<>(requested.dimensions()));
        }
        if (!source.allowedIgniters().equals(requested.allowedIgniters())) {
            target.set("allowed_igniters", new ArrayList<>(requested.allowedIgniters()));
        }
        setIfChanged(target, "open_time_seconds",
                source.openTimeSeconds(), requested.openTimeSeconds());
        setIfChanged(target, "reopen_cooldown_seconds",
                source.reopenCooldownSeconds(), requested.reopenCooldownSeconds());
        // The root fields above are already set on target by this point, so a false result from
        // rewriteCosts still leaves them changed in root.
        if (!source.costs().equals(requested.costs())) {
            return rewriteCosts(target, source.costs(), requested.costs());
        }
        return true;
    }

    /**
     * sourceOrdinal ties each edited cost back to its position in the stored costs list. A
     * requested row with a negative ordinal becomes a new table, while any other row edits the
     * stored table at that index in place. The output follows the requested order, so rows can be
     * reordered or dropped. For example, with sources at ordinals 0, 1, 2 and requested [ordinal
     * 2, new], the costs become [edited raw[2], new row].
     */
    private static boolean rewriteCosts(
            Config target,
            List<GateCostEditableDto> sourceCosts,
            List<GateCostEditableDto> requestedCosts) {
        Object raw = target.get("costs");
        if (raw != null && !(raw instanceof List)) {
            return false;
        }
        List<?> rawCosts = raw instanceof List<?> list ? list : List.of();
        // The stored list must have exactly as many rows as the source DTOs describe; otherwise
        // the ordinals cannot be trusted.
        if (rawCosts.size() != sourceCosts.size()) {
            return false;
        }
        Map<Integer, GateCostEditableDto> sourceByOrdinal = new HashMap<>();
        // Every source ordinal must be non-negative and unique. A duplicate is detected when put
        // returns an earlier mapping.
        for (GateCostEditableDto source : sourceCosts) {
            if (source.sourceOrdinal() < 0
                || sourceByOrdinal.put(source.sourceOrdinal(), source) != null) {
                return false;
            }
        }
        List<Config> rewritten = new ArrayList<>(requestedCosts.size());
        for (GateCostEditableDto requested : requestedCosts) {
            int ordinal = requested.sourceOrdinal();
            if (ordinal < 0) {
                rewritten.add(newCost(requested));
                continue;
            }
            if (ordinal >= rawCosts.size()) {
                return false;
            }
            Object rawNode = rawCosts.get(ordinal);
            GateCostEditableDto source = sourceByOrdinal.get(ordinal);
            // The retained table is the same object as in the stored list, so its other keys are
            // kept as they were.
            if (!(rawNode instanceof Config retained) || source == null) {
                return false;
            }
            setIfChanged(retained, "type", source.type(), requested.type());
            setIfChanged(retained, "item", source.item(), requested.item());
            setIfChanged(retained, "amount_mode", source.amountMode(), requested.amountMode());
            setIfChanged(retained, "amount", source.amount(), requested.amount());
            setIfChanged(retained, "min", source.min(), requested.min());
            setIfChanged(retained, "max", source.max(), requested.max());
            rewritten.add(retained);
        }
        // An empty result removes the key, so the tree matches a gate that never had costs.
        if (rewritten.isEmpty()) {
            target.remove("costs");
        } else {
            target.set("costs", rewritten);
        }
        return true;
    }

    /**
     * Uses the same item and amount conditions as canonicalCreateFragment, so new rows in the tree
     * and in the text agree.
     */
    private static Config newCost(GateCostEditableDto cost) {
        Config row = Config.inMemory();
        row.set("type", cost.type());
        if ("ITEM".equals(cost.type()) || (cost.item() != null && !cost.item().isBlank())) {
            row.set("item", cost.item());
        }
        row.set("amount_mode", cost.amountMode());
        if ("RANGE".equals(cost.amountMode())) {
            row.set("min", cost.min());
            row.set("max", cost.max());
        } else {
            row.set("amount", cost.amount());
        }
        return row;
    }

    /**
     * Unlike findUniqueOrdinal, non-table entries are skipped here rather than failing the lookup.
     * A second match still returns null.
     */
    private static Config findUniqueTarget(Config root, String targetId) {
        Object raw = root.get("gates");
        if (!(raw instanceof List<?> entries)) {
            return null;
        }
        Config found = null;
        for (Object entry : entries) {
            if (entry instanceof Config table) {
                Object rawId = table.get("id");
                if (rawId != null && targetId.equals(rawId.toString().trim())) {
                    if (found != null) {
                        return null;
                    }
                    found = table;
                }
            }
        }
        return found;
    }

    /**
     * Tree counterpart of the lossless setIfChanged: it compares with Objects.equals and writes
     * the raw value without encoding.
     */
    private static void setIfChanged(Config target, String key, Object before, Object after) {
        if (Objects.equals(before, after)) {
            return;
        }
        target.set(key, after);
    }
}
