/*
 * Deletes definition tables from the dimensions or gates array of a TOML config, matching them by
 * trimmed, case-insensitive id. writeCandidateTemp parses the file twice. apply removes the
 * targets from a night-config tree, while a WdlLosslessTomlDocument deletes the same tables in the
 * text. The rendered text is written to a temp sibling file, reparsed, and must equal the mutated
 * tree. The caller receives the temp path and owns it. On any failure the temp file is removed
 * instead.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Deletes definition tables by applying the semantic deletion to a parsed config, then writes a
 * lossless candidate copy whose parsed tree must equal that result.
 */
public final class WdlDefinitionDeleteTomlEditor {
    private WdlDefinitionDeleteTomlEditor() {}

    /**
     * Returns the number of tables whose id matches: 0 when the key is absent, and -1 when the
     * value is not a list or holds a non-table. Tables without an id are skipped. For example, ids
     * "A" and " a " with target "a" give 2.
     */
    public static int countRawTarget(Config root, AdminSection section, String targetId) {
        // Any section other than DIMENSIONS maps to the gates key.
        String key = section == AdminSection.DIMENSIONS ? "dimensions" : "gates";
        Object raw = root == null ? null : root.get(key);
        if (raw instanceof List<?> entries) {
            int count = 0;
            for (Object node : entries) {
                if (!(node instanceof Config t)) return -1;
                Object id = t.get("id");
                if (id == null) continue;
                if (matches(section, id.toString(), targetId)) count++;
            }
            return count;
        }
        return raw == null ? 0 : -1;
    }

    /**
     * Rebuilds the list without matching tables and succeeds only if exactly one was removed. The
     * root is changed only after every check passes, so a false return leaves it untouched.
     */
    public static boolean apply(Config root, AdminSection section, String targetId) {
        String key = section == AdminSection.DIMENSIONS ? "dimensions" : "gates";
        Object raw = root == null ? null : root.get(key);
        if (raw instanceof List<?> entries) {
            List<Object> out = new ArrayList<>(entries.size());
            int removed = 0;
            for (Object node : entries) {
                if (node instanceof Config t) {
                    Object id = t.get("id");
                    if (id != null && matches(section, id.toString(), targetId)) {
                        removed++;
                        continue;
                    }
                    out.add(node);
                    continue;
                } else return false;
            }
            if (removed != 1) return false;
            // An emptied array removes the key entirely, so the rendered candidate must also parse
            // with no such key to pass the equality check.
            if (out.isEmpty()) root.remove(key); else root.set(key, out);
            return true;
        }
        return false;
    }

    public static Path writeCandidateTemp(Path authoritative, AdminSection section, String targetId) throws IOException {
        return writeCandidateTemp(authoritative, section, List.of(targetId));
    }

    /** Writes a lossless candidate copy: keeps non-targeted table bytes, removes only targeted tables in reverse ordinal order. */
    public static Path writeCandidateTemp(Path authoritative, AdminSection section, List<String> targetIds)
            throws IOException {
        List<String> targets = canonicalTargets(section, targetIds);
        if (targets.isEmpty()) throw new IOException("Delete target set is empty");
        byte[] original = Files.readAllBytes(authoritative);
        WdlLosslessTomlDocument.Kind kind = section == AdminSection.DIMENSIONS
                ? WdlLosslessTomlDocument.Kind.DIMENSIONS : WdlLosslessTomlDocument.Kind.GATES;
        WdlLosslessTomlDocument document = WdlLosslessTomlDocument.parse(original, kind);

        Path temp = authoritative.resolveSibling(authoritative.getFileName()
                + ".wdl-admin-delete-" + UUID.randomUUID() + ".tmp.toml");
        boolean success = false;
        try (CommentedFileConfig expected = CommentedFileConfig.builder(authoritative)
                .sync().build()) {
            expected.load();
            int semanticCount = rawDefinitionCount(expected, section);
            // The semantic count is handed to the lossless document before any ordinal from the
            // semantic tree is used to index its definitions.
            document.requireDefinitionCount(semanticCount);
            List<Integer> ordinals = new ArrayList<>(targets.size());
            // All ordinals are found before any apply, because each removal shrinks the list and
            // would shift later positions.
            for (String target : targets) {
                int ordinal = findUniqueOrdinal(expected, section, target);
                if (ordinal < 0) throw new IOException("Delete target table was not unique: " + target);
                ordinals.add(ordinal);
            }

            for (String target : targets) {
                // Mutates the in-memory expected tree, which becomes the reference for the
                // candidate.
                if (!apply(expected, section, target)) {
                    throw new IOException("Delete target table was not uniquely mutable: " + target);
                }
            }

            // Deleting in descending order keeps earlier ordinals valid. For example, ordinals [1,
            // 4] delete table 4 first, then table 1.
            ordinals.sort(Comparator.reverseOrder());
            for (int ordinal : ordinals) document.definition(ordinal).deleteActiveSyntax();
            Files.write(temp, document.render());
            try (CommentedFileConfig actual = CommentedFileConfig.builder(temp)
                    .sync().build()) {
                try {
                    // Parse errors surface as runtime exceptions and are reported as a semantic
                    // mismatch.
                    actual.load();
                } catch (RuntimeException parseFailure) {
                    throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.SEMANTIC_MISMATCH,
                            "Lossless Definition Delete candidate could not be parsed", parseFailure);
                }
                if (!WdlTomlSemanticEquality.equals(expected, actual)) {
                    throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.SEMANTIC_MISMATCH,
                            "Lossless Definition Delete candidate semantic tree differs from apply(...) result");
                }
            }
            // success is set only after the equality check; every earlier exit deletes the temp
            // file in finally, even if it was never written.
            success = true;
            return temp;
        } finally {
            // Remove the candidate when it was not fully validated.
            if (!success) Files.deleteIfExists(temp);
        }
    }

    /**
     * Rejects a null list or one with more than 64 entries, and rejects blank entries and entries
     * that differ only in case or surrounding space. For example, "Foo" and " foo" fail as
     * duplicates. It returns the trimmed values in their original case.
     */
    private static List<String> canonicalTargets(AdminSection section, List<String> targetIds) throws IOException {
        if (targetIds == null || targetIds.size() > 64) {
            throw new IOException("Invalid Delete target set");
        }
        List<String> out = new ArrayList<>(targetIds.size());
        Set<String> seen = new HashSet<>();
        for (String raw : targetIds) {
            String target = safe(raw).trim();
            if (target.isEmpty()) throw new IOException("Delete target is blank");
            String folded = target.toLowerCase(java.util.Locale.ROOT);
            if (!seen.add(folded)) throw new IOException("Duplicate Delete target: " + target);
            out.add(target);
        }
        return List.copyOf(out);
    }

    private static int rawDefinitionCount(Config root, AdminSection section) {
        String key = section == AdminSection.DIMENSIONS ? "dimensions" : "gates";
        Object raw = root == null ? null : root.get(key);
        // -1 marks a key whose value is not an array, so it cannot pass as an empty one.
        return raw instanceof List<?> list ? list.size() : raw == null ? 0 : -1;
    }

    /** Returns the exact top-level ordinal only when exactly one table has the same semantic identity. */
    private static int findUniqueOrdinal(Config root, AdminSection section, String targetId) {
        String key = section == AdminSection.DIMENSIONS ? "dimensions" : "gates";
        Object raw = root == null ? null : root.get(key);
        if (!(raw instanceof List<?> entries)) return -1;
        int ordinal = -1;
        for (int i = 0; i < entries.size(); i++) {
            // One non-table entry makes the whole lookup fail, matching countRawTarget.
            if (!(entries.get(i) instanceof Config table)) return -1;
            Object rawId = table.get("id");
            if (rawId == null || !matches(section, rawId.toString(), targetId)) continue;
            // A second match makes the target ambiguous.
            if (ordinal >= 0) return -1;
            ordinal = i;
        }
        return ordinal;
    }

    private static boolean matches(AdminSection section, String raw, String target) {
        String value = safe(raw).trim();
        String wanted = safe(target).trim();
        // Both sides are trimmed. Gates use equalsIgnoreCase, while other sections compare
        // ROOT-lowercased strings; the two can disagree for some non-ASCII characters.
        return section == AdminSection.GATES
                ? value.equalsIgnoreCase(wanted)
                : value.toLowerCase(java.util.Locale.ROOT).equals(wanted.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * null becomes an empty string, so null ids and targets compare as blank.
     */
    private static String safe(String value) { return value == null ? "" : value; }
}
