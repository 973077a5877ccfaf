package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.DimensionRuntimeDefinition;
import com.solvezo.wdl.saved.RuntimeLifecycleSavedData;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.ResidentResetCompatibilityPolicy;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Drives the per-dimension reset lifecycle (IDLE, GRACE, RESET_PENDING and the later phases) from
 * persisted RuntimeDimensionState. The static maps below live in memory only, are keyed by the
 * normalized dimension id, and are rebuilt from the persisted phases on each tick or config
 * reload.
 */
public final class RuntimeResetManager {
    /**
     * Presence means the dimension is held out of normal load and unload handling while a reset or
     * recovery phase is active. Each tick re-derives it from the stored phase.
     */
    private static final ConcurrentHashMap<String, Boolean> KEEP_LOADED_SUSPENDED = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> LAST_PHYSICAL_AUTHORITY_BLOCK = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> UNLOAD_RETRY_NOT_BEFORE_TICK = new ConcurrentHashMap<>();
    /**
     * Records every id whose level was seen live while the resident policy was in effect. It is
     * never cleared here, so it covers the whole lifetime of this process.
     */
    private static final ConcurrentHashMap<String, Boolean> RESIDENT_LIVE_SEEN_THIS_PROCESS = new ConcurrentHashMap<>();

    private enum MissingStateRecoveryAuthority { NONE, BLOCKED }

    private record MissingStateRecoveryDecision(MissingStateRecoveryAuthority authority, String reason, String detail) {
    }

    /**
     * In every RESET_PENDING branch below, only NONE lets the pending reset be canceled.
     * MATCHED_DESTRUCTIVE and BLOCKED keep the dimension suspended and deferred.
     */
    private enum DestructiveAuthority { NONE, MATCHED_DESTRUCTIVE, BLOCKED }

    private record DestructiveAuthorityDecision(DestructiveAuthority authority, String reason, ResetJournalEntry journal) {
    }

    /**
     * Returns the physical level key for a dimension, creating its first lifecycle record if none
     * exists. Throws IOException instead of guessing whenever the stored or on-disk authority is
     * unavailable or ambiguous.
     */
    private static ResourceKey<Level> initializeMissingPhysicalAuthority(
            MinecraftServer server, RuntimeLifecycleSavedData data, ImportedWorldInfo info) throws IOException {
        if (server == null || data == null || info == null || !data.authorityAvailable()) {
            throw new IOException("runtime lifecycle authority unavailable");
        }
        String id = normalize(info.definition().id());
        // An existing record always wins. A record that is present but null throws rather than
        // being replaced, so stored authority is never overwritten here.
        if (data.containsState(id)) {
            RuntimeDimensionState exact = data.state(id);
            if (exact == null) throw new IOException("stored lifecycle authority missing");
            return RuntimeDimensionIdentity.physicalKey(exact.physicalResourceLocation());
        }
        // Recovery authority is checked before discovery. When blocked, discovery still runs, but
        // only to put its findings in the log; its result cannot unblock.
        MissingStateRecoveryDecision recovery = missingStateRecoveryAuthority(server, id);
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

        // Data found under a layout owned only by this dimension is kept in that layout instead of
        // allocating a new location. This applies to the fixed layout here and the canonical
        // layout below.
        if (discovery.status() == RuntimePhysicalAuthorityDiscovery.Status.SOLE_OWNED_FIXED) {
            RuntimeDimensionState fixedState = initial.withInitialPhysicalLocation(fixedKey.m_135782_());
            data.put(fixedState);
            // Each successful initialization forgets the last block recorded for this id.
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

        DimensionRuntimeDefinition runtime = info.definition().runtime();
        // Only reset-enabled dimensions get a freshly allocated location. The claim check makes
        // the allocator skip locations already held by another dimension.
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
        // Reset disabled and no existing data: use the fixed layout.
        RuntimeDimensionState fixedState = initial.withInitialPhysicalLocation(fixedKey.m_135782_());
        data.put(fixedState);
        LAST_PHYSICAL_AUTHORITY_BLOCK.remove(id);
        SolveZo.LOGGER.info(
                "WDL PHYSICAL INITIAL_FIXED dimension={} physical={} layout=fixed generation=0 reason=reset_disabled_pristine",
                id, fixedKey.m_135782_());
        return fixedKey;
    }

    public static void markUsed(MinecraftServer server, String dimensionId, String reason) {
        if (server == null || dimensionId == null) return;
        String id = normalize(dimensionId);
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) return;
        RuntimeDimensionState state = data.ensure(id);
        if (state == null) return;
        // Writes once. Later calls on an already used state change nothing. The log shows the same
        // phase as from and to because only the used flag changes.
        if (!state.used()) {
            data.put(state.markUsed());
            SolveZo.LOGGER.info("WDL RESET STATE dimension={} from={} to={} reason=used_generation:{} generation={}",
                    id, state.phase(), state.phase(), reason, state.runtimeGeneration());
        }
    }

    public static void tickEnd(MinecraftServer server) {
        if (server == null) return;
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) return;
        // Grace deadlines are compared against this same value. Example: a 30 s delay at now =
        // 1000 gives delayTicks = 600 and deadline = 1600.
        long now = server.m_129783_().m_46467_();
        for (ImportedWorldInfo info : DimensionCatalog.snapshot().values()) {
            String id = normalize(info.definition().id());
            RuntimeDimensionState state = data.state(id);
            if (state == null) continue;
            ServerLevel loaded = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
            // A level that is not live counts as having no players.
            boolean hasPlayers = loaded != null && !loaded.m_6907_().isEmpty();
            if (hasPlayers && !state.used()) {
                state = state.markUsed();
                data.put(state);
            }
            DimensionRuntimeDefinition runtime = info.definition().runtime();
            // Reset counts as enabled only if the definition is enabled and READY and
            // reset-on-empty is set. A missing runtime block means disabled.
            boolean enabled = info.definition().enabled()
                    && info.status() == ImportedWorldInfo.Status.READY
                    && runtime != null && runtime.resetOnEmpty();
            // Under the resident policy no physical location is allocated and no unload is queued.
            // An expired grace is only armed as a restart-required RESET_PENDING, and every branch
            // ends with continue.
            if (ResidentResetCompatibilityPolicy.isEffective()) {
                if (loaded != null) {
                    RESIDENT_LIVE_SEEN_THIS_PROCESS.put(id, Boolean.TRUE);
                }
                if (state.phase() == RuntimeDimensionState.Phase.IDLE) {
                    KEEP_LOADED_SUSPENDED.remove(id);
                    UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id);
                    // Unlike the non-resident path, grace starts only while the level is live. A
                    // used but unloaded dimension stays IDLE.
                    if (enabled && state.used() && loaded != null && !hasPlayers) {
                        long delayTicks = saturatingMultiply(runtime.resetDelaySeconds(), 20L);
                        long deadline = saturatingAdd(now, delayTicks);
                        RuntimeDimensionState grace = state.startGrace(deadline, runtime.resetDelaySeconds());
                        data.put(grace);
                        state = grace;
                        logState(grace, RuntimeDimensionState.Phase.IDLE, "resident_last_player_absent");
                    }
                    continue;
                }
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
                    // An unloaded level cannot be checked for arm blockers, so an expired grace
                    // waits in GRACE until the level is live again.
                    if (loaded == null) {
                        logDeferred(state, "resident_grace_target_nonlive");
                        continue;
                    }
                    if (now >= state.graceDeadlineGameTime()) {
                        RuntimeDimensionState armed = state.armReset()
                                .withPhase(RuntimeDimensionState.Phase.RESET_PENDING,
                                        "resident_restart_required");
                        // The armed state is built first so blockers can be checked against it. It
                        // is persisted only when there is no blocker. Otherwise the stored state
                        // stays GRACE and arming is retried next tick.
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
                // Checked after IDLE and GRACE but before the general RESET_PENDING case. A
                // deferred restart must not reach the cancel path below.
                if (isResidentRestartDeferred(state)) {
                    KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                    ExternalDimensionLoader.cancelQueuedLifecycleForReset(id);
                    logDeferred(state, loaded == null
                            ? "resident_restart_required_same_process_nonlive"
                            : "resident_restart_required");
                    continue;
                }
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
                if (state.phase() == RuntimeDimensionState.Phase.CLEANUP_PENDING) {
                    KEEP_LOADED_SUSPENDED.remove(id);
                }
                continue;
            }
            if (state.phase() == RuntimeDimensionState.Phase.IDLE) {
                KEEP_LOADED_SUSPENDED.remove(id);
                UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id);
                // Unlike the resident path, grace may start while the level is not live.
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
                if (now >= state.graceDeadlineGameTime()) {
                    RuntimeDimensionState armed = state.armReset();
                    try {
                        // The target location is allocated before the armed state is persisted, so
                        // a stored RESET_PENDING from this path always carries a target.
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
            // Reached by every phase except IDLE, including a GRACE that was not canceled.
            if (state.phase().blocksAdmission()) {
                KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                continue;
            }
            if (state.phase() == RuntimeDimensionState.Phase.CLEANUP_PENDING) {
                KEEP_LOADED_SUSPENDED.remove(id);
            }
        }
    }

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
            // Mirrors tickEnd for resident dimensions, but reacts to the reloaded definition.
            if (ResidentResetCompatibilityPolicy.isEffective()) {
                ServerLevel residentLevel = ExternalDimensionLoader.getLiveWorld(server, id).orElse(null);
                if (residentLevel != null) {
                    RESIDENT_LIVE_SEEN_THIS_PROCESS.put(id, Boolean.TRUE);
                }
                if (isResidentRestartDeferred(state)) {
                    // Only an explicit reset-on-empty=false counts here. A missing runtime block
                    // or a definition that is not READY keeps the deferral, and only logs it.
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
                    // Unlike resetEnabled, this ignores READY status. A definition that is only
                    // temporarily not ready keeps its grace instead of losing it.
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
                    // A live dimension that has not been used yet drops its suspension.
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
                // Any other phase is suspended only if it is destructive or recovery.
                if (state.phase().destructiveOrRecovery()) {
                    KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                } else {
                    KEEP_LOADED_SUSPENDED.remove(id);
                    UNLOAD_RETRY_NOT_BEFORE_TICK.remove(id);
                }
                continue;
            }
            // Non-resident path. GRACE is canceled outright, while RESET_PENDING is canceled only
            // when no destructive authority exists.
            if (!resetEnabled && state.phase() == RuntimeDimensionState.Phase.GRACE) {
                RuntimeDimensionState canceled = state.cancelGrace("config_reload_disabled");
                data.put(canceled);
                logState(canceled, RuntimeDimensionState.Phase.GRACE, "config_reload_disabled");
                state = canceled;
            } else if (!resetEnabled && state.phase() == RuntimeDimensionState.Phase.RESET_PENDING) {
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
            // Final rule for the non-resident path: suspended exactly when the resulting phase is
            // destructive, recovery or RESET_PENDING.
            if (!state.phase().destructiveOrRecovery()
                    && state.phase() != RuntimeDimensionState.Phase.RESET_PENDING) {
                KEEP_LOADED_SUSPENDED.remove(id);
            } else {
                KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
            }
        }
    }

    public static void tickStartPreLifecycle(MinecraftServer server) {
        if (server == null) return;
        // Runs before the authority check, so recovery gets its chance on every tick even when
        // lifecycle authority is unavailable.
        recoverOnce(server);
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) return;

        // Iterates a copied array because the branches below write back into data. Each state is
        // re-read by id, so it reflects writes made earlier in this loop.
        for (RuntimeDimensionState snapshot : data.all().toArray(RuntimeDimensionState[]::new)) {
            String id = normalize(snapshot.dimensionId());
            RuntimeDimensionState state = data.state(id);
            if (state == null) continue;
            // Admission stays closed while a reset or recovery phase is pending.
            if (state.phase() == RuntimeDimensionState.Phase.RESET_PENDING) {
                // Every RESET_PENDING branch keeps admission closed and drops queued lifecycle
                // work before deciding what to do next.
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
                    // Only the non-resident path moves a pending reset forward here.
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

}
