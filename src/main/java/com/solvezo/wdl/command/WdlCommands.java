/*
 * Registers an operator-gated /wdl command tree and implements each subcommand as a static
 * handler. The handlers read or drive the dimension catalog, the external dimension loader, the
 * reset and timed-session admission checks, and the pending-delete store. Every handler replies
 * through the command source and returns the int that Brigadier hands back as the command result.
 * That int is 0 for a refusal or nothing to show, 1 for an accepted or already-satisfied request,
 * or an entry count for the listing commands. Loading takes two steps: load stages a world
 * asynchronously, mount queues a staged world, and tp works only once the world is loaded; this
 * class keeps no state of its own.
 */
package com.solvezo.wdl.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.admin.WdlAdminConfigTransactionJournalFile;
import com.solvezo.wdl.admin.WdlPendingDimensionDeleteStore;
import com.solvezo.wdl.admin.WdlReloadCoordinator;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.gatehistory.GateTravelHistoryManager;
import com.solvezo.wdl.saved.AnchorPoint;
import com.solvezo.wdl.saved.AnchorSavedData;
import com.solvezo.wdl.timedsession.TimedDimensionSessionManager;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.DestinationResolver;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.ManagedPlayerTeleport;
import com.solvezo.wdl.world.runtime.ResidentResetCompatibilityPolicy;
import com.solvezo.wdl.world.runtime.reset.RuntimeResetManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class WdlCommands {
    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private WdlCommands() {
    }

    /**
     * Builds the whole tree in one register call. The requires filter sits on the root literal, so
     * every subcommand is reachable only by sources that pass it. Each id argument uses
     * Brigadier's word type, so an id must be one unquoted token of letters, digits, underscore,
     * hyphen, period or plus; a namespaced id containing a colon cannot be typed. pending-delete
     * has no executor of its own, so it must be followed by status or cancel.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("wdl")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("scan")
                        .executes(ctx -> scan(ctx.getSource())))
                .then(Commands.m_82127_("list")
                        .executes(ctx -> list(ctx.getSource())))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> status(ctx.getSource())))
                .then(Commands.m_82127_("pending-delete")
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> pendingDeleteStatus(ctx.getSource())))
                        .then(Commands.m_82127_("cancel")
                                .executes(ctx -> pendingDeleteCancel(ctx.getSource()))))
                .then(Commands.m_82127_("anchors")
                        .executes(ctx -> anchors(ctx.getSource())))
                .then(Commands.m_82127_("loaded")
                        .executes(ctx -> loaded(ctx.getSource())))
                .then(Commands.m_82127_("load")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> load(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.m_82127_("mount")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> mount(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.m_82127_("unload")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> unload(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.m_82127_("probe")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> probe(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.m_82127_("tp")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> teleport(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
        );
    }

    /**
     * Runs a reload tagged with the scan-command cause and reports its ready and total counts. It
     * then sends each policy warning as its own yellow line after the summary. The result is the
     * ready count narrowed to int: with 3 of 5 worlds ready it returns 3, and with none ready it
     * returns 0.
     */
    private static int scan(CommandSourceStack source) {
        WdlReloadCoordinator.Result reload = WdlReloadCoordinator.reload(source.m_81377_(),
                WdlReloadCoordinator.Cause.COMMAND_SCAN);
        source.m_288197_(() -> Component.m_237110_("command.solvezo.scan.summary",
                reload.ready(), reload.total()), false);
        for (Component warning : WdlConfigManager.getPolicyWarnings()) {
            source.m_288197_(() -> Component.m_237110_(
                            "command.solvezo.scan.policy_warning", warning)
                    .m_130940_(ChatFormatting.YELLOW), false);
        }
        return (int) reload.ready();
    }

    /**
     * Prints one line per snapshot entry with its status name, definition id and world path. It
     * returns the entry count, or 0 after an empty notice when the catalog has no entries.
     */
    private static int list(CommandSourceStack source) {
        Map<String, ImportedWorldInfo> catalog = DimensionCatalog.snapshot();
        if (catalog.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("command.solvezo.list.empty"), false);
            return 0;
        }

        for (ImportedWorldInfo info : catalog.values()) {
            source.m_288197_(() -> Component.m_237110_(
                            "command.solvezo.list.entry",
                            info.status().name(),
                            info.definition().id(),
                            info.worldPath().toString()
                    ),
                    false);
        }
        return catalog.size();
    }

    /**
     * Sends four fixed lines and always returns 1, because it only reports. The lines cover
     * catalog and loader queue sizes, runtime settings, the resident-reset compatibility state,
     * and respawn settings.
     */
    private static int status(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237110_("command.solvezo.status.catalog",
                DimensionCatalog.size(),
                DimensionCatalog.readyCount(),
                ExternalDimensionLoader.getLoadedWorlds().size(),
                ExternalDimensionLoader.getStagingWorldIds().size(),
                ExternalDimensionLoader.getStagedWorlds().size(),
                ExternalDimensionLoader.getQueuedMountIds().size(),
                ExternalDimensionLoader.getQueuedUnloadIds().size(),
                ExternalDimensionLoader.getPendingVsCleanupIds().size()), false);
        // The last value streams the catalog snapshot and counts definitions whose runtime flags
        // keepLoaded; with two such entries out of five it prints 2.
        source.m_288197_(() -> Component.m_237110_("command.solvezo.status.runtime",
                WdlConfigManager.getStorageMode(),
                WdlConfigManager.getMaxLoadedDimensions(),
                WdlConfigManager.isAutoUnloadEnabled(),
                WdlConfigManager.getUnloadDelaySeconds(),
                DimensionCatalog.snapshot().values().stream()
                        .filter(info -> info.definition().runtime().keepLoaded())
                        .count()), false);
        // An empty trigger set and an empty blocker list both print as the word none rather than
        // empty brackets. residentStatusBlockers is evaluated twice, once for the emptiness test
        // and once for the text.
        source.m_288197_(() -> Component.m_237110_("command.solvezo.status.resident",
                ResidentResetCompatibilityPolicy.configuredForce(),
                ResidentResetCompatibilityPolicy.autoTriggers().isEmpty()
                        ? "none" : ResidentResetCompatibilityPolicy.autoTriggers().toString(),
                ResidentResetCompatibilityPolicy.isEffective(),
                ResidentResetCompatibilityPolicy.reason().name(),
                ExternalDimensionLoader.getLoadedWorlds().size(),
                WdlConfigManager.getMaxLoadedDimensions(),
                ExternalDimensionLoader.getRetiredPhysicalKeys().size(),
                ResidentResetCompatibilityPolicy.retiredGenerationLimit(),
                ExternalDimensionLoader.getLiveOrphanPhysicalKeys().size(),
                RuntimeResetManager.residentReservationCount(),
                RuntimeResetManager.residentHeadroomUsed(),
                RuntimeResetManager.residentStatusBlockers(source.m_81377_()).isEmpty()
                        ? "none" : RuntimeResetManager.residentStatusBlockers(source.m_81377_()).toString()
        ), false);
        source.m_288197_(() -> Component.m_237110_("command.solvezo.status.respawn",
                WdlConfigManager.getRespawnMode(),
                WdlConfigManager.getReturnScrollDefaultXpLevelCost()), false);
        return 1;
    }

    /**
     * Separates three cases. With no plan file it sends a none notice and returns 0. When a file
     * exists but read returned null, it sends an unreadable error and returns 0. A readable plan
     * is shown in detail and returns 1. exists is consulted only after read has returned null.
     */
    private static int pendingDeleteStatus(CommandSourceStack source) {
        WdlPendingDimensionDeleteStore.PendingPlan plan = WdlPendingDimensionDeleteStore.read(source.m_81377_());
        if (plan == null) {
            if (WdlPendingDimensionDeleteStore.exists(source.m_81377_())) {
                source.m_81352_(Component.m_237115_(
                        "command.solvezo.pending_delete.unreadable"));
                return 0;
            }
            source.m_288197_(() -> Component.m_237115_(
                    "command.solvezo.pending_delete.none"), false);
            return 0;
        }
        // Shows at most the first 12 characters of the base revision: a 40-character revision
        // prints its first 12, while an 8-character one prints whole.
        String revision = plan.baseRevision().length() > 12
                ? plan.baseRevision().substring(0, 12) : plan.baseRevision();
        // A blank reason, including one made only of whitespace, prints as none.
        String reason = plan.lastBlockReason().isBlank() ? "none" : plan.lastBlockReason();
        source.m_288197_(() -> Component.m_237110_(
                "command.solvezo.pending_delete.status",
                plan.planId().toString(),
                plan.targetDimensionId(),
                plan.cascadeGateIds().size(),
                revision,
                plan.status().name(),
                reason
        ), false);
        // The gate ids go out as a second line, joined with a comma and a space, only when the
        // plan cascades to at least one gate.
        if (!plan.cascadeGateIds().isEmpty()) {
            source.m_288197_(() -> Component.m_237110_(
                            "command.solvezo.pending_delete.gates",
                            String.join(", ", plan.cascadeGateIds())),
                    false);
        }
        return 1;
    }

    /**
     * Removes the stored plan only after three gates pass, in this order. A readable plan must
     * exist, no admin config transaction journal may be present, and deleteIfExact must confirm
     * the stored plan still matches the one just read. If another writer replaced the plan between
     * the read and the delete, the identity-changed error is sent, nothing is removed and the
     * result is 0. On success the reply is sent with the flag true, unlike every other reply in
     * this class.
     */
    private static int pendingDeleteCancel(CommandSourceStack source) {
        WdlPendingDimensionDeleteStore.PendingPlan plan =
                WdlPendingDimensionDeleteStore.read(source.m_81377_());
        if (plan == null) {
            // Uses the same none-versus-unreadable split as pendingDeleteStatus, but here both
            // cases go out as errors.
            source.m_81352_(Component.m_237115_(WdlPendingDimensionDeleteStore.exists(source.m_81377_())
                    ? "command.solvezo.pending_delete.unreadable"
                    : "command.solvezo.pending_delete.none"));
            return 0;
        }
        // Refuse while an admin config transaction journal is present.
        if (WdlAdminConfigTransactionJournalFile.exists()) {
            source.m_81352_(Component.m_237115_(
                    "command.solvezo.pending_delete.cancel_transaction_active"));
            return 0;
        }
        // Any exception from the delete, the reply or the log is caught. It is logged with the
        // plan id and the throwable, then turned into a cancel_failed error that returns 0.
        try {
            if (!WdlPendingDimensionDeleteStore.deleteIfExact(source.m_81377_(), plan)) {
                source.m_81352_(Component.m_237115_(
                        "command.solvezo.pending_delete.cancel_identity_changed"));
                return 0;
            }
            source.m_288197_(() -> Component.m_237110_(
                    "command.solvezo.pending_delete.cancelled",
                    plan.planId().toString(),
                    plan.targetDimensionId()
            ), true);
            SolveZo.LOGGER.info(
                    "WDL pending Dimension delete CANCELLED plan={} target={} physical_data_untouched=true",
                    plan.planId(),
                    plan.targetDimensionId());
            return 1;
        } catch (Exception failure) {
            SolveZo.LOGGER.error(
                    "WDL pending Dimension delete cancellation failed plan={}",
                    plan.planId(),
                    failure);
            source.m_81352_(Component.m_237115_(
                    "command.solvezo.pending_delete.cancel_failed"));
            return 0;
        }
    }

    /**
     * Prints each saved anchor with its position to two decimals and its yaw and pitch to one. For
     * example, x 12.3456 prints as 12.35 and yaw 90.04 prints as 90.0. It returns the anchor
     * count, or 0 when there are none; viewAnchors is called separately for the test, the loop and
     * the count.
     */
    private static int anchors(CommandSourceStack source) {
        AnchorSavedData data = AnchorSavedData.get(source.m_81377_());
        if (data.viewAnchors().isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("command.solvezo.anchors.empty"), false);
            return 0;
        }

        data.viewAnchors().forEach((id, point) -> source.m_288197_(() -> Component.m_237110_(
                        "command.solvezo.anchors.entry",
                        id,
                        String.format("%.2f", point.x()),
                        String.format("%.2f", point.y()),
                        String.format("%.2f", point.z()),
                        String.format("%.1f", point.yaw()),
                        String.format("%.1f", point.pitch())
                ),
                false));
        return data.viewAnchors().size();
    }

    /**
     * Reads seven loader views once, so the emptiness test, the printing and the total all use the
     * same references. Lines print in a fixed order: staging, queued mounts, queued unloads,
     * pending VS cleanups, staged, loaded, then retired. The method returns 0 only when all seven
     * are empty.
     */
    private static int loaded(CommandSourceStack source) {
        Map<String, ServerLevel> loaded = ExternalDimensionLoader.getLoadedWorlds();
        Set<String> staging = ExternalDimensionLoader.getStagingWorldIds();
        Map<String, Path> staged = ExternalDimensionLoader.getStagedWorlds();
        Set<String> mountQueued = ExternalDimensionLoader.getQueuedMountIds();
        Set<String> unloadQueued = ExternalDimensionLoader.getQueuedUnloadIds();
        Set<String> vsCleanup = ExternalDimensionLoader.getPendingVsCleanupIds();
        List<ExternalDimensionLoader.ResidentPhysicalMetric> retiredMetrics =
                ExternalDimensionLoader.retiredMetrics(source.m_81377_());
        if (loaded.isEmpty() && staging.isEmpty() && staged.isEmpty()
                && mountQueued.isEmpty() && unloadQueued.isEmpty()
                && vsCleanup.isEmpty() && retiredMetrics.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("command.solvezo.loaded.empty"), false);
            return 0;
        }

        staging.forEach(id -> source.m_288197_(() -> Component.m_237110_(
                "command.solvezo.loaded.staging", id), false));

        mountQueued.forEach(id -> source.m_288197_(() -> Component.m_237110_(
                "command.solvezo.loaded.mount_queued", id), false));

        unloadQueued.forEach(id -> source.m_288197_(() -> Component.m_237110_(
                "command.solvezo.loaded.unload_queued", id), false));

        vsCleanup.forEach(id -> source.m_288197_(() -> Component.m_237110_(
                "command.solvezo.loaded.vs_cleanup", id), false));

        // A staged world that is already loaded is listed only once, as loaded. Staged entries are
        // keyed by the physical token, which is the loaded level's key.
        staged.forEach((id, path) -> {
            // Each staged entry is checked against every loaded level by comparing the level's
            // dimension key string with the staged id.
            if (loaded.values().stream().noneMatch(level -> level.m_46472_().m_135782_().toString().equals(id))) {
                source.m_288197_(() -> Component.m_237110_(
                        "command.solvezo.loaded.staged", id, path.toString()), false);
            }
        });

        // Each loaded line shows the catalog id, the level's dimension key, the size of the
        // level's m_6907_ collection, the idle seconds and the keep-loaded flag. An id with no
        // catalog entry prints keep-loaded as false.
        loaded.forEach((id, level) -> source.m_288197_(() -> Component.m_237110_(
                        "command.solvezo.loaded.loaded",
                        id,
                        level.m_46472_().m_135782_().toString(),
                        level.m_6907_().size(),
                        ExternalDimensionLoader.getIdleSeconds(id),
                        DimensionCatalog.get(id)
                                .map(info -> info.definition().runtime().keepLoaded())
                                .orElse(false)),
                false));
        retiredMetrics.forEach(metric -> source.m_288197_(() -> Component.m_237110_(
                "command.solvezo.loaded.retired",
                metric.physicalKey(), metric.live(), metric.players(),
                metric.persistentForcedChunks()), false));
        // The total adds the raw sizes, so it can exceed the number of lines printed. A staged
        // entry hidden because its level is loaded still counts, so one world that is both staged
        // and loaded adds 2 but prints one line.
        return loaded.size() + staging.size() + staged.size() + mountQueued.size()
                + unloadQueued.size() + vsCleanup.size() + retiredMetrics.size();
    }

    /**
     * Starts asynchronous staging for a READY catalog world. The checks run in order: reset
     * admission, catalog presence, READY status, already loaded, already staged. Refusals return 0
     * and already-done states return 1. Because admission comes first, an unknown id that
     * admission blocks gets the admission message rather than world_missing.
     */
    private static int load(CommandSourceStack source, String id) {
        if (RuntimeResetManager.blocksAdmission(source.m_81377_(), id, "wdl_load", "admin")) {
            source.m_81352_(Component.m_237115_(
                    "message.solvezo.session.admission_blocked"));
            return 0;
        }
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null) {
            return failMissing(source, id);
        }
        if (info.status() != ImportedWorldInfo.Status.READY) {
            return failNotReady(source, id, info.status().name());
        }
        if (ExternalDimensionLoader.getLoadedWorld(id).isPresent()) {
            source.m_288197_(() -> Component.m_237110_(
                    "command.solvezo.load.already_loaded", id), false);
            return 1;
        }
        if (ExternalDimensionLoader.isStaged(id)) {
            source.m_288197_(() -> Component.m_237110_(
                    "command.solvezo.load.already_staged", id, id), false);
            return 1;
        }

        // isStaging is read before stageAsync so the reply reflects the state before this call.
        // stageAsync is called in both cases, but when staging was already running the returned
        // future is ignored and only already_staging is reported.
        boolean alreadyStaging = ExternalDimensionLoader.isStaging(id);
        CompletableFuture<Path> future = ExternalDimensionLoader.stageAsync(source.m_81377_(), info);
        if (alreadyStaging) {
            source.m_288197_(() -> Component.m_237110_(
                    "command.solvezo.load.already_staging", id), false);
            return 1;
        }

        source.m_288197_(() -> Component.m_237110_("command.solvezo.load.started", id), false);
        // The completion report is handed to the server object's execute, so the reply and log run
        // there rather than on whatever thread completed the future. A null path without an error
        // counts as a failure with the message unknown; otherwise the root cause message of the
        // error is shown.
        future.whenComplete((path, error) -> source.m_81377_().execute(() -> {
            if (error == null && path != null) {
                source.m_288197_(() -> Component.m_237110_(
                        "command.solvezo.load.staged", id, id), false);
            } else {
                String message = error == null ? "unknown" : rootMessage(error);
                SolveZo.LOGGER.error("WDL staging completion failed for '{}': {}", id, message);
                source.m_81352_(Component.m_237110_(
                        "command.solvezo.load.failed", id, message));
            }
        }));
        return 1;
    }

    /**
     * Queues a staged world for mounting, after the same admission, presence and READY checks as
     * load. The not-staged refusal needs both staged and loaded to be false, so a world that is
     * loaded but no longer staged passes and is answered as already loaded with 1. A repeat
     * request while the id is already queued also returns 1 without queuing again.
     */
    private static int mount(CommandSourceStack source, String id) {
        if (RuntimeResetManager.blocksAdmission(source.m_81377_(), id, "wdl_mount", "admin")) {
            source.m_81352_(Component.m_237115_(
                    "message.solvezo.session.admission_blocked"));
            return 0;
        }
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null) {
            return failMissing(source, id);
        }
        if (info.status() != ImportedWorldInfo.Status.READY) {
            return failNotReady(source, id, info.status().name());
        }
        if (!ExternalDimensionLoader.isStaged(id) && ExternalDimensionLoader.getLoadedWorld(id).isEmpty()) {
            source.m_81352_(Component.m_237110_(
                    "command.solvezo.mount.not_staged", id, id));
            return 0;
        }
        if (ExternalDimensionLoader.getLoadedWorld(id).isPresent()) {
            source.m_288197_(() -> Component.m_237110_(
                    "command.solvezo.mount.already_loaded", id), false);
            return 1;
        }
        if (ExternalDimensionLoader.getQueuedMountIds().contains(id)) {
            source.m_288197_(() -> Component.m_237110_(
                    "command.solvezo.mount.already_queued", id), false);
            return 1;
        }
        if (!ExternalDimensionLoader.queueMount(source, info)) {
            source.m_81352_(Component.m_237110_(
                    "command.solvezo.mount.queue_failed", id));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_(
                "command.solvezo.mount.queued", id), false);
        return 1;
    }

    /**
     * Queues an unload. keep-loaded is checked first, so a keep-loaded id is refused with 0 even
     * when it is not loaded. Any id that is not loaded, including one unknown to the catalog, is
     * reported as already unloaded and returns 1. Resident-removal protection is checked only for
     * a loaded, unqueued world, and its reason text comes from the loader.
     */
    private static int unload(CommandSourceStack source, String id) {
        if (ExternalDimensionLoader.isKeepLoadedConfigured(id)) {
            source.m_81352_(Component.m_237110_(
                    "command.solvezo.unload.keep_loaded", id));
            return 0;
        }
        if (ExternalDimensionLoader.getLoadedWorld(id).isEmpty()) {
            source.m_288197_(() -> Component.m_237110_(
                    "command.solvezo.unload.already_unloaded", id), false);
            return 1;
        }
        if (ExternalDimensionLoader.getQueuedUnloadIds().contains(id)) {
            source.m_288197_(() -> Component.m_237110_(
                    "command.solvezo.unload.already_queued", id), false);
            return 1;
        }
        if (ExternalDimensionLoader.isResidentRemovalProtected(source.m_81377_(), id)) {
            source.m_81352_(Component.m_237110_(
                    "command.solvezo.unload.resident_compat",
                    id, ExternalDimensionLoader.getResidentCompatibilityReason()));
            return 0;
        }
        if (!ExternalDimensionLoader.queueUnload(source, id)) {
            source.m_81352_(Component.m_237110_(
                    "command.solvezo.unload.queue_failed", id));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_(
                "command.solvezo.unload.queued", id), false);
        return 1;
    }

    /**
     * Diagnostic dump that needs only a catalog entry, not READY status. probe is given the
     * definition's id rather than the typed id. The same values go out as chat lines and as one
     * info log line, and the method always returns 1 once the entry exists.
     */
    private static int probe(CommandSourceStack source, String id) {
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null) {
            return failMissing(source, id);
        }

        ExternalDimensionLoader.ProbeResult result = ExternalDimensionLoader.probe(source.m_81377_(), info.definition().id());
        source.m_288197_(() -> Component.m_237110_("command.solvezo.probe.header", id), false);
        source.m_288197_(() -> Component.m_237110_("command.solvezo.probe.key", result.dimensionKey()), false);
        source.m_288197_(() -> Component.m_237110_("command.solvezo.probe.field", "storage", result.storageField(), result.storageClass()), false);
        source.m_288197_(() -> Component.m_237110_("command.solvezo.probe.field", "executorExact",
                result.executorExactField(), result.executorExactClass()), false);
        source.m_288197_(() -> Component.m_237110_("command.solvezo.probe.field", "executorServiceExact",
                result.executorServiceExactField(), result.executorServiceExactClass()), false);
        source.m_288197_(() -> Component.m_237110_("command.solvezo.probe.field", "executorAssignable",
                result.executorAssignableField(), result.executorAssignableClass()), false);
        source.m_288197_(() -> Component.m_237110_("command.solvezo.probe.field", "resolvedExecutor",
                result.resolvedExecutorField(), result.resolvedExecutorClass()), false);
        source.m_288197_(() -> Component.m_237110_("command.solvezo.probe.field", "progressFactory",
                result.progressFactoryField(), result.progressFactoryClass()), false);
        source.m_288197_(() -> Component.m_237110_("command.solvezo.probe.levels", result.levelsField(), result.liveLevelCount()), false);
        source.m_288197_(() -> Component.m_237110_("command.solvezo.probe.overworld", result.overworldStemFound(), result.alreadyRegistered()), false);
        source.m_288197_(() -> Component.m_237110_("command.solvezo.probe.staged", result.stagedPathExists(), result.regionExists()), false);
        source.m_288197_(() -> Component.m_237110_("command.solvezo.probe.path", result.stagedPath()), false);

        SolveZo.LOGGER.info(
                "WDL probe {} key={} storage={}({}) executorExact={}({}) executorServiceExact={}({}) executorAssignable={}({}) resolvedExecutor={}({}) progressFactory={}({}) levels={} size={} stem={} registered={} staged={} region={} path={}",
                id,
                result.dimensionKey(),
                result.storageField(), result.storageClass(),
                result.executorExactField(), result.executorExactClass(),
                result.executorServiceExactField(), result.executorServiceExactClass(),
                result.executorAssignableField(), result.executorAssignableClass(),
                result.resolvedExecutorField(), result.resolvedExecutorClass(),
                result.progressFactoryField(), result.progressFactoryClass(),
                result.levelsField(), result.liveLevelCount(),
                result.overworldStemFound(), result.alreadyRegistered(),
                result.stagedPathExists(), result.regionExists(), result.stagedPath());
        return 1;
    }

    /**
     * Teleports the source's player into a loaded world. Catalog presence and READY are checked
     * before the player test, so a console source gets world errors first. Next come reset
     * admission, keyed by the string of player.m_20148_(), then timed-session admission, and
     * finally the level must be loaded. The destination comes from DestinationResolver for that
     * catalog entry.
     */
    private static int teleport(CommandSourceStack source, String id) {
        ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
        if (info == null) {
            return failMissing(source, id);
        }
        if (info.status() != ImportedWorldInfo.Status.READY) {
            return failNotReady(source, id, info.status().name());
        }
        // Any source whose entity is not a ServerPlayer, or that has no entity, gets player_only
        // and 0.
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("command.solvezo.tp.player_only"));
            return 0;
        }
        if (RuntimeResetManager.blocksAdmission(source.m_81377_(), id, "wdl_tp",
                player.m_20148_().toString())) {
            source.m_81352_(Component.m_237110_(
                    "command.solvezo.tp.session_blocked", id));
            return 0;
        }
        TimedDimensionSessionManager.Admission timedAdmission =
                TimedDimensionSessionManager.checkAdmission(source.m_81377_(), id);
        // When timed admission is denied, blocksAdmission is also called with the tp context. Its
        // return value is not used, and the reply is the same session_blocked error as the reset
        // check.
        if (!timedAdmission.allowed()) {
            TimedDimensionSessionManager.blocksAdmission(
                    source.m_81377_(), id, "wdl_tp", player.m_20148_().toString());
            source.m_81352_(Component.m_237110_(
                    "command.solvezo.tp.session_blocked", id));
            return 0;
        }

        ServerLevel target = ExternalDimensionLoader.getLoadedWorld(id).orElse(null);
        if (target == null) {
            source.m_81352_(Component.m_237110_(
                    "command.solvezo.tp.not_mounted", id, id, id));
            return 0;
        }

        AnchorPoint destination = DestinationResolver.resolve(source.m_81377_(), info);

        // from and to are dimension key strings, used only in the debug logs and the success
        // reply.
        String from = player.m_9236_().m_46472_().m_135782_().toString();
        String to   = target.m_46472_().m_135782_().toString();

        SolveZo.LOGGER.debug(
                "WDL admin teleport TP BEFORE id={} player={} from={} to={} " +
                "pos=({}, {}, {}) yaw={} pitch={}",
                id, player.m_36316_().getName(), from, to,
                destination.x(), destination.y(), destination.z(),
                destination.yaw(), destination.pitch());

        try {
            ManagedPlayerTeleport.Result result = ManagedPlayerTeleport.teleport(
                    player, target, destination.x(), destination.y(), destination.z(),
                    destination.yaw(), destination.pitch(), "wdl_tp_command", false);
            // An uncommitted result becomes an error using the failure's root message, or
            // not_committed when there is no failure. Travel history is cleared only after a
            // committed teleport.
            if (!result.committed()) {
                String message = result.failure() == null
                        ? "not_committed" : rootMessage(result.failure());
                source.m_81352_(Component.m_237110_(
                        "command.solvezo.tp.failed", id, message));
                return 0;
            }
            GateTravelHistoryManager.clear(player, "wdl_tp_command");

            SolveZo.LOGGER.debug(
                    "WDL admin teleport TP AFTER id={} player={} target={} " +
                    "pos=({}, {}, {})",
                    id, player.m_36316_().getName(), to,
                    destination.x(), destination.y(), destination.z());

            source.m_288197_(() -> Component.m_237110_(
                            "command.solvezo.tp.success",
                            id,
                            to,
                            String.format("%.2f", destination.x()),
                            String.format("%.2f", destination.y()),
                            String.format("%.2f", destination.z())),
                    false);
            return 1;
        } catch (Throwable t) {
            String message = rootMessage(t);
            SolveZo.LOGGER.error(
                    "WDL admin teleport teleport failed for '{}':", id, t);
            source.m_81352_(Component.m_237110_("command.solvezo.tp.failed", id, message));
            return 0;
        }
    }

    /**
     * Both helpers send an error and return 0, so callers can return their result directly.
     */
    private static int failMissing(CommandSourceStack source, String id) {
        source.m_81352_(Component.m_237110_("command.solvezo.world_missing", id));
        return 0;
    }

    private static int failNotReady(CommandSourceStack source, String id, String status) {
        source.m_81352_(Component.m_237110_("command.solvezo.world_not_ready", id, status));
        return 0;
    }

    /**
     * Follows getCause to the deepest throwable and returns its message, or its simple class name
     * when the message is null or blank. A RuntimeException wrapping IOException("disk full")
     * yields "disk full", while a bare NullPointerException with no message yields
     * NullPointerException.
     */
    private static String rootMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return (message != null && !message.isBlank()) ? message : current.getClass().getSimpleName();
    }
}
