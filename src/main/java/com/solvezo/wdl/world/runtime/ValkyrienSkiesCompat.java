/*
 * Connects the world runtime to the Valkyrien Skies (VS) mod entirely through reflection. It
 * decides whether a dimension may be removed while VS is loaded, and it carries out that removal.
 * One path, prepareUnloadLease then commitRemoveDimension then closing the lease, pauses the
 * Physics thread, calls removeDimension, drains Physics in short pulses and detaches the server's
 * tracking fields. A second path, prepareStageCorrectRemoval then commitStageCorrectRemove,
 * removes without pausing and is allowed at most once per process. The inspectHeadReconciliation,
 * inspectNaturalRemovalAcknowledgement and tryFinalizeRemountCleanup methods then poll VS state
 * using the dimension id and old ground body id those paths captured. Process-wide static flags
 * record disabled dimensions, the single committed removal and degraded Physics; clearRuntimeState
 * resets them.
 */
package com.solvezo.wdl.world.runtime;

import com.solvezo.wdl.SolveZo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModList;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ValkyrienSkiesCompat {
    // Mod id used for every ModList lookup; each public entry point checks isLoaded against it
    // before touching any VS class reflectively.
    private static final String MOD_ID = "valkyrienskies";
    // Name of the set of VS dimension ids kept on the server object; findField resolves it by
    // exact name first, then by a unique name suffix.
    private static final String FIELD_LOADED_LEVELS = "loadedLevels";
    // Name of the server-side map from VS dimension id to level object; resolved the same way as
    // the loaded-levels field.
    private static final String FIELD_DIMENSION_TO_LEVEL = "dimensionToLevelMap";
    // Fully qualified type name compared against the declared field types on the pipeline; the
    // single non-null field of this type supplies the Map-returning methods b and h that the
    // inspections read.
    private static final String PHYSICS_STAGE_CLASS = "org.valkyrienskies.core.impl.shadow.FN";
    // Upper bound for each waitForPausedThread call after a pause request; with its 2 ms polling
    // this allows roughly 125 state checks.
    private static final long PAUSE_TIMEOUT_MILLIS = 250L;
    // Shared bound: the drain loop allows at most 3 pulses, and ensureCommitQuiescence allows 3 -
    // 1 = 2 pause re-requests per phase.
    private static final int MAX_POST_REMOVE_DRAIN_PULSES = 3;
    // Length of one post-remove drain pulse, during which Physics is allowed to run before it is
    // paused again.
    private static final long POST_REMOVE_DRAIN_PULSE_MILLIS = 50L;
    // Total deadline for the whole drain, covering pulses and re-pause waits; three full pulses
    // use 150 ms, which leaves about 100 ms for re-pausing.
    private static final long POST_REMOVE_DRAIN_TOTAL_MILLIS = 250L;
    // No VS version is currently verified for dynamic removal, so every installed version
    // keeps WDL worlds resident.
    private static final Set<String> VERIFIED_SAFE_DYNAMIC_REMOVAL_VERSIONS = Set.of();
    // Compared with startsWith, so any version string beginning with these characters enables the
    // stage-correct path; other versions never use it.
    private static final String STAGE_CORRECT_EXPERIMENT_VERSION_PREFIX = "2.4.11";
    // Per-field budget of visited container entries in the forensic scan, shared across every
    // nesting level through an int[1] counter.
    private static final int FORENSIC_MAX_CONTAINER_ENTRIES = 2048;
    // Starting depth for the forensic walk: a field's container, its entries, and one further
    // container level are traversed.
    private static final int FORENSIC_MAX_RECURSION_DEPTH = 2;
    // Normalized (trimmed, lower-case) logical ids for which stage-correct removal was switched
    // off; a concurrent set, so it can be read and written from any thread.
    private static final Set<String> STAGE_CORRECT_DISABLED_DIMENSIONS = ConcurrentHashMap.newKeySet();
    // Set by the compareAndSet in commitStageCorrectRemove; while it is true,
    // supportsStageCorrectResetRemoval returns false for every id until clearRuntimeState runs.
    private static final AtomicBoolean NATURAL_ACK_DIAGNOSTIC_COMMITTED = new AtomicBoolean(false);
    // Process-wide flag set by markPhysicsCompatibilityDegraded; like the commit flag, it blocks
    // stage-correct removal for all ids.
    private static final AtomicBoolean PHYSICS_COMPATIBILITY_DEGRADED = new AtomicBoolean(false);
    // Logical id recorded by the single stage-correct commit; volatile so readers on other threads
    // see the latest write.
    private static volatile String NATURAL_ACK_DIAGNOSTIC_DIMENSION = "";
    // Latest reason passed to markPhysicsCompatibilityDegraded; it is overwritten on each call
    // even after the flag is already set.
    private static volatile String PHYSICS_DEGRADED_REASON = "";

    // Holds only static members, so no instances are created.
    private ValkyrienSkiesCompat() {
    }

    // Queries Forge's ModList on every call rather than caching the answer.
    public static boolean isLoaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    // Removal is allowed when VS is absent or when the exact version string is listed; otherwise
    // WDL worlds stay resident.
    public static DynamicRemovalDecision dynamicRemovalDecision() {
        if (!isLoaded()) {
            return new DynamicRemovalDecision(DynamicRemovalPolicy.ALLOW, "not-installed", "Valkyrien Skies is not installed");
        }
        // The exact string from installedVersion is matched, including the "unknown" fallback,
        // which can only match if it is listed.
        String version = installedVersion();
        if (VERIFIED_SAFE_DYNAMIC_REMOVAL_VERSIONS.contains(version)) {
            return new DynamicRemovalDecision(DynamicRemovalPolicy.ALLOW, version, "version is explicitly verified for dynamic WDL removal");
        }
        return new DynamicRemovalDecision(
                DynamicRemovalPolicy.SUPPRESS_RESIDENT,
                version,
                "VS dynamic Dimension removal is unverified; WDL worlds remain resident until server shutdown"
        );
    }

    // Shortcut used by usesResidentResetFallback; it recomputes the decision, and so re-reads the
    // installed version, on each call.
    public static boolean suppressesDynamicRemoval() {
        return dynamicRemovalDecision().suppressesRemoval();
    }

    // Returns the mod container's version text, "not-installed" when VS is absent, or "unknown"
    // when the version is blank or cannot be read.
    public static String installedVersion() {
        if (!isLoaded()) {
            return "not-installed";
        }
        try {
            // The Optional chain turns a missing container or a blank version into "unknown".
            return ModList.get().getModContainerById(MOD_ID)
                    .map(container -> container.getModInfo().getVersion().toString())
                    .filter(version -> !version.isBlank())
                    .orElse("unknown");
        } catch (Throwable ignored) {
            // Any failure while reading ModList metadata, Errors included, is reported as an
            // unknown version instead of propagating.
            return "unknown";
        }
    }

    // All of these must hold: VS loaded, version starts with the experiment prefix, Physics not
    // degraded, no stage-correct removal yet in this process, and the normalized id not disabled.
    public static boolean supportsStageCorrectResetRemoval(String logicalId) {
        if (!isLoaded()) {
            return false;
        }
        String version = installedVersion();
        if (!version.startsWith(STAGE_CORRECT_EXPERIMENT_VERSION_PREFIX)) {
            return false;
        }
        if (PHYSICS_COMPATIBILITY_DEGRADED.get()) {
            return false;
        }
        if (NATURAL_ACK_DIAGNOSTIC_COMMITTED.get()) {
            return false;
        }
        // Normalization matches disableStageCorrectResetRemoval, so " Foo " and "foo" both become
        // "foo" and are checked against the same disabled entry; a null or blank id is never
        // supported.
        String id = logicalId == null ? "" : logicalId.trim().toLowerCase(java.util.Locale.ROOT);
        return !id.isBlank() && !STAGE_CORRECT_DISABLED_DIMENSIONS.contains(id);
    }

    // True only when dynamic removal is suppressed and the stage-correct path is unavailable for
    // this id; when VS is absent the first test already makes it false.
    public static boolean usesResidentResetFallback(String logicalId) {
        return suppressesDynamicRemoval() && !supportsStageCorrectResetRemoval(logicalId);
    }

    public static boolean isPhysicsCompatibilityDegraded() {
        return PHYSICS_COMPATIBILITY_DEGRADED.get();
    }

    // Reads the volatile field once, so the null/blank test and the returned value refer to the
    // same string.
    public static String physicsDegradedReason() {
        String reason = PHYSICS_DEGRADED_REASON;
        return reason == null || reason.isBlank() ? "unknown" : reason;
    }

    public static boolean diagnosticRemovalAlreadyCommitted() {
        return NATURAL_ACK_DIAGNOSTIC_COMMITTED.get();
    }

    public static String diagnosticRemovalDimension() {
        return NATURAL_ACK_DIAGNOSTIC_DIMENSION;
    }

    // A null or blank reason is stored as "unknown"; the reason is updated every time, but the
    // error is logged only on the false-to-true transition.
    public static void markPhysicsCompatibilityDegraded(String reason) {
        String detail = reason == null || reason.isBlank() ? "unknown" : reason;
        PHYSICS_DEGRADED_REASON = detail;
        // compareAndSet makes exactly one caller per process log the degradation, even with
        // concurrent callers.
        if (PHYSICS_COMPATIBILITY_DEGRADED.compareAndSet(false, true)) {
            SolveZo.LOGGER.error(
                    "WDL VS_PHYSICS_DEGRADED processGlobal=true restartRequired=true reason={}",
                    detail
            );
        }
    }

    // Uses the same normalization as supportsStageCorrectResetRemoval; blank ids are ignored, so
    // nothing is stored under an empty key.
    public static void disableStageCorrectResetRemoval(String logicalId, String reason) {
        String id = logicalId == null ? "" : logicalId.trim().toLowerCase(java.util.Locale.ROOT);
        if (id.isBlank()) {
            return;
        }
        // Set.add returns false for an id already disabled, so repeat calls neither log nor change
        // anything.
        if (STAGE_CORRECT_DISABLED_DIMENSIONS.add(id)) {
            SolveZo.LOGGER.warn(
                    "WDL VS_STAGE_REMOVE DISABLED dimension={} vsVersion={} reason={}",
                    id,
                    installedVersion(),
                    reason == null ? "unknown" : reason
            );
        }
    }

    // Resets every process-wide flag and string so stage-correct removal and degraded state start
    // fresh; cached reflective handles live only in leases and prepared objects, not here.
    public static void clearRuntimeState() {
        STAGE_CORRECT_DISABLED_DIMENSIONS.clear();
        NATURAL_ACK_DIAGNOSTIC_COMMITTED.set(false);
        PHYSICS_COMPATIBILITY_DEGRADED.set(false);
        NATURAL_ACK_DIAGNOSTIC_DIMENSION = "";
        PHYSICS_DEGRADED_REASON = "";
    }

    // Validates VS state for one level and captures the reflective handles needed by
    // commitStageCorrectRemove. Unlike prepareUnloadLease it never pauses Physics; the Physics
    // running state is only read for the log line.
    public static StageRemovalPrepareResult prepareStageCorrectRemoval(
            MinecraftServer server,
            ServerLevel level,
            String logicalId,
            long lifecycleTick
    ) {
        // The order of these checks decides the result: absence yields NOT_PRESENT, every other
        // rejection yields BLOCKED with its reason.
        if (!isLoaded()) {
            return StageRemovalPrepareResult.notPresent();
        }
        if (!supportsStageCorrectResetRemoval(logicalId)) {
            return StageRemovalPrepareResult.blocked("stage-correct reset removal is not enabled for VS version/id");
        }
        if (server == null || level == null) {
            return StageRemovalPrepareResult.blocked("missing server/level");
        }
        try {
            // String.valueOf turns a null id into the text "null", which the next check treats the
            // same as blank.
            Method getDimensionId = findPublicNoArgMethod(level.getClass(), "getDimensionId");
            String dimensionId = String.valueOf(invoke(getDimensionId, level));
            if (dimensionId.isBlank() || "null".equals(dimensionId)) {
                return StageRemovalPrepareResult.blocked("VS returned an empty dimension id");
            }
            Object shipWorld = getShipWorld(server);
            Method removeDimension = findPublicMethod(shipWorld.getClass(), "removeDimension", String.class);
            // The game-side ground map must hold a numeric body id for this dimension; it is
            // stored so commit can detect that the body was replaced.
            Object rawGround = getGameGroundMap(shipWorld).get(dimensionId);
            if (!(rawGround instanceof Number groundNumber)) {
                return StageRemovalPrepareResult.blocked("VS game ground map has no numeric body for '" + dimensionId + "'");
            }
            long oldGroundBodyId = groundNumber.longValue();
            // Field lookups walk the server class hierarchy; setAccessible lets the tracking
            // fields be read and later replaced.
            Field loadedLevelsField = findField(server.getClass(), FIELD_LOADED_LEVELS);
            Field dimensionToLevelField = findField(server.getClass(), FIELD_DIMENSION_TO_LEVEL);
            loadedLevelsField.setAccessible(true);
            dimensionToLevelField.setAccessible(true);
            // Throws when either field has the wrong shape; the outer catch turns that into a
            // BLOCKED result.
            TrackingState tracking = validateTrackingFields(server, loadedLevelsField, dimensionToLevelField);
            if (!tracking.loadedLevels().contains(dimensionId)) {
                return StageRemovalPrepareResult.blocked("VS loadedLevels does not contain '" + dimensionId + "'");
            }
            Object trackedLevel = tracking.dimensionToLevel().get(dimensionId);
            // Compared with !=, so a different level object registered under the same id blocks
            // even if it would be equal().
            if (trackedLevel != level) {
                return StageRemovalPrepareResult.blocked(trackedLevel == null
                        ? "VS dimensionToLevelMap does not contain the exact old level"
                        : "VS dimensionToLevelMap points to a different same-id level");
            }
            Method getPipeline = findPublicNoArgMethod(server.getClass(), "getVsPipeline");
            Object pipeline = invoke(getPipeline, server);
            if (pipeline == null) {
                return StageRemovalPrepareResult.blocked("VS pipeline is null");
            }
            Method getRunning = findPublicNoArgMethod(pipeline.getClass(), "getArePhysicsRunning");
            // Returns null when no Thread field exists or when two fields hold different threads;
            // both cases block.
            Thread physicsThread = findUniqueThreadFieldValue(pipeline);
            if (physicsThread == null) {
                return StageRemovalPrepareResult.blocked("VS physics thread field could not be resolved");
            }
            if (!physicsThread.isAlive() || physicsThread.getState() == Thread.State.TERMINATED) {
                return StageRemovalPrepareResult.blocked("VS physics thread is not alive");
            }
            Object rawRunning = invoke(getRunning, pipeline);
            // Kept only for the log; a non-Boolean result is logged as "unknown" instead of
            // blocking.
            String running = rawRunning instanceof Boolean b ? Boolean.toString(b) : "unknown";
            StageRemovalPrepared prepared = new StageRemovalPrepared(
                    server,
                    level,
                    logicalId,
                    installedVersion(),
                    dimensionId,
                    oldGroundBodyId,
                    shipWorld,
                    removeDimension,
                    loadedLevelsField,
                    dimensionToLevelField,
                    pipeline,
                    getRunning,
                    physicsThread,
                    lifecycleTick
            );
            SolveZo.LOGGER.info(
                    "WDL VS_STAGE_REMOVE PRECHECK dimension={} physical={} vsVersion={} vsDimensionId={} oldGroundBodyId={} lifecycleTick={} attempt=0 removeCommitted=false physicsAlive=true physicsRunning={}",
                    logicalId,
                    level.m_46472_().m_135782_(),
                    prepared.vsVersion,
                    dimensionId,
                    oldGroundBodyId,
                    lifecycleTick,
                    running
            );
            return StageRemovalPrepareResult.ready(prepared);
        } catch (Throwable t) {
            // Any reflective failure becomes BLOCKED with the innermost cause message, so callers
            // never see an exception from preflight.
            return StageRemovalPrepareResult.blocked(rootMessage(t));
        }
    }

    // Re-checks every fact captured in preflight, claims the single per-process removal slot,
    // calls removeDimension without pausing Physics, then replaces the server's tracking
    // collections with detached copies.
    public static StageRemovalCommitResult commitStageCorrectRemove(StageRemovalPrepared prepared) throws Exception {
        if (prepared == null) {
            throw new IllegalArgumentException("missing stage removal preflight");
        }
        prepared.requireOpen();
        // removeCommitted is set before the reflective call, so even a removal that threw cannot
        // be retried with the same prepared object.
        if (prepared.removeCommitted) {
            throw new IllegalStateException("stage-correct removeDimension already committed");
        }
        // Disabling, degradation or a prior commit may have happened since preflight, so support
        // is checked again here.
        if (!supportsStageCorrectResetRemoval(prepared.logicalId)) {
            throw new IllegalStateException("stage-correct reset removal was disabled before commit");
        }
        if (!installedVersion().startsWith(STAGE_CORRECT_EXPERIMENT_VERSION_PREFIX)) {
            throw new IllegalStateException("VS version changed before stage-correct commit");
        }
        // A Physics thread that died after preflight stops the commit before anything irreversible
        // happens.
        if (!prepared.physicsThread.isAlive() || prepared.physicsThread.getState() == Thread.State.TERMINATED) {
            throw new IllegalStateException("VS physics thread is not alive before stage-correct commit");
        }
        Method getDimensionId = findPublicNoArgMethod(prepared.level.getClass(), "getDimensionId");
        String currentDimensionId = String.valueOf(invoke(getDimensionId, prepared.level));
        // The level must still report the dimension id captured in preflight.
        if (!prepared.dimensionId.equals(currentDimensionId)) {
            throw new IllegalStateException("VS dimension id changed before stage-correct commit");
        }
        Object rawGround = getGameGroundMap(prepared.shipWorld).get(prepared.dimensionId);
        // The ground body must still be the exact numeric id from preflight; a missing,
        // non-numeric or different value fails.
        if (!(rawGround instanceof Number n) || n.longValue() != prepared.oldGroundBodyId) {
            throw new IllegalStateException("VS ground-body identity changed before stage-correct commit");
        }
        // Both collections must still track the exact old level object before the slot is claimed.
        TrackingState before = validateTrackingFields(prepared.server, prepared.loadedLevelsField, prepared.dimensionToLevelField);
        if (!before.loadedLevels().contains(prepared.dimensionId)
                || before.dimensionToLevel().get(prepared.dimensionId) != prepared.level) {
            throw new IllegalStateException("VS exact tracking changed before stage-correct commit");
        }
        // Claims the one stage-correct removal allowed per process; a second commit fails here
        // even with a different prepared object, and from now on supportsStageCorrectResetRemoval
        // returns false for every id.
        if (!NATURAL_ACK_DIAGNOSTIC_COMMITTED.compareAndSet(false, true)) {
            throw new IllegalStateException("Round 43 diagnostic removal already committed for '"
                    + NATURAL_ACK_DIAGNOSTIC_DIMENSION + "' in this server process");
        }
        NATURAL_ACK_DIAGNOSTIC_DIMENSION = prepared.logicalId;
        SolveZo.LOGGER.info(
                "WDL VS_NATURAL_ACK DIAGNOSTIC_COMMIT_CLAIM dimension={} physical={} vsDimensionId={} oldGroundBodyId={} lifecycleTick={} oneRemovalPerProcess=true",
                prepared.logicalId,
                prepared.level.m_46472_().m_135782_(),
                prepared.dimensionId,
                prepared.oldGroundBodyId,
                prepared.preparedTick
        );
        SolveZo.LOGGER.info(
                "WDL VS_STAGE_REMOVE COMMIT_BEFORE dimension={} physical={} vsDimensionId={} oldGroundBodyId={} lifecycleTick={} attempt=0 removeCommitted=false",
                prepared.logicalId,
                prepared.level.m_46472_().m_135782_(),
                prepared.dimensionId,
                prepared.oldGroundBodyId,
                prepared.preparedTick
        );
        // Marked before the call, so a failing removeDimension still counts as committed for this
        // prepared object.
        prepared.removeCommitted = true;
        try {
            // If this throws, the process-wide claim from the compareAndSet above stays in place.
            invoke(prepared.removeDimension, prepared.shipWorld, prepared.dimensionId);
        } catch (Throwable failure) {
            // A failed removal that also killed the Physics thread degrades VS compatibility for the whole process.
            if (!prepared.physicsAlive()) {
                markPhysicsCompatibilityDegraded("removeDimension invocation killed Physics: " + rootMessage(failure));
            }
            throw failure;
        }
        SolveZo.LOGGER.info(
                "WDL VS_STAGE_REMOVE COMMIT_AFTER dimension={} physical={} vsDimensionId={} oldGroundBodyId={} lifecycleTick={} attempt=0 removeCommitted=true",
                prepared.logicalId,
                prepared.level.m_46472_().m_135782_(),
                prepared.dimensionId,
                prepared.oldGroundBodyId,
                prepared.preparedTick
        );
        // Runs only after a successful removeDimension; a changed mapping there propagates as an
        // exception after the removal already happened.
        TrackingSyncResult sync = synchronizeTrackingAfterStageRemove(prepared);
        SolveZo.LOGGER.info(
                "WDL VS_STAGE_REMOVE TRACKING_DETACHED dimension={} physical={} vsDimensionId={} oldGroundBodyId={} lifecycleTick={} attempt=0 removeCommitted=true removedLoaded={} removedMap={}",
                prepared.logicalId,
                prepared.level.m_46472_().m_135782_(),
                prepared.dimensionId,
                prepared.oldGroundBodyId,
                prepared.preparedTick,
                sync.removedFromLoadedLevels(),
                sync.removedFromDimensionMap()
        );
        return new StageRemovalCommitResult(
                prepared.dimensionId,
                prepared.oldGroundBodyId,
                true,
                sync.removedFromLoadedLevels(),
                sync.removedFromDimensionMap()
        );
    }

    // Builds new HashSet and HashMap copies without the removed dimension and writes them into the
    // server fields, so VS keeps no live reference to the removed level through those objects.
    private static TrackingSyncResult synchronizeTrackingAfterStageRemove(StageRemovalPrepared prepared) throws Exception {
        TrackingState tracking = validateTrackingFields(prepared.server, prepared.loadedLevelsField, prepared.dimensionToLevelField);
        Object tracked = tracking.dimensionToLevel().get(prepared.dimensionId);
        // A null mapping is accepted because VS may already have dropped the entry itself; only a
        // different level object is fatal.
        if (tracked != null && tracked != prepared.level) {
            throw new IllegalStateException("VS dimensionToLevelMap was replaced during stage-correct remove");
        }
        Set<Object> detachedLoaded = new HashSet<>();
        detachedLoaded.addAll(tracking.loadedLevels());
        // remove returns false when VS already dropped the id, and that is reported rather than
        // treated as an error.
        boolean removedLoaded = detachedLoaded.remove(prepared.dimensionId);
        Map<Object, Object> detachedDimensionMap = new HashMap<>();
        detachedDimensionMap.putAll(tracking.dimensionToLevel());
        boolean removedMap = false;
        // Two-argument remove deletes the entry only while it still maps to the exact old level;
        // otherwise the detach fails.
        if (tracked == prepared.level) {
            removedMap = detachedDimensionMap.remove(prepared.dimensionId, prepared.level);
            if (!removedMap) {
                throw new IllegalStateException("VS exact old level tracking changed during stage-correct detach");
            }
        }
        // The map field is replaced first and the loaded-levels set second; a failure between the
        // two writes leaves only the map detached.
        prepared.dimensionToLevelField.set(prepared.server, detachedDimensionMap);
        prepared.loadedLevelsField.set(prepared.server, detachedLoaded);
        return new TrackingSyncResult(removedLoaded, removedMap);
    }

    /**
     * Pauses VS Physics and validates the VS tracking of the given level.
     *
     * <p>Only a READY result carries a lease, and that lease owns the Physics pause.
     */
    public static UnloadPrepareResult prepareUnloadLease(MinecraftServer server, ServerLevel level) {
        if (!isLoaded()) {
            return UnloadPrepareResult.notPresent();
        }
        // Declared outside the try so the catch block can resume a pause this call took before
        // failing.
        Object pipeline = null;
        Method setRunning = null;
        boolean ownsPause = false;
        try {
            Method getDimensionId = findPublicNoArgMethod(level.getClass(), "getDimensionId");
            String dimensionId = String.valueOf(invoke(getDimensionId, level));
            // As in stage preflight, a null id arrives as the text "null" and is rejected.
            if (dimensionId.isBlank() || "null".equals(dimensionId)) {
                return UnloadPrepareResult.blocked("Valkyrien Skies returned an empty dimension id");
            }

            Object shipWorld = getShipWorld(server);
            Method removeDimension = findPublicMethod(shipWorld.getClass(), "removeDimension", String.class);
            Map<?, ?> gameGroundMap = getGameGroundMap(shipWorld);
            Object rawGround = gameGroundMap.get(dimensionId);
            // A dimension with no numeric ground body cannot be removed through this barrier.
            if (!(rawGround instanceof Number groundNumber)) {
                return UnloadPrepareResult.blocked(
                        "Valkyrien Skies does not currently expose a numeric ground-body id for '" + dimensionId + "'"
                );
            }
            long oldGroundBodyId = groundNumber.longValue();

            Field loadedLevelsField = findField(server.getClass(), FIELD_LOADED_LEVELS);
            Field dimensionToLevelField = findField(server.getClass(), FIELD_DIMENSION_TO_LEVEL);
            loadedLevelsField.setAccessible(true);
            dimensionToLevelField.setAccessible(true);

            TrackingState tracking = validateTrackingFields(server, loadedLevelsField, dimensionToLevelField);
            Object trackedLevel = tracking.dimensionToLevel().get(dimensionId);
            // Identity comparison: a same-id level object other than the given one blocks the
            // unload.
            if (trackedLevel != level) {
                return UnloadPrepareResult.blocked(
                        trackedLevel == null
                                ? "VS dimensionToLevelMap does not contain the exact old level for '" + dimensionId + "'"
                                : "VS dimensionToLevelMap points to a different same-id level for '" + dimensionId + "'"
                );
            }
            if (!tracking.loadedLevels().contains(dimensionId)) {
                return UnloadPrepareResult.blocked(
                        "VS loadedLevels does not contain the expected dimension '" + dimensionId + "'"
                );
            }

            Method getPipeline = findPublicNoArgMethod(server.getClass(), "getVsPipeline");
            pipeline = invoke(getPipeline, server);
            if (pipeline == null) {
                return UnloadPrepareResult.blocked("VS pipeline is null");
            }
            Method getRunning = findPublicNoArgMethod(pipeline.getClass(), "getArePhysicsRunning");
            // The setter is resolved before any pause is taken, so a missing setter fails before
            // Physics is touched.
            setRunning = findPublicMethod(pipeline.getClass(), "setArePhysicsRunning", boolean.class);
            Thread physicsThread = findUniqueThreadFieldValue(pipeline);
            if (physicsThread == null) {
                return UnloadPrepareResult.blocked("VS physics thread field could not be resolved");
            }
            if (!physicsThread.isAlive() || physicsThread.getState() == Thread.State.TERMINATED) {
                return UnloadPrepareResult.blocked("VS physics thread is not alive");
            }

            Object rawRunning = invoke(getRunning, pipeline);
            // A non-Boolean running state blocks rather than guessing whether Physics is paused.
            if (!(rawRunning instanceof Boolean running)) {
                return UnloadPrepareResult.blocked("VS getArePhysicsRunning did not return boolean");
            }
            // Physics is paused only when it is running; when it is already paused, this returns
            // WAITING without taking ownership, so the lease never resumes a pause it did not
            // request.
            if (running) {
                invoke(setRunning, pipeline, false);
                ownsPause = true;
            } else {
                return UnloadPrepareResult.waiting("VS physics is already paused externally");
            }

            // On timeout the owned pause is released; a thread that is still alive gives WAITING
            // for a later retry, and a dead one gives BLOCKED.
            if (!waitForPausedThread(physicsThread, PAUSE_TIMEOUT_MILLIS)) {
                String detail = physicsThread.isAlive() && physicsThread.getState() != Thread.State.TERMINATED
                        ? "VS physics did not enter WAITING state within " + PAUSE_TIMEOUT_MILLIS + " ms"
                        : "VS physics thread terminated while entering unload barrier";
                resumeOwnedPause(pipeline, setRunning, ownsPause, "unload preflight");
                // Cleared after each resume so the catch block cannot resume a second time.
                ownsPause = false;
                return physicsThread.isAlive() && physicsThread.getState() != Thread.State.TERMINATED
                        ? UnloadPrepareResult.waiting(detail)
                        : UnloadPrepareResult.blocked(detail);
            }
            // The thread can die between the wait succeeding and this check; the pause is released
            // first in that case too.
            if (!physicsThread.isAlive() || physicsThread.getState() == Thread.State.TERMINATED) {
                resumeOwnedPause(pipeline, setRunning, ownsPause, "unload preflight");
                ownsPause = false;
                return UnloadPrepareResult.blocked("VS physics thread is not alive after unload barrier");
            }
            // Re-reads the game-side ground mapping now that Physics is paused; any change since
            // the first read blocks the unload.
            Object revalidatedGround = getGameGroundMap(shipWorld).get(dimensionId);
            if (!(revalidatedGround instanceof Number revalidatedNumber)
                    || revalidatedNumber.longValue() != oldGroundBodyId) {
                resumeOwnedPause(pipeline, setRunning, ownsPause, "unload preflight");
                ownsPause = false;
                return UnloadPrepareResult.blocked(
                        "VS ground-body mapping changed during unload preflight for '" + dimensionId + "'"
                );
            }
            SolveZo.LOGGER.debug(
                    "WDL runtime VS_UNLOAD_BARRIER READY dimensionId={} groundBodyId={} physicsThreadState={}",
                    dimensionId,
                    oldGroundBodyId,
                    physicsThread.getState()
            );
            // The READY lease carries ownsPause = true; from here on the lease's close, not this
            // method, resumes Physics.
            return UnloadPrepareResult.ready(new UnloadLease(
                    server,
                    level,
                    dimensionId,
                    oldGroundBodyId,
                    shipWorld,
                    removeDimension,
                    loadedLevelsField,
                    dimensionToLevelField,
                    pipeline,
                    getRunning,
                    setRunning,
                    physicsThread,
                    ownsPause
            ));
        } catch (Throwable t) {
            // Resumes only a pause taken by this call; a failure before setRunning, or after
            // ownership was cleared, leaves Physics as it was.
            if (ownsPause && pipeline != null && setRunning != null) {
                resumeOwnedPause(pipeline, setRunning, true, "failed unload preflight");
            }
            SolveZo.LOGGER.warn("WDL runtime VS unload barrier preflight failed: {}", rootMessage(t));
            return UnloadPrepareResult.blocked(rootMessage(t));
        }
    }

    // Reads VS tracking after a removal to decide whether VS has dropped the old level. Results: a
    // different same-id level blocks; both collections still holding the exact old level waits;
    // neither holding the id is reconciled; any other mix blocks as partial.
    public static HeadHandoffResult inspectHeadReconciliation(
            MinecraftServer server,
            ServerLevel expectedOldLevel,
            String dimensionId
    ) {
        if (!isLoaded()) {
            return HeadHandoffResult.blocked("VS became unavailable during head handoff");
        }
        if (server == null || expectedOldLevel == null || dimensionId == null || dimensionId.isBlank()) {
            return HeadHandoffResult.blocked("VS head handoff arguments are invalid");
        }
        try {
            Field loadedLevelsField = findField(server.getClass(), FIELD_LOADED_LEVELS);
            Field dimensionToLevelField = findField(server.getClass(), FIELD_DIMENSION_TO_LEVEL);
            loadedLevelsField.setAccessible(true);
            dimensionToLevelField.setAccessible(true);
            // Validation throws on wrongly shaped fields; the catch reports that as a blocked
            // handoff.
            TrackingState tracking = validateTrackingFields(server, loadedLevelsField, dimensionToLevelField);

            boolean loadedContains = tracking.loadedLevels().contains(dimensionId);
            boolean mapContains = tracking.dimensionToLevel().containsKey(dimensionId);
            Object mappedLevel = tracking.dimensionToLevel().get(dimensionId);

            // containsKey with a null value also lands here, because null differs from the
            // expected level.
            if (mapContains && mappedLevel != expectedOldLevel) {
                return HeadHandoffResult.blocked("VS dimensionToLevelMap was replaced by a different same-id level");
            }
            // Nothing has been detached yet, so the caller should poll again.
            if (loadedContains && mapContains && mappedLevel == expectedOldLevel) {
                return HeadHandoffResult.waiting("VS HEAD has not reconciled the detached dimension yet");
            }
            // Both collections have dropped the id, which is the only reconciled outcome.
            if (!loadedContains && !mapContains) {
                return HeadHandoffResult.reconciled("VS HEAD removed both loadedLevels and dimensionToLevelMap tracking");
            }
            // Reached when exactly one collection still holds the id while the map, if it holds
            // it, points to the old level.
            return HeadHandoffResult.blocked(
                    "VS HEAD tracking is partially reconciled: loadedLevelsContains=" + loadedContains
                            + " dimensionMapContains=" + mapContains
            );
        } catch (Throwable t) {
            return HeadHandoffResult.blocked("VS head tracking shape invalid: " + rootMessage(t));
        }
    }

    /**
     * Commit the irreversible VS removal while this thread still owns the Physics pause.
     */
    public static Result commitRemoveDimension(UnloadLease lease) throws Exception {
        // A null lease means VS was absent at preflight, so a not-present result is returned
        // instead of an exception.
        if (lease == null) {
            return Result.notPresent();
        }
        lease.requireOpen();
        // A lease allows a single removeDimension; a second attempt fails before any state is
        // re-checked.
        if (lease.removeDimensionCommitted) {
            throw barrierFailure(lease, "pre_remove", 0, readRunningForFailure(lease),
                    "VS removeDimension was already committed for this unload lease");
        }
        // Confirms that Physics is still paused and its thread parked before the irreversible
        // call; the number of re-pauses it needed goes into later failure messages.
        int preRemoveReassertions = ensureCommitQuiescence(lease, "pre_remove");

        // The level's id, its ground body and the tracking fields are all re-validated under the
        // pause before removal.
        Method getDimensionId = findPublicNoArgMethod(lease.level.getClass(), "getDimensionId");
        String currentDimensionId = String.valueOf(invoke(getDimensionId, lease.level));
        if (!lease.dimensionId.equals(currentDimensionId)) {
            throw barrierFailure(lease, "pre_remove", preRemoveReassertions, readRunningForFailure(lease),
                    "VS dimension id changed from '" + lease.dimensionId + "' to '"
                            + currentDimensionId + "' before removeDimension");
        }
        Object rawGround = getGameGroundMap(lease.shipWorld).get(lease.dimensionId);
        if (!(rawGround instanceof Number groundNumber) || groundNumber.longValue() != lease.oldGroundBodyId) {
            throw barrierFailure(lease, "pre_remove", preRemoveReassertions, readRunningForFailure(lease),
                    "VS ground-body mapping changed before removeDimension for '" + lease.dimensionId + "'");
        }

        TrackingState tracking;
        try {
            // A tracking-shape failure is rethrown as a barrier failure, so the message carries
            // the stage, re-pause count and thread state.
            tracking = validateTrackingFields(lease.server, lease.loadedLevelsField, lease.dimensionToLevelField);
        } catch (Exception trackingFailure) {
            throw barrierFailure(lease, "pre_remove", preRemoveReassertions, readRunningForFailure(lease),
                    "VS tracking fields became invalid before removeDimension: " + rootMessage(trackingFailure));
        }
        // These two flags only feed the debug log; the removal goes ahead whether or not they are
        // set.
        boolean trackingSetContains = tracking.loadedLevels().contains(lease.dimensionId);
        boolean trackingMapContains = tracking.dimensionToLevel().containsKey(lease.dimensionId);
        SolveZo.LOGGER.debug(
                "WDL runtime VS_COMPAT PRECHECK dimensionId={} groundBodyId={} loadedLevelsContains={} dimensionMapContains={} loadedLevelsField={} dimensionMapField={}",
                lease.dimensionId,
                lease.oldGroundBodyId,
                trackingSetContains,
                trackingMapContains,
                fieldLabel(lease.loadedLevelsField),
                fieldLabel(lease.dimensionToLevelField)
        );

        SolveZo.LOGGER.debug(
                "WDL runtime VS_COMPAT REMOVE_DIMENSION BEFORE dimensionId={} groundBodyId={}",
                lease.dimensionId,
                lease.oldGroundBodyId
        );
        // If removeDimension throws, removeDimensionCommitted stays false and the lease still owns
        // the pause, so closing it resumes Physics.
        try {
            invoke(lease.removeDimension, lease.shipWorld, lease.dimensionId);
        } catch (Exception removeFailure) {
            throw barrierFailure(lease, "pre_remove", preRemoveReassertions, readRunningForFailure(lease),
                    "VS removeDimension failed: " + rootMessage(removeFailure));
        }
        // Set only after the call returns normally; later barrier messages report
        // removeDimensionCommitted=true.
        lease.removeDimensionCommitted = true;
        SolveZo.LOGGER.debug(
                "WDL runtime VS_COMPAT REMOVE_DIMENSION AFTER dimensionId={} groundBodyId={}",
                lease.dimensionId,
                lease.oldGroundBodyId
        );

        // Quiescence is checked again because removeDimension may have changed the Physics running
        // state.
        int postRemoveReassertions = ensureCommitQuiescence(lease, "post_remove");
        // Lets Physics drop the old ground body and clears any stale Physics ground mapping; it
        // throws if the body persists.
        drainPostRemovePhysics(lease);
        // Tracking is detached only after the drain succeeds, so a drain failure leaves the server
        // tracking intact.
        TrackingSyncResult trackingSync = synchronizeTrackingAfterDrain(lease, postRemoveReassertions);

        // removedFromVsCore is always true on this path, because every failure above throws
        // instead of returning.
        return new Result(true, lease.dimensionId, lease.oldGroundBodyId, true,
                trackingSync.removedFromLoadedLevels(), trackingSync.removedFromDimensionMap());
    }

    /**
     * Makes sure Physics is paused and its thread is waiting, re-requesting the pause at most twice.
     * Returns the number of re-requests that were needed.
     */
    private static int ensureCommitQuiescence(UnloadLease lease, String phase) throws Exception {
        // Worked bound: running at the first check raises the count to 1, running again raises it
        // to 2, and running a third time meets 2 >= 3 - 1 and throws, so a phase makes at most two
        // re-requests.
        lease.requireOpen();
        int lateReassertions = 0;
        while (true) {
            // The state is captured before any re-pause so the log shows what the thread was doing
            // when Physics was found running.
            Thread.State stateBeforePause = lease.physicsThread.getState();
            if (!lease.physicsThread.isAlive() || stateBeforePause == Thread.State.TERMINATED) {
                throw barrierFailure(lease, phase, lateReassertions, null, "VS physics thread is not alive");
            }
            Object rawRunning = invoke(lease.getRunning, lease.pipeline);
            if (!(rawRunning instanceof Boolean running)) {
                throw barrierFailure(lease, phase, lateReassertions, null,
                        "VS getArePhysicsRunning did not return boolean");
            }
            // Finding Physics running means another party resumed it, so the pause is requested
            // again within the budget.
            if (running) {
                if (lateReassertions >= MAX_POST_REMOVE_DRAIN_PULSES - 1) {
                    throw barrierFailure(lease, phase, lateReassertions, true,
                            "VS physics remained running after bounded reassertion budget");
                }
                lateReassertions++;
                SolveZo.LOGGER.debug(
                        "WDL runtime VS_UNLOAD_BARRIER REASSERT stage={} attempt={} observedRunning=true threadState={}",
                        phase,
                        lateReassertions,
                        stateBeforePause
                );
                // Ownership is dropped before the call and restored only after it returns, so a
                // setter that throws leaves the lease not owning the pause and close will not
                // resume it.
                lease.ownsPause = false;
                invoke(lease.setRunning, lease.pipeline, false);
                lease.ownsPause = true;
            }

            // The wait result is combined with fresh reads below, because the thread may leave the
            // waiting state right after this returns.
            boolean paused = waitForPausedThread(lease.physicsThread, PAUSE_TIMEOUT_MILLIS);
            Thread.State stateAfterWait = lease.physicsThread.getState();
            if (!lease.physicsThread.isAlive() || stateAfterWait == Thread.State.TERMINATED) {
                throw barrierFailure(lease, phase, lateReassertions, null,
                        "VS physics thread terminated while establishing commit quiescence");
            }
            Object rawRunningAfterWait = invoke(lease.getRunning, lease.pipeline);
            if (!(rawRunningAfterWait instanceof Boolean runningAfterWait)) {
                throw barrierFailure(lease, phase, lateReassertions, null,
                        "VS getArePhysicsRunning did not return boolean after pause fence");
            }
            // Physics running after the wait means the pause is no longer held, so ownership is
            // cleared even if the loop then retries.
            if (runningAfterWait) {
                // Physics is running again, so the pause is no longer ours.
                lease.ownsPause = false;
            }
            // Both WAITING and TIMED_WAITING count as parked, matching waitForPausedThread.
            boolean currentlyWaiting = stateAfterWait == Thread.State.WAITING
                    || stateAfterWait == Thread.State.TIMED_WAITING;
            // Success needs all three: Physics reports not running, the wait succeeded, and the
            // thread is parked right now.
            if (!runningAfterWait && paused && currentlyWaiting) {
                SolveZo.LOGGER.debug(
                        "WDL runtime VS_UNLOAD_BARRIER QUIESCENT stage={} reassertions={} threadState={}",
                        phase,
                        lateReassertions,
                        stateAfterWait
                );
                return lateReassertions;
            }
            // A thread that is not running but not parked fails at once; Physics that is running
            // again loops only while the re-pause budget remains.
            if (!runningAfterWait || lateReassertions >= MAX_POST_REMOVE_DRAIN_PULSES - 1) {
                String detail = runningAfterWait
                        ? "VS physics resumed again after bounded pause request"
                        : "VS physics did not reach WAITING/TIMED_WAITING within " + PAUSE_TIMEOUT_MILLIS + " ms";
                throw barrierFailure(lease, phase, lateReassertions, runningAfterWait, detail);
            }
        }
    }

    /**
     * Lets Physics run in short pulses until the old ground body is gone, then removes a stale
     * Physics ground mapping while Physics is paused again.
     */
    private static void drainPostRemovePhysics(UnloadLease lease) throws Exception {
        lease.requireOpen();
        // One deadline covers every pulse and every re-pause wait; with the constants above it is
        // 250 ms after this line.
        long deadlineNanos = System.nanoTime() + POST_REMOVE_DRAIN_TOTAL_MILLIS * 1_000_000L;
        int pulses = 0;
        SolveZo.LOGGER.debug(
                "WDL runtime VS_POST_REMOVE_DRAIN START dimensionId={} groundBodyId={} totalBudgetMillis={} maxPulses={}",
                lease.dimensionId,
                lease.oldGroundBodyId,
                POST_REMOVE_DRAIN_TOTAL_MILLIS,
                MAX_POST_REMOVE_DRAIN_PULSES
        );

        // The first inspection runs under the pause that ensureCommitQuiescence confirmed; if the
        // old body is already gone, the loop is skipped and zero pulses are used.
        PausedPhysicsInspection inspection = inspectPausedPhysics(
                lease.pipeline,
                lease.getRunning,
                lease.physicsThread,
                lease.dimensionId,
                lease.oldGroundBodyId
        );
        // Each inspection must succeed and must not show a different ground body before its result
        // is trusted.
        requireValidPostRemoveInspection(lease, inspection, pulses);
        requireExpectedPostRemoveGroundIdentity(lease, inspection, pulses);

        // Loops while the Physics ship map for the dimension still holds the old ground body id.
        while (inspection.oldBodyState() == OldBodyState.PRESENT) {
            // Checked before the deadline, so after three pulses the failure reason is the body
            // still being present, even when time remains.
            if (pulses >= MAX_POST_REMOVE_DRAIN_PULSES) {
                throw postRemoveFailure(lease, pulses, "post_remove_old_body_still_present",
                        "old VS physical ground body " + lease.oldGroundBodyId
                                + " remained after " + pulses + " drain pulses");
            }
            if (System.nanoTime() >= deadlineNanos) {
                throw postRemoveFailure(lease, pulses, "post_remove_drain_timeout",
                        "post-remove drain exceeded 250 ms total budget");
            }
            // A pulse resumes Physics through setRunning(true), which is only done while this
            // lease owns the pause.
            if (!lease.ownsPause) {
                throw postRemoveFailure(lease, pulses, "post_remove_pause_ownership_lost",
                        "WDL no longer owns the Physics pause required for the next drain pulse");
            }
            requireLivePhysicsForDrain(lease, pulses);
            // Remaining time is recomputed after the liveness check, so a slice never starts with
            // zero or negative time.
            long remainingNanos = deadlineNanos - System.nanoTime();
            if (remainingNanos <= 0L) {
                throw postRemoveFailure(lease, pulses, "post_remove_drain_timeout",
                        "post-remove drain budget expired before the next Physics pulse");
            }

            // The slice is min(50 ms, remaining); with 30 ms left, the pulse runs for 30 ms.
            long sliceNanos = Math.min(POST_REMOVE_DRAIN_PULSE_MILLIS * 1_000_000L, remainingNanos);
            pulses++;
            int currentPulse = pulses;
            // The logged slice is clamped to at least 1 ms, so sub-millisecond slices do not
            // appear as 0.
            SolveZo.LOGGER.debug(
                    "WDL runtime VS_POST_REMOVE_DRAIN PULSE dimensionId={} groundBodyId={} attempt={} sliceMillis={}",
                    lease.dimensionId,
                    lease.oldGroundBodyId,
                    currentPulse,
                    Math.max(1L, sliceNanos / 1_000_000L)
            );

            // While Physics runs during the pulse the lease does not own a pause, so a failure
            // here leaves close with nothing to resume.
            invoke(lease.setRunning, lease.pipeline, true);
            lease.ownsPause = false;
            // An interrupt during the sleep is only noted; the pulse still re-pauses Physics, and
            // the interrupt flag is restored before every exit below.
            boolean interrupted = false;
            try {
                sleepForNanos(sliceNanos);
            } catch (InterruptedException interruptedException) {
                interrupted = true;
            }

            if (!lease.physicsThread.isAlive() || lease.physicsThread.getState() == Thread.State.TERMINATED) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                throw postRemoveFailure(lease, pulses, "post_remove_physics_dead",
                        "VS physics thread terminated during post-remove drain pulse " + currentPulse);
            }

            // If the running state cannot be read, a pause is requested as best effort and
            // ownership is dropped before failing.
            Object rawRunningBeforeRepause;
            try {
                rawRunningBeforeRepause = invoke(lease.getRunning, lease.pipeline);
            } catch (Exception runningFailure) {
                bestEffortFailClosedPause(lease);
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                throw postRemoveFailure(lease, pulses, "post_remove_physics_shape_invalid",
                        "failed to read Physics running state after pulse: " + rootMessage(runningFailure));
            }
            if (!(rawRunningBeforeRepause instanceof Boolean runningBeforeRepause)) {
                bestEffortFailClosedPause(lease);
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                throw postRemoveFailure(lease, pulses, "post_remove_physics_shape_invalid",
                        "VS getArePhysicsRunning did not return boolean after drain pulse");
            }
            // Physics found paused here was paused by another party during the pulse, so the lease
            // does not re-pause it or claim that pause.
            if (!runningBeforeRepause) {
                lease.ownsPause = false;
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                throw postRemoveFailure(lease, pulses, "post_remove_pause_ownership_lost",
                        "Physics became paused by a non-WDL owner during drain pulse " + currentPulse);
            }

            // Ownership is recorded only when the pause request returns normally.
            try {
                invoke(lease.setRunning, lease.pipeline, false);
                lease.ownsPause = true;
            } catch (Exception pauseFailure) {
                lease.ownsPause = false;
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                throw postRemoveFailure(lease, pulses, "post_remove_repause_timeout",
                        "failed to request Physics pause after pulse: " + rootMessage(pauseFailure));
            }

            // Waits against the shared drain deadline, not a fresh 250 ms, so re-pausing cannot
            // extend the total budget.
            if (!waitForPausedThreadUntil(lease.physicsThread, deadlineNanos)) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                if (!lease.physicsThread.isAlive() || lease.physicsThread.getState() == Thread.State.TERMINATED) {
                    throw postRemoveFailure(lease, pulses, "post_remove_physics_dead",
                            "VS physics thread terminated while re-pausing after pulse " + currentPulse);
                }
                throw postRemoveFailure(lease, pulses, "post_remove_repause_timeout",
                        "Physics did not reach WAITING/TIMED_WAITING inside the total drain budget");
            }

            // After re-pausing, Physics must report not running; if it does not, ownership is
            // cleared, because someone resumed it.
            Object rawRunningAfterRepause = invoke(lease.getRunning, lease.pipeline);
            if (!(rawRunningAfterRepause instanceof Boolean runningAfterRepause)) {
                lease.ownsPause = false;
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                throw postRemoveFailure(lease, pulses, "post_remove_physics_shape_invalid",
                        "VS getArePhysicsRunning did not return boolean after drain re-pause");
            }
            if (runningAfterRepause) {
                lease.ownsPause = false;
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                throw postRemoveFailure(lease, pulses, "post_remove_pause_ownership_lost",
                        "Physics resumed again while confirming the post-remove drain fence");
            }

            // The thread must still be parked just before the next inspection, since an unparked
            // thread may be changing the maps being read.
            Thread.State afterPauseState = lease.physicsThread.getState();
            boolean afterPauseWaiting = afterPauseState == Thread.State.WAITING
                    || afterPauseState == Thread.State.TIMED_WAITING;
            if (!afterPauseWaiting) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                throw postRemoveFailure(lease, pulses, "post_remove_repause_timeout",
                        "Physics left WAITING/TIMED_WAITING before post-remove inspection");
            }

            SolveZo.LOGGER.debug(
                    "WDL runtime VS_POST_REMOVE_DRAIN REPAUSED dimensionId={} groundBodyId={} pulse={} threadState={}",
                    lease.dimensionId,
                    lease.oldGroundBodyId,
                    currentPulse,
                    afterPauseState
            );
            // An interrupted pulse ends the drain only after Physics is paused again, so the lease
            // still owns the pause when this throws.
            if (interrupted) {
                Thread.currentThread().interrupt();
                throw postRemoveFailure(lease, pulses, "post_remove_drain_interrupted",
                        "server thread was interrupted during post-remove Physics pulse");
            }
            // Re-inspects under the new pause; the loop condition then reads the fresh old-body
            // state.
            inspection = inspectPausedPhysics(
                    lease.pipeline,
                    lease.getRunning,
                    lease.physicsThread,
                    lease.dimensionId,
                    lease.oldGroundBodyId
            );
            requireValidPostRemoveInspection(lease, inspection, pulses);
            requireExpectedPostRemoveGroundIdentity(lease, inspection, pulses);
        }

        SolveZo.LOGGER.debug(
                "WDL runtime VS_POST_REMOVE_DRAIN PHYS_BODY_CLEAR dimensionId={} groundBodyId={} pulses={}",
                lease.dimensionId,
                lease.oldGroundBodyId,
                pulses
        );
        // The game-side mapping must be gone before the Physics-side mapping is cleaned up.
        validateGameGroundAfterDrain(lease, pulses);
        // Runs while the lease still owns the pause taken at the end of the last pulse.
        finishExactPhysicsGroundCleanup(lease, inspection, pulses);
        SolveZo.LOGGER.info(
                "WDL runtime VS_POST_REMOVE_DRAIN COMPLETE dimensionId={} groundBodyId={} pulses={} physicsGroundState={}",
                lease.dimensionId,
                lease.oldGroundBodyId,
                pulses,
                inspection.groundState()
        );
    }

    // Checks liveness without reading the running state; the other pulse preconditions are checked
    // by the caller.
    private static void requireLivePhysicsForDrain(UnloadLease lease, int attempt) {
        Thread.State state = lease.physicsThread.getState();
        if (!lease.physicsThread.isAlive() || state == Thread.State.TERMINATED) {
            throw postRemoveFailure(lease, attempt, "post_remove_physics_dead",
                    "VS physics thread is not alive during post-remove drain");
        }
    }

    // Maps each inspection failure onto a drain failure reason and throws; a successful inspection
    // returns without effect.
    private static void requireValidPostRemoveInspection(
            UnloadLease lease,
            PausedPhysicsInspection inspection,
            int attempt
    ) {
        if (inspection.failure() == InspectionFailure.NONE) {
            return;
        }
        // NONE appears only to make the switch exhaustive; it returned above, so that arm is never
        // chosen.
        String reason = switch (inspection.failure()) {
            case PHYSICS_DEAD -> "post_remove_physics_dead";
            case PHYSICS_RUNNING -> "post_remove_pause_ownership_lost";
            case PHYSICS_NOT_QUIESCENT -> "post_remove_repause_timeout";
            case SHAPE_INVALID, NONE -> "post_remove_physics_shape_invalid";
        };
        // A running Physics during a paused inspection means the pause was lost, so the lease must
        // not resume Physics on close.
        if (inspection.failure() == InspectionFailure.PHYSICS_RUNNING) {
            lease.ownsPause = false;
        }
        throw postRemoveFailure(lease, attempt, reason, inspection.detail());
    }

    private static void requireExpectedPostRemoveGroundIdentity(
            UnloadLease lease,
            PausedPhysicsInspection inspection,
            int attempt
    ) {
        // Only DIFFERENT fails here; ABSENT and EXACT_OLD pass, and INVALID comes only with an
        // inspection failure that requireValidPostRemoveInspection already rejects.
        if (inspection.groundState() == PhysicsGroundState.DIFFERENT) {
            throw postRemoveFailure(lease, attempt, "post_remove_ground_body_changed",
                    "VS Physics ground mapping changed to " + inspection.mappedGroundBodyId()
                            + " instead of old " + lease.oldGroundBodyId);
        }
    }

    private static void validateGameGroundAfterDrain(UnloadLease lease, int attempt) throws Exception {
        // An absent mapping is the only accepted outcome; every non-null value throws with a
        // reason matching its kind.
        Object currentGameGround = getGameGroundMap(lease.shipWorld).get(lease.dimensionId);
        if (currentGameGround == null) {
            return;
        }
        if (!(currentGameGround instanceof Number number)) {
            throw postRemoveFailure(lease, attempt, "post_remove_physics_shape_invalid",
                    "VS game-side ground mapping is non-numeric after drain: " + className(currentGameGround));
        }
        if (number.longValue() != lease.oldGroundBodyId) {
            throw postRemoveFailure(lease, attempt, "post_remove_ground_body_changed",
                    "VS game-side dimension maps to new ground body " + number.longValue()
                            + " instead of old " + lease.oldGroundBodyId);
        }
        // The game side still mapping the exact old body also fails, because the drain requires VS
        // to have dropped it.
        throw postRemoveFailure(lease, attempt, "post_remove_game_ground_not_clear",
                "VS game-side ground mapping still contains exact old body " + lease.oldGroundBodyId);
    }

    private static void finishExactPhysicsGroundCleanup(
            UnloadLease lease,
            PausedPhysicsInspection inspection,
            int attempt
    ) {
        // Acts on the ground state from the last paused inspection; only EXACT_OLD changes
        // anything.
        switch (inspection.groundState()) {
            case ABSENT -> SolveZo.LOGGER.debug(
                    "WDL runtime VS_POST_REMOVE_DRAIN GROUND_ALREADY_CLEAR dimensionId={} groundBodyId={}",
                    lease.dimensionId,
                    lease.oldGroundBodyId
            );
            case EXACT_OLD -> {
                // This is the same map object that the Physics stage returned during inspection,
                // so removing from it edits VS state directly.
                Map<Object, Object> groundMap = inspection.mutablePhysicsGroundMap();
                if (groundMap == null) {
                    throw postRemoveFailure(lease, attempt, "post_remove_physics_shape_invalid",
                            "paused inspection did not retain a mutable Physics ground map");
                }
                // The removed value must be the exact old id; any other value means the map
                // changed despite the pause.
                Object removed = groundMap.remove(lease.dimensionId);
                if (!(removed instanceof Number number) || number.longValue() != lease.oldGroundBodyId) {
                    throw postRemoveFailure(lease, attempt, "post_remove_ground_body_changed",
                            "exact stale Physics ground mapping changed during paused cleanup");
                }
                SolveZo.LOGGER.info(
                        "WDL runtime VS_POST_REMOVE_DRAIN STALE_GROUND_REMOVED dimensionId={} groundBodyId={}",
                        lease.dimensionId,
                        lease.oldGroundBodyId
                );
            }
            case DIFFERENT -> throw postRemoveFailure(lease, attempt, "post_remove_ground_body_changed",
                    "VS Physics ground mapping changed to " + inspection.mappedGroundBodyId()
                            + " instead of old " + lease.oldGroundBodyId);
            case INVALID -> throw postRemoveFailure(lease, attempt, "post_remove_physics_shape_invalid",
                    inspection.detail());
        }
    }

    private static TrackingSyncResult synchronizeTrackingAfterDrain(
            UnloadLease lease,
            int lateReassertions
    ) throws Exception {
        TrackingState tracking;
        try {
            // Re-reads both tracking fields after the drain, because VS may have replaced them
            // during the pulses.
            tracking = validateTrackingFields(lease.server, lease.loadedLevelsField, lease.dimensionToLevelField);
        } catch (Exception trackingFailure) {
            throw barrierFailure(lease, "post_remove", lateReassertions, readRunningForFailure(lease),
                    "post_remove_physics_shape_invalid",
                    "VS tracking fields became invalid after Physics drain: " + rootMessage(trackingFailure));
        }
        boolean trackingMapContains = tracking.dimensionToLevel().containsKey(lease.dimensionId);
        Object trackedLevel = tracking.dimensionToLevel().get(lease.dimensionId);
        // A same-id entry pointing to a different level object means a new level was registered,
        // and the detach stops.
        if (trackingMapContains && trackedLevel != lease.level) {
            throw barrierFailure(lease, "post_remove", lateReassertions, readRunningForFailure(lease),
                    "post_remove_tracking_level_replaced",
                    "VS dimensionToLevelMap now points to a different/new level object");
        }
        // The loaded-levels set is rebuilt as a new HashSet without the id and written back below.
        Set<Object> syncedLoadedLevels = new HashSet<>();
        syncedLoadedLevels.addAll(tracking.loadedLevels());
        boolean removedFromLoadedLevels = syncedLoadedLevels.remove(lease.dimensionId);
        // Unlike the loaded-levels set, the dimension map is edited in place on the object VS
        // holds.
        Map<Object, Object> mutableDimensionMap = (Map<Object, Object>) tracking.dimensionToLevel();
        boolean removedFromDimensionMap = false;
        if (trackingMapContains) {
            // Removes the entry only while it still maps to the exact old level.
            removedFromDimensionMap = mutableDimensionMap.remove(lease.dimensionId, lease.level);
            if (!removedFromDimensionMap) {
                throw barrierFailure(lease, "post_remove", lateReassertions, readRunningForFailure(lease),
                        "post_remove_tracking_level_replaced",
                        "VS dimension tracking changed while exact old level removal was attempted");
            }
        }
        // Only the loaded-levels field is replaced; the dimension map keeps its original object,
        // already edited above.
        lease.loadedLevelsField.set(lease.server, syncedLoadedLevels);
        SolveZo.LOGGER.debug(
                "WDL runtime VS_COMPAT TRACKING_SYNC dimensionId={} removedFromLoadedLevels={} removedFromDimensionMap={} remainingTracked={}",
                lease.dimensionId,
                removedFromLoadedLevels,
                removedFromDimensionMap,
                syncedLoadedLevels.size()
        );
        return new TrackingSyncResult(removedFromLoadedLevels, removedFromDimensionMap);
    }

    // Reads Physics-side state only when Physics reports not running and its thread is parked;
    // every problem is returned as a failure value, never thrown.
    private static PausedPhysicsInspection inspectPausedPhysics(
            Object pipeline,
            Method getRunning,
            Thread physicsThread,
            String dimensionId,
            long oldGroundBodyId
    ) {
        try {
            // A null thread is treated the same as a dead one.
            if (physicsThread == null || !physicsThread.isAlive()
                    || physicsThread.getState() == Thread.State.TERMINATED) {
                return PausedPhysicsInspection.failure(
                        InspectionFailure.PHYSICS_DEAD,
                        "VS physics thread is not alive"
                );
            }
            Object rawRunning = invoke(getRunning, pipeline);
            if (!(rawRunning instanceof Boolean running)) {
                return PausedPhysicsInspection.failure(
                        InspectionFailure.SHAPE_INVALID,
                        "VS getArePhysicsRunning did not return boolean during paused inspection"
                );
            }
            // Running Physics is reported separately so callers can treat it as lost ownership
            // rather than a shape problem.
            if (running) {
                return PausedPhysicsInspection.failure(
                        InspectionFailure.PHYSICS_RUNNING,
                        "paused Physics inspection rejected because running=true"
                );
            }
            // Checked after the running flag, because Physics can report not running while its
            // thread is still finishing work.
            Thread.State threadState = physicsThread.getState();
            if (threadState != Thread.State.WAITING && threadState != Thread.State.TIMED_WAITING) {
                return PausedPhysicsInspection.failure(
                        InspectionFailure.PHYSICS_NOT_QUIESCENT,
                        "paused Physics inspection rejected threadState=" + threadState
                );
            }

            // Returns null both when no field of the named type exists and when two fields hold
            // different objects; both are shape failures.
            Object physicsStage = findUniqueFieldValueByTypeName(pipeline, PHYSICS_STAGE_CLASS);
            if (physicsStage == null) {
                return PausedPhysicsInspection.failure(
                        InspectionFailure.SHAPE_INVALID,
                        "VS physics stage " + PHYSICS_STAGE_CLASS + " could not be resolved"
                );
            }
            // The Map returned by the public no-arg method b is looked up by the VS dimension id,
            // and the value found is tested for the old body id.
            Method getPhysShips = findPublicMapNoArgMethod(physicsStage.getClass(), "b");
            Object rawPhysShips = invoke(getPhysShips, physicsStage);
            if (!(rawPhysShips instanceof Map<?, ?> physShipsByDimension)) {
                return PausedPhysicsInspection.failure(
                        InspectionFailure.SHAPE_INVALID,
                        "VS physics ship map is not a Map: " + className(rawPhysShips)
                );
            }
            Object dimensionShips = physShipsByDimension.get(dimensionId);
            // A dimension missing from that map counts as holding no bodies; a value of an
            // unsupported shape throws and becomes SHAPE_INVALID through the catch.
            boolean oldBodyPresent = containsLongKeyStrict(dimensionShips, oldGroundBodyId);

            // The Map returned by the public no-arg method h is read for this dimension's ground
            // mapping and, when needed, edited by the cleanup code.
            Method getPhysicsGroundMap = findPublicMapNoArgMethod(physicsStage.getClass(), "h");
            Object rawPhysicsGroundMap = invoke(getPhysicsGroundMap, physicsStage);
            if (!(rawPhysicsGroundMap instanceof Map<?, ?> physicsGroundMap)) {
                return PausedPhysicsInspection.failure(
                        InspectionFailure.SHAPE_INVALID,
                        "VS physics ground map is not a Map: " + className(rawPhysicsGroundMap)
                );
            }
            Object rawMappedGround = physicsGroundMap.get(dimensionId);
            PhysicsGroundState groundState;
            Long mappedGroundBodyId = null;
            // Null gives ABSENT; a number equal to the old id gives EXACT_OLD and any other number
            // DIFFERENT; a non-number fails the inspection.
            if (rawMappedGround == null) {
                groundState = PhysicsGroundState.ABSENT;
            } else if (rawMappedGround instanceof Number number) {
                mappedGroundBodyId = number.longValue();
                groundState = mappedGroundBodyId == oldGroundBodyId
                        ? PhysicsGroundState.EXACT_OLD
                        : PhysicsGroundState.DIFFERENT;
            } else {
                return PausedPhysicsInspection.failure(
                        InspectionFailure.SHAPE_INVALID,
                        "VS physics ground mapping is non-numeric: " + className(rawMappedGround)
                );
            }
            // The ground map is passed on uncopied so that later cleanup can remove the stale
            // entry from VS's own map.
            return new PausedPhysicsInspection(
                    oldBodyPresent ? OldBodyState.PRESENT : OldBodyState.ABSENT,
                    groundState,
                    mappedGroundBodyId,
                    (Map<Object, Object>) physicsGroundMap,
                    InspectionFailure.NONE,
                    "paused Physics inspection succeeded"
            );
        } catch (Throwable t) {
            // Any reflective or lookup exception becomes SHAPE_INVALID with the innermost message.
            return PausedPhysicsInspection.failure(
                    InspectionFailure.SHAPE_INVALID,
                    rootMessage(t)
            );
        }
    }

    // Plain Maps are queried with the key boxed to Long, so only keys equal to a Long match; other
    // objects must offer a public containsKey(long) returning Boolean.
    private static boolean containsLongKeyStrict(Object mapLike, long key) throws Exception {
        if (mapLike == null) {
            // A dimension without a ship map holds no bodies.
            return false;
        }
        if (mapLike instanceof Map<?, ?> map) {
            return map.containsKey(key);
        }
        // Other shapes are accepted only through a typed containsKey(long) lookup.
        try {
            // getMethod finds only public methods, so a non-public containsKey(long) is reported
            // as an unsupported shape.
            Method primitive = mapLike.getClass().getMethod("containsKey", long.class);
            primitive.setAccessible(true);
            Object present = primitive.invoke(mapLike, key);
            if (present instanceof Boolean b) {
                return b;
            }
            throw new IllegalStateException("VS per-dimension Physics ship map containsKey(long) did not return boolean");
        } catch (NoSuchMethodException noPrimitiveContains) {
            throw new IllegalStateException("VS per-dimension Physics ship map has unsupported shape: "
                    + className(mapLike));
        }
    }

    // Splits nanoseconds into Thread.sleep's millisecond and nanosecond parts: 1_500_000 ns
    // becomes 1 ms plus 500_000 ns, and zero or negative input returns without sleeping.
    private static void sleepForNanos(long nanos) throws InterruptedException {
        if (nanos <= 0L) {
            return;
        }
        long millis = nanos / 1_000_000L;
        int remainder = (int) (nanos % 1_000_000L);
        Thread.sleep(millis, remainder);
    }

    // Polls the thread state in slices of at most 2 ms until it is parked, it dies, or the
    // absolute deadline passes.
    private static boolean waitForPausedThreadUntil(Thread thread, long deadlineNanos) {
        while (true) {
            Thread.State state = thread.getState();
            if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) {
                return true;
            }
            if (state == Thread.State.TERMINATED || !thread.isAlive()) {
                return false;
            }
            long remainingNanos = deadlineNanos - System.nanoTime();
            if (remainingNanos <= 0L) {
                return false;
            }
            // The last slice is shortened so the wait does not run past the deadline; 1.2 ms
            // remaining gives a 1.2 ms sleep.
            long sliceNanos = Math.min(2_000_000L, remainingNanos);
            try {
                sleepForNanos(sliceNanos);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    // Requests a pause only if the thread is alive and ignores any failure; in every case
    // ownership is cleared, so the lease will not resume Physics later.
    private static void bestEffortFailClosedPause(UnloadLease lease) {
        try {
            if (lease.physicsThread != null && lease.physicsThread.isAlive()) {
                invoke(lease.setRunning, lease.pipeline, false);
            }
        } catch (Throwable ignored) {
            // Best effort only; the caller reports the failure.
        } finally {
            lease.ownsPause = false;
        }
    }

    // Logs the drain failure and returns, without throwing, a barrier exception with stage
    // "post_remove_drain"; callers throw the returned value.
    private static IllegalStateException postRemoveFailure(
            UnloadLease lease,
            int attempts,
            String reason,
            String detail
    ) {
        SolveZo.LOGGER.warn(
                "WDL runtime VS_POST_REMOVE_DRAIN BLOCKED dimensionId={} groundBodyId={} pulses={} reason={} detail={}",
                lease.dimensionId,
                lease.oldGroundBodyId,
                attempts,
                reason,
                detail
        );
        // The pulse count is passed in the attempts slot, so the message reports pulses rather
        // than re-pauses.
        return barrierFailure(lease, "post_remove_drain", attempts, readRunningForFailure(lease), reason, detail);
    }

    // Used only for failure messages: a non-Boolean result or any exception yields null, which
    // prints as "unknown".
    private static Boolean readRunningForFailure(UnloadLease lease) {
        try {
            Object raw = invoke(lease.getRunning, lease.pipeline);
            return raw instanceof Boolean running ? running : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Shorthand for failures that have no machine-readable reason; the message then omits the
    // reason part.
    private static IllegalStateException barrierFailure(
            UnloadLease lease,
            String stage,
            int lateReassertions,
            Boolean running,
            String detail
    ) {
        return barrierFailure(lease, stage, lateReassertions, running, null, detail);
    }

    // Builds one message carrying the dimension id, stage, attempt count, running state, current
    // thread state, commit flag, optional reason and detail, so a single log line shows whether
    // removeDimension had already run.
    private static IllegalStateException barrierFailure(
            UnloadLease lease,
            String stage,
            int lateReassertions,
            Boolean running,
            String reason,
            String detail
    ) {
        // The thread state is read when the message is built, which may differ from the state
        // observed when the failure was detected.
        Thread.State state = lease.physicsThread == null ? null : lease.physicsThread.getState();
        return new IllegalStateException(
                "VS unload barrier terminal failure dimensionId=" + lease.dimensionId
                        + " stage=" + stage
                        + " attempts=" + lateReassertions
                        + " running=" + (running == null ? "unknown" : running)
                        + " threadState=" + (state == null ? "unknown" : state)
                        + " removeDimensionCommitted=" + lease.removeDimensionCommitted
                        + (reason == null ? "" : " reason=" + reason)
                        + " detail=" + detail
        );
    }

    // Reads the Physics state without pausing: resolved is true only when pipeline and thread were
    // found, and alive additionally needs a thread that is neither dead nor TERMINATED.
    public static PhysicsHealth inspectPhysicsHealth(MinecraftServer server) {
        if (!isLoaded()) {
            return new PhysicsHealth(false, false, "unknown", "unknown", "VS not installed");
        }
        if (server == null) {
            return new PhysicsHealth(false, false, "unknown", "unknown", "server is null");
        }
        try {
            Method getPipeline = findPublicNoArgMethod(server.getClass(), "getVsPipeline");
            Object pipeline = invoke(getPipeline, server);
            if (pipeline == null) {
                return new PhysicsHealth(false, false, "unknown", "unknown", "VS pipeline is null");
            }
            Method getRunning = findPublicNoArgMethod(pipeline.getClass(), "getArePhysicsRunning");
            Object rawRunning = invoke(getRunning, pipeline);
            String running = rawRunning instanceof Boolean b ? Boolean.toString(b) : "unknown";
            Thread physicsThread = findUniqueThreadFieldValue(pipeline);
            if (physicsThread == null) {
                return new PhysicsHealth(false, false, running, "unknown", "VS physics thread field could not be resolved");
            }
            Thread.State state = physicsThread.getState();
            boolean alive = physicsThread.isAlive() && state != Thread.State.TERMINATED;
            // The running value stays a string so that a non-Boolean result can be reported as
            // "unknown" rather than forced to true or false.
            return new PhysicsHealth(true, alive, running, state.name(), alive ? "healthy" : "physics thread not alive");
        } catch (Throwable t) {
            return new PhysicsHealth(false, false, "unknown", "unknown", rootMessage(t));
        }
    }

    /**
     * Checks, without pausing Physics, whether VS has dropped every reference to the removed dimension
     * and its old ground body.
     */
    public static NaturalRemovalSnapshot inspectNaturalRemovalAcknowledgement(
            MinecraftServer server,
            String dimensionId,
            long oldGroundBodyId
    ) {
        // The snapshot reads game ground, Physics ships, Physics ground and a forensic scan in
        // that order; a structural problem with pipeline, stage or maps returns BLOCKED instead of
        // NOT_CLEAR.
        if (!isLoaded()) {
            return NaturalRemovalSnapshot.blocked("VS not installed");
        }
        if (server == null || dimensionId == null || dimensionId.isBlank()) {
            return NaturalRemovalSnapshot.blocked("missing server/dimension id");
        }
        try {
            Object shipWorld = getShipWorld(server);
            Object rawGameGround = getGameGroundMap(shipWorld).get(dimensionId);
            // A game ground value that is not a number is recorded as INVALID here instead of
            // failing, and it makes the snapshot unreliable below.
            GroundObservation gameGround = observeGroundValue(rawGameGround, oldGroundBodyId);

            Method getPipeline = findPublicNoArgMethod(server.getClass(), "getVsPipeline");
            Object pipeline = invoke(getPipeline, server);
            if (pipeline == null) {
                return NaturalRemovalSnapshot.blocked("VS pipeline is null");
            }
            Method getRunning = findPublicNoArgMethod(pipeline.getClass(), "getArePhysicsRunning");
            Object rawRunning = invoke(getRunning, pipeline);
            String running = rawRunning instanceof Boolean b ? Boolean.toString(b) : "unknown";
            Thread physicsThread = findUniqueThreadFieldValue(pipeline);
            if (physicsThread == null) {
                return NaturalRemovalSnapshot.blocked("VS physics thread field could not be resolved");
            }
            Thread.State threadState = physicsThread.getState();
            // A dead Physics thread marks the whole process degraded, which also disables
            // stage-correct removal for every dimension.
            if (!physicsThread.isAlive() || threadState == Thread.State.TERMINATED) {
                String detail = "VS physics thread is not alive during natural acknowledgement";
                markPhysicsCompatibilityDegraded(detail);
                return NaturalRemovalSnapshot.physicsDead(running, threadState, detail);
            }

            Object physicsStage = findUniqueFieldValueByTypeName(pipeline, PHYSICS_STAGE_CLASS);
            if (physicsStage == null) {
                return NaturalRemovalSnapshot.blocked(
                        "VS physics stage " + PHYSICS_STAGE_CLASS + " could not be resolved",
                        running,
                        threadState
                );
            }
            // Same Map reads as in inspectPausedPhysics, but done while Physics may be running, so
            // the values are a snapshot that can change right after.
            Method getPhysShips = findPublicMapNoArgMethod(physicsStage.getClass(), "b");
            Object rawPhysShips = invoke(getPhysShips, physicsStage);
            if (!(rawPhysShips instanceof Map<?, ?> physShipsByDimension)) {
                return NaturalRemovalSnapshot.blocked(
                        "VS physics ship map is not a Map: " + className(rawPhysShips),
                        running,
                        threadState
                );
            }
            Object dimensionShips = physShipsByDimension.get(dimensionId);
            boolean oldBodyPresent = containsLongKeyStrict(dimensionShips, oldGroundBodyId);

            Method getPhysicsGroundMap = findPublicMapNoArgMethod(physicsStage.getClass(), "h");
            Object rawPhysicsGroundMap = invoke(getPhysicsGroundMap, physicsStage);
            if (!(rawPhysicsGroundMap instanceof Map<?, ?> physicsGroundMap)) {
                return NaturalRemovalSnapshot.blocked(
                        "VS physics ground map is not a Map: " + className(rawPhysicsGroundMap),
                        running,
                        threadState
                );
            }
            GroundObservation physicsGround = observeGroundValue(
                    physicsGroundMap.get(dimensionId),
                    oldGroundBodyId
            );
            // Scans the container fields of the pipeline and the stage for any remaining string
            // equal to the dimension id or number equal to the old body id.
            ForensicInventory forensic = inspectForensicContainers(pipeline, physicsStage, dimensionId, oldGroundBodyId);
            // Reliable needs a scan without errors and valid numeric or absent ground values on
            // both sides.
            boolean reliable = forensic.errors().isEmpty()
                    && gameGround.state() != NaturalGroundState.INVALID
                    && physicsGround.state() != NaturalGroundState.INVALID;
            // Clear additionally needs both ground mappings absent, no old body in the ship map,
            // and no forensic hits.
            boolean clear = reliable
                    && gameGround.state() == NaturalGroundState.ABSENT
                    && !oldBodyPresent
                    && physicsGround.state() == NaturalGroundState.ABSENT
                    && forensic.targetHits().isEmpty();
            // Physics alive is reported as true here because the dead case returned earlier.
            return new NaturalRemovalSnapshot(
                    clear ? NaturalSnapshotState.CLEAR : NaturalSnapshotState.NOT_CLEAR,
                    true,
                    running,
                    threadState == null ? "unknown" : threadState.name(),
                    gameGround.state().name(),
                    gameGround.mappedBodyId(),
                    oldBodyPresent,
                    physicsGround.state().name(),
                    physicsGround.mappedBodyId(),
                    forensic.targetHits().size(),
                    forensic.signature(),
                    forensic.targetHits().isEmpty() ? "none" : String.join("|", forensic.targetHits()),
                    forensic.errors().isEmpty() ? "none" : String.join("|", forensic.errors()),
                    reliable,
                    clear ? "natural acknowledgement snapshot clear" : "natural acknowledgement not yet clear"
            );
        } catch (Throwable t) {
            String detail = rootMessage(t);
            return NaturalRemovalSnapshot.blocked(detail);
        }
    }

    // Classifies a raw ground-map value: null is ABSENT, a number equal to the old id is
    // EXACT_OLD, another number is DIFFERENT, anything else is INVALID.
    private static GroundObservation observeGroundValue(Object raw, long oldGroundBodyId) {
        if (raw == null) {
            return new GroundObservation(NaturalGroundState.ABSENT, null);
        }
        if (raw instanceof Number number) {
            long mapped = number.longValue();
            return new GroundObservation(
                    mapped == oldGroundBodyId ? NaturalGroundState.EXACT_OLD : NaturalGroundState.DIFFERENT,
                    mapped
            );
        }
        return new GroundObservation(NaturalGroundState.INVALID, null);
    }

    // Inventory, hits and errors are sorted so that identical VS states produce identical strings
    // whatever the reflection order.
    private static ForensicInventory inspectForensicContainers(
            Object pipeline,
            Object physicsStage,
            String dimensionId,
            long oldGroundBodyId
    ) {
        List<String> inventory = new ArrayList<>();
        List<String> targetHits = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        inspectContainerFields("pipeline", pipeline, dimensionId, oldGroundBodyId, inventory, targetHits, errors);
        inspectContainerFields("physicsStage", physicsStage, dimensionId, oldGroundBodyId, inventory, targetHits, errors);
        inventory.sort(Comparator.naturalOrder());
        targetHits.sort(Comparator.naturalOrder());
        errors.sort(Comparator.naturalOrder());
        // Each inventory entry includes the container's identity hash, so the signature changes
        // when VS swaps a container for a new object even if its contents match.
        String signature = inventory.isEmpty() ? "none" : String.join(";", inventory);
        return new ForensicInventory(signature, List.copyOf(targetHits), List.copyOf(errors));
    }

    // Walks the owner's class hierarchy, stopping before Object, and examines each instance
    // field's value; every field gets its own visited set and a fresh entry budget.
    private static void inspectContainerFields(
            String ownerKey,
            Object owner,
            String dimensionId,
            long oldGroundBodyId,
            List<String> inventory,
            List<String> targetHits,
            List<String> errors
    ) {
        if (owner == null) {
            return;
        }
        Set<String> seenFieldKeys = new HashSet<>();
        Class<?> type = owner.getClass();
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                // Static and synthetic fields are skipped, so only per-instance state of the owner
                // is scanned.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                // The key combines owner label, declaring class simple name and field name; the
                // seen set skips a key that appears twice.
                String fieldKey = ownerKey + "." + current.getSimpleName() + "#" + field.getName();
                if (!seenFieldKeys.add(fieldKey)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(owner);
                    // Values that are neither collections nor named like one are not inventoried
                    // at all.
                    if (!isForensicContainerLike(value)) {
                        continue;
                    }
                    Integer size = forensicContainerSize(value);
                    // Entries take the form key:class:size=N:id=hex, with "?" when the size cannot
                    // be read.
                    inventory.add(fieldKey + ":" + value.getClass().getName()
                            + ":size=" + (size == null ? "?" : size)
                            + ":id=" + Integer.toHexString(System.identityHashCode(value)));
                    // Only real Map or Collection values are traversed; container-like objects
                    // matched by class name are inventoried but never searched.
                    if (value instanceof Map<?, ?> || value instanceof Collection<?>) {
                        IdentityHashMap<Object, Boolean> visited = new IdentityHashMap<>();
                        int[] budget = {FORENSIC_MAX_CONTAINER_ENTRIES};
                        collectExactTargetHits(
                                value,
                                fieldKey,
                                dimensionId,
                                oldGroundBodyId,
                                FORENSIC_MAX_RECURSION_DEPTH,
                                visited,
                                budget,
                                targetHits,
                                errors
                        );
                    }
                } catch (Throwable t) {
                    // A field that cannot be read or traversed adds an error, which makes the
                    // whole snapshot unreliable.
                    errors.add(fieldKey + "=" + rootMessage(t));
                }
            }
        }
    }

    // Besides Map and Collection, a value counts as container-like when its class name contains
    // "map", "queue" or "collection" in any letter case.
    private static boolean isForensicContainerLike(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Map<?, ?> || value instanceof Collection<?>) {
            return true;
        }
        String name = value.getClass().getName().toLowerCase(java.util.Locale.ROOT);
        return name.contains("map") || name.contains("queue") || name.contains("collection");
    }

    // Maps and Collections report size directly; other objects need a public no-arg size method
    // returning a Number, otherwise null.
    private static Integer forensicContainerSize(Object value) {
        try {
            if (value instanceof Map<?, ?> map) {
                return map.size();
            }
            if (value instanceof Collection<?> collection) {
                return collection.size();
            }
            Method size = value.getClass().getMethod("size");
            size.setAccessible(true);
            Object raw = size.invoke(value);
            return raw instanceof Number number ? number.intValue() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Depth trace from 2: the field's container is entered, each key, value or element is checked
    // at depth 1, nested containers there are entered, and their members are checked at depth 0
    // but not entered further.
    private static void collectExactTargetHits(
            Object value,
            String path,
            String dimensionId,
            long oldGroundBodyId,
            int depth,
            IdentityHashMap<Object, Boolean> visited,
            int[] budget,
            List<String> targetHits,
            List<String> errors
    ) {
        // Stops at a null value, an exhausted budget, or 32 recorded hits across the whole scan.
        if (value == null || budget[0] <= 0 || targetHits.size() >= 32) {
            return;
        }
        // Matching comes before the depth check, so scalars at depth 0 are still compared even
        // though nothing there is entered.
        if (matchesExactTarget(value, dimensionId, oldGroundBodyId)) {
            targetHits.add(path + "=" + forensicValue(value));
            return;
        }
        if (depth <= 0 || (!(value instanceof Map<?, ?>) && !(value instanceof Collection<?>))) {
            return;
        }
        // Identity-based visited tracking stops cycles and repeated shared containers; it is
        // recorded only for containers, after the match test.
        if (visited.put(value, Boolean.TRUE) != null) {
            return;
        }
        if (value instanceof Map<?, ?> map) {
            int index = 0;
            try {
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    // Post-decrement: with the budget at 1 the entry is processed and the budget
                    // becomes 0, so the next entry stops the walk; each map entry costs one unit
                    // for its key and value together.
                    if (budget[0]-- <= 0 || targetHits.size() >= 32) {
                        return;
                    }
                    collectExactTargetHits(entry.getKey(), path + "[k" + index + "]", dimensionId,
                            oldGroundBodyId, depth - 1, visited, budget, targetHits, errors);
                    collectExactTargetHits(entry.getValue(), path + "[v" + index + "]", dimensionId,
                            oldGroundBodyId, depth - 1, visited, budget, targetHits, errors);
                    index++;
                }
            } catch (Throwable t) {
                errors.add(path + "=" + rootMessage(t));
            }
            return;
        }
        Collection<?> collection = (Collection<?>) value;
        int index = 0;
        try {
            for (Object element : collection) {
                if (budget[0]-- <= 0 || targetHits.size() >= 32) {
                    return;
                }
                collectExactTargetHits(element, path + "[" + index + "]", dimensionId,
                        oldGroundBodyId, depth - 1, visited, budget, targetHits, errors);
                index++;
            }
        } catch (Throwable t) {
            errors.add(path + "=" + rootMessage(t));
        }
    }

    // Strings match only the exact dimension id; numbers match when their long value equals the
    // old body id.
    private static boolean matchesExactTarget(Object value, String dimensionId, long oldGroundBodyId) {
        if (value instanceof String text) {
            return dimensionId.equals(text);
        }
        return value instanceof Number number && number.longValue() == oldGroundBodyId;
    }

    // Hits are shown with "dim:" or "body:" prefixes so the kind of reference is visible in the
    // joined hit string.
    private static String forensicValue(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String text) {
            return "dim:" + text;
        }
        if (value instanceof Number number) {
            return "body:" + number.longValue();
        }
        return value.getClass().getName();
    }

    /**
     * Removes the stale Physics ground mapping of a remounted dimension once VS has dropped the game-side
     * mapping and the old body. A pause taken here is always released before returning.
     */
    public static CleanupResult tryFinalizeRemountCleanup(
            MinecraftServer server,
            String dimensionId,
            long oldGroundBodyId
    ) {
        // With VS absent, nothing can be stale, so the cleanup is reported ready.
        if (!isLoaded()) {
            return CleanupResult.ready("VS not installed");
        }
        // Declared outside the try so the finally block can resume a pause taken by this call.
        Object pipeline = null;
        Method setRunning = null;
        boolean ownsPause = false;
        try {
            Object shipWorld = getShipWorld(server);
            Map<?, ?> gameGroundMap = getGameGroundMap(shipWorld);
            Object currentGameGround = gameGroundMap.get(dimensionId);
            // The game side must have dropped the mapping first: a different body or a non-number
            // blocks, while the exact old body means VS has not finished and the caller waits.
            if (currentGameGround != null) {
                if (currentGameGround instanceof Number number && number.longValue() != oldGroundBodyId) {
                    return CleanupResult.blocked(
                            "VS game-side dimension now maps to a different ground body: " + number.longValue()
                    );
                }
                if (!(currentGameGround instanceof Number)) {
                    return CleanupResult.blocked(
                            "VS game-side ground mapping is non-numeric: " + className(currentGameGround)
                    );
                }
                return CleanupResult.waiting(
                        "VS game-side ground mapping has not reached CLEAR_FOR_RESET yet"
                );
            }

            Method getPipeline = findPublicNoArgMethod(server.getClass(), "getVsPipeline");
            pipeline = invoke(getPipeline, server);
            if (pipeline == null) {
                return CleanupResult.blocked("VS pipeline is null");
            }
            Method getRunning = findPublicNoArgMethod(pipeline.getClass(), "getArePhysicsRunning");
            setRunning = findPublicMethod(pipeline.getClass(), "setArePhysicsRunning", boolean.class);
            Thread physicsThread = findUniqueThreadFieldValue(pipeline);
            if (physicsThread == null) {
                return CleanupResult.blocked("VS physics thread field could not be resolved");
            }
            if (!physicsThread.isAlive() || physicsThread.getState() == Thread.State.TERMINATED) {
                return CleanupResult.blocked("VS physics thread is not alive");
            }
            Object rawRunning = invoke(getRunning, pipeline);
            if (!(rawRunning instanceof Boolean running)) {
                return CleanupResult.blocked("VS getArePhysicsRunning did not return boolean");
            }
            // Physics already paused by another party yields WAITING without taking ownership, so
            // finally has nothing to resume.
            if (!running) {
                return CleanupResult.waiting("VS physics is already paused externally");
            }
            // Ownership is recorded right after the pause request, so every return below, and any
            // exception, resumes Physics in finally.
            invoke(setRunning, pipeline, false);
            ownsPause = true;
            // A pause that does not settle within the timeout is released by finally and reported
            // as WAITING for a later retry.
            if (!waitForPausedThread(physicsThread, PAUSE_TIMEOUT_MILLIS)) {
                return CleanupResult.waiting(
                        "VS physics did not enter WAITING state within " + PAUSE_TIMEOUT_MILLIS + " ms"
                );
            }

            PausedPhysicsInspection inspection = inspectPausedPhysics(
                    pipeline,
                    getRunning,
                    physicsThread,
                    dimensionId,
                    oldGroundBodyId
            );
            // Running Physics means the pause was lost, so ownership is cleared and finally does
            // not resume it.
            if (inspection.failure() != InspectionFailure.NONE) {
                if (inspection.failure() == InspectionFailure.PHYSICS_RUNNING) {
                    ownsPause = false;
                }
                // Dead threads and wrong shapes block; a running or not-yet-parked Physics leads
                // to a retry.
                return switch (inspection.failure()) {
                    case PHYSICS_DEAD, SHAPE_INVALID -> CleanupResult.blocked(inspection.detail());
                    case PHYSICS_RUNNING, PHYSICS_NOT_QUIESCENT -> CleanupResult.waiting(inspection.detail());
                    case NONE -> CleanupResult.blocked("unexpected empty Physics inspection failure");
                };
            }
            // The old body still being present means VS has not finished its own removal, so the
            // stale ground entry is left alone for now.
            if (inspection.oldBodyState() == OldBodyState.PRESENT) {
                return CleanupResult.waiting(
                        "old VS physical ground body " + oldGroundBodyId + " is still present"
                );
            }
            if (inspection.groundState() == PhysicsGroundState.ABSENT) {
                SolveZo.LOGGER.info(
                        "WDL runtime VS_PHYSICS_CLEANUP already-clear dimensionId={} oldGroundBodyId={}",
                        dimensionId,
                        oldGroundBodyId
                );
                return CleanupResult.ready("physics ground mapping already clear");
            }
            // A mapping to another body belongs to a newer registration and is never removed here.
            if (inspection.groundState() == PhysicsGroundState.DIFFERENT) {
                return CleanupResult.blocked(
                        "VS physics ground mapping changed from expected " + oldGroundBodyId
                                + " to " + inspection.mappedGroundBodyId() + "; refusing to remove it"
                );
            }
            // Guards against an INVALID state or a missing map reaching the remove call.
            if (inspection.groundState() != PhysicsGroundState.EXACT_OLD
                    || inspection.mutablePhysicsGroundMap() == null) {
                return CleanupResult.blocked("VS physics ground mapping inspection is invalid");
            }
            // Removes from the live Physics ground map while Physics is paused; the removed value
            // must be the exact old id.
            Object removed = inspection.mutablePhysicsGroundMap().remove(dimensionId);
            if (!(removed instanceof Number number) || number.longValue() != oldGroundBodyId) {
                return CleanupResult.blocked("VS physics stale mapping changed while cleanup was paused");
            }
            SolveZo.LOGGER.info(
                    "WDL runtime VS_PHYSICS_CLEANUP REMOVED_STALE_GROUND dimensionId={} groundBodyId={} physicsThreadState={}",
                    dimensionId,
                    oldGroundBodyId,
                    physicsThread.getState()
            );
            return CleanupResult.ready("stale VS 2.4.11 physics ground mapping removed");
        } catch (Throwable t) {
            SolveZo.LOGGER.warn(
                    "WDL runtime VS physics remount cleanup failed dimensionId={} groundBodyId={}: {}",
                    dimensionId,
                    oldGroundBodyId,
                    rootMessage(t)
            );
            return CleanupResult.blocked(rootMessage(t));
        } finally {
            // Runs on every exit path; it resumes only when ownsPause is still true.
            resumeOwnedPause(pipeline, setRunning, ownsPause, "remount cleanup attempt");
        }
    }

    // Reads both tracking fields and checks their shapes before any caller relies on them; the
    // wrong shape throws IllegalStateException.
    private static TrackingState validateTrackingFields(
            MinecraftServer server,
            Field loadedLevelsField,
            Field dimensionToLevelField
    ) throws Exception {
        Object rawLoadedLevels = loadedLevelsField.get(server);
        Object rawDimensionToLevel = dimensionToLevelField.get(server);
        if (!(rawLoadedLevels instanceof Set<?> loadedLevels)) {
            throw new IllegalStateException(
                    "VS loadedLevels field is not a Set: " + className(rawLoadedLevels)
            );
        }
        if (!(rawDimensionToLevel instanceof Map<?, ?> dimensionToLevel)) {
            throw new IllegalStateException(
                    "VS dimensionToLevelMap field is not a Map: " + className(rawDimensionToLevel)
            );
        }
        // Writing each value back unchanged makes a field that cannot be set fail here, before any
        // caller attempts a real replacement.
        loadedLevelsField.set(server, rawLoadedLevels);
        dimensionToLevelField.set(server, rawDimensionToLevel);
        return new TrackingState(loadedLevels, dimensionToLevel);
    }

    // Resumes Physics only for a pause the caller owns; a failing resume is logged at error level
    // and not rethrown, so cleanup paths always finish.
    private static void resumeOwnedPause(
            Object pipeline,
            Method setRunning,
            boolean ownsPause,
            String phase
    ) {
        if (!ownsPause || pipeline == null || setRunning == null) {
            return;
        }
        try {
            invoke(setRunning, pipeline, true);
            SolveZo.LOGGER.debug("WDL runtime VS_UNLOAD_BARRIER RESUME context={}", phase);
        } catch (Throwable resumeFailure) {
            SolveZo.LOGGER.error(
                    "WDL runtime FAILED TO RESUME Valkyrien Skies physics after {}",
                    phase,
                    resumeFailure
            );
        }
    }

    // Throws when the server returns no ship world, so callers never handle a null ship world.
    private static Object getShipWorld(MinecraftServer server) throws Exception {
        Method getShipObjectWorld = findPublicNoArgMethod(server.getClass(), "getShipObjectWorld");
        Object shipWorld = invoke(getShipObjectWorld, server);
        if (shipWorld == null) {
            throw new IllegalStateException("Valkyrien Skies ship world is not initialized");
        }
        return shipWorld;
    }

    // Returns the Map from getDimensionToGroundBodyIdImmutable; this code only reads it and never
    // edits it.
    private static Map<?, ?> getGameGroundMap(Object shipWorld) throws Exception {
        Method getDimensionMap = findPublicNoArgMethod(shipWorld.getClass(), "getDimensionToGroundBodyIdImmutable");
        Object raw = invoke(getDimensionMap, shipWorld);
        if (raw instanceof Map<?, ?> map) {
            return map;
        }
        throw new IllegalStateException(
                "VS getDimensionToGroundBodyIdImmutable did not return a Map: " + className(raw)
        );
    }

    // Polls every 2 ms until the thread is parked, dead, or the timeout passes; after the deadline
    // one last state read decides the result.
    private static boolean waitForPausedThread(Thread thread, long timeoutMillis) {
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (System.nanoTime() < deadline) {
            Thread.State state = thread.getState();
            if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) {
                return true;
            }
            if (state == Thread.State.TERMINATED || !thread.isAlive()) {
                return false;
            }
            try {
                Thread.sleep(2L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // The final read covers a thread that parks between the last poll and the deadline.
        Thread.State finalState = thread.getState();
        return finalState == Thread.State.WAITING || finalState == Thread.State.TIMED_WAITING;
    }

    // Scans fields declared exactly as Thread through the whole hierarchy; the same thread in
    // several fields is fine, but two distinct threads return null.
    private static Thread findUniqueThreadFieldValue(Object owner) throws IllegalAccessException {
        Thread found = null;
        for (Class<?> current = owner.getClass(); current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getType() != Thread.class) {
                    continue;
                }
                field.setAccessible(true);
                Object raw = field.get(owner);
                // Null field values fail the instanceof test and are skipped.
                if (raw instanceof Thread thread) {
                    if (found != null && found != thread) {
                        return null;
                    }
                    found = thread;
                }
            }
        }
        return found;
    }

    // Like the thread lookup but matched by declared type name; null values are skipped and two
    // distinct non-null values return null.
    private static Object findUniqueFieldValueByTypeName(Object owner, String typeName) throws IllegalAccessException {
        Object found = null;
        for (Class<?> current = owner.getClass(); current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (!field.getType().getName().equals(typeName)) {
                    continue;
                }
                field.setAccessible(true);
                Object raw = field.get(owner);
                if (raw == null) {
                    continue;
                }
                if (found != null && found != raw) {
                    return null;
                }
                found = raw;
            }
        }
        return found;
    }

    // Returns the first public no-arg method with this name whose return type is Map or a subtype
    // of it.
    private static Method findPublicMapNoArgMethod(Class<?> type, String name) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)
                    && method.getParameterCount() == 0
                    && Map.class.isAssignableFrom(method.getReturnType())) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name + "() -> Map");
    }

    private static Method findPublicNoArgMethod(Class<?> type, String name) throws NoSuchMethodException {
        return findPublicMethod(type, name);
    }

    // Parameter types must match by identity, so boolean.class and Boolean.class are different;
    // the first matching public method is returned.
    private static Method findPublicMethod(Class<?> type, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != parameterTypes.length) {
                continue;
            }
            boolean matches = true;
            for (int i = 0; i < params.length; i++) {
                if (params[i] != parameterTypes[i]) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name);
    }

    // Tries an exact name match up the hierarchy first; failing that, accepts a single field whose
    // name ends with the wanted name, and two such fields throw as ambiguous.
    private static Field findField(Class<?> type, String wantedName) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().equals(wantedName)) {
                    return field;
                }
            }
            current = current.getSuperclass();
        }
        // The suffix pass starts again from the given class, so a suffix match in a subclass and
        // one in a superclass both count toward ambiguity.
        Field candidate = null;
        current = type;
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().endsWith(wantedName)) {
                    if (candidate != null) {
                        throw new NoSuchFieldException(
                                "Ambiguous VS field suffix '" + wantedName + "' on " + type.getName()
                        );
                    }
                    candidate = field;
                }
            }
            current = current.getSuperclass();
        }
        if (candidate != null) {
            return candidate;
        }
        throw new NoSuchFieldException(type.getName() + "#" + wantedName);
    }

    // Unwraps InvocationTargetException so callers see the exception VS itself threw; a
    // non-Exception, non-Error cause is wrapped in RuntimeException.
    private static Object invoke(Method method, Object target, Object... args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception exception) {
                throw exception;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(cause);
        }
    }

    // Follows the cause chain to its end and returns that message, or the class simple name when
    // the message is null or blank.
    private static String rootMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    private static String className(Object value) {
        return value == null ? "null" : value.getClass().getName();
    }

    private static String fieldLabel(Field field) {
        return field.getDeclaringClass().getName() + "#" + field.getName();
    }


    // Holds the reflected handles and captured ids from stage-correct preflight; it owns no
    // Physics pause, and closing only blocks a later commit.
    public static final class StageRemovalPrepared {
        private final MinecraftServer server;
        private final ServerLevel level;
        private final String logicalId;
        private final String vsVersion;
        private final String dimensionId;
        private final long oldGroundBodyId;
        private final Object shipWorld;
        private final Method removeDimension;
        private final Field loadedLevelsField;
        private final Field dimensionToLevelField;
        private final Object pipeline;
        private final Method getRunning;
        private final Thread physicsThread;
        private final long preparedTick;
        /**
         * Set by commitStageCorrectRemove just before removeDimension is invoked, and never reset.
         */
        private boolean removeCommitted;
        /**
         * Checked only by requireOpen; nothing in this class releases any resource when it is
         * closed.
         */
        private boolean closed;

        private StageRemovalPrepared(
                MinecraftServer server, ServerLevel level, String logicalId, String vsVersion,
                String dimensionId, long oldGroundBodyId, Object shipWorld, Method removeDimension,
                Field loadedLevelsField, Field dimensionToLevelField, Object pipeline, Method getRunning,
                Thread physicsThread, long preparedTick
        ) {
            this.server = server;
            this.level = level;
            this.logicalId = logicalId;
            this.vsVersion = vsVersion;
            this.dimensionId = dimensionId;
            this.oldGroundBodyId = oldGroundBodyId;
            this.shipWorld = shipWorld;
            this.removeDimension = removeDimension;
            this.loadedLevelsField = loadedLevelsField;
            this.dimensionToLevelField = dimensionToLevelField;
            this.pipeline = pipeline;
            this.getRunning = getRunning;
            this.physicsThread = physicsThread;
            this.preparedTick = preparedTick;
        }

        public String logicalId() { return logicalId; }
        public String vsVersion() { return vsVersion; }
        public String dimensionId() { return dimensionId; }
        public long oldGroundBodyId() { return oldGroundBodyId; }
        public ServerLevel level() { return level; }
        public boolean removeCommitted() { return removeCommitted; }

        /**
         * A null thread counts as not alive; used after a failed removeDimension to decide whether
         * to mark Physics degraded.
         */
        public boolean physicsAlive() {
            return physicsThread != null && physicsThread.isAlive()
                    && physicsThread.getState() != Thread.State.TERMINATED;
        }

        /**
         * Reads the live running state; failures or non-Boolean results give "unknown" rather than
         * an exception.
         */
        public String physicsRunningEvidence() {
            try {
                Object raw = invoke(getRunning, pipeline);
                return raw instanceof Boolean b ? Boolean.toString(b) : "unknown";
            } catch (Throwable ignored) {
                return "unknown";
            }
        }

        private void requireOpen() {
            if (closed) {
                throw new IllegalStateException("stage removal preflight is closed");
            }
        }

        /**
         * Idempotent; after this, commitStageCorrectRemove rejects the object in requireOpen.
         */
        public void close() {
            closed = true;
        }
    }

    // Outcome of stage-correct preflight; only READY carries a prepared object.
    public enum StageRemovalPrepareState { NOT_PRESENT, READY, BLOCKED }

    // The prepared object is non-null only in the READY state.
    public record StageRemovalPrepareResult(
            StageRemovalPrepareState state,
            String detail,
            StageRemovalPrepared prepared
    ) {
        public static StageRemovalPrepareResult notPresent() {
            return new StageRemovalPrepareResult(StageRemovalPrepareState.NOT_PRESENT, "VS not installed", null);
        }

        public static StageRemovalPrepareResult ready(StageRemovalPrepared prepared) {
            return new StageRemovalPrepareResult(StageRemovalPrepareState.READY, "stage-correct removal prepared", prepared);
        }

        public static StageRemovalPrepareResult blocked(String detail) {
            return new StageRemovalPrepareResult(StageRemovalPrepareState.BLOCKED, detail, null);
        }

        public boolean ready() { return state == StageRemovalPrepareState.READY; }
    }

    // Outcome of a successful stage-correct commit; removeCommitted is true whenever this is
    // returned.
    public record StageRemovalCommitResult(
            String dimensionId, long oldGroundBodyId, boolean removeCommitted,
            boolean removedFromLoadedLevels, boolean removedFromDimensionMap
    ) {
    }
    // Outcome of commitRemoveDimension; notPresent uses "n/a" and a null body id, while a
    // successful commit reports true for VS presence and core removal.
    public record Result(
            boolean vsPresent,
            String dimensionId,
            Long groundBodyId,
            boolean removedFromVsCore,
            boolean removedFromLoadedLevels,
            boolean removedFromDimensionMap
    ) {
        public static Result notPresent() {
            return new Result(false, "n/a", null, false, false, false);
        }
    }

    // Preflight outcomes: READY holds a lease, WAITING suggests a retry, and BLOCKED means the
    // unload must not go ahead.
    public enum UnloadPrepareState {
        NOT_PRESENT,
        READY,
        WAITING,
        BLOCKED
    }

    // Only the READY factory puts a lease in the result; the other factories leave it null.
    public record UnloadPrepareResult(
            UnloadPrepareState state,
            String detail,
            UnloadLease lease
    ) {
        public static UnloadPrepareResult notPresent() {
            return new UnloadPrepareResult(UnloadPrepareState.NOT_PRESENT, "VS not installed", null);
        }

        public static UnloadPrepareResult ready(UnloadLease lease) {
            return new UnloadPrepareResult(UnloadPrepareState.READY, "VS unload barrier acquired", lease);
        }

        public static UnloadPrepareResult waiting(String detail) {
            return new UnloadPrepareResult(UnloadPrepareState.WAITING, detail, null);
        }

        public static UnloadPrepareResult blocked(String detail) {
            return new UnloadPrepareResult(UnloadPrepareState.BLOCKED, detail, null);
        }

        /**
         * True only for WAITING, which covers a Physics pause that is external or not yet settled.
         */
        public boolean waitsForPhysics() {
            return state == UnloadPrepareState.WAITING;
        }

        /**
         * True only for BLOCKED; NOT_PRESENT neither waits nor blocks.
         */
        public boolean blocksUnload() {
            return state == UnloadPrepareState.BLOCKED;
        }
    }

    /**
     * Holds a VS Physics pause and the reflected handles needed to remove one dimension.
     * Closing the lease resumes Physics if the pause is still owned.
     */
    public static final class UnloadLease implements AutoCloseable {
        private final MinecraftServer server;
        private final ServerLevel level;
        private final String dimensionId;
        private final long oldGroundBodyId;
        private final Object shipWorld;
        private final Method removeDimension;
        private final Field loadedLevelsField;
        private final Field dimensionToLevelField;
        private final Object pipeline;
        private final Method getRunning;
        private final Method setRunning;
        private final Thread physicsThread;
        /**
         * Changed by quiescence checks, drain pulses and failure handling; close resumes Physics
         * only if this is still true.
         */
        private boolean ownsPause;
        /**
         * Set only after removeDimension returns normally, and included in every barrier failure
         * message.
         */
        private boolean removeDimensionCommitted;
        /**
         * Once set, requireOpen rejects further commit or drain steps on this lease.
         */
        private boolean closed;

        private UnloadLease(
                MinecraftServer server,
                ServerLevel level,
                String dimensionId,
                long oldGroundBodyId,
                Object shipWorld,
                Method removeDimension,
                Field loadedLevelsField,
                Field dimensionToLevelField,
                Object pipeline,
                Method getRunning,
                Method setRunning,
                Thread physicsThread,
                boolean ownsPause
        ) {
            this.server = server;
            this.level = level;
            this.dimensionId = dimensionId;
            this.oldGroundBodyId = oldGroundBodyId;
            this.shipWorld = shipWorld;
            this.removeDimension = removeDimension;
            this.loadedLevelsField = loadedLevelsField;
            this.dimensionToLevelField = dimensionToLevelField;
            this.pipeline = pipeline;
            this.getRunning = getRunning;
            this.setRunning = setRunning;
            this.physicsThread = physicsThread;
            this.ownsPause = ownsPause;
        }

        public String dimensionId() {
            return dimensionId;
        }

        public long oldGroundBodyId() {
            return oldGroundBodyId;
        }

        public ServerLevel level() {
            return level;
        }

        public boolean removeDimensionCommitted() {
            return removeDimensionCommitted;
        }

        private void requireOpen() {
            if (closed) {
                throw new IllegalStateException("VS unload lease is already closed");
            }
        }

        @Override
        public void close() {
            // A second close does nothing, so Physics is resumed at most once per lease.
            if (closed) {
                return;
            }
            closed = true;
            resumeOwnedPause(pipeline, setRunning, ownsPause, "scoped unload lease");
        }
    }

    // Thread state and running are strings so that "unknown" can be reported when they cannot be
    // read.
    public record PhysicsHealth(
            boolean resolved,
            boolean alive,
            String physicsRunning,
            String threadState,
            String detail
    ) {
    }

    // CLEAR and NOT_CLEAR come from a full snapshot, BLOCKED from a failed read, and PHYSICS_DEAD
    // from a dead Physics thread.
    public enum NaturalSnapshotState {
        CLEAR,
        NOT_CLEAR,
        BLOCKED,
        PHYSICS_DEAD
    }

    // Classification of a single raw ground-map value by observeGroundValue.
    private enum NaturalGroundState {
        ABSENT,
        EXACT_OLD,
        DIFFERENT,
        INVALID
    }

    // mappedBodyId is null for ABSENT and INVALID.
    private record GroundObservation(NaturalGroundState state, Long mappedBodyId) {
    }

    // Sorted inventory signature plus immutable copies of the hit and error lists.
    private record ForensicInventory(String signature, List<String> targetHits, List<String> errors) {
    }

    // Flat snapshot of one natural acknowledgement check; ground states are enum names as strings,
    // and the hits and errors are joined with "|" or set to "none".
    public record NaturalRemovalSnapshot(
            NaturalSnapshotState state,
            boolean physicsAlive,
            String physicsRunning,
            String physicsThreadState,
            String gameGroundState,
            Long gameGroundBodyId,
            boolean oldBodyPresent,
            String physicsGroundState,
            Long physicsGroundBodyId,
            int exactTargetReferenceHits,
            String inventorySignature,
            String targetReferenceHits,
            String inventoryErrors,
            boolean reliable,
            String detail
    ) {
        /**
         * Snapshot for an observation that could not read the Physics state.
         */
        public static NaturalRemovalSnapshot blocked(String detail) {
            // With a null thread state, physicsAlive in the result comes out true, because null
            // differs from TERMINATED.
            return blocked(detail, "unknown", null);
        }

        /**
         * Ground states are reported as INVALID and reliable as false, so clearForAcknowledgement
         * is false for every blocked snapshot.
         */
        public static NaturalRemovalSnapshot blocked(
                String detail,
                String physicsRunning,
                Thread.State physicsThreadState
        ) {
            return new NaturalRemovalSnapshot(
                    NaturalSnapshotState.BLOCKED,
                    physicsThreadState != Thread.State.TERMINATED,
                    physicsRunning == null ? "unknown" : physicsRunning,
                    physicsThreadState == null ? "unknown" : physicsThreadState.name(),
                    NaturalGroundState.INVALID.name(),
                    null,
                    false,
                    NaturalGroundState.INVALID.name(),
                    null,
                    0,
                    "unavailable",
                    "none",
                    "snapshot-blocked",
                    false,
                    detail
            );
        }

        /**
         * physicsAlive is false and reliable is false, so this snapshot can never clear an
         * acknowledgement.
         */
        public static NaturalRemovalSnapshot physicsDead(
                String physicsRunning,
                Thread.State physicsThreadState,
                String detail
        ) {
            return new NaturalRemovalSnapshot(
                    NaturalSnapshotState.PHYSICS_DEAD,
                    false,
                    physicsRunning == null ? "unknown" : physicsRunning,
                    physicsThreadState == null ? "unknown" : physicsThreadState.name(),
                    NaturalGroundState.INVALID.name(),
                    null,
                    false,
                    NaturalGroundState.INVALID.name(),
                    null,
                    0,
                    "unavailable",
                    "none",
                    "physics-dead",
                    false,
                    detail
            );
        }

        /**
         * Re-checks every field that went into CLEAR and also requires a live Physics thread, so a
         * hand-built record cannot pass on its state value alone.
         */
        public boolean clearForAcknowledgement() {
            return state == NaturalSnapshotState.CLEAR
                    && physicsAlive
                    && reliable
                    && NaturalGroundState.ABSENT.name().equals(gameGroundState)
                    && !oldBodyPresent
                    && NaturalGroundState.ABSENT.name().equals(physicsGroundState)
                    && exactTargetReferenceHits == 0;
        }
    }

    // Shape-checked views of the two server tracking fields as read at one moment.
    private record TrackingState(Set<?> loadedLevels, Map<?, ?> dimensionToLevel) {
    }

    // Outcomes of inspectHeadReconciliation; only RECONCILED means VS has dropped both tracking
    // entries.
    public enum HeadHandoffState {
        WAITING,
        RECONCILED,
        BLOCKED
    }

    public record HeadHandoffResult(HeadHandoffState state, String detail) {
        public static HeadHandoffResult waiting(String detail) {
            return new HeadHandoffResult(HeadHandoffState.WAITING, detail);
        }

        public static HeadHandoffResult reconciled(String detail) {
            return new HeadHandoffResult(HeadHandoffState.RECONCILED, detail);
        }

        public static HeadHandoffResult blocked(String detail) {
            return new HeadHandoffResult(HeadHandoffState.BLOCKED, detail);
        }
    }

    // Whether the Physics ship map for the dimension still holds the old ground body id.
    private enum OldBodyState {
        PRESENT,
        ABSENT
    }

    // Classification of the Physics-side ground mapping for the dimension, compared with the old
    // body id.
    private enum PhysicsGroundState {
        ABSENT,
        EXACT_OLD,
        DIFFERENT,
        INVALID
    }

    // Why a paused inspection was rejected; NONE means it succeeded.
    private enum InspectionFailure {
        NONE,
        PHYSICS_DEAD,
        PHYSICS_RUNNING,
        PHYSICS_NOT_QUIESCENT,
        SHAPE_INVALID
    }

    // Result of inspectPausedPhysics; mutablePhysicsGroundMap is the live VS map on success and
    // null on failure.
    private record PausedPhysicsInspection(
            OldBodyState oldBodyState,
            PhysicsGroundState groundState,
            Long mappedGroundBodyId,
            Map<Object, Object> mutablePhysicsGroundMap,
            InspectionFailure failure,
            String detail
    ) {
        /**
         * Failure results set the ground state to INVALID and the old body to ABSENT, so callers
         * must check failure before reading those fields.
         */
        private static PausedPhysicsInspection failure(InspectionFailure failure, String detail) {
            return new PausedPhysicsInspection(
                    OldBodyState.ABSENT,
                    PhysicsGroundState.INVALID,
                    null,
                    null,
                    failure,
                    detail
            );
        }
    }

    // Whether the id was actually present in, and removed from, each tracking collection.
    private record TrackingSyncResult(boolean removedFromLoadedLevels, boolean removedFromDimensionMap) {
    }

    // Outcomes of tryFinalizeRemountCleanup: READY when nothing stale remains, WAITING to retry
    // later, BLOCKED when cleanup must not go ahead.
    public enum CleanupState {
        READY,
        WAITING,
        BLOCKED
    }

    public record CleanupResult(CleanupState state, String detail) {
        public static CleanupResult ready(String detail) {
            return new CleanupResult(CleanupState.READY, detail);
        }

        public static CleanupResult waiting(String detail) {
            return new CleanupResult(CleanupState.WAITING, detail);
        }

        public static CleanupResult blocked(String detail) {
            return new CleanupResult(CleanupState.BLOCKED, detail);
        }
    }

    // ALLOW permits dynamic removal; SUPPRESS_RESIDENT keeps WDL worlds loaded until server
    // shutdown.
    public enum DynamicRemovalPolicy {
        ALLOW,
        SUPPRESS_RESIDENT
    }

    // Carries the version string that was checked and a readable reason next to the policy.
    public record DynamicRemovalDecision(
            DynamicRemovalPolicy policy,
            String version,
            String detail
    ) {
        /**
         * True only for SUPPRESS_RESIDENT.
         */
        public boolean suppressesRemoval() {
            return policy == DynamicRemovalPolicy.SUPPRESS_RESIDENT;
        }
    }
}
