package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.saved.RuntimeLifecycleSavedData;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.ResidentResetCompatibilityPolicy;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.WorldMirror;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public final class RuntimeResetManager {
    /**
     * Ids mapped here have a reset in progress or a blocked phase. Recovery adds an id whenever
     * the resulting phase must not admit players, and removes it once the dimension is idle again.
     */
    private static final ConcurrentHashMap<String, Boolean> KEEP_LOADED_SUSPENDED =
            new ConcurrentHashMap<String, Boolean>();
    /**
     * volatile keeps the flag visible across threads. recoverOnce is synchronized, so only the
     * first caller runs the startup scan.
     */
    private static volatile boolean RECOVERY_SCANNED = false;


    /**
     * This only removes a parent directory left empty by a reset. The fixed layout keeps its
     * parent. The timestamp layout prunes dimensions/wdl/<logicalId>, and any other layout prunes
     * dimensions/<namespace>.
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
            // The resolved directory must lie strictly below the managed root. An id that
            // normalizes to the root itself, or above it, throws instead of deleting.
            if (!logicalRoot.startsWith(managedRoot) || logicalRoot.equals(managedRoot)) {
                throw new IOException("timestamp prune escaped WDL managed root");
            }
            // A symbolic link could redirect deletion outside the save, so it fails instead of
            // being followed.
            if (Files.isSymbolicLink(managedRoot) || Files.isSymbolicLink(logicalRoot)) {
                throw new IOException("timestamp prune encountered symbolic link");
            }
            if (isEmptyDirectory(logicalRoot)) {
                // Files.delete refuses a non-empty directory, so a child created after the
                // emptiness check makes this throw instead of removing data.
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

    /**
     * Returns false for null, missing or non-directory paths, so a regular file is never treated
     * as an empty parent.
     */
    private static boolean isEmptyDirectory(Path path) throws IOException {
        if (path == null || !Files.isDirectory(path)) {
            return false;
        }
        // The listing stream holds an open directory handle and must be closed. Checking one entry
        // is enough.
        try (Stream<Path> children = Files.list(path)) {
            return children.findAny().isEmpty();
        }
    }

    /*
     * Rebuilds the lifecycle state from a schema-2 reset journal by checking the
     * journal's claimed phase against what actually exists on disk.
     */
    private static RuntimeDimensionState recoverRound45ResetJournal(MinecraftServer server,
                                                                    RuntimeLifecycleSavedData data,
                                                                    ImportedWorldInfo info,
                                                                    RuntimeDimensionState state,
                                                                    ResetJournalEntry journal)
            throws IOException {
        String id = normalize(info.definition().id());
        ResourceLocation fromLocation =
                ResourceLocation.m_135820_(journal.fromPhysicalLocation());
        ResourceLocation targetLocation =
                ResourceLocation.m_135820_(journal.targetPhysicalLocation());

        RuntimeDimensionIdentity.Parsed fromParsed =
                RuntimeDimensionIdentity.parse(fromLocation).orElse(null);
        RuntimeDimensionIdentity.Parsed targetParsed =
                RuntimeDimensionIdentity.parse(targetLocation).orElse(null);
        // Both identities are checked before touching the filesystem. Both must belong to this
        // dimension, the target must use the timestamp layout, and both generation pairs must
        // strictly increase, so a journal going from 3 to 3 is rejected.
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

        boolean fromExists = Files.exists(fromPaths.target());
        boolean quarantineExists = Files.exists(fromPaths.quarantine());
        boolean targetExists = Files.exists(targetPaths.target());
        boolean targetComplete = WorldMirror.isComplete(targetPaths.target());
        RuntimeDimensionState.Phase phase = journal.phase();

        // A blocked journal restores the pre-reset generations and keeps both locations and the
        // quarantine name for inspection. Any existing last reason is preserved.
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

        // The source may already have been moved into quarantine before the journal phase was
        // rewritten. Exactly one of source and quarantine must exist. Source alone keeps
        // UNLOAD_REQUESTED, and quarantine alone is treated as QUARANTINED.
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
            // Past UNLOAD_REQUESTED, the source copy lives only in quarantine, so losing it cannot
            // be recovered.
            if (phase != RuntimeDimensionState.Phase.UNLOAD_REQUESTED
                    && !quarantineExists) {
                throw new IOException(
                        "Round45 recovery quarantine missing in pre-commit phase " + phase);
            }
            // A COMMIT_READY journal whose target is not complete is demoted to RESTAGING, so the
            // target is rebuilt instead of committed.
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

            // Before commit the dimension still runs at the from-generation. The pending reset is
            // recorded as from to to, with both physical locations.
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

        // The commit has already happened here. The state moves to the target generation and
        // location, used is cleared, and the former source location is kept in the last field for
        // cleanup.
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

        if (phase == RuntimeDimensionState.Phase.IDLE) {
            // A saved state newer than the receipt has moved on since this reset. It is returned
            // untouched without checking the filesystem.
            if (state.runtimeGeneration() > journal.toGeneration()) {
                return state;
            }
            // An older or equal state requires a complete target and no leftover quarantine before
            // the receipt is trusted.
            if (!targetComplete || quarantineExists) {
                throw new IOException(
                        "Round45 completion receipt filesystem state invalid");
            }
            // A receipt for the generation already saved is accepted only if physical generation
            // and location match and the saved phase is IDLE, GRACE or RESET_PENDING. The saved
            // state is then kept unchanged, and suspension follows its own phase.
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

        // Phases such as GRACE or RESET_PENDING are not valid journal phases for this path.
        throw new IOException("unsupported Round45 recovery phase=" + phase);
    }


    private static synchronized void recoverOnce(MinecraftServer server) {
        if (RECOVERY_SCANNED) {
            return;
        }
        // The flag is set before any work, so a scan that returns early for missing authority, or
        // hits an exception, is not retried by later calls.
        RECOVERY_SCANNED = true;
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        // Without lifecycle authority nothing is recovered, promoted or collected for the rest of
        // this run.
        if (!data.authorityAvailable()) {
            return;
        }
        for (ImportedWorldInfo info : DimensionCatalog.snapshot().values()) {
            String id = normalize(info.definition().id());
            // A dimension without saved state is processed only if startup initialization creates
            // an authority for it.
            if (!data.containsState(id)
                    && !initializeMissingPhysicalAuthorityAtStartup(server, data, info)) {
                continue;
            }
            RuntimeDimensionState state = data.state(id);
            if (state == null) {
                continue;
            }
            ResetJournalEntry journal = RuntimeResetJournalFile.read(server, id);
            // The journal reader reports an unparsable file with the operation id "invalid". The
            // dimension is blocked instead of guessing.
            if (journal != null && "invalid".equals(journal.operationId())) {
                RuntimeDimensionState failed = state.fail("journal_malformed");
                data.put(failed);
                KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
                continue;
            }
            // A null result means the rotation receipt handling has settled this dimension.
            state = recoverRotationReceipt(server, data, info, state, journal);
            if (state == null) {
                continue;
            }
            // && binds tighter than ||, so the last clause reads as "an IDLE receipt older than
            // the saved generation". A blocked state, a missing journal or a stale IDLE receipt
            // all leave the dimension as it is.
            if (state.phase() == RuntimeDimensionState.Phase.FAILED_BLOCKED
                    || journal == null
                    || journal.phase() == RuntimeDimensionState.Phase.IDLE
                            && journal.toGeneration() < state.runtimeGeneration()) {
                continue;
            }

            // Schema 2 and later journals carry physical identities and use the stricter path. Its
            // result is already stored in data, so the return value is ignored. Any failure fails
            // closed to FAILED_BLOCKED.
            if (journal.schemaVersion() >= 2) {
                try {
                    recoverRound45ResetJournal(server, data, info, state, journal);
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

            // Older journals lack physical identities. Paths come from the saved state, and the
            // physical generation is carried over unchanged.
            try {
                RuntimeResetPathGuard.Paths paths = proveStatePaths(server, info, state);
                boolean targetExists = Files.exists(paths.target());
                boolean quarantineExists = Files.exists(paths.quarantine());
                RuntimeDimensionState.Phase recoveredPhase = journal.phase();
                // A FAILED_BLOCKED journal that meets the migration check is retried as
                // UNLOAD_REQUESTED instead of staying blocked.
                if (canMigrateHistoricalVsFailedBlocked(server, state, journal, targetExists,
                        quarantineExists)) {
                    recoveredPhase = RuntimeDimensionState.Phase.UNLOAD_REQUESTED;
                    SolveZo.LOGGER.warn(
                            "WDL RESET RECOVERY dimension={} operation={} migrated_phase=FAILED_BLOCKED->{} reason=known_vs_dynamic_unload_failure_offline",
                            id,
                            journal.operationId(),
                            recoveredPhase);
                }
                // This is the same source-or-quarantine inference as the schema 2 path, applied to
                // the state's runtime target.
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

                // A committed receipt jumps straight to the journal's target generation. Otherwise
                // the generation never moves backwards: with a saved generation of 5 and a journal
                // from-generation of 4, recovery keeps 5.
                boolean committedReceipt = recoveredPhase == RuntimeDimensionState.Phase.CLEANUP_PENDING
                        || recoveredPhase == RuntimeDimensionState.Phase.IDLE;
                long recoveredGeneration = committedReceipt ? journal.toGeneration()
                        : Math.max(state.runtimeGeneration(), journal.fromGeneration());
                RuntimeDimensionState recovered;
                // An IDLE receipt never lowers the generation. A saved generation that is equal or
                // newer is kept as is.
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
                // CLEANUP_PENDING stays suspended even though it may not block admission, so the
                // old data is not reloaded while cleanup is outstanding.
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
                // On failure the saved generations are kept, and only the phase becomes
                // FAILED_BLOCKED, with the journal's operation details attached.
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
        // Promotion and resident GC run after every dimension is recovered, so they see the
        // recovered phases rather than stale ones.
        promoteRestartCarriedGrace(server, data);
        runStartupResidentGc(server, data);
    }

    /**
     * hard decides between failing the dimension closed and only deferring promotion.
     */
    private record RestartGraceBlocker(String reason, boolean hard) {
    }

    // Dimensions still in GRACE after a restart are armed for reset unless something blocks it.
    private static void promoteRestartCarriedGrace(MinecraftServer server,
                                                   RuntimeLifecycleSavedData data) {
        // Promotion only happens with lifecycle authority and an effective compatibility policy.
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
            // A hard blocker fails the dimension closed. A soft one only logs a deferral and
            // leaves it in GRACE for a later pass.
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
            // Suspension is set before queued lifecycle and unload work is cancelled, so nothing
            // re-admits the dimension in between.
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

}
