/*
 * Persists one crash-recovery journal and one latest-completion receipt for a delete that rewrites
 * both the gates and dimensions config files, all under a `.admin` subfolder of the config
 * directory. Both files are key=value Properties text. Each is written to a `.tmp` sibling, forced
 * to disk, moved over the target (atomically when the file system allows) and then read back and
 * checked. A caller starts with writeNew, advances with updatePhase, which only moves forward in
 * Phase order, and finishes with deleteExact, which also removes the two candidate files the
 * journal names. The journal and receipt accessors are static synchronized, so they serialize on
 * the class monitor within one JVM.
 */
package com.solvezo.wdl.admin;

import com.solvezo.wdl.config.WdlConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/** WDL-owned crash journal and latest receipt for a cross-file Dimension delete. */
public final class WdlAdminConfigTransactionJournalFile {
    /**
     * Stored as schemaVersion in the journal. read rejects a journal whose stored value differs,
     * and writeNew refuses a Journal carrying any other value.
     */
    public static final int SCHEMA_VERSION = 1;
    public static final String JOURNAL_FILE = "dimension-delete-transaction.journal";
    public static final String RECEIPT_FILE = "latest-dimension-delete.receipt";

    /**
     * Declaration order is the progress order, because updatePhase compares ordinals. A new
     * constant has to be placed at its position in the sequence or the regression check will
     * misjudge it.
     */
    public enum Phase { PREPARED, GATES_COMMITTED, DIMENSIONS_COMMITTED, CONFIG_PROVEN, RUNTIME_CLEANUP_PROVEN, COMPLETED }

    /**
     * Holds one transaction's identity and progress. read only accepts the hash fields as 64
     * lowercase hex characters. sameIdentity compares every component except wdlVersion and phase,
     * so only those two may differ between journals of one transaction.
     */
    public record Journal(int schemaVersion,
                          String wdlVersion,
                          UUID transactionId,
                          String pendingPlanId,
                          String targetDimensionId,
                          List<String> cascadeGateIds,
                          String baseRevision,
                          String expectedRevision,
                          String gatesBeforeSha256,
                          String gatesAfterSha256,
                          String dimensionsBeforeSha256,
                          String dimensionsAfterSha256,
                          String gatesCandidateFile,
                          String gatesCandidateSha256,
                          String dimensionsCandidateFile,
                          String dimensionsCandidateSha256,
                          Phase phase,
                          WdlAdminDeleteConfirmationStore.ExecutionMode executionMode) {
        public Journal {
            // Null becomes an empty list, and the copy is unmodifiable, so later changes to the
            // caller's list do not reach the record. List.copyOf throws NullPointerException on a
            // null element.
            cascadeGateIds = List.copyOf(cascadeGateIds == null ? List.of() : cascadeGateIds);
        }

        /**
         * Copies every other component unchanged; updatePhase uses it to build the rewritten
         * journal.
         */
        public Journal withPhase(Phase next) {
            return new Journal(schemaVersion, wdlVersion, transactionId, pendingPlanId, targetDimensionId,
                cascadeGateIds, baseRevision, expectedRevision, gatesBeforeSha256, gatesAfterSha256,
                dimensionsBeforeSha256, dimensionsAfterSha256, gatesCandidateFile, gatesCandidateSha256,
                dimensionsCandidateFile, dimensionsCandidateSha256, next, executionMode);
        }
    }

    /**
     * Summary of a finished delete. Unlike Journal it is only written, never parsed back into a
     * record, and its read-back checks just four stored values.
     */
    public record Receipt(UUID transactionId,
                          String pendingPlanId,
                          String targetDimensionId,
                          List<String> cascadeGateIds,
                          String baseRevision,
                          String finalRevision,
                          String gatesSha256,
                          String dimensionsSha256,
                          int runtimeSourceGateRetirementCount,
                          long completedEpochMillis,
                          String wdlVersion) {
        public Receipt {
            cascadeGateIds = List.copyOf(cascadeGateIds == null ? List.of() : cascadeGateIds);
        }
    }

    private WdlAdminConfigTransactionJournalFile() {}

    /**
     * Resolved on every call from WdlConfigManager.getConfigDir(), so every path follows whatever
     * directory that returns at the time.
     */
    public static Path adminDir() { return WdlConfigManager.getConfigDir().resolve(".admin"); }
    public static Path journalPath() { return adminDir().resolve(JOURNAL_FILE); }
    public static Path receiptPath() { return adminDir().resolve(RECEIPT_FILE); }
    /**
     * The name embeds the UUID, as in dimension-delete-<uuid>-gates.candidate.toml.
     * validateCandidateName in read demands exactly this form, so the two must stay in step.
     */
    public static Path gatesCandidatePath(UUID transactionId) {
        return adminDir().resolve("dimension-delete-" + transactionId + "-gates.candidate.toml");
    }
    public static Path dimensionsCandidatePath(UUID transactionId) {
        return adminDir().resolve("dimension-delete-" + transactionId + "-dimensions.candidate.toml");
    }

    public static synchronized boolean exists() { return Files.exists(journalPath()); }

    /**
     * Parses the Properties file and throws IOException on any missing, blank, unparsable or
     * out-of-range field, so a caller never receives a partially filled Journal. The target id is
     * lower-cased, hashes are lower-cased and must be 64 hex digits, and pendingPlanId is the only
     * field allowed to be absent, in which case it becomes empty.
     */
    public static synchronized Journal read() throws IOException {
        Path path = journalPath();
        if (!Files.isRegularFile(path)) throw new IOException("WDL admin transaction journal is absent");
        Properties p = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) { p.load(reader); }
        int schema = parseInt(required(p, "schemaVersion"), "schemaVersion");
        if (schema != SCHEMA_VERSION) throw new IOException("Unsupported WDL admin transaction journal schema");
        UUID tx = parseUuid(required(p, "transactionId"), "transactionId");
        String wdlVersion = required(p, "wdlVersion");
        String pendingPlanId = optional(p, "pendingPlanId");
        String target = required(p, "targetDimensionId").toLowerCase(Locale.ROOT);
        String base = requiredHash(p, "baseRevision");
        String expected = requiredHash(p, "expectedRevision");
        // Bounds how many cascadeGate.i keys are read. A count of 0 yields an empty list; 65 or
        // any negative value fails.
        int count = parseInt(required(p, "cascadeGateCount"), "cascadeGateCount");
        if (count < 0 || count > 64) throw new IOException("Invalid WDL admin transaction cascade count");
        List<String> gates = new ArrayList<>(count);
        // Keys must run contiguously from cascadeGate.0, so a gap fails as a missing field.
        for (int i = 0; i < count; i++) gates.add(required(p, "cascadeGate." + i));
        Phase phase = parseEnum(Phase.class, required(p, "phase"), "phase");
        WdlAdminDeleteConfirmationStore.ExecutionMode mode = parseEnum(
            WdlAdminDeleteConfirmationStore.ExecutionMode.class, required(p, "executionMode"), "executionMode");
        // Gate ids are trimmed, checked and sorted by canonicalGateIds, so the returned order can
        // differ from the order in which they were written.
        Journal journal = new Journal(schema, wdlVersion, tx, pendingPlanId, target,
            canonicalGateIds(gates), base, expected,
            requiredHash(p, "gatesBeforeSha256"), requiredHash(p, "gatesAfterSha256"),
            requiredHash(p, "dimensionsBeforeSha256"), requiredHash(p, "dimensionsAfterSha256"),
            required(p, "gatesCandidateFile"), requiredHash(p, "gatesCandidateSha256"),
            required(p, "dimensionsCandidateFile"), requiredHash(p, "dimensionsCandidateSha256"),
            phase, mode);
        // Both candidate names must equal the names derived from this transactionId, which keeps
        // deleteExact from removing any other file in the admin directory.
        validateCandidateName(journal.gatesCandidateFile(), tx, "gates");
        validateCandidateName(journal.dimensionsCandidateFile(), tx, "dimensions");
        return journal;
    }

    /**
     * Creates the journal only when none exists. It then reads the file back and compares identity
     * and phase, so a write that did not land as given is reported.
     */
    public static synchronized void writeNew(Journal journal) throws IOException {
        if (journal == null || journal.schemaVersion() != SCHEMA_VERSION) {
            throw new IOException("Invalid WDL admin transaction journal");
        }
        Files.createDirectories(adminDir());
        // Combine the absence probe and exclusive replacement under this monitor.
        if (Files.exists(journalPath())) {
            throw new IOException("Existing WDL admin transaction journal blocks a new transaction");
        }
        // Passing false makes writeJournalExact check for an existing journal once more, after the
        // temp file is written and before the move.
        writeJournalExact(journal, false);
        // This is a round-trip check through read's parsing. A value that serialization alters,
        // such as one containing a newline that line() turns into '_', fails the identity
        // comparison here.
        Journal readBack = read();
        if (!sameIdentity(journal, readBack) || readBack.phase() != journal.phase()) {
            throw new IOException("WDL admin transaction journal read-back identity mismatch");
        }
    }

    /**
     * Rewrites the journal with a new phase only if the stored identity still equals expected;
     * expected's own phase is not compared. For example, a stored DIMENSIONS_COMMITTED (ordinal 2)
     * with next GATES_COMMITTED (1) is refused, while a next equal to the stored phase is allowed
     * and simply rewrites the file.
     */
    public static synchronized void updatePhase(Journal expected, Phase next) throws IOException {
        Journal current = read();
        if (!sameIdentity(expected, current)) throw new IOException("WDL admin transaction journal identity changed");
        if (next.ordinal() < current.phase().ordinal()) {
            throw new IOException("WDL admin transaction journal phase regression refused");
        }
        Journal updated = current.withPhase(next);
        writeJournalExact(updated, true);
        Journal readBack = read();
        if (!sameIdentity(updated, readBack) || readBack.phase() != next) {
            throw new IOException("WDL admin transaction journal phase read-back mismatch");
        }
    }

    /**
     * Overwrites any previous receipt, so only the latest one is kept.
     */
    public static synchronized void writeLatestReceipt(Receipt receipt) throws IOException {
        if (receipt == null) throw new IOException("Missing WDL Dimension-delete receipt");
        Files.createDirectories(adminDir());
        Path target = receiptPath();
        // Uses a fixed temp name. Any leftover from an interrupted write is deleted first so that
        // CREATE_NEW can succeed.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.deleteIfExists(tmp);
        Files.writeString(tmp, serializeReceipt(receipt), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        // Puts the data on disk before it becomes visible under the target name.
        forceFile(tmp);
        replace(tmp, target);
        // Best-effort sync of the directory entry so that the rename itself persists.
        forceDirectory(target.getParent());
        Properties p = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(target, StandardCharsets.UTF_8)) { p.load(reader); }
        // Only key fields are compared against the file. finalRevision has to be lowercase 64-hex
        // for the comparison to pass, because requiredHash lower-cases and validates the value it
        // reads.
        if (!receipt.transactionId().toString().equals(required(p, "transactionId"))
            || !receipt.targetDimensionId().equals(required(p, "targetDimensionId"))
            || !receipt.finalRevision().equals(requiredHash(p, "finalRevision"))
            || !"true".equals(required(p, "physical_data_untouched"))) {
            throw new IOException("WDL Dimension-delete receipt read-back verification failed");
        }
    }

    /**
     * Does nothing when no journal exists, so repeating cleanup after a crash is harmless.
     * Otherwise the stored journal must match expected, phase aside.
     */
    public static synchronized void deleteExact(Journal expected) throws IOException {
        if (!Files.exists(journalPath())) return;
        Journal current = read();
        if (!sameIdentity(expected, current)) {
            throw new IOException("Refusing to delete a different WDL admin transaction journal");
        }
        // Candidates are removed first and the journal last. An interruption therefore leaves the
        // journal in place to name any candidate file still present.
        Files.deleteIfExists(candidatePath(current.gatesCandidateFile()));
        Files.deleteIfExists(candidatePath(current.dimensionsCandidateFile()));
        Files.deleteIfExists(journalPath());
    }

    /**
     * Accepts only a bare file name. Separators are rejected outright, and after normalizing, the
     * parent must be the admin directory, which also rules out '.' and '..'.
     */
    public static Path candidatePath(String fileName) throws IOException {
        if (fileName == null || fileName.isBlank() || fileName.contains("/") || fileName.contains("\\")) {
            throw new IOException("Invalid WDL admin transaction candidate filename");
        }
        Path path = adminDir().resolve(fileName).normalize();
        if (!path.getParent().equals(adminDir().normalize())) {
            throw new IOException("WDL admin transaction candidate escaped admin directory");
        }
        return path;
    }

    public static String sha256(Path path) throws IOException { return sha256(Files.readAllBytes(path)); }
    /**
     * Returns 64 lowercase hex characters, the same form requiredHash accepts.
     */
    public static String sha256(byte[] bytes) throws IOException {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (NoSuchAlgorithmException impossible) { throw new IOException("SHA-256 unavailable", impossible); }
    }
    /**
     * Opens the file for WRITE, so it must already exist and be writable. force(true) also flushes
     * file metadata.
     */
    public static void forceFile(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) { channel.force(true); }
    }
    /**
     * Opening a directory as a channel can fail on some platforms, so any exception is ignored and
     * this sync is best effort.
     */
    public static void forceDirectory(Path dir) {
        try (FileChannel channel = FileChannel.open(dir, StandardOpenOption.READ)) { channel.force(true); }
        catch (Exception ignored) {}
    }

    private static void writeJournalExact(Journal journal, boolean replaceExisting) throws IOException {
        Path target = journalPath();
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.deleteIfExists(tmp);
        Files.writeString(tmp, serializeJournal(journal), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        forceFile(tmp);
        // This second absence check sits just before the move. When a journal is found, the temp
        // file is removed so it does not linger.
        if (!replaceExisting && Files.exists(target)) {
            Files.deleteIfExists(tmp);
            throw new IOException("Existing WDL admin transaction journal blocks a new transaction");
        }
        replace(tmp, target);
        forceDirectory(target.getParent());
    }

    /**
     * Tries an atomic rename first. If the file system refuses ATOMIC_MOVE, it falls back to a
     * plain replacing move, which may not be atomic.
     */
    private static void replace(Path source, Path target) throws IOException {
        try { Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Key names here must match the ones read looks up. line() maps null to empty, which read then
     * rejects for any required field.
     */
    private static String serializeJournal(Journal j) {
        StringBuilder b = new StringBuilder(2048);
        line(b, "schemaVersion", Integer.toString(j.schemaVersion()));
        line(b, "wdlVersion", j.wdlVersion());
        line(b, "transactionId", j.transactionId().toString());
        line(b, "pendingPlanId", j.pendingPlanId());
        line(b, "targetDimensionId", j.targetDimensionId());
        line(b, "cascadeGateCount", Integer.toString(j.cascadeGateIds().size()));
        for (int i = 0; i < j.cascadeGateIds().size(); i++) line(b, "cascadeGate." + i, j.cascadeGateIds().get(i));
        line(b, "baseRevision", j.baseRevision());
        line(b, "expectedRevision", j.expectedRevision());
        line(b, "gatesBeforeSha256", j.gatesBeforeSha256());
        line(b, "gatesAfterSha256", j.gatesAfterSha256());
        line(b, "dimensionsBeforeSha256", j.dimensionsBeforeSha256());
        line(b, "dimensionsAfterSha256", j.dimensionsAfterSha256());
        line(b, "gatesCandidateFile", j.gatesCandidateFile());
        line(b, "gatesCandidateSha256", j.gatesCandidateSha256());
        line(b, "dimensionsCandidateFile", j.dimensionsCandidateFile());
        line(b, "dimensionsCandidateSha256", j.dimensionsCandidateSha256());
        line(b, "phase", j.phase().name());
        line(b, "executionMode", j.executionMode().name());
        return b.toString();
    }

    /**
     * schemaVersion is the literal 1 and physical_data_untouched is always true. A negative
     * retirement count is clamped, so -3 is written as 0.
     */
    private static String serializeReceipt(Receipt r) {
        StringBuilder b = new StringBuilder(1024);
        line(b, "schemaVersion", "1");
        line(b, "wdlVersion", r.wdlVersion());
        line(b, "transactionId", r.transactionId().toString());
        line(b, "pendingPlanId", safe(r.pendingPlanId()));
        line(b, "targetDimensionId", r.targetDimensionId());
        line(b, "cascadeGateCount", Integer.toString(r.cascadeGateIds().size()));
        for (int i = 0; i < r.cascadeGateIds().size(); i++) line(b, "cascadeGate." + i, r.cascadeGateIds().get(i));
        line(b, "baseRevision", r.baseRevision());
        line(b, "finalRevision", r.finalRevision());
        line(b, "sha256.gates.toml", r.gatesSha256());
        line(b, "sha256.dimensions.toml", r.dimensionsSha256());
        line(b, "runtime_source_gate_retirement_count", Integer.toString(Math.max(0, r.runtimeSourceGateRetirementCount())));
        line(b, "physical_data_untouched", "true");
        line(b, "completedEpochMillis", Long.toString(r.completedEpochMillis()));
        return b.toString();
    }

    /**
     * Because wdlVersion and phase are excluded, a phase advance still counts as the same
     * transaction. A null argument yields false.
     */
    private static boolean sameIdentity(Journal a, Journal b) {
        return a != null && b != null
            && a.schemaVersion() == b.schemaVersion()
            && a.transactionId().equals(b.transactionId())
            && a.targetDimensionId().equals(b.targetDimensionId())
            && a.pendingPlanId().equals(b.pendingPlanId())
            && a.cascadeGateIds().equals(b.cascadeGateIds())
            && a.baseRevision().equals(b.baseRevision())
            && a.expectedRevision().equals(b.expectedRevision())
            && a.gatesBeforeSha256().equals(b.gatesBeforeSha256())
            && a.gatesAfterSha256().equals(b.gatesAfterSha256())
            && a.dimensionsBeforeSha256().equals(b.dimensionsBeforeSha256())
            && a.dimensionsAfterSha256().equals(b.dimensionsAfterSha256())
            && a.gatesCandidateFile().equals(b.gatesCandidateFile())
            && a.gatesCandidateSha256().equals(b.gatesCandidateSha256())
            && a.dimensionsCandidateFile().equals(b.dimensionsCandidateFile())
            && a.dimensionsCandidateSha256().equals(b.dimensionsCandidateSha256())
            && a.executionMode() == b.executionMode();
    }

    /**
     * Trims each id and rejects empty ones, ones longer than 128 characters, and case-insensitive
     * duplicates such as 'Gate' and 'gate'. It then sorts case-insensitively, so [' b ', 'A']
     * becomes ['A', 'b'].
     */
    private static List<String> canonicalGateIds(List<String> ids) throws IOException {
        List<String> out = new ArrayList<>();
        for (String raw : ids == null ? List.<String>of() : ids) {
            String id = safe(raw).trim();
            if (id.isEmpty() || id.length() > 128) throw new IOException("Invalid WDL transaction Gate ID");
            for (String existing : out) {
                if (existing.equalsIgnoreCase(id)) throw new IOException("Duplicate WDL transaction Gate ID");
            }
            out.add(id);
        }
        out.sort(String.CASE_INSENSITIVE_ORDER.thenComparing(String::compareTo));
        return List.copyOf(out);
    }

    private static void validateCandidateName(String fileName, UUID tx, String kind) throws IOException {
        String expected = "dimension-delete-" + tx + "-" + kind + ".candidate.toml";
        if (!expected.equals(fileName)) throw new IOException("Unexpected WDL transaction candidate filename");
    }

    /**
     * A blank value counts as missing, and the returned value is trimmed.
     */
    private static String required(Properties p, String key) throws IOException {
        String value = p.getProperty(key);
        if (value == null || value.isBlank()) throw new IOException("Missing WDL transaction field " + key);
        return value.trim();
    }
    /**
     * A missing key yields an empty string rather than null.
     */
    private static String optional(Properties p, String key) { return safe(p.getProperty(key)).trim(); }
    /**
     * An upper-case 64-digit hex value is accepted and returned lower-cased. A 63-digit value or
     * one with a non-hex character fails.
     */
    private static String requiredHash(Properties p, String key) throws IOException {
        String value = required(p, key).toLowerCase(Locale.ROOT);
        if (!value.matches("[0-9a-f]{64}")) throw new IOException("Invalid WDL transaction hash " + key);
        return value;
    }
    private static int parseInt(String value, String key) throws IOException {
        try { return Integer.parseInt(value); } catch (NumberFormatException e) { throw new IOException("Invalid WDL transaction integer " + key, e); }
    }
    private static UUID parseUuid(String value, String key) throws IOException {
        try { return UUID.fromString(value); } catch (IllegalArgumentException e) { throw new IOException("Invalid WDL transaction UUID " + key, e); }
    }
    /**
     * Enum.valueOf is case-sensitive, so 'prepared' fails where 'PREPARED' succeeds.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, String key) throws IOException {
        try { return Enum.valueOf(type, value); } catch (IllegalArgumentException e) { throw new IOException("Invalid WDL transaction enum " + key, e); }
    }
    private static void line(StringBuilder b, String key, String value) {
        // Replacing CR and LF keeps each value on its own line, so a value cannot inject an extra
        // key.
        b.append(key).append('=').append(safe(value).replace('\n', '_').replace('\r', '_')).append('\n');
    }
    private static String safe(String value) { return value == null ? "" : value; }
}
