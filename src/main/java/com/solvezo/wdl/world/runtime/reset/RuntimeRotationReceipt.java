/*
 * Immutable record of one dimension rotation, checked on construction so that every instance has
 * an identity, a supported schema, runtime and physical generations that both moved forward, and a
 * phase. withPhase builds a copy with a new phase through the same constructor, so the copy is
 * checked again.
 */
package com.solvezo.wdl.world.runtime.reset;

public record RuntimeRotationReceipt(
        int schemaVersion,
        String dimensionId,
        String operationId,
        long fromRuntimeGeneration,
        long toRuntimeGeneration,
        long fromPhysicalGeneration,
        long toPhysicalGeneration,
        String fromPhysicalLocation,
        String targetPhysicalLocation,
        Phase phase) {
    public static final int SCHEMA_VERSION = 2;
    // Older receipt schema, still accepted.
    public static final int LEGACY_SCHEMA_VERSION = 1;

    /**
     * Null strings become "" before validation, so a null id fails the blank-identity check
     * instead of throwing a NullPointerException.
     */
    public RuntimeRotationReceipt {
        dimensionId = dimensionId == null ? "" : dimensionId;
        operationId = operationId == null ? "" : operationId;
        fromPhysicalLocation = fromPhysicalLocation == null ? "" : fromPhysicalLocation;
        targetPhysicalLocation = targetPhysicalLocation == null ? "" : targetPhysicalLocation;
        if (schemaVersion != SCHEMA_VERSION && schemaVersion != LEGACY_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported rotation receipt schema");
        }
        if (dimensionId.isBlank() || operationId.isBlank()) {
            throw new IllegalArgumentException("missing rotation receipt identity");
        }
        if (fromRuntimeGeneration < 0L || toRuntimeGeneration < 0L
                || fromPhysicalGeneration < 0L || toPhysicalGeneration < 0L) {
            throw new IllegalArgumentException("negative rotation generation");
        }
        // Both generation pairs must strictly increase: 3 to 4 passes, while 3 to 3 or 4 to 3 is
        // rejected.
        if (toRuntimeGeneration <= fromRuntimeGeneration) {
            throw new IllegalArgumentException("runtime generation did not advance");
        }
        if (toPhysicalGeneration <= fromPhysicalGeneration) {
            throw new IllegalArgumentException("physical generation did not advance");
        }
        // The physical generation may lag the runtime generation but not pass it: runtime 5 to 7
        // with physical 2 to 7 passes, while physical 2 to 8 is rejected.
        if (toPhysicalGeneration > toRuntimeGeneration) {
            throw new IllegalArgumentException("physical generation exceeds runtime generation");
        }
        if (phase == null) throw new IllegalArgumentException("missing receipt phase");
    }

    /**
     * Every field except phase is carried over, and the constructor rejects a null next phase.
     */
    public RuntimeRotationReceipt withPhase(Phase next) {
        return new RuntimeRotationReceipt(schemaVersion, dimensionId, operationId,
                fromRuntimeGeneration, toRuntimeGeneration, fromPhysicalGeneration,
                toPhysicalGeneration, fromPhysicalLocation, targetPhysicalLocation, next);
    }

    public enum Phase {
        COMMIT_READY,
        COMMITTED
    }
}
