/*
 * Persists at most one pending Dimension definition delete as a small properties file under the
 * server's data directory, and lets callers create, read, mark blocked or remove it. Every public
 * operation except planPath is synchronized on the class, so these reads and writes do not
 * interleave within one JVM. Each write goes to a temp file, is forced to disk and moved onto the
 * target, then is read back and compared with what was meant to be stored. Plans are compared by
 * an identity that leaves out status, version string and block reason, so a plan stays the same
 * plan after it is marked blocked.
 */
package com.solvezo.wdl.admin;

import com.solvezo.wdl.SolveZo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Transactional marker for the identity of one restart-bound Dimension definition delete.
 *
 * <p>The marker binds permanent Dimension removal to an expected config revision, the cascade
 * Gate set and the exact target ID.
 */
public final class WdlPendingDimensionDeleteStore {
    /**
     * PENDING is set when writeNew creates a plan; BLOCKED is set only by markBlocked, which keeps
     * every identity field.
     */
    public enum Status { PENDING, BLOCKED }
    public record PendingPlan(int schemaVersion, String wdlVersion, UUID planId, String targetDimensionId,
                              String baseRevision, List<String> cascadeGateIds,
                              WdlAdminDeleteConfirmationStore.ExecutionMode authorizedMode,
                              Status status, long createdEpochMillis, String lastBlockReason) {
        /**
         * Every plan passes these checks, whether newly built or read back from disk, so a file
         * edited into an invalid shape fails here and read returns null.
         */
        public PendingPlan {
            if (schemaVersion != 1) throw new IllegalArgumentException("Unsupported WDL pending-delete schema");
            wdlVersion = safe(wdlVersion);
            if (wdlVersion.isBlank()) throw new IllegalArgumentException("Missing WDL pending-delete version");
            if (planId == null) throw new IllegalArgumentException("Missing WDL pending-delete plan ID");
            // The target is trimmed and lowercased before validation, so " Mining_World " becomes
            // "mining_world"; gate IDs are only trimmed, so uppercase letters in them are rejected
            // instead.
            targetDimensionId = normalizeId(targetDimensionId);
            if (!validBareId(targetDimensionId)) {
                throw new IllegalArgumentException("Invalid WDL pending-delete target");
            }
            baseRevision = safe(baseRevision);
            // Requires exactly 64 lowercase hex digits; uppercase hex fails because the value is
            // not lowercased first.
            if (!baseRevision.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid WDL pending-delete revision");
            }
            // Gate IDs are validated, deduplicated and sorted here, so two plans built from the
            // same set in any order compare equal in sameIdentity.
            cascadeGateIds = canonicalGateIds(cascadeGateIds);
            // Only restart-bound deletes can be recorded; any other mode, including null, throws.
            if (authorizedMode != WdlAdminDeleteConfirmationStore.ExecutionMode.DEFERRED_RESTART) {
                throw new IllegalArgumentException("Pending WDL delete must be restart-bound");
            }
            if (status == null) throw new IllegalArgumentException("Missing WDL pending-delete status");
            if (createdEpochMillis <= 0L) {
                throw new IllegalArgumentException("Invalid WDL pending-delete creation time");
            }
            // Newlines and backslashes are replaced so the reason stays on one serialized line and
            // no backslash is read back as a Properties escape.
            lastBlockReason = sanitizeReason(lastBlockReason);
        }
    }
    /**
     * plan is null on failure, and reason is a short code such as pending_plan_exists or
     * write_failed.
     */
    public record WriteResult(boolean success, String reason, PendingPlan plan) {
        static WriteResult ok(PendingPlan plan) { return new WriteResult(true, "", plan); }
        static WriteResult fail(String reason) { return new WriteResult(false, reason, null); }
    }

    public static final int SCHEMA_VERSION = 1;
    private static final String DIR = "solvezo-admin";
    private static final String FILE = "pending-definition-delete.properties";
    /**
     * This bound is enforced when a plan is built and also when the count field is read, so read
     * never sizes a list or loops from an oversized count in the file.
     */
    private static final int MAX_CASCADE_GATES = 64;
    private WdlPendingDimensionDeleteStore() {}

    /**
     * Creates a new PENDING plan only when no plan file exists, and never overwrites one.
     * Validation errors from the PendingPlan constructor and I/O errors both end as write_failed,
     * with the target logged.
     */
    public static synchronized WriteResult writeNew(MinecraftServer server, String targetDimensionId,
            String baseRevision, List<String> cascadeGateIds) {
        if (server == null) return WriteResult.fail("server_unavailable");
        Path target = planPath(server);
        try {
            // A file that cannot be parsed is reported apart from a valid existing plan, so
            // callers can tell a corrupt marker from a real pending delete.
            if (Files.exists(target)) {
                PendingPlan existing = read(server);
                return WriteResult.fail(existing == null ? "existing_plan_unreadable" : "pending_plan_exists");
            }
            PendingPlan plan = new PendingPlan(SCHEMA_VERSION, "1.4.1-beta3", UUID.randomUUID(),
                    targetDimensionId, baseRevision, cascadeGateIds,
                    WdlAdminDeleteConfirmationStore.ExecutionMode.DEFERRED_RESTART,
                    Status.PENDING, System.currentTimeMillis(), "");
            writeExact(server, plan, false);
            // The stored plan is read back through the same parser and must match by identity, so
            // the returned plan is what a later read will see.
            PendingPlan observed = read(server);
            if (!sameIdentity(plan, observed)) return WriteResult.fail("readback_identity_mismatch");
            return WriteResult.ok(observed);
        } catch (IOException | RuntimeException failure) {
            SolveZo.LOGGER.error("WDL pending Dimension delete write failed target={}", targetDimensionId, failure);
            return WriteResult.fail("write_failed");
        }
    }
    /**
     * True for any file at the path, including one that read would reject as malformed.
     */
    public static synchronized boolean exists(MinecraftServer server) {
        return server != null && Files.exists(planPath(server));
    }

    /**
     * Returns null when the server is null, when the path is not a regular file, or when any field
     * is missing, blank, unparsable or fails the constructor checks; only the last case is logged.
     */
    public static synchronized PendingPlan read(MinecraftServer server) {
        if (server == null) return null;
        Path path = planPath(server);
        if (!Files.isRegularFile(path)) return null;
        try {
            Properties p = new Properties();
            try (java.io.BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                p.load(reader);
            }
            int schema = Integer.parseInt(required(p, "schemaVersion"));
            String version = required(p, "wdlVersion");
            UUID planId = UUID.fromString(required(p, "planId"));
            String target = required(p, "targetDimensionId");
            String revision = required(p, "baseRevision");
            // Gates are stored as cascadeGate.0 up to cascadeGate.(count-1); keys past the count
            // are ignored, and a missing one fails the read.
            int count = Integer.parseInt(required(p, "cascadeGateCount"));
            if (count < 0 || count > MAX_CASCADE_GATES) throw new IOException("Invalid WDL pending-delete Gate count");
            List<String> gates = new ArrayList<>(count);
            for (int i = 0; i < count; i++) gates.add(required(p, "cascadeGate." + i));
            var mode = WdlAdminDeleteConfirmationStore.ExecutionMode.valueOf(required(p, "authorizedMode"));
            Status status = Status.valueOf(required(p, "status"));
            long created = Long.parseLong(required(p, "createdEpochMillis"));
            // The only optional field; if it is absent the reason is empty.
            String reason = p.getProperty("lastBlockReason", "");
            return new PendingPlan(schema, version, planId, target, revision, gates, mode, status, created, reason);
        } catch (Throwable malformed) {
            SolveZo.LOGGER.error("WDL pending Dimension delete is malformed path={}", path, malformed);
            return null;
        }
    }
    /**
     * Rewrites the plan as BLOCKED with a new reason only if the file still holds the expected
     * identity, then confirms it by readback. Returns false if the plan is gone, unreadable or
     * replaced by another plan, or if the write fails.
     */
    public static synchronized boolean markBlocked(MinecraftServer server, PendingPlan expected, String reason) {
        if (server == null || expected == null) return false;
        PendingPlan current = read(server);
        // sameIdentity is false for a null current, so the accessors below only run on a readable
        // plan.
        if (!sameIdentity(expected, current)) return false;
        PendingPlan blocked = new PendingPlan(current.schemaVersion(), current.wdlVersion(), current.planId(),
                current.targetDimensionId(), current.baseRevision(), current.cascadeGateIds(),
                current.authorizedMode(), Status.BLOCKED, current.createdEpochMillis(), reason);
        try {
            writeExact(server, blocked, true);
            PendingPlan observed = read(server);
            // The readback must match by identity and also show BLOCKED, because identity alone
            // ignores status.
            return sameIdentity(blocked, observed) && observed != null && observed.status() == Status.BLOCKED;
        } catch (IOException failure) {
            SolveZo.LOGGER.error("WDL pending Dimension delete BLOCKED write failed plan={}",
                    current.planId(), failure);
            return false;
        }
    }
    /**
     * Deletes only the expected plan. If read gives null and no file exists, it returns true
     * because the plan is already gone. If read gives null but a malformed file remains, it
     * returns false and keeps the file. A different plan also gives false. I/O errors from the
     * delete propagate.
     */
    public static synchronized boolean deleteIfExact(MinecraftServer server, PendingPlan expected) throws IOException {
        if (server == null || expected == null) return false;
        PendingPlan current = read(server);
        if (current == null) return !Files.exists(planPath(server));
        if (!sameIdentity(expected, current)) return false;
        return Files.deleteIfExists(planPath(server));
    }

    /**
     * Takes the path the server returns for LevelResource.f_78182_, makes it absolute and
     * normalized, then appends data/solvezo-admin/pending-definition-delete.properties.
     */
    public static Path planPath(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize()
                .resolve("data").resolve(DIR).resolve(FILE);
    }

    private static void writeExact(MinecraftServer server, PendingPlan plan, boolean replaceExisting)
            throws IOException {
        Path target = planPath(server);
        Files.createDirectories(target.getParent());
        // Only one temp name is used, so any stale temp left by an earlier failed run is deleted
        // first, and CREATE_NEW then ensures the bytes come from this call.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.deleteIfExists(tmp);
        Files.writeString(tmp, serialize(plan), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel
                .open(tmp, StandardOpenOption.WRITE)) {
            // force(true) flushes content and metadata, so the data is on disk before it becomes
            // visible under the target name.
            channel.force(true);
        }
        try {
            if (replaceExisting) {
                Files.move(tmp, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } else {
                Files.move(tmp, target, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (AtomicMoveNotSupportedException unsupported) {
            if (replaceExisting) {
                Files.move(tmp, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(tmp, target);
            }
        } finally {
            // After a successful move the temp no longer exists and this does nothing; after a
            // failure it removes the leftover temp.
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Writes key=value lines without Properties escaping. This relies on the constructor's
     * character rules for IDs and revision, and on sanitizeReason for the free-text reason.
     */
    private static String serialize(PendingPlan plan) {
        StringBuilder b = new StringBuilder(512);
        line(b, "schemaVersion", Integer.toString(plan.schemaVersion()));
        line(b, "wdlVersion", plan.wdlVersion());
        line(b, "planId", plan.planId().toString());
        line(b, "targetDimensionId", plan.targetDimensionId());
        line(b, "baseRevision", plan.baseRevision());
        line(b, "cascadeGateCount", Integer.toString(plan.cascadeGateIds().size()));
        for (int i = 0; i < plan.cascadeGateIds().size(); i++) {
            line(b, "cascadeGate." + i, plan.cascadeGateIds().get(i));
        }
        line(b, "authorizedMode", plan.authorizedMode().name());
        line(b, "status", plan.status().name());
        line(b, "createdEpochMillis", Long.toString(plan.createdEpochMillis()));
        line(b, "lastBlockReason", plan.lastBlockReason());
        return b.toString();
    }
    private static void line(StringBuilder b, String key, String value) {
        b.append(key).append('=').append(safe(value)).append('\n');
    }
    /**
     * Compares the fields that define which delete was authorized. wdlVersion, status and
     * lastBlockReason are left out, so marking a plan BLOCKED keeps its identity.
     */
    private static boolean sameIdentity(PendingPlan a, PendingPlan b) {
        return a != null && b != null && a.schemaVersion() == b.schemaVersion()
                && a.planId().equals(b.planId())
                && a.targetDimensionId().equals(b.targetDimensionId())
                && a.baseRevision().equals(b.baseRevision())
                && a.cascadeGateIds().equals(b.cascadeGateIds())
                && a.authorizedMode() == b.authorizedMode()
                && a.createdEpochMillis() == b.createdEpochMillis();
    }

    /**
     * Null or empty input gives an empty list. Output is immutable and sorted case-insensitively,
     * with natural order as the tiebreak; for example ["b", "a.1", "a"] becomes ["a", "a.1", "b"].
     * IDs are trimmed but not lowercased, so "Gate_A" fails validation.
     */
    private static List<String> canonicalGateIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) return List.of();
        if (ids.size() > MAX_CASCADE_GATES) {
            throw new IllegalArgumentException("Too many WDL pending-delete Gate IDs");
        }
        List<String> out = new ArrayList<>(ids.size());
        for (String raw : ids) {
            String id = safe(raw).trim();
            if (!validBareId(id)) {
                throw new IllegalArgumentException("Invalid WDL pending-delete Gate ID");
            }
            for (String existing : out) {
                // Validation allows only lowercase letters, so this acts as exact equality; a
                // repeated ID throws instead of being dropped.
                if (existing.equalsIgnoreCase(id)) {
                    throw new IllegalArgumentException("Duplicate WDL pending-delete Gate ID");
                }
            }
            out.add(id);
        }
        out.sort(String.CASE_INSENSITIVE_ORDER.thenComparing(String::compareTo));
        return List.copyOf(out);
    }

    /**
     * Accepts 1 to 128 characters from a-z, 0-9, underscore, hyphen and dot; null or blank is
     * rejected.
     */
    private static boolean validBareId(String value) {
        if (value == null || value.isBlank() || value.length() > 128) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.')) return false;
        }
        return true;
    }

    private static String normalizeId(String value) {
        return safe(value).trim().toLowerCase(java.util.Locale.ROOT);
    }

    private static String sanitizeReason(String value) {
        return safe(value).replace('\n', '_').replace('\r', '_').replace('\\', '/');
    }

    /**
     * A blank value counts as missing, and the value is trimmed, so spaces around it in the file
     * do not fail validation.
     */
    private static String required(Properties p, String key) throws IOException {
        String value = p.getProperty(key);
        if (value == null || value.isBlank()) throw new IOException("Missing WDL pending-delete field " + key);
        return value.trim();
    }
    private static String safe(String value) { return value == null ? "" : value; }
}
