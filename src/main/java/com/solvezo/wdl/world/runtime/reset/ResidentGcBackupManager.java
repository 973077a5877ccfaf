/*
 * Backs up Resident GC candidate folders from the active save into one zip per save, kept under
 * the game directory. The backup method checks its inputs, derives a sanitized save id, and
 * refuses backup paths that overlap the save or pass through symbolic links. It then writes
 * latest.zip.partial, reopens it to check entries and manifest, and moves it over latest.zip. The
 * manifest is the last entry written and records the schema, version, save id, timestamp, the
 * sorted current authorities and one line per candidate. Any failure deletes the partial file and
 * reaches the caller as an IOException.
 */
package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.SolveZo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ResidentGcBackupManager {
    /**
     * validateArchive finds the manifest by this exact entry name, so both sides must use the
     * constant.
     */
    public static final String MANIFEST_ENTRY = "WDL_RESIDENT_GC_MANIFEST.txt";
    private ResidentGcBackupManager() {
    }

    /**
     * Returns the path of latest.zip; each success replaces the previous archive for that save id,
     * so only one backup per save is kept.
     */
    public static Path backup(MinecraftServer server, List<Candidate> candidates, Map<String, String> currentAuthorities) throws IOException {
        if (server == null) {
            throw new IOException("missing server for Resident GC backup");
        }
        if (candidates == null || candidates.isEmpty()) {
            throw new IOException("no Resident GC candidates to back up");
        }
        if (currentAuthorities == null) {
            throw new IOException("missing current authority manifest");
        }
        // The save root is made absolute and normalized so the startsWith checks here and in
        // writeArchive compare like forms.
        Path saveRoot = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        // The save id comes from the save folder name; for example "My World!" becomes
        // "my_world_".
        String saveId = sanitizeSaveId(saveRoot.getFileName() == null
                ? "world" : saveRoot.getFileName().toString());
        Path backupDir = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize()
                .resolve("WDL_backups").resolve("resident_gc").resolve(saveId).normalize();
        // Checks both directions, so a backup folder inside the save and a save inside the backup
        // folder are both refused.
        if (backupDir.startsWith(saveRoot) || saveRoot.startsWith(backupDir)) {
            throw new IOException("Resident GC backup path overlaps active save: " + backupDir);
        }
        Path gameDir = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
        rejectSymlinkChain(gameDir, backupDir);
        java.nio.file.Files.createDirectories(backupDir);
        // The check is repeated after createDirectories, because the chain now contains
        // directories that did not exist during the first pass.
        rejectSymlinkChain(gameDir, backupDir);
        Path latest = backupDir.resolve("latest.zip");
        Path partial = backupDir.resolve("latest.zip.partial");
        // Clears a partial file left by an earlier failed run before writing a new one.
        java.nio.file.Files.deleteIfExists(partial);
        SolveZo.LOGGER.info("WDL RESIDENT_GC BACKUP_START save={} candidates={} target={}", saveId, candidates.size(), latest);
        try {
            String createdAt = java.time.Instant.now().toString();
            writeArchive(saveRoot, partial, candidates, saveId, createdAt, currentAuthorities);
            validateArchive(partial, candidates.size(), saveId);
            replaceAtomically(partial, latest);
            SolveZo.LOGGER.info("WDL RESIDENT_GC BACKUP_OK save={} candidates={} target={}", saveId, candidates.size(), latest);
            return latest;
        } catch (Throwable failure) {
            try {
                java.nio.file.Files.deleteIfExists(partial);
            } catch (IOException ignored) {
            }
            SolveZo.LOGGER.error("WDL RESIDENT_GC BACKUP_FAILED save={} candidates={} target={} reason={}", saveId, candidates.size(), latest, rootMessage(failure), failure);
            if (failure instanceof IOException io) {
                throw io;
            }
            throw new IOException("Resident GC backup failed: " + rootMessage(failure), failure);
        }
    }

    /**
     * Candidate trees are written in list order, and the manifest is built in memory and written
     * as the final entry; an exception midway closes the streams and leaves the partial file for
     * backup to delete.
     */
    private static void writeArchive(Path saveRoot, Path partial, List<Candidate> candidates, String saveId, String createdAt, Map<String, String> currentAuthorities) throws IOException {
        try (OutputStream raw = java.nio.file.Files.newOutputStream(partial); ZipOutputStream zip = new ZipOutputStream(raw, StandardCharsets.UTF_8)) {
            StringBuilder manifest = new StringBuilder();
            manifest.append("schema=1\n");
            manifest.append("wdl_version=").append("1.4.1-beta3").append('\n');
            manifest.append("save_id=").append(saveId).append('\n');
            manifest.append("created_at=").append(createdAt).append('\n');
            // Copying into a TreeMap writes the authority lines sorted by key, whatever order the
            // caller's map uses.
            Map<String, String> sortedAuthorities = new java.util.TreeMap<>(currentAuthorities);
            manifest.append("current_count=").append(sortedAuthorities.size()).append('\n');
            for (Map.Entry<String, String> current : sortedAuthorities.entrySet()) {
                manifest.append("current=").append(current.getKey()).append('|')
                        .append(current.getValue()).append('\n');
            }
            manifest.append("candidate_count=").append(candidates.size()).append('\n');
            for (Candidate candidate : candidates) {
                Path root = candidate.path().toAbsolutePath().normalize();
                // A candidate must lie strictly inside the save root; the save root itself is
                // refused.
                if (!root.startsWith(saveRoot) || root.equals(saveRoot)) {
                    throw new IOException("GC candidate escaped active save: " + root);
                }
                if (java.nio.file.Files.isSymbolicLink(root)) {
                    throw new IOException("GC candidate root is symbolic link: " + root);
                }
                // For example, a candidate at <save>/dimensions/a/b is recorded as
                // "dimensions/a/b".
                String relativeRoot = zipName(saveRoot.relativize(root));
                manifest.append("candidate=").append(candidate.dimensionId()).append('|')
                        .append(candidate.layout()).append('|')
                        .append(candidate.physicalLocation()).append('|')
                        .append(relativeRoot).append('\n');
                addTree(zip, saveRoot, root);
            }
            ZipEntry manifestEntry = new ZipEntry(MANIFEST_ENTRY);
            zip.putNextEntry(manifestEntry);
            zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    private static void addTree(ZipOutputStream zip, Path saveRoot, Path root) throws IOException {
        // The walk includes the root itself, so every candidate adds at least its own directory
        // entry; the stream is collected with toList before any entry is written.
        try (java.util.stream.Stream<Path> stream = java.nio.file.Files.walk(root)) {
            for (Path path : stream.toList()) {
                if (java.nio.file.Files.isSymbolicLink(path)) {
                    throw new IOException("symbolic link found inside GC candidate: " + path);
                }
                Path normalized = path.toAbsolutePath().normalize();
                // Each walked path must stay under the candidate root after normalization, or the
                // whole backup fails.
                if (!normalized.startsWith(root)) {
                    throw new IOException("candidate traversal escaped root");
                }
                String name = zipName(saveRoot.relativize(normalized));
                if (java.nio.file.Files.isDirectory(path)) {
                    // The trailing slash is what makes the entry read back as a directory.
                    if (!name.endsWith("/")) {
                        name = name + "/";
                    }
                    zip.putNextEntry(new ZipEntry(name));
                    zip.closeEntry();
                    continue;
                }
                // Anything that is neither a directory nor a regular file, such as a device or
                // pipe, aborts the backup.
                if (!java.nio.file.Files.isRegularFile(path)) {
                    throw new IOException("unsupported filesystem entry in GC candidate: " + path);
                }
                zip.putNextEntry(new ZipEntry(name));
                java.nio.file.Files.copy(path, zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * Reopens the written archive and reads every file entry in full, so a decompression failure
     * surfaces here rather than at restore time.
     */
    private static void validateArchive(Path archive, int expectedCandidates, String expectedSaveId) throws IOException {
        if (!java.nio.file.Files.isRegularFile(archive) || java.nio.file.Files.size(archive) <= 0L) {
            throw new IOException("Resident GC backup archive was not written");
        }
        String manifest = null;
        int entries = 0;
        try (ZipFile zip = new ZipFile(archive.toFile(), StandardCharsets.UTF_8)) {
            Enumeration<? extends ZipEntry> enumeration = zip.entries();
            byte[] buffer = new byte[65536];
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                entries++;
                String name = entry.getName();
                // Rejects absolute names and any name holding a parent-directory step.
                if (name.startsWith("/") || name.contains("../") || name.equals("..")) {
                    throw new IOException("unsafe archive entry: " + name);
                }
                if (entry.isDirectory()) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    if (MANIFEST_ENTRY.equals(name)) {
                        manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    } else {
                        // The bytes are discarded; reading them is the check.
                        while (in.read(buffer) >= 0) {
                        }
                    }
                }
            }
        }
        // At least one entry per candidate (its root directory) plus the manifest is required; for
        // 3 candidates, at least 4 entries.
        if (manifest == null || entries < expectedCandidates + 1) {
            throw new IOException("Resident GC backup validation failed manifest="
                    + (manifest != null) + " entries=" + entries);
        }
        // These substring checks must match the lines writeArchive emits exactly, including their
        // trailing newlines.
        if (!manifest.contains("schema=1\n")
                || !manifest.contains("wdl_version=1.4.1-beta3\n")
                || !manifest.contains("save_id=" + expectedSaveId + "\n")
                || !manifest.contains("created_at=")
                || !manifest.contains("candidate_count=" + expectedCandidates + "\n")) {
            throw new IOException("Resident GC backup manifest validation failed");
        }
        // "candidate_count=" does not start with "candidate=", so only the per-candidate lines are
        // counted.
        long candidateLines = manifest.lines().filter(line -> line.startsWith("candidate=")).count();
        if (candidateLines != expectedCandidates) {
            throw new IOException("Resident GC backup manifest candidate mismatch expected="
                    + expectedCandidates + " actual=" + candidateLines);
        }
    }

    /**
     * Requires the target to lie under root, then steps from root one path component at a time and
     * rejects any existing component that is a symbolic link; root itself is not tested.
     */
    private static void rejectSymlinkChain(Path root, Path target) throws IOException {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(normalizedRoot)) {
            throw new IOException("Resident GC backup path escaped game directory: " + normalizedTarget);
        }
        Path cursor = normalizedRoot;
        for (Path part : normalizedRoot.relativize(normalizedTarget)) {
            cursor = cursor.resolve(part);
            if (java.nio.file.Files.exists(cursor) && java.nio.file.Files.isSymbolicLink(cursor)) {
                throw new IOException("Resident GC backup path contains symbolic link: " + cursor);
            }
        }
    }

    /**
     * Tries an atomic replace first and falls back to a plain replacing move when the filesystem
     * cannot do atomic moves.
     */
    private static void replaceAtomically(Path partial, Path latest) throws IOException {
        try {
            java.nio.file.Files.move(partial, latest, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            java.nio.file.Files.move(partial, latest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Turns a relative path into a zip name with forward slashes and no leading slash; for example
     * "dimensions\x" becomes "dimensions/x".
     */
    private static String zipName(Path relative) {
        String value = relative.toString().replace('\\', '/');
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        return value;
    }

    /**
     * Lowercases the name and turns each character outside a-z, 0-9, dot, underscore and hyphen
     * into an underscore; null or blank results become "world".
     */
    private static String sanitizeSaveId(String raw) {
        String safe = raw == null ? "world" : raw.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9._-]", "_");
        return safe.isBlank() ? "world" : safe;
    }

    /**
     * Walks the cause chain and keeps the last non-blank message, so the innermost cause wins;
     * with no message anywhere it returns the outer exception's simple class name.
     */
    private static String rootMessage(Throwable throwable) {
        String message = null;
        for (Throwable cursor = throwable; cursor != null; cursor = cursor.getCause()) {
            if (cursor.getMessage() != null && !cursor.getMessage().isBlank()) {
                message = cursor.getMessage();
            }
        }
        return message == null ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * A backup candidate: all three text fields must be non-blank and the path non-null; whether
     * the path lies inside the save is checked only when the archive is written.
     */
    public record Candidate(
            String dimensionId,
            String physicalLocation,
            Path path,
            String layout) {
        public Candidate {
            if (dimensionId == null || dimensionId.isBlank()) {
                throw new IllegalArgumentException("missing dimension id");
            }
            if (physicalLocation == null || physicalLocation.isBlank()) {
                throw new IllegalArgumentException("missing physical location");
            }
            if (path == null) {
                throw new IllegalArgumentException("missing candidate path");
            }
            if (layout == null || layout.isBlank()) {
                throw new IllegalArgumentException("missing candidate layout");
            }
        }
    }
}
