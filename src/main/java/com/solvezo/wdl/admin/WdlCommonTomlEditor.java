/*
 * Builds a candidate copy of a TOML file with selected fields changed, then checks it. The same
 * changes go both to the lossless text document and to a tree that night-config loads from the
 * source. The rendered temp file is then loaded back and must equal that tree. A mismatch or any
 * failure deletes the temp file; on success the path is returned and the caller owns the file.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.solvezo.wdl.admin.dto.CommonSettingsDto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.UUID;

/** Common adapter over the lossless value primitives. */
public final class WdlCommonTomlEditor {
    private WdlCommonTomlEditor() {}

    public static Path writeCandidateTemp(Path source, long mask, CommonSettingsDto submitted) throws IOException {
        byte[] raw = Files.readAllBytes(source);
        WdlCommonLosslessTomlDocument doc = WdlCommonLosslessTomlDocument.parse(raw);
        EnumMap<AdminCommonField, WdlCommonLosslessTomlDocument.Change> changes = new EnumMap<>(AdminCommonField.class);
        // A random sibling name keeps the candidate in the same directory and apart from other
        // candidates.
        Path temp = source.resolveSibling(source.getFileName() + ".wdl-common-" + UUID.randomUUID() + ".tmp.toml");
        boolean ok = false;
        try (CommentedFileConfig expected = CommentedFileConfig.builder(source).sync().build()) {
            expected.load();
            // Only fields whose bit is set in mask are touched; each goes into both the expected
            // tree and the text changes, so the two describe the same edit.
            for (AdminCommonField field : AdminCommonField.values()) if ((mask & field.bit()) != 0L) {
                boolean present = submitted.present(field); Object value = field.value(submitted);
                apply(expected, field, present, value); changes.put(field, new WdlCommonLosslessTomlDocument.Change(present, value));
            }
            byte[] candidate = doc.render(changes); Files.write(temp, candidate);
            try (CommentedFileConfig actual = CommentedFileConfig.builder(temp).sync().build()) {
                try { actual.load(); } catch (RuntimeException e) { throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.SEMANTIC_MISMATCH, "Lossless Common candidate could not be parsed", e); }
                if (!WdlTomlSemanticEquality.equals(expected, actual)) throw new WdlLosslessTomlException(WdlLosslessTomlException.Reason.SEMANTIC_MISMATCH, "Lossless Common candidate semantic tree differs from expected mutation");
            }
            // ok is set only after the check passes, so the finally block removes the temp file
            // whenever an exception escapes.
            ok = true; return temp;
        } finally { if (!ok) Files.deleteIfExists(temp); }
    }

    /**
     * Mirrors render on the loaded tree: a present value creates the table if it is missing and
     * sets the key, while an absent one removes the key when the table exists.
     */
    private static void apply(Config root, AdminCommonField field, boolean present, Object value) {
        Object optional = root.get(field.table()); Config table = optional instanceof Config c ? c : null;
        if (present) { if (table == null) { table = Config.inMemory(); root.set(field.table(), table); } table.set(field.key(), value); }
        else if (table != null) table.remove(field.key());
    }
}
