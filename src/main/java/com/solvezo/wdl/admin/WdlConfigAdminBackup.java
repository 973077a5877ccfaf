/*
 * Takes one in-memory snapshot of the three config files and checks that its combined revision
 * equals the caller's base revision. It then writes the snapshot plus a manifest to a partial ZIP,
 * reopens that ZIP and checks it against the same snapshot, and only then moves it over
 * latest.zip. The public overloads each map their arguments to a section label and a backup
 * operation, then call the private createVerified. Because validation and archiving use the same
 * bytes, an edit made to disk in between cannot slip into an archive marked as matching the base
 * revision.
 */
package com.solvezo.wdl.admin;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.WdlConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraftforge.fml.loading.FMLPaths;

/** Creates a verified pre-mutation ZIP from the same snapshot used for its validation. */
public final class WdlConfigAdminBackup {

    private static final String MANIFEST = "WDL_CONFIG_ADMIN_MANIFEST.txt";
    /**
     * The exact entry set a finished archive must contain; verifyArchive rejects any other name
     * and also requires all four entries.
     */
    private static final Set<String> EXPECTED = Set.of("common.toml", "dimensions.toml", "gates.toml", MANIFEST);

    private WdlConfigAdminBackup() {}

    /**
     * path is latest.zip on every return, success or failure, so on failure it may still hold an
     * earlier backup or not exist at all.
     */
    public record Result(boolean success, Path path) {}

    public static Result createVerified(
            AdminMutationOperation operation, String targetId, String baseRevision) {
        // This overload always labels the backup DIMENSIONS, whatever the operation.
        return createVerified(AdminSection.DIMENSIONS,
                AdminConfigBackupOperation.fromMutation(operation), targetId, baseRevision);
    }

    public static Result createVerified(AdminSection section,
                                        AdminMutationOperation operation,
                                        String targetId,
                                        String baseRevision) {
        return createVerified(section,
                AdminConfigBackupOperation.fromMutation(operation), targetId, baseRevision);
    }

    public static Result createVerified(AdminSection section,
                                        AdminConfigBackupOperation operation,
                                        String targetId,
                                        String baseRevision) {
        // A null section falls back to the DIMENSIONS label.
        return createVerified(section == null ? AdminSection.DIMENSIONS.name() : section.name(),
                operation, targetId, baseRevision);
    }

    public static Result createVerifiedCommon(String targetId, String baseRevision) {
        // COMMON and DIMENSION_RETIREMENT are plain labels rather than AdminSection values, so a
        // manifest's section line can carry values outside that enum.
        return createVerified("COMMON", AdminConfigBackupOperation.UPDATE,
                targetId, baseRevision);
    }

    public static Result createVerifiedDimensionRetirement(String targetId, String baseRevision) {
        return createVerified("DIMENSION_RETIREMENT",
                AdminConfigBackupOperation.DELETE, targetId, baseRevision);
    }

    private static Result createVerified(String sectionLabel, AdminConfigBackupOperation operation,
            String targetId, String baseRevision) {
        // Only one backup is kept: each successful call replaces latest.zip in this directory.
        Path backupDir = FMLPaths.GAMEDIR.get().resolve("WDL_backups").resolve("config_admin");
        Path latest = backupDir.resolve("latest.zip");
        Path partial = backupDir.resolve("latest.zip.partial");
        try {
            Files.createDirectories(backupDir);
            // Clears any partial file left by an earlier failed attempt before writing a new one.
            Files.deleteIfExists(partial);
            Path configDir = WdlConfigManager.getConfigDir();
            // Keeps insertion order so ZIP entries come out as common, dimensions, gates. A
            // missing file makes readAllBytes throw, which the catch below turns into a failed
            // Result.
            Map<String, byte[]> bytes = new LinkedHashMap<>();
            bytes.put("common.toml", Files.readAllBytes(configDir.resolve("common.toml")));
            bytes.put("dimensions.toml", Files.readAllBytes(configDir.resolve("dimensions.toml")));
            bytes.put("gates.toml", Files.readAllBytes(configDir.resolve("gates.toml")));
            // The revision is computed from the exact bytes that will be archived; an empty
            // Optional becomes "".
            String archivedRevision = WdlConfigRevision.computeFromBytes(
                    bytes.get("common.toml"), bytes.get("dimensions.toml"),
                    bytes.get("gates.toml")).orElse("");
            // A null baseRevision throws here and ends in the catch as a failure.
            if (!baseRevision.equals(archivedRevision)) {
                // The files no longer match baseRevision: do not publish the archive.
                return new Result(false, latest);
            }
            String manifest = buildManifest(sectionLabel, operation, targetId, baseRevision, bytes);
            // Closing the stream at the end of this block completes the ZIP before verifyArchive
            // opens it.
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(partial))) {
                for (Map.Entry<String, byte[]> entry : bytes.entrySet()) {
                    zip.putNextEntry(new ZipEntry(entry.getKey()));
                    zip.write(entry.getValue());
                    zip.closeEntry();
                }
                zip.putNextEntry(new ZipEntry(MANIFEST));
                zip.write(manifest.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            // Verification compares against the in-memory snapshot rather than the disk, so later
            // edits to the config files do not affect it.
            if (!verifyArchive(partial, baseRevision, bytes, manifest)) {
                Files.deleteIfExists(partial);
                return new Result(false, latest);
            }
            try {
                // An atomic replace means readers see either the old or the new latest.zip. The
                // fallback is a plain replace on file systems without atomic moves.
                Files.move(partial, latest, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                Files.move(partial, latest, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            return new Result(true, latest);
        } catch (Exception e) {
            // Any failure, including runtime exceptions, is logged and turned into a failed
            // Result; removing the partial file is best effort.
            SolveZo.LOGGER.error("WDL admin Config backup failed", e);
            try { Files.deleteIfExists(partial); } catch (IOException ignored) {}
            return new Result(false, latest);
        }
    }

    /**
     * Reads every non-directory entry into a map, then requires exactly the expected names,
     * byte-identical config files, the identical manifest, and a recomputed revision equal to
     * baseRevision.
     */
    private static boolean verifyArchive(Path archive, String baseRevision,
                                         Map<String, byte[]> expectedBytes,
                                         String expectedManifest) throws IOException {
        Map<String, byte[]> read = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                // Unknown names and repeated names fail at once, before their contents are read.
                if (!EXPECTED.contains(entry.getName()) || read.containsKey(entry.getName())) return false;
                try (InputStream input = zip.getInputStream(entry)) {
                    read.put(entry.getName(), input.readAllBytes());
                }
            }
        }
        if (!read.keySet().equals(EXPECTED)) return false;
        for (String name : ListNames.CONFIGS) {
            if (!MessageDigest.isEqual(expectedBytes.get(name), read.get(name))) return false;
        }
        if (!MessageDigest.isEqual(expectedManifest.getBytes(StandardCharsets.UTF_8), read.get(MANIFEST))) return false;
        // Recomputing from the archived bytes confirms that the archive itself reproduces
        // baseRevision.
        String revision = WdlConfigRevision.computeFromBytes(
                read.get("common.toml"), read.get("dimensions.toml"), read.get("gates.toml")).orElse("");
        return baseRevision.equals(revision);
    }

    /**
     * Builds newline-separated key=value lines. Since created_utc comes from Instant.now(), two
     * calls give different text, which is why verifyArchive compares against this one built string
     * rather than rebuilding it. A null targetId is written as "null".
     */
    private static String buildManifest(String sectionLabel, AdminConfigBackupOperation operation,
            String targetId,
            String baseRevision,
            Map<String, byte[]> bytes) throws java.security.NoSuchAlgorithmException {
        StringBuilder out = new StringBuilder();
        out.append("schema=1\n");
        out.append("wdl_version=").append("1.4.1-beta3").append('\n');
        out.append("created_utc=").append(Instant.now()).append('\n');
        out.append("section=").append(sectionLabel == null ? AdminSection.DIMENSIONS.name() : sectionLabel).append('\n');
        out.append("operation=").append(operation.name()).append('\n');
        out.append("target_id=").append(targetId).append('\n');
        out.append("base_revision=").append(baseRevision).append('\n');
        for (String name : ListNames.CONFIGS) {
            // A fresh digest for each file keeps each sha256 line independent of the others.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            out.append("sha256.").append(name).append('=')
                    .append(HexFormat.of().formatHex(digest.digest(bytes.get(name)))).append('\n');
        }
        return out.toString();
    }

    /**
     * Fixed file order shared by the manifest digests and the byte comparison in verifyArchive.
     */
    private static final class ListNames {
        private static final java.util.List<String> CONFIGS =
                java.util.List.of("common.toml", "dimensions.toml", "gates.toml");
    }
}
