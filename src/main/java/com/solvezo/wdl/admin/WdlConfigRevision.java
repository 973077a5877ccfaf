package com.solvezo.wdl.admin;

import com.solvezo.wdl.config.WdlConfigManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

/** SHA-256 optimistic-concurrency revision for the complete authoritative Config trio. */
public final class WdlConfigRevision {

    /**
     * Prefixed to every digest, so a revision never equals a plain hash of the same bytes.
     * Changing it changes every revision.
     */
    private static final byte[] FORMAT_MARKER = "WDL-CONFIG-REVISION-V1".getBytes(StandardCharsets.UTF_8);

    /**
     * This is the hashing order; reordering it changes every revision.
     */
    private static final List<String> FILE_NAMES = List.of(
            "common.toml", "dimensions.toml", "gates.toml");

    private WdlConfigRevision() {}

    /** Computes the revision from the three authoritative files, or {@link Optional#empty()} on IO failure. */
    public static Optional<String> computeCurrent() {
        return compute(WdlConfigManager.getConfigDir());
    }

    /** Missing files remain part of the revision but do not throw. */
    static Optional<String> compute(Path configDir) {
        try {
            byte[] common = readOrMissing(configDir.resolve(FILE_NAMES.get(0)));
            byte[] dimensions = readOrMissing(configDir.resolve(FILE_NAMES.get(1)));
            byte[] gates = readOrMissing(configDir.resolve(FILE_NAMES.get(2)));
            return computeFromNullableBytes(common, dimensions, gates);
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Computes the revision from one byte snapshot; empty if any of the three is missing. */
    public static Optional<String> computeFromBytes(byte[] common, byte[] dimensions, byte[] gates) {
        // Unlike compute, a missing file here yields empty rather than a distinct revision.
        if (common == null || dimensions == null || gates == null) return Optional.empty();
        return computeFromNullableBytes(common, dimensions, gates);
    }

    private static Optional<String> computeFromNullableBytes(byte[] common, byte[] dimensions, byte[] gates) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(FORMAT_MARKER);
            updateFile(digest, FILE_NAMES.get(0), common);
            updateFile(digest, FILE_NAMES.get(1), dimensions);
            updateFile(digest, FILE_NAMES.get(2), gates);
            return Optional.of(HexFormat.of().formatHex(digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            return Optional.empty();
        }
    }

    private static void updateFile(MessageDigest digest, String fileName, byte[] bytes) {
        byte[] name = fileName.getBytes(StandardCharsets.UTF_8);
        // Each file is framed as a 4-byte name length, the name, an 8-byte content length and the
        // content, all big-endian, so bytes cannot shift between files without changing the hash.
        // For example, "common.toml" gets the prefix 00 00 00 0B.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(name.length).array());
        digest.update(name);
        if (bytes == null) {
            // A length of -1 marks a missing file, distinct from an empty file's length of 0.
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(-1L).array());
            return;
        }
        digest.update(ByteBuffer.allocate(Long.BYTES).putLong(bytes.length).array());
        digest.update(bytes);
    }

    /** Returns null when missing; the hash encodes a missing file distinctly from an empty one. */
    private static byte[] readOrMissing(Path path) throws IOException {
        // A file deleted between these two calls makes readAllBytes throw, and compute then
        // returns empty.
        return Files.exists(path) ? Files.readAllBytes(path) : null;
    }

    /** True iff the supplied string matches the exact format produced by {@link #computeCurrent()}. */
    public static boolean isValidRevision(String value) {
        // Requires 64 lowercase hex characters, the width of a SHA-256 hex digest; uppercase is
        // rejected.
        return value != null && value.matches("[0-9a-f]{64}");
    }
}
