/*
 * Runs the reset and rotation lifecycle of managed imported dimensions, keyed by normalized
 * logical id. RuntimeLifecycleSavedData is the persisted authority, and a reset journal and a
 * rotation receipt on disk serve as crash evidence. tickEnd drives player presence, grace timers
 * and arming. tickStartPreLifecycle runs recoverOnce and then readies pending resets.
 * tickStartPostLifecycle promotes mounted rotations and steps UNLOAD_REQUESTED through
 * QUARANTINED, RESTAGING, COMMIT_READY and CLEANUP_PENDING. Under the resident policy a live
 * dimension waits for a restart or is rotated to a freshly staged physical level instead of being
 * queued for unload. Process-local maps sit beside the saved data, and clearRuntime empties them.
 */
package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.DimensionRuntimeDefinition;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.gate.GateRuntimeManager;
import com.solvezo.wdl.gatehistory.GateTravelHistoryManager;
import com.solvezo.wdl.saved.PlayerSessionResumeSavedData;
import com.solvezo.wdl.saved.RuntimeLifecycleSavedData;
import com.solvezo.wdl.saved.TimedDimensionSessionSavedData;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.ImportedWorldMetadataCache;
import com.solvezo.wdl.world.runtime.ManagedPlayerTeleport;
import com.solvezo.wdl.world.runtime.OverworldReturnResolver;
import com.solvezo.wdl.world.runtime.ResidentResetCompatibilityPolicy;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.RuntimeDimensionPins;
import com.solvezo.wdl.world.runtime.ValkyrienSkiesCompat;
import com.solvezo.wdl.world.runtime.WorldMirror;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public final class RuntimeResetManager {
    /**
     * Result of classifyRotationReceiptAuthority. ACTIVE means the rotation receipt still governs
     * the dimension. HISTORICAL_BY_STATE means the lifecycle state has already moved past the
     * receipt's target runtime generation. SUPERSEDED_BY_RESET means a newer schema-2 reset
     * journal continues exactly from the receipt's target. Callers pass every non-ACTIVE result to
     * retireStaleRotationReceipt, which deletes the receipt file if it is unchanged.
     */
    private enum RotationReceiptAuthority {
        ACTIVE,
        HISTORICAL_BY_STATE,
        SUPERSEDED_BY_RESET
    }

    /**
     * The reason string only feeds log lines, for example state_generation_7 or
     * reset_7_to_8_phase_IDLE, built where the decision is made.
     */
    private record RotationReceiptDecision(RotationReceiptAuthority authority, String reason) {}

    /**
     * Answer of missingStateRecoveryAuthority when a dimension has no stored lifecycle state. NONE
     * means neither a journal nor a receipt file exists. BLOCKED means at least one exists, which
     * is evidence of an earlier operation whose state is gone, so initialization refuses to pick a
     * physical location.
     */
    private enum MissingStateRecoveryAuthority {
        NONE,
        BLOCKED
    }

    /**
     * detail holds either a file path or the journal and receipt existence flags, and is only
     * printed by logPhysicalAuthorityBlocked.
     */
    private record MissingStateRecoveryDecision(
            MissingStateRecoveryAuthority authority,
            String reason,
            String detail) {}

    /**
     * How the on-disk reset journal relates to a pending or deferred state. NONE (no journal, or a
     * clearly stale completed one) allows a pre-destructive cancel. MATCHED_DESTRUCTIVE means the
     * same operation is journaled in a destructive or recovery phase, so the reset is kept.
     * BLOCKED means the journal is unreadable, malformed or disagrees with the state.
     */
    private enum DestructiveAuthority {
        NONE,
        MATCHED_DESTRUCTIVE,
        BLOCKED
    }

    /**
     * journal is the entry that was read, or null when there was none or the inputs were missing.
     * Callers in this class only look at authority and reason.
     */
    private record DestructiveAuthorityDecision(
            DestructiveAuthority authority,
            String reason,
            ResetJournalEntry journal) {}

    /**
     * Key of a deferred-log window. A new operation id or a new phase opens a fresh window, so
     * reasons already logged are printed again.
     */
    private record DeferredLogScope(String operationId, RuntimeDimensionState.Phase phase) {}

    /**
     * Per-dimension deduplication of DEFERRED log lines: within one scope, each distinct reason
     * string is logged once.
     */
    private static final class DeferredLogWindow {
        private DeferredLogScope scope;
        private final Set<String> seenReasons = new HashSet<>();

        /**
         * Returns true the first time a reason appears in the current scope. Example:
         * players_present is logged once at RESET_PENDING and suppressed on later ticks. When the
         * phase becomes UNLOAD_REQUESTED the scope differs, the set is cleared and players_present
         * logs again. Synchronized because the same window object is reachable from any thread
         * through the concurrent map.
         */
        synchronized boolean shouldLog(DeferredLogScope nextScope, String reason) {
            if (!nextScope.equals(scope)) {
                scope = nextScope;
                seenReasons.clear();
            }
            return seenReasons.add(reason);
        }
    }

    /**
     * Dimensions whose keep-loaded behavior is suspended, exposed through suspendsKeepLoaded.
     * Entries are added whenever a phase blocks admission or a rotation is in flight. They are
     * removed on IDLE handling, on pre-destructive cancel, on commit, on cleanup and on promotion.
     */
    private static final ConcurrentHashMap<String, Boolean> KEEP_LOADED_SUSPENDED = new ConcurrentHashMap<>();
    /**
     * Deduplication windows used by logDeferred. logState and failBlocked remove the entry, so a
     * state change makes pending reasons visible again.
     */
    private static final ConcurrentHashMap<String, DeferredLogWindow> DEFERRED_LOG_WINDOWS = new ConcurrentHashMap<>();
    /**
     * Last fingerprint printed by logPhysicalAuthorityBlocked for each dimension, so an unchanged
     * block is logged once. The entry is removed as soon as initial physical authority is stored.
     */
    private static final ConcurrentHashMap<String, String> LAST_PHYSICAL_AUTHORITY_BLOCK = new ConcurrentHashMap<>();
    /**
     * Game tick before which preparePendingReset will not retry after the loader deferred a reset
     * unload. postUnload stores now plus twenty.
     */
    private static final ConcurrentHashMap<String, Long> UNLOAD_RETRY_NOT_BEFORE_TICK = new ConcurrentHashMap<>();
    /**
     * Process-local record that a dimension's level was live at some point since start. Once set,
     * convertResidentDeferredOffline refuses to reset offline in this process and restart-carried
     * grace is not promoted. It is also required before a rotation start or a normal-gate reopen.
     */
    private static final ConcurrentHashMap<String, Boolean> RESIDENT_LIVE_SEEN_THIS_PROCESS = new ConcurrentHashMap<>();
    /**
     * In-flight rotation per dimension. Insertion uses putIfAbsent, so there is at most one per
     * id. Removal uses remove(id, operation), so a late callback for an older operation cannot
     * drop a newer one.
     */
    private static final ConcurrentHashMap<String, RotationOperation> ROTATIONS = new ConcurrentHashMap<>();
    /**
     * Latched rotation failure reason. While an entry exists, prepareNormalGateRotation answers
     * BLOCKED without retrying. Only a successful promotion or clearRuntime removes it.
     */
    private static final ConcurrentHashMap<String, String> ROTATION_BLOCKED = new ConcurrentHashMap<>();
    /**
     * One slot for each dimension whose rotation is between start and promotion or block. It
     * counts toward residentHeadroomUsed, so concurrent rotations consume headroom before their
     * targets exist.
     */
    private static final ConcurrentHashMap<String, Boolean> ROTATION_CAPACITY_RESERVATIONS = new ConcurrentHashMap<>();
    /**
     * Runtime generation produced by the last successful promotion. A gate request whose open
     * state still has this generation gets READY.
     */
    private static final ConcurrentHashMap<String, Long> ROTATION_READY_RUNTIME = new ConcurrentHashMap<>();
    /**
     * Reason marking a RESET_PENDING state as a resident deferral that waits for a restart or a
     * rotation. isResidentRestartDeferred matches it, and also the vs_ variant below.
     */
    private static final String RESIDENT_RESTART_REQUIRED = "resident_restart_required";
    private static final String LEGACY_VS_RESIDENT_RESTART_REQUIRED = "vs_resident_restart_required";
    private static final String VS_STAGE_REMOVE_PRECOMMIT_FALLBACK_PREFIX =
            "vs_stage_remove_precommit_fallback:";
    private static final long UNLOAD_DEFER_RETRY_TICKS = 20L;
    /**
     * Sleep before each quarantine move attempt: four attempts, the first immediate, then 25, 75
     * and 150 ms. At most 250 ms is slept on the calling thread before the last access-denied
     * failure is rethrown.
     */
    private static final long[] QUARANTINE_RETRY_DELAYS_MILLIS = {0L, 25L, 75L, 150L};
    /**
     * Set once recoverOnce has run in this process. clearRuntime resets it, so the next server
     * start scans again.
     */
    private static volatile boolean RECOVERY_SCANNED = false;

    private RuntimeResetManager() {}

    /**
     * Returns 0 when the server or id is missing or lifecycle authority is unavailable. Otherwise
     * the id is normalized first, so case and prefix variants read the same entry.
     */
    public static long currentGeneration(MinecraftServer server, String dimensionId) {
        if (server == null || dimensionId == null) {
            return 0L;
        } else {
      RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
      return data.authorityAvailable() ? data.generation(normalize(dimensionId)) : 0L;
        }
    }

    /**
     * Same fallbacks as currentGeneration, but returns the physical generation, which tracks the
     * on-disk location, and returns 0 when no state is stored.
     */
    public static long currentPhysicalGeneration(MinecraftServer server, String dimensionId) {
        if (server == null || dimensionId == null) {
            return 0L;
        } else {
      RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
            if (!data.authorityAvailable()) {
                return 0L;
            } else {
      RuntimeDimensionState state = data.state(normalize(dimensionId));
      return state == null ? 0L : state.physicalGeneration();
            }
        }
    }

    /**
     * Answer to a normal gate that wants to open. NOT_REQUIRED lets it proceed. WAITING means a
     * rotation is staging or mounting. READY means a promotion produced exactly the current
     * runtime generation. BLOCKED keeps the gate closed.
     */
    public enum NormalGateRotationDecision {
        NOT_REQUIRED,
        WAITING,
        READY,
        BLOCKED
    }

    /**
     * Fails closed: a missing server or id, or unavailable authority, counts as blocked. With
     * authority, only a stored state whose phase blocks admission blocks, so a dimension without
     * state is open.
     */
    public static boolean blocksAdmission(MinecraftServer server, String dimensionId) {
        if (server == null || dimensionId == null) {
            return true;
        } else {
      RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
            if (!data.authorityAvailable()) {
                return true;
            } else {
      RuntimeDimensionState state = data.state(normalize(dimensionId));
      return state != null && state.phase().blocksAdmission();
            }
        }
    }

    /**
     * Same answer as the two-argument form, plus one INFO line naming the caller's source and
     * action whenever it blocks.
     */
    public static boolean blocksAdmission(MinecraftServer server, String dimensionId, String source, String action) {
        boolean blocked = blocksAdmission(server, dimensionId);
        if (blocked) {
      RuntimeDimensionState state = RuntimeLifecycleSavedData.get(server).state(normalize(dimensionId));
            SolveZo.LOGGER.info(
                    "WDL RESET ADMISSION_BLOCK dimension={} state={} source={} action={}",
                    normalize(dimensionId),
                    state == null ? "AUTHORITY_UNAVAILABLE" : state.phase(),
                    source,
                    action);
        }
        return blocked;
    }

    /**
     * Normal-gate variant of blocksAdmission. A restart-deferred resident dimension that
     * normalGateResidentReopenBlocker clears is let through and logged as a reopen candidate, so
     * prepareNormalGateRotation can rotate it. Every other admission-blocking phase still blocks.
     */
    public static boolean blocksNormalGateActivation(
            MinecraftServer server,
            String dimensionId,
            String source,
            String action) {
        if (server == null || dimensionId == null) {
            return true;
        }
        String id = normalize(dimensionId);
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) {
            logAdmissionBlock(id, null, source, action);
            return true;
        }
        RuntimeDimensionState state = data.state(id);
        if (state == null || !state.phase().blocksAdmission()) {
            return false;
        }
        // Null means a valid resident deferral whose level is live and was seen live, with no
        // destructive journal and no existing quarantine.
        String candidateBlocker = normalGateResidentReopenBlocker(server, id, state);
        if (candidateBlocker == null) {
            SolveZo.LOGGER.info(
                    "WDL RESET NORMAL_GATE_REOPEN_CANDIDATE dimension={} operation={} state={} source={} action={}",
                    id,
                    state.operationId(),
                    state.phase(),
                    source,
                    action);
            return false;
        }
        logAdmissionBlock(id, state, source, action);
        return true;
    }

    /**
     * Entry point for gate-driven rotation, and the order of steps matters. Expired GRACE is armed
     * first. An open phase then answers READY or NOT_REQUIRED. Eligibility, the latched failure
     * and any existing operation are checked before a new target is allocated and staging starts.
     * The gate sees WAITING while staging runs asynchronously, then READY after promotion or
     * BLOCKED after a failure.
     */
    public static NormalGateRotationDecision prepareNormalGateRotation(
            MinecraftServer server,
            String dimensionId,
            String source,
            String action) {
        if (server == null || dimensionId == null) {
            return NormalGateRotationDecision.BLOCKED;
        }
        String id = normalize(dimensionId);
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) {
            logAdmissionBlock(id, null, source, action);
            return NormalGateRotationDecision.BLOCKED;
        }
        RuntimeDimensionState state = data.state(id);
        if (state == null) {
            return NormalGateRotationDecision.NOT_REQUIRED;
        }
        // Expiry is handled here as well as in tickEnd, so a gate request arriving right after the
        // deadline acts on the armed state instead of the stale grace.
        if (state.phase() == RuntimeDimensionState.Phase.GRACE) {
            NormalGateRotationDecision graceDecision =
                    prepareGraceForNormalGate(server, data, state, source, action);
            // A non-null answer ends the request. Null means the resident path stored
            // RESET_PENDING, so the state is reread and continues toward rotation.
            if (graceDecision != null) {
                return graceDecision;
            }
            state = data.state(id);
            if (state == null) {
                return NormalGateRotationDecision.BLOCKED;
            }
        }
        // Open phase: READY only when the last promotion produced exactly this runtime generation.
        // Example: promotion stored 5 and the state is at 5, so READY. After a later reset to 6
        // the answer is NOT_REQUIRED.
        if (!state.phase().blocksAdmission()) {
            Long readyGeneration = ROTATION_READY_RUNTIME.get(id);
            if (readyGeneration != null && readyGeneration == state.runtimeGeneration()) {
                return NormalGateRotationDecision.READY;
            }
            return NormalGateRotationDecision.NOT_REQUIRED;
        }
        // Only a valid resident deferral may go on to rotation; any other admission-blocking phase
        // stays blocked here.
        String candidateBlocker = normalGateResidentReopenBlocker(server, id, state);
        if (candidateBlocker != null) {
            logAdmissionBlock(id, state, source, action);
            return NormalGateRotationDecision.BLOCKED;
        }
        // A latched failure blocks every later request, so a failed rotation is not retried
        // automatically within this process.
        String latched = ROTATION_BLOCKED.get(id);
        if (latched != null) {
            logDeferred(state, "rotation_blocked:" + latched);
            return NormalGateRotationDecision.BLOCKED;
        }
        RotationOperation existing = ROTATIONS.get(id);
        // An operation started for another state identity is abandoned. If its target was queued,
        // mounted or already present on the server, the target is recorded as a live orphan rather
        // than cleared.
        if (existing != null) {
            if (!existing.matches(state)) {
                boolean mounted = existing.stage == RotationStage.MOUNT_QUEUED
                        || existing.stage == RotationStage.MOUNTED_UNCOMMITTED
                        || server.m_129880_(existing.targetPhysicalKey()) != null;
                blockRotation(server, id, existing, "state_identity_changed", mounted);
                return NormalGateRotationDecision.BLOCKED;
            }
            return NormalGateRotationDecision.WAITING;
        }
        String blocker = rotationStartBlocker(server, data, state);
        if (blocker != null) {
            // putIfAbsent keeps any reason already latched; the log still records this blocker for
            // the current scope.
            ROTATION_BLOCKED.putIfAbsent(id, blocker);
            logDeferred(state, "rotation_start:" + blocker);
            return NormalGateRotationDecision.BLOCKED;
        }
        ImportedWorldInfo rotationInfo = DimensionCatalog.get(id).orElse(null);
        if (rotationInfo == null) {
            ROTATION_BLOCKED.putIfAbsent(id, "definition_missing_before_allocation");
            return NormalGateRotationDecision.BLOCKED;
        }
        RotationOperation operation;
        try {
            // The allocator skips any location claimed by a state, a rotation, a retired key, a
            // live orphan or an active receipt. RotationOperation.start then requires a
            // timestamp-layout target for the same logical id.
            ResourceKey<Level> targetKey = PhysicalGenerationAllocator.allocate(
                    server,
                    rotationInfo,
                    state,
                    location -> isPhysicalLocationClaimed(server, location));
            operation = RotationOperation.start(state, targetKey);
        } catch (IOException allocationFailure) {
            String reason = "physical_allocation_failed:" + rootMessage(allocationFailure);
            ROTATION_BLOCKED.putIfAbsent(id, reason);
            logDeferred(state, "rotation_start:" + reason);
            return NormalGateRotationDecision.BLOCKED;
        }
        // If another request stored an operation first, this one is dropped before staging and the
        // gate waits on the winner. Nothing was persisted for the location allocated here.
        RotationOperation raced = ROTATIONS.putIfAbsent(id, operation);
        if (raced != null) {
            return NormalGateRotationDecision.WAITING;
        }
        // Capacity is reserved and keep-loaded suspended before staging starts, so headroom and
        // keep-loaded checks see the rotation at once.
        ROTATION_CAPACITY_RESERVATIONS.put(id, Boolean.TRUE);
        KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
        startRotationStaging(server, data, state, operation);
        SolveZo.LOGGER.info(
                "WDL ROTATION REQUEST dimension={} operation={} runtime={} -> {} "
                        + "physical={} -> {} source={} action={}",
                id,
                operation.operationId,
                operation.fromRuntimeGeneration,
                operation.toRuntimeGeneration,
                operation.fromPhysicalGeneration,
                operation.toPhysicalGeneration,
                source,
                action);
        return NormalGateRotationDecision.WAITING;
    }

    /**
     * Handles GRACE when a gate asks to open. Returns NOT_REQUIRED while grace still runs. Returns
     * BLOCKED when expiry cannot be acted on, and also after the dynamic path armed a reset.
     * Returns null only after the resident path stored RESET_PENDING with the resident reason, so
     * the caller can rotate in the same request.
     */
    private static NormalGateRotationDecision prepareGraceForNormalGate(
            MinecraftServer server,
            RuntimeLifecycleSavedData data,
            RuntimeDimensionState state,
            String source,
            String action) {
        String id = normalize(state.dimensionId());
        long now = server.m_129783_().m_46467_();
        long deadline = state.graceDeadlineGameTime();
        // A negative deadline is treated as corrupt state rather than as already expired.
        if (deadline < 0L) {
            logDeferred(state, "round47_grace_deadline_invalid");
            return NormalGateRotationDecision.BLOCKED;
        }
        // Game-time comparison. Example: deadline 12000 and now 11980 is still within grace, so
        // the gate opens normally without arming.
        if (now < deadline) {
            return NormalGateRotationDecision.NOT_REQUIRED;
        }
        ServerLevel current = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
        // A non-empty m_6907_ on the live level is the code's players-present test; the gate stays
        // closed instead of arming.
        if (current != null && !current.m_6907_().isEmpty()) {
            logDeferred(state, "round47_expired_grace_players_present");
            return NormalGateRotationDecision.BLOCKED;
        }
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null
                || !info.definition().enabled()
                || info.status() != ImportedWorldInfo.Status.READY
                || info.definition().runtime() == null
                || !info.definition().runtime().resetOnEmpty()) {
            logDeferred(state, "round47_expired_grace_definition_or_reset_not_ready");
            return NormalGateRotationDecision.BLOCKED;
        }
        TimedDimensionSessionSavedData timedData = TimedDimensionSessionSavedData.get(server);
        if (!timedData.authorityAvailable()) {
            logDeferred(state, "timed_session_authority_unavailable");
            return NormalGateRotationDecision.BLOCKED;
        }
        if (timedData.getSession(id) != null) {
            logDeferred(state, "timed_session_present");
            return NormalGateRotationDecision.BLOCKED;
        }

        // Resident mode arms in place without allocating a target, because a rotation allocates
        // its own. It needs the level live so the arm checks can run against it.
        if (ResidentResetCompatibilityPolicy.isEffective()) {
            if (current == null) {
                logDeferred(state, "round47_expired_grace_target_nonlive");
                return NormalGateRotationDecision.BLOCKED;
            }
            RESIDENT_LIVE_SEEN_THIS_PROCESS.put(id, Boolean.TRUE);
            // withPhase pins RESET_PENDING with the reason that isResidentRestartDeferred
            // recognizes. The check below runs on this armed copy, so the path proofs use its
            // quarantine name.
            RuntimeDimensionState armed = state.armReset()
                    .withPhase(RuntimeDimensionState.Phase.RESET_PENDING, RESIDENT_RESTART_REQUIRED);
            String blocker = residentNormalGateArmBlocker(server, info, current, armed);
            if (blocker != null) {
                logDeferred(state, "round47_expired_grace:" + blocker);
                return NormalGateRotationDecision.BLOCKED;
            }
            // Stored only after the blocker check passed; queued lifecycle work and reset unloads
            // are then canceled so nothing unloads the level behind the deferral.
            data.put(armed);
            KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
            ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
            ExternalDimensionLoader.cancelQueuedResetUnload(id);
            logState(armed, RuntimeDimensionState.Phase.GRACE, RESIDENT_RESTART_REQUIRED);
            SolveZo.LOGGER.info(
                    "WDL RESET GATE_GRACE_BARRIER dimension={} mode=resident "
                            + "deadline={} now={} action=armed source={} gate_action={}",
                    id,
                    deadline,
                    now,
                    source,
                    action);
            return null;
        }

        // Dynamic mode allocates the target before storing RESET_PENDING, so preparePendingReset
        // later finds one. If allocation fails, the stored state stays GRACE and a later request
        // or tick retries.
        RuntimeDimensionState armed = state.armReset();
        try {
            ResourceKey<Level> target = PhysicalGenerationAllocator.allocate(
                    server,
                    info,
                    armed,
                    location -> isPhysicalLocationClaimed(server, location));
            armed = armed.withTargetPhysicalLocation(target.m_135782_());
        } catch (IOException allocationFailure) {
            logDeferred(state, "physical_allocation_failed:" + rootMessage(allocationFailure));
            return NormalGateRotationDecision.BLOCKED;
        }
        data.put(armed);
        KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
        ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
        ExternalDimensionLoader.cancelQueuedResetUnload(id);
        logState(armed, RuntimeDimensionState.Phase.GRACE,
                "round47_gate_grace_expired_target=" + armed.targetPhysicalLocation());
        SolveZo.LOGGER.info(
                "WDL RESET GATE_GRACE_BARRIER dimension={} mode=dynamic deadline={} "
                        + "now={} action=armed_and_gate_blocked source={} gate_action={}",
                id,
                deadline,
                now,
                source,
                action);
        // The gate stays closed; the reset continues through the tick handlers rather than through
        // rotation.
        return NormalGateRotationDecision.BLOCKED;
    }

    private static String residentNormalGateArmBlocker(
            MinecraftServer server,
            ImportedWorldInfo info,
            ServerLevel level,
            RuntimeDimensionState armed) {
        // The gate path passes true, which selects the rotation-specific pin test instead of
        // rejecting every pin other than config:keep_loaded.
        return residentLiveArmBlocker(server, info, level, armed, true);
    }

    private static void logAdmissionBlock(
            String dimensionId,
            RuntimeDimensionState state,
            String source,
            String action) {
        // A null state prints AUTHORITY_UNAVAILABLE, matching the branches where authority could
        // not be read.
        SolveZo.LOGGER.info(
                "WDL RESET ADMISSION_BLOCK dimension={} state={} source={} action={}",
                normalize(dimensionId),
                state == null ? "AUTHORITY_UNAVAILABLE" : state.phase(),
                source,
                action);
    }

    /**
     * Returns true when the player may stay: they are outside every managed namespace, or on
     * exactly the physical location the lifecycle state names as current. Unparseable managed ids,
     * logical ids missing from the catalog, unavailable authority and any other physical location
     * all schedule an ejection and return false.
     */
    public static boolean guardCurrentPhysicalPlayer(ServerPlayer player, String source) {
        if (player == null) {
            return false;
        } else {
      MinecraftServer server = player.m_284548_().m_7654_();
            if (server == null) {
                return false;
            } else {
      ResourceLocation actual = player.m_284548_().m_46472_().m_135782_();
      RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(actual).orElse(null);
                if (parsed == null) {
                    if (RuntimeDimensionIdentity.isManagedNamespace(actual.m_135827_())) {
                        scheduleNonCurrentEjection(player, actual, source, "unknown_internal_identity");
                        return false;
                    } else {
                        return true;
                    }
                } else if (DimensionCatalog.get(parsed.logicalId()).isEmpty()) {
                    scheduleNonCurrentEjection(player, actual, source, "unconfigured_internal_identity");
                    return false;
                } else {
      RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
                    if (!data.authorityAvailable()) {
                        scheduleNonCurrentEjection(player, actual, source, "lifecycle_authority_unavailable");
                        return false;
                    } else {
      RuntimeDimensionState state = data.state(parsed.logicalId());
                        // The comparison uses the full location string. A player left on an older
                        // physical generation after a rotation is therefore ejected even though
                        // the logical id matches.
                        if (state == null || !actual.toString().equals(state.physicalLocation())) {
                            scheduleNonCurrentEjection(
                                    player,
                                    actual,
                                    source,
                                    "non_current_physical:actual=" + actual
                                            + ",current="
                                            + (state == null ? "missing" : state.physicalLocation()));
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs the ejection at once but moves the player later on the server executor, not inside the
     * caller's own handling.
     */
    private static void scheduleNonCurrentEjection(
            ServerPlayer player,
            ResourceLocation physical,
            String source,
            String reason) {
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server != null) {
            SolveZo.LOGGER.error(
                    "WDL ROTATION ADMISSION_EJECT player={} physical={} source={} reason={}",
                    player.m_20148_(),
                    physical,
                    source,
                    reason);
            server.execute(() -> {
                // Rechecked when the task runs: a player for whom m_6084_ is false, or who is no
                // longer on the recorded physical location, is left alone.
                if (player.m_6084_() && player.m_284548_().m_46472_().m_135782_().equals(physical)) {
                    try {
      OverworldReturnResolver.Target target =
                                OverworldReturnResolver.resolve(player);
                        ManagedPlayerTeleport.teleport(
                                player,
                                target.level(),
                                target.x(),
                                target.y(),
                                target.z(),
                                target.yaw(),
                                target.pitch(),
                                "rotation_non_current_eject",
                                false);
                    } catch (Throwable failure) {
                        // Fall back to the overworld spawn when the managed return fails.
      ServerLevel overworld = server.m_129783_();
      // The spawn block is offset by 0.5 on both horizontal axes and by 0.1 vertically; the
      // player's current rotation angles are kept.
      BlockPos spawn = overworld.m_220360_();
                        player.m_8999_(
                                overworld,
                                spawn.m_123341_() + 0.5,
                                spawn.m_123342_() + 0.1,
                                spawn.m_123343_() + 0.5,
                                player.m_146908_(),
                                player.m_146909_());
                    }
                }
            });
        }
    }

    public static boolean suspendsKeepLoaded(String dimensionId) {
        // Other components ask this before keeping a dimension loaded; normalization makes
        // prefixed and mixed-case ids match.
        return dimensionId != null && KEEP_LOADED_SUSPENDED.containsKey(normalize(dimensionId));
    }

    public static int reservedRotationCapacitySlots() {
        // Number of dimensions with a rotation between start and its promotion or block.
        return ROTATION_CAPACITY_RESERVATIONS.size();
    }

    public static int residentReservationCount() {
        // Returns the same count as reservedRotationCapacitySlots.
        return ROTATION_CAPACITY_RESERVATIONS.size();
    }

    public static long residentHeadroomUsed() {
        // The set merges retired and live-orphan keys, so a key in both lists counts once.
        // Example: two retired keys, one orphan that is also retired, and one reservation give 2 +
        // 1 = 3.
        Set<ResourceKey<Level>> physical = new HashSet<>(ExternalDimensionLoader.getRetiredPhysicalKeys());
        physical.addAll(ExternalDimensionLoader.getLiveOrphanPhysicalKeys());
        return (long) physical.size() + ROTATION_CAPACITY_RESERVATIONS.size();
    }

    public static long residentHeadroomLimit() {
        // rotationStartBlocker refuses a new rotation once the used headroom reaches this limit.
        return ResidentResetCompatibilityPolicy.retiredGenerationLimit();
    }

    public static String residentRotationBlocker(String dimensionId) {
        // Latched rotation failure reason for the id, or null when none is latched.
        return dimensionId == null ? null : ROTATION_BLOCKED.get(normalize(dimensionId));
    }

    /**
     * Status view. Each deferred dimension maps to its latched rotation blocker, or to the generic
     * resident reason when none is latched. At most eight entries are kept, in data.all() order,
     * and an immutable copy is returned.
     */
    public static Map<String, String> residentStatusBlockers(MinecraftServer server) {
        if (server == null) {
            return Map.of();
        } else {
      RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
            if (!data.authorityAvailable()) {
                return Map.of("authority", "unavailable");
            } else {
                Map<String, String> result = new LinkedHashMap<>();
                for (RuntimeDimensionState state : data.all()) {
                    if (state != null && isResidentRestartDeferred(state)) {
                        String id = normalize(state.dimensionId());
                        String blocker = ROTATION_BLOCKED.get(id);
                        result.put(id, blocker == null || blocker.isBlank()
                                ? RESIDENT_RESTART_REQUIRED
                                : blocker);
                        if (result.size() >= 8) {
                            break;
                        }
                    }
                }
                return Map.copyOf(result);
            }
        }
    }

    /**
     * True for the phases in which the reset machinery, not normal lifecycle, controls loading.
     * IDLE, GRACE and CLEANUP_PENDING are not included. Unlike most methods here, it does not
     * check authorityAvailable first.
     */
    public static boolean ownsLifecycle(MinecraftServer server, String dimensionId) {
        if (server == null || dimensionId == null) {
            return false;
        } else {
      RuntimeDimensionState state =
                    RuntimeLifecycleSavedData.get(server).state(normalize(dimensionId));
            return state != null
                    && (state.phase() == RuntimeDimensionState.Phase.RESET_PENDING
                            || state.phase() == RuntimeDimensionState.Phase.UNLOAD_REQUESTED
                            || state.phase() == RuntimeDimensionState.Phase.QUARANTINED
                            || state.phase() == RuntimeDimensionState.Phase.RESTAGING
                            || state.phase() == RuntimeDimensionState.Phase.COMMIT_READY
                            || state.phase() == RuntimeDimensionState.Phase.FAILED_BLOCKED);
        }
    }


    /**
     * Returns the physical key that staging must write to. A stored state is trusted exactly; a
     * missing one is created by initializeMissingPhysicalAuthority. Static synchronized, so it
     * shares the class lock with recoverOnce and two first-time stages cannot both initialize.
     * Every failure is an IOException, so staging aborts instead of writing to a guessed location.
     */
    public static synchronized ResourceKey<Level> ensureCurrentPhysicalKeyForStage(
            MinecraftServer server,
            ImportedWorldInfo info) throws IOException {
        if (server == null || info == null) {
            throw new IOException("missing initial physical allocation context");
        }
        String id = normalize(info.definition().id());
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) {
            throw new IOException("runtime lifecycle authority unavailable");
        }
        // containsState separates an absent entry from a present one that reads back null. The
        // latter throws below instead of being reinitialized.
        if (!data.containsState(id)) {
            return initializeMissingPhysicalAuthority(server, data, info);
        }
        RuntimeDimensionState current = data.state(id);
        if (current == null) {
            throw new IOException("stored lifecycle authority missing");
        }
        ResourceLocation physical = current.physicalResourceLocation();
        SolveZo.LOGGER.info(
                "WDL PHYSICAL CURRENT_RETAIN dimension={} physical={} layout={} reason=persisted_exact_authority",
                id,
                physical,
                physicalLayoutLabel(physical));
        return RuntimeDimensionIdentity.physicalKey(physical);
    }



    /**
     * Chooses the first physical location for a dimension without stored state. Leftover journal
     * or receipt files block. Otherwise RuntimePhysicalAuthorityDiscovery inspects the disk: a
     * sole owned fixed tree or a sole owned canonical tree is preserved. With neither, a
     * reset-enabled dimension gets a fresh timestamp allocation and any other gets the fixed key.
     * Each success stores the state and clears the last block fingerprint.
     */
    private static ResourceKey<Level> initializeMissingPhysicalAuthority(
            MinecraftServer server, RuntimeLifecycleSavedData data, ImportedWorldInfo info) throws IOException {
        if (server == null || data == null || info == null || !data.authorityAvailable()) {
            throw new IOException("runtime lifecycle authority unavailable");
        }
        String id = normalize(info.definition().id());
        // Rechecked here because the startup wrapper and staging can both reach this method; an
        // existing state wins.
        if (data.containsState(id)) {
            RuntimeDimensionState exact = data.state(id);
            if (exact == null) throw new IOException("stored lifecycle authority missing");
            return RuntimeDimensionIdentity.physicalKey(exact.physicalResourceLocation());
        }
        MissingStateRecoveryDecision recovery = missingStateRecoveryAuthority(server, id);
        // Any journal or receipt without state blocks. Discovery is run only to enrich the log
        // line before throwing.
        if (recovery.authority() == MissingStateRecoveryAuthority.BLOCKED) {
            RuntimePhysicalAuthorityDiscovery.Result diagnostics = RuntimePhysicalAuthorityDiscovery.discover(server, info);
            logPhysicalAuthorityBlocked(id, recovery.reason(), diagnostics, recovery.detail());
            throw new IOException("physical authority blocked: " + recovery.reason());
        }
        RuntimePhysicalAuthorityDiscovery.Result discovery = RuntimePhysicalAuthorityDiscovery.discover(server, info);
        if (discovery.status() == RuntimePhysicalAuthorityDiscovery.Status.BLOCKED) {
            logPhysicalAuthorityBlocked(id, discovery.reason(), discovery, discovery.detail());
            throw new IOException("physical authority blocked: " + discovery.reason());
        }

        RuntimeDimensionState initial = RuntimeDimensionState.initial(id);
        ResourceKey<Level> canonicalKey = RuntimeDimensionIdentity.physicalKey(initial.physicalResourceLocation());
        ResourceKey<Level> fixedKey = RuntimeDimensionIdentity.fixedPhysicalKey(id);

        if (discovery.status() == RuntimePhysicalAuthorityDiscovery.Status.SOLE_OWNED_FIXED) {
            RuntimeDimensionState fixedState = initial.withInitialPhysicalLocation(fixedKey.m_135782_());
            data.put(fixedState);
            LAST_PHYSICAL_AUTHORITY_BLOCK.remove(id);
            SolveZo.LOGGER.info(
                    "WDL PHYSICAL INITIAL_PRESERVE dimension={} physical={} layout=fixed reason=sole_owned_fixed",
                    id, fixedKey.m_135782_());
            return fixedKey;
        }
        if (discovery.status() == RuntimePhysicalAuthorityDiscovery.Status.SOLE_OWNED_CANONICAL) {
            data.put(initial);
            LAST_PHYSICAL_AUTHORITY_BLOCK.remove(id);
            SolveZo.LOGGER.info(
                    "WDL PHYSICAL INITIAL_PRESERVE dimension={} physical={} layout=canonical_legacy reason=sole_owned_canonical",
                    id, canonicalKey.m_135782_());
            return canonicalKey;
        }

        // Reached only when discovery reported neither sole-owned layout and did not block, so
        // allocating a fresh timestamp location does not adopt an existing tree.
        DimensionRuntimeDefinition runtime = info.definition().runtime();
        if (runtime != null && runtime.resetOnEmpty()) {
            ResourceKey<Level> allocated = PhysicalGenerationAllocator.allocate(
                    server, info, initial, location -> isPhysicalLocationClaimed(server, location));
            RuntimeDimensionState allocatedState = initial.withInitialPhysicalLocation(allocated.m_135782_());
            data.put(allocatedState);
            LAST_PHYSICAL_AUTHORITY_BLOCK.remove(id);
            SolveZo.LOGGER.info(
                    "WDL PHYSICAL INITIAL_ALLOCATE dimension={} physical={} layout=timestamp generation=0 reason=reset_enabled_pristine",
                    id, allocated.m_135782_());
            return allocated;
        }
        RuntimeDimensionState fixedState = initial.withInitialPhysicalLocation(fixedKey.m_135782_());
        data.put(fixedState);
        LAST_PHYSICAL_AUTHORITY_BLOCK.remove(id);
        SolveZo.LOGGER.info(
                "WDL PHYSICAL INITIAL_FIXED dimension={} physical={} layout=fixed generation=0 reason=reset_disabled_pristine",
                id, fixedKey.m_135782_());
        return fixedKey;
    }

    /**
     * Sets the used flag so that an empty dimension can later enter grace; a null from ensure ends
     * the call. The log shows equal from and to phases because only the flag changes.
     */
    public static void markUsed(MinecraftServer server, String dimensionId, String reason) {
        if (server == null || dimensionId == null) return;
        String id = normalize(dimensionId);
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) return;
        RuntimeDimensionState state = data.ensure(id);
        if (state == null) return;
        if (!state.used()) {
            data.put(state.markUsed());
            SolveZo.LOGGER.info("WDL RESET STATE dimension={} from={} to={} reason=used_generation:{} generation={}",
                    id, state.phase(), state.phase(), reason, state.runtimeGeneration());
        }
    }

    /**
     * Per-tick pass over catalog dimensions that have state. Presence of players marks the
     * generation used, then the grace machine runs. A used, empty IDLE dimension starts GRACE with
     * a deadline; GRACE is canceled on disable or when players return and armed once the deadline
     * passes. The resident branch arms in place as a deferral, while the dynamic branch allocates
     * a target first.
     */
    public static void tickEnd(MinecraftServer server) {
        if (server == null) return;
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) return;
        long now = server.m_129783_().m_46467_();
        for (ImportedWorldInfo info : DimensionCatalog.snapshot().values()) {
            String id = normalize(info.definition().id());
            RuntimeDimensionState state = data.state(id);
            if (state == null) continue;
            ServerLevel loaded = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
            boolean hasPlayers = loaded != null && !loaded.m_6907_().isEmpty();
            // Presence at the end of a tick is what later makes this generation eligible for
            // reset.
            if (hasPlayers && !state.used()) {
                state = state.markUsed();
                data.put(state);
            }
            DimensionRuntimeDefinition runtime = info.definition().runtime();
            boolean enabled = info.definition().enabled()
                    && info.status() == ImportedWorldInfo.Status.READY
                    && runtime != null && runtime.resetOnEmpty();
            // Resident branch: every path ends in continue, so the dynamic handling below never
            // runs for a dimension while the policy is effective.
            if (ResidentResetCompatibilityPolicy.isEffective()) {
                if (loaded != null) {
                    RESIDENT_LIVE_SEEN_THIS_PROCESS.put(id, Boolean.TRUE);
                }
                // In resident mode grace only starts while the level is live, because arming at
                // expiry needs the live level for its checks.
                if (state.phase() == RuntimeDimensionState.Phase.IDLE) {
                    KEEP_LOADED_SUSPENDED.remove(id);
                    UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id);
                    if (enabled && state.used() && loaded != null && !hasPlayers) {
                        // Delay in ticks is seconds times 20, saturating. Example: 300 s gives
                        // 6000 ticks and a deadline of now + 6000. A non-positive delay gives 0,
                        // so the deadline equals now and grace expires at the next check.
                        long delayTicks = saturatingMultiply(runtime.resetDelaySeconds(), 20L);
                        long deadline = saturatingAdd(now, delayTicks);
                        RuntimeDimensionState grace = state.startGrace(deadline, runtime.resetDelaySeconds());
                        data.put(grace);
                        state = grace;
                        logState(grace, RuntimeDimensionState.Phase.IDLE, "resident_last_player_absent");
                    }
                    continue;
                }
                // Resident GRACE cancels through cancelResidentPreDestructive, which also clears
                // the retry tick and queued reset unloads.
                if (state.phase() == RuntimeDimensionState.Phase.GRACE) {
                    if (!enabled) {
                        state = cancelResidentPreDestructive(
                                server, data, state, "resident_config_disabled");
                        continue;
                    }
                    if (hasPlayers) {
                        state = cancelResidentPreDestructive(
                                server, data, state, "resident_player_returned");
                        continue;
                    }
                    // Without a live level the arm checks cannot run, so the state stays GRACE and
                    // the reason is logged once per scope.
                    if (loaded == null) {
                        logDeferred(state, "resident_grace_target_nonlive");
                        continue;
                    }
                    // Expiry stores RESET_PENDING only when residentLiveArmBlocker finds nothing.
                    // Otherwise the state stays GRACE and the check repeats next tick.
                    if (now >= state.graceDeadlineGameTime()) {
                        RuntimeDimensionState armed = state.armReset()
                                .withPhase(RuntimeDimensionState.Phase.RESET_PENDING,
                                        "resident_restart_required");
                        String blocker = residentLiveArmBlocker(
                                server, info, loaded, armed);
                        if (blocker == null) {
                            data.put(armed);
                            state = armed;
                            KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                            ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
                            logState(armed, RuntimeDimensionState.Phase.GRACE,
                                    "resident_restart_required");
                        } else {
                            logDeferred(state, blocker);
                        }
                    }
                    continue;
                }
                // A deferral only waits here. Offline conversion happens in tickStartPreLifecycle,
                // and rotation happens through the gate.
                if (isResidentRestartDeferred(state)) {
                    KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                    ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
                    logDeferred(state, loaded == null
                            ? "resident_restart_required_same_process_nonlive"
                            : "resident_restart_required");
                    continue;
                }
                // RESET_PENDING that is not a resident deferral. Without a matching destructive
                // journal it is canceled. With one it stays suspended and is left for recovery.
                if (state.phase() == RuntimeDimensionState.Phase.RESET_PENDING) {
                    DestructiveAuthorityDecision authority =
                            destructiveAuthorityDecision(server, state);
                    if (authority.authority() == DestructiveAuthority.NONE) {
                        state = cancelResidentPreDestructive(
                                server, data, state, "resident_reset_suppressed");
                    } else {
                        KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                        logDeferred(state, destructiveAuthorityBlockReason(authority));
                    }
                    continue;
                }
                if (state.phase().blocksAdmission()) {
                    KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                    continue;
                }
                // CLEANUP_PENDING only deletes the quarantined old tree, so the committed
                // generation may stay loaded.
                if (state.phase() == RuntimeDimensionState.Phase.CLEANUP_PENDING) {
                    KEEP_LOADED_SUSPENDED.remove(id);
                }
                continue;
            }
            // Dynamic branch, reached only when the resident policy is not effective.
            if (state.phase() == RuntimeDimensionState.Phase.IDLE) {
                KEEP_LOADED_SUSPENDED.remove(id);
                UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id);
                // Unlike resident mode, grace starts whether or not the level is loaded, as long
                // as it has no players.
                if (enabled && state.used() && !hasPlayers) {
                    long delayTicks = saturatingMultiply(runtime.resetDelaySeconds(), 20L);
                    long deadline = saturatingAdd(now, delayTicks);
                    RuntimeDimensionState grace = state.startGrace(deadline, runtime.resetDelaySeconds());
                    data.put(grace);
                    logState(grace, RuntimeDimensionState.Phase.IDLE, "last_player_absent");
                }
                continue;
            }
            if (state.phase() == RuntimeDimensionState.Phase.GRACE) {
                if (!enabled) {
                    RuntimeDimensionState canceled = state.cancelGrace("config_disabled");
                    data.put(canceled);
                    logState(canceled, RuntimeDimensionState.Phase.GRACE, "config_disabled");
                    continue;
                }
                if (hasPlayers) {
                    RuntimeDimensionState canceled = state.cancelGrace("player_returned");
                    data.put(canceled);
                    logState(canceled, RuntimeDimensionState.Phase.GRACE, "player_returned");
                    continue;
                }
                // Expired grace allocates the reset target before RESET_PENDING is stored, then
                // suspends keep-loaded and cancels queued lifecycle work in the same tick.
                if (now >= state.graceDeadlineGameTime()) {
                    RuntimeDimensionState armed = state.armReset();
                    try {
                        ResourceKey<Level> target = PhysicalGenerationAllocator.allocate(
                                server, info, armed, location -> isPhysicalLocationClaimed(server, location));
                        armed = armed.withTargetPhysicalLocation(target.m_135782_());
                    } catch (IOException allocationFailure) {
                        // The stored state stays in GRACE, so the expired grace
                        // is retried on a later tick.
                        logDeferred(state, "physical_allocation_failed:" + rootMessage(allocationFailure));
                        continue;
                    }
                    data.put(armed);
                    KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                    ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
                    logState(armed, RuntimeDimensionState.Phase.GRACE,
                            "grace_expired_target=" + armed.targetPhysicalLocation());
                }
            }
            // Every admission-blocking phase keeps keep-loaded suspended on every tick.
            if (state.phase().blocksAdmission()) {
                KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                continue;
            }
            if (state.phase() == RuntimeDimensionState.Phase.CLEANUP_PENDING) {
                KEEP_LOADED_SUSPENDED.remove(id);
            }
        }
    }

    /**
     * Reapplies reset configuration after a reload. Grace is canceled when reset is turned off. A
     * pending reset is canceled only when no destructive journal matches it. A used, empty IDLE
     * dimension starts grace when reset is enabled. Keep-loaded suspension is then recomputed from
     * the resulting phase.
     */
    public static void onConfigReload(MinecraftServer server) {
        if (server == null) return;
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) return;
        long now = server.m_129783_().m_46467_();
        for (ImportedWorldInfo info : DimensionCatalog.snapshot().values()) {
            String id = normalize(info.definition().id());
            RuntimeDimensionState state = data.state(id);
            if (state == null) continue;
            DimensionRuntimeDefinition runtime = info.definition().runtime();
            boolean resetEnabled = info.definition().enabled()
                    && info.status() == ImportedWorldInfo.Status.READY
                    && runtime != null && runtime.resetOnEmpty();
            // Resident branch; each path ends in continue.
            if (ResidentResetCompatibilityPolicy.isEffective()) {
                ServerLevel residentLevel = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
                if (residentLevel != null) {
                    RESIDENT_LIVE_SEEN_THIS_PROCESS.put(id, Boolean.TRUE);
                }
                if (isResidentRestartDeferred(state)) {
                    // Explicitly disabled means a runtime section exists with resetOnEmpty false.
                    // A missing section, a disabled definition or a not-ready status only logs and
                    // keeps the deferral.
                    boolean resetExplicitlyDisabled = runtime != null
                            && !runtime.resetOnEmpty();
                    DestructiveAuthorityDecision authority =
                            destructiveAuthorityDecision(server, state);
                    // A matched or blocked destructive authority stays suspended
                    // even if reset is disabled. Only a deferral without such
                    // authority is canceled when reset was explicitly disabled.
                    if (resetExplicitlyDisabled && authority.authority() == DestructiveAuthority.NONE) {
                        state = cancelResidentPreDestructive(
                                server, data, state,
                                "config_reload_disabled_before_resident_offline_reset");
                        continue;
                    }
                    KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                    ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
                    if (resetExplicitlyDisabled
                            && authority.authority() != DestructiveAuthority.NONE) {
                        logDeferred(state, destructiveAuthorityBlockReason(authority));
                    } else if (!resetEnabled) {
                        logDeferred(state,
                                "resident_definition_not_ready_after_config_reload");
                    }
                    continue;
                } else if (state.phase() == RuntimeDimensionState.Phase.GRACE) {
                    // Unlike resetEnabled this ignores READY status, so a configured but not-ready
                    // dimension keeps its grace and only logs.
                    boolean resetConfigured = info.definition().enabled()
                            && runtime != null
                            && runtime.resetOnEmpty();
                    if (!resetConfigured) {
                        state = cancelResidentPreDestructive(
                                server, data, state, "resident_config_reload_disabled");
                        continue;
                    }
                    if (!resetEnabled) {
                        logDeferred(state, "resident_definition_not_ready_after_config_reload");
                        continue;
                    }
                    // A live level whose generation was never used does not need keep-loaded
                    // suspended while in grace.
                    if (residentLevel != null && !state.used()) {
                        KEEP_LOADED_SUSPENDED.remove(id);
                    }
                    continue;
                } else if (state.phase() == RuntimeDimensionState.Phase.RESET_PENDING) {
                    // Re-check the destructive authority before unpinning a
                    // pending reset.
                    DestructiveAuthorityDecision authority = destructiveAuthorityDecision(server, state);
                    if (authority.authority() == DestructiveAuthority.NONE) {
                        state = cancelResidentPreDestructive(
                                server, data, state, "resident_reset_suppressed_config_reload");
                    } else {
                        KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                        logDeferred(state, destructiveAuthorityBlockReason(authority));
                    }
                    continue;
                } else if (resetEnabled && state.phase() == RuntimeDimensionState.Phase.IDLE
                        && state.used() && residentLevel != null
                        && residentLevel.m_6907_().isEmpty()) {
                    long deadline = saturatingAdd(now,
                            saturatingMultiply(runtime.resetDelaySeconds(), 20L));
                    RuntimeDimensionState grace = state.startGrace(deadline, runtime.resetDelaySeconds());
                    data.put(grace);
                    state = grace;
                    logState(grace, RuntimeDimensionState.Phase.IDLE, "resident_config_reload_enabled");
                    continue;
                }
                // Remaining phases: destructive or recovery phases stay suspended, others are
                // released and their retry tick cleared.
                if (state.phase().destructiveOrRecovery()) {
                    KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                } else {
                    KEEP_LOADED_SUSPENDED.remove(id);
                    UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id);
                }
                continue;
            }
            // Dynamic branch.
            if (!resetEnabled && state.phase() == RuntimeDimensionState.Phase.GRACE) {
                RuntimeDimensionState canceled = state.cancelGrace("config_reload_disabled");
                data.put(canceled);
                logState(canceled, RuntimeDimensionState.Phase.GRACE, "config_reload_disabled");
                state = canceled;
            } else if (!resetEnabled && state.phase() == RuntimeDimensionState.Phase.RESET_PENDING) {
                // The cancel applies only when no destructive journal matches; a matched or
                // conflicting journal keeps the reset suspended.
                DestructiveAuthorityDecision authority = destructiveAuthorityDecision(server, state);
                if (authority.authority() == DestructiveAuthority.NONE) {
                    RuntimeDimensionState canceled = state.cancelGrace("config_reload_disabled_before_destructive");
                    data.put(canceled);
                    KEEP_LOADED_SUSPENDED.remove(id);
                    UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id);
                    ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
                    logState(canceled, RuntimeDimensionState.Phase.RESET_PENDING,
                            "config_reload_disabled_before_destructive");
                    state = canceled;
                } else {
                    KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                    ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
                    logDeferred(state, destructiveAuthorityBlockReason(authority));
                }
            } else if (resetEnabled && state.phase() == RuntimeDimensionState.Phase.IDLE
                    && state.used() && !hasOnlinePlayers(server, id)) {
                long deadline = saturatingAdd(now,
                        saturatingMultiply(runtime.resetDelaySeconds(), 20L));
                RuntimeDimensionState grace = state.startGrace(deadline, runtime.resetDelaySeconds());
                data.put(grace);
                logState(grace, RuntimeDimensionState.Phase.IDLE, "config_reload_enabled");
                state = grace;
            }
            // RESET_PENDING and destructive or recovery phases stay suspended; every other phase
            // is released.
            if (!state.phase().destructiveOrRecovery()
                    && state.phase() != RuntimeDimensionState.Phase.RESET_PENDING) {
                KEEP_LOADED_SUSPENDED.remove(id);
            } else {
                KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
            }
        }
    }

    /**
     * Tick-start handler. The first call performs crash recovery once. Each stored state is then
     * visited over a snapshot array, so handlers may replace entries while iterating.
     * RESET_PENDING is converted offline, canceled, kept, or prepared depending on mode.
     * UNLOAD_REQUESTED gets its unload queued when the level is live in dynamic mode.
     */
    public static void tickStartPreLifecycle(MinecraftServer server) {
        if (server == null) return;
        recoverOnce(server);
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) return;

        for (RuntimeDimensionState snapshot : data.all().toArray(RuntimeDimensionState[]::new)) {
            String id = normalize(snapshot.dimensionId());
            // Reread, because recovery or an earlier iteration may have replaced the snapshot's
            // entry.
            RuntimeDimensionState state = data.state(id);
            if (state == null) continue;
            // Admission stays closed while a reset or recovery phase is pending.
            if (state.phase() == RuntimeDimensionState.Phase.RESET_PENDING) {
                KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
                if (isResidentRestartDeferred(state)) {
                    convertResidentDeferredOffline(server, data, state);
                } else if (ResidentResetCompatibilityPolicy.isEffective()) {
                    // Resident jobs never queue an unload from RESET_PENDING here;
                    // they are either canceled or left deferred.
                    DestructiveAuthorityDecision authority =
                            destructiveAuthorityDecision(server, state);
                    if (authority.authority() == DestructiveAuthority.NONE) {
                        cancelResidentPreDestructive(
                                server, data, state, "resident_reset_suppressed");
                    } else {
                        logDeferred(state, destructiveAuthorityBlockReason(authority));
                    }
                } else {
                    preparePendingReset(server, data, state);
                }
            } else if (state.phase() == RuntimeDimensionState.Phase.UNLOAD_REQUESTED) {
                KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                if (ResidentResetCompatibilityPolicy.isEffective()) {
                    if (ExternalDimensionLoader.getLiveWorld(server, id).isPresent()) {
                        logDeferred(state, "resident_recovery_requires_restart");
                    }
                } else if (ExternalDimensionLoader.getLiveWorld(server, id).isPresent()
                        && !ExternalDimensionLoader.getQueuedUnloadIds().contains(id)) {
                    ExternalDimensionLoader.queueResetUnload(server, id);
                }
            } else if (state.phase().blocksAdmission()) {
                KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
            }
        }
    }

    /**
     * Promotes mounted rotations first, then advances each post-unload phase by at most one step
     * per state per tick. Any throwable, including path-guard IOExceptions, turns the dimension
     * FAILED_BLOCKED with its root message instead of escaping the tick.
     */
    public static void tickStartPostLifecycle(MinecraftServer server) {
        if (server == null) {
            return;
        }
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) {
            return;
        }
        promoteMountedRotations(server, data);

        for (RuntimeDimensionState snapshot : data.all().toArray(RuntimeDimensionState[]::new)) {
            String id = normalize(snapshot.dimensionId());
            RuntimeDimensionState state = data.state(id);
            if (state == null) {
                continue;
            }
            try {
                switch (state.phase()) {
                    case UNLOAD_REQUESTED -> postUnload(server, data, state);
                    case QUARANTINED -> startRestage(server, data, state);
                    case RESTAGING -> observeRestage(server, data, state);
                    case COMMIT_READY -> commitGeneration(server, data, state);
                    case CLEANUP_PENDING -> cleanupQuarantine(server, data, state);
                    default -> {
                    }
                }
            } catch (Throwable failure) {
                failBlocked(server, data, state, "exception:" + rootMessage(failure), failure);
            }
        }
    }

    /**
     * Before shutdown, each resident deferral is either sealed or canceled. A sealed deferral
     * keeps RESET_PENDING, so after the next start convertResidentDeferredOffline can run it while
     * the level is not live. One that fails residentShutdownSealBlocker is canceled, so the
     * restart does not reset it.
     */
    public static void onServerStopping(MinecraftServer server) {
        if (server == null) {
            return;
        }
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) {
            return;
        }
        for (RuntimeDimensionState snapshot : data.all().toArray(RuntimeDimensionState[]::new)) {
            RuntimeDimensionState state = data.state(normalize(snapshot.dimensionId()));
            if (state == null || !isResidentRestartDeferred(state)) {
                continue;
            }
            String id = normalize(state.dimensionId());
            ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
            ServerLevel level = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
            if (level != null) {
                RESIDENT_LIVE_SEEN_THIS_PROCESS.put(id, Boolean.TRUE);
            }
            String blocker = residentShutdownSealBlocker(server, info, level, state);
            if (blocker != null) {
                cancelResidentPreDestructive(server, data, state,
                        "vs_resident_shutdown_seal_failed:" + blocker);
                SolveZo.LOGGER.warn(
                        "WDL RESET VS_RESIDENT_SEAL dimension={} operation={} result=cancel reason={}",
                        id, state.operationId(), blocker);
                continue;
            }
            KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
            ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
            SolveZo.LOGGER.info(
                    "WDL RESET VS_RESIDENT_SEAL dimension={} operation={} result=sealed generation={}->{}",
                    id, state.operationId(), state.fromGeneration(), state.toGeneration());
        }
    }

    /**
     * Checks whether a live resident dimension may be armed for reset.
     * Returns the blocking reason, or null when arming may proceed.
     */
    private static String residentLiveArmBlocker(MinecraftServer server,
                                                 ImportedWorldInfo info,
                                                 ServerLevel level,
                                                 RuntimeDimensionState armed) {
        return residentLiveArmBlocker(server, info, level, armed, false);
    }

    /**
     * allowNormalGatePendingPin selects the pin rule: the gate path checks rotationBlockingTokens,
     * while other callers reject any pin except config:keep_loaded. Checks run from in-memory
     * state to filesystem proofs, and the first failure is returned.
     */
    private static String residentLiveArmBlocker(MinecraftServer server,
                                                 ImportedWorldInfo info,
                                                 ServerLevel level,
                                                 RuntimeDimensionState armed,
                                                 boolean allowNormalGatePendingPin) {
        String id = normalize(armed.dimensionId());
        if (info == null || !info.definition().enabled() || info.status() != ImportedWorldInfo.Status.READY
                || info.definition().runtime() == null || !info.definition().runtime().resetOnEmpty()) {
            return "vs_resident_definition_or_reset_not_ready";
        }
        if (level == null) {
            return "vs_resident_target_nonlive";
        }
        if (!level.m_6907_().isEmpty()) {
            return "players_present";
        }
        TimedDimensionSessionSavedData timed = TimedDimensionSessionSavedData.get(server);
        if (!timed.authorityAvailable()) {
            return "timed_session_authority_unavailable";
        }
        if (timed.getSession(id) != null) {
            return "timed_session_present";
        }
        if (allowNormalGatePendingPin) {
            Set<String> pinBlockers = RuntimeDimensionPins.rotationBlockingTokens(id);
            if (!pinBlockers.isEmpty()) {
                return "runtime_pins:" + pinBlockers;
            }
        } else if (RuntimeDimensionPins.hasPinsOtherThan(id, "config:keep_loaded")) {
            return "runtime_pins:" + RuntimeDimensionPins.tokens(id);
        }
        if (ExternalDimensionLoader.isStaging(id)) {
            return "staging_in_progress";
        }
        if (ExternalDimensionLoader.hasPersistentForcedChunks(level)) {
            return "persistent_forced_chunks";
        }
        String vsCleanupBlock = ExternalDimensionLoader.getVsCleanupBlockReason(id);
        if (vsCleanupBlock != null && !vsCleanupBlock.isBlank()) {
            return "vs_cleanup_terminal_block:" + vsCleanupBlock;
        }
        // Proves paths for the current physical tree with the armed quarantine name. The tree must
        // be a complete mirror and the quarantine must not exist yet.
        try {
            RuntimeResetPathGuard.Paths paths = proveStatePaths(server, info, armed);
            if (!WorldMirror.isComplete(paths.target())) {
                return "runtime_target_incomplete";
            }
            if (Files.exists(paths.quarantine())) {
                return "quarantine_already_exists";
            }
        } catch (IOException unsafe) {
            return "path_guard:" + rootMessage(unsafe);
        }
        return null;
    }

    /**
     * Checks whether a deferred resident reset can be sealed while the server
     * stops. Returns the blocking reason, or null when sealing may proceed.
     */
    private static String residentShutdownSealBlocker(MinecraftServer server,
                                                      ImportedWorldInfo info,
                                                      ServerLevel level,
                                                      RuntimeDimensionState state) {
        String id = normalize(state.dimensionId());
        if (info == null) {
            return "definition_missing";
        }
        DimensionRuntimeDefinition runtime = info.definition().runtime();
        if (!info.definition().enabled() || info.status() != ImportedWorldInfo.Status.READY || runtime == null) {
            return "definition_disabled_or_not_ready";
        }
        if (!runtime.resetOnEmpty()) {
            return "reset_disabled";
        }
        // Identity is checked before liveness, so a malformed deferral is canceled at shutdown
        // even when its level is gone.
        if (!validResidentDeferredIdentity(state)) {
            return "state_identity_invalid";
        }
        if (level == null) {
            return "target_nonlive";
        }
        if (!level.m_6907_().isEmpty()) {
            return "players_present";
        }
        if (ExternalDimensionLoader.hasPersistentForcedChunks(level)) {
            return "persistent_forced_chunks";
        }
        TimedDimensionSessionSavedData timed = TimedDimensionSessionSavedData.get(server);
        if (!timed.authorityAvailable()) {
            return "timed_session_authority_unavailable";
        }
        if (timed.getSession(id) != null) {
            return "timed_session_present";
        }
        if (RuntimeDimensionPins.hasPinsOtherThan(id, "config:keep_loaded")) {
            return "runtime_pins:" + RuntimeDimensionPins.tokens(id);
        }
        if (ExternalDimensionLoader.isStaging(id)) {
            return "staging_in_progress";
        }
        try {
            RuntimeResetPathGuard.Paths paths = proveStatePaths(server, info, state);
            if (!WorldMirror.isComplete(paths.target())) {
                return "runtime_target_incomplete";
            }
            if (Files.exists(paths.quarantine())) {
                return "quarantine_already_exists";
            }
        } catch (IOException unsafe) {
            return "path_guard:" + rootMessage(unsafe);
        }
        return null;
    }

    /**
     * Converts a resident deferral into an offline reset, only when the level is not live and was
     * not seen live in this process. Checks run in order: definition, identity, destructive
     * authority, timed sessions, pins, staging, then target allocation and path proofs. Queued
     * work is then canceled, the proofs repeated, and the UNLOAD_REQUESTED journal written before
     * the state changes, so disk evidence precedes the state.
     */
    private static void convertResidentDeferredOffline(MinecraftServer server,
                                                      RuntimeLifecycleSavedData data,
                                                      RuntimeDimensionState state) {
        String id = normalize(state.dimensionId());
        ServerLevel live = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
        if (live != null) {
            RESIDENT_LIVE_SEEN_THIS_PROCESS.put(id, Boolean.TRUE);
            logDeferred(state, "resident_restart_required");
            return;
        }
        if (RESIDENT_LIVE_SEEN_THIS_PROCESS.containsKey(id)) {
            logDeferred(state, "resident_target_seen_live_this_process");
            return;
        }
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null) {
            logDeferred(state, "definition_missing_before_resident_offline_reset");
            return;
        }
        DimensionRuntimeDefinition runtime = info.definition().runtime();
        if (!validResidentDeferredIdentity(state)) {
            logDeferred(state, "resident_deferred_state_identity_invalid");
            return;
        }
        DestructiveAuthorityDecision offlineAuthority = destructiveAuthorityDecision(server, state);
        // An explicit disable cancels only when no destructive journal matches; otherwise the
        // deferral is kept and the authority reason logged.
        if (runtime != null && !runtime.resetOnEmpty()) {
            if (offlineAuthority.authority() == DestructiveAuthority.NONE) {
                cancelResidentPreDestructive(server, data, state,
                        "config_disabled_before_resident_offline_reset");
            } else {
                logDeferred(state, destructiveAuthorityBlockReason(offlineAuthority));
            }
            return;
        }
        if (!info.definition().enabled() || info.status() != ImportedWorldInfo.Status.READY || runtime == null) {
            logDeferred(state, "definition_disabled_or_not_ready_before_resident_offline_reset");
            return;
        }
        if (offlineAuthority.authority() != DestructiveAuthority.NONE) {
            logDeferred(state, destructiveAuthorityBlockReason(offlineAuthority));
            return;
        }
        TimedDimensionSessionSavedData timedData = TimedDimensionSessionSavedData.get(server);
        if (!timedData.authorityAvailable()) {
            logDeferred(state, "timed_session_authority_unavailable");
            return;
        }
        if (timedData.getSession(id) != null) {
            logDeferred(state, "timed_session_present");
            return;
        }
        if (RuntimeDimensionPins.hasPinsOtherThan(id, "config:keep_loaded")) {
            logDeferred(state, "runtime_pins:" + RuntimeDimensionPins.tokens(id));
            return;
        }
        if (ExternalDimensionLoader.isStaging(id)) {
            logDeferred(state, "staging_in_progress");
            return;
        }
        // Resident arming does not allocate a target, so one is allocated here and stored before
        // the proofs run.
        if (state.targetPhysicalResourceLocation() == null) {
            try {
                ResourceKey<Level> allocated = PhysicalGenerationAllocator.allocate(server, info, state,
                        location -> isPhysicalLocationClaimed(server, location));
                state = state.withTargetPhysicalLocation(allocated.m_135782_());
                data.put(state);
                SolveZo.LOGGER.info(
                        "WDL RESET RESIDENT_TARGET_ALLOCATED dimension={} operation={} target={}",
                        id, state.operationId(), allocated.m_135782_());
            } catch (IOException allocationFailure) {
                logDeferred(state, "physical_allocation_failed:" + rootMessage(allocationFailure));
                return;
            }
        }
        RuntimeResetPathGuard.Paths paths;
        try {
            paths = proveStatePaths(server, info, state);
            ResourceLocation targetLocation = state.targetPhysicalResourceLocation();
            if (targetLocation == null) {
                throw new IOException("resident reset target physical identity missing");
            }
            // The allocated target must be a fresh location before any destructive step is
            // journaled.
            RuntimeResetPathGuard.proveFreshRotationTarget(
                    server, info, RuntimeDimensionIdentity.physicalKey(targetLocation));
        } catch (IOException unsafe) {
            logDeferred(state, "path_guard:" + rootMessage(unsafe));
            return;
        }
        if (!WorldMirror.isComplete(paths.target())) {
            logDeferred(state, "runtime_target_incomplete");
            return;
        }
        if (Files.exists(paths.quarantine())) {
            logDeferred(state, "quarantine_already_exists");
            return;
        }

        // Queued work is canceled first, then staging is checked again, because a stage can begin
        // between the earlier check and the cancel.
        ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
        ExternalDimensionLoader.cancelQueuedResetUnload(id);
        if (ExternalDimensionLoader.isStaging(id)) {
            logDeferred(state, "staging_started_during_offline_preflight");
            return;
        }
        // Staged data for this id is invalidated before the destructive journal is written.
        ExternalDimensionLoader.invalidateStaged(id);
        try {
            // Second proof after cancellation: a tree that became incomplete or a quarantine that
            // appeared aborts before the journal is written.
            paths = proveStatePaths(server, info, state);
            if (!WorldMirror.isComplete(paths.target())) {
                logDeferred(state, "runtime_target_incomplete_after_queue_cancel");
                return;
            }
            if (Files.exists(paths.quarantine())) {
                logDeferred(state, "quarantine_appeared_before_journal");
                return;
            }
            RuntimeResetJournalFile.write(server,
                    journal(state, RuntimeDimensionState.Phase.UNLOAD_REQUESTED));
        } catch (IOException journalFailure) {
            // A failed journal write fails closed to FAILED_BLOCKED instead of leaving
            // RESET_PENDING with unknown disk evidence.
            failBlocked(server, data, state,
                    "resident_offline_journal_write:" + rootMessage(journalFailure),
                    journalFailure);
            return;
        }
        RuntimeDimensionState next = state.withPhase(
                RuntimeDimensionState.Phase.UNLOAD_REQUESTED, "resident_offline_reset_authorized");
        data.put(next);
        KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
        logState(next, state.phase(), "resident_offline_reset_authorized");
    }

    private static boolean isResidentRestartDeferred(RuntimeDimensionState state) {
        // Only RESET_PENDING with one of the two resident reason strings counts; every other phase
        // or reason is not a deferral.
        if (state == null || state.phase() != RuntimeDimensionState.Phase.RESET_PENDING) {
            return false;
        }
        String reason = state.lastReason();
        return "resident_restart_required".equals(reason)
                || "vs_resident_restart_required".equals(reason);
    }

    private static boolean validResidentDeferredIdentity(RuntimeDimensionState state) {
        // Shape of an internally produced deferral: used, with non-blank ids, from equal to the
        // current runtime generation, to equal to from + 1, and the quarantine name rebuilt from
        // id and operation. Example: id alpha, operation op1, runtime 4 requires from 4, to 5 and
        // quarantine .alpha.wdl-reset-old-op1.
        if (!isResidentRestartDeferred(state) || !state.used()) {
            return false;
        }
        String id = state.dimensionId();
        if (id == null || id.isBlank()
                || state.operationId().isBlank()
                || state.fromGeneration() != state.runtimeGeneration()
                || state.toGeneration() != saturatingIncrement(state.runtimeGeneration())) {
            return false;
        }
        return expectedQuarantineName(id, state.operationId()).equals(state.quarantineName());
    }

    /**
     * Checks whether a restart-deferred resident dimension that is live in this
     * process may be reopened through the normal world gate. Returns the
     * blocking reason, or null.
     */
    private static String normalGateResidentReopenBlocker(MinecraftServer server,
                                                          String dimensionId,
                                                          RuntimeDimensionState state) {
        // Reopen preconditions run from cheap to costly: policy and deferral shape, liveness,
        // seen-live, destructive authority, definition, and finally a quarantine path proof.
        String id = normalize(dimensionId);
        if (!ResidentResetCompatibilityPolicy.isEffective()) {
            return "resident_compatibility_inactive";
        }
        if (!isResidentRestartDeferred(state)) {
            return "not_restart_deferred";
        }
        if (!validResidentDeferredIdentity(state)) {
            return "state_identity_invalid";
        }
        if (ExternalDimensionLoader.getLiveWorld(server, id).isEmpty()) {
            return "target_nonlive";
        }
        if (!RESIDENT_LIVE_SEEN_THIS_PROCESS.containsKey(id)) {
            return "target_not_seen_live_this_process";
        }
        DestructiveAuthorityDecision authority = destructiveAuthorityDecision(server, state);
        if (authority.authority() != DestructiveAuthority.NONE) {
            return destructiveAuthorityBlockReason(authority);
        }
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null) {
            return "definition_missing";
        }
        try {
            RuntimeResetPathGuard.Paths paths = proveStatePaths(server, info, state);
            if (Files.exists(paths.quarantine())) {
                return "quarantine_already_exists";
            }
        } catch (IOException unsafe) {
            return "path_guard:" + rootMessage(unsafe);
        }
        return null;
    }

    /**
     * Gate rotation preconditions, returning the first failure. It requires a valid deferral with
     * room in the generation counters, the current level live under exactly the expected key,
     * empty, not force-loaded and seen live. It also requires no destructive journal, timed
     * session, blocking pin or live orphan of this id, a ready definition, intact paths, a
     * readable receipt not ahead of the state, and headroom.
     */
    private static String rotationStartBlocker(MinecraftServer server,
                                               RuntimeLifecycleSavedData data,
                                               RuntimeDimensionState state) {
        String id = normalize(state.dimensionId());
        if (!ResidentResetCompatibilityPolicy.isEffective()) {
            return "resident_compatibility_inactive";
        }
        if (!validResidentDeferredIdentity(state)) {
            return "state_identity_invalid";
        }
        // With runtime at Long.MAX_VALUE, saturatingIncrement keeps to equal to runtime, so a
        // rotation could not advance; those cases are refused.
        if (state.runtimeGeneration() == Long.MAX_VALUE
                || state.physicalGeneration() == Long.MAX_VALUE
                || state.toGeneration() <= state.runtimeGeneration()) {
            return "generation_overflow";
        }
        ServerLevel current = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
        if (current == null) {
            return "current_physical_nonlive";
        }
        ResourceKey<Level> expectedCurrent =
                RuntimeDimensionIdentity.physicalKey(state.physicalResourceLocation());
        if (!current.m_46472_().equals(expectedCurrent)) {
            return "current_physical_identity_mismatch";
        }
        if (!current.m_6907_().isEmpty()) {
            return "players_present";
        }
        if (ExternalDimensionLoader.hasPersistentForcedChunks(current)) {
            return "persistent_forced_chunks";
        }
        if (!RESIDENT_LIVE_SEEN_THIS_PROCESS.containsKey(id)) {
            return "current_not_seen_live_this_process";
        }
        DestructiveAuthorityDecision authority = destructiveAuthorityDecision(server, state);
        if (authority.authority() != DestructiveAuthority.NONE) {
            return destructiveAuthorityBlockReason(authority);
        }
        TimedDimensionSessionSavedData timed = TimedDimensionSessionSavedData.get(server);
        if (!timed.authorityAvailable()) {
            return "timed_session_authority_unavailable";
        }
        if (timed.getSession(id) != null) {
            return "timed_session_present";
        }
        Set<String> pinBlockers = RuntimeDimensionPins.rotationBlockingTokens(id);
        if (!pinBlockers.isEmpty()) {
            return "runtime_pins:" + pinBlockers;
        }
        // A live orphan of the same logical id, matched by parsing each orphan key, stops a new
        // rotation from starting.
        if (ExternalDimensionLoader.getLiveOrphanPhysicalKeys().stream()
                .anyMatch(key -> RuntimeDimensionIdentity.parse(key.m_135782_())
                        .map(parsed -> id.equals(parsed.logicalId()))
                        .orElse(false))) {
            return "live_orphan_present";
        }
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null || !info.definition().enabled() || info.status() != ImportedWorldInfo.Status.READY) {
            return "definition_missing_disabled_or_not_ready";
        }
        try {
            RuntimeResetPathGuard.Paths currentPaths = proveStatePaths(server, info, state);
            if (!WorldMirror.isComplete(currentPaths.target())) {
                return "runtime_target_incomplete";
            }
            if (Files.exists(currentPaths.quarantine())) {
                return "quarantine_already_exists";
            }
        } catch (IOException unsafe) {
            return "path_guard:" + rootMessage(unsafe);
        }
        RuntimeRotationReceipt prior = RuntimeRotationReceiptFile.read(server, id);
        // read returns null both for a missing and for an unparseable file, so the existence check
        // separates them; an unreadable receipt blocks.
        if (Files.exists(RuntimeRotationReceiptFile.receiptPath(server, id)) && prior == null) {
            return "rotation_receipt_malformed";
        }
        // A COMMIT_READY receipt ahead of the state means a promotion stopped midway; startup
        // recovery must resolve it before another rotation.
        if (prior != null
                && prior.phase() == RuntimeRotationReceipt.Phase.COMMIT_READY
                && prior.toRuntimeGeneration() > state.runtimeGeneration()) {
            return "rotation_receipt_recovery_pending";
        }
        long limit = ResidentResetCompatibilityPolicy.retiredGenerationLimit();
        // Example: limit 4 with three retired keys and one reservation gives 4 >= 4, so the
        // rotation is refused.
        long used = residentHeadroomUsed();
        if (used >= limit) {
            return "resident_headroom_exhausted:" + used + ">=" + limit;
        }
        return null;
    }

    /**
     * Process-local progress of a RotationOperation. STAGING lasts until the asynchronous copy
     * ends, MOUNT_QUEUED once the mount is queued, MOUNTED_UNCOMMITTED after the loader acks the
     * mount, and PROMOTED after the state switch.
     */
    private enum RotationStage {
        STAGING,
        MOUNT_QUEUED,
        MOUNTED_UNCOMMITTED,
        PROMOTED
    }

    /**
     * Starts asynchronous staging of the rotation target; the completion runs back on the server
     * executor. The callback ignores a replaced operation, blocks on a state change or staging
     * error, and otherwise queues the mount. A rejected queue marks the target a live orphan only
     * if a level already exists for it.
     */
    private static void startRotationStaging(MinecraftServer server,
                                             RuntimeLifecycleSavedData data,
                                             RuntimeDimensionState state,
                                             RotationOperation operation) {
        String id = operation.dimensionId;
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null) {
            blockRotation(server, id, operation, "definition_missing_before_stage", false);
            return;
        }
        ResourceKey<Level> targetKey = operation.targetPhysicalKey();
        SolveZo.LOGGER.info(
                "WDL ROTATION STAGE dimension={} operation={} target={} runtime={} physical={}",
                id, operation.operationId, targetKey.m_135782_(),
                operation.toRuntimeGeneration, operation.toPhysicalGeneration);
        ExternalDimensionLoader.stageFreshPhysicalAsync(
                server,
                info,
                operation.targetPhysicalKey(),
                operation.toPhysicalGeneration
        ).whenComplete((path, error) -> server.execute(() -> {
            // Identity comparison with the map entry discards callbacks for an operation that was
            // blocked or replaced while staging ran.
            RotationOperation current = ROTATIONS.get(id);
            if (current != operation) {
                return;
            }
            RuntimeDimensionState liveState = data.state(id);
            if (liveState == null || !operation.matches(liveState)) {
                blockRotation(server, id, operation, "state_changed_during_staging", false);
                return;
            }
            if (error != null) {
                blockRotation(server, id, operation, "staging_failed:" + rootMessage(error), false);
                return;
            }
            operation.stage = RotationStage.MOUNT_QUEUED;
            boolean queued = ExternalDimensionLoader.queueRotationMount(
                    server,
                    info,
                    operation.targetPhysicalKey(),
                    operation.toPhysicalGeneration,
                    operation.operationId
            );
            if (!queued) {
                ResourceKey<Level> target = operation.targetPhysicalKey();
                boolean live = server.m_129880_(target) != null;
                blockRotation(server, id, operation, "mount_queue_rejected", live);
            }
        }));
    }

    /**
     * Polls each queued or mounted rotation for the loader's mount failure or ack. After an ack it
     * revalidates what rotationStartBlocker checked, then commits in fixed order. The order is:
     * COMMIT_READY receipt, retirement of the old side's gates, resume and history, stored rotated
     * state, publish to the loader, and COMMITTED receipt. Any failure blocks the rotation and
     * records the mounted target as a live orphan.
     */
    private static void promoteMountedRotations(MinecraftServer server, RuntimeLifecycleSavedData data) {
        for (RotationOperation operation : ROTATIONS.values().toArray(RotationOperation[]::new)) {
            String id = operation.dimensionId;
            if (operation.stage != RotationStage.MOUNT_QUEUED
                    && operation.stage != RotationStage.MOUNTED_UNCOMMITTED) {
                continue;
            }
            ExternalDimensionLoader.RotationMountFailure mountFailure =
                    ExternalDimensionLoader.rotationMountFailure(
                            id,
                            operation.operationId,
                            operation.toPhysicalGeneration
                    ).orElse(null);
            // A reported mount failure takes precedence over any ack.
            if (mountFailure != null) {
                boolean live = server.m_129880_(mountFailure.physicalKey()) != null;
                blockRotation(server, id, operation,
                        "mount_failed:" + mountFailure.detail(), live);
                continue;
            }
            ExternalDimensionLoader.RotationMountAck ack = ExternalDimensionLoader.rotationMountAck(
                    id,
                    operation.operationId,
                    operation.toPhysicalGeneration
            ).orElse(null);
            if (ack == null) {
                continue;
            }
            operation.stage = RotationStage.MOUNTED_UNCOMMITTED;
            RuntimeDimensionState state = data.state(id);
            if (state == null || !operation.matches(state)) {
                blockRotation(server, id, operation, "state_changed_before_promotion", true);
                continue;
            }
            ServerLevel oldLevel = server.m_129880_(operation.fromPhysicalKey());
            ServerLevel newLevel = server.m_129880_(operation.targetPhysicalKey());
            // The new level must be the same instance the ack reported, so a different level under
            // the same key is not promoted.
            if (oldLevel == null || newLevel == null || newLevel != ack.level()) {
                blockRotation(server, id, operation, "promotion_levels_missing_or_mismatched",
                        newLevel != null);
                continue;
            }
            if (!oldLevel.m_6907_().isEmpty() || !newLevel.m_6907_().isEmpty()) {
                blockRotation(server, id, operation, "promotion_players_present", true);
                continue;
            }
            if (ExternalDimensionLoader.hasPersistentForcedChunks(oldLevel)) {
                blockRotation(server, id, operation, "promotion_persistent_forced_chunks", true);
                continue;
            }
            // A timed session or unavailable session authority at this point means a session
            // started after the rotation began; the rotation is abandoned.
            TimedDimensionSessionSavedData timed = TimedDimensionSessionSavedData.get(server);
            if (!timed.authorityAvailable() || timed.getSession(id) != null) {
                blockRotation(server, id, operation, "promotion_timed_session_race", true);
                continue;
            }
            Set<String> pinBlockers = RuntimeDimensionPins.rotationBlockingTokens(id);
            if (!pinBlockers.isEmpty()) {
                blockRotation(server, id, operation,
                        "promotion_runtime_pins:" + pinBlockers, true);
                continue;
            }
            // A destructive journal that appeared after the start also stops promotion.
            DestructiveAuthorityDecision promotionAuthority = destructiveAuthorityDecision(server, state);
            if (promotionAuthority.authority() != DestructiveAuthority.NONE) {
                blockRotation(server, id, operation,
                        "promotion_" + destructiveAuthorityBlockReason(promotionAuthority),
                        true);
                continue;
            }
            ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
            if (info == null) {
                blockRotation(server, id, operation, "promotion_definition_missing", true);
                continue;
            }
            try {
                // The target is proven with the state's quarantine name, and only the target path
                // is used; the target must be a complete mirror.
                Path targetPath = RuntimeResetPathGuard.prove(
                        server,
                        info,
                        operation.targetPhysicalKey(),
                        state.quarantineName()
                ).target();
                if (!WorldMirror.isComplete(targetPath)) {
                    throw new IOException("rotation target incomplete");
                }
                // The receipt is written before any state change, so recoverRotationReceipt can
                // finish or replay the promotion after a crash.
                RuntimeRotationReceipt receipt =
                        operation.receipt(RuntimeRotationReceipt.Phase.COMMIT_READY);
                RuntimeRotationReceiptFile.write(server, receipt);
                SolveZo.LOGGER.info(
                        "WDL ROTATION RECEIPT COMMIT_READY dimension={} operation={} target={}",
                        id,
                        operation.operationId,
                        operation.targetPhysicalKey().m_135782_());
                retireRotationSemanticState(
                        server,
                        id,
                        operation.fromPhysicalKey().m_135782_().toString(),
                        operation.toRuntimeGeneration,
                        "runtime_rotation_retired");
                RuntimeDimensionState rotated = state.rotated(
                        operation.toPhysicalGeneration,
                        operation.targetPhysicalKey().m_135782_(),
                        "resident_physical_rotation"
                );
                // The state switches before publishing. If publishing throws, the previous state
                // object is stored again and the outer catch blocks the rotation. The receipt
                // stays COMMIT_READY, and the old side's semantic state is already retired at that
                // point.
                data.put(rotated);
                try {
                    ExternalDimensionLoader.publishCurrentPhysical(
                            server,
                            id,
                            operation.fromPhysicalKey(),
                            operation.fromPhysicalGeneration,
                            operation.targetPhysicalKey(),
                            operation.toPhysicalGeneration,
                            operation.operationId);
                } catch (Throwable publishFailure) {
                    // Restore the pre-rotation state before reporting the failure.
                    data.put(state);
                    throw publishFailure;
                }
                // A failed COMMITTED write is only logged: the state has already switched, and the
                // remaining COMMIT_READY receipt is completed by recoverRotationReceipt at the
                // next start.
                try {
                    RuntimeRotationReceiptFile.write(
                            server,
                            receipt.withPhase(RuntimeRotationReceipt.Phase.COMMITTED));
                    SolveZo.LOGGER.info(
                            "WDL ROTATION RECEIPT COMMITTED dimension={} operation={} target={}",
                            id,
                            operation.operationId,
                            operation.targetPhysicalKey().m_135782_());
                } catch (Throwable receiptCommitFailure) {
                    SolveZo.LOGGER.warn(
                            "WDL ROTATION RECEIPT COMMIT_DEFERRED dimension={} operation={} target={} reason={} recovery_authority=COMMIT_READY",
                            id,
                            operation.operationId,
                            operation.targetPhysicalKey().m_135782_(),
                            rootMessage(receiptCommitFailure),
                            receiptCommitFailure);
                }
                SolveZo.LOGGER.info(
                        "WDL ROTATION PROMOTE dimension={} operation={} physical={} -> {} runtime={} -> {}",
                        id, operation.operationId, operation.fromPhysicalKey().m_135782_(),
                        operation.targetPhysicalKey().m_135782_(),
                        operation.fromRuntimeGeneration, operation.toRuntimeGeneration);
                // Success clears all rotation records for the id. ROTATION_READY_RUNTIME lets the
                // waiting gate receive READY on its next request.
                operation.stage = RotationStage.PROMOTED;
                ROTATION_READY_RUNTIME.put(id, rotated.runtimeGeneration());
                ROTATION_BLOCKED.remove(id);
                ROTATIONS.remove(id, operation);
                ROTATION_CAPACITY_RESERVATIONS.remove(id);
                KEEP_LOADED_SUSPENDED.remove(id);
                ExternalDimensionLoader.clearRotationMountOutcome(id, operation.operationId);
            } catch (Throwable failure) {
                blockRotation(server, id, operation,
                        "promotion_failed:" + rootMessage(failure), true);
                SolveZo.LOGGER.error(
                        "WDL ROTATION promotion failed dimension={} operation={}",
                        id, operation.operationId, failure);
            }
        }
    }

    /**
     * Latches the reason, drops the operation and its reservation, and keeps keep-loaded
     * suspended. With liveOrphan the target key is handed to the loader as a live orphan, which
     * counts toward headroom and is refused by allocation; otherwise any stored mount outcome is
     * cleared. remove(id, operation) leaves a newer operation untouched.
     */
    private static void blockRotation(MinecraftServer server,
                                      String id,
                                      RotationOperation operation,
                                      String reason,
                                      boolean liveOrphan) {
        ROTATION_BLOCKED.put(id, reason);
        ROTATIONS.remove(id, operation);
        ROTATION_CAPACITY_RESERVATIONS.remove(id);
        KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
        if (liveOrphan) {
            ExternalDimensionLoader.markLiveOrphan(
                    server,
                    id,
                    operation.targetPhysicalKey(),
                    operation.toPhysicalGeneration,
                    operation.operationId,
                    reason
            );
        } else {
            ExternalDimensionLoader.clearRotationMountOutcome(id, operation.operationId);
        }
        RuntimeDimensionState state = RuntimeLifecycleSavedData.get(server).state(id);
        if (state != null) {
            logDeferred(state, "rotation:" + reason);
        }
    }

    /**
     * Paths of the current physical tree, paired with this state's quarantine name.
     */
    private static RuntimeResetPathGuard.Paths proveStatePaths(MinecraftServer server,
                                                               ImportedWorldInfo info,
                                                               RuntimeDimensionState state) throws IOException {
        ResourceKey<Level> physical = RuntimeDimensionIdentity.physicalKey(state.physicalResourceLocation());
        return RuntimeResetPathGuard.prove(server, info, physical, state.quarantineName());
    }

    /**
     * The target proof uses a fixed quarantine name because callers read only the target path.
     */
    private static RuntimeResetPathGuard.Paths proveTargetPaths(MinecraftServer server,
                                                                ImportedWorldInfo info,
                                                                RuntimeDimensionState state) throws IOException {
        ResourceLocation targetLocation = state.targetPhysicalResourceLocation();
        if (targetLocation == null) {
            throw new IOException("missing allocated reset target physical location");
        }
        ResourceKey<Level> target = RuntimeDimensionIdentity.physicalKey(targetLocation);
        return RuntimeResetPathGuard.prove(server, info, target, ".wdl-target-proof");
    }

    /**
     * Paths of the previous tree kept after commit; cleanupQuarantine deletes its quarantine.
     */
    private static RuntimeResetPathGuard.Paths proveCleanupSourcePaths(MinecraftServer server,
                                                                       ImportedWorldInfo info,
                                                                       RuntimeDimensionState state) throws IOException {
        ResourceLocation cleanupLocation = state.cleanupPhysicalResourceLocation();
        if (cleanupLocation == null) {
            throw new IOException("missing cleanup source physical location");
        }
        ResourceKey<Level> cleanup = RuntimeDimensionIdentity.physicalKey(cleanupLocation);
        return RuntimeResetPathGuard.prove(server, info, cleanup, state.quarantineName());
    }

    private static String expectedQuarantineName(String id, String operationId) {
        // Characters other than letters, digits, dot, underscore and dash become underscores.
        // Example: id a/b with operation op1 gives .a_b.wdl-reset-old-op1.
        String safeId = id.replaceAll("[^a-zA-Z0-9._-]", "_");
        return "." + safeId + ".wdl-reset-old-" + operationId;
    }

    /**
     * Resets all process-local state. Persisted states, journals and receipts are untouched, and
     * RECOVERY_SCANNED is reset so the next start recovers again.
     */
    public static void clearRuntime() {
        KEEP_LOADED_SUSPENDED.clear();
        DEFERRED_LOG_WINDOWS.clear();
        LAST_PHYSICAL_AUTHORITY_BLOCK.clear();
        UNLOAD_RETRY_NOT_BEFORE_TICK.clear();
        RESIDENT_LIVE_SEEN_THIS_PROCESS.clear();
        ROTATIONS.clear();
        ROTATION_BLOCKED.clear();
        ROTATION_CAPACITY_RESERVATIONS.clear();
        ROTATION_READY_RUNTIME.clear();
        RECOVERY_SCANNED = false;
    }

    /**
     * Dynamic-mode preparation of RESET_PENDING. After the retry delay and the definition, usage,
     * players, timed session, pins and staging checks, it proves the paths and the timestamp
     * target. It then mounts the level for an audit if it is not live, closes its gates, writes
     * the UNLOAD_REQUESTED journal and queues the unload. The state becomes UNLOAD_REQUESTED only
     * after the queue accepts.
     */
    private static void preparePendingReset(MinecraftServer server,
                                            RuntimeLifecycleSavedData data,
                                            RuntimeDimensionState state) {
        String id = normalize(state.dimensionId());
        // In resident mode nothing is unloaded from here; the pending reset is canceled or kept.
        if (ResidentResetCompatibilityPolicy.isEffective()) {
            DestructiveAuthorityDecision authority = destructiveAuthorityDecision(server, state);
            if (authority.authority() == DestructiveAuthority.NONE) {
                cancelResidentPreDestructive(server, data, state, "resident_reset_suppressed");
            } else {
                KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                logDeferred(state, destructiveAuthorityBlockReason(authority));
            }
            return;
        }
        // A deferred unload holds off retries. Example: deferred at tick 1000 stores 1020, so
        // ticks up to 1019 only log and tick 1020 proceeds.
        Long retryNotBefore = UNLOAD_RETRY_NOT_BEFORE_TICK.get(id);
        if (retryNotBefore != null) {
            long now = server.m_129783_().m_46467_();
            if (now < retryNotBefore) {
                String detail = state.lastReason();
                logDeferred(state, detail == null || detail.isBlank() ? "unload_deferred" : detail);
                return;
            }
            // Removing with the value avoids discarding a newer retry tick stored in the meantime.
            UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id, retryNotBefore);
        }
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null || !info.definition().enabled() || info.status() != ImportedWorldInfo.Status.READY) {
            logDeferred(state, "definition_missing_disabled_or_not_ready");
            return;
        }
        // An unused generation has nothing to reset, so the pending reset is canceled back rather
        // than unloading.
        if (!state.used()) {
            RuntimeDimensionState canceled = state.cancelGrace("generation_never_used");
            data.put(canceled);
            KEEP_LOADED_SUSPENDED.remove(id);
            return;
        }
        if (hasOnlinePlayers(server, id)) {
            logDeferred(state, "players_present");
            return;
        }
        TimedDimensionSessionSavedData timedData = TimedDimensionSessionSavedData.get(server);
        if (!timedData.authorityAvailable()) {
            logDeferred(state, "timed_session_authority_unavailable");
            return;
        }
        if (timedData.getSession(id) != null) {
            logDeferred(state, "timed_session_present");
            return;
        }
        if (RuntimeDimensionPins.hasPinsOtherThan(id, "config:keep_loaded")) {
            logDeferred(state, "runtime_pins:" + RuntimeDimensionPins.tokens(id));
            return;
        }
        if (ExternalDimensionLoader.isStaging(id)) {
            logDeferred(state, "staging_in_progress");
            return;
        }
        try {
            proveStatePaths(server, info, state);
            ResourceLocation targetLocation = state.targetPhysicalResourceLocation();
            if (targetLocation == null) {
                throw new IOException("reset target physical identity was not allocated");
            }
            RuntimeDimensionIdentity.Parsed targetParsed =
                    RuntimeDimensionIdentity.parse(targetLocation).orElse(null);
            if (targetParsed == null
                    || !targetParsed.isTimestampLayout()
                    || !id.equals(targetParsed.logicalId())) {
                throw new IOException("reset target is not matching Round45 timestamp identity");
            }
            RuntimeResetPathGuard.proveFreshRotationTarget(
                    server,
                    info,
                    RuntimeDimensionIdentity.physicalKey(targetLocation)
            );
        } catch (IOException unsafe) {
            // Path or target proof failures fail closed to FAILED_BLOCKED instead of deferring.
            failBlocked(server, data, state, "path_guard:" + unsafe.getMessage(), unsafe);
            return;
        }
        String vsCleanupBlock = ExternalDimensionLoader.getVsCleanupBlockReason(id);
        if (vsCleanupBlock != null && !vsCleanupBlock.isBlank()) {
            failBlocked(server, data, state, "vs_cleanup_terminal_block:" + vsCleanupBlock, null);
            return;
        }

        ServerLevel level = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
        // An unloaded level is mounted first so the audit below (players, forced chunks, pins) can
        // inspect it; a later tick returns here once it is live.
        if (level == null) {
            SolveZo.LOGGER.info(
                    "WDL RESET AUDIT_MOUNT dimension={} operation={} generation={}",
                    id,
                    state.operationId(),
                    state.runtimeGeneration());
            ExternalDimensionLoader.ensureLoadedForResetAudit(server, info);
            return;
        }
        ExternalDimensionLoader.consumeResetAuditMountAck(id);
        if (!level.m_6907_().isEmpty()) {
            logDeferred(state, "players_present_after_audit_mount");
            return;
        }
        if (ExternalDimensionLoader.hasPersistentForcedChunks(level)) {
            logDeferred(state, "persistent_forced_chunks");
            return;
        }
        if (RuntimeDimensionPins.hasPinsOtherThan(id, "config:keep_loaded")) {
            logDeferred(state, "runtime_pins_after_audit:" + RuntimeDimensionPins.tokens(id));
            return;
        }
        int closed = GateRuntimeManager.closeSourceDimensionGates(server,
                level.m_46472_().m_135782_().toString(),
                "runtime_reset_generation_" + state.runtimeGeneration());
        if (closed > 0) {
            SolveZo.LOGGER.info("WDL RESET GATES_CLOSED dimension={} count={}", id, closed);
        }
        // The journal is written before queueing, so UNLOAD_REQUESTED evidence exists on disk if
        // the process stops after the unload.
        try {
            RuntimeResetJournalFile.write(server, journal(state, RuntimeDimensionState.Phase.UNLOAD_REQUESTED));
        } catch (IOException journalFailure) {
            failBlocked(server, data, state,
                    "journal_write_before_unload:" + rootMessage(journalFailure), journalFailure);
            return;
        }
        // If queueing fails, the journal stays at UNLOAD_REQUESTED while the state stays
        // RESET_PENDING, and the next tick runs the whole preparation again.
        if (!ExternalDimensionLoader.queueResetUnload(server, id)) {
            logDeferred(state, "reset_unload_queue_failed");
            return;
        }
        // The empty reason clears the previous deferral detail stored in the state.
        RuntimeDimensionState next = state.withPhase(RuntimeDimensionState.Phase.UNLOAD_REQUESTED, "");
        data.put(next);
        logState(next, state.phase(), "audit_clear");
    }

    /**
     * Reads the loader's ack, defer and block signals for the reset unload. A block fails the
     * reset. A precommit fallback defer turns the reset back into a resident deferral after
     * deleting the exact journal. Other defers return to RESET_PENDING with a 20-tick retry. Once
     * the level is gone and no unload is pending, it proves the tree, rewrites the journal,
     * retires gates offline, moves the tree to quarantine and records QUARANTINED.
     */
    private static void postUnload(MinecraftServer server, RuntimeLifecycleSavedData data,
                                   RuntimeDimensionState state) throws IOException {
        String id = normalize(state.dimensionId());
        boolean ack = ExternalDimensionLoader.consumeResetUnloadAck(id);
        String unloadDeferred = ExternalDimensionLoader.consumeResetUnloadDeferReason(id);
        String unloadBlocked = ExternalDimensionLoader.consumeResetUnloadBlockReason(id);
        if (unloadBlocked != null && !unloadBlocked.isBlank()) {
            UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id);
            failBlocked(server, data, state, unloadBlocked, null);
            return;
        }
        if (unloadDeferred != null && !unloadDeferred.isBlank()) {
            // The journal is deleted only if it still matches exactly; otherwise the fallback
            // cannot safely drop the destructive evidence and the reset fails.
            if (unloadDeferred.startsWith("vs_stage_remove_precommit_fallback:")) {
                ResetJournalEntry expected = journal(state, RuntimeDimensionState.Phase.UNLOAD_REQUESTED);
                if (!RuntimeResetJournalFile.deleteIfExact(server, expected)) {
                    failBlocked(server, data, state, "vs_stage_remove_precommit_journal_cleanup_failed", null);
                    return;
                }
                RuntimeDimensionState fallback = state.withPhase(
                        RuntimeDimensionState.Phase.RESET_PENDING,
                        "resident_restart_required");
                data.put(fallback);
                UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id);
                KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                if (ExternalDimensionLoader.getLiveWorld(server, id).isPresent()) {
                    RESIDENT_LIVE_SEEN_THIS_PROCESS.put(id, Boolean.TRUE);
                }
                logState(fallback, state.phase(), "resident_restart_required:round42_precommit_fallback");
                return;
            }
            RuntimeDimensionState retry = state.withPhase(RuntimeDimensionState.Phase.RESET_PENDING, unloadDeferred);
            data.put(retry);
            long retryTick = saturatingAdd(server.m_129783_().m_46467_(), 20L);
            UNLOAD_RETRY_NOT_BEFORE_TICK.put(id, retryTick);
            logState(retry, state.phase(), unloadDeferred);
            return;
        }
        // Under the resident reset policy a still-live dimension waits for a restart.
        if (ResidentResetCompatibilityPolicy.isEffective() && ExternalDimensionLoader.getLiveWorld(server, id).isPresent()) {
            logDeferred(state, "resident_recovery_requires_restart");
            return;
        }
        // Level still live with no queued unload and no ack: the unload did not happen, so the
        // state returns to RESET_PENDING to be prepared again.
        if (ExternalDimensionLoader.getLiveWorld(server, id).isPresent()) {
            if (!ExternalDimensionLoader.getQueuedUnloadIds().contains(id) && !ack) {
                RuntimeDimensionState retry = state.withPhase(RuntimeDimensionState.Phase.RESET_PENDING, "unload_not_committed");
                data.put(retry);
                logState(retry, state.phase(), "unload_not_committed");
            }
            return;
        }
        // Unload still queued without an ack: wait for a later tick.
        if (!ack && ExternalDimensionLoader.getQueuedUnloadIds().contains(id)) {
            return;
        }

        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null) {
            failBlocked(server, data, state, "definition_missing_after_unload", null);
            return;
        }
        // Paths are proven through the physical key of the current lifecycle state.
        ResourceKey<Level> currentPhysicalKey = RuntimeDimensionIdentity.physicalKey(state.physicalResourceLocation());
        RuntimeResetPathGuard.Paths paths = RuntimeResetPathGuard.proveWholeTreeMutationSafe(
                server, info, currentPhysicalKey, state.quarantineName());

        // Rewritten immediately before the move. Recovery treats UNLOAD_REQUESTED with the source
        // gone and the quarantine present as QUARANTINED, so a crash between move and next write
        // is recoverable.
        RuntimeResetJournalFile.write(server, journal(state, RuntimeDimensionState.Phase.UNLOAD_REQUESTED));
        if (Files.exists(paths.quarantine())) {
            failBlocked(server, data, state, "quarantine_already_exists", null);
            return;
        }
        if (!Files.isDirectory(paths.target())) {
            failBlocked(server, data, state, "runtime_target_missing_before_quarantine", null);
            return;
        }
        int retiredGates = GateRuntimeManager.retireSourceDimensionGatesOffline(
                server, id, "runtime_reset_generation_" + state.runtimeGeneration());
        if (retiredGates > 0) {
            SolveZo.LOGGER.info(
                    "WDL RESET GATES_RETIRED_OFFLINE dimension={} count={}", id, retiredGates);
        }
        try {
            // moveToQuarantine already retries access-denied style failures. If one persists, the
            // reset fails closed here; other IOExceptions propagate and tickStartPostLifecycle
            // fails the dimension.
            moveToQuarantine(id, paths.target(), paths.quarantine());
        } catch (java.io.IOException quarantineFailure) {
            if (isAccessDeniedStyle(quarantineFailure)) {
                // Access-denied failures block the reset instead of propagating.
                failBlocked(server, data, state, "quarantine_access_denied_after_dh_release:"
                        + rootMessage(quarantineFailure), quarantineFailure);
                return;
            }
            throw quarantineFailure;
        }
        ExternalDimensionLoader.invalidateStaged(id);
        ImportedWorldMetadataCache.invalidate(id);

        // The QUARANTINED journal is written before the state is stored, keeping disk evidence
        // ahead of saved state.
        RuntimeDimensionState quarantined = state.withPhase(RuntimeDimensionState.Phase.QUARANTINED, "");
        RuntimeResetJournalFile.write(server, journal(quarantined, RuntimeDimensionState.Phase.QUARANTINED));
        data.put(quarantined);
        SolveZo.LOGGER.info("WDL RESET QUARANTINE dimension={} operation={} from_generation={} to_generation={} target={} quarantine={}",
                id, state.operationId(), state.fromGeneration(), state.toGeneration(), paths.target(), paths.quarantine());
    }

    /**
     * Starts asynchronous staging into the allocated target at physical generation plus one. An
     * existing, incomplete target without the .wdl-importing marker is refused as foreign data.
     * Journal and state move to RESTAGING right after the start; completion is polled by
     * observeRestage.
     */
    private static void startRestage(MinecraftServer server, RuntimeLifecycleSavedData data,
                                     RuntimeDimensionState state) throws IOException {
        String id = normalize(state.dimensionId());
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null || info.status() != ImportedWorldInfo.Status.READY) {
            failBlocked(server, data, state, "source_invalid_after_quarantine", null);
            return;
        }
        RuntimeResetPathGuard.Paths oldPaths = proveStatePaths(server, info, state);
        RuntimeResetPathGuard.Paths targetPaths = proveTargetPaths(server, info, state);
        if (!Files.isDirectory(oldPaths.quarantine())) {
            failBlocked(server, data, state, "quarantine_missing_before_restage", null);
            return;
        }
        if (Files.exists(targetPaths.target()) && !WorldMirror.isComplete(targetPaths.target())
                && !Files.isRegularFile(targetPaths.target().resolve(".wdl-importing"))) {
            failBlocked(server, data, state, "allocated_target_exists_without_wdl_marker", null);
            return;
        }
        ResourceKey<Level> targetKey = RuntimeDimensionIdentity.physicalKey(state.targetPhysicalResourceLocation());
        ExternalDimensionLoader.stageAllocatedPhysicalAsync(server, info, targetKey, state.physicalGeneration() + 1L);
        RuntimeDimensionState restaging = state.withPhase(RuntimeDimensionState.Phase.RESTAGING, "");
        RuntimeResetJournalFile.write(server, journal(restaging, RuntimeDimensionState.Phase.RESTAGING));
        data.put(restaging);
        SolveZo.LOGGER.info("WDL RESET RESTAGE dimension={} operation={} source={} generation={}->{} target={}",
                id, state.operationId(), info.worldPath(), state.fromGeneration(), state.toGeneration(), state.targetPhysicalLocation());
    }

    /**
     * Polls the target each tick. An incomplete target restarts staging only when none is running
     * for that physical location; a complete one advances to COMMIT_READY, journal first.
     */
    private static void observeRestage(MinecraftServer server, RuntimeLifecycleSavedData data,
                                       RuntimeDimensionState state) throws IOException {
        String id = normalize(state.dimensionId());
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null || info.status() != ImportedWorldInfo.Status.READY) {
            failBlocked(server, data, state, "source_invalid_during_restage", null);
            return;
        }
        RuntimeResetPathGuard.Paths oldPaths = proveStatePaths(server, info, state);
        RuntimeResetPathGuard.Paths targetPaths = proveTargetPaths(server, info, state);
        if (!Files.isDirectory(oldPaths.quarantine())) {
            failBlocked(server, data, state, "quarantine_missing_during_restage", null);
            return;
        }
        if (!WorldMirror.isComplete(targetPaths.target())) {
            // Restart staging of the target when no staging is in progress for it.
            ResourceLocation targetLocation = state.targetPhysicalResourceLocation();
            if (!ExternalDimensionLoader.isStagingPhysical(targetLocation)) {
                ExternalDimensionLoader.stageAllocatedPhysicalAsync(server, info,
                        RuntimeDimensionIdentity.physicalKey(targetLocation), state.physicalGeneration() + 1L);
            }
            return;
        }
        RuntimeDimensionState ready = state.withPhase(RuntimeDimensionState.Phase.COMMIT_READY, "");
        RuntimeResetJournalFile.write(server, journal(ready, RuntimeDimensionState.Phase.COMMIT_READY));
        data.put(ready);
        logState(ready, state.phase(), "restage_complete_target=" + state.targetPhysicalLocation());
    }

    /**
     * Stores the state built by committed(), whose log line reports the new generation and
     * physical location. It then purges resume entries whose generation differs and gate travel
     * history, and journals CLEANUP_PENDING. A target found incomplete sends the state back to
     * RESTAGING without failing.
     */
    private static void commitGeneration(MinecraftServer server, RuntimeLifecycleSavedData data,
                                         RuntimeDimensionState state) throws IOException {
        String id = normalize(state.dimensionId());
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null) {
            failBlocked(server, data, state, "definition_missing_at_commit", null);
            return;
        }
        RuntimeResetPathGuard.Paths oldPaths = proveStatePaths(server, info, state);
        RuntimeResetPathGuard.Paths targetPaths = proveTargetPaths(server, info, state);
        if (!Files.isDirectory(oldPaths.quarantine())) {
            failBlocked(server, data, state, "quarantine_missing_at_commit", null);
            return;
        }
        if (!WorldMirror.isComplete(targetPaths.target())) {
            RuntimeDimensionState back = state.withPhase(RuntimeDimensionState.Phase.RESTAGING, "target_not_complete_at_commit");
            data.put(back);
            return;
        }
        RuntimeDimensionState committed = state.committed();
        data.put(committed);
        int resumePurged = PlayerSessionResumeSavedData.get(server)
                .purgeGenerationMismatch(id, committed.runtimeGeneration());
        int historyPurged = GateTravelHistoryManager.purgeDimension(
                server, id, "runtime_generation_commit:" + committed.runtimeGeneration());
        // Recovery rebuilds the committed state from this CLEANUP_PENDING journal, with the old
        // location as cleanup source.
        RuntimeResetJournalFile.write(server, journal(committed, RuntimeDimensionState.Phase.CLEANUP_PENDING));
        KEEP_LOADED_SUSPENDED.remove(id);
        SolveZo.LOGGER.info("WDL RESET GENERATION_COMMIT dimension={} operation={} generation={}->{} physical={} -> {} resume_purged={} history_purged={}",
                id, state.operationId(), state.fromGeneration(), committed.runtimeGeneration(),
                state.physicalLocation(), committed.physicalLocation(), resumePurged, historyPurged);
    }

    /**
     * Deletes the quarantined previous tree, prunes its empty managed parent, writes an IDLE
     * completion receipt and only then stores the finished state. A delete or receipt failure
     * leaves CLEANUP_PENDING for the next tick. A leftover rotation receipt that is no longer
     * active is retired afterwards.
     */
    private static void cleanupQuarantine(MinecraftServer server, RuntimeLifecycleSavedData data,
                                          RuntimeDimensionState state) throws IOException {
        String id = normalize(state.dimensionId());
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        // A missing definition waits silently with the state still CLEANUP_PENDING.
        if (info == null) {
            return;
        }
        RuntimeResetPathGuard.Paths currentPaths = proveStatePaths(server, info, state);
        RuntimeResetPathGuard.Paths cleanupPaths = proveCleanupSourcePaths(server, info, state);
        if (!WorldMirror.isComplete(currentPaths.target())) {
            // Cleanup is post-commit; a missing or incomplete committed runtime blocks the reset.
            failBlocked(server, data, state, "committed_runtime_missing_or_incomplete_during_cleanup", null);
            return;
        }
        if (Files.exists(cleanupPaths.quarantine())) {
            try {
                deleteTree(cleanupPaths.quarantine());
                pruneEmptyManagedParents(server, state.cleanupPhysicalResourceLocation());
            } catch (java.io.IOException failure) {
                SolveZo.LOGGER.warn(
                        "WDL RESET CLEANUP dimension={} operation={} result=retry reason={}",
                        id, state.operationId(), rootMessage(failure));
                return;
            }
        }
        RuntimeDimensionState done = state.finishCleanup();
        // Built from the pre-finish state, so the receipt still carries this operation's
        // generations and locations; the journal file is kept afterwards as completion evidence.
        ResetJournalEntry completionReceipt = journal(state, RuntimeDimensionState.Phase.IDLE);
        try {
            RuntimeResetJournalFile.write(server, completionReceipt);
        } catch (java.io.IOException receiptFailure) {
            SolveZo.LOGGER.warn(
                    "WDL RESET CLEANUP dimension={} operation={} result=retry reason=completion_receipt_write_failed:{}",
                    id, state.operationId(), rootMessage(receiptFailure));
            return;
        }
        data.put(done);
        // A leftover rotation receipt is classified against the finished state and this completion
        // receipt; failures only log, so the completed reset stands.
        RuntimeRotationReceipt staleRotation = RuntimeRotationReceiptFile.read(server, id);
        if (staleRotation != null) {
            try {
                RotationReceiptDecision decision = classifyRotationReceiptAuthority(
                        id, done, staleRotation, completionReceipt);
                if (decision.authority() != RotationReceiptAuthority.ACTIVE) {
                    retireStaleRotationReceipt(server, id, staleRotation, decision);
                }
            } catch (Throwable ambiguous) {
                // Ambiguous rotation authority is only logged; the completed reset stays in place.
                SolveZo.LOGGER.warn(
                        "WDL ROTATION RECEIPT RETIRE_DEFERRED dimension={} operation={} reason={}",
                        id, staleRotation.operationId(), rootMessage(ambiguous));
            }
        }
        KEEP_LOADED_SUSPENDED.remove(id);
        SolveZo.LOGGER.info("WDL RESET CLEANUP dimension={} operation={} result=complete generation={} completion_receipt=retained",
                id, state.operationId(), done.runtimeGeneration());
    }
    /**
     * Clear durable per-world semantic state owned by a rotated physical dimension.
     * Gates are retired by the physical location; player resume and history
     * stay logical-id scoped.
     */
    private static void retireRotationSemanticState(MinecraftServer server, String logicalId,
                                                    String fromPhysicalLocation,
                                                    long committedRuntimeGeneration,
                                                    String reason) {
        int retiredGates = GateRuntimeManager.retireSourceDimensionGatesOffline(
                server, fromPhysicalLocation, reason, true);
        // Resume entries whose generation differs from the committed runtime generation are
        // purged, while history is purged for the whole logical id.
        int purgedResume = PlayerSessionResumeSavedData.get(server)
                .purgeGenerationMismatch(logicalId, committedRuntimeGeneration);
        int purgedHistory = GateTravelHistoryManager.purgeDimension(
                server, logicalId, "runtime_rotation_generation_commit");
        SolveZo.LOGGER.info(
                "WDL ROTATION SEMANTIC_RETIRE dimension={} source_physical={} runtime_generation={} gates={} resume={} history={} reason={}",
                logicalId, fromPhysicalLocation, committedRuntimeGeneration,
                retiredGates, purgedResume, purgedHistory, reason);
    }
    /**
     * Decides whether a rotation receipt still governs a dimension by comparing it with the state
     * and the reset journal. Clear cases return a decision; contradictions throw, and callers then
     * block or protect both sides. Example with receipt target runtime 5: state at 6 gives
     * HISTORICAL_BY_STATE; state at 5 on another location throws; a schema-2 journal 5 to 6
     * starting at the receipt's target gives SUPERSEDED_BY_RESET.
     */
    private static RotationReceiptDecision classifyRotationReceiptAuthority(
            String logicalId, RuntimeDimensionState state, RuntimeRotationReceipt receipt,
            ResetJournalEntry journal) throws IOException {
        if (state == null || receipt == null) {
            throw new IOException("missing rotation authority input");
        }
        String id = normalize(logicalId);
        if (!id.equals(normalize(receipt.dimensionId()))) {
            throw new IOException("rotation receipt logical identity mismatch");
        }
        if (state.runtimeGeneration() > receipt.toRuntimeGeneration()) {
            return new RotationReceiptDecision(
                    RotationReceiptAuthority.HISTORICAL_BY_STATE,
                    "state_generation_" + state.runtimeGeneration());
        }
        if (state.runtimeGeneration() == receipt.toRuntimeGeneration()
                && (state.physicalGeneration() != receipt.toPhysicalGeneration()
                || !state.physicalLocation().equals(receipt.targetPhysicalLocation()))) {
            throw new IOException("rotation receipt conflicts with equal-generation lifecycle physical authority");
        }
        // With no journal, or a journal below schema 2, nothing can supersede the receipt.
        if (journal == null) {
            return new RotationReceiptDecision(RotationReceiptAuthority.ACTIVE, "active");
        }
        if ("invalid".equals(journal.operationId())) {
            throw new IOException("reset journal malformed while classifying rotation receipt");
        }
        if (journal.schemaVersion() < 2) {
            return new RotationReceiptDecision(RotationReceiptAuthority.ACTIVE, "active");
        }
        validateResetJournalAuthorityShape(id, journal);
        // A newer reset must start exactly at the receipt's target generation and location:
        // starting below it overlaps, above it leaves a gap.
        if (journal.toGeneration() > receipt.toRuntimeGeneration()) {
            if (journal.fromGeneration() < receipt.toRuntimeGeneration()) {
                throw new IOException("rotation/reset authority overlap conflict");
            }
            if (journal.fromGeneration() != receipt.toRuntimeGeneration()) {
                throw new IOException("rotation/reset authority generation gap");
            }
            if (journal.fromPhysicalGeneration() != receipt.toPhysicalGeneration()
                    || !journal.fromPhysicalLocation().equals(receipt.targetPhysicalLocation())) {
                throw new IOException("newer reset does not continue from rotation target authority");
            }
            return new RotationReceiptDecision(
                    RotationReceiptAuthority.SUPERSEDED_BY_RESET,
                    "reset_" + journal.fromGeneration() + "_to_" + journal.toGeneration()
                            + "_phase_" + journal.phase());
        }
        // A reset from below the receipt's target that ends at it is ambiguous. Example: receipt
        // to 5 with journal 4 to 5 throws.
        if (journal.fromGeneration() < receipt.toRuntimeGeneration()
                && journal.toGeneration() >= receipt.toRuntimeGeneration()
                && journal.toGeneration() > journal.fromGeneration()) {
            throw new IOException("rotation/reset authority overlap is ambiguous");
        }
        return new RotationReceiptDecision(RotationReceiptAuthority.ACTIVE, "active");
    }
    /**
     * Shape check of a schema-2 journal: matching logical id and a non-blank operation; runtime
     * and physical generations each advancing by exactly one, physical not above runtime; both
     * locations parsing to this id; a timestamp target distinct from the source; and a legacy
     * alpha source whose parsed generation equals the journal's. Example: runtime 3 to 4 with
     * physical 4 to 5 fails because 5 exceeds 4.
     */
    private static void validateResetJournalAuthorityShape(
            String logicalId, ResetJournalEntry journal) throws IOException {
        if (journal == null || journal.schemaVersion() < 2) {
            return;
        }
        String id = normalize(logicalId);
        if (!id.equals(normalize(journal.dimensionId())) || journal.operationId().isBlank()) {
            throw new IOException("Round46 reset journal identity mismatch");
        }
        if (journal.fromGeneration() < 0L
                || journal.toGeneration() != journal.fromGeneration() + 1L) {
            throw new IOException("Round46 reset journal runtime generation sequence invalid");
        }
        if (journal.fromPhysicalGeneration() < 0L
                || journal.toPhysicalGeneration() != journal.fromPhysicalGeneration() + 1L
                || journal.toPhysicalGeneration() > journal.toGeneration()) {
            throw new IOException("Round46 reset journal physical generation sequence invalid");
        }
        ResourceLocation from = ResourceLocation.m_135820_(journal.fromPhysicalLocation());
        ResourceLocation target = ResourceLocation.m_135820_(journal.targetPhysicalLocation());
        RuntimeDimensionIdentity.Parsed fromParsed =
                RuntimeDimensionIdentity.parse(from).orElse(null);
        RuntimeDimensionIdentity.Parsed targetParsed =
                RuntimeDimensionIdentity.parse(target).orElse(null);
        if (fromParsed == null || !id.equals(fromParsed.logicalId())) {
            throw new IOException("Round46 reset journal from physical identity mismatch");
        }
        if (targetParsed == null || !id.equals(targetParsed.logicalId())
                || !targetParsed.isTimestampLayout()) {
            throw new IOException("Round46 reset journal target physical identity mismatch");
        }
        if (from.equals(target)) {
            throw new IOException("Round46 reset journal target equals source");
        }
        if (fromParsed.isLegacyAlphaLayout()
                && fromParsed.physicalGeneration() != journal.fromPhysicalGeneration()) {
            throw new IOException("Round46 reset journal legacy source generation mismatch");
        }
    }
    /**
     * Deletes the receipt only if the file still holds exactly this receipt. Every throwable is
     * caught and logged, so callers continue regardless.
     */
    private static void retireStaleRotationReceipt(
            MinecraftServer server, String logicalId, RuntimeRotationReceipt receipt,
            RotationReceiptDecision decision) {
        String id = normalize(logicalId);
        String action = "delete_not_attempted";
        try {
            boolean deleted = RuntimeRotationReceiptFile.deleteIfExact(server, receipt);
            action = deleted ? "deleted" : "already_replaced_or_absent";
            SolveZo.LOGGER.info(
                    "WDL ROTATION RECEIPT STALE dimension={} operation={} to_generation={} superseded_by={} action={}",
                    id, receipt.operationId(), receipt.toRuntimeGeneration(),
                    decision.reason(), action);
        } catch (Throwable cleanupFailure) {
            SolveZo.LOGGER.warn(
                    "WDL ROTATION RECEIPT STALE dimension={} operation={} to_generation={} superseded_by={} action=delete_failed reason={}",
                    id, receipt.operationId(), receipt.toRuntimeGeneration(), decision.reason(),
                    rootMessage(cleanupFailure));
        }
    }

    /**
     * Startup replay of a rotation receipt. A malformed file or a contradiction fails the
     * dimension closed, and a non-active receipt is retired. An active receipt needs a complete
     * target. A state still on its from side is replaced by a fresh IDLE state on the target; a
     * state already on the to side is kept. A COMMIT_READY receipt then replays semantic
     * retirement and is marked COMMITTED.
     */
    private static RuntimeDimensionState recoverRotationReceipt(
            MinecraftServer server,
            RuntimeLifecycleSavedData data,
            ImportedWorldInfo imported,
            RuntimeDimensionState state,
            ResetJournalEntry journalEntry
    ) {
        String id = normalize(imported.definition().id());
        Path receiptPath = RuntimeRotationReceiptFile.receiptPath(server, id);
        if (!Files.exists(receiptPath)) {
            return state;
        }
        RuntimeRotationReceipt receipt = RuntimeRotationReceiptFile.read(server, id);
        if (receipt == null) {
            RuntimeDimensionState blocked = state.fail("rotation_receipt_malformed");
            data.put(blocked);
            KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
            return blocked;
        }
        try {
            RotationReceiptDecision decision = classifyRotationReceiptAuthority(id, state, receipt, journalEntry);
            if (decision.authority() != RotationReceiptAuthority.ACTIVE) {
                retireStaleRotationReceipt(server, id, receipt, decision);
                return state;
            }
            ResourceLocation toResource = ResourceLocation.m_135820_(receipt.targetPhysicalLocation());
            if (toResource == null) {
                throw new IOException("rotation receipt target ResourceLocation invalid");
            }
            ResourceKey<Level> toKey = ResourceKey.m_135785_(Registries.f_256858_, toResource);
            RuntimeResetPathGuard.Paths toPaths = RuntimeResetPathGuard.prove(server, imported, toKey,
                    expectedQuarantineName(id, receipt.operationId()));
            if (!WorldMirror.isComplete(toPaths.target())) {
                throw new IOException("rotation receipt target is missing/incomplete");
            }
            // Exactly one side must match: from means the crash came before the state switch, to
            // means after it.
            boolean fromAuthority = state.runtimeGeneration() == receipt.fromRuntimeGeneration()
                    && state.physicalGeneration() == receipt.fromPhysicalGeneration()
                    && state.physicalLocation().equals(receipt.fromPhysicalLocation());
            boolean toAuthority = state.runtimeGeneration() == receipt.toRuntimeGeneration()
                    && state.physicalGeneration() == receipt.toPhysicalGeneration()
                    && state.physicalLocation().equals(receipt.targetPhysicalLocation());
            if (!fromAuthority && !toAuthority) {
                throw new IOException("rotation receipt conflicts with lifecycle authority runtime=" + state.runtimeGeneration()
                        + " physical=" + state.physicalGeneration());
            }

            RuntimeDimensionState recovered = state;
            if (fromAuthority) {
                // New IDLE state on the receipt's target runtime generation, physical generation
                // and location, with a -1 deadline and reason recovered_rotation_receipt.
                recovered = new RuntimeDimensionState(
                        id,
                        false,
                        receipt.toRuntimeGeneration(),
                        receipt.toPhysicalGeneration(),
                        RuntimeDimensionState.Phase.IDLE,
                        -1L,
                        state.graceDelaySeconds(),
                        "",
                        receipt.toRuntimeGeneration(),
                        receipt.toRuntimeGeneration(),
                        "recovered_rotation_receipt",
                        "",
                        receipt.targetPhysicalLocation(),
                        ""
                );
                data.put(recovered);
                SolveZo.LOGGER.warn(
                        "WDL ROTATION RECOVERY PROMOTE dimension={} operation={} runtime={} -> {} physical={} -> {} receipt_phase={}",
                        id,
                        receipt.operationId(),
                        receipt.fromRuntimeGeneration(),
                        receipt.toRuntimeGeneration(),
                        receipt.fromPhysicalGeneration(),
                        receipt.toPhysicalGeneration(),
                        receipt.phase()
                );
            }
            // The receipt is marked COMMITTED only after the state is stored and the from side
            // retired. A crash before this point leaves COMMIT_READY, and the retirement is
            // replayed, whether promotion happened now or earlier; a COMMITTED receipt's from side
            // was retired already.
            if (receipt.phase() == RuntimeRotationReceipt.Phase.COMMIT_READY) {
                retireRotationSemanticState(server, id, receipt.fromPhysicalLocation(), receipt.toRuntimeGeneration(),
                        "runtime_rotation_recovery_retired");
                RuntimeRotationReceiptFile.write(server, receipt.withPhase(RuntimeRotationReceipt.Phase.COMMITTED));
                SolveZo.LOGGER.warn("WDL ROTATION RECOVERY RECEIPT_COMMITTED dimension={} operation={}",
                        id, receipt.operationId());
            }
            return recovered;
        } catch (Throwable failure) {
            RuntimeDimensionState blocked = state.fail("rotation_recovery_failed:" + rootMessage(failure));
            data.put(blocked);
            KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
            SolveZo.LOGGER.error("WDL ROTATION RECOVERY BLOCKED dimension={} reason={}", id, rootMessage(failure), failure);
            return blocked;
        }
    }


    /**
     * Startup wrapper: true when state exists or was just created. A blocked initialization
     * returns false, its block already logged, and recoverOnce skips the dimension.
     */
    private static boolean initializeMissingPhysicalAuthorityAtStartup(
            MinecraftServer server,
            RuntimeLifecycleSavedData data,
            ImportedWorldInfo imported
    ) {
        if (server == null || data == null || imported == null || !data.authorityAvailable()) {
            return false;
        }
        String id = normalize(imported.definition().id());
        if (data.containsState(id)) {
            return true;
        }
        try {
            initializeMissingPhysicalAuthority(server, data, imported);
            return data.containsState(id);
        } catch (IOException blocked) {
            return false;
        }
    }


    /**
     * A retired physical tree approved for deletion, carrying its proven absolute path and layout.
     */
    private record StartupGcCandidate(ImportedWorldInfo info, ResourceKey<Level> key, Path path,
                                      RuntimeDimensionIdentity.Layout layout) {
    }

    /**
     * Startup deletion of retired physical trees. It first collects every location referenced by
     * states, journals, receipts, live levels, rotations and live orphans. It then scans timestamp
     * and legacy trees of each catalog dimension with state and keeps owned, non-live, unprotected
     * ones. Dimensions in FAILED_BLOCKED or with unclear recovery evidence are skipped. When
     * backups are enabled, all candidates are backed up first, and a backup failure deletes
     * nothing.
     */
    private static void runStartupResidentGc(MinecraftServer server, RuntimeLifecycleSavedData data) {
        if (server == null || data == null || !data.authorityAvailable()) {
            return;
        }
        Path saveRoot = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        Path dimensionsRoot = saveRoot.resolve("dimensions").normalize();
        if (!Files.isDirectory(dimensionsRoot)) {
            SolveZo.LOGGER.info("WDL RESIDENT_GC SUMMARY scanned=0 candidates=0 removed=0 blocked=0 backup=not_required");
            return;
        }

        Set<String> protectedLocations = collectStartupGcProtectedLocations(server, data);
        List<StartupGcCandidate> candidates = new ArrayList<>();
        Set<String> seenCandidateLocations = new HashSet<>();
        int scanned = 0;
        int blocked = 0;

        for (ImportedWorldInfo imported : DimensionCatalog.snapshot().values()) {
            String id = normalize(imported.definition().id());
            if (!data.containsState(id)) {
                continue;
            }

            RuntimeDimensionState state = data.state(id);
            if (state != null && state.phase() == RuntimeDimensionState.Phase.FAILED_BLOCKED) {
                blocked++;
                SolveZo.LOGGER.error("WDL RESIDENT_GC BLOCKED dimension={} reason=lifecycle_authority_failed_blocked", id);
                continue;
            }
            if (hasUnsafeGcRecoveryAuthority(server, id, state)) {
                blocked++;
                SolveZo.LOGGER.error("WDL RESIDENT_GC BLOCKED dimension={} reason=unsafe_recovery_authority", id);
                continue;
            }

            // Counters travel in an array so the helpers can increment scanned at index 0 and
            // blocked at index 1.
            int[] counters = new int[]{scanned, blocked};
            discoverTimestampGcCandidates(server, imported, dimensionsRoot, protectedLocations,
                    seenCandidateLocations, candidates, counters);
            discoverLegacyGcCandidates(server, imported, dimensionsRoot, protectedLocations,
                    seenCandidateLocations, candidates, counters);
            scanned = counters[0];
            blocked = counters[1];
        }

        if (candidates.isEmpty()) {
            SolveZo.LOGGER.info("WDL RESIDENT_GC SUMMARY scanned={} candidates=0 removed=0 blocked={} backup=not_required",
                    scanned, blocked);
            return;
        }

        String backupMode = "disabled";
        if (WdlConfigManager.isResidentGcBackupEnabled()) {
            List<ResidentGcBackupManager.Candidate> backupCandidates = candidates.stream()
                    .map(candidate -> new ResidentGcBackupManager.Candidate(
                            normalize(candidate.info().definition().id()),
                            candidate.key().m_135782_().toString(),
                            candidate.path(),
                            candidate.layout().name().toLowerCase(Locale.ROOT)
                    ))
                    .toList();
            Map<String, String> currentAuthorities = new LinkedHashMap<>();
            // Current authorities are passed sorted by dimension id, each mapped to its current
            // physical location.
            data.all().stream()
                    .sorted(Comparator.comparing(RuntimeDimensionState::dimensionId))
                    .forEach(entry -> currentAuthorities.put(normalize(entry.dimensionId()), entry.physicalLocation()));
            try {
                ResidentGcBackupManager.backup(server, backupCandidates, currentAuthorities);
                backupMode = "ok";
            } catch (Throwable backupFailure) {
                SolveZo.LOGGER.error("WDL RESIDENT_GC DELETE_ABORTED candidates={} reason=backup_failed:{}",
                        candidates.size(), rootMessage(backupFailure), backupFailure);
                SolveZo.LOGGER.info("WDL RESIDENT_GC SUMMARY scanned={} candidates={} removed=0 blocked={} backup=failed",
                        scanned, candidates.size(), blocked);
                return;
            }
        } else {
            SolveZo.LOGGER.info("WDL RESIDENT_GC BACKUP_DISABLED candidates={} action=delete_without_backup",
                    candidates.size());
        }

        int removed = 0;
        // Each candidate is rechecked right before deletion: still not live, the same proven path
        // as at scan time, an ownership marker present, and no symbolic link anywhere in the tree.
        for (StartupGcCandidate candidate : candidates) {
            try {
                if (server.m_129880_(candidate.key()) != null) {
                    blocked++;
                    SolveZo.LOGGER.warn("WDL RESIDENT_GC BLOCKED dimension={} physical={} reason=became_live",
                            normalize(candidate.info().definition().id()), candidate.key().m_135782_());
                    continue;
                }
                RuntimeResetPathGuard.Paths paths = RuntimeResetPathGuard.prove(server, candidate.info(),
                        candidate.key(), ".wdl-retired-cleanup-proof");
                if (!paths.target().equals(candidate.path().toAbsolutePath().normalize())) {
                    throw new IOException("GC candidate changed path after backup");
                }
                boolean owned = WorldMirror.isComplete(paths.target())
                        || Files.isRegularFile(paths.target().resolve(".wdl-importing"));
                if (!owned) {
                    throw new IOException("ownership_marker_missing");
                }
                rejectSymlinksInTree(paths.target());
                deleteTree(paths.target());
                ExternalDimensionLoader.forgetRetiredPhysicalKey(candidate.key());
                pruneEmptyManagedParents(server, candidate.key().m_135782_());
                removed++;
                SolveZo.LOGGER.info("WDL RESIDENT_GC REMOVE dimension={} physical={} layout={} result=removed",
                        normalize(candidate.info().definition().id()), candidate.key().m_135782_(), candidate.layout());
            } catch (Throwable unsafe) {
                blocked++;
                SolveZo.LOGGER.error("WDL RESIDENT_GC BLOCKED dimension={} physical={} reason={}",
                        normalize(candidate.info().definition().id()), candidate.key().m_135782_(), rootMessage(unsafe), unsafe);
            }
        }
        SolveZo.LOGGER.info("WDL RESIDENT_GC SUMMARY scanned={} candidates={} removed={} blocked={} backup={}",
                scanned, candidates.size(), removed, blocked, backupMode);
    }

    /**
     * Scans dimensions/wdl/<id>/<instance>; each directory name is turned into a physical location
     * and kept only if it parses back as timestamp layout. A logical root that escapes the managed
     * root, or is a symbolic link, is skipped; a symlinked instance counts as blocked.
     */
    private static void discoverTimestampGcCandidates(
            MinecraftServer server,
            ImportedWorldInfo imported,
            Path dimensionsRoot,
            Set<String> protectedLocations,
            Set<String> seenCandidateLocations,
            List<StartupGcCandidate> candidates,
            int[] counters
    ) {
        String id = normalize(imported.definition().id());
        Path managedRoot = dimensionsRoot.resolve("wdl").toAbsolutePath().normalize();
        Path logicalRoot = managedRoot.resolve(id).normalize();
        if (!logicalRoot.startsWith(managedRoot) || logicalRoot.equals(managedRoot)
                || !Files.isDirectory(logicalRoot) || Files.isSymbolicLink(logicalRoot)) {
            return;
        }
        try (Stream<Path> entries = Files.list(logicalRoot)) {
            for (Path instance : entries.filter(Files::isDirectory).toList()) {
                if (Files.isSymbolicLink(instance)) {
                    counters[1]++;
                    SolveZo.LOGGER.error("WDL RESIDENT_GC BLOCKED dimension={} path={} reason=symlink_generation",
                            id, instance);
                    continue;
                }
                String instanceId = instance.getFileName().toString();
                ResourceLocation location;
                try {
                    // Names that cannot form a location are skipped without counting.
                    location = RuntimeDimensionIdentity.newPhysicalLocation(id, instanceId);
                } catch (Throwable ignored) {
                    continue;
                }
                RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(location).orElse(null);
                if (parsed == null || !parsed.isTimestampLayout()) {
                    continue;
                }
                counters[0]++;
                considerStartupGcCandidate(server, imported, location, instance, parsed.layout(),
                        protectedLocations, seenCandidateLocations, candidates, counters);
            }
        } catch (IOException failure) {
            counters[1]++;
            SolveZo.LOGGER.error("WDL RESIDENT_GC scan failed dimension={} layout=timestamp reason={}",
                    id, rootMessage(failure), failure);
        }
    }

    /**
     * Looks for dimensions/<namespace>/<id> in every legacy managed namespace and keeps
     * non-timestamp locations whose parsed logical id equals this one.
     */
    private static void discoverLegacyGcCandidates(
            MinecraftServer server,
            ImportedWorldInfo imported,
            Path dimensionsRoot,
            Set<String> protectedLocations,
            Set<String> seenCandidateLocations,
            List<StartupGcCandidate> candidates,
            int[] counters
    ) {
        String id = normalize(imported.definition().id());
        try (Stream<Path> namespaces = Files.list(dimensionsRoot)) {
            for (Path namespaceDir : namespaces.filter(Files::isDirectory).toList()) {
                if (Files.isSymbolicLink(namespaceDir)) {
                    continue;
                }
                String namespace = namespaceDir.getFileName().toString();
                if (!RuntimeDimensionIdentity.isLegacyManagedNamespace(namespace)) {
                    continue;
                }
                ResourceLocation location = ResourceLocation.m_135820_(namespace + ":" + id);
                RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(location).orElse(null);
                if (parsed == null || parsed.isTimestampLayout() || !id.equals(parsed.logicalId())) {
                    continue;
                }
                Path path = namespaceDir.resolve(id).toAbsolutePath().normalize();
                if (!Files.isDirectory(path)) {
                    continue;
                }
                counters[0]++;
                considerStartupGcCandidate(server, imported, location, path, parsed.layout(),
                        protectedLocations, seenCandidateLocations, candidates, counters);
            }
        } catch (IOException failure) {
            counters[1]++;
            SolveZo.LOGGER.error("WDL RESIDENT_GC scan failed dimension={} layout=legacy reason={}",
                    id, rootMessage(failure), failure);
        }
    }

    /**
     * Each location is considered once across both scans. A fixed layout is refused and counted as
     * blocked, a protected one is skipped silently, and a live one is blocked. The rest must prove
     * to the same absolute path and carry an ownership marker, either a complete mirror or a
     * .wdl-importing file.
     */
    private static void considerStartupGcCandidate(
            MinecraftServer server,
            ImportedWorldInfo imported,
            ResourceLocation location,
            Path expectedPath,
            RuntimeDimensionIdentity.Layout layout,
            Set<String> protectedLocations,
            Set<String> seenCandidateLocations,
            List<StartupGcCandidate> candidates,
            int[] counters
    ) {
        if (location == null || !seenCandidateLocations.add(location.toString())) {
            return;
        }
        String id = normalize(imported.definition().id());
        if (layout == RuntimeDimensionIdentity.Layout.FIXED) {
            counters[1]++;
            SolveZo.LOGGER.warn("WDL RESIDENT_GC BLOCKED dimension={} physical={} reason=fixed_root_never_whole_tree_gc",
                    id, location);
            return;
        }
        if (protectedLocations.contains(location.toString())) {
            return;
        }
        ResourceKey<Level> key = RuntimeDimensionIdentity.physicalKey(location);
        if (server.m_129880_(key) != null) {
            counters[1]++;
            SolveZo.LOGGER.warn("WDL RESIDENT_GC BLOCKED dimension={} physical={} reason=live_level", id, location);
            return;
        }
        try {
            RuntimeResetPathGuard.Paths proof = RuntimeResetPathGuard.prove(server, imported, key,
                    ".wdl-retired-cleanup-proof");
            Path normalizedExpected = expectedPath.toAbsolutePath().normalize();
            if (!proof.target().equals(normalizedExpected)) {
                throw new IOException("candidate path mismatch");
            }
            boolean owned = WorldMirror.isComplete(proof.target())
                    || Files.isRegularFile(proof.target().resolve(".wdl-importing"));
            if (!owned) {
                throw new IOException("ownership_marker_missing");
            }
            candidates.add(new StartupGcCandidate(imported, key, proof.target(), layout));
        } catch (Throwable unsafe) {
            counters[1]++;
            SolveZo.LOGGER.error("WDL RESIDENT_GC BLOCKED dimension={} physical={} reason={}",
                    id, location, rootMessage(unsafe), unsafe);
        }
    }

    /**
     * True when a receipt or journal file exists but cannot be read, or when the receipt
     * contradicts the state and journal; GC then skips the whole dimension.
     */
    private static boolean hasUnsafeGcRecoveryAuthority(MinecraftServer server, String id, RuntimeDimensionState state) {
        Path rotationPath = RuntimeRotationReceiptFile.receiptPath(server, id);
        RuntimeRotationReceipt rotation = RuntimeRotationReceiptFile.read(server, id);
        if (Files.exists(rotationPath) && rotation == null) {
            return true;
        }
        Path resetPath = RuntimeResetJournalFile.journalPath(server, id);
        ResetJournalEntry reset = null;
        if (Files.exists(resetPath)) {
            reset = RuntimeResetJournalFile.read(server, id);
            if (reset == null || "invalid".equals(reset.operationId())) {
                return true;
            }
        }
        if (rotation != null) {
            try {
                classifyRotationReceiptAuthority(id, state, rotation, reset);
            } catch (Throwable conflict) {
                SolveZo.LOGGER.error("WDL RESIDENT_GC authority conflict dimension={} reason={}",
                        id, rootMessage(conflict), conflict);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the location strings GC must not touch. Each state protects its current, target and
     * cleanup locations. An active receipt protects its target, plus its from side while
     * COMMIT_READY; an unclassifiable one protects both. A schema-2 journal protects its target,
     * and its from side unless its phase is IDLE. Live managed levels, in-flight rotations and
     * live orphans are added last.
     */
    private static Set<String> collectStartupGcProtectedLocations(
            MinecraftServer server,
            RuntimeLifecycleSavedData data
    ) {
        Set<String> protectedLocations = new HashSet<>();
        for (RuntimeDimensionState state : data.all()) {
            addPhysicalLocation(protectedLocations, state.physicalLocation());
            addPhysicalLocation(protectedLocations, state.targetPhysicalLocation());
            addPhysicalLocation(protectedLocations, state.cleanupPhysicalLocation());
            String id = normalize(state.dimensionId());
            ResetJournalEntry reset = RuntimeResetJournalFile.read(server, id);
            RuntimeRotationReceipt receipt = RuntimeRotationReceiptFile.read(server, id);
            if (receipt != null) {
                try {
                    RotationReceiptDecision decision = classifyRotationReceiptAuthority(id, state, receipt, reset);
                    if (decision.authority() == RotationReceiptAuthority.ACTIVE) {
                        if (receipt.phase() == RuntimeRotationReceipt.Phase.COMMIT_READY) {
                            addPhysicalLocation(protectedLocations, receipt.fromPhysicalLocation());
                        }
                        addPhysicalLocation(protectedLocations, receipt.targetPhysicalLocation());
                    }
                } catch (Throwable conflict) {
                    // Receipt could not be classified: protect both sides of the rotation.
                    addPhysicalLocation(protectedLocations, receipt.fromPhysicalLocation());
                    addPhysicalLocation(protectedLocations, receipt.targetPhysicalLocation());
                }
            }
            if (reset != null && !"invalid".equals(reset.operationId()) && reset.schemaVersion() >= 2) {
                if (reset.phase() != RuntimeDimensionState.Phase.IDLE) {
                    addPhysicalLocation(protectedLocations, reset.fromPhysicalLocation());
                }
                addPhysicalLocation(protectedLocations, reset.targetPhysicalLocation());
            }
        }
        for (ServerLevel level : server.m_129785_()) {
            if (RuntimeDimensionIdentity.parse(level.m_46472_().m_135782_()).isPresent()) {
                protectedLocations.add(level.m_46472_().m_135782_().toString());
            }
        }
        for (RotationOperation operation : ROTATIONS.values()) {
            addPhysicalLocation(protectedLocations, operation.fromPhysicalLocation.toString());
            addPhysicalLocation(protectedLocations, operation.targetPhysicalLocation.toString());
        }
        for (ResourceKey<Level> key : ExternalDimensionLoader.getLiveOrphanPhysicalKeys()) {
            protectedLocations.add(key.m_135782_().toString());
        }
        return protectedLocations;
    }

    private static void addPhysicalLocation(Set<String> out, String raw) {
        // Only strings that parse as managed physical identities are added, in ResourceLocation
        // string form, so later toString comparisons match.
        if (out == null || raw == null || raw.isBlank()) {
            return;
        }
        ResourceLocation location = ResourceLocation.m_135820_(raw);
        if (RuntimeDimensionIdentity.parse(location).isPresent()) {
            out.add(location.toString());
        }
    }


    /**
     * After a tree is deleted, removes its parent if empty: dimensions/wdl/<id> for timestamp
     * layout, dimensions/<namespace> for legacy layouts, and nothing for fixed layout. A parent
     * escaping its root, or one that is a symbolic link, throws instead of being deleted.
     */
    private static void pruneEmptyManagedParents(MinecraftServer server,
                                                 ResourceLocation physicalLocation) throws IOException {
        if (server == null || physicalLocation == null) {
            return;
        }
        RuntimeDimensionIdentity.Parsed parsed =
                RuntimeDimensionIdentity.parse(physicalLocation).orElse(null);
        if (parsed == null) {
            return;
        }

        Path saveRoot = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        Path dimensionsRoot = saveRoot.resolve("dimensions").normalize();

        if (parsed.isFixedLayout()) {
            return;
        }

        if (parsed.isTimestampLayout()) {
            Path managedRoot = dimensionsRoot.resolve("wdl").normalize();
            Path logicalRoot = managedRoot.resolve(parsed.logicalId()).normalize();
            if (!logicalRoot.startsWith(managedRoot) || logicalRoot.equals(managedRoot)) {
                throw new IOException("timestamp prune escaped WDL managed root");
            }
            if (Files.isSymbolicLink(managedRoot) || Files.isSymbolicLink(logicalRoot)) {
                throw new IOException("timestamp prune encountered symbolic link");
            }
            if (isEmptyDirectory(logicalRoot)) {
                Files.delete(logicalRoot);
                SolveZo.LOGGER.info(
                        "WDL RESIDENT_GC PRUNE layout=timestamp path={} result=removed_empty_logical_parent",
                        logicalRoot);
            }
            return;
        }

        Path namespaceRoot = dimensionsRoot.resolve(physicalLocation.m_135827_()).normalize();
        if (!namespaceRoot.startsWith(dimensionsRoot) || namespaceRoot.equals(dimensionsRoot)) {
            throw new IOException("legacy prune escaped dimensions root");
        }
        if (Files.isSymbolicLink(namespaceRoot)) {
            throw new IOException("legacy namespace root is symbolic link");
        }
        if (isEmptyDirectory(namespaceRoot)) {
            Files.delete(namespaceRoot);
            SolveZo.LOGGER.info(
                    "WDL RESIDENT_GC PRUNE layout=legacy path={} result=removed_empty_namespace",
                    namespaceRoot);
        }
    }

    private static boolean isEmptyDirectory(Path path) throws IOException {
        // False for missing or non-directory paths; the listing stops at the first child found.
        if (path == null || !Files.isDirectory(path)) {
            return false;
        }
        try (Stream<Path> children = Files.list(path)) {
            return children.findAny().isEmpty();
        }
    }

    /*
     * Rebuilds the lifecycle state from a schema-2 reset journal by checking the
     * journal's claimed phase against what actually exists on disk.
     */
    private static RuntimeDimensionState recoverPhysicalResetJournal(MinecraftServer server,
                                                                     RuntimeLifecycleSavedData data,
                                                                     ImportedWorldInfo info,
                                                                     RuntimeDimensionState state,
                                                                     ResetJournalEntry journal)
            throws IOException {
        // Identity checks require both locations to parse to this logical id and the target to be
        // timestamp layout; both generation counters must strictly increase. Any failure throws,
        // and recoverOnce then fails the dimension.
        String id = normalize(info.definition().id());
        ResourceLocation fromLocation =
                ResourceLocation.m_135820_(journal.fromPhysicalLocation());
        ResourceLocation targetLocation =
                ResourceLocation.m_135820_(journal.targetPhysicalLocation());

        RuntimeDimensionIdentity.Parsed fromParsed =
                RuntimeDimensionIdentity.parse(fromLocation).orElse(null);
        RuntimeDimensionIdentity.Parsed targetParsed =
                RuntimeDimensionIdentity.parse(targetLocation).orElse(null);
        if (fromParsed == null || !id.equals(fromParsed.logicalId())) {
            throw new IOException("Round45 recovery from physical identity mismatch");
        }
        if (targetParsed == null
                || !id.equals(targetParsed.logicalId())
                || !targetParsed.isTimestampLayout()) {
            throw new IOException("Round45 recovery target physical identity mismatch");
        }
        if (journal.fromPhysicalGeneration() < 0
                || journal.toPhysicalGeneration() < 0
                || journal.toPhysicalGeneration() <= journal.fromPhysicalGeneration()) {
            throw new IOException("Round45 recovery physical generation sequence invalid");
        }
        if (journal.toGeneration() <= journal.fromGeneration()) {
            throw new IOException("Round45 recovery runtime generation sequence invalid");
        }

        ResourceKey<Level> fromKey = RuntimeDimensionIdentity.physicalKey(fromLocation);
        ResourceKey<Level> targetKey = RuntimeDimensionIdentity.physicalKey(targetLocation);
        RuntimeResetPathGuard.Paths fromPaths =
                RuntimeResetPathGuard.prove(server, info, fromKey,
                        journal.quarantineName());
        RuntimeResetPathGuard.Paths targetPaths =
                RuntimeResetPathGuard.prove(server, info, targetKey,
                        ".wdl-round45-recovery-target-proof");

        // These four disk facts, together with the journaled phase, decide the recovered phase.
        boolean fromExists = Files.exists(fromPaths.target());
        boolean quarantineExists = Files.exists(fromPaths.quarantine());
        boolean targetExists = Files.exists(targetPaths.target());
        boolean targetComplete = WorldMirror.isComplete(targetPaths.target());
        RuntimeDimensionState.Phase phase = journal.phase();

        // A journaled failure is restored on the from side with the journal's identity, keeping a
        // saved reason when the state has one.
        if (phase == RuntimeDimensionState.Phase.FAILED_BLOCKED) {
            RuntimeDimensionState failed = new RuntimeDimensionState(id,
                    state.used(),
                    journal.fromGeneration(),
                    journal.fromPhysicalGeneration(),
                    RuntimeDimensionState.Phase.FAILED_BLOCKED,
                    -1L,
                    state.graceDelaySeconds(),
                    journal.operationId(),
                    journal.fromGeneration(),
                    journal.toGeneration(),
                    state.lastReason().isBlank()
                            ? "recovered_failed_blocked"
                            : state.lastReason(),
                    journal.quarantineName(),
                    fromLocation.toString(),
                    targetLocation.toString(),
                    "");
            data.put(failed);
            KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
            return failed;
        }

        // UNLOAD_REQUESTED is reconciled with disk: source gone and quarantine present means the
        // move completed, so QUARANTINED. Both gone or both present cannot be resolved and throws.
        if (phase == RuntimeDimensionState.Phase.UNLOAD_REQUESTED) {
            if (!fromExists && quarantineExists) {
                phase = RuntimeDimensionState.Phase.QUARANTINED;
                SolveZo.LOGGER.warn(
                        "WDL RESET RECOVERY dimension={} operation={} inferred_phase={} reason=source_moved_before_journal_update",
                        id,
                        journal.operationId(),
                        phase);
            } else if (!fromExists && !quarantineExists) {
                throw new IOException("Round45 recovery lost both source runtime and quarantine");
            } else if (fromExists && quarantineExists) {
                throw new IOException("Round45 recovery found source runtime and quarantine simultaneously");
            }
        }

        boolean preCommit = phase == RuntimeDimensionState.Phase.UNLOAD_REQUESTED
                || phase == RuntimeDimensionState.Phase.QUARANTINED
                || phase == RuntimeDimensionState.Phase.RESTAGING
                || phase == RuntimeDimensionState.Phase.COMMIT_READY;
        if (preCommit) {
            if (phase != RuntimeDimensionState.Phase.UNLOAD_REQUESTED
                    && !quarantineExists) {
                throw new IOException(
                        "Round45 recovery quarantine missing in pre-commit phase " + phase);
            }
            // COMMIT_READY with an incomplete target drops back to RESTAGING so observeRestage
            // stages it again.
            if (phase == RuntimeDimensionState.Phase.COMMIT_READY && !targetComplete) {
                phase = RuntimeDimensionState.Phase.RESTAGING;
            }
            // A partially written target is only acceptable while it still carries the importing marker.
            if (phase == RuntimeDimensionState.Phase.RESTAGING
                    || phase == RuntimeDimensionState.Phase.COMMIT_READY) {
                if (targetExists
                        && !targetComplete
                        && !Files.isRegularFile(targetPaths.target().resolve(".wdl-importing"))) {
                    throw new IOException("Round45 recovery target is partial without importing marker");
                }
            }

            // Pre-commit recovery stays on the from generation and location with the target
            // recorded, and keeps keep-loaded suspended.
            RuntimeDimensionState recovered = new RuntimeDimensionState(id,
                    state.used(),
                    journal.fromGeneration(),
                    journal.fromPhysicalGeneration(),
                    phase,
                    -1L,
                    state.graceDelaySeconds(),
                    journal.operationId(),
                    journal.fromGeneration(),
                    journal.toGeneration(),
                    "recovered_round45_journal",
                    journal.quarantineName(),
                    fromLocation.toString(),
                    targetLocation.toString(),
                    "");
            data.put(recovered);
            KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
            SolveZo.LOGGER.warn(
                    "WDL RESET RECOVERY dimension={} operation={} phase={} physical={} -> {}",
                    id,
                    journal.operationId(),
                    phase,
                    fromLocation,
                    targetLocation);
            return recovered;
        }

        // After commit the state sits on the target generation and location, with the old location
        // as cleanup source for cleanupQuarantine.
        if (phase == RuntimeDimensionState.Phase.CLEANUP_PENDING) {
            if (!targetComplete) {
                throw new IOException("Round45 committed target missing/incomplete");
            }
            RuntimeDimensionState recovered = new RuntimeDimensionState(id,
                    false,
                    journal.toGeneration(),
                    journal.toPhysicalGeneration(),
                    RuntimeDimensionState.Phase.CLEANUP_PENDING,
                    -1L,
                    state.graceDelaySeconds(),
                    journal.operationId(),
                    journal.fromGeneration(),
                    journal.toGeneration(),
                    "recovered_round45_commit",
                    journal.quarantineName(),
                    targetLocation.toString(),
                    "",
                    fromLocation.toString());
            data.put(recovered);
            KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
            return recovered;
        }

        // An IDLE journal is a completion receipt. A newer state wins. An equal generation must
        // match the target's physical generation and location and be in IDLE, GRACE or
        // RESET_PENDING, and is then kept. An older state is advanced to the receipt's target.
        if (phase == RuntimeDimensionState.Phase.IDLE) {
            if (state.runtimeGeneration() > journal.toGeneration()) {
                return state;
            }
            if (!targetComplete || quarantineExists) {
                throw new IOException(
                        "Round45 completion receipt filesystem state invalid");
            }
            if (state.runtimeGeneration() == journal.toGeneration()) {
                if (state.physicalGeneration() != journal.toPhysicalGeneration()) {
                    throw new IOException(
                            "Round47 same-generation completion physical generation mismatch");
                }
                if (!state.physicalLocation().equals(targetLocation.toString())) {
                    throw new IOException(
                            "Round47 same-generation completion physical location mismatch");
                }
                RuntimeDimensionState.Phase savedPhase = state.phase();
                if (savedPhase != RuntimeDimensionState.Phase.IDLE
                        && savedPhase != RuntimeDimensionState.Phase.GRACE
                        && savedPhase != RuntimeDimensionState.Phase.RESET_PENDING) {
                    throw new IOException(
                            "Round47 same-generation completion conflicts with lifecycle phase="
                                    + savedPhase);
                }
                data.put(state);
                if (state.phase().blocksAdmission()) {
                    KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                } else {
                    KEEP_LOADED_SUSPENDED.remove(id);
                }
                SolveZo.LOGGER.info(
                        "WDL RESET RECOVERY PRESERVE dimension={} generation={} phase={} reason=same_generation_completion_receipt",
                        id,
                        state.runtimeGeneration(),
                        state.phase());
                return state;
            }

            RuntimeDimensionState recovered = new RuntimeDimensionState(id,
                    false,
                    journal.toGeneration(),
                    journal.toPhysicalGeneration(),
                    RuntimeDimensionState.Phase.IDLE,
                    -1L,
                    state.graceDelaySeconds(),
                    "",
                    journal.toGeneration(),
                    journal.toGeneration(),
                    "recovered_round45_completion",
                    "",
                    targetLocation.toString(),
                    "",
                    "");
            data.put(recovered);
            KEEP_LOADED_SUSPENDED.remove(id);
            return recovered;
        }

        throw new IOException("unsupported Round45 recovery phase=" + phase);
    }


    /**
     * One-shot startup recovery, guarded by RECOVERY_SCANNED and the class lock. For each catalog
     * dimension it ensures state exists and fails a malformed journal, then replays rotation
     * receipts. It then replays the reset journal: schema 2 through recoverPhysicalResetJournal,
     * older schemas by inferring the phase from the current tree and quarantine. Afterwards
     * restart-carried grace is promoted and resident GC runs.
     */
    private static synchronized void recoverOnce(MinecraftServer server) {
        if (RECOVERY_SCANNED) {
            return;
        }
        // Set before any work, so unavailable authority or a thrown exception still prevents
        // another scan until clearRuntime.
        RECOVERY_SCANNED = true;
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) {
            return;
        }
        for (ImportedWorldInfo info : DimensionCatalog.snapshot().values()) {
            String id = normalize(info.definition().id());
            if (!data.containsState(id)
                    && !initializeMissingPhysicalAuthorityAtStartup(server, data, info)) {
                continue;
            }
            RuntimeDimensionState state = data.state(id);
            if (state == null) {
                continue;
            }
            ResetJournalEntry journal = RuntimeResetJournalFile.read(server, id);
            if (journal != null && "invalid".equals(journal.operationId())) {
                RuntimeDimensionState failed = state.fail("journal_malformed");
                data.put(failed);
                KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                continue;
            }
            state = recoverRotationReceipt(server, data, info, state, journal);
            if (state == null) {
                continue;
            }
            // Skipped: failed states, dimensions without a journal, and completion receipts older
            // than the state. && binds tighter than ||, so the generation test applies only to
            // IDLE journals.
            if (state.phase() == RuntimeDimensionState.Phase.FAILED_BLOCKED
                    || journal == null
                    || journal.phase() == RuntimeDimensionState.Phase.IDLE
                            && journal.toGeneration() < state.runtimeGeneration()) {
                continue;
            }

            if (journal.schemaVersion() >= 2) {
                try {
                    recoverPhysicalResetJournal(server, data, info, state, journal);
                } catch (Throwable recoveryFailure) {
                    RuntimeDimensionState failed = state.fail(
                            "round45_recovery_failed:" + rootMessage(recoveryFailure));
                    data.put(failed);
                    KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                    SolveZo.LOGGER.error(
                            "WDL RESET RECOVERY BLOCKED dimension={} operation={} schema=2 reason={}",
                            id,
                            journal.operationId(),
                            rootMessage(recoveryFailure),
                            recoveryFailure);
                }
                continue;
            }

            try {
                // Schema-1 path: paths come from the state's own physical location and quarantine
                // name.
                RuntimeResetPathGuard.Paths paths = proveStatePaths(server, info, state);
                boolean targetExists = Files.exists(paths.target());
                boolean quarantineExists = Files.exists(paths.quarantine());
                RuntimeDimensionState.Phase recoveredPhase = journal.phase();
                // A specific historical FAILED_BLOCKED is retried as UNLOAD_REQUESTED when
                // canMigrateHistoricalVsFailedBlocked accepts it.
                if (canMigrateHistoricalVsFailedBlocked(server, state, journal, targetExists,
                        quarantineExists)) {
                    recoveredPhase = RuntimeDimensionState.Phase.UNLOAD_REQUESTED;
                    SolveZo.LOGGER.warn(
                            "WDL RESET RECOVERY dimension={} operation={} migrated_phase=FAILED_BLOCKED->{} reason=known_vs_dynamic_unload_failure_offline",
                            id,
                            journal.operationId(),
                            recoveredPhase);
                }
                if (recoveredPhase == RuntimeDimensionState.Phase.UNLOAD_REQUESTED) {
                    if (!targetExists && quarantineExists) {
                        recoveredPhase = RuntimeDimensionState.Phase.QUARANTINED;
                        SolveZo.LOGGER.warn(
                                "WDL RESET RECOVERY dimension={} operation={} inferred_phase={} reason=target_moved_before_journal_update",
                                id,
                                journal.operationId(),
                                recoveredPhase);
                    } else if (!targetExists && !quarantineExists) {
                        throw new IOException("recovery lost both runtime target and quarantine");
                    } else if (targetExists && quarantineExists) {
                        throw new IOException("recovery found both runtime target and quarantine before restage");
                    }
                }
                if (recoveredPhase == RuntimeDimensionState.Phase.QUARANTINED
                        || recoveredPhase == RuntimeDimensionState.Phase.RESTAGING
                        || recoveredPhase == RuntimeDimensionState.Phase.COMMIT_READY) {
                    if (!quarantineExists) {
                        throw new IOException("recovery quarantine missing in pre-commit phase " + recoveredPhase);
                    }
                } else if (recoveredPhase == RuntimeDimensionState.Phase.CLEANUP_PENDING
                        || recoveredPhase == RuntimeDimensionState.Phase.IDLE) {
                    if (!WorldMirror.isComplete(paths.target())) {
                        throw new IOException("recovery committed runtime target is missing/incomplete");
                    }
                    if (recoveredPhase == RuntimeDimensionState.Phase.IDLE && quarantineExists) {
                        throw new IOException("completed-generation receipt still has quarantine");
                    }
                }

                boolean committedReceipt = recoveredPhase == RuntimeDimensionState.Phase.CLEANUP_PENDING
                        || recoveredPhase == RuntimeDimensionState.Phase.IDLE;
                // Committed receipts recover to the journal's to generation; pre-commit phases
                // keep the higher of the state's runtime generation and the journal's from
                // generation.
                long recoveredGeneration = committedReceipt ? journal.toGeneration()
                        : Math.max(state.runtimeGeneration(), journal.fromGeneration());
                RuntimeDimensionState recovered;
                if (recoveredPhase == RuntimeDimensionState.Phase.IDLE) {
                    if (state.runtimeGeneration() > recoveredGeneration) {
                        recovered = state;
                    } else if (state.runtimeGeneration() == recoveredGeneration) {
                        recovered = state;
                    } else {
                        recovered = new RuntimeDimensionState(id,
                                false,
                                recoveredGeneration,
                                state.physicalGeneration(),
                                RuntimeDimensionState.Phase.IDLE,
                                -1L,
                                state.graceDelaySeconds(),
                                "",
                                recoveredGeneration,
                                recoveredGeneration,
                                "recovered_generation_receipt",
                                "");
                    }
                } else {
                    recovered = new RuntimeDimensionState(id,
                            state.used(),
                            recoveredGeneration,
                            state.physicalGeneration(),
                            recoveredPhase,
                            -1L,
                            state.graceDelaySeconds(),
                            journal.operationId(),
                            journal.fromGeneration(),
                            journal.toGeneration(),
                            "recovered_from_filesystem_journal",
                            journal.quarantineName());
                }
                data.put(recovered);
                if (!recovered.phase().blocksAdmission()
                        && recovered.phase() != RuntimeDimensionState.Phase.CLEANUP_PENDING) {
                    KEEP_LOADED_SUSPENDED.remove(id);
                } else {
                    KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                }
                SolveZo.LOGGER.warn(
                        "WDL RESET RECOVERY dimension={} operation={} phase={} generation={}->{}",
                        id,
                        journal.operationId(),
                        recoveredPhase,
                        journal.fromGeneration(),
                        journal.toGeneration());
            } catch (Throwable recoveryFailure) {
                // The failure keeps the state's generations but records the journal's operation
                // identity and quarantine name.
                RuntimeDimensionState failed = new RuntimeDimensionState(id,
                        state.used(),
                        state.runtimeGeneration(),
                        state.physicalGeneration(),
                        RuntimeDimensionState.Phase.FAILED_BLOCKED,
                        -1L,
                        state.graceDelaySeconds(),
                        journal.operationId(),
                        journal.fromGeneration(),
                        journal.toGeneration(),
                        "recovery_failed:" + rootMessage(recoveryFailure),
                        journal.quarantineName());
                data.put(failed);
                KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                SolveZo.LOGGER.error(
                        "WDL RESET RECOVERY BLOCKED dimension={} operation={} reason={}",
                        id,
                        journal.operationId(),
                        rootMessage(recoveryFailure),
                        recoveryFailure);
            }
        }
        promoteRestartCarriedGrace(server, data);
        runStartupResidentGc(server, data);
    }

    /**
     * A hard blocker fails the dimension closed; a soft one only defers with a log line.
     */
    private record RestartGraceBlocker(String reason, boolean hard) {
    }

    // Dimensions still in GRACE after a restart are armed for reset unless something blocks it.
    private static void promoteRestartCarriedGrace(MinecraftServer server,
                                                   RuntimeLifecycleSavedData data) {
        // Resident mode only. Each unblocked GRACE state becomes a resident deferral, which
        // tickStartPreLifecycle can convert offline while the level is not live.
        if (server == null || data == null || !data.authorityAvailable()
                || !ResidentResetCompatibilityPolicy.isEffective()) {
            return;
        }
        for (ImportedWorldInfo info : DimensionCatalog.snapshot().values()) {
            String id = normalize(info.definition().id());
            RuntimeDimensionState state = data.state(id);
            if (state == null
                    || state.phase() != RuntimeDimensionState.Phase.GRACE) {
                continue;
            }
            RestartGraceBlocker blocker =
                    restartGracePromotionBlocker(server, info, state);
            if (blocker != null) {
                if (blocker.hard()) {
                    RuntimeDimensionState failed =
                            state.fail("round47_restart_grace:" + blocker.reason());
                    data.put(failed);
                    KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                    SolveZo.LOGGER.error(
                            "WDL RESET RESTART_GRACE_BLOCKED dimension={} generation={} reason={} action=fail_closed",
                            id,
                            state.runtimeGeneration(),
                            blocker.reason());
                } else {
                    logDeferred(state,
                            "round47_restart_grace:" + blocker.reason());
                }
                continue;
            }
            RuntimeDimensionState armed = state.armReset()
                    .withPhase(RuntimeDimensionState.Phase.RESET_PENDING,
                            "resident_restart_required");
            data.put(armed);
            KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
            ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
            ExternalDimensionLoader.cancelQueuedResetUnload(id);
            logState(armed, RuntimeDimensionState.Phase.GRACE,
                    "resident_restart_required");
            SolveZo.LOGGER.info(
                    "WDL RESET RESTART_GRACE_PROMOTE dimension={} generation={}->{} physical={} action=reset_pending",
                    id,
                    armed.fromGeneration(),
                    armed.toGeneration(),
                    armed.physicalLocation());
        }
    }

    /**
     * Soft blockers cover configuration, unused generations, a live or seen-live level, and
     * players. After that the identity, path, journal and receipt checks are hard, and any
     * exception becomes a hard blocker.
     */
    private static RestartGraceBlocker restartGracePromotionBlocker(
            MinecraftServer server,
            ImportedWorldInfo info,
            RuntimeDimensionState state
    ) {
        String id = normalize(state.dimensionId());
        if (info == null
                || !info.definition().enabled()
                || info.status() != ImportedWorldInfo.Status.READY
                || info.definition().runtime() == null) {
            return new RestartGraceBlocker("definition_disabled_or_not_ready", false);
        }
        if (!info.definition().runtime().resetOnEmpty()) {
            return new RestartGraceBlocker("reset_disabled", false);
        }
        if (!state.used()) {
            return new RestartGraceBlocker("generation_never_used", false);
        }

        if (ExternalDimensionLoader.getLiveWorld(server, id).isPresent()) {
            return new RestartGraceBlocker("target_live_in_fresh_process", false);
        }
        if (RESIDENT_LIVE_SEEN_THIS_PROCESS.containsKey(id)) {
            return new RestartGraceBlocker("target_seen_live_this_process", false);
        }
        if (hasOnlinePlayers(server, id)) {
            return new RestartGraceBlocker("players_present", false);
        }

        try {
            ResourceLocation muxId = state.physicalResourceLocation();
            RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(muxId).orElse(null);
            if (parsed == null || !id.equals(parsed.logicalId())) {
                return new RestartGraceBlocker("physical_identity_mismatch", true);
            }
            if (parsed.isLegacyAlphaLayout() && parsed.physicalGeneration() != state.physicalGeneration()) {
                return new RestartGraceBlocker("legacy_physical_generation_mismatch", true);
            }

            RuntimeResetPathGuard.Paths paths = RuntimeResetPathGuard.prove(
                    server,
                    info,
                    RuntimeDimensionIdentity.physicalKey(muxId),
                    ".wdl-round47-grace-proof"
            );
            if (!WorldMirror.isComplete(paths.target())) {
                return new RestartGraceBlocker("runtime_target_incomplete", true);
            }
            if (Files.exists(paths.quarantine())) {
                return new RestartGraceBlocker("proof_quarantine_exists", true);
            }

            ResetJournalEntry journal = RuntimeResetJournalFile.read(server, id);
            if (journal != null) {
                if ("invalid".equals(journal.operationId())) {
                    return new RestartGraceBlocker("reset_journal_malformed", true);
                }
                // Only an IDLE completion receipt fits a grace state; any other phase means the
                // journal claims an operation the state does not show.
                if (journal.phase() != RuntimeDimensionState.Phase.IDLE) {
                    return new RestartGraceBlocker("active_reset_journal_phase_" + journal.phase(), true);
                }
                if (journal.toGeneration() > state.runtimeGeneration()) {
                    return new RestartGraceBlocker("reset_journal_ahead_of_grace", true);
                }
                if (journal.schemaVersion() >= 2 && journal.toGeneration() == state.runtimeGeneration()) {
                    validateResetJournalAuthorityShape(id, journal);
                    if (journal.toPhysicalGeneration() != state.physicalGeneration()
                            || !journal.targetPhysicalLocation().equals(state.physicalLocation())) {
                        return new RestartGraceBlocker(
                                "same_generation_reset_receipt_identity_mismatch",
                                true
                        );
                    }
                }
            }

            Path receiptPath = RuntimeRotationReceiptFile.receiptPath(server, id);
            if (!Files.exists(receiptPath)) {
                return null;
            }
            RuntimeRotationReceipt receipt = RuntimeRotationReceiptFile.read(server, id);
            if (receipt == null) {
                return new RestartGraceBlocker("rotation_receipt_malformed", true);
            }
            // Throws when the receipt does not agree with the state; the decision itself is not needed here.
            classifyRotationReceiptAuthority(
                    id,
                    state,
                    receipt,
                    journal
            );
            return null;
        } catch (Throwable unsafe) {
            return new RestartGraceBlocker("authority_or_path_guard:" + rootMessage(unsafe), true);
        }
    }

    /**
     * Cancels a reset before anything destructive happened. It stores the cancelGrace result,
     * releases keep-loaded, clears the retry tick, and cancels queued lifecycle work and reset
     * unloads.
     */
    private static RuntimeDimensionState cancelResidentPreDestructive(
            MinecraftServer server,
            RuntimeLifecycleSavedData data,
            RuntimeDimensionState state,
            String reason
    ) {
        String id = normalize(state.dimensionId());
        RuntimeDimensionState canceled = state.cancelGrace(reason);
        data.put(canceled);
        KEEP_LOADED_SUSPENDED.remove(id);
        UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id);
        ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
        ExternalDimensionLoader.cancelQueuedResetUnload(id);
        logState(canceled, state.phase(), reason);
        return canceled;
    }

    /**
     * A symbolic link counts as existing even if dangling. Any file present yields BLOCKED, and
     * the reason separates unreadable files from readable ones without state.
     */
    private static MissingStateRecoveryDecision missingStateRecoveryAuthority(MinecraftServer server, String dimensionId) {
        if (server == null || dimensionId == null) {
            return new MissingStateRecoveryDecision(
                    MissingStateRecoveryAuthority.BLOCKED,
                    "recovery_authority_without_exact_state",
                    "missing recovery classification context"
            );
        }
        String id = normalize(dimensionId);
        Path journalPath = RuntimeResetJournalFile.journalPath(server, id);
        Path receiptPath = RuntimeRotationReceiptFile.receiptPath(server, id);
        boolean journalExists = Files.exists(journalPath) || Files.isSymbolicLink(journalPath);
        boolean receiptExists = Files.exists(receiptPath) || Files.isSymbolicLink(receiptPath);
        if (!journalExists && !receiptExists) {
            return new MissingStateRecoveryDecision(MissingStateRecoveryAuthority.NONE, "none", "");
        }
        ResetJournalEntry journal = journalExists ? RuntimeResetJournalFile.read(server, id) : null;
        RuntimeRotationReceipt receipt = receiptExists ? RuntimeRotationReceiptFile.read(server, id) : null;
        if (journalExists && (journal == null || "invalid".equals(journal.operationId()))) {
            return new MissingStateRecoveryDecision(
                    MissingStateRecoveryAuthority.BLOCKED,
                    "journal_malformed",
                    journalPath.toString()
            );
        }
        if (receiptExists && receipt == null) {
            return new MissingStateRecoveryDecision(
                    MissingStateRecoveryAuthority.BLOCKED,
                    "rotation_receipt_malformed",
                    receiptPath.toString()
            );
        }
        return new MissingStateRecoveryDecision(
                MissingStateRecoveryAuthority.BLOCKED,
                "recovery_authority_without_exact_state",
                "journal=" + journalExists + " rotation_receipt=" + receiptExists
        );
    }

    private static void logPhysicalAuthorityBlocked(
            String dimensionId,
            String reason,
            RuntimePhysicalAuthorityDiscovery.Result discovery,
            String detail
    ) {
        String id = normalize(dimensionId);
        // A null discovery is replaced by a placeholder result so the summary still prints. The
        // fingerprint of reason, summary and detail suppresses repeats, so the same block hit on
        // every stage attempt is logged once.
        RuntimePhysicalAuthorityDiscovery.Result result = discovery == null
                ? new RuntimePhysicalAuthorityDiscovery.Result(
                RuntimePhysicalAuthorityDiscovery.Status.BLOCKED,
                "unsafe_managed_layout",
                false,
                false,
                false,
                false,
                0,
                0,
                0,
                false,
                "diagnostics unavailable"
        )
                : discovery;
        String normalizedReason = reason == null || reason.isBlank() ? "unsafe_managed_layout" : reason;
        String safeDetail = detail == null ? "" : detail;
        String fingerprint = normalizedReason + "|" + result.summary() + "|" + safeDetail;
        String previous = LAST_PHYSICAL_AUTHORITY_BLOCK.put(id, fingerprint);
        if (fingerprint.equals(previous)) {
            return;
        }
        SolveZo.LOGGER.error(
                "WDL PHYSICAL AUTHORITY_BLOCKED dimension={} reason={} {} detail={}",
                id,
                normalizedReason,
                result.summary(),
                safeDetail
        );
    }

    /**
     * Timestamp and fixed layouts are checked first. Any other parsed form is labelled by
     * comparing location.m_135827_() with "solvezo".
     */
    private static String physicalLayoutLabel(ResourceLocation location) {
        RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(location).orElse(null);
        if (parsed == null) {
            return "unknown";
        }
        if (parsed.isTimestampLayout()) {
            return "timestamp";
        }
        if (parsed.isFixedLayout()) {
            return "fixed";
        }
        return "solvezo".equals(location.m_135827_())
                ? "canonical_legacy"
                : "legacy_alpha";
    }

    /**
     * Classifies the reset journal against a state, in order. A missing operation id blocks, and
     * no journal file gives NONE. An unreadable or malformed journal blocks, while a completed
     * receipt of an older or already reached operation gives NONE. Any identity mismatch blocks. A
     * matching journal gives MATCHED_DESTRUCTIVE only in a destructive or recovery phase, and in
     * any other phase it is a conflict.
     */
    private static DestructiveAuthorityDecision destructiveAuthorityDecision(
            MinecraftServer server,
            RuntimeDimensionState state
    ) {
        if (server == null || state == null) {
            return new DestructiveAuthorityDecision(
                    DestructiveAuthority.BLOCKED,
                    "destructive_authority_conflict:missing_state",
                    null
            );
        }
        String id = normalize(state.dimensionId());
        if (state.operationId() == null || state.operationId().isBlank()) {
            return new DestructiveAuthorityDecision(
                    DestructiveAuthority.BLOCKED,
                    "destructive_authority_conflict:missing_operation",
                    null
            );
        }
        Path journalPath = RuntimeResetJournalFile.journalPath(server, id);
        boolean journalExists = Files.exists(journalPath) || Files.isSymbolicLink(journalPath);
        if (!journalExists) {
            return new DestructiveAuthorityDecision(DestructiveAuthority.NONE, "none", null);
        }
        ResetJournalEntry journal = RuntimeResetJournalFile.read(server, id);
        if (journal == null || "invalid".equals(journal.operationId())) {
            return new DestructiveAuthorityDecision(DestructiveAuthority.BLOCKED, "destructive_authority_malformed", journal);
        }
        try {
            if (journal.schemaVersion() >= 2) {
                validateResetJournalAuthorityShape(id, journal);
            }
        } catch (Throwable malformed) {
            return new DestructiveAuthorityDecision(
                    DestructiveAuthority.BLOCKED,
                    "destructive_authority_malformed:" + rootMessage(malformed),
                    journal
            );
        }
        if (isClearlyStaleCompletedAuthority(state, journal)) {
            return new DestructiveAuthorityDecision(
                    DestructiveAuthority.NONE,
                    "stale_completed_authority",
                    journal
            );
        }
        boolean sameOperation = state.operationId().equals(journal.operationId());
        boolean sameGenerations = state.fromGeneration() == journal.fromGeneration()
                && state.toGeneration() == journal.toGeneration();
        boolean sameQuarantine = state.quarantineName().equals(journal.quarantineName());
        if (!sameOperation || !sameGenerations || !sameQuarantine) {
            return new DestructiveAuthorityDecision(
                    DestructiveAuthority.BLOCKED,
                    "destructive_authority_conflict:operation_identity",
                    journal
            );
        }
        if (journal.schemaVersion() >= 2) {
            ResourceLocation stateTarget = state.targetPhysicalResourceLocation();
            // Schema 2 must run from the state's current physical location and generation to its
            // recorded target at physical generation plus one.
            if (journal.fromPhysicalGeneration() != state.physicalGeneration()
                    || !journal.fromPhysicalLocation().equals(state.physicalLocation())
                    || stateTarget == null
                    || journal.toPhysicalGeneration() != saturatingIncrement(state.physicalGeneration())
                    || !journal.targetPhysicalLocation().equals(stateTarget.toString())) {
                return new DestructiveAuthorityDecision(
                        DestructiveAuthority.BLOCKED,
                        "destructive_authority_conflict:physical_identity",
                        journal
                );
            }
        }
        RuntimeDimensionState.Phase phase = journal.phase();
        if (phase != null && phase.destructiveOrRecovery()) {
            return new DestructiveAuthorityDecision(
                    DestructiveAuthority.MATCHED_DESTRUCTIVE,
                    "destructive_authority_preserved",
                    journal
            );
        }
        return new DestructiveAuthorityDecision(
                DestructiveAuthority.BLOCKED,
                "destructive_authority_conflict:non_destructive_same_operation",
                journal
        );
    }

    /**
     * True for an IDLE receipt of a different operation that is older than the state, or a
     * schema-2 one ending exactly at the state's current generation and location. Example: receipt
     * to 4 with state runtime 5 is stale; receipt to 5 with state at 5 is stale only if the
     * physical generation and location equal the receipt's target.
     */
    private static boolean isClearlyStaleCompletedAuthority(
            RuntimeDimensionState state,
            ResetJournalEntry journal
    ) {
        if (state == null || journal == null || journal.phase() != RuntimeDimensionState.Phase.IDLE) {
            return false;
        }
        if (state.operationId().equals(journal.operationId())) {
            return false;
        }
        if (journal.toGeneration() < state.runtimeGeneration()) {
            return true;
        }
        if (journal.toGeneration() != state.runtimeGeneration()) {
            return false;
        }
        if (journal.schemaVersion() < 2) {
            return false;
        }
        return journal.toPhysicalGeneration() == state.physicalGeneration()
                && journal.targetPhysicalLocation().equals(state.physicalLocation());
    }

    /**
     * Turns a decision into a log reason; NONE yields none, and a blank blocked reason falls back
     * to the generic conflict.
     */
    private static String destructiveAuthorityBlockReason(DestructiveAuthorityDecision decision) {
        if (decision == null) {
            return "destructive_authority_conflict";
        }
        if (decision.authority() == DestructiveAuthority.MATCHED_DESTRUCTIVE) {
            return "destructive_authority_preserved";
        }
        if (decision.authority() == DestructiveAuthority.BLOCKED) {
            String reason = decision.reason();
            if (reason != null && reason.startsWith("destructive_authority_malformed")) {
                return reason;
            }
            return reason == null || reason.isBlank() ? "destructive_authority_conflict" : reason;
        }
        return "none";
    }

    /**
     * Allows an old failure to be retried offline only when suppressesDynamicRemoval is true and
     * state and journal are both FAILED_BLOCKED for the same operation. The level must also not be
     * live, the tree must exist without a quarantine, and the stored reason must start with one of
     * the three listed removal or cleanup prefixes.
     */
    private static boolean canMigrateHistoricalVsFailedBlocked(
            MinecraftServer server,
            RuntimeDimensionState state,
            ResetJournalEntry journal,
            boolean targetExists,
            boolean quarantineExists
    ) {
        if (!ValkyrienSkiesCompat.suppressesDynamicRemoval()) {
            return false;
        }
        if (state == null || journal == null) {
            return false;
        }
        if (state.phase() != RuntimeDimensionState.Phase.FAILED_BLOCKED
                || journal.phase() != RuntimeDimensionState.Phase.FAILED_BLOCKED) {
            return false;
        }
        if (ExternalDimensionLoader.getLiveWorld(server, normalize(state.dimensionId())).isPresent()) {
            return false;
        }
        if (!targetExists || quarantineExists) {
            return false;
        }
        if (!state.operationId().equals(journal.operationId())
                || state.fromGeneration() != journal.fromGeneration()
                || state.toGeneration() != journal.toGeneration()
                || !state.quarantineName().equals(journal.quarantineName())) {
            return false;
        }
        String reason = state.lastReason();
        return reason != null && (reason.startsWith("vs_remove_dimension_failed:")
                || reason.startsWith("vs_cleanup_terminal_block:")
                || reason.startsWith("vs_unload_barrier_blocked:"));
    }

    /**
     * Fail-closed transition: stores FAILED_BLOCKED, resets deferred logging, suspends
     * keep-loaded, drops the retry tick and journals FAILED_BLOCKED. A journal write failure is
     * only logged, because the saved state already blocks.
     */
    private static void failBlocked(
            MinecraftServer server,
            RuntimeLifecycleSavedData data,
            RuntimeDimensionState state,
            String reason,
            Throwable failure
    ) {
        RuntimeDimensionState failed = state.fail(reason);
        data.put(failed);
        String id = normalize(state.dimensionId());
        clearDeferredLogWindow(id);
        KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
        UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id);
        try {
            RuntimeResetJournalFile.write(server, journal(failed, RuntimeDimensionState.Phase.FAILED_BLOCKED));
        } catch (Throwable journalFailure) {
            SolveZo.LOGGER.error(
                    "WDL RESET failed to persist FAILED_BLOCKED journal dimension={}",
                    state.dimensionId(),
                    journalFailure
            );
        }
        if (failure == null) {
            SolveZo.LOGGER.error(
                    "WDL RESET BLOCKED dimension={} operation={} state={} reason={}",
                    state.dimensionId(),
                    state.operationId(),
                    failed.phase(),
                    reason
            );
        } else {
            SolveZo.LOGGER.error(
                    "WDL RESET BLOCKED dimension={} operation={} state={} reason={}",
                    state.dimensionId(),
                    state.operationId(),
                    failed.phase(),
                    reason,
                    failure
            );
        }
    }

    /**
     * Blank reasons log as unspecified; the window prints a repeated reason once per operation and
     * phase.
     */
    private static void logDeferred(RuntimeDimensionState state, String reason) {
        String dimension = normalize(state.dimensionId());
        String normalizedReason = reason == null || reason.isBlank() ? "unspecified" : reason;
        DeferredLogScope scope = new DeferredLogScope(state.operationId(), state.phase());
        DeferredLogWindow window = DEFERRED_LOG_WINDOWS.computeIfAbsent(dimension, ignored -> new DeferredLogWindow());
        if (window.shouldLog(scope, normalizedReason)) {
            SolveZo.LOGGER.info(
                    "WDL RESET DEFERRED dimension={} operation={} state={} reason={}",
                    state.dimensionId(),
                    state.operationId(),
                    state.phase(),
                    normalizedReason
            );
        }
    }

    private static void clearDeferredLogWindow(String dimensionId) {
        DEFERRED_LOG_WINDOWS.remove(normalize(dimensionId));
    }

    private static void logState(RuntimeDimensionState state, RuntimeDimensionState.Phase from, String reason) {
        // The dedup window is cleared first, so deferral reasons in the new phase are printed
        // again.
        clearDeferredLogWindow(state.dimensionId());
        SolveZo.LOGGER.info(
                "WDL RESET STATE dimension={} operation={} from={} to={} generation={}->{} reason={}",
                state.dimensionId(),
                state.operationId(),
                from,
                state.phase(),
                state.fromGeneration(),
                state.toGeneration(),
                reason
        );
    }

    /**
     * Builds a schema-2 journal from a state. Before commit the cleanup location is blank: from is
     * the current location at physical generation g, and the target is the allocated one at g + 1,
     * or blank at g when none is allocated. After commit the cleanup location is the old tree:
     * from is it at g - 1, floored at 0, and the target is the current location at g. Example:
     * pre-commit physical 3 gives 3 to 4, post-commit physical 4 gives 3 to 4.
     */
    private static ResetJournalEntry journal(RuntimeDimensionState state, RuntimeDimensionState.Phase phase) {
        String fromPhysicalLocation = state.cleanupPhysicalLocation().isBlank()
                ? state.physicalLocation()
                : state.cleanupPhysicalLocation();
        String targetPhysicalLocation = !state.targetPhysicalLocation().isBlank()
                ? state.targetPhysicalLocation()
                : !state.cleanupPhysicalLocation().isBlank()
                ? state.physicalLocation()
                : "";
        long fromPhysicalGeneration = state.cleanupPhysicalLocation().isBlank()
                ? state.physicalGeneration()
                : Math.max(0L, state.physicalGeneration() - 1L);
        long toPhysicalGeneration = targetPhysicalLocation.isBlank()
                ? state.physicalGeneration()
                : state.cleanupPhysicalLocation().isBlank()
                ? saturatingIncrement(state.physicalGeneration())
                : state.physicalGeneration();
        return new ResetJournalEntry(
                2,
                state.dimensionId(),
                state.operationId(),
                state.fromGeneration(),
                state.toGeneration(),
                fromPhysicalGeneration,
                toPhysicalGeneration,
                fromPhysicalLocation,
                targetPhysicalLocation,
                phase,
                state.quarantineName()
        );
    }

    private static boolean hasOnlinePlayers(MinecraftServer server, String id) {
        // False when the level is not live.
        ServerLevel level = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
        return level != null && !level.m_6907_().isEmpty();
    }

    /**
     * Retries only access-denied style failures, sleeping the configured delays; other failures,
     * and the last retryable one, are rethrown. An interrupt restores the flag and aborts.
     * Example: a failure on the first attempt logs attempt=2/4 delayMs=25 before the second.
     */
    private static void moveToQuarantine(String dimensionId, Path target, Path quarantine) throws IOException {
        IOException lastFailure = null;
        for (int index = 0; index < QUARANTINE_RETRY_DELAYS_MILLIS.length; index++) {
            long delayMillis = QUARANTINE_RETRY_DELAYS_MILLIS[index];
            if (delayMillis > 0L) {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("quarantine retry interrupted", interrupted);
                }
            }
            try {
                moveToQuarantineOnce(target, quarantine);
                return;
            } catch (IOException failure) {
                lastFailure = failure;
                boolean retryable = isAccessDeniedStyle(failure);
                boolean hasNext = index + 1 < QUARANTINE_RETRY_DELAYS_MILLIS.length;
                if (!retryable || !hasNext) {
                    throw failure;
                }
                long nextDelay = QUARANTINE_RETRY_DELAYS_MILLIS[index + 1];
                SolveZo.LOGGER.warn(
                        "WDL RESET QUARANTINE_RETRY dimension={} attempt={}/{} delayMs={} reason={}",
                        dimensionId,
                        index + 2,
                        QUARANTINE_RETRY_DELAYS_MILLIS.length,
                        nextDelay,
                        rootMessage(failure)
                );
            }
        }
        if (lastFailure != null) {
            throw lastFailure;
        }
        throw new IOException("quarantine move failed without an IOException");
    }
    /**
     * Identity of one rotation, fixed at start, plus a volatile stage written by the staging
     * callback and the promotion loop.
     */
    private static final class RotationOperation {
        private final String dimensionId;
        private final String operationId;
        private final long fromRuntimeGeneration;
        private final long toRuntimeGeneration;
        private final long fromPhysicalGeneration;
        private final long toPhysicalGeneration;
        private final ResourceLocation fromPhysicalLocation;
        private final ResourceLocation targetPhysicalLocation;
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
         * Snapshot of a deferred state: runtime goes from current to the state's to generation,
         * and physical from current to current plus one. The move is from the current location to
         * a timestamp target of the same logical id; any other target throws
         * IllegalArgumentException.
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
         * True only while the state is still the deferral the operation started from: same id,
         * operation, generations and current location, and still restart-deferred. Any change
         * makes callers block the rotation.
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
        /**
         * Schema-2 receipt with this operation's generations and locations; callers change the
         * phase with withPhase.
         */
        RuntimeRotationReceipt receipt(RuntimeRotationReceipt.Phase phase) {
            return new RuntimeRotationReceipt(2, dimensionId, operationId,
                    fromRuntimeGeneration, toRuntimeGeneration, fromPhysicalGeneration,
                    toPhysicalGeneration, fromPhysicalLocation.toString(),
                    targetPhysicalLocation.toString(), phase);
        }
    }

    /**
     * Atomic move when supported, plain move otherwise; then checks that the source is gone and
     * the destination is a directory, throwing if not.
     */
    private static void moveToQuarantineOnce(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            // Fall back to a plain move where atomic moves are not supported.
            Files.move(source, destination);
        }
        if (Files.exists(source) || !Files.isDirectory(destination))
            throw new IOException("quarantine move verification failed");
    }

    /**
     * Walks the cause chain. An AccessDeniedException, or a FileSystemException whose message
     * mentions denied access or a file in use, counts, matched case-insensitively.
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
     * Walks the tree and throws on the first symbolic link; Files.walk does not follow links by
     * default, so a linked directory is reported rather than entered.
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
     * Reverse path order lists children before their parents, so each directory is empty when
     * deleted; a missing root is ignored.
     */
    private static void deleteTree(Path tree) throws IOException {
        if (!Files.exists(tree)) return;
        try (Stream<Path> stream = Files.walk(tree)) {
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList())
                Files.deleteIfExists(path);
        }
    }

    /**
     * Allocator predicate. True when any state's current or target location, any rotation, any
     * retired key or any live orphan uses the location, or when an active or unclassifiable
     * receipt of its logical id names it. Null inputs count as claimed, so allocation never picks
     * them.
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
        if (parsed == null) return false;
        String id = parsed.logicalId();
        RuntimeRotationReceipt receipt = RuntimeRotationReceiptFile.read(server, id);
        if (receipt == null) return false;
        RuntimeDimensionState state = data.authorityAvailable() ? data.state(id) : null;
        ResetJournalEntry journal = RuntimeResetJournalFile.read(server, id);
        try {
            RotationReceiptDecision decision =
                    classifyRotationReceiptAuthority(id, state, receipt, journal);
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
     * Non-positive factors give 0, and overflow clamps to Long.MAX_VALUE. Example: 300 times 20
     * gives 6000.
     */
    private static long saturatingMultiply(long left, long right) {
        if (left <= 0L || right <= 0L) return 0L;
        if (left > Long.MAX_VALUE / right) return Long.MAX_VALUE;
        return left * right;
    }

    /**
     * A non-positive right operand returns left unchanged, and overflow clamps to Long.MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) {
        if (right <= 0L) return left;
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Clamps at Long.MAX_VALUE instead of wrapping, so to and from compare equal at the limit and
     * overflow checks can detect it.
     */
    private static long saturatingIncrement(long value) {
        return value == Long.MAX_VALUE ? Long.MAX_VALUE : value + 1L;
    }

    /**
     * Returns the deepest cause's message, or its simple class name when blank; unknown only for a
     * null input.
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
