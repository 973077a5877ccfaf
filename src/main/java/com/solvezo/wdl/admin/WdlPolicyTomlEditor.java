/*
 * Edits one Dimension Policy rule in a TOML config without rewriting the rest of the file. The
 * change is first applied to a semantically loaded copy of the authoritative file. The matching
 * definition's ordinal then finds the same definition in a lossless parsed document, where only
 * the changed mode and list leaves are edited, or a missing rule section is appended. The rendered
 * text goes to a sibling temp file, is reloaded, and must equal the mutated semantic tree;
 * otherwise an exception is thrown and the temp is deleted.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.solvezo.wdl.admin.dto.DimensionPolicyRuleEditableDto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

public final class WdlPolicyTomlEditor {
    private WdlPolicyTomlEditor() {
    }

    /**
     * Sets mode and the rule's list under the matching dimension's familyKey table and its
     * directionKey subtable, creating either table if missing. Returns false when no dimension or
     * more than one has the trimmed id, or when either key holds a non-table value; non-table
     * entries in dimensions are skipped.
     */
    public static boolean apply(Config root, String targetId, AdminPolicyRule rule, DimensionPolicyRuleEditableDto dto) {
        Config target = findUniqueTarget(root, targetId);
        if (target == null) return false;
        Object rawFamily = target.get(rule.familyKey());
        if (rawFamily != null && !(rawFamily instanceof Config)) return false;
        Config family = rawFamily instanceof Config c ? c : Config.inMemory();
        if (!(rawFamily instanceof Config)) {
            target.set(rule.familyKey(), family);
        }
        Object rawRule = family.get(rule.directionKey());
        if (rawRule != null && !(rawRule instanceof Config)) return false;
        Config ruleConfig = rawRule instanceof Config c ? c : Config.inMemory();
        if (!(rawRule instanceof Config)) {
            family.set(rule.directionKey(), ruleConfig);
        }
        ruleConfig.set("mode", dto.mode());
        // The entries are copied, so later changes to the DTO's list do not reach the config.
        ruleConfig.set(rule.listKey(), new ArrayList<>(dto.entries()));
        return true;
    }

    /**
     * Applies one leaf-only Dimension Policy mutation in memory, then renders only the changed
     * typed leaves into an in-place candidate temp. The returned file still needs ordinary final
     * TOML validation/activation; it is never the authoritative file.
     */
    public static Path writeCandidateTemp(Path authoritative, String targetId, AdminPolicyRule rule,
                                          DimensionPolicyRuleEditableDto dto) throws java.io.IOException {
        // These raw bytes feed the lossless document, while the semantic view below is loaded from
        // the file separately; requireDefinitionCount is handed the semantic count so the two
        // parses can be checked against each other.
        byte[] original = Files.readAllBytes(authoritative);
        WdlLosslessTomlDocument document = WdlLosslessTomlDocument.parse(
                original, WdlLosslessTomlDocument.Kind.DIMENSIONS);
        // The temp sits beside the authoritative file with a random suffix, so candidates from
        // separate calls do not share a name.
        Path temp = authoritative.resolveSibling(authoritative.getFileName()
                + ".wdl-admin-policy-" + UUID.randomUUID() + ".tmp.toml");
        boolean success = false;
        try (CommentedFileConfig expected = CommentedFileConfig.builder(authoritative).sync().build()) {
            expected.load();
            int semanticCount = rawDefinitionCount(expected);
            document.requireDefinitionCount(semanticCount);
            int ordinal = findUniqueOrdinal(expected, targetId);
            if (ordinal < 0) {
                throw new java.io.IOException("Target policy rule was not uniquely mutable");
            }
            // Before-values are taken from the untouched tree so sync can tell whether each leaf
            // changed.
            Config beforeTarget = definitionAt(expected, ordinal);
            java.util.List<String> path = java.util.List.of(rule.familyKey(), rule.directionKey());
            Config beforeRule = section(beforeTarget, path);
            ValueState beforeMode = state(beforeRule, "mode");
            ValueState beforeList = state(beforeRule, rule.listKey());
            boolean tableExisted = beforeRule != null;
            // This mutates expected in memory, and expected then becomes the reference tree the
            // rendered candidate must match.
            if (!apply(expected, targetId, rule, dto)) {
                throw new java.io.IOException("Target policy rule was not uniquely mutable");
            }
            Config afterRule = section(definitionAt(expected, ordinal), path);
            if (afterRule == null) {
                throw new java.io.IOException("Policy apply did not create expected rule table");
            }
            WdlLosslessTomlDocument.Definition definition = document.definition(ordinal);
            // If the direction table did not exist, both fields are written as a new section.
            // Otherwise each leaf is synced on its own, so unchanged values keep their original
            // text.
            if (!tableExisted) {
                java.util.LinkedHashMap<String, String> fields = new java.util.LinkedHashMap<>();
                fields.put("mode", WdlTomlValueCodec.encode(value(afterRule, "mode")));
                fields.put(rule.listKey(), WdlTomlValueCodec.encode(value(afterRule, rule.listKey())));
                definition.appendMissingSection(path, fields);
            } else {
                sync(definition, path, "mode", beforeMode, state(afterRule, "mode"));
                sync(definition, path, rule.listKey(), beforeList, state(afterRule, rule.listKey()));
            }
            Files.write(temp, document.render());

            // Reparsing the rendered bytes and comparing them with expected checks that the text
            // edits give exactly the tree apply produced; a parse failure is reported with the
            // same mismatch reason.
            try (CommentedFileConfig actual = CommentedFileConfig.builder(temp).sync().build()) {
                try {
                    actual.load();
                } catch (RuntimeException parseFailure) {
                    throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.SEMANTIC_MISMATCH,
                            "Lossless Policy candidate could not be parsed", parseFailure);
                }
                if (!WdlTomlSemanticEquality.equals(expected, actual)) {
                    throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.SEMANTIC_MISMATCH,
                            "Lossless Policy candidate semantic tree differs from apply(...) result");
                }
            }
            success = true;
            return temp;
        } finally {
            // On any exception the rejected or partial temp is removed; on success it is returned
            // to the caller.
            if (!success) Files.deleteIfExists(temp);
        }
    }

    /**
     * Removes the assignment if the key has gone, leaves it untouched if the value is semantically
     * equal, and otherwise writes the newly encoded value. For example, an unchanged mode with a
     * changed list gives one edit.
     */
    private static void sync(WdlLosslessTomlDocument.Definition definition,
                             java.util.List<String> path, String key,
                             ValueState before, ValueState after)
            throws WdlLosslessTomlException {
        if (!after.present) {
            if (before.present) definition.removeAssignment(path, key);
            return;
        }
        if (before.present && WdlTomlSemanticEquality.valuesEqual(before.value, after.value)) return;
        definition.setAssignment(path, key, WdlTomlValueCodec.encode(after.value));
    }

    /**
     * Keeps an absent key apart from a key that is present with a null value.
     */
    private record ValueState(boolean present, Object value) {
        static final ValueState MISSING = new ValueState(false, null);
    }

    /**
     * Matches the literal key over entrySet instead of calling get, since NightConfig's get treats
     * a dotted string as a path.
     */
    private static ValueState state(Config table, String key) {
        if (table == null) return ValueState.MISSING;
        for (UnmodifiableConfig.Entry entry : table.entrySet()) {
            if (entry.getKey().equals(key)) return new ValueState(true, entry.getValue());
        }
        return ValueState.MISSING;
    }

    private static Object value(Config table, String key) throws java.io.IOException {
        ValueState state = state(table, key);
        if (!state.present) throw new java.io.IOException("Expected policy field missing: " + key);
        return state.value;
    }

    private static Config section(Config target, java.util.List<String> path) {
        Config cursor = target;
        for (String part : path) {
            Object raw = cursor.get(part);
            if (raw instanceof Config next) {
                cursor = next;
            } else {
                return null;
            }
        }
        return cursor;
    }

    /**
     * Returns -1 when dimensions holds a value that is not a list, and 0 when the key is absent.
     */
    private static int rawDefinitionCount(Config root) {
        Object raw = root.get("dimensions");
        if (raw instanceof java.util.List<?> list) return list.size();
        return raw == null ? 0 : -1;
    }

    /**
     * Returns -1 for no match, for a duplicate id, or for any non-table entry, whereas
     * findUniqueTarget just skips non-table entries.
     */
    private static int findUniqueOrdinal(Config root, String targetId) {
        Object raw = root.get("dimensions");
        if (!(raw instanceof java.util.List<?> entries)) return -1;
        int ordinal = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (!(entries.get(i) instanceof Config table)) return -1;
            Object rawId = table.get("id");
            if (rawId != null && targetId.equals(rawId.toString().trim())) {
                if (ordinal >= 0) return -1;
                ordinal = i;
            }
        }
        return ordinal;
    }

    /**
     * Throws if the ordinal no longer points at a table in the dimensions list.
     */
    private static Config definitionAt(Config root, int ordinal) {
        Object raw = root.get("dimensions");
        if (!(raw instanceof java.util.List<?> entries)
                || ordinal < 0 || ordinal >= entries.size()
                || !(entries.get(ordinal) instanceof Config config)) {
            throw new IllegalStateException("Dimension policy semantic ordinal disappeared");
        }
        return config;
    }

    private static Config findUniqueTarget(Config root, String targetId) {
        Object raw = root.get("dimensions");
        if (!(raw instanceof java.util.List<?> entries)) return null;
        Config found = null;
        for (Object entry : entries) {
            if (entry instanceof Config table) {
                Object rawId = table.get("id");
                if (rawId != null && targetId.equals(rawId.toString().trim())) {
                    if (found != null) return null;
                    found = table;
                }
            }
        }
        return found;
    }
}
