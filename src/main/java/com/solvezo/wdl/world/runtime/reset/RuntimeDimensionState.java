/*
 * Holds the persisted reset state of one runtime dimension as a record. It tracks how often the
 * dimension has been reset (runtime and physical generations), which physical location backs it,
 * and which reset phase it is in. Every transition method builds a new record through copy, so
 * each change passes back through the canonical constructor. That constructor turns null strings
 * into empty ones, enforces 0 <= physicalGeneration <= runtimeGeneration, and checks that every
 * non-blank location maps to the same logical dimension. committed needs a target from
 * withTargetPhysicalLocation and a toGeneration that armReset raised above the physical
 * generation. save and load convert the record to and from a CompoundTag.
 */
package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record RuntimeDimensionState(
        String dimensionId,
        boolean used,
        long runtimeGeneration,
        long physicalGeneration,
        Phase phase,
        long graceDeadlineGameTime,
        int graceDelaySeconds,
        String operationId,
        long fromGeneration,
        long toGeneration,
        String lastReason,
        String quarantineName,
        String physicalLocation,
        String targetPhysicalLocation,
        String cleanupPhysicalLocation) {
    /**
     * Lifecycle phases of a reset; the two predicates group them for callers that gate joining or
     * destructive work.
     */
    public enum Phase {
        IDLE,
        GRACE,
        RESET_PENDING,
        UNLOAD_REQUESTED,
        QUARANTINED,
        RESTAGING,
        COMMIT_READY,
        CLEANUP_PENDING,
        FAILED_BLOCKED;

        /**
         * True for every phase except IDLE, GRACE and CLEANUP_PENDING, so a dimension stays
         * admissible while its grace timer runs and while old data is being cleaned up.
         */
        public boolean blocksAdmission() {
            return this == RESET_PENDING || this == UNLOAD_REQUESTED || this == QUARANTINED
                    || this == RESTAGING || this == COMMIT_READY || this == FAILED_BLOCKED;
        }

        /**
         * True for every phase except IDLE, GRACE and RESET_PENDING, i.e. once an unload has been
         * requested the state counts as destructive until it returns to IDLE.
         */
        public boolean destructiveOrRecovery() {
            return this == UNLOAD_REQUESTED || this == QUARANTINED || this == RESTAGING
                    || this == COMMIT_READY || this == CLEANUP_PENDING || this == FAILED_BLOCKED;
        }
    }

    /**
     * Convenience form for callers without location data: the current location is derived from the
     * legacy scheme for dimensionId and physicalGeneration, and target and cleanup stay empty.
     */
    public RuntimeDimensionState(
            String dimensionId,
            boolean used,
            long runtimeGeneration,
            long physicalGeneration,
            Phase phase,
            long graceDeadlineGameTime,
            int graceDelaySeconds,
            String operationId,
            long fromGeneration,
            long toGeneration,
            String lastReason,
            String quarantineName) {
        this(
                dimensionId,
                used,
                runtimeGeneration,
                physicalGeneration,
                phase,
                graceDeadlineGameTime,
                graceDelaySeconds,
                operationId,
                fromGeneration,
                toGeneration,
                lastReason,
                quarantineName,
                RuntimeDimensionIdentity.legacyPhysicalLocation(dimensionId, physicalGeneration).toString(),
                "",
                "");
    }

    /**
     * Same as the full form with no cleanup location pending.
     */
    public RuntimeDimensionState(
            String dimensionId,
            boolean used,
            long runtimeGeneration,
            long physicalGeneration,
            Phase phase,
            long graceDeadlineGameTime,
            int graceDelaySeconds,
            String operationId,
            long fromGeneration,
            long toGeneration,
            String lastReason,
            String quarantineName,
            String physicalLocation,
            String targetPhysicalLocation) {
        this(
                dimensionId,
                used,
                runtimeGeneration,
                physicalGeneration,
                phase,
                graceDeadlineGameTime,
                graceDelaySeconds,
                operationId,
                fromGeneration,
                toGeneration,
                lastReason,
                quarantineName,
                physicalLocation,
                targetPhysicalLocation,
                "");
    }

    public RuntimeDimensionState(
            String dimensionId,
            boolean used,
            long runtimeGeneration,
            long physicalGeneration,
            Phase phase,
            long graceDeadlineGameTime,
            int graceDelaySeconds,
            String operationId,
            long fromGeneration,
            long toGeneration,
            String lastReason,
            String quarantineName,
            String physicalLocation,
            String targetPhysicalLocation,
            String cleanupPhysicalLocation) {
        // Nulls are normalised first so the later isBlank and equals checks, and save, never see
        // null.
        operationId = operationId == null ? "" : operationId;
        lastReason = lastReason == null ? "" : lastReason;
        quarantineName = quarantineName == null ? "" : quarantineName;
        physicalLocation = physicalLocation == null ? "" : physicalLocation;
        targetPhysicalLocation = targetPhysicalLocation == null ? "" : targetPhysicalLocation;
        cleanupPhysicalLocation = cleanupPhysicalLocation == null ? "" : cleanupPhysicalLocation;

        if (dimensionId == null || dimensionId.isBlank()) {
            throw new IllegalArgumentException("missing dimensionId");
        }
        if (runtimeGeneration < 0L) {
            throw new IllegalArgumentException("negative runtimeGeneration");
        }
        if (physicalGeneration < 0L) {
            throw new IllegalArgumentException("negative physicalGeneration");
        }
        // Physical generation only advances at commit or rotation, so it may lag the runtime
        // generation but never lead it.
        if (physicalGeneration > runtimeGeneration) {
            throw new IllegalArgumentException("physicalGeneration exceeds runtimeGeneration");
        }

        // The current location is always validated, so an empty one is rejected; target and
        // cleanup are only checked when present.
        validatePhysicalLocation(dimensionId, physicalLocation, "physicalLocation");
        if (!targetPhysicalLocation.isBlank()) {
            validatePhysicalLocation(dimensionId, targetPhysicalLocation, "targetPhysicalLocation");
            // A target equal to the current location would make commit swap a location with
            // itself.
            if (targetPhysicalLocation.equals(physicalLocation)) {
                throw new IllegalArgumentException("target equals current physical location");
            }
        }
        if (!cleanupPhysicalLocation.isBlank()) {
            validatePhysicalLocation(dimensionId, cleanupPhysicalLocation, "cleanupPhysicalLocation");
            // Cleanup must point at old data, never at the location now in use, or cleanup would
            // remove live data.
            if (cleanupPhysicalLocation.equals(physicalLocation)) {
                throw new IllegalArgumentException("cleanup equals current physical location");
            }
        }

        this.dimensionId = dimensionId;
        this.used = used;
        this.runtimeGeneration = runtimeGeneration;
        this.physicalGeneration = physicalGeneration;
        this.phase = phase;
        this.graceDeadlineGameTime = graceDeadlineGameTime;
        this.graceDelaySeconds = graceDelaySeconds;
        this.operationId = operationId;
        this.fromGeneration = fromGeneration;
        this.toGeneration = toGeneration;
        this.lastReason = lastReason;
        this.quarantineName = quarantineName;
        this.physicalLocation = physicalLocation;
        this.targetPhysicalLocation = targetPhysicalLocation;
        this.cleanupPhysicalLocation = cleanupPhysicalLocation;
    }

    /**
     * Pristine state: unused, generation 0, idle, no grace deadline (-1), a 30 second default
     * delay and the legacy location for generation 0.
     */
    public static RuntimeDimensionState initial(String id) {
        return new RuntimeDimensionState(
                id, false, 0L, 0L, Phase.IDLE, -1L, 30, "", 0L, 0L, "", "",
                RuntimeDimensionIdentity.legacyPhysicalLocation(id, 0L).toString(), "", "");
    }

    /**
     * Target and cleanup accessors return null when blank, so callers must handle the no-target
     * and no-cleanup cases.
     */
    public ResourceLocation physicalResourceLocation() {
        return parseRequired(physicalLocation);
    }

    public ResourceLocation targetPhysicalResourceLocation() {
        return targetPhysicalLocation.isBlank() ? null : parseRequired(targetPhysicalLocation);
    }

    public ResourceLocation cleanupPhysicalResourceLocation() {
        return cleanupPhysicalLocation.isBlank() ? null : parseRequired(cleanupPhysicalLocation);
    }

    /**
     * Returns the same instance when already used, so callers can compare by identity to see if
     * anything changed.
     */
    public RuntimeDimensionState markUsed() {
        return used ? this : copy(true, runtimeGeneration, physicalGeneration, phase,
                graceDeadlineGameTime, graceDelaySeconds, operationId, fromGeneration, toGeneration,
                lastReason, quarantineName, physicalLocation, targetPhysicalLocation,
                cleanupPhysicalLocation);
    }

    /**
     * Entering grace marks the dimension used and clears any operation, quarantine name, target
     * and cleanup; fromGeneration and toGeneration both equal the current runtime generation.
     */
    public RuntimeDimensionState startGrace(long deadlineGameTime, int delaySeconds) {
        return copy(true, runtimeGeneration, physicalGeneration, Phase.GRACE,
                deadlineGameTime, delaySeconds, "", runtimeGeneration, runtimeGeneration,
                "", "", physicalLocation, "", "");
    }

    /**
     * Returns to IDLE with the deadline cleared to -1, keeping the configured delay and recording
     * why the grace was cancelled.
     */
    public RuntimeDimensionState cancelGrace(String reason) {
        return copy(used, runtimeGeneration, physicalGeneration, Phase.IDLE, -1L,
                graceDelaySeconds, "", runtimeGeneration, runtimeGeneration, reason,
                "", physicalLocation, "", "");
    }

    /**
     * Arms a reset under a fresh random operation id. The runtime generation is not advanced here:
     * with runtimeGeneration 3 the result has fromGeneration 3 and toGeneration 4, and
     * runtimeGeneration becomes 4 only in committed or rotated. The quarantine name is derived
     * from the same operation id.
     */
    public RuntimeDimensionState armReset() {
        String op = UUID.randomUUID().toString();
        return copy(true, runtimeGeneration, physicalGeneration, Phase.RESET_PENDING, -1L,
                graceDelaySeconds, op, runtimeGeneration,
                saturatingIncrement(runtimeGeneration), "",
                quarantineFileName(dimensionId, op), physicalLocation, "", "");
    }

    public RuntimeDimensionState withInitialPhysicalLocation(ResourceLocation initialPhysicalLocation) {
        if (initialPhysicalLocation == null) {
            throw new IllegalArgumentException("missing initial physical location");
        }
        // Any sign of activity, such as use, a nonzero generation, a phase other than IDLE, an
        // operation or a pending target or cleanup, means the location is no longer pristine and
        // cannot be replaced.
        if (used || runtimeGeneration != 0L || physicalGeneration != 0L
                || phase != Phase.IDLE || !operationId.isBlank()
                || !targetPhysicalLocation.isBlank() || !cleanupPhysicalLocation.isBlank()) {
            throw new IllegalStateException("initial physical identity may only be assigned to pristine state");
        }
        // lastReason is kept; every other field is reset to its pristine value around the new
        // location.
        return copy(false, 0L, 0L, Phase.IDLE, -1L, graceDelaySeconds, "", 0L, 0L,
                lastReason, "", initialPhysicalLocation.toString(), "", "");
    }

    /**
     * Only the target changes; the constructor still rejects a target for another logical
     * dimension or one equal to the current location.
     */
    public RuntimeDimensionState withTargetPhysicalLocation(ResourceLocation target) {
        if (target == null) {
            throw new IllegalArgumentException("missing target physical location");
        }
        return copy(used, runtimeGeneration, physicalGeneration, phase, graceDeadlineGameTime,
                graceDelaySeconds, operationId, fromGeneration, toGeneration, lastReason,
                quarantineName, physicalLocation, target.toString(), cleanupPhysicalLocation);
    }

    /**
     * A null reason becomes empty; all other fields, including target and cleanup, carry over
     * unchanged.
     */
    public RuntimeDimensionState withPhase(Phase next, String reason) {
        return copy(used, runtimeGeneration, physicalGeneration, next, graceDeadlineGameTime,
                graceDelaySeconds, operationId, fromGeneration, toGeneration,
                reason == null ? "" : reason, quarantineName, physicalLocation,
                targetPhysicalLocation, cleanupPhysicalLocation);
    }

    /**
     * Commits a staged reset by swapping locations: the target becomes current, the old current
     * becomes the cleanup location, and the phase moves to CLEANUP_PENDING with runtimeGeneration
     * set to toGeneration.
     */
    public RuntimeDimensionState committed() {
        if (targetPhysicalLocation.isBlank()) {
            throw new IllegalStateException("reset commit missing target physical location");
        }
        long committedPhysicalGeneration = saturatingIncrement(physicalGeneration);
        // With physicalGeneration 2 and toGeneration 4 the new value 3 passes. At Long.MAX_VALUE
        // the saturating increment does not grow and is refused, and with physicalGeneration 4 and
        // toGeneration 4 the value 5 would exceed the runtime generation and is refused.
        if (committedPhysicalGeneration <= physicalGeneration
                || committedPhysicalGeneration > toGeneration) {
            throw new IllegalStateException("offline reset physical generation cannot advance safely");
        }
        // used is cleared so the fresh location starts unused; operationId and quarantineName stay
        // for the cleanup step.
        return copy(false, toGeneration, committedPhysicalGeneration, Phase.CLEANUP_PENDING,
                -1L, graceDelaySeconds, operationId, fromGeneration, toGeneration, "",
                quarantineName, targetPhysicalLocation, "", physicalLocation);
    }

    /**
     * Moves straight to a new physical location and generation and ends in IDLE with no cleanup
     * location, unlike committed. It requires toGeneration above runtimeGeneration, which armReset
     * provides; from runtimeGeneration 3 and toGeneration 4, a physical generation of 4 passes but
     * 5 does not.
     */
    public RuntimeDimensionState rotated(long toPhysicalGeneration, ResourceLocation toPhysicalLocation, String reason) {
        if (toGeneration <= runtimeGeneration) {
            throw new IllegalStateException("rotation runtime generation did not advance");
        }
        if (toPhysicalGeneration <= physicalGeneration) {
            throw new IllegalStateException("rotation physical generation did not advance");
        }
        if (toPhysicalGeneration > toGeneration) {
            throw new IllegalStateException("rotation physical generation exceeds runtime generation");
        }
        if (toPhysicalLocation == null) {
            throw new IllegalArgumentException("missing rotation physical location");
        }
        return copy(false, toGeneration, toPhysicalGeneration, Phase.IDLE, -1L, graceDelaySeconds, "",
                toGeneration, toGeneration, reason == null ? "" : reason, "",
                toPhysicalLocation.toString(), "", "");
    }

    /**
     * Ends the cleanup phase: the cleanup location and operation data are dropped, and from/to
     * generations collapse to the current runtime generation.
     */
    public RuntimeDimensionState finishCleanup() {
        return copy(used, runtimeGeneration, physicalGeneration, Phase.IDLE, -1L, graceDelaySeconds,
                "", runtimeGeneration, runtimeGeneration, "", "", physicalLocation, "", "");
    }

    /**
     * Failure keeps target, cleanup and operation data so the blocked state still records what was
     * in progress.
     */
    public RuntimeDimensionState fail(String reason) {
        return withPhase(Phase.FAILED_BLOCKED, reason);
    }

    /**
     * Target and cleanup keys are written only when non-blank, so load reads their absence as
     * empty.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("dimensionId", dimensionId);
        tag.m_128379_("used", used);
        tag.m_128356_("runtimeGeneration", runtimeGeneration);
        tag.m_128356_("physicalGeneration", physicalGeneration);
        tag.m_128359_("physicalLocation", physicalLocation);
        if (!targetPhysicalLocation.isBlank()) {
            tag.m_128359_("targetPhysicalLocation", targetPhysicalLocation);
        }
        if (!cleanupPhysicalLocation.isBlank()) {
            tag.m_128359_("cleanupPhysicalLocation", cleanupPhysicalLocation);
        }
        tag.m_128359_("phase", phase.name());
        tag.m_128356_("graceDeadlineGameTime", graceDeadlineGameTime);
        tag.m_128405_("graceDelaySeconds", graceDelaySeconds);
        tag.m_128359_("operationId", operationId);
        tag.m_128356_("fromGeneration", fromGeneration);
        tag.m_128356_("toGeneration", toGeneration);
        tag.m_128359_("lastReason", lastReason);
        tag.m_128359_("quarantineName", quarantineName);
        return tag;
    }

    /**
     * Rebuilds a record through the full constructor, so a tag that breaks any invariant fails
     * here instead of producing a bad state. An unknown phase name makes Phase.valueOf throw
     * IllegalArgumentException.
     */
    public static RuntimeDimensionState load(CompoundTag tag) {
        String id = tag.m_128461_("dimensionId");
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("missing dimensionId");
        }
        Phase phase = Phase.valueOf(tag.m_128461_("phase"));
        // Negative runtime, from and to generations and grace delays are clamped to zero, but a
        // bad physical generation is rejected below instead.
        long runtime = Math.max(0L, tag.m_128454_("runtimeGeneration"));
        // When this check fails, the physical generation defaults to 0, which always satisfies the
        // bound check.
        long physical = tag.m_128425_("physicalGeneration", 4)
                ? tag.m_128454_("physicalGeneration") : 0L;
        if (physical < 0L || physical > runtime) {
            throw new IllegalArgumentException(
                    "invalid physicalGeneration=" + physical + " runtimeGeneration=" + runtime);
        }
        // When no stored physical location is found, the legacy location is derived from id and
        // the physical generation just read.
        String exactPhysical = tag.m_128425_("physicalLocation", 8)
                ? tag.m_128461_("physicalLocation")
                : RuntimeDimensionIdentity.legacyPhysicalLocation(id, physical).toString();
        String targetPhysical = tag.m_128425_("targetPhysicalLocation", 8)
                ? tag.m_128461_("targetPhysicalLocation") : "";
        String cleanupPhysical = tag.m_128425_("cleanupPhysicalLocation", 8)
                ? tag.m_128461_("cleanupPhysicalLocation") : "";
        return new RuntimeDimensionState(id, tag.m_128471_("used"), runtime, physical,
                phase, tag.m_128454_("graceDeadlineGameTime"),
                Math.max(0, tag.m_128451_("graceDelaySeconds")), tag.m_128461_("operationId"),
                Math.max(0L, tag.m_128454_("fromGeneration")),
                Math.max(0L, tag.m_128454_("toGeneration")), tag.m_128461_("lastReason"),
                tag.m_128461_("quarantineName"), exactPhysical, targetPhysical, cleanupPhysical);
    }

    /**
     * Single funnel for transitions: dimensionId never changes and every new value passes the
     * canonical constructor's validation.
     */
    private RuntimeDimensionState copy(boolean nextUsed, long nextRuntimeGeneration, long nextPhysicalGeneration,
            Phase nextPhase, long nextGraceDeadline, int nextGraceDelaySeconds,
            String nextOperationId, long nextFromGeneration, long nextToGeneration,
            String nextLastReason, String nextQuarantineName, String nextPhysicalLocation,
            String nextTargetPhysicalLocation, String nextCleanupPhysicalLocation) {
        return new RuntimeDimensionState(dimensionId, nextUsed, nextRuntimeGeneration,
                nextPhysicalGeneration, nextPhase, nextGraceDeadline,
                nextGraceDelaySeconds, nextOperationId, nextFromGeneration,
                nextToGeneration, nextLastReason, nextQuarantineName, nextPhysicalLocation,
                nextTargetPhysicalLocation, nextCleanupPhysicalLocation);
    }

    /**
     * A location is accepted only if RuntimeDimensionIdentity can parse it and its canonical
     * logical location equals the one for dimensionId, tying every physical location to its own
     * dimension.
     */
    private static void validatePhysicalLocation(String dimensionId, String raw, String field) {
        ResourceLocation location = ResourceLocation.m_135820_(raw);
        RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(location)
                .orElseThrow(() -> new IllegalArgumentException("invalid " + field + "=" + raw));
        if (!parsed.canonicalLocation().equals(RuntimeDimensionIdentity.canonicalLocation(dimensionId))) {
            throw new IllegalArgumentException(field + " logical identity mismatch");
        }
    }

    /**
     * Used by the accessors on already-validated strings; a null result is reported as corrupt
     * persisted state.
     */
    private static ResourceLocation parseRequired(String raw) {
        ResourceLocation location = ResourceLocation.m_135820_(raw);
        if (location == null) {
            throw new IllegalStateException("invalid persisted physical location=" + raw);
        }
        return location;
    }

    /**
     * Stops at Long.MAX_VALUE instead of wrapping to a negative value, which the constructor would
     * reject; 5 becomes 6.
     */
    private static long saturatingIncrement(long value) {
        return value == Long.MAX_VALUE ? Long.MAX_VALUE : value + 1L;
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes an underscore,
     * so an id like "wdl:my world" yields ".wdl_my_world.wdl-reset-old-" followed by the operation
     * id.
     */
    private static String quarantineFileName(String id, String operationId) {
        String safeId = id.replaceAll("[^a-zA-Z0-9._-]", "_");
        return "." + safeId + ".wdl-reset-old-" + operationId;
    }
}
