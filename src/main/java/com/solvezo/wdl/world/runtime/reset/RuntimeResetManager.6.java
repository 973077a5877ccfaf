package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.saved.RuntimeLifecycleSavedData;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.WorldMirror;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public final class RuntimeResetManager {
    private static final ConcurrentHashMap<String, Boolean> KEEP_LOADED_SUSPENDED = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, RotationOperation> ROTATIONS = new ConcurrentHashMap<>();

    private enum RotationReceiptAuthority {
        ACTIVE,
        HISTORICAL_BY_STATE,
        SUPERSEDED_BY_RESET
    }

    private record RotationReceiptDecision(RotationReceiptAuthority authority, String reason) {
    }

    /**
     * Replays a rotation receipt left on disk against the stored lifecycle state at startup. With
     * no receipt file the state is returned unchanged. An unreadable receipt, or any failure while
     * replaying it, leaves the dimension FAILED_BLOCKED with keep-loaded suspended.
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
            // The blocked state is persisted and keep-loaded is suspended for this id. Both happen
            // together here and in the catch below.
            KEEP_LOADED_SUSPENDED.put(id, Boolean.TRUE);
            return blocked;
        }
        try {
            RotationReceiptDecision decision = classifyRotationReceiptAuthority(id, state, receipt, journalEntry);
            // Only an ACTIVE receipt may change state. Historical or superseded receipts are
            // retired, and the stored state stays as it is.
            if (decision.authority() != RotationReceiptAuthority.ACTIVE) {
                retireStaleRotationReceipt(server, id, receipt, decision);
                return state;
            }
            ResourceLocation toResource = ResourceLocation.m_135820_(receipt.targetPhysicalLocation());
            if (toResource == null) {
                throw new IOException("rotation receipt target ResourceLocation invalid");
            }
            ResourceKey<Level> toKey = ResourceKey.m_135785_(Registries.f_256858_, toResource);
            // Resolves and checks the target directory before anything is promoted. Promotion
            // never points the state at an unproven or incomplete target.
            RuntimeResetPathGuard.Paths toPaths = RuntimeResetPathGuard.prove(server, imported, toKey,
                    expectedQuarantineName(id, receipt.operationId()));
            if (!WorldMirror.isComplete(toPaths.target())) {
                throw new IOException("rotation receipt target is missing/incomplete");
            }
            // The from side matching means the rotation never reached the stored state. The to
            // side matching means promotion was already saved before the interruption.
            boolean fromAuthority = state.runtimeGeneration() == receipt.fromRuntimeGeneration()
                    && state.physicalGeneration() == receipt.fromPhysicalGeneration()
                    && state.physicalLocation().equals(receipt.fromPhysicalLocation());
            boolean toAuthority = state.runtimeGeneration() == receipt.toRuntimeGeneration()
                    && state.physicalGeneration() == receipt.toPhysicalGeneration()
                    && state.physicalLocation().equals(receipt.targetPhysicalLocation());
            // A state matching neither side of the receipt cannot be reconciled safely. The thrown
            // exception is caught below and blocks the dimension.
            if (!fromAuthority && !toAuthority) {
                throw new IOException("rotation receipt conflicts with lifecycle authority runtime=" + state.runtimeGeneration()
                        + " physical=" + state.physicalGeneration());
            }

            RuntimeDimensionState recovered = state;
            // Only the from side needs a new record. If the state already sits on the to side, it
            // was promoted earlier and is not rewritten.
            if (fromAuthority) {
                // Builds a fresh IDLE state at the receipt's target generations and location,
                // keeping only the grace delay from the old state.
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
            // Runs whether promotion happened now or earlier. A crash after promotion but before
            // retirement still gets the from side retired on the next start.
            retireRotationSemanticState(server, id, receipt.fromPhysicalLocation(), receipt.toRuntimeGeneration(),
                    "runtime_rotation_recovery_retired");
            // The receipt is marked COMMITTED only after the state is stored and the from side
            // retired. A crash before this point leaves COMMIT_READY, and the receipt is replayed.
            if (receipt.phase() == RuntimeRotationReceipt.Phase.COMMIT_READY) {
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
     * Returns true only when a state exists for the dimension, either already or after
     * initialisation. It returns false on null input, unavailable authority, or an IOException.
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
            // Initialisation may finish without storing a state, so presence is checked again
            // rather than assumed.
            return data.containsState(id);
        } catch (IOException blocked) {
            return false;
        }
    }


    private record StartupGcCandidate(ImportedWorldInfo info, ResourceKey<Level> key, Path path,
                                      RuntimeDimensionIdentity.Layout layout) {
    }

    /**
     * At startup, deletes managed generation directories that nothing references. Deletion
     * proceeds only after the optional backup succeeds, and each candidate is re-checked just
     * before it is removed.
     */
    private static void runStartupResidentGc(MinecraftServer server, RuntimeLifecycleSavedData data) {
        if (server == null || data == null || !data.authorityAvailable()) {
            return;
        }
        // The save root is absolute and normalized so that candidate paths compare equal to the
        // targets returned by the path guard.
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

        // Only catalog dimensions with a stored state are scanned. Directories of any other
        // dimension are never considered.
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
            // An unreadable or conflicting receipt or journal means the live generation is
            // uncertain. The whole dimension is skipped rather than risking deletion of it.
            if (hasUnsafeGcRecoveryAuthority(server, id, state)) {
                blocked++;
                SolveZo.LOGGER.error("WDL RESIDENT_GC BLOCKED dimension={} reason=unsafe_recovery_authority", id);
                continue;
            }

            // The helpers update counts through this array: index 0 is scanned, index 1 is
            // blocked. For example, scanned=3 and blocked=1 go in, and scanned=5 and blocked=1
            // come back after two more directories are scanned.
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
            // Sorted by dimension id into a LinkedHashMap, so the backup receives authorities in a
            // fixed order.
            Map<String, String> currentAuthorities = new LinkedHashMap<>();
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
        for (StartupGcCandidate candidate : candidates) {
            try {
                // A level may have loaded since discovery and backup, so liveness is checked again
                // right before deleting.
                if (server.m_129880_(candidate.key()) != null) {
                    blocked++;
                    SolveZo.LOGGER.warn("WDL RESIDENT_GC BLOCKED dimension={} physical={} reason=became_live",
                            normalize(candidate.info().definition().id()), candidate.key().m_135782_());
                    continue;
                }
                // The path and ownership are proven again after the backup. The directory deleted
                // must be the same one that was backed up.
                RuntimeResetPathGuard.Paths paths = RuntimeResetPathGuard.prove(server, candidate.info(),
                        candidate.key(), ".wdl-retired-cleanup-proof");
                if (!paths.target().equals(candidate.path().toAbsolutePath().normalize())) {
                    throw new IOException("GC candidate changed path after backup");
                }
                // Ownership means the mirror is complete or the directory holds a .wdl-importing
                // marker file. Anything else is never deleted.
                boolean owned = WorldMirror.isComplete(paths.target())
                        || Files.isRegularFile(paths.target().resolve(".wdl-importing"));
                if (!owned) {
                    throw new IOException("ownership_marker_missing");
                }
                // Symlinks are rejected before the recursive delete, so the delete cannot follow
                // one out of the tree.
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
     * Scans dimensions/wdl/<id>/<instance> for timestamp-layout generations of one dimension.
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
        // Skips an id that resolves outside or onto the managed root, and skips a logical root
        // that is missing or a symlink.
        if (!logicalRoot.startsWith(managedRoot) || logicalRoot.equals(managedRoot)
                || !Files.isDirectory(logicalRoot) || Files.isSymbolicLink(logicalRoot)) {
            return;
        }
        try (Stream<Path> entries = Files.list(logicalRoot)) {
            // Files::isDirectory follows links, so symlinked generations pass this filter. The
            // next check catches them and counts them as blocked.
            for (Path instance : entries.filter(Files::isDirectory).toList()) {
                if (Files.isSymbolicLink(instance)) {
                    counters[1]++;
                    SolveZo.LOGGER.error("WDL RESIDENT_GC BLOCKED dimension={} path={} reason=symlink_generation",
                            id, instance);
                    continue;
                }
                String instanceId = instance.getFileName().toString();
                ResourceLocation location;
                // Directory names that do not form a valid physical location are skipped silently
                // and are not counted as scanned.
                try {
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
     * Scans dimensions/<namespace>/<id> in legacy managed namespaces for a directory belonging to
     * this dimension. Unlike the timestamp scan, symlinked namespace directories are skipped
     * without being counted as blocked.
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
                // Only non-timestamp layouts whose parsed logical id equals this dimension's id
                // are considered.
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
     * Adds a location to the candidate list only when it is not fixed, not protected, not live,
     * proven to sit at the expected path, and carrying an ownership marker.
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
        // The seen set spans both scans and all dimensions. A location is judged once, by the
        // first scan that reaches it.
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
        // Protected locations are skipped silently and do not count as blocked.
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
            // The proven target is stored. It is already normalized, which the equality check
            // after backup relies on.
            candidates.add(new StartupGcCandidate(imported, key, proof.target(), layout));
        } catch (Throwable unsafe) {
            counters[1]++;
            SolveZo.LOGGER.error("WDL RESIDENT_GC BLOCKED dimension={} physical={} reason={}",
                    id, location, rootMessage(unsafe), unsafe);
        }
    }

    /**
     * Returns true when recovery authority is uncertain. This covers a receipt file that cannot be
     * read, a journal that cannot be read or has operation id "invalid", or a receipt whose
     * classification throws.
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
     * Collects every physical location that GC must not delete. Sources are state fields, active
     * or unclassifiable receipts, valid journals, live managed levels, in-progress rotations and
     * live orphan keys.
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
                        // The from side of a COMMIT_READY receipt is still needed if replay has
                        // not finished, so it stays protected.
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
            // Only valid journals with schema version 2 or higher contribute. The from side is
            // protected only while the journal's phase is not IDLE.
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

    /**
     * Stores only values that parse as managed identities, in ResourceLocation string form, so
     * they match the location.toString() lookups. Null or blank input is ignored.
     */
    private static void addPhysicalLocation(Set<String> out, String raw) {
        if (out == null || raw == null || raw.isBlank()) {
            return;
        }
        ResourceLocation location = ResourceLocation.m_135820_(raw);
        if (RuntimeDimensionIdentity.parse(location).isPresent()) {
            out.add(location.toString());
        }
    }
}
