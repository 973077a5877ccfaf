/*
 * Persists one reset journal entry per dimension as a UTF-8 properties file under
 * data/solvezo-reset-journal, inside the path the server returns for LevelResource.f_78182_. write
 * builds key=value lines, forces them to disk in a temporary sibling and then moves that sibling
 * over the journal file. read parses the file with defaults, and turns any parse or identity
 * failure into a placeholder entry whose operation id is "invalid" and whose phase is
 * FAILED_BLOCKED. deleteIfExact removes the file only when it still holds exactly the entry the
 * caller expects, so a corrupt or replaced journal stays on disk.
 */
package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.SolveZo;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Direct server-data journal descriptors, independent of Forge SavedData. */
public final class RuntimeResetJournalFile {
    private static final String DIR = "solvezo-reset-journal";

    private RuntimeResetJournalFile() {}

    public static void write(MinecraftServer server, ResetJournalEntry entry) throws IOException {
        Path dir = journalDir(server);
        // The directory must exist before writeString, because writing the temporary file fails
        // when its parent is missing.
        Files.createDirectories(dir);
        Path target = journalPath(server, entry.dimensionId());
        // The temporary file sits in the same directory as the target, so the move below stays
        // within one directory and can be an atomic rename.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        // Each key here is one that read parses back; values are written through string
        // concatenation, and phase is stored by enum name so that valueOf can restore it.
        String body = "schemaVersion=" + entry.schemaVersion() + "\n"
                + "dimensionId=" + entry.dimensionId() + "\n"
                + "operationId=" + entry.operationId() + "\n"
                + "fromGeneration=" + entry.fromGeneration() + "\n"
                + "toGeneration=" + entry.toGeneration() + "\n"
                + "fromPhysicalGeneration=" + entry.fromPhysicalGeneration() + "\n"
                + "toPhysicalGeneration=" + entry.toPhysicalGeneration() + "\n"
                + "fromPhysicalLocation=" + entry.fromPhysicalLocation() + "\n"
                + "targetPhysicalLocation=" + entry.targetPhysicalLocation() + "\n"
                + "phase=" + entry.phase().name() + "\n"
                + "quarantineName=" + entry.quarantineName() + "\n";
        Files.writeString(tmp, body, StandardCharsets.UTF_8);
        // force(true) flushes content and metadata to storage before the rename, so a crash after
        // the move cannot leave the target pointing at unwritten data.
        try (FileChannel channel = FileChannel.open(tmp, StandardOpenOption.WRITE)) { channel.force(true); }
        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            // This fallback runs on filesystems without atomic moves; it still replaces an
            // existing journal, but not as one atomic step.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static ResetJournalEntry read(MinecraftServer server, String dimensionId) {
        Path file = journalPath(server, dimensionId);
        // An absent journal returns null, which callers can tell apart from the "invalid"
        // placeholder returned for an unreadable one.
        if (!Files.isRegularFile(file)) return null;
        try {
            Properties props = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { props.load(reader); }
            // A missing schemaVersion counts as 1, and missing physical generations default to -1,
            // so a schema 2 file without them fails the check further down.
            int schema = Integer.parseInt(props.getProperty("schemaVersion", "1"));
            String id = props.getProperty("dimensionId", "");
            String op = props.getProperty("operationId", "");
            long from = Long.parseLong(props.getProperty("fromGeneration", "0"));
            long to = Long.parseLong(props.getProperty("toGeneration", "0"));
            long fromPhysical = Long.parseLong(props.getProperty("fromPhysicalGeneration", "-1"));
            long toPhysical = Long.parseLong(props.getProperty("toPhysicalGeneration", "-1"));
            String fromPhysicalLocation = props.getProperty("fromPhysicalLocation", "");
            String targetPhysicalLocation = props.getProperty("targetPhysicalLocation", "");
            // valueOf throws on an unknown phase name and lands in the catch block; only a missing
            // phase key falls back to FAILED_BLOCKED.
            RuntimeDimensionState.Phase phase = RuntimeDimensionState.Phase.valueOf(props.getProperty("phase", "FAILED_BLOCKED"));
            String quarantine = props.getProperty("quarantineName", "");
            // File names are sanitized, so different ids can share one file: "wdl:foo" and
            // "wdl_foo" both map to wdl_foo.journal. Comparing the stored id catches an entry
            // written for the other id.
            if (!id.equalsIgnoreCase(dimensionId) || op.isBlank()) throw new IOException("journal identity mismatch");
            // Only schema 2 requires the physical fields; a schema 1 entry passes with generations
            // of -1 and empty locations.
            if (schema == 2 && (fromPhysical < 0L || toPhysical < 0L
                    || fromPhysicalLocation.isBlank() || targetPhysicalLocation.isBlank())) {
                throw new IOException("Round45 journal missing exact physical authority");
            }
            return new ResetJournalEntry(schema, id, op, from, to,
                    fromPhysical, toPhysical, fromPhysicalLocation, targetPhysicalLocation, phase, quarantine);
        } catch (Throwable malformed) {
            SolveZo.LOGGER.error("WDL RESET RECOVERY dimension={} reason=journal_malformed path={}", dimensionId, file, malformed);
            // The placeholder keeps the requested id and uses the "invalid" operation id that
            // deleteIfExact checks for.
            return new ResetJournalEntry(dimensionId, "invalid", 0L, 0L, RuntimeDimensionState.Phase.FAILED_BLOCKED, "");
        }
    }

    public static boolean deleteIfExact(MinecraftServer server, ResetJournalEntry expected) throws IOException {
        if (server == null || expected == null) return false;
        ResetJournalEntry current = read(server, expected.dimensionId());
        // No journal on disk means there is nothing to delete, which counts as success.
        if (current == null) return true;
        // A malformed journal is never deleted here, so recovery stays blocked until it is handled
        // some other way.
        if ("invalid".equals(current.operationId())) return false;
        // The physical generation numbers are not part of this comparison, only the fields listed
        // here and the location strings below.
        if (!current.dimensionId().equalsIgnoreCase(expected.dimensionId())
                || !current.operationId().equals(expected.operationId())
                || current.fromGeneration() != expected.fromGeneration()
                || current.toGeneration() != expected.toGeneration()
                || current.phase() != expected.phase()
                || !current.quarantineName().equals(expected.quarantineName())) return false;
        // Location strings are compared only when the stored entry is schema 2 or later, because
        // older entries read back empty locations.
        if (current.schemaVersion() >= 2 && (!current.fromPhysicalLocation().equals(expected.fromPhysicalLocation())
                || !current.targetPhysicalLocation().equals(expected.targetPhysicalLocation()))) {
            return false;
        }
        // Returns false if the file disappeared between the read above and this delete.
        return Files.deleteIfExists(journalPath(server, expected.dimensionId()));
    }

    public static Path journalPath(MinecraftServer server, String dimensionId) {
        // Every character outside letters, digits, '.', '_' and '-' becomes '_', for example
        // "wdl:foo/bar" becomes "wdl_foo_bar.journal".
        String safe = dimensionId.replaceAll("[^a-zA-Z0-9._-]", "_");
        return journalDir(server).resolve(safe + ".journal");
    }

    private static Path journalDir(MinecraftServer server) {
        // The base path is made absolute and normalized before data/solvezo-reset-journal is
        // appended, so every journal path resolves to one canonical directory.
        return server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().resolve("data").resolve(DIR);
    }
}
