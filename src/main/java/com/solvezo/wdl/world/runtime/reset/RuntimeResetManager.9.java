package com.solvezo.wdl.world.runtime.reset;
import com.solvezo.wdl.saved.RuntimeLifecycleSavedData;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class RuntimeResetManager {
    /**
     * Shared across threads. Locations held here are always reported as claimed.
     */
    private static final ConcurrentHashMap<String, RotationOperation> ROTATIONS = new ConcurrentHashMap<>();

    private enum RotationStage {
        STAGING,
        MOUNT_QUEUED,
        MOUNTED_UNCOMMITTED,
        PROMOTED
    }
    private enum RotationReceiptAuthority { ACTIVE, HISTORICAL_BY_STATE, SUPERSEDED_BY_RESET }
    private static final class RotationOperation {
        private final String dimensionId;
        private final String operationId;
        private final long fromRuntimeGeneration;
        private final long toRuntimeGeneration;
        private final long fromPhysicalGeneration;
        private final long toPhysicalGeneration;
        private final ResourceLocation fromPhysicalLocation;
        private final ResourceLocation targetPhysicalLocation;
        /**
         * Volatile so a stage change is visible to other threads without locking.
         */
        private volatile RotationStage stage;
        private RotationOperation(
                String dimensionId,
                String operationId,
                long fromRuntimeGeneration,
                long toRuntimeGeneration,
                long fromPhysicalGeneration,
                long toPhysicalGeneration,
                ResourceLocation fromPhysicalLocation,
                ResourceLocation targetPhysicalLocation) {
            this.dimensionId = dimensionId;
            this.operationId = operationId;
            this.fromRuntimeGeneration = fromRuntimeGeneration;
            this.toRuntimeGeneration = toRuntimeGeneration;
            this.fromPhysicalGeneration = fromPhysicalGeneration;
            this.toPhysicalGeneration = toPhysicalGeneration;
            this.fromPhysicalLocation = fromPhysicalLocation;
            this.targetPhysicalLocation = targetPhysicalLocation;
            this.stage = RotationStage.STAGING;
        }
        /**
         * The target must use the timestamp layout and carry the same normalized logical id. The
         * physical generation always advances by exactly one.
         */
        static RotationOperation start(RuntimeDimensionState state, ResourceKey<Level> targetKey) {
            if (state == null || targetKey == null) throw new IllegalArgumentException("missing rotation allocation");
            var target = targetKey.m_135782_();
            var identity = RuntimeDimensionIdentity.parse(target).orElseThrow(() -> new IllegalArgumentException("invalid rotation target identity"));
            if (!identity.isTimestampLayout() || !identity.logicalId().equals(normalize(state.dimensionId())))
                throw new IllegalArgumentException("rotation target is not matching timestamp identity");
            return new RotationOperation(normalize(state.dimensionId()), state.operationId(),
                    state.runtimeGeneration(), state.toGeneration(), state.physicalGeneration(),
                    state.physicalGeneration() + 1L, state.physicalResourceLocation(), target);
        }
        /**
         * An operation applies only while the state is still at its recorded origin with the
         * resident restart deferred. Any changed field makes the operation stale.
         */
        boolean matches(RuntimeDimensionState state) {
            return state != null && dimensionId.equals(normalize(state.dimensionId()))
                    && operationId.equals(state.operationId()) && isResidentRestartDeferred(state)
                    && state.runtimeGeneration() == fromRuntimeGeneration
                    && state.toGeneration() == toRuntimeGeneration
                    && state.physicalGeneration() == fromPhysicalGeneration
                    && state.physicalLocation().equals(fromPhysicalLocation.toString());
        }
        ResourceKey<Level> fromPhysicalKey() { return RuntimeDimensionIdentity.physicalKey(fromPhysicalLocation); }
        ResourceKey<Level> targetPhysicalKey() { return RuntimeDimensionIdentity.physicalKey(targetPhysicalLocation); }
        RuntimeRotationReceipt receipt(RuntimeRotationReceipt.Phase phase) {
            return new RuntimeRotationReceipt(2, dimensionId, operationId,
                    fromRuntimeGeneration, toRuntimeGeneration, fromPhysicalGeneration,
                    toPhysicalGeneration, fromPhysicalLocation.toString(),
                    targetPhysicalLocation.toString(), phase);
        }
    }

    private record RotationReceiptDecision(RotationReceiptAuthority authority, String reason) {}

    /**
     * No REPLACE_EXISTING is passed, so an existing destination makes the move throw instead of
     * overwriting it.
     */
    private static void moveToQuarantineOnce(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            // Fall back to a plain move where atomic moves are not supported.
            Files.move(source, destination);
        }
        // Both move paths are checked the same way. The source must be gone and the destination
        // must be a directory, so moving a plain file also fails here.
        if (Files.exists(source) || !Files.isDirectory(destination))
            throw new IOException("quarantine move verification failed");
    }

    /**
     * Walks the whole cause chain. The message checks catch locked or busy files that are reported
     * as a plain FileSystemException, compared case-insensitively.
     */
    private static boolean isAccessDeniedStyle(Throwable throwable) {
        Throwable cursor = throwable;
        while (cursor != null) {
            if (cursor instanceof AccessDeniedException) return true;
            if (cursor instanceof FileSystemException filesystem) {
                String message = filesystem.getMessage();
                if (message != null) {
                    String lowered = message.toLowerCase(Locale.ROOT);
                    if (lowered.contains("access is denied")
                            || lowered.contains("access denied")
                            || lowered.contains("being used")
                            || lowered.contains("used by another process")
                            || lowered.contains("process cannot access")
                            || lowered.contains("file is in use")
                            || lowered.contains("resource busy")) return true;
                }
            }
            cursor = cursor.getCause();
        }
        return false;
    }

    /**
     * A null or missing tree is accepted. Files.walk does not follow links by default, so each
     * link is reported as itself, and any one of them rejects the whole tree.
     */
    private static void rejectSymlinksInTree(Path tree) throws IOException {
        if (tree == null || !Files.exists(tree)) return;
        try (Stream<Path> stream = Files.walk(tree)) {
            for (Path path : stream.toList()) {
                if (Files.isSymbolicLink(path))
                    throw new IOException("symbolic link found inside managed generation: " + path);
            }
        }
    }

    /**
     * Reverse path order lists children before their parents, for example "g/a/b", then "g/a",
     * then "g". Each directory is therefore empty when it is deleted.
     */
    private static void deleteTree(Path tree) throws IOException {
        if (!Files.exists(tree)) return;
        try (Stream<Path> stream = Files.walk(tree)) {
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList())
                Files.deleteIfExists(path);
        }
    }

    /**
     * Treats a location as in use when anything still refers to it: saved lifecycle states (only
     * while their authority is available), in-flight rotations, retired keys, live orphan keys,
     * then the rotation receipt for its logical id. A null server or location counts as claimed,
     * so unknown input never frees a location.
     */
    private static boolean isPhysicalLocationClaimed(MinecraftServer server, ResourceLocation location) {
        if (server == null || location == null) return true;
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (data.authorityAvailable()) {
            for (var state : data.all()) {
                if (location.toString().equals(state.physicalLocation())
                        || location.toString().equals(state.targetPhysicalLocation())) return true;
            }
        }
        for (RotationOperation operation : ROTATIONS.values()) {
            if (location.equals(operation.fromPhysicalLocation)
                    || location.equals(operation.targetPhysicalLocation)) return true;
        }
        for (var retired : ExternalDimensionLoader.getRetiredPhysicalKeys()) {
            if (location.equals(retired.m_135782_())) return true;
        }
        for (var liveOrphan : ExternalDimensionLoader.getLiveOrphanPhysicalKeys()) {
            if (location.equals(liveOrphan.m_135782_())) return true;
        }
        var parsed = RuntimeDimensionIdentity.parse(location).orElse(null);
        // A location that does not parse as a runtime identity, or whose id has no receipt, is
        // unclaimed once the checks above have passed.
        if (parsed == null) return false;
        String id = parsed.logicalId();
        RuntimeRotationReceipt receipt = RuntimeRotationReceiptFile.read(server, id);
        if (receipt == null) return false;
        RuntimeDimensionState state = data.authorityAvailable() ? data.state(id) : null;
        ResetJournalEntry journal = RuntimeResetJournalFile.read(server, id);
        try {
            RotationReceiptDecision decision =
                    classifyRotationReceiptAuthority(id, state, receipt, journal);
            // Only an ACTIVE receipt claims, and only for its from or target location. Historical
            // or superseded receipts release both.
            return decision.authority() == RotationReceiptAuthority.ACTIVE
                    && (location.toString().equals(receipt.fromPhysicalLocation())
                    || location.toString().equals(receipt.targetPhysicalLocation()));
        } catch (Throwable contradiction) {
            // A receipt that cannot be classified still counts as a claim.
            return true;
        }
    }

    /**
     * Null becomes "". The value is trimmed, lowercased and stripped of one prefix, for example "
     * SolveZo:Alpha " becomes "alpha". Id comparisons in start and matches depend on
     * this form.
     */
    private static String normalize(String raw) {
        if (raw == null) return "";
        String id = raw.trim().toLowerCase(Locale.ROOT);
        String prefix = "solvezo:";
        return id.startsWith(prefix) ? id.substring(prefix.length()) : id;
    }

    /**
     * A non-positive operand gives 0, and overflow clamps: 3 * 4 is 12, but (Long.MAX_VALUE / 2 +
     * 1) * 2 is Long.MAX_VALUE.
     */
    private static long saturatingMultiply(long left, long right) {
        if (left <= 0L || right <= 0L) return 0L;
        if (left > Long.MAX_VALUE / right) return Long.MAX_VALUE;
        return left * right;
    }

    /**
     * A non-positive right operand leaves left unchanged, so the sum never decreases.
     */
    private static long saturatingAdd(long left, long right) {
        if (right <= 0L) return left;
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Stays at Long.MAX_VALUE instead of wrapping to Long.MIN_VALUE.
     */
    private static long saturatingIncrement(long value) {
        return value == Long.MAX_VALUE ? Long.MAX_VALUE : value + 1L;
    }

    /**
     * Reports the deepest cause. A blank message falls back to the class name, and a null
     * throwable gives "unknown".
     */
    private static String rootMessage(Throwable throwable) {
        Throwable cursor = throwable;
        while (cursor != null && cursor.getCause() != null) cursor = cursor.getCause();
        if (cursor == null) return "unknown";
        String message = cursor.getMessage();
        return message == null || message.isBlank()
                ? cursor.getClass().getSimpleName() : message;
    }
}
