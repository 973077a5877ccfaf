/*
 * Moves a player back to the newest return point in their history, or falls back to
 * teleportOverworld when the history is empty. request refuses a second transfer while one is
 * pending. resolveAndStart then walks the history from the newest entry, pruning unusable entries
 * and retrying. When the target is a solvezo dimension that is not loaded yet, it pins the
 * dimension, starts loading and stores a PendingReturn in PENDING; tick polls that request until
 * it teleports or is cancelled. Every path that removes a pending request also unpins its token.
 */
package com.solvezo.wdl.returnhistory;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.OverworldReturnResolver;
import com.solvezo.wdl.world.runtime.RuntimeDimensionPins;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class ReturnTransferManager {
    /**
     * 6000 ticks, which is five minutes at the usual 20 ticks per second.
     */
    private static final long RETURN_TIMEOUT_TICKS = 6000L;
    /**
     * Holds at most one pending return per player, keyed by the player's UUID.
     */
    private static final Map<UUID, PendingReturn> PENDING = new ConcurrentHashMap<>();

    private ReturnTransferManager() {
    }

    public static boolean request(ServerPlayer player, Cause cause, int scrollXpCost, boolean creative) {
        UUID playerId = player.m_20148_();
        if (PENDING.containsKey(playerId)) {
            player.m_5661_(Component.m_237113_("WDL: a return transfer is already pending."), true);
            return false;
        }
        // A negative cost is raised to 0, so chargeScrollIfNeeded never adds levels.
        return resolveAndStart(player, cause, Math.max(0, scrollXpCost), creative);
    }

    private static boolean resolveAndStart(ServerPlayer player, Cause cause, int scrollXpCost, boolean creative) {
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) {
            return false;
        }
        // Each continue follows pruneExpected on the entry just peeked, which removes it. The
        // history therefore shrinks every pass until a return, or until it empties and the
        // Overworld fallback runs.
        while (true) {
            ReturnHistoryEntry entry = ReturnHistoryManager.peekNewest(server, player.m_20148_());
            if (entry == null) {
                // The empty-history fallback passes false, so nothing is cleared.
                return teleportOverworld(player, cause, scrollXpCost, creative, false);
            }
            ResourceLocation targetId = ResourceLocation.m_135820_(entry.sourceDimension());
            if (targetId == null) {
                ReturnHistoryManager.pruneExpected(server, player.m_20148_(), entry.entryId(), "malformed_dimension");
                continue;
            }
            String wdlId = null;
            ServerLevel targetLevel;
            // Only the solvezo namespace goes through the catalog and loader. The path part
            // becomes the id used for those lookups and for the pin.
            if ("solvezo".equals(targetId.m_135827_())) {
                wdlId = targetId.m_135815_();
                ImportedWorldInfo info = DimensionCatalog.get(wdlId).orElse(null);
                if (info == null || !info.definition().enabled() || info.status() != ImportedWorldInfo.Status.READY) {
                    ReturnHistoryManager.pruneExpected(server, player.m_20148_(), entry.entryId(), "definition_missing_disabled_or_not_ready");
                    continue;
                }
                targetLevel = ExternalDimensionLoader.getLoadedWorld(wdlId).orElse(null);
                // The world is not loaded yet, so the method pins under a per-cause, per-player
                // token, starts loading and hands over to tick. It returns true even though no
                // teleport has happened yet.
                if (targetLevel == null) {
                    String token = token(cause, player.m_20148_());
                    RuntimeDimensionPins.pin(wdlId, token);
                    ExternalDimensionLoader.ensureLoaded(server, info);
                    // startedGameTime comes from the same call tick uses for now, so the timeout
                    // compares like values.
                    PendingReturn pending = new PendingReturn(player.m_20148_(), cause,
                            player.m_284548_().m_46472_().m_135782_().toString(), entry.entryId(),
                            entry.sourceDimension(), wdlId, server.m_129783_().m_46467_(), scrollXpCost, creative, token);
                    PENDING.put(player.m_20148_(), pending);
                    SolveZo.LOGGER.info("WDL RETURN PENDING player={} cause={} entry={} target={} token={}",
                            player.m_20148_(), cause, entry.entryId(), entry.sourceDimension(), token);
                    player.m_5661_(Component.m_237113_("WDL: preparing previous dimension..."), true);
                    return true;
                }
            } else {
                ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, targetId);
                targetLevel = server.m_129880_(key);
                // A missing level outside solvezo fails without pruning, so the entry stays for a
                // later attempt.
                if (targetLevel == null) {
                    SolveZo.LOGGER.warn("WDL RETURN FAIL player={} cause={} target={} reason=non_wdl_level_unavailable",
                            player.m_20148_(), cause, targetId);
                    player.m_5661_(Component.m_237113_("WDL: previous dimension is temporarily unavailable."), true);
                    return false;
                }
            }
            // teleportHistoryEntry prunes the entry when no safe spot exists, but keeps it when
            // the teleport throws. The check below tells these two cases apart.
            if (teleportHistoryEntry(player, targetLevel, entry, cause, scrollXpCost, creative)) {
                return true;
            }
            // Stop if the failed entry was kept; if it was pruned, try the next one.
            ReturnHistoryEntry afterFailure = ReturnHistoryManager.peekNewest(server, player.m_20148_());
            if (afterFailure != null && afterFailure.entryId().equals(entry.entryId())) {
                return false;
            }
        }
    }

    /**
     * Walks a snapshot array so that cancel and finish can remove from PENDING during the loop.
     * Checks run in a fixed order: offline, dimension change, timeout, history change, target
     * validity, loading, then XP.
     */
    public static void tick(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        for (PendingReturn pending : PENDING.values().toArray(PendingReturn[]::new)) {
            // Skips requests that were already removed after the snapshot was taken.
            if (!PENDING.containsKey(pending.playerId())) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(pending.playerId());
            if (player == null) {
                // The player is offline, so the request is only unpinned and logged, with no
                // message.
                cancelPending(pending, "player_offline", false);
                continue;
            }
            // Leaving the dimension the request was made from cancels it, compared by the id
            // string stored at request time.
            if (!player.m_284548_().m_46472_().m_135782_().toString().equals(pending.sourceDimensionAtRequest())) {
                cancelPending(pending, "source_changed", true, player);
                continue;
            }
            // For example, a request started at game time 1000 is cancelled once now reaches 7001.
            if (now - pending.startedGameTime() > RETURN_TIMEOUT_TICKS) {
                cancelPending(pending, "timeout", true, player);
                continue;
            }
            ReturnHistoryEntry newest = ReturnHistoryManager.peekNewest(server, pending.playerId());
            // The request is bound to one entry id, so any push, pop or prune that changes the
            // newest entry cancels it rather than sending the player somewhere else.
            if (newest == null || !newest.entryId().equals(pending.expectedEntryId())) {
                cancelPending(pending, "history_changed", true, player);
                continue;
            }
            ImportedWorldInfo info = DimensionCatalog.get(pending.wdlTargetId()).orElse(null);
            // The target became invalid while waiting. The entry is pruned, this request is
            // released, and resolution restarts at once from the next entry, which may create a
            // new pending request.
            if (info == null || !info.definition().enabled() || info.status() != ImportedWorldInfo.Status.READY) {
                ReturnHistoryManager.pruneExpected(server, pending.playerId(), pending.expectedEntryId(), "target_became_permanently_invalid");
                finishPending(pending);
                resolveAndStart(player, pending.cause(), pending.scrollXpCost(), pending.creative());
                continue;
            }
            ServerLevel target = ExternalDimensionLoader.getLoadedWorld(pending.wdlTargetId()).orElse(null);
            if (target == null) {
                // Still loading, so ensureLoaded is called again on each tick until the world
                // appears or an earlier check cancels the request.
                ExternalDimensionLoader.ensureLoaded(server, info);
                continue;
            }
            // Reject a scroll request whose XP disappeared while the target was loading.
            if (pending.cause() == Cause.RETURN_SCROLL && !pending.creative() && player.f_36078_ < pending.scrollXpCost()) {
                // This overload passes no player, so the generic canceled message is skipped and
                // only the specific one below is shown.
                cancelPending(pending, "scroll_xp_no_longer_available", true);
                player.m_5661_(Component.m_237113_("WDL: Return Scroll canceled because the required XP levels are no longer available."), true);
                continue;
            }
            // Target is loaded: make one teleport attempt and finish the pending request either way.
            boolean success = teleportHistoryEntry(player, target, newest, pending.cause(), pending.scrollXpCost(), pending.creative());
            finishPending(pending);
            if (!success) {
                ReturnHistoryEntry afterFailure = ReturnHistoryManager.peekNewest(server, pending.playerId());
                if (afterFailure == null || !afterFailure.entryId().equals(newest.entryId())) {
                    // The failed entry was pruned; continue with the next history entry.
                    resolveAndStart(player, pending.cause(), pending.scrollXpCost(), pending.creative());
                }
            }
        }
    }

    /**
     * Makes one teleport attempt. With no safe spot it prunes the entry and returns false; if the
     * teleport throws it keeps the entry and returns false. On success it pops the entry and
     * charges the scroll, so XP is taken only after the move has happened.
     */
    private static boolean teleportHistoryEntry(ServerPlayer player, ServerLevel target, ReturnHistoryEntry entry, Cause cause, int scrollXpCost, boolean creative) {
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) {
            return false;
        }
        Optional<GateReturnPointResolver.Target> safe = GateReturnPointResolver.resolveSafe(target, entry);
        if (safe.isEmpty()) {
            ReturnHistoryManager.pruneExpected(server, player.m_20148_(), entry.entryId(), "return_area_blocked");
            return false;
        }
        GateReturnPointResolver.Target point = safe.get();
        try {
            player.m_8999_(target, point.x(), point.y(), point.z(), point.yaw(), point.pitch());
            player.f_19789_ = 0.0F;
        } catch (Throwable failure) {
            SolveZo.LOGGER.error("WDL RETURN FAIL player={} cause={} entry={} reason=teleport_exception",
                    player.m_20148_(), cause, entry.entryId(), failure);
            player.m_5661_(Component.m_237113_("WDL: return teleport failed. Your history was kept."), true);
            return false;
        }
        // A failed pop is only logged, and the method still reports success because the player has
        // already moved.
        if (!ReturnHistoryManager.popExpected(server, player.m_20148_(), entry.entryId())) {
            SolveZo.LOGGER.warn("WDL RETURN COMPLETE player={} cause={} entry={} note=history_changed_after_teleport",
                    player.m_20148_(), cause, entry.entryId());
        }
        chargeScrollIfNeeded(player, cause, scrollXpCost, creative);
        player.m_5661_(Component.m_237113_("WDL: returned to the previous Gate origin."), true);
        SolveZo.LOGGER.info("WDL RETURN COMPLETE player={} cause={} entry={} target={}", player.m_20148_(), cause, entry.entryId(), entry.sourceDimension());
        return true;
    }

    /**
     * clearHistory is true only when called from directOverworld.
     */
    private static boolean teleportOverworld(ServerPlayer player, Cause cause, int scrollXpCost, boolean creative, boolean clearHistory) {
        try {
            OverworldReturnResolver.Target target = OverworldReturnResolver.resolve(player);
            player.m_8999_(target.level(), target.x(), target.y(), target.z(), target.yaw(), target.pitch());
            player.f_19789_ = 0.0F;
        } catch (Throwable failure) {
            SolveZo.LOGGER.error("WDL RETURN FAIL player={} cause={} reason=overworld_fallback_failed",
                    player.m_20148_(), cause, failure);
            return false;
        }
        // History is cleared only after the teleport has succeeded, so a failed fallback keeps it.
        if (clearHistory) {
            ReturnHistoryManager.clear(player.m_284548_().m_7654_(), player.m_20148_(), "direct_overworld_return");
        }
        chargeScrollIfNeeded(player, cause, scrollXpCost, creative);
        player.m_5661_(Component.m_237113_("WDL: returned to the Overworld."), true);
        SolveZo.LOGGER.info("WDL RETURN COMPLETE player={} cause={} target=minecraft:overworld", player.m_20148_(), cause);
        return true;
    }

    /**
     * Ignores history entirely and clears it after a successful teleport.
     */
    public static boolean directOverworld(ServerPlayer player, Cause cause, int scrollXpCost, boolean creative) {
        return teleportOverworld(player, cause, scrollXpCost, creative, true);
    }

    private static void chargeScrollIfNeeded(ServerPlayer player, Cause cause, int scrollXpCost, boolean creative) {
        // Only scroll returns outside creative with a positive cost are charged.
        if (cause == Cause.RETURN_SCROLL && !creative && scrollXpCost > 0) {
            player.m_6749_(-scrollXpCost);
        }
    }

    /**
     * Removes whatever request the player has, unlike cancelPending, which removes only the exact
     * instance passed to it.
     */
    public static void cancelForPlayer(UUID playerId, String reason) {
        PendingReturn pending = PENDING.remove(playerId);
        if (pending != null) {
            RuntimeDimensionPins.unpin(pending.wdlTargetId(), pending.pinToken());
            SolveZo.LOGGER.info("WDL RETURN FAIL player={} cause={} reason={}", playerId, pending.cause(), reason);
        }
    }

    private static void cancelPending(PendingReturn pending, String reason, boolean notify) {
        cancelPending(pending, reason, notify, null);
    }

    private static void cancelPending(PendingReturn pending, String reason, boolean notify, ServerPlayer player) {
        // The conditional remove makes a repeated cancel of the same request a no-op, so its pin
        // is released once, and it leaves a newer request for the same player untouched.
        if (!PENDING.remove(pending.playerId(), pending)) {
            return;
        }
        RuntimeDimensionPins.unpin(pending.wdlTargetId(), pending.pinToken());
        SolveZo.LOGGER.info("WDL RETURN FAIL player={} cause={} reason={}",
                pending.playerId(), pending.cause(), reason);
        if (notify && player != null) {
            player.m_5661_(Component.m_237113_("WDL: return transfer canceled."), true);
        }
    }

    /**
     * Removes only this exact instance from PENDING, then unpins its token.
     */
    private static void finishPending(PendingReturn pending) {
        PENDING.remove(pending.playerId(), pending);
        RuntimeDimensionPins.unpin(pending.wdlTargetId(), pending.pinToken());
    }

    /**
     * Unpins every pending request before emptying the map, and notifies no player.
     */
    public static void clearRuntime() {
        for (PendingReturn pending : PENDING.values()) {
            RuntimeDimensionPins.unpin(pending.wdlTargetId(), pending.pinToken());
        }
        PENDING.clear();
    }

    /**
     * The token is distinct per cause and player, for example "return:return_scroll:" followed by
     * the UUID.
     */
    private static String token(Cause cause, UUID playerId) {
        return "return:" + cause.name().toLowerCase() + ":" + playerId;
    }

    public enum Cause {
        RETURN_GATE,
        RETURN_SCROLL
    }

    /**
     * targetDimension is the entry's full dimension string, and wdlTargetId is its path part, used
     * for catalog, loader and pin calls.
     */
    private record PendingReturn(UUID playerId, Cause cause, String sourceDimensionAtRequest, String expectedEntryId, String targetDimension, String wdlTargetId, long startedGameTime, int scrollXpCost, boolean creative, String pinToken) {
    }
}
