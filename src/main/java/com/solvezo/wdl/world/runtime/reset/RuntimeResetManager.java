package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.saved.RuntimeLifecycleSavedData;
import com.solvezo.wdl.saved.TimedDimensionSessionSavedData;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.ManagedPlayerTeleport;
import com.solvezo.wdl.world.runtime.OverworldReturnResolver;
import com.solvezo.wdl.world.runtime.ResidentResetCompatibilityPolicy;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Coordinates reset and rotation of runtime dimensions. The persisted lifecycle authority is read
 * from RuntimeLifecycleSavedData. The static maps below hold only in-process state, keyed by the
 * normalized dimension id.
 */
public final class RuntimeResetManager {
    private enum RotationReceiptAuthority {
        ACTIVE,
        HISTORICAL_BY_STATE,
        SUPERSEDED_BY_RESET
    }

    private record RotationReceiptDecision(RotationReceiptAuthority authority, String reason) {}

    private enum MissingStateRecoveryAuthority {
        NONE,
        BLOCKED
    }

    private record MissingStateRecoveryDecision(
            MissingStateRecoveryAuthority authority,
            String reason,
            String detail) {}

    private enum DestructiveAuthority {
        NONE,
        MATCHED_DESTRUCTIVE,
        BLOCKED
    }

    private record DestructiveAuthorityDecision(
            DestructiveAuthority authority,
            String reason,
            ResetJournalEntry journal) {}

    private record DeferredLogScope(String operationId, RuntimeDimensionState.Phase phase) {}

    /**
     * Logs each deferral reason at most once per (operation, phase) scope. A new scope clears the
     * seen reasons, so the same reason is logged again after the phase or operation changes. It is
     * synchronized because one window can be shared by concurrent callers.
     */
    private static final class DeferredLogWindow {
        private DeferredLogScope scope;
        private final Set<String> seenReasons = new HashSet<>();

        synchronized boolean shouldLog(DeferredLogScope nextScope, String reason) {
            if (!nextScope.equals(scope)) {
                scope = nextScope;
                seenReasons.clear();
            }
            return seenReasons.add(reason);
        }
    }

    private static final ConcurrentHashMap<String, Boolean> KEEP_LOADED_SUSPENDED = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, DeferredLogWindow> DEFERRED_LOG_WINDOWS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> LAST_PHYSICAL_AUTHORITY_BLOCK = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> UNLOAD_RETRY_NOT_BEFORE_TICK = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Boolean> RESIDENT_LIVE_SEEN_THIS_PROCESS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, RotationOperation> ROTATIONS = new ConcurrentHashMap<>();
    /**
     * The first blocker reason for a dimension latches here (putIfAbsent). While it is present,
     * prepareNormalGateRotation returns BLOCKED without retrying the rotation start.
     */
    private static final ConcurrentHashMap<String, String> ROTATION_BLOCKED = new ConcurrentHashMap<>();
    /**
     * Each entry holds one slot of resident headroom from the winning rotation request until the
     * entry is removed.
     */
    private static final ConcurrentHashMap<String, Boolean> ROTATION_CAPACITY_RESERVATIONS = new ConcurrentHashMap<>();
    /**
     * READY is reported only while the stored value equals the state's current runtime generation.
     * An entry from an earlier generation yields NOT_REQUIRED.
     */
    private static final ConcurrentHashMap<String, Long> ROTATION_READY_RUNTIME = new ConcurrentHashMap<>();
    private static final String RESIDENT_RESTART_REQUIRED = "resident_restart_required";
    private static final String LEGACY_VS_RESIDENT_RESTART_REQUIRED = "vs_resident_restart_required";
    private static final String VS_STAGE_REMOVE_PRECOMMIT_FALLBACK_PREFIX =
            "vs_stage_remove_precommit_fallback:";
    private static final long UNLOAD_DEFER_RETRY_TICKS = 20L;
    private static final long[] QUARANTINE_RETRY_DELAYS_MILLIS = {0L, 25L, 75L, 150L};
    private static volatile boolean RECOVERY_SCANNED = false;

    private RuntimeResetManager() {}

    /**
     * Returns 0 for null input or unavailable authority, so 0 cannot be told apart from a real
     * generation 0.
     */
    public static long currentGeneration(MinecraftServer server, String dimensionId) {
        if (server == null || dimensionId == null) {
            return 0L;
        } else {
      RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
      return data.authorityAvailable() ? data.generation(normalize(dimensionId)) : 0L;
        }
    }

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

    public enum NormalGateRotationDecision {
        NOT_REQUIRED,
        WAITING,
        READY,
        BLOCKED
    }

    /**
     * Fails closed: null input or unavailable authority blocks. A dimension with no stored state
     * is not blocked.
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

    public static boolean blocksAdmission(MinecraftServer server, String dimensionId, String source, String action) {
        boolean blocked = blocksAdmission(server, dimensionId);
        if (blocked) {
      // A null state here is logged as AUTHORITY_UNAVAILABLE.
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
     * Unlike blocksAdmission, a blocking phase can still let the normal gate through when no
     * resident reopen blocker applies. That case is logged as a reopen candidate.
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
     * The checks run in this order: GRACE handling, non-blocking phase, resident reopen blocker,
     * latched block, in-flight rotation, start blocker, then allocation. Only a caller that wins
     * the putIfAbsent race starts staging.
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
        if (state.phase() == RuntimeDimensionState.Phase.GRACE) {
            NormalGateRotationDecision graceDecision =
                    prepareGraceForNormalGate(server, data, state, source, action);
            // A null result means the resident path rewrote the state to RESET_PENDING. The state
            // is re-read so the later checks see the armed phase.
            if (graceDecision != null) {
                return graceDecision;
            }
            state = data.state(id);
            if (state == null) {
                return NormalGateRotationDecision.BLOCKED;
            }
        }
        if (!state.phase().blocksAdmission()) {
            Long readyGeneration = ROTATION_READY_RUNTIME.get(id);
            if (readyGeneration != null && readyGeneration == state.runtimeGeneration()) {
                return NormalGateRotationDecision.READY;
            }
            return NormalGateRotationDecision.NOT_REQUIRED;
        }
        String candidateBlocker = normalGateResidentReopenBlocker(server, id, state);
        if (candidateBlocker != null) {
            logAdmissionBlock(id, state, source, action);
            return NormalGateRotationDecision.BLOCKED;
        }
        String latched = ROTATION_BLOCKED.get(id);
        if (latched != null) {
            logDeferred(state, "rotation_blocked:" + latched);
            return NormalGateRotationDecision.BLOCKED;
        }
        RotationOperation existing = ROTATIONS.get(id);
        if (existing != null) {
            // An in-flight rotation whose identity no longer matches the stored state is blocked
            // instead of being allowed to continue on a changed state.
            if (!existing.matches(state)) {
                blockRotation(server, id, existing, "state_identity_changed", false);
                return NormalGateRotationDecision.BLOCKED;
            }
            return NormalGateRotationDecision.WAITING;
        }
        String blocker = rotationStartBlocker(server, data, state);
        if (blocker != null) {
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
            // The claim predicate makes the allocator skip physical locations that are already in
            // use.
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
        RotationOperation raced = ROTATIONS.putIfAbsent(id, operation);
        // A losing racer reports WAITING and discards its own operation. Its allocated key is
        // never staged.
        if (raced != null) {
            return NormalGateRotationDecision.WAITING;
        }
        // The capacity reservation and the keep-loaded suspension are recorded before staging
        // begins.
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
     * Returns null only after the resident path has armed and persisted the reset. Every other
     * outcome is a final decision for the caller.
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
        // A negative deadline is treated as invalid and blocks.
        if (deadline < 0L) {
            logDeferred(state, "round47_grace_deadline_invalid");
            return NormalGateRotationDecision.BLOCKED;
        }
        if (now < deadline) {
            return NormalGateRotationDecision.NOT_REQUIRED;
        }
        ServerLevel current = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
        // An expired grace period cannot arm while players are still in the live level.
        if (current != null && !current.m_6907_().isEmpty()) {
            logDeferred(state, "round47_expired_grace_players_present");
            return NormalGateRotationDecision.BLOCKED;
        }
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        // Arming requires an enabled, READY definition whose runtime config has resetOnEmpty set.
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
        // An active timed session holds off the reset.
        if (timedData.getSession(id) != null) {
            logDeferred(state, "timed_session_present");
            return NormalGateRotationDecision.BLOCKED;
        }

        if (ResidentResetCompatibilityPolicy.isEffective()) {
            // Resident mode resets only a live level. A non-live target blocks.
            if (current == null) {
                logDeferred(state, "round47_expired_grace_target_nonlive");
                return NormalGateRotationDecision.BLOCKED;
            }
            RESIDENT_LIVE_SEEN_THIS_PROCESS.put(id, Boolean.TRUE);
            RuntimeDimensionState armed = state.armReset()
                    .withPhase(RuntimeDimensionState.Phase.RESET_PENDING, RESIDENT_RESTART_REQUIRED);
            // The arm blocker is checked on the armed copy before anything is persisted. A blocker
            // leaves the stored GRACE state unchanged.
            String blocker = residentNormalGateArmBlocker(server, info, current, armed);
            if (blocker != null) {
                logDeferred(state, "round47_expired_grace:" + blocker);
                return NormalGateRotationDecision.BLOCKED;
            }
            // Queued lifecycle work and queued reset unloads are cancelled only after the armed
            // state is stored.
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

        RuntimeDimensionState armed = state.armReset();
        try {
            // The target physical location is allocated before persisting, so the stored armed
            // state already carries its target. An allocation failure leaves the state in GRACE.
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
        // Dynamic mode always keeps the gate blocked once armed, and the reset proceeds elsewhere.
        return NormalGateRotationDecision.BLOCKED;
    }

    private static String residentNormalGateArmBlocker(
            MinecraftServer server,
            ImportedWorldInfo info,
            ServerLevel level,
            RuntimeDimensionState armed) {
        return residentLiveArmBlocker(server, info, level, armed, true);
    }

    private static void logAdmissionBlock(
            String dimensionId,
            RuntimeDimensionState state,
            String source,
            String action) {
        SolveZo.LOGGER.info(
                "WDL RESET ADMISSION_BLOCK dimension={} state={} source={} action={}",
                normalize(dimensionId),
                state == null ? "AUTHORITY_UNAVAILABLE" : state.phase(),
                source,
                action);
    }

    /**
     * Returns true when the player may stay in the current level. Levels outside the managed
     * namespace always pass. In the managed namespace, an unparsable identity, an unconfigured
     * logical id, unavailable authority, or any physical location other than the stored current
     * one schedules an ejection and returns false.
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
     * Nothing is logged or scheduled when the server is null.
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
            // This runs later on the server thread. The player is re-checked for being alive and
            // for still being in the same physical level, because either may have changed before
            // the task runs.
            server.execute(() -> {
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
        return dimensionId != null && KEEP_LOADED_SUSPENDED.containsKey(normalize(dimensionId));
    }

    /**
     * This returns the same count as residentReservationCount.
     */
    public static int reservedRotationCapacitySlots() {
        return ROTATION_CAPACITY_RESERVATIONS.size();
    }

    public static int residentReservationCount() {
        return ROTATION_CAPACITY_RESERVATIONS.size();
    }

    /**
     * Retired and live orphan keys are merged in a set, so a key in both lists counts once. For
     * example, 2 retired keys plus 1 orphan that is also retired plus 1 reservation gives 2 + 1 =
     * 3.
     */
    public static long residentHeadroomUsed() {
        Set<ResourceKey<Level>> physical = new HashSet<>(ExternalDimensionLoader.getRetiredPhysicalKeys());
        physical.addAll(ExternalDimensionLoader.getLiveOrphanPhysicalKeys());
        return (long) physical.size() + ROTATION_CAPACITY_RESERVATIONS.size();
    }

    public static long residentHeadroomLimit() {
        return ResidentResetCompatibilityPolicy.retiredGenerationLimit();
    }

    public static String residentRotationBlocker(String dimensionId) {
        return dimensionId == null ? null : ROTATION_BLOCKED.get(normalize(dimensionId));
    }

    /**
     * Lists at most 8 resident-deferred dimensions. A missing or blank latched blocker is reported
     * as resident_restart_required. The returned map is unmodifiable.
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

    public static boolean ownsLifecycle(MinecraftServer server, String dimensionId) {
        if (server == null || dimensionId == null) {
            return false;
        } else {
      RuntimeDimensionState state =
                    RuntimeLifecycleSavedData.get(server).state(normalize(dimensionId));
            // GRACE and any phase not listed here leave lifecycle ownership with the normal
            // loader.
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
     * Synchronized on the class so concurrent stages cannot both initialize authority for the same
     * dimension.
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
        // A dimension with no stored entry gets its first physical authority. A stored entry that
        // reads back as null fails rather than being re-initialized.
        if (!data.containsState(id)) {
            return initializeMissingPhysicalAuthority(server, data, info);
        }
        RuntimeDimensionState current = data.state(id);
        if (current == null) {
            throw new IOException("stored lifecycle authority missing");
        }
        // The persisted physical location is returned unchanged, and no new allocation is made
        // here.
        ResourceLocation physical = current.physicalResourceLocation();
        SolveZo.LOGGER.info(
                "WDL PHYSICAL CURRENT_RETAIN dimension={} physical={} layout={} reason=persisted_exact_authority",
                id,
                physical,
                physicalLayoutLabel(physical));
        return RuntimeDimensionIdentity.physicalKey(physical);
    }

}
