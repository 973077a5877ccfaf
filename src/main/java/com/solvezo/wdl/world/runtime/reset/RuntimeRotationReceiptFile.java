/*
 * Stores one rotation receipt per dimension as a key=value text file under the server's data
 * folder, and reads, deletes or conditionally deletes it. A write validates the entry, writes a
 * sibling temp file, forces it to disk and then moves it over the target, atomically where the
 * filesystem allows. A read parses every key with a default, checks that the stored dimension
 * matches the requested one and reruns the same validation; any failure is logged and becomes
 * null. deleteIfExact builds on read, so only a receipt equal to the caller's copy is removed.
 */
package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;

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

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Durable writer/reader/delete validator for rotation recovery receipts. */
public final class RuntimeRotationReceiptFile {
    private static final String DIR = "solvezo-rotation-receipt";
    private RuntimeRotationReceiptFile() {}

    public static void write(MinecraftServer server, RuntimeRotationReceipt entry) throws IOException {
        // Rejects an inconsistent entry before touching disk, so a bad receipt never replaces an
        // existing one.
        validate(entry);
        Path dir = receiptDir(server);
        Files.createDirectories(dir);
        Path target = receiptPath(server, entry.dimensionId());
        // The temp file sits beside the target so the later move stays inside one directory.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        // Each key must match a name that read looks up; phase is stored by enum name so valueOf
        // can restore it.
        String body = "schemaVersion=" + entry.schemaVersion() + "\n"
                + "dimensionId=" + entry.dimensionId() + "\n"
                + "operationId=" + entry.operationId() + "\n"
                + "fromRuntimeGeneration=" + entry.fromRuntimeGeneration() + "\n"
                + "toRuntimeGeneration=" + entry.toRuntimeGeneration() + "\n"
                + "fromPhysicalGeneration=" + entry.fromPhysicalGeneration() + "\n"
                + "toPhysicalGeneration=" + entry.toPhysicalGeneration() + "\n"
                + "fromPhysicalLocation=" + entry.fromPhysicalLocation() + "\n"
                + "targetPhysicalLocation=" + entry.targetPhysicalLocation() + "\n"
                + "phase=" + entry.phase().name() + "\n";
        Files.writeString(tmp, body, StandardCharsets.UTF_8);
        // Flushes the temp file's data and metadata before the rename, so the moved file already
        // holds its full contents.
        try (FileChannel channel = FileChannel.open(tmp, StandardOpenOption.WRITE)) { channel.force(true); }
        // Where an atomic move is unsupported, a plain replacing move is used instead.
        try { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException unsupported) { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING); }
    }

    public static RuntimeRotationReceipt read(MinecraftServer server, String dimensionId) {
        Path file = receiptPath(server, dimensionId);
        // An absent path, or one that is not a regular file, means there is no receipt.
        if (!Files.isRegularFile(file)) return null;
        try {
            Properties props = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(reader);
            }
            // Missing keys fall back to values that fail later: a missing phase gives valueOf(""),
            // which throws and is caught below, and missing generations give -1 and -1, which fail
            // the contiguity check.
            RuntimeRotationReceipt entry = new RuntimeRotationReceipt(
                    Integer.parseInt(props.getProperty("schemaVersion", "0")),
                    props.getProperty("dimensionId", ""),
                    props.getProperty("operationId", ""),
                    Long.parseLong(props.getProperty("fromRuntimeGeneration", "-1")),
                    Long.parseLong(props.getProperty("toRuntimeGeneration", "-1")),
                    Long.parseLong(props.getProperty("fromPhysicalGeneration", "-1")),
                    Long.parseLong(props.getProperty("toPhysicalGeneration", "-1")),
                    props.getProperty("fromPhysicalLocation", ""),
                    props.getProperty("targetPhysicalLocation", ""),
                    RuntimeRotationReceipt.Phase.valueOf(props.getProperty("phase", "")));
            // receiptPath maps several ids to one file, e.g. "a:b" and "a_b" both use
            // "a_b.receipt", so this rejects a receipt that belongs to another id.
            if (!entry.dimensionId().equalsIgnoreCase(dimensionId)) throw new IOException("receipt identity mismatch");
            validate(entry);
            return entry;
        } catch (Throwable malformed) {
            SolveZo.LOGGER.error("WDL ROTATION RECOVERY dimension={} reason=receipt_malformed path={}",
                    dimensionId, file, malformed);
            return null;
        }
    }

    public static void delete(MinecraftServer server, String dimensionId) throws IOException {
        // Removes the file unconditionally; a missing file is not an error.
        Files.deleteIfExists(receiptPath(server, dimensionId));
    }

    /** Deletes the receipt only if the stored one equals {@code expected}; a missing receipt counts as deleted. */
    public static boolean deleteIfExact(MinecraftServer server, RuntimeRotationReceipt expected) throws IOException {
        if (server == null || expected == null) return false;
        Path path = receiptPath(server, expected.dimensionId());
        RuntimeRotationReceipt current = read(server, expected.dimensionId());
        // A null read with the file still present means it is malformed, so it is kept and false
        // is returned; an absent file counts as deleted.
        if (current == null) return !Files.exists(path);
        // Relies on RuntimeRotationReceipt.equals; any differing field keeps the stored receipt.
        if (!current.equals(expected)) return false;
        // Returns false if the file disappeared between the read and this delete.
        return Files.deleteIfExists(path);
    }

    public static Path receiptPath(MinecraftServer server, String dimensionId) {
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "minecraft:overworld" becomes "minecraft_overworld.receipt".
        String safe = dimensionId.replaceAll("[^a-zA-Z0-9._-]", "_");
        return receiptDir(server).resolve(safe + ".receipt");
    }

    private static void validate(RuntimeRotationReceipt entry) throws IOException {
        ResourceLocation from = ResourceLocation.m_135820_(entry.fromPhysicalLocation());
        ResourceLocation to = ResourceLocation.m_135820_(entry.targetPhysicalLocation());
        // A null from either conversion rejects the receipt.
        if (from == null || to == null) throw new IOException("invalid rotation ResourceLocation");
        RuntimeDimensionIdentity.Parsed fromParsed = RuntimeDimensionIdentity.parse(from).orElseThrow(() -> new IOException("invalid from physical identity"));
        RuntimeDimensionIdentity.Parsed toParsed = RuntimeDimensionIdentity.parse(to).orElseThrow(() -> new IOException("invalid target physical identity"));
        // Both logical ids must equal dimensionId exactly, which is case-sensitive, unlike the
        // check in read.
        if (!fromParsed.logicalId().equals(entry.dimensionId()) || !toParsed.logicalId().equals(entry.dimensionId())) {
            throw new IOException("rotation logical identity mismatch");
        }
        // Only the legacy alpha layout carries a generation in its identity, and that generation
        // must equal the recorded one.
        if (fromParsed.isLegacyAlphaLayout() && fromParsed.physicalGeneration() != entry.fromPhysicalGeneration()) {
            throw new IOException("rotation legacy source physical generation mismatch");
        }
        if (toParsed.isLegacyAlphaLayout() && toParsed.physicalGeneration() != entry.toPhysicalGeneration()) {
            throw new IOException("rotation legacy target physical generation mismatch");
        }
        // From schemaVersion 2 on, the target must use the timestamp layout; versions 0 and 1 skip
        // this check.
        if (entry.schemaVersion() >= 2 && !toParsed.isTimestampLayout()) throw new IOException("Round45 rotation target is not timestamp layout");
        if (from.equals(to)) throw new IOException("rotation target equals source physical identity");
        // Each generation pair must advance by exactly one: from 4 to 5 passes, while 4 to 6 or 4
        // to 4 fails.
        if (entry.toPhysicalGeneration() != entry.fromPhysicalGeneration() + 1L) throw new IOException("rotation physical generation is not contiguous");
        if (entry.toRuntimeGeneration() != entry.fromRuntimeGeneration() + 1L) throw new IOException("rotation runtime generation is not contiguous");
    }

    private static Path receiptDir(MinecraftServer server) {
        // The base path is made absolute and normalized before the data subfolder and the receipt
        // folder are appended.
        return server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize()
                .resolve("data").resolve(DIR);
    }
}
