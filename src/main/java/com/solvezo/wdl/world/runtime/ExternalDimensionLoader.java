/*
 * Runs the runtime lifecycle of imported worlds as extra server dimensions. Staging copies a
 * source world on one background thread and records the resulting directory under each physical
 * key; mount and unload requests are queued and then run one action per call of
 * processLifecycleQueuesAtServerTickStart, which is meant to be called at the start of each server
 * tick. A mount builds a ServerLevel from fields found by reflection on the server and registers
 * it, while an unload first checks players, pins, forced chunks and compat barriers; VS-backed
 * unloads detach the level first and close it only after later ticks confirm cleanup. All state
 * lives in static concurrent collections keyed by logical id or by physical key token, and
 * beginShutdown followed by resetRuntimeState stops and then clears it. Rotation mounts a new
 * physical key without publishing it, after which publishCurrentPhysical swaps it in and marks the
 * old key retired.
 */
package com.solvezo.wdl.world.runtime;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.environment.WdlDerivedLevelData;
import com.solvezo.wdl.saved.RuntimeLifecycleSavedData;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.reset.RuntimeDimensionState;
import com.solvezo.wdl.world.runtime.reset.RuntimeResetManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.server.level.progress.ChunkProgressListenerFactory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.level.LevelEvent;

/**
 * Static-only holder; the private constructor below keeps it from being instantiated, so all
 * shared state sits in the static fields that follow.
 */
public final class ExternalDimensionLoader {
    /**
     * Maps each logical id to the level published as current for it. Its size is the count
     * compared with max_loaded_dimensions, and mounts queued with publishCurrent false (rotation)
     * never add to it.
     */
    private static final Map<String, ServerLevel> LOADED = new ConcurrentHashMap<>();
    /**
     * Every level this class has mounted or adopted, by physical key, including rotation targets
     * and retired or orphaned keys that are no longer current in LOADED.
     */
    private static final Map<ResourceKey<Level>, ServerLevel> PHYSICAL_LEVELS_BY_KEY = new ConcurrentHashMap<>();
    /**
     * Old physical keys left live after publishCurrentPhysical promoted a newer key for the same
     * id; entries leave on unload, stage-removal finalize or forgetRetiredPhysicalKey.
     */
    private static final Set<ResourceKey<Level>> RETIRED_PHYSICAL_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * Physical keys reported through markLiveOrphan; cleared by the same unload and forget paths
     * that clear retired keys.
     */
    private static final Set<ResourceKey<Level>> LIVE_ORPHAN_PHYSICAL_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * In-flight staging futures keyed by the physical location string. putIfAbsent here makes
     * concurrent requests for one key share a single future, and each entry removes itself when
     * its future completes.
     */
    private static final Map<String, CompletableFuture<Path>> STAGING = new ConcurrentHashMap<>();
    /**
     * Finished staging directories keyed by physical location string. An entry is trusted for
     * reuse only while its path is still a directory.
     */
    private static final Map<String, Path> STAGED = new ConcurrentHashMap<>();
    /**
     * FIFO of pending mounts; MOUNT_QUEUED holds the physical token of each queued request so a
     * key is queued at most once. Every add or removal here must be mirrored there, or dedupe and
     * requeueing go wrong.
     */
    private static final ConcurrentLinkedQueue<MountRequest> MOUNT_QUEUE = new ConcurrentLinkedQueue<>();
    private static final Set<String> MOUNT_QUEUED = ConcurrentHashMap.newKeySet();
    /**
     * Last successful rotation mount per logical id; a later rotation for the same id overwrites
     * it, so readers also match operation id and generation.
     */
    private static final Map<String, RotationMountAck> ROTATION_MOUNT_ACK = new ConcurrentHashMap<>();
    /**
     * Last failed rotation mount per logical id, matched by readers the same way as the ack map.
     */
    private static final Map<String, RotationMountFailure> ROTATION_MOUNT_FAILURE = new ConcurrentHashMap<>();
    /**
     * FIFO of pending unloads, deduplicated by logical id through UNLOAD_QUEUED.
     */
    private static final ConcurrentLinkedQueue<UnloadRequest> UNLOAD_QUEUE = new ConcurrentLinkedQueue<>();
    private static final Set<String> UNLOAD_QUEUED = ConcurrentHashMap.newKeySet();
    /**
     * Wall-clock millis of the last time each id had players, a pin, forced chunks or a blocked
     * unload. Idle auto-unload and capacity eviction both read it.
     */
    private static final Map<String, Long> LAST_ACTIVE_MILLIS = new ConcurrentHashMap<>();
    /**
     * Cooldown tickets written once a VS-backed level has been closed; the next mount of that id
     * waits until the ticket's notBeforeTick and a successful cleanup check.
     */
    private static final Map<String, VsCleanupTicket> VS_CLEANUPS = new ConcurrentHashMap<>();
    /**
     * Levels already removed from the server map through the VS head handoff but not yet closed. A
     * terminal ticket stays here and keeps blocking mounts and unloads for its id until shutdown
     * or reset.
     */
    private static final Map<String, PendingVsUnload> PENDING_VS_UNLOADS = new ConcurrentHashMap<>();
    /**
     * Stage-correct VS removals that committed and await natural acknowledgement before teardown;
     * terminal tickets stay here the same way.
     */
    private static final Map<String, PendingVsStageRemoval> PENDING_VS_STAGE_REMOVALS = new ConcurrentHashMap<>();
    /**
     * Latched terminal VS reason per id. putIfAbsent keeps the first reason, and while an entry
     * exists every mount of the id is rejected; only resetRuntimeState clears it.
     */
    private static final Map<String, String> VS_CLEANUP_BLOCK_REASON = new ConcurrentHashMap<>();
    /**
     * Ids currently pinned with KEEP_LOADED_PIN_TOKEN by reconcileKeepLoadedDimensions.
     */
    private static final Set<String> KEEP_LOADED_PINNED = ConcurrentHashMap.newKeySet();
    /**
     * One-shot acknowledgements for the reset flow. Each is set by the lifecycle code and removed
     * by the matching consume method, so a caller reads a given outcome at most once.
     */
    private static final Set<String> RESET_AUDIT_MOUNT_ACK = ConcurrentHashMap.newKeySet();
    private static final Set<String> RESET_UNLOAD_ACK = ConcurrentHashMap.newKeySet();
    /**
     * Reasons a reset unload was deferred (retryable) or blocked (terminal), reported once through
     * the consume methods.
     */
    private static final Map<String, String> RESET_UNLOAD_DEFER_REASON = new ConcurrentHashMap<>();
    private static final Map<String, String> RESET_UNLOAD_BLOCK_REASON = new ConcurrentHashMap<>();
    /**
     * Keys of the form "id|reason" already logged as suppressed, so each pair warns once until
     * reset.
     */
    private static final Set<String> RESIDENT_COMPAT_SUPPRESSION_LOGGED = ConcurrentHashMap.newKeySet();
    /**
     * Guards the single resident-compat warning written on the first mount while the policy is
     * effective.
     */
    private static volatile boolean RESIDENT_COMPAT_MOUNT_WARNING_LOGGED = false;
    private static final String KEEP_LOADED_PIN_TOKEN = "config:keep_loaded";
    /**
     * Spacing between non-forced keep_loaded reconciles, counted in overworld game time rather
     * than lifecycle ticks.
     */
    private static final long KEEP_LOADED_RECONCILE_INTERVAL_TICKS = 100L;
    private static volatile boolean SHUTTING_DOWN = false;
    /**
     * Bumped by beginShutdown and never reset, so a staging job that captured an older value
     * discards its result even after resetRuntimeState.
     */
    private static volatile long STAGING_EPOCH = 0L;
    private static long NEXT_KEEP_LOADED_RECONCILE_TICK = 0L;
    /**
     * Counts calls of processLifecycleQueuesAtServerTickStart, not game time; every VS cooldown,
     * deadline and inspection schedule is measured in this counter.
     */
    private static long LIFECYCLE_TICK = 0L;
    /**
     * One daemon thread runs all staging jobs one after another in submission order, and it does
     * not keep the JVM alive at exit.
     */
    private static final ExecutorService IMPORT_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "WDL-World-Import");
        t.setDaemon(true);
        return t;
    });

    private ExternalDimensionLoader() {}

    /**
     * Stages the id's current physical key, reusing a staged directory if one exists. An
     * IOException from RuntimeResetManager while ensuring the key becomes a failed future rather
     * than a thrown exception.
     */
    public static CompletableFuture<Path> stageAsync(MinecraftServer server, ImportedWorldInfo info) {
        if (server == null || info == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("missing server/world info"));
        }
        String id = info.definition().id();
        // Read before ensureCurrentPhysicalKeyForStage runs; the generation is passed on only for
        // logging.
        long physicalGeneration = currentPhysicalGeneration(server, id);
        try {
            ResourceKey<Level> currentKey = RuntimeResetManager.ensureCurrentPhysicalKeyForStage(server, info);
            return stagePhysicalAsync(server, info, currentKey, physicalGeneration, false);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Requires a physical key with nothing recorded in STAGED; the copy is made with
     * WorldMirror.prepareFresh.
     */
    public static CompletableFuture<Path> stageFreshPhysicalAsync(
            MinecraftServer server,
            ImportedWorldInfo info,
            ResourceKey<Level> physicalKey,
            long physicalGeneration
    ) {
        return stagePhysicalAsync(server, info, physicalKey, physicalGeneration, true);
    }

    /**
     * Stages a key allocated elsewhere; an existing staged directory for that key is reused.
     */
    public static CompletableFuture<Path> stageAllocatedPhysicalAsync(
            MinecraftServer server,
            ImportedWorldInfo info,
            ResourceKey<Level> physicalKey,
            long physicalGeneration
    ) {
        return stagePhysicalAsync(server, info, physicalKey, physicalGeneration, false);
    }

    /**
     * Legacy form that builds the physical key from id and generation through
     * RuntimeDimensionIdentity.physicalKey.
     */
    @Deprecated
    public static CompletableFuture<Path> stageFreshPhysicalAsync(
            MinecraftServer server,
            ImportedWorldInfo info,
            long physicalGeneration
    ) {
        return stagePhysicalAsync(
                server,
                info,
                RuntimeDimensionIdentity.physicalKey(info.definition().id(), physicalGeneration),
                physicalGeneration,
                true
        );
    }

    /**
     * Shared staging path: validates the request on the caller thread, deduplicates by physical
     * token, then runs the copy on IMPORT_EXECUTOR. physicalGeneration appears only in log lines
     * here, and every rejection is returned as a failed future instead of being thrown.
     */
    private static CompletableFuture<Path> stagePhysicalAsync(
            MinecraftServer server,
            ImportedWorldInfo info,
            ResourceKey<Level> key,
            long physicalGeneration,
            boolean requireFresh
    ) {
        if (SHUTTING_DOWN) {
            return CompletableFuture.failedFuture(new IllegalStateException("WDL lifecycle is shutting down; new staging is disabled"));
        }
        if (server == null || info == null || info.status() != ImportedWorldInfo.Status.READY) {
            return CompletableFuture.failedFuture(new IllegalStateException("World is not READY"));
        }
        String storageMode = WdlConfigManager.getStorageMode();
        // DIRECT storage mode is refused outright; any other mode value passes through to the
        // staging job.
        if ("DIRECT".equals(storageMode)) {
            return CompletableFuture.failedFuture(new IllegalStateException("storage_mode=DIRECT is reserved and unavailable in this WDL release. Use AUTO or IMPORT."));
        }

        String id = info.definition().id();
        if (key == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("missing physical key"));
        }
        // The key's parsed logical id must equal the world's id, ignoring case, so a key cannot be
        // staged under a different world.
        RuntimeDimensionIdentity.Parsed parsedIdentity = RuntimeDimensionIdentity.parse(key.m_135782_()).orElse(null);
        if (parsedIdentity == null || !id.equalsIgnoreCase(parsedIdentity.logicalId())) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("physical/logical staging identity mismatch"));
        }
        String physicalToken = key.m_135782_().toString();
        // A recorded path whose directory has vanished is not reused; staging runs again and the
        // put below overwrites the stale entry.
        Path staged = STAGED.get(physicalToken);
        if (!requireFresh && staged != null && Files.isDirectory(staged)) return CompletableFuture.completedFuture(staged);
        // Fresh staging fails on any STAGED entry for the token, even one whose directory is gone.
        if (requireFresh && staged != null) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "fresh physical generation is already staged: " + physicalToken));
        }

        CompletableFuture<Path> created = new CompletableFuture<>();
        // When another request for this token is already in flight its future is returned,
        // whichever fresh mode started it.
        CompletableFuture<Path> existing = STAGING.putIfAbsent(physicalToken, created);
        if (existing != null) return existing;

        // Captured on the caller thread so the job can tell whether beginShutdown ran while it was
        // copying.
        long epoch = STAGING_EPOCH;

        SolveZo.LOGGER.info(
                "WDL lazy staging queued: {} physical={} generation={} fresh={} storageMode={}",
                id, physicalToken, physicalGeneration, requireFresh, storageMode
        );

        IMPORT_EXECUTOR.execute(() -> {
            try {
                SolveZo.LOGGER.info(
                        "WDL lazy staging started: {} physical={} generation={} fresh={}",
                        id, physicalToken, physicalGeneration, requireFresh
                );
                // Runs on the import thread; both WorldMirror calls receive the physical key and
                // the source world path.
                Path target = requireFresh
                        ? WorldMirror.prepareFresh(server, key, info.worldPath())
                        : WorldMirror.prepare(server, key, info.worldPath());
                // A late result after shutdown fails the future and is never written to STAGED.
                if (SHUTTING_DOWN || epoch != STAGING_EPOCH) {
                    created.completeExceptionally(new IllegalStateException(
                            "WDL staging completed after lifecycle shutdown; runtime result discarded"));
                    return;
                }
                // Recorded before completing so a callback that mounts sees the path. If complete
                // returns false, the future was already failed by an invalidation, and the
                // two-argument remove drops only this job's own entry.
                STAGED.put(physicalToken, target);
                if (!created.complete(target)) {
                    STAGED.remove(physicalToken, target);
                    return;
                }
                SolveZo.LOGGER.info(
                        "WDL lazy staging complete: {} physical={} generation={} -> {}",
                        id, physicalToken, physicalGeneration, target
                );
            } catch (Throwable t) {
                SolveZo.LOGGER.error(
                        "WDL failed while staging external world '{}' physical={} generation={}:",
                        id, physicalToken, physicalGeneration, t
                );
                created.completeExceptionally(t);
            }
        });
        // Removing by key and value keeps a newer future registered under the same token in place.
        created.whenComplete((path, error) -> STAGING.remove(physicalToken, created));
        return created;
    }

    /**
     * Queues a mount of the current physical key for a command; the source receives success or
     * failure messages at dispatch time.
     */
    public static boolean queueMount(CommandSourceStack source, ImportedWorldInfo info) {
        MinecraftServer server = source == null ? null : source.m_81377_();
        return queueCurrentMount(server, source, info, "normal");
    }

    public static boolean queueMount(MinecraftServer server, ImportedWorldInfo info) {
        return queueCurrentMount(server, null, info, "normal");
    }

    /**
     * The "reset-audit" reason makes a successful dispatch add the id to RESET_AUDIT_MOUNT_ACK.
     */
    public static boolean queueMaintenanceAuditMount(MinecraftServer server, ImportedWorldInfo info) {
        return queueCurrentMount(server, null, info, "reset-audit");
    }

    /**
     * Resolves the id's current key and generation and queues it with publishCurrent true, so a
     * successful mount updates LOADED.
     */
    private static boolean queueCurrentMount(
            MinecraftServer server,
            CommandSourceStack source,
            ImportedWorldInfo info,
            String reason
    ) {
        if (server == null || info == null) return false;
        String id = info.definition().id();
        long physicalGeneration = currentPhysicalGeneration(server, id);
        return queuePhysicalMountInternal(
                server,
                source,
                info,
                currentPhysicalKey(server, id),
                physicalGeneration,
                true,
                reason,
                ""
        );
    }

    /**
     * Rotation mounts need a non-blank operation id and queue with publishCurrent false, leaving
     * LOADED unchanged until publishCurrentPhysical promotes the result.
     */
    public static boolean queueRotationMount(
            MinecraftServer server,
            ImportedWorldInfo info,
            ResourceKey<Level> physicalKey,
            long physicalGeneration,
            String operationId
    ) {
        if (server == null || info == null || physicalKey == null
                || operationId == null || operationId.isBlank()
        ) return false;
        return queuePhysicalMountInternal(
                server,
                null,
                info,
                physicalKey,
                physicalGeneration,
                false,
                "rotation",
                operationId
        );
    }

    /**
     * Returns true only when a new request was appended. Each rejection returns false without
     * queuing, and the checks run cheapest-first before the queue is touched.
     */
    private static boolean queuePhysicalMountInternal(
            MinecraftServer server,
            CommandSourceStack source,
            ImportedWorldInfo info,
            ResourceKey<Level> key,
            long physicalGeneration,
            boolean publishCurrent,
            String reason,
            String operationId
    ) {
        if (server == null || SHUTTING_DOWN || key == null) return false;
        String id = info.definition().id();
        RuntimeDimensionIdentity.Parsed parsedIdentity = RuntimeDimensionIdentity.parse(key.m_135782_())
                .orElse(null);
        if (parsedIdentity == null || !id.equalsIgnoreCase(parsedIdentity.logicalId())) return false;
        String token = key.m_135782_().toString();
        // While a VS detach or stage removal for this id is pending, the old level has not
        // finished teardown, so no new mount is accepted.
        if (PENDING_VS_UNLOADS.containsKey(id) || PENDING_VS_STAGE_REMOVALS.containsKey(id)) {
            SolveZo.LOGGER.debug("WDL runtime MOUNT REJECTED id={} physical={} reason=vs_removal_handoff_in_progress", id, token);
            return false;
        }
        String vsCleanupBlock = VS_CLEANUP_BLOCK_REASON.get(id);
        if (vsCleanupBlock != null) {
            SolveZo.LOGGER.debug(
                    "WDL runtime MOUNT REJECTED id={} physical={} reason=vs_cleanup_terminal_block detail={}",
                    id, token, vsCleanupBlock
            );
            if (source != null) {
                source.m_81352_(Component.m_237110_(
                        "message.solvezo.runtime.vs_remount_blocked",
                        vsCleanupBlock
                ));
            }
            return false;
        }
        // A key the server already maps, or that this class tracks, needs no mount. For
        // current-key requests the live level is republished into both maps; false is still
        // returned since nothing was queued.
        if (server.m_129880_(key) != null || PHYSICAL_LEVELS_BY_KEY.containsKey(key)) {
            if (publishCurrent) {
                ServerLevel existing = server.m_129880_(key);
                if (existing != null) {
                    PHYSICAL_LEVELS_BY_KEY.put(key, existing);
                    LOADED.put(id, existing);
                }
            }
            return false;
        }
        // With publishCurrent set, any level already in LOADED for the id blocks the request, even
        // one under an older physical key.
        if (publishCurrent && LOADED.containsKey(id)) return false;
        // Deduplicates by physical token: a second request for the same key while one is queued is
        // dropped.
        if (!MOUNT_QUEUED.add(token)) return false;
        MOUNT_QUEUE.add(new MountRequest(
                id, physicalGeneration, key, info, source, reason, publishCurrent,
                operationId == null ? "" : operationId
        ));
        SolveZo.LOGGER.debug(
                "WDL runtime MOUNT QUEUED id={} physical={} generation={} reason={} publishCurrent={} pending={}. Execution deferred to ServerTick START.",
                id, token, physicalGeneration, reason, publishCurrent, MOUNT_QUEUE.size()
        );
        return true;
    }

    /**
     * Fire-and-forget: stages if the id has no loaded or live level, then queues a normal mount.
     * The callback can run on the import thread, so queueMount is handed to server.execute to run
     * on the server thread.
     */
    public static void ensureLoaded(MinecraftServer server, ImportedWorldInfo info) {
        if (server == null || info == null || SHUTTING_DOWN) return;
        String id = info.definition().id();
        if (PENDING_VS_UNLOADS.containsKey(id) || PENDING_VS_STAGE_REMOVALS.containsKey(id)) return;
        if (VS_CLEANUP_BLOCK_REASON.containsKey(id)) return;
        if (!getLoadedWorld(id).isPresent() && !getLiveWorld(server, id).isPresent()) {
            stageAsync(server, info).whenComplete((path, error) -> {
                if (error != null) {
                    if (!SHUTTING_DOWN) {
                        SolveZo.LOGGER.error("WDL ensureLoaded staging failed for {}", id, error);
                    }
                    return;
                }
                if (SHUTTING_DOWN) return;
                server.execute(() -> queueMount(server, info));
            });
        }
    }

    /**
     * Acks the audit at once when the current key is already live; otherwise stages and queues a
     * reset-audit mount, whose success adds the same ack at dispatch.
     */
    public static void ensureLoadedForResetAudit(MinecraftServer server, ImportedWorldInfo info) {
        if (server == null || info == null || SHUTTING_DOWN) return;
        String id = info.definition().id();
        if (PENDING_VS_UNLOADS.containsKey(id) || PENDING_VS_STAGE_REMOVALS.containsKey(id)) return;
        if (VS_CLEANUP_BLOCK_REASON.containsKey(id)) return;
        if (getLiveWorld(server, id).isPresent()) {
            RESET_AUDIT_MOUNT_ACK.add(id);
            return;
        }
        stageAsync(server, info).whenComplete((path, error) -> {
            if (error != null) {
                if (!SHUTTING_DOWN) {
                    SolveZo.LOGGER.error("WDL RESET audit staging failed for {}", id, error);
                }
                return;
            }
            if (SHUTTING_DOWN) return;
            server.execute(() -> queueMaintenanceAuditMount(server, info));
        });
    }

    /**
     * Per-tick driver that performs at most one lifecycle action per call. Pending stage removals
     * come first, then VS head handoffs, then one queued unload, and only if all are idle one
     * queued mount; each earlier step returns early and holds the later ones back until a
     * following tick.
     */
    public static void processLifecycleQueuesAtServerTickStart(MinecraftServer server) {
        if (SHUTTING_DOWN) return;
        LIFECYCLE_TICK++;
        if (processPendingVsStageRemovalContinuation(server)) return;
        if (processPendingVsUnloadContinuation(server)) return;
        UnloadRequest unload = UNLOAD_QUEUE.poll();
        if (unload != null) {
            // The id is released from UNLOAD_QUEUED before running so the request can be queued
            // again if this attempt fails.
            UNLOAD_QUEUED.remove(unload.id());
            SolveZo.LOGGER.debug(
                    "WDL runtime PRE_TICK_UNLOAD DISPATCH id={} reason={} remaining={}",
                    unload.id(), unload.reason(), UNLOAD_QUEUE.size()
            );
            // A DeferredUnloadException is reported at info level and an ordinary failure at error
            // level; in both cases the request is dropped rather than requeued here.
            try { unloadAtSafeTickStart(server, unload); }
            catch (DeferredUnloadException deferred) {
                String detail = rootMessage(deferred);
                SolveZo.LOGGER.info("WDL runtime UNLOAD DEFERRED id={} reason={} detail={}",
                        unload.id(), unload.reason(), detail);
                if (unload.source() != null) {
                    unload.source().m_81352_(Component.m_237110_(
                            "message.solvezo.runtime.unload_failed", unload.id(), detail));
                }
            }
            catch (Throwable t) {
                String detail = rootMessage(t);
                SolveZo.LOGGER.error("WDL runtime scheduled unload failed for '{}':", unload.id(), t);
                if (unload.source() != null) {
                    unload.source().m_81352_(Component.m_237110_(
                            "message.solvezo.runtime.unload_failed", unload.id(), detail));
                }
            }
            // An unload consumed this tick, so any queued mount waits for a following call.
            return;
        }
        MountRequest mount = MOUNT_QUEUE.poll();
        if (mount == null) return;
        // The token is released before the checks so requeueMount can queue the same request
        // again.
        MOUNT_QUEUED.remove(mount.physicalKey().m_135782_().toString());

        PendingVsUnload pendingMountBlock = PENDING_VS_UNLOADS.get(mount.id());
        PendingVsStageRemoval pendingStageMountBlock = PENDING_VS_STAGE_REMOVALS.get(mount.id());
        String terminalMountBlock = VS_CLEANUP_BLOCK_REASON.get(mount.id());
        // Blocks are checked again at dispatch because they may have appeared after the request
        // was queued; a rejected request is dropped, not requeued.
        if (pendingMountBlock != null || pendingStageMountBlock != null || terminalMountBlock != null) {
            String detail = terminalMountBlock != null
                    ? terminalMountBlock
                    : pendingStageMountBlock != null
                    ? "vs_stage_remove_in_progress"
                    : "vs_head_handoff_in_progress";
            SolveZo.LOGGER.info(
                    "WDL runtime MOUNT REJECTED_AT_DISPATCH id={} reason={}",
                    mount.id(), detail
            );
            if (mount.source() != null) {
                mount.source().m_81352_(Component.m_237110_(
                        "message.solvezo.runtime.vs_remount_blocked", detail));
            }
            return;
        }

        VsCleanupTicket cleanup = VS_CLEANUPS.get(mount.id());
        // The ticket only gates mounts while ValkyrienSkiesCompat reports the compat loaded;
        // otherwise the ticket is left in the map and the mount continues.
        if (cleanup != null && ValkyrienSkiesCompat.isLoaded()) {
            // Cooldown: with notBeforeTick 120 at lifecycle tick 100 the mount goes back to the
            // queue tail, reporting 20 ticks remaining.
            if (LIFECYCLE_TICK < cleanup.notBeforeTick()) {
                requeueMount(mount);
                logVsCleanupWait(
                        mount.id(),
                        cleanup,
                        "cooldown " + (cleanup.notBeforeTick() - LIFECYCLE_TICK) + " tick(s) remaining"
                );
                return;
            }
            ValkyrienSkiesCompat.CleanupResult result =
                    ValkyrienSkiesCompat.tryFinalizeRemountCleanup(
                            server,
                            cleanup.dimensionId(),
                            cleanup.oldGroundBodyId()
                    );
            // A WAITING cleanup pushes the ticket 20 lifecycle ticks ahead and requeues the mount.
            if (result.state() == ValkyrienSkiesCompat.CleanupState.WAITING) {
                VsCleanupTicket later = cleanup.withNotBeforeTick(LIFECYCLE_TICK + 20L);
                VS_CLEANUPS.put(mount.id(), later);
                requeueMount(mount);
                logVsCleanupWait(mount.id(), later, result.detail());
                return;
            }
            if (result.state() == ValkyrienSkiesCompat.CleanupState.BLOCKED) {
                // BLOCKED latches the first reason for the id, which rejects every later mount
                // too; this request is dropped.
                String previous = VS_CLEANUP_BLOCK_REASON.putIfAbsent(mount.id(), result.detail());
                if (previous == null) {
                    SolveZo.LOGGER.error(
                            "WDL runtime VS-CLEANUP BLOCKED id={} vsDimensionId={} oldGroundBodyId={} detail={}",
                            mount.id(),
                            cleanup.dimensionId(),
                            cleanup.oldGroundBodyId(),
                            result.detail()
                    );
                } else {
                    SolveZo.LOGGER.debug(
                            "WDL runtime VS-CLEANUP terminal block already latched id={} detail={}",
                            mount.id(),
                            previous
                    );
                }
                if (mount.source() != null) {
                    mount.source().m_81352_(Component.m_237110_(
                            "message.solvezo.runtime.vs_remount_blocked",
                            previous == null ? result.detail() : previous
                    ));
                }
                return;
            }
            // Cleanup finished; the two-argument remove leaves a ticket replaced meanwhile
            // untouched.
            VS_CLEANUPS.remove(mount.id(), cleanup);
            SolveZo.LOGGER.info(
                    "WDL runtime VS-CLEANUP COMPLETE id={} vsDimensionId={} oldGroundBodyId={} detail={}",
                    mount.id(),
                    cleanup.dimensionId(),
                    cleanup.oldGroundBodyId(),
                    result.detail()
            );
        }
        SolveZo.LOGGER.debug(
                "WDL runtime PRE_TICK_MOUNT DISPATCH id={} reason={} remaining={}",
                mount.id(), mount.reason(), MOUNT_QUEUE.size()
        );
        try {
            ServerLevel level = mountStagedAtSafeTickStart(server, mount);
            if ("reset-audit".equals(mount.reason())) RESET_AUDIT_MOUNT_ACK.add(mount.id());
            if ("rotation".equals(mount.reason())) {
                RotationMountAck ack = new RotationMountAck(
                        mount.id(),
                        mount.operationId(),
                        mount.physicalGeneration(),
                        mount.physicalKey(),
                        level
                );
                // A successful rotation clears any failure left from an earlier attempt before
                // storing the ack.
                ROTATION_MOUNT_FAILURE.remove(mount.id());
                ROTATION_MOUNT_ACK.put(mount.id(), ack);
                SolveZo.LOGGER.info(
                        "WDL ROTATION MOUNT_ACK dimension={} operation={} generation={} target={}",
                        mount.id(), mount.operationId(), mount.physicalGeneration(),
                        mount.physicalKey().m_135782_()
                );
            }
            if (mount.source() != null) {
                mount.source().m_288197_(() -> Component.m_237110_(
                        "message.solvezo.runtime.mount_success",
                        mount.id(), level.m_46472_().m_135782_().toString()
                ), false);
            }
        } catch (DeferredMountException deferred) {
            requeueMount(mount);
            SolveZo.LOGGER.info(
                    "WDL runtime MOUNT DEFERRED id={} detail={}",
                    mount.id(), deferred.getMessage()
            );
        } catch (Throwable t) {
            String detail = rootMessage(t);
            // Rotation callers learn of the failure through rotationMountFailure; the request
            // itself is dropped.
            if ("rotation".equals(mount.reason())) {
                ROTATION_MOUNT_FAILURE.put(mount.id(), new RotationMountFailure(
                        mount.id(),
                        mount.operationId(),
                        mount.physicalGeneration(),
                        mount.physicalKey(),
                        detail
                ));
                SolveZo.LOGGER.error(
                        "WDL ROTATION MOUNT_FAILED dimension={} operation={} generation={} target={} detail={}",
                        mount.id(), mount.operationId(), mount.physicalGeneration(),
                        mount.physicalKey().m_135782_(), detail
                );
            }
            SolveZo.LOGGER.error("WDL runtime scheduled mount failed for '{}':", mount.id(), t);
            if (mount.source() != null) {
                mount.source().m_81352_(Component.m_237110_(
                        "message.solvezo.runtime.mount_failed", mount.id(), detail));
            }
        }
    }

    /**
     * Appends to the tail unless a request for the same physical token is already queued.
     */
    private static void requeueMount(MountRequest mount) {
        String token = mount.physicalKey().m_135782_().toString();
        if (MOUNT_QUEUED.add(token)) MOUNT_QUEUE.add(mount);
    }

    private static void logVsCleanupWait(String id, VsCleanupTicket cleanup, String detail) {
        // Throttled: without debug logging only every 20th lifecycle tick logs, so tick 40 logs
        // and tick 41 does not.
        if (WdlConfigManager.isDebugLogging() || (LIFECYCLE_TICK % 20L) == 0L) {
            SolveZo.LOGGER.info(
                    "WDL runtime VS-CLEANUP WAIT id={} tick={} notBefore={} vsDimensionId={} oldGroundBodyId={} detail={}",
                    id,
                    LIFECYCLE_TICK,
                    cleanup.notBeforeTick(),
                    cleanup.dimensionId(),
                    cleanup.oldGroundBodyId(),
                    detail
            );
        }
    }

    /**
     * Builds and registers the level for a queued mount. It returns an already-live level as-is,
     * otherwise checks the staged copy and the logical cap, reflects the needed server fields,
     * picks a generator stem, constructs the ServerLevel, registers it and posts the Forge Load
     * event.
     */
    private static ServerLevel mountStagedAtSafeTickStart(MinecraftServer server, MountRequest mount) throws Exception {
        ImportedWorldInfo info = mount.info();
        String id = info.definition().id();
        ResourceKey<Level> key = mount.physicalKey();
        String physicalToken = key.m_135782_().toString();

        // The server already maps the key, so the level is adopted rather than built again.
        ServerLevel existing = server.m_129880_(key);
        if (existing != null) {
            PHYSICAL_LEVELS_BY_KEY.put(key, existing);
            if (mount.publishCurrent()) LOADED.put(id, existing);
            LAST_ACTIVE_MILLIS.put(id, System.currentTimeMillis());
            return existing;
        }
        Path stagedPath = STAGED.get(physicalToken);
        // Mounting needs a completed staging whose directory still exists and contains a region
        // folder.
        if (stagedPath == null || !Files.isDirectory(stagedPath)) {
            throw new IllegalStateException("World is not staged. Run /wdl load " + id + " first.");
        }
        if (!Files.isDirectory(stagedPath.resolve("region"))) {
            throw new IllegalStateException("Staged world has no region directory: " + stagedPath);
        }

        int cap = WdlConfigManager.getMaxLoadedDimensions();
        boolean rotationMount = "rotation".equals(mount.reason());
        int logicalLive = LOADED.size();
        // The cap applies only to publishing, non-rotation mounts and is off when cap is 0 or
        // less. With cap 3 and 3 ids loaded, the oldest idle id is queued for eviction and the
        // mount deferred; with nothing evictable the mount fails.
        if (!rotationMount && mount.publishCurrent() && cap > 0 && logicalLive >= cap) {
            String evict = findOldestEvictableDimension(id);
            if (evict != null) {
                queueAutoUnload(evict, "capacity-evict");
                throw new DeferredMountException(
                        "logical loaded-dimension cap reached; queued idle eviction of '" + evict + "'"
                );
            }
            throw new IllegalStateException(
                    "WDL logical loaded-dimension cap reached (" + cap + ") and no idle current "
                            + "Dimension is safe to evict. logicalLive=" + logicalLive
            );
        }

        // The level constructor needs server internals not reachable through the API used here.
        // Storage is matched by exact field type first, then by assignable type; the executor is
        // matched as an exact Executor field and then as an exact ExecutorService field.
        RuntimeField<LevelStorageSource.LevelStorageAccess> storage = findExactRuntimeField(server, LevelStorageSource.LevelStorageAccess.class);
        if (storage == null) storage = findAssignableRuntimeField(server, LevelStorageSource.LevelStorageAccess.class);
        RuntimeField<Executor> executor = findExactRuntimeField(server, Executor.class);
        if (executor == null) {
            RuntimeField<ExecutorService> service = findExactRuntimeField(server, ExecutorService.class);
            if (service != null) {
                executor = new RuntimeField<>(service.fieldName(), service.value());
            }
        }
        RuntimeField<ChunkProgressListenerFactory> progressFactory = findExactRuntimeField(server, ChunkProgressListenerFactory.class);

        // All three fields are confirmed before anything is constructed, so a missing field leaves
        // server state untouched.
        if (storage == null) {
            throw new IllegalStateException("Exact/assignable LevelStorageAccess field not found");
        }
        if (executor == null) {
            throw new IllegalStateException("Exact Executor/ExecutorService field not found");
        }
        if (progressFactory == null) {
            throw new IllegalStateException("ChunkProgressListenerFactory field not found");
        }

        Registry<LevelStem> stemRegistry = server.m_206579_().m_175515_(Registries.f_256862_);
        LevelStem hostOverworldStem = stemRegistry.m_6246_(LevelStem.f_63971_);
        // The host overworld stem is required even when the imported stem decodes, because this
        // check runs first.
        if (hostOverworldStem == null) {
            throw new IllegalStateException("Host Overworld LevelStem not found");
        }
        ImportedWorldStemReader.Result stemResult = ImportedWorldStemReader.readOverworld(info.worldPath(), server.m_206579_());
        LevelStem selectedStem;
        boolean importedStem;
        // The stem decoded from the source world wins; strict validation turns a decode failure
        // into a mount failure instead of the host fallback.
        if (stemResult.success()) {
            selectedStem = stemResult.stem();
            importedStem = true;
        } else if (WdlConfigManager.isStrictValidation()) {
            throw new IllegalStateException(
                    "Could not decode source world generator for '" + id + "': "
                            + stemResult.error()
                            + ". strict_validation=true refuses to mount with the host generator because that can create incorrect new chunks."
            );
        } else {
            // Falls back to the host Overworld generator; newly generated chunks may not match the imported world.
            selectedStem = hostOverworldStem;
            importedStem = false;
            SolveZo.LOGGER.warn(
                    "WDL runtime source LevelStem decode failed for {} and strict_validation=false; falling back to host Overworld generator. New chunks may not match the imported world. reason={}",
                    id, stemResult.error()
            );
        }

        // Level data is derived from the host overworld data and the logical id, so the id is part
        // of the new level's data.
        ServerLevelData overworldLevelData = (ServerLevelData) server.m_129783_().m_6106_();
        WdlDerivedLevelData levelData = new WdlDerivedLevelData(server.m_129910_(), overworldLevelData, id);
        ImportedWorldMetadata metadata = ImportedWorldMetadataCache.get(info);
        // Uses the seed recorded in the imported world's metadata when present, else the host
        // overworld seed, then passes it through BiomeManager.m_47877_ for the biome seed.
        long sourceSeed = metadata.hasSeed() ? metadata.seed() : server.m_129783_().m_7328_();
        long biomeSeed = BiomeManager.m_47877_(sourceSeed);
        ChunkProgressListener progress = progressFactory.value().m_9620_(11);

        SolveZo.LOGGER.debug(
                "WDL runtime MOUNT BEFORE_CONSTRUCTOR id={} key={} storage={} executor={}({}) progressFactory={} liveLevels={} staged={}",
                id,
                key.m_135782_(),
                storage.fieldName(),
                executor.fieldName(),
                executor.value().getClass().getName(),
                progressFactory.fieldName(),
                server.forgeGetWorldMap().size(),
                stagedPath
        );

        SolveZo.LOGGER.info(
                "WDL runtime mount metadata id={} importedSeedFound={} sourceSeed={} importedStem={} generatorType={} generatorClass={}",
                id,
                metadata.hasSeed(),
                sourceSeed,
                importedStem,
                stemResult.generatorType(),
                selectedStem.f_63976_().getClass().getName()
        );

        ServerLevel level = new ServerLevel(
                server,
                executor.value(),
                storage.value(),
                levelData,
                key,
                selectedStem,
                progress,
                false,
                biomeSeed,
                Collections.emptyList(),
                false,
                null
        );
        SolveZo.LOGGER.debug(
                "WDL runtime MOUNT AFTER_CONSTRUCTOR id={} key={}", id, key.m_135782_()
        );

        // Registration order: server world map first with markWorldsDirty, then this class's maps,
        // so lookups through getLiveWorld already find the level when the Load event fires.
        server.forgeGetWorldMap().put(key, level);
        server.markWorldsDirty();
        PHYSICAL_LEVELS_BY_KEY.put(key, level);
        if (mount.publishCurrent()) {
            LOADED.put(id, level);
        }
        LAST_ACTIVE_MILLIS.put(id, System.currentTimeMillis());
        SolveZo.LOGGER.debug(
                "WDL runtime MOUNT AFTER_LEVELS_PUT id={} key={} liveLevels={} wdlLoaded={}",
                id, key.m_135782_(), server.forgeGetWorldMap().size(), LOADED.size()
        );
        SolveZo.LOGGER.debug(
                "WDL FORGE_LEVEL_LIFECYCLE LOAD BEFORE id={} key={} liveLevels={} wdlLoaded={}",
                id, key.m_135782_(), server.forgeGetWorldMap().size(), LOADED.size()
        );
        try {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
            SolveZo.LOGGER.debug(
                    "WDL FORGE_LEVEL_LIFECYCLE LOAD AFTER id={} key={} outcome=SUCCESS",
                    id, key.m_135782_()
            );
        } catch (RuntimeException externalFailure) {
            // A listener exception is tolerated only if the level is still registered everywhere
            // this mount put it; then it stays mounted and the error is logged. Otherwise the
            // exception propagates as a mount failure.
            boolean committed = server.m_129880_(key) == level
                    && PHYSICAL_LEVELS_BY_KEY.get(key) == level
                    && (!mount.publishCurrent() || LOADED.get(id) == level);
            if (!committed) {
                SolveZo.LOGGER.error(
                        "WDL FORGE_LEVEL_LIFECYCLE LOAD FAILED_NOT_COMMITTED id={} key={}",
                        id, key.m_135782_(), externalFailure
                );
                throw externalFailure;
            }
            SolveZo.LOGGER.error(
                    "WDL FORGE_LEVEL_LIFECYCLE LOAD AFTER id={} key={} outcome=COMMITTED_WITH_EXTERNAL_EXCEPTION",
                    id, key.m_135782_(), externalFailure
            );
        }
        logResidentCompatMountWarningOnce(id);
        return level;
    }

    /**
     * Queues a manual unload from a command. It returns false when the reset manager owns the id,
     * a VS removal is pending, nothing is live, resident compatibility protects the id, or an
     * unload is already queued.
     */
    public static boolean queueUnload(CommandSourceStack source, String id) {
        if (SHUTTING_DOWN) return false;
        MinecraftServer server = source == null ? null : source.m_81377_();
        if (server != null && RuntimeResetManager.ownsLifecycle(server, id)) {
            return false;
        }
        if (PENDING_VS_UNLOADS.containsKey(id) || PENDING_VS_STAGE_REMOVALS.containsKey(id)) return false;
        // Without a server only LOADED is consulted; with one, getLiveWorld also checks that the
        // level is the current physical key.
        ServerLevel level = server == null
                ? LOADED.get(id)
                : getLiveWorld(server, id).orElse(null);
        if (level == null) return false;
        if (isResidentRemovalProtected(server, id)) {
            logResidentCompatSuppression(id, "manual");
            return false;
        }
        if (!UNLOAD_QUEUED.add(id)) return false;
        UNLOAD_QUEUE.add(new UnloadRequest(id, source, "manual"));
        SolveZo.LOGGER.debug(
                "WDL runtime UNLOAD QUEUED id={} reason=manual pending={}", id, UNLOAD_QUEUE.size()
        );
        return true;
    }

    private static void queueAutoUnload(String id) {
        queueAutoUnload(id, "auto-idle");
    }

    /**
     * While resident compatibility is effective, automatic unloads of published ids are only
     * logged, never queued.
     */
    private static void queueAutoUnload(String id, String reason) {
        if (SHUTTING_DOWN) return;
        if (PENDING_VS_UNLOADS.containsKey(id) || PENDING_VS_STAGE_REMOVALS.containsKey(id)) return;
        if (LOADED.containsKey(id) && ResidentResetCompatibilityPolicy.isEffective()) {
            logResidentCompatSuppression(id, reason);
            return;
        }
        if (!UNLOAD_QUEUED.add(id)) return;
        UNLOAD_QUEUE.add(new UnloadRequest(id, null, reason));
        SolveZo.LOGGER.debug(
                "WDL runtime AUTO_UNLOAD QUEUED id={} reason={} pending={}",
                id, reason, UNLOAD_QUEUE.size()
        );
    }

    /**
     * Picks the published id with the smallest LAST_ACTIVE_MILLIS that has no players, forced
     * chunks, reset ownership or pin. A missing timestamp counts as 0, so such ids are chosen
     * first; while resident compatibility is effective every entry is skipped and null is
     * returned.
     */
    private static String findOldestEvictableDimension(String excludingId) {
        String best = null;
        long bestActive = Long.MAX_VALUE;
        for (Map.Entry<String, ServerLevel> entry : LOADED.entrySet()) {
            String id = entry.getKey();
            ServerLevel level = entry.getValue();
            if (id.equals(excludingId) || level == null) continue;
            if (!level.m_6907_().isEmpty()) continue;
            if (ForgeChunkManager.hasForcedChunks(level)) continue;
            if (ResidentResetCompatibilityPolicy.isEffective()) continue;
            if (RuntimeResetManager.ownsLifecycle(level.m_7654_(), id)) continue;
            if (RuntimeDimensionPins.isPinned(id)) continue;
            long active = LAST_ACTIVE_MILLIS.getOrDefault(id, 0L);
            if (active < bestActive) {
                bestActive = active;
                best = id;
            }
        }
        return best;
    }

    /**
     * Pins keep_loaded ids and requests mounts for the ones not loaded. Unforced calls run at most
     * every 100 game ticks: at overworld time 500 the next run is due at 600.
     */
    public static void reconcileKeepLoadedDimensions(MinecraftServer server, boolean force) {
        if (server == null || SHUTTING_DOWN) return;

        long nowTick = server.m_129783_().m_46467_();
        if (!force && nowTick < NEXT_KEEP_LOADED_RECONCILE_TICK) {
            return;
        }
        NEXT_KEEP_LOADED_RECONCILE_TICK = nowTick + KEEP_LOADED_RECONCILE_INTERVAL_TICKS;

        Set<String> desired = new HashSet<>();
        for (ImportedWorldInfo info : DimensionCatalog.snapshot().values()) {
            // Desired ids are enabled, keep_loaded, not suspended by the reset manager and READY.
            // A non-READY id stays out of the set and so is unpinned below; its warning repeats
            // each run only while it is not already pinned.
            if (info.definition().enabled()
                    && info.definition().runtime().keepLoaded()
                    && !RuntimeResetManager.suspendsKeepLoaded(info.definition().id())) {
                if (info.status() != ImportedWorldInfo.Status.READY) {
                    if (force || !KEEP_LOADED_PINNED.contains(info.definition().id())) {
                        SolveZo.LOGGER.warn(
                                "WDL KEEP_LOADED skipped id={} status={} detail={}",
                                info.definition().id(), info.status(), info.detail()
                        );
                    }
                } else {
                    desired.add(info.definition().id());
                }
            }
        }

        boolean changed = !KEEP_LOADED_PINNED.equals(desired);
        // The over-cap warning fires only on forced runs or when the pinned set changes, not on
        // every interval.
        if ((force || changed) && desired.size() > WdlConfigManager.getMaxLoadedDimensions()) {
            SolveZo.LOGGER.warn(
                    "WDL KEEP_LOADED configured={} exceeds max_loaded_dimensions={}. Increase the logical cap or disable keep_loaded on some current logical worlds.",
                    desired.size(),
                    WdlConfigManager.getMaxLoadedDimensions()
            );
        }

        // Iterates a snapshot so pins can be removed while looping.
        for (String id : List.copyOf(KEEP_LOADED_PINNED)) {
            if (desired.contains(id)) continue;
            KEEP_LOADED_PINNED.remove(id);
            RuntimeDimensionPins.unpin(id, KEEP_LOADED_PIN_TOKEN);
            SolveZo.LOGGER.info("WDL KEEP_LOADED RELEASE id={}", id);
        }

        for (String id : desired) {
            if (KEEP_LOADED_PINNED.add(id)) {
                RuntimeDimensionPins.pin(id, KEEP_LOADED_PIN_TOKEN);
                SolveZo.LOGGER.info("WDL KEEP_LOADED PIN id={}", id);
            }
            // Mounting is requested only when the id is not loaded, not staging and not already
            // queued, so repeated reconciles do not pile up staging work.
            if (!LOADED.containsKey(id)
                    && !isStaging(id)
                    && !getQueuedMountIds().contains(id)) {
                ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
                if (info != null && info.status() == ImportedWorldInfo.Status.READY) {
                    SolveZo.LOGGER.info("WDL KEEP_LOADED REQUEST_MOUNT id={}", id);
                    ensureLoaded(server, info);
                }
            }
        }
    }

    public static boolean isResidentRemovalProtected(MinecraftServer server, String id) {
        return ResidentResetCompatibilityPolicy.isRemovalProtected(server, id);
    }

    public static String getResidentCompatibilityReason() {
        return ResidentResetCompatibilityPolicy.reason().name();
    }

    private static String residentRemovalDetail() {
        return "Resident Reset Compatibility keeps live WDL Dimensions resident until a safe restart/GC boundary "
                + "(reason=" + ResidentResetCompatibilityPolicy.reason() + ")";
    }

    /**
     * Logs once per "id|reason" pair, such as "alpha|manual", until resetRuntimeState clears the
     * set.
     */
    private static void logResidentCompatSuppression(String id, String reason) {
        String key = id + "|" + reason;
        if (!RESIDENT_COMPAT_SUPPRESSION_LOGGED.add(key)) return;
        SolveZo.LOGGER.warn(
                "WDL RESIDENT_COMPAT SUPPRESS id={} reason={} effective={} policyReason={} autoTriggers={}",
                id,
                reason,
                ResidentResetCompatibilityPolicy.isEffective(),
                ResidentResetCompatibilityPolicy.reason(),
                ResidentResetCompatibilityPolicy.autoTriggers()
        );
    }

    /**
     * The unsynchronized read is a fast path; the second check inside the lock lets only one
     * thread write the warning.
     */
    private static void logResidentCompatMountWarningOnce(String id) {
        if (!ResidentResetCompatibilityPolicy.isEffective() || RESIDENT_COMPAT_MOUNT_WARNING_LOGGED) return;
        synchronized (ExternalDimensionLoader.class) {
            if (RESIDENT_COMPAT_MOUNT_WARNING_LOGGED) return;
            RESIDENT_COMPAT_MOUNT_WARNING_LOGGED = true;
            SolveZo.LOGGER.warn(
                    "WDL RESIDENT_COMPAT ACTIVE firstMountedId={} configured={} autoTriggers={} reason={} retiredLimit={}",
                    id,
                    ResidentResetCompatibilityPolicy.configuredForce(),
                    ResidentResetCompatibilityPolicy.autoTriggers(),
                    ResidentResetCompatibilityPolicy.reason(),
                    ResidentResetCompatibilityPolicy.retiredGenerationLimit()
            );
        }
    }

    /**
     * Stops new lifecycle work: sets the flag, bumps the staging epoch and drops both queues.
     * Levels held by pending VS tickets are closed here unless the server maps the same instance
     * again; LOADED and STAGED are kept for the final log line and emptied by resetRuntimeState.
     */
    public static synchronized void beginShutdown(MinecraftServer server) {
        if (SHUTTING_DOWN) {
            return;
        }
        SHUTTING_DOWN = true;
        STAGING_EPOCH++;
        int mountQueued = MOUNT_QUEUE.size();
        int unloadQueued = UNLOAD_QUEUE.size();
        MOUNT_QUEUE.clear();
        MOUNT_QUEUED.clear();
        UNLOAD_QUEUE.clear();
        UNLOAD_QUEUED.clear();
        int pendingVsUnloadCount = PENDING_VS_UNLOADS.size();
        for (PendingVsUnload pending : List.copyOf(PENDING_VS_UNLOADS.values())) {
            ServerLevel liveAgain = server == null ? null : server.m_129880_(pending.key);
            // If the server again holds this exact instance, the server's own shutdown is left to
            // close it.
            if (liveAgain == pending.level) {
                SolveZo.LOGGER.info(
                        "WDL SHUTDOWN VS_HEAD_HANDOFF CLOSE id={} terminal={} outcome=SKIPPED_VANILLA_OWNS",
                        pending.id,
                        pending.isTerminal()
                );
                continue;
            }
            try {
                pending.level.close();
                SolveZo.LOGGER.info(
                        "WDL SHUTDOWN VS_HEAD_HANDOFF CLOSE id={} terminal={} outcome=SUCCESS",
                        pending.id,
                        pending.isTerminal()
                );
            } catch (Throwable closeFailure) {
                SolveZo.LOGGER.error(
                        "WDL SHUTDOWN VS_HEAD_HANDOFF CLOSE id={} terminal={} outcome=FAILED",
                        pending.id,
                        pending.isTerminal(),
                        closeFailure
                );
            }
        }
        PENDING_VS_UNLOADS.clear();
        int pendingVsStageRemovalCount = PENDING_VS_STAGE_REMOVALS.size();
        for (PendingVsStageRemoval pending : List.copyOf(PENDING_VS_STAGE_REMOVALS.values())) {
            ServerLevel liveAgain = server == null ? null : server.m_129880_(pending.key);
            if (liveAgain == pending.level) {
                SolveZo.LOGGER.info(
                        "WDL SHUTDOWN VS_STAGE_REMOVE CLOSE dimension={} terminal={} outcome=SKIPPED_VANILLA_OWNS",
                        pending.id,
                        pending.isTerminal()
                );
                continue;
            }
            // A stage-removal level already closed in teardown is not closed a second time.
            if (pending.levelClosed) continue;
            try {
                pending.level.close();
                pending.levelClosed = true;
                SolveZo.LOGGER.info(
                        "WDL SHUTDOWN VS_STAGE_REMOVE CLOSE dimension={} terminal={} outcome=SUCCESS",
                        pending.id,
                        pending.isTerminal()
                );
            } catch (Throwable closeFailure) {
                SolveZo.LOGGER.error(
                        "WDL SHUTDOWN VS_STAGE_REMOVE CLOSE dimension={} terminal={} outcome=FAILED",
                        pending.id,
                        pending.isTerminal(),
                        closeFailure
                );
            }
        }
        PENDING_VS_STAGE_REMOVALS.clear();

        SolveZo.LOGGER.info(
                "WDL SHUTDOWN BEGIN loaded={} staging={} staged={} canceledMountQueue={} canceledUnloadQueue={} pendingVsUnload={} pendingVsStageRemoval={} vsCleanup={} pinnedDimensions={} pinTokens={}",
                LOADED.size(),
                STAGING.size(),
                STAGED.size(),
                mountQueued,
                unloadQueued,
                pendingVsUnloadCount,
                pendingVsStageRemovalCount,
                VS_CLEANUPS.size(),
                RuntimeDimensionPins.getPinnedDimensionCount(),
                RuntimeDimensionPins.getPinTokenCount()
        );
    }

    public static boolean isShuttingDown() {
        return SHUTTING_DOWN;
    }

    public static boolean isKeepLoadedConfigured(String id) {
        return DimensionCatalog.get(id)
                .map(info -> info.definition().enabled() && info.definition().runtime().keepLoaded())
                .orElse(false);
    }

    /**
     * Per-tick activity pass over published levels. Players, pins and forced chunks refresh the
     * timestamp; otherwise a level idle for at least unload_delay_seconds is queued for unload:
     * with 300 seconds, an id last active 300000 ms ago qualifies.
     */
    public static void updateLoadedDimensionActivityAndQueueAutoUnload(MinecraftServer server) {
        if (SHUTTING_DOWN) return;
        long now = System.currentTimeMillis();
        long delayMillis = WdlConfigManager.getUnloadDelaySeconds() * 1000L;
        for (Map.Entry<String, ServerLevel> entry : LOADED.entrySet()) {
            String id = entry.getKey();
            ServerLevel level = entry.getValue();
            if (level == null) continue;
            if (!level.m_6907_().isEmpty()) {
                LAST_ACTIVE_MILLIS.put(id, now);
                continue;
            }
            // The idle clock starts the first time an empty level is seen, and this happens before
            // the reset-ownership and auto-unload checks.
            long lastActive = LAST_ACTIVE_MILLIS.computeIfAbsent(id, ignored -> now);
            // Reset-owned ids are neither refreshed nor queued, so their idle time keeps growing.
            if (RuntimeResetManager.ownsLifecycle(server, id)) {
                continue;
            }
            if (!WdlConfigManager.isAutoUnloadEnabled()) {
                continue;
            }
            if (RuntimeDimensionPins.isPinned(id)) {
                LAST_ACTIVE_MILLIS.put(id, now);
                continue;
            }
            if (ForgeChunkManager.hasForcedChunks(level)) {
                LAST_ACTIVE_MILLIS.put(id, now);
                continue;
            }
            if (now - lastActive >= delayMillis) {
                queueAutoUnload(id);
            }
        }
    }

    /**
     * Executes one unload at tick start. Gating failures throw so the dispatcher reports them;
     * VS-backed levels go either to the stage-correct path or to a detach-now close-later handoff,
     * and all other levels are removed and closed at once.
     */
    private static void unloadAtSafeTickStart(MinecraftServer server, UnloadRequest request) throws Exception {
        String id = request.id();
        boolean resetOwned = "reset".equals(request.reason());
        // A VS removal already pending for the id owns teardown, so this request is dropped with
        // only a debug line.
        PendingVsStageRemoval alreadyStagePending = PENDING_VS_STAGE_REMOVALS.get(id);
        if (alreadyStagePending != null) {
            SolveZo.LOGGER.debug(
                    "WDL VS_STAGE_REMOVE DUPLICATE_SUPPRESSED dimension={} reason={} terminal={} removeCommitted={}",
                    id,
                    request.reason(),
                    alreadyStagePending.isTerminal(),
                    alreadyStagePending.removeCommitted
            );
            return;
        }
        PendingVsUnload alreadyPending = PENDING_VS_UNLOADS.get(id);
        if (alreadyPending != null) {
            SolveZo.LOGGER.debug(
                    "WDL runtime VS_HEAD_HANDOFF DUPLICATE_SUPPRESSED id={} reason={} terminal={}",
                    id,
                    request.reason(),
                    alreadyPending.isTerminal()
            );
            return;
        }
        ServerLevel level = getLiveWorld(server, id).orElse(null);
        ResourceKey<Level> key = level == null
                ? currentPhysicalKey(server, id)
                : level.m_46472_();
        // Nothing live counts as done: tracking is cleared and a reset request is acknowledged.
        if (level == null) {
            LOADED.remove(id);
            LAST_ACTIVE_MILLIS.remove(id);
            if (resetOwned) {
                RESET_UNLOAD_DEFER_REASON.remove(id);
                RESET_UNLOAD_BLOCK_REASON.remove(id);
                RESET_UNLOAD_ACK.add(id);
            }
            if (request.source() != null) {
                request.source().m_288197_(() -> Component.m_237110_(
                        "message.solvezo.runtime.already_unloaded", id), false);
            }
            return;
        }

        // The stage-correct path is used only for reset unloads, with resident compatibility off
        // and the compat reporting support for this id.
        boolean stageCorrectReset = resetOwned
                && !ResidentResetCompatibilityPolicy.isEffective()
                && ValkyrienSkiesCompat.supportsStageCorrectResetRemoval(id);

        // Because stage-correct needs the policy off, every unload while resident compatibility is
        // effective ends here. It returns without throwing and without setting a reset ack.
        if (ResidentResetCompatibilityPolicy.isEffective() && !stageCorrectReset) {
            String detail = residentRemovalDetail();
            logResidentCompatSuppression(id, "dispatch:" + request.reason());
            if (resetOwned) {
                RESET_UNLOAD_DEFER_REASON.remove(id);
                RESET_UNLOAD_BLOCK_REASON.remove(id);
            }
            if (request.source() != null) {
                request.source().m_81352_(Component.m_237110_(
                        "message.solvezo.runtime.unload_failed", id, detail));
            }
            return;
        }
        // Blocking conditions refresh the activity time so auto-unload does not pick the same id
        // again on the next pass.
        if (!level.m_6907_().isEmpty()) {
            LAST_ACTIVE_MILLIS.put(id, System.currentTimeMillis());
            throw new IllegalStateException("Cannot unload while "
                    + level.m_6907_().size()
                    + " player(s) are inside the dimension");
        }

        // Reset unloads ignore the keep_loaded pin: with pins {config:keep_loaded} a reset
        // proceeds while a manual unload fails.
        if (resetOwned
                ? RuntimeDimensionPins.hasPinsOtherThan(id, KEEP_LOADED_PIN_TOKEN)
                : RuntimeDimensionPins.isPinned(id)) {
            LAST_ACTIVE_MILLIS.put(id, System.currentTimeMillis());
            throw new IllegalStateException("Cannot unload while a runtime operation pins this dimension: "
                    + RuntimeDimensionPins.tokens(id));
        }
        if (ForgeChunkManager.hasForcedChunks(level)) {
            LAST_ACTIVE_MILLIS.put(id, System.currentTimeMillis());
            throw new IllegalStateException("Cannot unload while vanilla/Forge persistent forced chunks are present");
        }

        SolveZo.LOGGER.debug(
                "WDL runtime UNLOAD BEFORE_SAVE id={} key={} liveLevels={} staged={}",
                id, key.m_135782_(), server.forgeGetWorldMap().size(), STAGED.get(key.m_135782_().toString())
        );
        // m_8643_ runs between the BEFORE_SAVE and AFTER_SAVE logs, before any branch, so the
        // stage-correct path also starts after it.
        level.m_8643_(null, true, false);
        SolveZo.LOGGER.debug("WDL runtime UNLOAD AFTER_SAVE id={} key={}", id, key.m_135782_());

        if (stageCorrectReset) {
            beginStageCorrectResetRemoval(server, request, level, key);
            return;
        }

        ValkyrienSkiesCompat.UnloadPrepareResult vsPrepare =
                ValkyrienSkiesCompat.prepareUnloadLease(server, level);
        SolveZo.LOGGER.info(
                "WDL runtime VS_UNLOAD_BARRIER PREPARE id={} state={} detail={}",
                id,
                vsPrepare.state(),
                vsPrepare.detail()
        );
        // A physics wait is retryable and is reported as deferred; a block is reported as an
        // error.
        if (vsPrepare.waitsForPhysics()) {
            LAST_ACTIVE_MILLIS.put(id, System.currentTimeMillis());
            String reason = "vs_unload_barrier_wait:" + vsPrepare.detail();
            if (resetOwned) RESET_UNLOAD_DEFER_REASON.put(id, reason);
            throw new DeferredUnloadException(reason);
        }
        if (vsPrepare.blocksUnload()) {
            LAST_ACTIVE_MILLIS.put(id, System.currentTimeMillis());
            String reason = "vs_unload_barrier_blocked:" + vsPrepare.detail();
            if (resetOwned) RESET_UNLOAD_BLOCK_REASON.put(id, reason);
            SolveZo.LOGGER.error(
                    "WDL runtime VS_UNLOAD_BARRIER BLOCKED id={} detail={}",
                    id,
                    vsPrepare.detail()
            );
            throw new IllegalStateException(reason);
        }

        String preparedVsDimensionId = null;
        Long preparedOldGroundBodyId = null;
        ValkyrienSkiesCompat.UnloadLease preparedLease = vsPrepare.lease();
        if (preparedLease != null) {
            // The lease is closed as soon as its ids are copied; only the dimension id and old
            // ground body id carry forward.
            try (ValkyrienSkiesCompat.UnloadLease lease = preparedLease) {
                preparedVsDimensionId = preparedLease.dimensionId();
                preparedOldGroundBodyId = preparedLease.oldGroundBodyId();
            }
        }

        DistantHorizonsCompat.PrepareResult dhPrepare = DistantHorizonsCompat.prepare(level, id);
        SolveZo.LOGGER.info(
                "WDL DH_COMPAT PREPARE dimension={} version={} state={} detail={}",
                id,
                dhPrepare.version(),
                dhPrepare.state(),
                dhPrepare.detail()
        );
        if (dhPrepare.state() == DistantHorizonsCompat.State.PASSTHROUGH_VERSION) {
            SolveZo.LOGGER.info(
                    "WDL DH_COMPAT PASSTHROUGH dimension={} version={} reason=unverified_version",
                    id,
                    dhPrepare.version()
            );
        }
        // A migration in progress defers the unload with a retry message rather than failing it.
        if (dhPrepare.waitsForMigration()) {
            LAST_ACTIVE_MILLIS.put(id, System.currentTimeMillis());
            if (resetOwned) RESET_UNLOAD_DEFER_REASON.put(id, "dh_v1_migration_active");
            SolveZo.LOGGER.info(
                    "WDL DH_COMPAT WAIT dimension={} reason=dh_v1_migration_active",
                    id
            );
            throw new DeferredUnloadException(
                    "Distant Horizons legacy-data migration is active for '" + id + "'; retry after migration finishes"
            );
        }
        if (dhPrepare.blocksUnload()) {
            LAST_ACTIVE_MILLIS.put(id, System.currentTimeMillis());
            String reason = "dh_compat_" + dhPrepare.state().name().toLowerCase()
                    + ":" + dhPrepare.detail();
            if (resetOwned) RESET_UNLOAD_BLOCK_REASON.put(id, reason);
            SolveZo.LOGGER.error("WDL DH_COMPAT BLOCKED dimension={} reason={}", id, reason);
            throw new IllegalStateException(reason);
        }

        SolveZo.LOGGER.debug(
                "WDL FORGE_LEVEL_LIFECYCLE UNLOAD BEFORE id={} key={} liveLevels={} wdlLoaded={}",
                id, key.m_135782_(), server.forgeGetWorldMap().size(), LOADED.size()
        );
        // The Unload event is posted before the DH lease is released. If a listener throws, the
        // unload is aborted with the level still registered.
        try {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            SolveZo.LOGGER.debug(
                    "WDL FORGE_LEVEL_LIFECYCLE UNLOAD AFTER id={} key={} outcome=SUCCESS",
                    id, key.m_135782_()
            );
        } catch (RuntimeException externalFailure) {
            LAST_ACTIVE_MILLIS.put(id, System.currentTimeMillis());
            SolveZo.LOGGER.error(
                    "WDL FORGE_LEVEL_LIFECYCLE UNLOAD AFTER id={} key={} outcome=ABORTED_EXTERNAL_EXCEPTION",
                    id, key.m_135782_(), externalFailure
            );
            throw externalFailure;
        }
        if (dhPrepare.lease() != null) {
            // Release must report both released and jdbcClosed; otherwise the unload fails with
            // the level still registered even though Unload was already posted.
            DistantHorizonsCompat.ReleaseResult dhRelease = DistantHorizonsCompat.release(dhPrepare.lease());
            if (!dhRelease.released() || !dhRelease.jdbcClosed()) {
                LAST_ACTIVE_MILLIS.put(id, System.currentTimeMillis());
                String reason = dhRelease.detail();
                if (resetOwned) RESET_UNLOAD_BLOCK_REASON.put(id, reason);
                SolveZo.LOGGER.error(
                        "WDL DH_COMPAT BLOCKED dimension={} reason={} dhIsConnectedValue={} jdbcClosed={}",
                        id,
                        reason,
                        dhRelease.dhIsConnectedValue(),
                        dhRelease.jdbcClosed()
                );
                throw new IllegalStateException(reason);
            }
        }

        // VS-backed path: the level leaves every map now, and processPendingVsUnloadContinuation
        // closes it on later ticks. The handoff deadline is LIFECYCLE_TICK + 10.
        if (preparedVsDimensionId != null && preparedOldGroundBodyId != null) {
            PendingVsUnload pending = new PendingVsUnload(
                    id,
                    key,
                    level,
                    preparedVsDimensionId,
                    preparedOldGroundBodyId,
                    request.source(),
                    request.reason(),
                    resetOwned,
                    LIFECYCLE_TICK,
                    LIFECYCLE_TICK + 10L
            );
            if (PENDING_VS_UNLOADS.putIfAbsent(id, pending) != null) {
                String reason = "vs_head_duplicate_pending";
                if (resetOwned) RESET_UNLOAD_BLOCK_REASON.put(id, reason);
                throw new IllegalStateException(reason);
            }

            SolveZo.LOGGER.info(
                    "WDL runtime VS_HEAD_HANDOFF DETACH_START id={} vsDimensionId={} oldGroundBodyId={} createdTick={} deadlineTick={}",
                    id,
                    preparedVsDimensionId,
                    preparedOldGroundBodyId,
                    pending.createdTick,
                    pending.deadlineTick
            );
            // Removal by key and instance fails if another level took the key; the pending ticket
            // is withdrawn so nothing stays blocked.
            boolean removedMinecraft = server.forgeGetWorldMap().remove(key, level);
            if (!removedMinecraft) {
                PENDING_VS_UNLOADS.remove(id, pending);
                String reason = "vs_head_minecraft_detach_identity_mismatch";
                if (resetOwned) RESET_UNLOAD_BLOCK_REASON.put(id, reason);
                throw new IllegalStateException(reason);
            }
            server.markWorldsDirty();
            boolean removedWdl = LOADED.remove(id, level);
            PHYSICAL_LEVELS_BY_KEY.remove(key, level);
            // The server map no longer holds the level, so the ticket is kept as terminal, which
            // blocks mounts and unloads for the id until reset.
            if (!removedWdl) {
                terminalBlockPending(pending, "vs_head_wdl_detach_identity_mismatch", null);
                return;
            }
            LAST_ACTIVE_MILLIS.remove(id);
            SolveZo.LOGGER.info(
                    "WDL runtime VS_HEAD_HANDOFF DETACHED id={} vsDimensionId={} oldGroundBodyId={} liveLevels={} wdlLoaded={} nextVsHeadEligibleTick={}",
                    id,
                    preparedVsDimensionId,
                    preparedOldGroundBodyId,
                    server.forgeGetWorldMap().size(),
                    LOADED.size(),
                    LIFECYCLE_TICK + 1L
            );
            return;
        }

        // Non-VS path: detach, clear every tracking entry including retired and orphan marks, then
        // close within this tick.
        server.forgeGetWorldMap().remove(key, level);
        server.markWorldsDirty();
        LOADED.remove(id, level);
        PHYSICAL_LEVELS_BY_KEY.remove(key, level);
        RETIRED_PHYSICAL_KEYS.remove(key);
        LIVE_ORPHAN_PHYSICAL_KEYS.remove(key);
        LAST_ACTIVE_MILLIS.remove(id);
        level.close();
        SolveZo.LOGGER.debug(
                "WDL runtime UNLOAD AFTER_CLOSE id={} key={} vsPresent=false", id, key.m_135782_()
        );
        if (resetOwned) {
            RESET_UNLOAD_DEFER_REASON.remove(id);
            RESET_UNLOAD_BLOCK_REASON.remove(id);
            RESET_UNLOAD_ACK.add(id);
        }
        if (request.source() != null) {
            request.source().m_288197_(() ->
                    Component.m_237110_("message.solvezo.runtime.unload_success", id), false);
        }
    }

    /**
     * Starts the stage-correct removal for a reset. A failure before the VS core remove commits
     * disables the path for this id and records a retryable defer reason; once the remove has
     * committed, any later problem becomes terminal. Successful commits arm a ticket with
     * commitTick = now, minimumFinalizeTick = now + 1 and deadlineTick = now + 80.
     */
    private static void beginStageCorrectResetRemoval(
            MinecraftServer server,
            UnloadRequest request,
            ServerLevel level,
            ResourceKey<Level> key
    ) {
        String id = request.id();
        ValkyrienSkiesCompat.StageRemovalPrepareResult prepare =
                ValkyrienSkiesCompat.prepareStageCorrectRemoval(server, level, id, LIFECYCLE_TICK);
        if (!prepare.ready() || prepare.prepared() == null) {
            String detail = prepare.detail() == null ? "unknown preflight failure" : prepare.detail();
            ValkyrienSkiesCompat.disableStageCorrectResetRemoval(id, detail);
            String reason = "vs_stage_remove_precommit_fallback:" + detail;
            RESET_UNLOAD_BLOCK_REASON.remove(id);
            RESET_UNLOAD_DEFER_REASON.put(id, reason);
            LAST_ACTIVE_MILLIS.put(id, System.currentTimeMillis());
            SolveZo.LOGGER.warn(
                    "WDL VS_STAGE_REMOVE BLOCKED dimension={} physical={} lifecycleTick={} attempt=0 removeCommitted=false phase=PRECOMMIT fallback=ROUND40 detail={}",
                    id,
                    key.m_135782_(),
                    LIFECYCLE_TICK,
                    detail
            );
            return;
        }

        ValkyrienSkiesCompat.StageRemovalPrepared prepared = prepare.prepared();
        ValkyrienSkiesCompat.StageRemovalCommitResult committed;
        try {
            committed = ValkyrienSkiesCompat.commitStageCorrectRemove(prepared);
        } catch (Throwable failure) {
            String detail = rootMessage(failure);
            // The core remove has not committed, so releasing the prepared state and falling back
            // is still possible.
            if (!prepared.removeCommitted()) {
                prepared.close();
                ValkyrienSkiesCompat.disableStageCorrectResetRemoval(id, detail);
                String reason = "vs_stage_remove_precommit_fallback:" + detail;
                RESET_UNLOAD_BLOCK_REASON.remove(id);
                RESET_UNLOAD_DEFER_REASON.put(id, reason);
                LAST_ACTIVE_MILLIS.put(id, System.currentTimeMillis());
                SolveZo.LOGGER.warn(
                        "WDL VS_STAGE_REMOVE BLOCKED dimension={} physical={} lifecycleTick={} attempt=0 removeCommitted=false phase=COMMIT_BEFORE fallback=ROUND40 detail={}",
                        id,
                        key.m_135782_(),
                        LIFECYCLE_TICK,
                        detail
                );
                return;
            }
            // The VS core remove already committed, so no fallback is possible: the removal
            // stays terminal without a DH prepare or a Forge unload.
            PendingVsStageRemoval terminal = PendingVsStageRemoval.committed(
                    id,
                    key,
                    level,
                    prepared.dimensionId(),
                    prepared.oldGroundBodyId(),
                    request.source(),
                    request.reason(),
                    true,
                    LIFECYCLE_TICK,
                    LIFECYCLE_TICK + 1L,
                    LIFECYCLE_TICK + 80L
            );
            PENDING_VS_STAGE_REMOVALS.put(id, terminal);
            detachStageCommittedOldLevel(server, terminal);
            prepared.close();
            terminalBlockStageRemoval(terminal, "vs_stage_remove_commit_after_core_failed:" + detail, failure);
            return;
        }
        // The commit reported only partial success; the ticket is stored as terminal after
        // detaching the old level.
        if (!committed.removeCommitted()
                || !committed.removedFromLoadedLevels()
                || !committed.removedFromDimensionMap()) {
            PendingVsStageRemoval terminal = PendingVsStageRemoval.committed(
                    id,
                    key,
                    level,
                    committed.dimensionId(),
                    committed.oldGroundBodyId(),
                    request.source(),
                    request.reason(),
                    true,
                    LIFECYCLE_TICK,
                    LIFECYCLE_TICK + 1L,
                    LIFECYCLE_TICK + 80L
            );
            PENDING_VS_STAGE_REMOVALS.put(id, terminal);
            detachStageCommittedOldLevel(server, terminal);
            prepared.close();
            terminalBlockStageRemoval(terminal, "vs_stage_remove_tracking_sync_incomplete", null);
            return;
        }

        PendingVsStageRemoval pending = PendingVsStageRemoval.committed(
                id,
                key,
                level,
                committed.dimensionId(),
                committed.oldGroundBodyId(),
                request.source(),
                request.reason(),
                true,
                LIFECYCLE_TICK,
                LIFECYCLE_TICK + 1L,
                LIFECYCLE_TICK + 80L
        );
        // The ticket built here is not stored; it is still detached and blocked, and the block
        // reason is latched for the id.
        PendingVsStageRemoval raced = PENDING_VS_STAGE_REMOVALS.putIfAbsent(id, pending);
        if (raced != null) {
            prepared.close();
            detachStageCommittedOldLevel(server, pending);
            terminalBlockStageRemoval(pending, "vs_stage_remove_duplicate_pending_after_commit", null);
            return;
        }
        // Another level holds the key or id in some map, so the old one cannot be detached
        // cleanly.
        if (!detachStageCommittedOldLevel(server, pending)) {
            prepared.close();
            terminalBlockStageRemoval(pending, "vs_stage_remove_detach_identity_mismatch", null);
            return;
        }
        // The prepared state is closed on every path after a commit attempt.
        prepared.close();
        SolveZo.LOGGER.info(
                "WDL VS_NATURAL_ACK ARMED dimension={} physical={} vsDimensionId={} oldGroundBodyId={} lifecycleTick={} minimumInspectionTick={} deadlineTick={} attempt=0 removeCommitted=true manualCoreCleanup=false",
                id,
                key.m_135782_(),
                pending.vsDimensionId,
                pending.oldGroundBodyId,
                LIFECYCLE_TICK,
                pending.minimumFinalizeTick,
                pending.deadlineTick
        );
    }

    /**
     * Detaches the old level from the server map, LOADED and PHYSICAL_LEVELS_BY_KEY, but only
     * where the entry is this exact instance. Absent entries count as already detached; any other
     * instance yields false and leaves that entry alone.
     */
    private static boolean detachStageCommittedOldLevel(
            MinecraftServer server,
            PendingVsStageRemoval pending
    ) {
        if (server == null || pending == null) return false;
        ServerLevel mapped = server.m_129880_(pending.key);
        if (mapped != null && mapped != pending.level) {
            return false;
        }
        // A failed remove is accepted only if the key is empty by the time it is read again.
        boolean removedMinecraft = mapped == null
                || server.forgeGetWorldMap().remove(pending.key, pending.level);
        if (!removedMinecraft) {
            if (server.m_129880_(pending.key) != null) return false;
        }
        if (mapped == pending.level) server.markWorldsDirty();

        ServerLevel logical = LOADED.get(pending.id);
        if (logical != null && logical != pending.level) return false;
        if (logical == pending.level && !LOADED.remove(pending.id, pending.level)) {
            return false;
        }
        ServerLevel physical = PHYSICAL_LEVELS_BY_KEY.get(pending.key);
        if (physical != null && physical != pending.level) return false;
        if (physical == pending.level) {
            PHYSICAL_LEVELS_BY_KEY.remove(pending.key, pending.level);
        }
        RETIRED_PHYSICAL_KEYS.remove(pending.key);
        LIVE_ORPHAN_PHYSICAL_KEYS.remove(pending.key);
        LAST_ACTIVE_MILLIS.remove(pending.id);
        pending.minecraftDetached = true;
        pending.wdlDetached = true;
        SolveZo.LOGGER.info(
                "WDL VS_STAGE_REMOVE MC_DETACHED dimension={} physical={} vsDimensionId={} oldGroundBodyId={} lifecycleTick={} liveLevels={} wdlLoaded={} removeCommitted=true",
                pending.id,
                pending.key.m_135782_(),
                pending.vsDimensionId,
                pending.oldGroundBodyId,
                LIFECYCLE_TICK,
                server.forgeGetWorldMap().size(),
                LOADED.size()
        );
        return true;
    }

    /**
     * Advances one non-terminal stage removal per call, taking the lowest id first. It returns
     * true whenever a ticket exists, even if it only waited, so the tick's single lifecycle slot
     * is used up.
     */
    private static boolean processPendingVsStageRemovalContinuation(MinecraftServer server) {
        PendingVsStageRemoval pending = PENDING_VS_STAGE_REMOVALS.values().stream()
                .filter(ticket -> !ticket.isTerminal())
                .sorted((left, right) -> left.id.compareTo(right.id))
                .findFirst()
                .orElse(null);
        if (pending == null) return false;

        pending.attempts++;
        // With commitTick 100 and lifecycle tick 101, one full tick has elapsed; the max keeps the
        // value from going negative.
        long fullTicksElapsed = Math.max(0L, LIFECYCLE_TICK - pending.commitTick);

        // No inspection before one full tick after the commit.
        if (LIFECYCLE_TICK < pending.minimumFinalizeTick) {
            SolveZo.LOGGER.info(
                    "WDL VS_NATURAL_ACK FULL_TICK_WAIT dimension={} physical={} vsDimensionId={} oldGroundBodyId={} lifecycleTick={} fullTicksElapsed={} attempt={} deadlineTick={}",
                    pending.id,
                    pending.key.m_135782_(),
                    pending.vsDimensionId,
                    pending.oldGroundBodyId,
                    LIFECYCLE_TICK,
                    fullTicksElapsed,
                    pending.attempts,
                    pending.deadlineTick
            );
            return true;
        }

        // Any level reappearing under the key or id before teardown blocks the removal as
        // terminal.
        ServerLevel replacement = server.m_129880_(pending.key);
        if (replacement != null) {
            terminalBlockStageRemoval(
                    pending,
                    replacement == pending.level
                            ? "vs_natural_ack_old_level_reattached_restart_required"
                            : "vs_natural_ack_same_key_replaced_restart_required",
                    null
            );
            return true;
        }
        ServerLevel logicalReplacement = LOADED.get(pending.id);
        if (logicalReplacement != null) {
            terminalBlockStageRemoval(
                    pending,
                    logicalReplacement == pending.level
                            ? "vs_natural_ack_old_wdl_level_reattached_restart_required"
                            : "vs_natural_ack_logical_level_replaced_restart_required",
                    null
            );
            return true;
        }

        ValkyrienSkiesCompat.PhysicsHealth physicsHealth =
                ValkyrienSkiesCompat.inspectPhysicsHealth(server);
        // Physics reported dead is terminal and also marks the VS compat as degraded.
        if (physicsHealth.resolved() && !physicsHealth.alive()) {
            ValkyrienSkiesCompat.markPhysicsCompatibilityDegraded(
                    "Round 43 pending Physics death dimension=" + pending.id
                            + " tick=" + LIFECYCLE_TICK
                            + " detail=" + physicsHealth.detail()
            );
            terminalBlockStageRemoval(
                    pending,
                    "vs_natural_ack_physics_dead_restart_required:" + physicsHealth.detail(),
                    null
            );
            return true;
        }

        // Inspections happen only at scheduled elapsed ticks, or on the first tick after a
        // candidate was recorded; other ticks just return.
        boolean stableFollowupDue = pending.naturalAckCandidateTick >= 0L
                && LIFECYCLE_TICK > pending.naturalAckCandidateTick;
        boolean scheduledInspection = shouldInspectNaturalAck(fullTicksElapsed);
        if (!stableFollowupDue && !scheduledInspection) {
            return true;
        }

        ValkyrienSkiesCompat.NaturalRemovalSnapshot snapshot =
                ValkyrienSkiesCompat.inspectNaturalRemovalAcknowledgement(
                        server,
                        pending.vsDimensionId,
                        pending.oldGroundBodyId
                );
        pending.naturalAckInspections++;
        pending.lastNaturalAckInspectionTick = LIFECYCLE_TICK;
        SolveZo.LOGGER.info(
                "WDL VS_NATURAL_ACK SNAPSHOT dimension={} physical={} vsDimensionId={} oldGroundBodyId={} lifecycleTick={} elapsed={} inspection={} state={} reliable={} physicsAlive={} physicsRunning={} physicsThreadState={} gameGround={} gameGroundBody={} oldBodyPresent={} physicsGround={} physicsGroundBody={} exactTargetHits={} inventoryErrors={} detail={}",
                pending.id,
                pending.key.m_135782_(),
                pending.vsDimensionId,
                pending.oldGroundBodyId,
                LIFECYCLE_TICK,
                fullTicksElapsed,
                pending.naturalAckInspections,
                snapshot.state(),
                snapshot.reliable(),
                snapshot.physicsAlive(),
                snapshot.physicsRunning(),
                snapshot.physicsThreadState(),
                snapshot.gameGroundState(),
                snapshot.gameGroundBodyId(),
                snapshot.oldBodyPresent(),
                snapshot.physicsGroundState(),
                snapshot.physicsGroundBodyId(),
                snapshot.exactTargetReferenceHits(),
                snapshot.inventoryErrors(),
                snapshot.detail()
        );
        SolveZo.LOGGER.debug(
                "WDL VS_NATURAL_ACK FORENSICS dimension={} lifecycleTick={} inventorySignature={} targetReferenceHits={}",
                pending.id,
                LIFECYCLE_TICK,
                snapshot.inventorySignature(),
                snapshot.targetReferenceHits()
        );

        // Dead physics found by the snapshot is terminal as well.
        if (snapshot.state() == ValkyrienSkiesCompat.NaturalSnapshotState.PHYSICS_DEAD
                || !snapshot.physicsAlive()) {
            ValkyrienSkiesCompat.markPhysicsCompatibilityDegraded(
                    "Round 43 diagnostic Physics death dimension=" + pending.id
                            + " tick=" + LIFECYCLE_TICK
                            + " detail=" + snapshot.detail()
            );
            terminalBlockStageRemoval(
                    pending,
                    "vs_natural_ack_physics_dead_restart_required:" + snapshot.detail(),
                    null
            );
            return true;
        }
        // Either ground reference changing identity is terminal.
        if ("DIFFERENT".equals(snapshot.gameGroundState())
                || "DIFFERENT".equals(snapshot.physicsGroundState())) {
            terminalBlockStageRemoval(
                    pending,
                    "vs_natural_ack_ground_identity_changed_restart_required:game="
                            + snapshot.gameGroundState() + ":physics=" + snapshot.physicsGroundState(),
                    null
            );
            return true;
        }

        // Acknowledgement needs two clear snapshots on different ticks. A clear result at elapsed
        // 4 (tick 104) records a candidate, the next tick's follow-up inspects again and finalizes
        // if still clear; a first clear result at elapsed 80 or later is terminal instead.
        if (snapshot.clearForAcknowledgement()) {
            if (pending.naturalAckCandidateTick < 0L) {
                if (fullTicksElapsed >= 80L || LIFECYCLE_TICK >= pending.deadlineTick) {
                    terminalBlockStageRemoval(
                            pending,
                            "vs_natural_ack_deadline_reached_before_stable_confirmation_restart_required",
                            null
                    );
                    return true;
                }
                pending.naturalAckCandidateTick = LIFECYCLE_TICK;
                SolveZo.LOGGER.info(
                        "WDL VS_NATURAL_ACK CANDIDATE dimension={} physical={} lifecycleTick={} elapsed={} inspection={} nextStableEarliestTick={}",
                        pending.id,
                        pending.key.m_135782_(),
                        LIFECYCLE_TICK,
                        fullTicksElapsed,
                        pending.naturalAckInspections,
                        LIFECYCLE_TICK + 1L
                );
                return true;
            }
            if (LIFECYCLE_TICK > pending.naturalAckCandidateTick) {
                SolveZo.LOGGER.info(
                        "WDL VS_NATURAL_ACK STABLE dimension={} physical={} lifecycleTick={} candidateTick={} elapsed={} inspections={} manualCoreCleanup=false",
                        pending.id,
                        pending.key.m_135782_(),
                        LIFECYCLE_TICK,
                        pending.naturalAckCandidateTick,
                        fullTicksElapsed,
                        pending.naturalAckInspections
                );
                finalizePendingVsStageRemoval(server, pending, fullTicksElapsed);
                return true;
            }
        } else if (pending.naturalAckCandidateTick >= 0L) {
            SolveZo.LOGGER.warn(
                    "WDL VS_NATURAL_ACK CANDIDATE_RETRACTED dimension={} physical={} candidateTick={} lifecycleTick={} state={} detail={}",
                    pending.id,
                    pending.key.m_135782_(),
                    pending.naturalAckCandidateTick,
                    LIFECYCLE_TICK,
                    snapshot.state(),
                    snapshot.detail()
            );
            pending.naturalAckCandidateTick = -1L;
        }

        // The ticket's deadline is commitTick + 80, so both conditions are met together at elapsed
        // 80, the last scheduled inspection.
        if (fullTicksElapsed >= 80L || LIFECYCLE_TICK >= pending.deadlineTick) {
            terminalBlockStageRemoval(
                    pending,
                    "vs_natural_ack_timeout_restart_required:elapsed=" + fullTicksElapsed
                            + ":gameGround=" + snapshot.gameGroundState()
                            + ":oldBody=" + snapshot.oldBodyPresent()
                            + ":physicsGround=" + snapshot.physicsGroundState()
                            + ":targetHits=" + snapshot.exactTargetReferenceHits(),
                    null
            );
        }
        return true;
    }

    /**
     * Inspection schedule in full ticks after commit: 1, 2, 4, 8, 16, 32, 64 and 80.
     */
    private static boolean shouldInspectNaturalAck(long fullTicksElapsed) {
        return fullTicksElapsed == 1L
                || fullTicksElapsed == 2L
                || fullTicksElapsed == 4L
                || fullTicksElapsed == 8L
                || fullTicksElapsed == 16L
                || fullTicksElapsed == 32L
                || fullTicksElapsed == 64L
                || fullTicksElapsed == 80L;
    }

    /**
     * Tears down a confirmed stage removal. It rechecks for a replacement, then runs the DH
     * prepare, the Forge Unload event, the DH release and the level close in that order; any
     * failure is terminal with the level detached but not finished. Success clears tracking,
     * writes a remount cooldown ticket and acknowledges a reset.
     */
    private static void finalizePendingVsStageRemoval(
            MinecraftServer server,
            PendingVsStageRemoval pending,
            long fullTicksElapsed
    ) {
        SolveZo.LOGGER.info(
                "WDL VS_STAGE_REMOVE EXTERNAL_TEARDOWN_START dimension={} physical={} vsDimensionId={} oldGroundBodyId={} lifecycleTick={} fullTicksElapsed={} attempt={} removeCommitted=true",
                pending.id,
                pending.key.m_135782_(),
                pending.vsDimensionId,
                pending.oldGroundBodyId,
                LIFECYCLE_TICK,
                fullTicksElapsed,
                pending.attempts
        );
        if (server.m_129880_(pending.key) != null || LOADED.get(pending.id) != null) {
            terminalBlockStageRemoval(
                    pending,
                    "vs_stage_remove_replacement_detected_at_teardown",
                    null
            );
            return;
        }

        DistantHorizonsCompat.PrepareResult dhPrepare;
        try {
            dhPrepare = DistantHorizonsCompat.prepare(pending.level, pending.id);
        } catch (Throwable dhPrepareFailure) {
            terminalBlockStageRemoval(
                    pending,
                    "vs_stage_remove_dh_prepare_exception",
                    dhPrepareFailure
            );
            return;
        }
        SolveZo.LOGGER.info(
                "WDL DH_COMPAT PREPARE dimension={} version={} state={} detail={} phase=VS_STAGE_REMOVE_TEARDOWN",
                pending.id,
                dhPrepare.version(),
                dhPrepare.state(),
                dhPrepare.detail()
        );
        if (dhPrepare.waitsForMigration() || dhPrepare.blocksUnload()) {
            terminalBlockStageRemoval(
                    pending,
                    "vs_stage_remove_dh_prepare_" + dhPrepare.state().name().toLowerCase()
                            + ":" + dhPrepare.detail(),
                    null
            );
            return;
        }
        try {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(pending.level));
            // Progress flags record each finished step for the terminal log.
            pending.forgeUnloadPosted = true;
            SolveZo.LOGGER.debug(
                    "WDL FORGE_LEVEL_LIFECYCLE UNLOAD AFTER id={} key={} outcome=SUCCESS phase=VS_STAGE_REMOVE_TEARDOWN",
                    pending.id,
                    pending.key.m_135782_()
            );
        } catch (Throwable forgeFailure) {
            terminalBlockStageRemoval(
                    pending,
                    "vs_stage_remove_forge_unload_failed",
                    forgeFailure
            );
            return;
        }
        if (dhPrepare.lease() != null) {
            try {
                DistantHorizonsCompat.ReleaseResult dhRelease =
                        DistantHorizonsCompat.release(dhPrepare.lease());
                if (!dhRelease.released() || !dhRelease.jdbcClosed()) {
                    terminalBlockStageRemoval(
                            pending,
                            "vs_stage_remove_dh_release_failed:" + dhRelease.detail(),
                            null
                    );
                    return;
                }
                pending.dhReleased = true;
            } catch (Throwable dhFailure) {
                terminalBlockStageRemoval(
                        pending,
                        "vs_stage_remove_dh_release_exception",
                        dhFailure
                );
                return;
            }
        } else {
            pending.dhReleased = true;
        }
        try {
            pending.level.close();
            pending.levelClosed = true;
        } catch (Throwable closeFailure) {
            terminalBlockStageRemoval(
                    pending,
                    "vs_stage_remove_level_close_failed",
                    closeFailure
            );
            return;
        }

        PHYSICAL_LEVELS_BY_KEY.remove(pending.key, pending.level);
        RETIRED_PHYSICAL_KEYS.remove(pending.key);
        LIVE_ORPHAN_PHYSICAL_KEYS.remove(pending.key);
        PENDING_VS_STAGE_REMOVALS.remove(pending.id, pending);
        LAST_ACTIVE_MILLIS.remove(pending.id);
        // Cooldown counts from the finalize tick: with vs_remount_cooldown_ticks 40 at tick 300, a
        // remount waits until tick 340.
        VS_CLEANUPS.put(
                pending.id,
                new VsCleanupTicket(
                        pending.vsDimensionId,
                        pending.oldGroundBodyId,
                        LIFECYCLE_TICK + WdlConfigManager.getVsRemountCooldownTicks()
                )
        );
        if (pending.resetOwned) {
            RESET_UNLOAD_DEFER_REASON.remove(pending.id);
            RESET_UNLOAD_BLOCK_REASON.remove(pending.id);
            RESET_UNLOAD_ACK.add(pending.id);
        }
        if (pending.source != null) {
            pending.source.m_288197_(() -> Component.m_237110_(
                    "message.solvezo.runtime.unload_success", pending.id), false);
        }
        SolveZo.LOGGER.info(
                "WDL VS_STAGE_REMOVE COMPLETE dimension={} physical={} vsDimensionId={} oldGroundBodyId={} lifecycleTick={} fullTicksElapsed={} attempt={} removeCommitted=true forgeUnload=true dhReleased={} levelClosed=true resetOwned={}",
                pending.id,
                pending.key.m_135782_(),
                pending.vsDimensionId,
                pending.oldGroundBodyId,
                LIFECYCLE_TICK,
                fullTicksElapsed,
                pending.attempts,
                pending.dhReleased,
                pending.resetOwned
        );
    }

    /**
     * Marks the ticket terminal once; later calls for a ticket already terminal do nothing. The
     * first reason for the id is latched globally, so mounts stay rejected until
     * resetRuntimeState.
     */
    private static void terminalBlockStageRemoval(
            PendingVsStageRemoval pending,
            String reason,
            Throwable failure
    ) {
        if (pending == null || pending.isTerminal()) return;
        pending.terminalReason = reason;
        VS_CLEANUP_BLOCK_REASON.putIfAbsent(pending.id, reason);
        if (pending.resetOwned) {
            RESET_UNLOAD_DEFER_REASON.remove(pending.id);
            RESET_UNLOAD_BLOCK_REASON.put(pending.id, reason);
        }
        if (failure == null) {
            SolveZo.LOGGER.error(
                    "WDL VS_STAGE_REMOVE BLOCKED dimension={} physical={} vsDimensionId={} oldGroundBodyId={} lifecycleTick={} attempt={} removeCommitted={} reason={}",
                    pending.id,
                    pending.key.m_135782_(),
                    pending.vsDimensionId,
                    pending.oldGroundBodyId,
                    LIFECYCLE_TICK,
                    pending.attempts,
                    pending.removeCommitted,
                    reason
            );
        } else {
            SolveZo.LOGGER.error(
                    "WDL VS_STAGE_REMOVE BLOCKED dimension={} physical={} vsDimensionId={} oldGroundBodyId={} lifecycleTick={} attempt={} removeCommitted={} reason={}",
                    pending.id,
                    pending.key.m_135782_(),
                    pending.vsDimensionId,
                    pending.oldGroundBodyId,
                    LIFECYCLE_TICK,
                    pending.attempts,
                    pending.removeCommitted,
                    reason,
                    failure
            );
        }
        if (pending.source != null) {
            pending.source.m_81352_(Component.m_237110_(
                    "message.solvezo.runtime.unload_failed", pending.id, reason));
        }
    }

    /**
     * Advances one non-terminal head handoff per call, taking the lowest id first. The head must
     * reconcile and the old ground body must clear before the detached level is closed.
     */
    private static boolean processPendingVsUnloadContinuation(MinecraftServer server) {
        PendingVsUnload pending = PENDING_VS_UNLOADS.values().stream()
                .filter(ticket -> !ticket.isTerminal())
                .sorted((left, right) -> left.id.compareTo(right.id))
                .findFirst()
                .orElse(null);
        if (pending == null) return false;

        pending.attempts++;
        // The strict comparison means a ticket created at tick 200 with deadline 210 is still
        // processed at 210 and times out at 211.
        if (LIFECYCLE_TICK > pending.deadlineTick) {
            terminalBlockPending(pending, "vs_head_handoff_timeout", null);
            return true;
        }

        ServerLevel currentMinecraftLevel = server.m_129880_(pending.key);
        // The key must stay empty until the close; a re-attached or replacement level is terminal.
        if (currentMinecraftLevel != null) {
            terminalBlockPending(
                    pending,
                    currentMinecraftLevel == pending.level
                            ? "vs_head_old_level_reattached"
                            : "vs_head_minecraft_level_replaced",
                    null
            );
            return true;
        }

        ValkyrienSkiesCompat.HeadHandoffResult head =
                ValkyrienSkiesCompat.inspectHeadReconciliation(
                        server,
                        pending.level,
                        pending.vsDimensionId
                );
        if (head.state() == ValkyrienSkiesCompat.HeadHandoffState.WAITING) {
            SolveZo.LOGGER.info(
                    "WDL runtime VS_HEAD_HANDOFF WAIT_HEAD id={} attempt={} tick={} detail={}",
                    pending.id,
                    pending.attempts,
                    LIFECYCLE_TICK,
                    head.detail()
            );
            return true;
        }
        if (head.state() == ValkyrienSkiesCompat.HeadHandoffState.BLOCKED) {
            terminalBlockPending(pending, stableHeadBlockReason(head.detail()), null);
            return true;
        }
        SolveZo.LOGGER.info(
                "WDL runtime VS_HEAD_HANDOFF HEAD_RECONCILED id={} attempt={} tick={} detail={}",
                pending.id,
                pending.attempts,
                LIFECYCLE_TICK,
                head.detail()
        );

        ValkyrienSkiesCompat.CleanupResult body =
                ValkyrienSkiesCompat.tryFinalizeRemountCleanup(
                        server,
                        pending.vsDimensionId,
                        pending.oldGroundBodyId
                );
        if (body.state() == ValkyrienSkiesCompat.CleanupState.WAITING) {
            SolveZo.LOGGER.info(
                    "WDL runtime VS_HEAD_HANDOFF BODY_WAIT id={} attempt={} tick={} oldGroundBodyId={} detail={}",
                    pending.id,
                    pending.attempts,
                    LIFECYCLE_TICK,
                    pending.oldGroundBodyId,
                    body.detail()
            );
            return true;
        }
        if (body.state() == ValkyrienSkiesCompat.CleanupState.BLOCKED) {
            // Blocked details map to stable reasons by lowercase substring, in this order; for
            // example "Physics not alive" becomes vs_head_physics_dead, and unmatched text becomes
            // vs_head_physics_shape_invalid.
            String detail = body.detail() == null ? "" : body.detail().toLowerCase();
            String reason;
            if (detail.contains("not alive")) {
                reason = "vs_head_physics_dead";
            } else if (detail.contains("different ground body")
                    || detail.contains("changed from expected")) {
                reason = "vs_head_ground_changed";
            } else if (detail.contains("waiting state")
                    || detail.contains("paused externally")
                    || detail.contains("enter waiting")) {
                reason = "vs_head_pause_timeout";
            } else {
                reason = "vs_head_physics_shape_invalid";
            }
            terminalBlockPending(pending, reason, null);
            return true;
        }
        SolveZo.LOGGER.info(
                "WDL runtime VS_HEAD_HANDOFF BODY_CLEAR id={} attempt={} tick={} oldGroundBodyId={} detail={}",
                pending.id,
                pending.attempts,
                LIFECYCLE_TICK,
                pending.oldGroundBodyId,
                body.detail()
        );

        finalizePendingVsUnload(server, pending);
        return true;
    }

    /**
     * Details containing "different" or "replaced" map to vs_head_tracking_replaced; everything
     * else, including null, maps to vs_head_tracking_shape_invalid.
     */
    private static String stableHeadBlockReason(String detail) {
        String lower = detail == null ? "" : detail.toLowerCase();
        if (lower.contains("different") || lower.contains("replaced")) {
            return "vs_head_tracking_replaced";
        }
        return "vs_head_tracking_shape_invalid";
    }

    /**
     * Closes the handed-off level after rechecking that neither the server nor LOADED got a level
     * for the id again. A close failure is terminal; success clears the ticket, acknowledges a
     * reset and writes the remount cooldown ticket.
     */
    private static void finalizePendingVsUnload(MinecraftServer server, PendingVsUnload pending) {
        SolveZo.LOGGER.info(
                "WDL runtime VS_HEAD_HANDOFF FINALIZE_START id={} vsDimensionId={} oldGroundBodyId={} attempt={}",
                pending.id,
                pending.vsDimensionId,
                pending.oldGroundBodyId,
                pending.attempts
        );
        ServerLevel replacement = server.m_129880_(pending.key);
        if (replacement != null) {
            terminalBlockPending(
                    pending,
                    replacement == pending.level
                            ? "vs_head_old_level_reattached"
                            : "vs_head_minecraft_level_replaced",
                    null
            );
            return;
        }
        ServerLevel wdlReplacement = LOADED.get(pending.id);
        if (wdlReplacement != null) {
            terminalBlockPending(
                    pending,
                    wdlReplacement == pending.level
                            ? "vs_head_old_wdl_level_reattached"
                            : "vs_head_wdl_level_replaced",
                    null
            );
            return;
        }
        try {
            pending.level.close();
        } catch (Throwable closeFailure) {
            terminalBlockPending(
                    pending,
                    "vs_head_level_close_failed",
                    closeFailure
            );
            return;
        }
        PENDING_VS_UNLOADS.remove(pending.id, pending);
        LAST_ACTIVE_MILLIS.remove(pending.id);
        if (pending.resetOwned) {
            RESET_UNLOAD_DEFER_REASON.remove(pending.id);
            RESET_UNLOAD_BLOCK_REASON.remove(pending.id);
            RESET_UNLOAD_ACK.add(pending.id);
        }
        VsCleanupTicket cleanup = new VsCleanupTicket(
                pending.vsDimensionId,
                pending.oldGroundBodyId,
                LIFECYCLE_TICK + WdlConfigManager.getVsRemountCooldownTicks()
        );
        VS_CLEANUPS.put(pending.id, cleanup);
        if (pending.source != null) {
            pending.source.m_288197_(() -> Component.m_237110_(
                    "message.solvezo.runtime.unload_success", pending.id), false);
        }
        SolveZo.LOGGER.info(
                "WDL runtime VS_HEAD_HANDOFF FINALIZE_COMPLETE id={} vsDimensionId={} oldGroundBodyId={} resetOwned={} close=SUCCESS",
                pending.id,
                pending.vsDimensionId,
                pending.oldGroundBodyId,
                pending.resetOwned
        );
    }

    /**
     * Marks the handoff terminal once and latches the first reason for the id; the ticket stays in
     * PENDING_VS_UNLOADS.
     */
    private static void terminalBlockPending(
            PendingVsUnload pending,
            String reason,
            Throwable failure
    ) {
        if (pending == null || pending.isTerminal()) {
            return;
        }
        pending.terminalReason = reason;
        VS_CLEANUP_BLOCK_REASON.putIfAbsent(pending.id, reason);
        if (pending.resetOwned) {
            RESET_UNLOAD_DEFER_REASON.remove(pending.id);
            RESET_UNLOAD_BLOCK_REASON.put(pending.id, reason);
        }
        if (failure == null) {
            SolveZo.LOGGER.error(
                    "WDL runtime VS_HEAD_HANDOFF BLOCKED id={} reason={} attempt={} createdTick={} deadlineTick={}",
                    pending.id,
                    reason,
                    pending.attempts,
                    pending.createdTick,
                    pending.deadlineTick
            );
        } else {
            SolveZo.LOGGER.error(
                    "WDL runtime VS_HEAD_HANDOFF BLOCKED id={} reason={} attempt={} createdTick={} deadlineTick={}",
                    pending.id,
                    reason,
                    pending.attempts,
                    pending.createdTick,
                    pending.deadlineTick,
                    failure
            );
        }
        if (pending.source != null) {
            pending.source.m_81352_(Component.m_237110_(
                    "message.solvezo.runtime.unload_failed", pending.id, reason
            ));
        }
    }

    /**
     * Returns true when a reset unload is queued, already pending, or unnecessary because nothing
     * is live (acked at once); false when resident compatibility protects the id. If an unload is
     * already queued it is reused with its own reason and true is returned.
     */
    public static boolean queueResetUnload(MinecraftServer server, String id) {
        if (server == null || id == null || SHUTTING_DOWN) return false;
        if (PENDING_VS_UNLOADS.containsKey(id) || PENDING_VS_STAGE_REMOVALS.containsKey(id)) return true;
        if (getLiveWorld(server, id).isEmpty()) {
            RESET_UNLOAD_DEFER_REASON.remove(id);
            RESET_UNLOAD_BLOCK_REASON.remove(id);
            RESET_UNLOAD_ACK.add(id);
            return true;
        }
        if (isResidentRemovalProtected(server, id)) {
            RESET_UNLOAD_DEFER_REASON.remove(id);
            RESET_UNLOAD_BLOCK_REASON.remove(id);
            logResidentCompatSuppression(id, "reset");
            return false;
        }
        if (!UNLOAD_QUEUED.add(id)) return getQueuedUnloadIds().contains(id);
        RESET_UNLOAD_DEFER_REASON.remove(id);
        RESET_UNLOAD_BLOCK_REASON.remove(id);
        UNLOAD_QUEUE.add(new UnloadRequest(id, null, "reset"));
        SolveZo.LOGGER.info("WDL RESET UNLOAD_REQUEST dimension={}", id);
        return true;
    }

    /**
     * Drops queued reset unloads for the id, then recomputes UNLOAD_QUEUED from what remains so
     * other reasons stay deduplicated correctly.
     */
    public static void cancelQueuedResetUnload(String id) {
        if (id == null) return;
        UNLOAD_QUEUE.removeIf(request -> request.id().equalsIgnoreCase(id)
                && "reset".equals(request.reason()));
        boolean anyUnloadQueued = UNLOAD_QUEUE.stream()
                .anyMatch(request -> request.id().equalsIgnoreCase(id));
        if (anyUnloadQueued) UNLOAD_QUEUED.add(id);
        else UNLOAD_QUEUED.remove(id);
        RESET_UNLOAD_ACK.remove(id);
        RESET_UNLOAD_DEFER_REASON.remove(id);
        RESET_UNLOAD_BLOCK_REASON.remove(id);
    }

    /**
     * Drops normal mounts and non-reset unloads for the id while keeping audit and rotation mounts
     * and reset unloads. MOUNT_QUEUED is rebuilt from the whole queue so it matches the remaining
     * requests.
     */
    public static void cancelQueuedLifecycleForReset(String id) {
        if (id == null) return;
        MOUNT_QUEUE.removeIf(request -> request.id().equalsIgnoreCase(id)
                && !"reset-audit".equals(request.reason())
                && !"rotation".equals(request.reason()));
        UNLOAD_QUEUE.removeIf(request -> request.id().equalsIgnoreCase(id)
                && !"reset".equals(request.reason()));
        boolean resetUnloadQueued = UNLOAD_QUEUE.stream()
                .anyMatch(request -> request.id().equalsIgnoreCase(id)
                        && "reset".equals(request.reason()));
        MOUNT_QUEUED.clear();
        for (MountRequest request : MOUNT_QUEUE) {
            MOUNT_QUEUED.add(request.physicalKey().m_135782_().toString());
        }
        if (resetUnloadQueued) {
            UNLOAD_QUEUED.add(id);
        } else {
            UNLOAD_QUEUED.remove(id);
        }
    }

    /**
     * One-shot reads: each returns the stored value and removes it.
     */
    public static boolean consumeResetAuditMountAck(String id) {
        return id != null && RESET_AUDIT_MOUNT_ACK.remove(id);
    }

    public static boolean consumeResetUnloadAck(String id) {
        return id != null && RESET_UNLOAD_ACK.remove(id);
    }

    public static String consumeResetUnloadDeferReason(String id) {
        return id == null ? null : RESET_UNLOAD_DEFER_REASON.remove(id);
    }

    public static String consumeResetUnloadBlockReason(String id) {
        return id == null ? null : RESET_UNLOAD_BLOCK_REASON.remove(id);
    }

    /**
     * Invalidates every staging for the logical id across all physical generations. A job still
     * copying finds its future already failed and removes its own STAGED entry when it finishes.
     */
    public static void invalidateStaged(String id) {
        if (id == null) return;
        for (Map.Entry<String, CompletableFuture<Path>> entry : List.copyOf(STAGING.entrySet())) {
            if (!logicalIdForPhysicalToken(entry.getKey()).map(id::equalsIgnoreCase).orElse(false)) {
                continue;
            }
            if (STAGING.remove(entry.getKey(), entry.getValue()) && !entry.getValue().isDone()) {
                entry.getValue().completeExceptionally(
                        new IllegalStateException("staging invalidated by runtime reset"));
            }
        }
        // Staged directories are forgotten, not deleted.
        STAGED.keySet().removeIf(token -> logicalIdForPhysicalToken(token)
                .map(id::equalsIgnoreCase).orElse(false));
    }

    /**
     * Invalidates a single physical key: fails its in-flight future and forgets its staged path.
     */
    public static void invalidatePhysicalStaged(ResourceLocation physicalLocation) {
        if (physicalLocation == null) return;
        String token = physicalLocation.toString();
        CompletableFuture<Path> staging = STAGING.remove(token);
        if (staging != null && !staging.isDone()) {
            staging.completeExceptionally(new IllegalStateException("physical staging invalidated"));
        }
        STAGED.remove(token);
    }

    @Deprecated
    public static void invalidatePhysicalStaged(String id, long physicalGeneration) {
        if (id == null) return;
        invalidatePhysicalStaged(RuntimeDimensionIdentity.legacyPhysicalLocation(id, physicalGeneration));
    }

    public static boolean hasPersistentForcedChunks(ServerLevel level) {
        return level != null && ForgeChunkManager.hasForcedChunks(level);
    }

    /**
     * Counts pending VS handoffs and stage removals as in flight, besides queued unloads.
     */
    public static Set<String> getQueuedUnloadIds() {
        Set<String> inFlight = new HashSet<>(UNLOAD_QUEUED);
        inFlight.addAll(PENDING_VS_UNLOADS.keySet());
        inFlight.addAll(PENDING_VS_STAGE_REMOVALS.keySet());
        return Set.copyOf(inFlight);
    }

    public static Set<String> getPendingVsCleanupIds() {
        return Set.copyOf(VS_CLEANUPS.keySet());
    }

    public static String getVsCleanupBlockReason(String id) {
        if (id == null) return null;
        return VS_CLEANUP_BLOCK_REASON.get(id);
    }

    /**
     * Whole seconds since the last activity; 0 when no timestamp exists. With a timestamp 90500 ms
     * old it returns 90.
     */
    public static long getIdleSeconds(String id) {
        Long last = LAST_ACTIVE_MILLIS.get(id);
        if (last == null) return 0L;
        return Math.max(0L, (System.currentTimeMillis() - last) / 1000L);
    }

    /**
     * Clears every collection and flag so the next server start begins empty. STAGING_EPOCH is
     * left unchanged, which keeps old staging jobs discarding their results.
     */
    public static synchronized void resetRuntimeState() {
        boolean completedShutdown = SHUTTING_DOWN;
        LOADED.clear();
        PHYSICAL_LEVELS_BY_KEY.clear();
        RETIRED_PHYSICAL_KEYS.clear();
        LIVE_ORPHAN_PHYSICAL_KEYS.clear();
        ROTATION_MOUNT_ACK.clear();
        ROTATION_MOUNT_FAILURE.clear();
        STAGING.clear();
        STAGED.clear();
        MOUNT_QUEUE.clear();
        MOUNT_QUEUED.clear();
        UNLOAD_QUEUE.clear();
        UNLOAD_QUEUED.clear();
        LAST_ACTIVE_MILLIS.clear();
        PENDING_VS_UNLOADS.clear();
        PENDING_VS_STAGE_REMOVALS.clear();
        VS_CLEANUPS.clear();
        VS_CLEANUP_BLOCK_REASON.clear();
        KEEP_LOADED_PINNED.clear();
        RESET_AUDIT_MOUNT_ACK.clear();
        RESET_UNLOAD_ACK.clear();
        RESET_UNLOAD_DEFER_REASON.clear();
        RESET_UNLOAD_BLOCK_REASON.clear();
        RESIDENT_COMPAT_SUPPRESSION_LOGGED.clear();
        RESIDENT_COMPAT_MOUNT_WARNING_LOGGED = false;
        NEXT_KEEP_LOADED_RECONCILE_TICK = 0L;
        LIFECYCLE_TICK = 0L;
        SHUTTING_DOWN = false;
        ImportedWorldMetadataCache.clear();
        ValkyrienSkiesCompat.clearRuntimeState();
        SolveZo.LOGGER.info("WDL runtime runtime lifecycle state cleared");
        if (completedShutdown) {
            SolveZo.LOGGER.info("WDL SHUTDOWN COMPLETE");
        }
    }

    /**
     * Logical ids of queued mounts; several physical keys for one id collapse to one entry.
     */
    public static Set<String> getQueuedMountIds() {
        Set<String> logical = new HashSet<>();
        for (MountRequest request : MOUNT_QUEUE) {
            logical.add(request.id());
        }
        return Set.copyOf(logical);
    }

    public static Optional<ServerLevel> getLoadedWorld(String id) {
        return Optional.ofNullable(LOADED.get(id));
    }

    /**
     * Looks up the level for the id's current physical key. A level the server holds under that
     * key is also written into both maps; otherwise a tracked level is returned only if its key is
     * that current key. An invalid id gives empty.
     */
    public static Optional<ServerLevel> getLiveWorld(MinecraftServer server, String id) {
        if (id == null || server == null) return Optional.empty();
        ResourceKey<Level> key;
        try {
            key = currentPhysicalKey(server, id);
        } catch (Throwable invalid) {
            return Optional.empty();
        }
        ServerLevel exact = server.m_129880_(key);
        if (exact != null) {
            PHYSICAL_LEVELS_BY_KEY.put(key, exact);
            LOADED.put(id, exact);
            return Optional.of(exact);
        }
        ServerLevel tracked = LOADED.get(id);
        return tracked != null && tracked.m_46472_().equals(key)
                ? Optional.of(tracked)
                : Optional.empty();
    }

    /**
     * Falls back to generation 0 when there is no server, the saved lifecycle data is not
     * authoritative, or the id has no state; blank ids throw.
     */
    public static ResourceKey<Level> currentPhysicalKey(MinecraftServer server, String id) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("missing WDL dimension id");
        }
        if (server == null) return RuntimeDimensionIdentity.physicalKey(id, 0L);
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) return RuntimeDimensionIdentity.physicalKey(id, 0L);
        RuntimeDimensionState state = data.state(id);
        if (state == null) return RuntimeDimensionIdentity.physicalKey(id, 0L);
        return RuntimeDimensionIdentity.physicalKey(state.physicalResourceLocation());
    }

    public static long currentPhysicalGeneration(MinecraftServer server, String id) {
        if (server == null || id == null) return 0L;
        RuntimeLifecycleSavedData data = RuntimeLifecycleSavedData.get(server);
        if (!data.authorityAvailable()) return 0L;
        return data.physicalGeneration(id);
    }

    /**
     * True only for a recognized id whose current physical key equals the given key.
     */
    public static boolean isCurrentPhysical(MinecraftServer server, ResourceKey<Level> key) {
        if (server == null || key == null) return false;
        RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(key.m_135782_())
                .orElse(null);
        if (parsed == null || DimensionCatalog.get(parsed.logicalId()).isEmpty()) {
            return false;
        }
        try {
            return currentPhysicalKey(server, parsed.logicalId()).equals(key);
        } catch (Throwable invalid) {
            return false;
        }
    }

    public static boolean isRecognizedWdlPhysical(ResourceKey<Level> key) {
        if (key == null) return false;
        RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(key.m_135782_())
                .orElse(null);
        return parsed != null && DimensionCatalog.get(parsed.logicalId()).isPresent();
    }

    /**
     * Counts server levels whose key parses to a catalog id, whichever generation it is.
     */
    public static int countLiveWdlPhysicalLevels(MinecraftServer server) {
        if (server == null) return 0;
        int count = 0;
        for (Map.Entry<ResourceKey<Level>, ServerLevel> entry : server.forgeGetWorldMap().entrySet()) {
            if (entry.getValue() != null && isRecognizedWdlPhysical(entry.getKey())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Unmodifiable snapshots: later changes to the live maps do not show through them.
     */
    public static Map<String, ServerLevel> getLoadedWorlds() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(LOADED));
    }

    public static Map<ResourceKey<Level>, ServerLevel> getPhysicalWorlds() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(PHYSICAL_LEVELS_BY_KEY));
    }

    public static Set<ResourceKey<Level>> getRetiredPhysicalKeys() {
        return Set.copyOf(RETIRED_PHYSICAL_KEYS);
    }

    public static int retiredPhysicalCount() {
        return RETIRED_PHYSICAL_KEYS.size();
    }

    public static Set<ResourceKey<Level>> getLiveOrphanPhysicalKeys() {
        return Set.copyOf(LIVE_ORPHAN_PHYSICAL_KEYS);
    }

    public static int liveOrphanCount() {
        return LIVE_ORPHAN_PHYSICAL_KEYS.size();
    }

    /**
     * Union of retired and orphan keys.
     */
    public static Set<ResourceKey<Level>> getResidentPhysicalKeys() {
        Set<ResourceKey<Level>> keys = new HashSet<>(RETIRED_PHYSICAL_KEYS);
        keys.addAll(LIVE_ORPHAN_PHYSICAL_KEYS);
        return Set.copyOf(keys);
    }

    /**
     * Server lookups are preferred over tracked levels; the list is sorted by key string for a
     * stable order.
     */
    public static List<ResidentPhysicalMetric> retiredMetrics(MinecraftServer server) {
        List<ResidentPhysicalMetric> metrics = new ArrayList<>();
        for (ResourceKey<Level> key : RETIRED_PHYSICAL_KEYS) {
            ServerLevel level = server == null ? PHYSICAL_LEVELS_BY_KEY.get(key) : server.m_129880_(key);
            metrics.add(new ResidentPhysicalMetric(
                    key.m_135782_().toString(),
                    level == null ? 0 : level.m_6907_().size(),
                    level != null && ForgeChunkManager.hasForcedChunks(level),
                    level != null
            ));
        }
        metrics.sort(Comparator.comparing(ResidentPhysicalMetric::physicalKey));
        return List.copyOf(metrics);
    }

    public record ResidentPhysicalMetric(
            String physicalKey,
            int players,
            boolean persistentForcedChunks,
            boolean live
    ) {}

    public static Set<String> getStagingWorldIds() {
        return Set.copyOf(STAGING.keySet());
    }

    public static Map<String, Path> getStagedWorlds() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(STAGED));
    }

    /**
     * Scans in-flight tokens and matches by parsed logical id, ignoring case.
     */
    public static boolean isStaging(String id) {
        if (id == null) return false;
        for (String token : STAGING.keySet()) {
            if (logicalIdForPhysicalToken(token).map(id::equalsIgnoreCase).orElse(false)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isStagingPhysical(ResourceLocation physicalLocation) {
        return physicalLocation != null && STAGING.containsKey(physicalLocation.toString());
    }

    @Deprecated
    public static boolean isStagingPhysical(String id, long physicalGeneration) {
        if (id == null) return false;
        return isStagingPhysical(RuntimeDimensionIdentity.legacyPhysicalLocation(id, physicalGeneration));
    }

    /**
     * True only when some physical token of the id has a staged path that is still a directory.
     */
    public static boolean isStaged(String id) {
        if (id == null) return false;
        for (Map.Entry<String, Path> entry : STAGED.entrySet()) {
            if (logicalIdForPhysicalToken(entry.getKey()).map(id::equalsIgnoreCase).orElse(false)
                    && entry.getValue() != null
                    && Files.isDirectory(entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isStagedPhysical(ResourceLocation physicalLocation) {
        if (physicalLocation == null) return false;
        Path path = STAGED.get(physicalLocation.toString());
        return path != null && Files.isDirectory(path);
    }

    @Deprecated
    public static boolean isStagedPhysical(String id, long physicalGeneration) {
        if (id == null) return false;
        return isStagedPhysical(RuntimeDimensionIdentity.legacyPhysicalLocation(id, physicalGeneration));
    }

    /**
     * The ack counts only when operation id and generation both match, so an ack from another
     * rotation is ignored.
     */
    public static Optional<RotationMountAck> rotationMountAck(
            String id,
            String operationId,
            long physicalGeneration
    ) {
        if (id == null || operationId == null) return Optional.empty();
        RotationMountAck ack = ROTATION_MOUNT_ACK.get(id);
        if (ack == null || !operationId.equals(ack.operationId())
                || physicalGeneration != ack.physicalGeneration()) {
            return Optional.empty();
        }
        return Optional.of(ack);
    }

    public static Optional<RotationMountFailure> rotationMountFailure(
            String id,
            String operationId,
            long physicalGeneration
    ) {
        if (id == null || operationId == null) return Optional.empty();
        RotationMountFailure failure = ROTATION_MOUNT_FAILURE.get(id);
        if (failure == null || !operationId.equals(failure.operationId())
                || physicalGeneration != failure.physicalGeneration()) {
            return Optional.empty();
        }
        return Optional.of(failure);
    }

    /**
     * Clears outcomes only when they belong to the given operation.
     */
    public static void clearRotationMountOutcome(String id, String operationId) {
        if (id == null || operationId == null) return;
        RotationMountAck ack = ROTATION_MOUNT_ACK.get(id);
        if (ack != null && operationId.equals(ack.operationId())) {
            ROTATION_MOUNT_ACK.remove(id, ack);
        }
        RotationMountFailure failure = ROTATION_MOUNT_FAILURE.get(id);
        if (failure != null && operationId.equals(failure.operationId())) {
            ROTATION_MOUNT_FAILURE.remove(id, failure);
        }
    }

    /**
     * Promotes a rotation target to current. The ack must match operation, generation and key, and
     * the server must hold that same instance; the old key stays live but is recorded as retired.
     * Writing LOADED is the point where the id switches over.
     */
    public static ServerLevel publishCurrentPhysical(
            MinecraftServer server,
            String id,
            ResourceKey<Level> fromKey,
            long fromPhysicalGeneration,
            ResourceKey<Level> targetKey,
            long toPhysicalGeneration,
            String operationId
    ) {
        if (fromKey == null || targetKey == null) {
            throw new IllegalArgumentException("missing rotation physical key");
        }
        RotationMountAck ack = ROTATION_MOUNT_ACK.get(id);
        if (ack == null || !operationId.equals(ack.operationId())
                || ack.physicalGeneration() != toPhysicalGeneration
                || !ack.physicalKey().equals(targetKey)) {
            throw new IllegalStateException("rotation mount acknowledgement mismatch");
        }
        ServerLevel target = server.m_129880_(targetKey);
        if (target == null || target != ack.level()) {
            throw new IllegalStateException("rotation target is not live at promotion");
        }
        PHYSICAL_LEVELS_BY_KEY.put(targetKey, target);
        ServerLevel old = server.m_129880_(fromKey);
        if (old != null) {
            PHYSICAL_LEVELS_BY_KEY.put(fromKey, old);
            RETIRED_PHYSICAL_KEYS.add(fromKey);
        }
        LIVE_ORPHAN_PHYSICAL_KEYS.remove(targetKey);
        LOADED.put(id, target);
        ROTATION_MOUNT_ACK.remove(id, ack);
        ROTATION_MOUNT_FAILURE.remove(id);
        LAST_ACTIVE_MILLIS.put(id, System.currentTimeMillis());
        return target;
    }

    /**
     * Records the key as a live orphan and drops any rotation outcome for the id; the level itself
     * stays registered.
     */
    public static void markLiveOrphan(
            MinecraftServer server,
            String id,
            ResourceKey<Level> key,
            long physicalGeneration,
            String operationId,
            String reason
    ) {
        if (key == null) {
            throw new IllegalArgumentException("missing orphan physical key");
        }
        ServerLevel level = server == null ? null : server.m_129880_(key);
        if (level != null) PHYSICAL_LEVELS_BY_KEY.put(key, level);
        LIVE_ORPHAN_PHYSICAL_KEYS.add(key);
        ROTATION_MOUNT_ACK.remove(id);
        ROTATION_MOUNT_FAILURE.remove(id);
        SolveZo.LOGGER.error(
                "WDL ROTATION LIVE_ORPHAN dimension={} operation={} physical={} reason={}",
                id, operationId, key.m_135782_(), reason
        );
    }

    /**
     * Stops tracking a key without touching the server's map or closing the level.
     */
    public static void forgetRetiredPhysicalKey(ResourceKey<Level> key) {
        if (key == null) return;
        RETIRED_PHYSICAL_KEYS.remove(key);
        LIVE_ORPHAN_PHYSICAL_KEYS.remove(key);
        PHYSICAL_LEVELS_BY_KEY.remove(key);
    }

    /**
     * Maps a physical token back to its logical id; tokens that fail to parse give empty.
     */
    private static Optional<String> logicalIdForPhysicalToken(String token) {
        if (token == null) return Optional.empty();
        ResourceLocation location = ResourceLocation.m_135820_(token);
        if (location == null) return Optional.empty();
        return RuntimeDimensionIdentity.parse(location)
                .map(RuntimeDimensionIdentity.Parsed::logicalId);
    }

    public static Optional<ImportedWorldInfo> infoById(String id) {
        return DimensionCatalog.get(id);
    }

    /**
     * Read-only diagnostics of the reflection targets and staging state used by mounting. It only
     * reads and builds ProbeResult, and a blank id throws from currentPhysicalKey.
     */
    public static ProbeResult probe(MinecraftServer server, String id) {
        ResourceKey<Level> key = currentPhysicalKey(server, id);

        FieldMatch storage = findAssignableFieldMatch(server, LevelStorageSource.LevelStorageAccess.class);
        FieldMatch executorExact = findExactFieldMatch(server, Executor.class);
        FieldMatch executorServiceExact = findExactFieldMatch(server, ExecutorService.class);
        FieldMatch executorAssignable = findAssignableFieldMatch(server, Executor.class);
        FieldMatch progressFactory = findExactFieldMatch(server, ChunkProgressListenerFactory.class);
        FieldMatch resolvedExecutor = executorExact != null ? executorExact : executorServiceExact;

        Map<ResourceKey<Level>, ServerLevel> levels = null;
        String levelsField = "not-found";
        try {
            LevelsMatch match = findLevelsMap(server);
            if (match != null) {
                levels = match.map();
                levelsField = match.fieldName();
            }
        } catch (Throwable t) {
            levelsField = "error:" + rootMessage(t);
        }

        boolean overworldStemFound = false;
        try {
            Registry<LevelStem> registry = server.m_206579_().m_175515_(Registries.f_256862_);
            overworldStemFound = registry.m_6246_(LevelStem.f_63971_) != null;
        } catch (Throwable ignored) {
        }

        ServerLevel existing = server.m_129880_(key);
        Path stagedPath = STAGED.get(key.m_135782_().toString());
        boolean stagedPathExists = stagedPath != null && Files.isDirectory(stagedPath);
        boolean regionExists = stagedPathExists && Files.isDirectory(stagedPath.resolve("region"));

        return new ProbeResult(
                key.m_135782_().toString(),
                valueOr(storage, FieldMatch::fieldName),
                valueOr(storage, FieldMatch::valueClass),
                valueOr(executorExact, FieldMatch::fieldName),
                valueOr(executorExact, FieldMatch::valueClass),
                valueOr(executorServiceExact, FieldMatch::fieldName),
                valueOr(executorServiceExact, FieldMatch::valueClass),
                valueOr(executorAssignable, FieldMatch::fieldName),
                valueOr(executorAssignable, FieldMatch::valueClass),
                valueOr(resolvedExecutor, FieldMatch::fieldName),
                valueOr(resolvedExecutor, FieldMatch::valueClass),
                valueOr(progressFactory, FieldMatch::fieldName),
                valueOr(progressFactory, FieldMatch::valueClass),
                levelsField,
                levels == null ? -1 : levels.size(),
                overworldStemFound,
                existing != null,
                stagedPathExists,
                regionExists,
                stagedPath == null ? "not-staged" : stagedPath.toString()
        );
    }

    private static String valueOr(FieldMatch match, Function<FieldMatch, String> getter) {
        return match == null ? "not-found" : getter.apply(match);
    }

    /**
     * Returns the field name and the runtime class of its value, for diagnostics.
     */
    private static FieldMatch findExactFieldMatch(Object owner, Class<?> wantedType) {
        RuntimeField<?> field = findExactRuntimeField(owner, wantedType);
        return field == null ? null : new FieldMatch(field.fieldName(), field.value().getClass().getName());
    }

    private static FieldMatch findAssignableFieldMatch(Object owner, Class<?> wantedType) {
        RuntimeField<?> field = findAssignableRuntimeField(owner, wantedType);
        return field == null ? null : new FieldMatch(field.fieldName(), field.value().getClass().getName());
    }

    /**
     * Walks from the runtime class up through its superclasses and returns the first non-null
     * field whose declared type equals wantedType exactly. getDeclaredFields has no defined order,
     * so with several matches which one wins is unspecified; fields that cannot be read are
     * skipped.
     */
    @SuppressWarnings("unchecked")
    private static <T> RuntimeField<T> findExactRuntimeField(Object owner, Class<T> wantedType) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!field.getType().equals(wantedType)) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(owner);
                    if (value != null && wantedType.isInstance(value)) {
                        return new RuntimeField<>(type.getName() + "#" + field.getName(), (T) value);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Same walk, but any field whose declared type is wantedType or a subtype of it matches.
     */
    @SuppressWarnings("unchecked")
    private static <T> RuntimeField<T> findAssignableRuntimeField(Object owner, Class<T> wantedType) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!wantedType.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(owner);
                    if (value != null && wantedType.isInstance(value)) {
                        return new RuntimeField<>(type.getName() + "#" + field.getName(), (T) value);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Finds the first non-empty Map field whose first key is a ResourceKey and first value a
     * ServerLevel; only that first entry is checked. Access errors propagate, and probe catches
     * them.
     */
    private static LevelsMatch findLevelsMap(MinecraftServer server) throws IllegalAccessException {
        for (Class<?> type = server.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                Object raw = field.get(server);
                if (!(raw instanceof Map<?, ?> map) || map.isEmpty()) continue;
                Object firstKey = map.keySet().iterator().next();
                Object firstValue = map.values().iterator().next();
                if (firstKey instanceof ResourceKey && firstValue instanceof ServerLevel) {
                    return new LevelsMatch(type.getName() + "#" + field.getName(), (Map<ResourceKey<Level>, ServerLevel>) raw);
                }
            }
        }
        return null;
    }

    private record RuntimeField<T>(String fieldName, T value) {}

    private record FieldMatch(String fieldName, String valueClass) {}

    /**
     * Walks to the deepest cause; a null or blank message falls back to the class simple name,
     * such as "NullPointerException".
     */
    private static String rootMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) current = current.getCause();
        String message = current.getMessage();
        return message == null || message.isBlank()
                ? current.getClass().getSimpleName()
                : message;
    }

    /**
     * One queued mount. publishCurrent decides whether success writes LOADED, and operationId is
     * empty except for rotations.
     */
    private record MountRequest(
            String id,
            long physicalGeneration,
            ResourceKey<Level> physicalKey,
            ImportedWorldInfo info,
            CommandSourceStack source,
            String reason,
            boolean publishCurrent,
            String operationId
    ) {}

    public record RotationMountAck(
            String dimensionId,
            String operationId,
            long physicalGeneration,
            ResourceKey<Level> physicalKey,
            ServerLevel level
    ) {}

    public record RotationMountFailure(
            String dimensionId,
            String operationId,
            long physicalGeneration,
            ResourceKey<Level> physicalKey,
            String detail
    ) {}

    /**
     * Ticket for a level removed from the server map by the VS head handoff and awaiting close.
     */
    private static final class PendingVsUnload {
        private final String id;
        private final ResourceKey<Level> key;
        private final ServerLevel level;
        private final String vsDimensionId;
        private final long oldGroundBodyId;
        private final CommandSourceStack source;
        private final String reason;
        private final boolean resetOwned;
        private final long createdTick;
        private final long deadlineTick;
        /**
         * Incremented on each continuation attempt.
         */
        private int attempts;
        /**
         * Null while the handoff is active; set once by terminalBlockPending.
         */
        private String terminalReason;

        private PendingVsUnload(
                String id, ResourceKey<Level> key, ServerLevel level,
                String vsDimensionId, long oldGroundBodyId,
                CommandSourceStack source, String reason, boolean resetOwned,
                long createdTick, long deadlineTick
        ) {
            this.id = id;
            this.key = key;
            this.level = level;
            this.vsDimensionId = vsDimensionId;
            this.oldGroundBodyId = oldGroundBodyId;
            this.source = source;
            this.reason = reason;
            this.resetOwned = resetOwned;
            this.createdTick = createdTick;
            this.deadlineTick = deadlineTick;
        }

        private boolean isTerminal() {
            return terminalReason != null;
        }
    }

    /**
     * Ticket for a committed stage-correct removal. The boolean fields record which teardown steps
     * have run, for logging and for the shutdown close.
     */
    private static final class PendingVsStageRemoval {
        private final String id;
        private final ResourceKey<Level> key;
        private final ServerLevel level;
        private final String vsDimensionId;
        private final long oldGroundBodyId;
        private final CommandSourceStack source;
        private final String reason;
        private final boolean resetOwned;
        private final long createdTick;
        private final long commitTick;
        private final long minimumFinalizeTick;
        private final long deadlineTick;
        private int attempts;
        private boolean removeCommitted;
        private boolean minecraftDetached;
        private boolean wdlDetached;
        private boolean forgeUnloadPosted;
        private boolean dhReleased;
        private boolean levelClosed;
        private int naturalAckInspections;
        /**
         * -1 means no clear snapshot has been recorded as a candidate yet.
         */
        private long naturalAckCandidateTick = -1L;
        private long lastNaturalAckInspectionTick = -1L;
        private String terminalReason;

        private PendingVsStageRemoval(
                String id,
                ResourceKey<Level> key,
                ServerLevel level,
                String vsDimensionId,
                long oldGroundBodyId,
                CommandSourceStack source,
                String reason,
                boolean resetOwned,
                long createdTick,
                long commitTick,
                long minimumFinalizeTick,
                long deadlineTick,
                boolean removeCommitted
        ) {
            this.id = id;
            this.key = key;
            this.level = level;
            this.vsDimensionId = vsDimensionId;
            this.oldGroundBodyId = oldGroundBodyId;
            this.source = source;
            this.reason = reason;
            this.resetOwned = resetOwned;
            this.createdTick = createdTick;
            this.commitTick = commitTick;
            this.minimumFinalizeTick = minimumFinalizeTick;
            this.deadlineTick = deadlineTick;
            this.removeCommitted = removeCommitted;
        }

        /**
         * Every ticket created through this factory has removeCommitted true and createdTick equal
         * to commitTick.
         */
        private static PendingVsStageRemoval committed(
                String id,
                ResourceKey<Level> key,
                ServerLevel level,
                String vsDimensionId,
                long oldGroundBodyId,
                CommandSourceStack source,
                String reason,
                boolean resetOwned,
                long commitTick,
                long minimumFinalizeTick,
                long deadlineTick
        ) {
            return new PendingVsStageRemoval(
                    id,
                    key,
                    level,
                    vsDimensionId,
                    oldGroundBodyId,
                    source,
                    reason,
                    resetOwned,
                    commitTick,
                    commitTick,
                    minimumFinalizeTick,
                    deadlineTick,
                    true
            );
        }

        private boolean isTerminal() {
            return terminalReason != null;
        }
    }

    /**
     * Cooldown gate for remounting an id after its VS-backed level closed; withNotBeforeTick
     * returns a copy with a new gate tick.
     */
    private record VsCleanupTicket(String dimensionId, long oldGroundBodyId, long notBeforeTick) {
        private VsCleanupTicket withNotBeforeTick(long tick) {
            return new VsCleanupTicket(dimensionId, oldGroundBodyId, tick);
        }
    }

    /**
     * Signals that the mount should be retried; the dispatcher requeues it.
     */
    private static final class DeferredMountException extends Exception {
        private DeferredMountException(String message) {
            super(message);
        }
    }

    /**
     * Signals a retryable unload condition; the dispatcher logs it at info level and drops the
     * request without requeueing it.
     */
    private static final class DeferredUnloadException extends Exception {
        private DeferredUnloadException(String message) {
            super(message);
        }
    }

    private record UnloadRequest(String id, CommandSourceStack source, String reason) {}

    private record LevelsMatch(String fieldName, Map<ResourceKey<Level>, ServerLevel> map) {}

    /**
     * Diagnostics: "not-found" fills fields no match was found for, and liveLevelCount is -1 when
     * no levels map was found.
     */
    public record ProbeResult(
            String dimensionKey,
            String storageField,
            String storageClass,
            String executorExactField,
            String executorExactClass,
            String executorServiceExactField,
            String executorServiceExactClass,
            String executorAssignableField,
            String executorAssignableClass,
            String resolvedExecutorField,
            String resolvedExecutorClass,
            String progressFactoryField,
            String progressFactoryClass,
            String levelsField,
            int liveLevelCount,
            boolean overworldStemFound,
            boolean alreadyRegistered,
            boolean stagedPathExists,
            boolean regionExists,
            String stagedPath
    ) {}
}
