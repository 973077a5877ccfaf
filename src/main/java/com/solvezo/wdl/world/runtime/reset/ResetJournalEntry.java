/*
 * Immutable record of one reset journal step, which moves a dimension from one generation to
 * another and from one physical location to another, at a given phase. It accepts schema version 1
 * or 2.
 */
package com.solvezo.wdl.world.runtime.reset;

public record ResetJournalEntry(
        int schemaVersion,
        String dimensionId,
        String operationId,
        long fromGeneration,
        long toGeneration,
        long fromPhysicalGeneration,
        long toPhysicalGeneration,
        String fromPhysicalLocation,
        String targetPhysicalLocation,
        RuntimeDimensionState.Phase phase,
        String quarantineName) {
    public static final int SCHEMA_VERSION = 2;

    public static final int LEGACY_SCHEMA_VERSION = 1;

    /**
     * Every text field is normalized from null to an empty string, so readers never see null text;
     * phase is left as given.
     */
    public ResetJournalEntry {
        dimensionId = dimensionId == null ? "" : dimensionId;
        operationId = operationId == null ? "" : operationId;
        fromPhysicalLocation = fromPhysicalLocation == null ? "" : fromPhysicalLocation;
        targetPhysicalLocation = targetPhysicalLocation == null ? "" : targetPhysicalLocation;
        quarantineName = quarantineName == null ? "" : quarantineName;
        // Any schema other than 1 or 2 fails construction, even after the normalization above has
        // run.
        if (schemaVersion != SCHEMA_VERSION && schemaVersion != LEGACY_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported reset journal schema");
        }
    }

    /**
     * Builds a version-1 entry: both physical generations are set to -1 and both physical
     * locations are left empty.
     */
    public ResetJournalEntry(String dimensionId, String operationId, long fromGeneration,
            long toGeneration, RuntimeDimensionState.Phase phase, String quarantineName) {
        this(LEGACY_SCHEMA_VERSION, dimensionId, operationId, fromGeneration, toGeneration,
                -1L, -1L, "", "", phase, quarantineName);
    }
}
