/*
 * Keeps each online player's game mode, client clock and client difficulty in line with the
 * environment of the dimension they are in. Callers queue players through markDirty or a config
 * reload, and tickEnd reconciles those players at the end of the tick. Every 20 ticks it also
 * sweeps players whose dimension fixes anything or who still hold a lease. Game-mode control uses
 * a persisted lease recording the mode to restore: the lease is created when a fixed mode first
 * applies and cleared once the player is somewhere without one. Game-mode changes are deferred
 * while a forced exit, a session resume or a bed respawn is pending for the player.
 */
package com.solvezo.wdl.environment;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.DimensionEnvironmentDefinition;
import com.solvezo.wdl.saved.PlayerGameModeLeaseSavedData;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.entity.player.PlayerEvent;

public final class EnvironmentManager {
    /**
     * The safety sweep runs only on server ticks divisible by this, so tick 40 sweeps and tick 41
     * does not.
     */
    private static final long SAFETY_INTERVAL_TICKS = 20L;
    /**
     * 100 ticks between conflict warnings per player, so a warning at tick 200 suppresses further
     * ones until tick 300.
     */
    private static final long CONFLICT_LOG_INTERVAL_TICKS = 20L * 5L;
    /**
     * Players awaiting a full reconcile (dirty=true); tickEnd drains it each tick.
     */
    private static final Set<UUID> DIRTY = ConcurrentHashMap.newKeySet();
    /**
     * Per player UUID, the server tick at which the last conflict warning was logged.
     */
    private static final ConcurrentHashMap<UUID, Long> LAST_CONFLICT_LOG = new ConcurrentHashMap<>();

    private EnvironmentManager() {
    }

    public static void markDirty(ServerPlayer player) {
        if (player != null) DIRTY.add(player.m_20148_());
    }

    public static void markDirty(UUID playerId) {
        if (playerId != null) DIRTY.add(playerId);
    }

    /**
     * Queues every online player so that reloaded environment settings reach them at the next tick
     * end.
     */
    public static void onConfigReload(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            markDirty(player);
        }
    }

    /**
     * Only runtime state is dropped; the persisted lease stays, so the baseline can still be
     * restored later.
     */
    public static void onLogout(ServerPlayer player) {
        if (player == null) return;
        DIRTY.remove(player.m_20148_());
        LAST_CONFLICT_LOG.remove(player.m_20148_());
    }

    public static void clearRuntime() {
        DIRTY.clear();
        LAST_CONFLICT_LOG.clear();
    }

    /**
     * Vetoes mode changes that differ from the dimension's fixed mode. If no lease exists yet, one
     * is created from the mode the player has before this request, so the baseline is the
     * pre-request mode. If the lease cannot be stored, the request passes untouched.
     */
    public static void onPlayerChangeGameMode(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (WdlPlayerTransitionGuard.isEnvironmentTransitionPending(player.m_20148_())) return;

        DimensionEnvironmentDefinition environment = currentEnvironment(player);
        GameType fixed = environment.fixedGameType();
        if (fixed == null) return;

        MinecraftServer server = player.m_284548_().m_7654_();
        if (server != null) {
            PlayerGameModeLeaseSavedData data = PlayerGameModeLeaseSavedData.get(server);
            if (data.getLease(player.m_20148_()) == null) {
                PlayerGameModeLease lease = data.putIfAbsent(player.m_20148_(), new PlayerGameModeLease(
                        event.getCurrentGameMode(),
                        server.m_129783_().m_46467_()));
                if (lease == null) {
                    logConflictRateLimited(player,
                            "cannot persist GameMode lease; allowing request and declining fixed GameMode authority");
                    return;
                }
                SolveZo.LOGGER.info(
                        "WDL ENV_GM lease created from event player={} baseline={} target={}",
                        player.m_20148_(), lease.baselineGameMode(), fixed);
            }
        }

        // A request for the fixed mode itself is allowed through.
        if (event.getNewGameMode() == fixed) return;

        event.setCanceled(true);
        logConflictRateLimited(player,
                "rejected external game-mode request current={} requested={} fixed={}",
                event.getCurrentGameMode(), event.getNewGameMode(), fixed);
    }

    public static void tickEnd(MinecraftServer server) {
        if (server == null) return;

        // Iterates a snapshot and removes each id before reconciling it, so a mark added during
        // reconcile survives to the next tick; ids of players no longer online are simply dropped.
        for (UUID playerId : DIRTY.toArray(UUID[]::new)) {
            DIRTY.remove(playerId);
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) reconcile(player, true);
        }

        long now = server.m_129921_();
        if (now % SAFETY_INTERVAL_TICKS != 0L) return;
        PlayerGameModeLeaseSavedData leases = PlayerGameModeLeaseSavedData.get(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            DimensionEnvironmentDefinition environment = currentEnvironment(player);
            // A lease counts even where nothing is fixed, so a lease left over from a fixed
            // dimension is restored and cleared by this sweep.
            boolean needsSafety = environment.hasFixedTime()
                    || environment.hasFixedDifficulty()
                    || environment.hasFixedGameMode()
                    || leases.getLease(player.m_20148_()) != null;
            // With dirty=false, time and difficulty packets are sent only for fixed values.
            if (needsSafety) reconcile(player, false);
        }
    }

    /**
     * dirty forces time and difficulty packets even where nothing is fixed, so a player leaving a
     * fixed dimension gets the level's own values back.
     */
    private static void reconcile(ServerPlayer player, boolean dirty) {
        DimensionEnvironmentDefinition environment = currentEnvironment(player);
        reconcileGameMode(player, environment);
        reconcileClientTime(player, environment, dirty);
        reconcileClientDifficulty(player, environment, dirty);
    }

    /**
     * With a fixed mode, it makes sure a lease holding the current mode as baseline exists, then
     * forces the fixed mode. Without one, it restores the lease's baseline once and clears the
     * lease whether or not the restore held.
     */
    private static void reconcileGameMode(ServerPlayer player, DimensionEnvironmentDefinition environment) {
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) return;
        PlayerGameModeLeaseSavedData data = PlayerGameModeLeaseSavedData.get(server);
        PlayerGameModeLease lease = data.getLease(player.m_20148_());
        GameType fixed = environment.fixedGameType();

        if (fixed != null) {
            if (lease == null) {
                GameType baseline = actualGameType(player);
                lease = data.putIfAbsent(player.m_20148_(), new PlayerGameModeLease(
                        baseline,
                        server.m_129783_().m_46467_()));
                if (lease == null) {
                    logConflictRateLimited(player,
                            "cannot persist GameMode lease; declining fixed GameMode authority target={}", fixed);
                    return;
                }
                SolveZo.LOGGER.info(
                        "WDL ENV_GM lease created player={} baseline={} target={}",
                        player.m_20148_(), lease.baselineGameMode(), fixed);
            }
            // The lease is created before the pending-transition check, so the baseline is
            // captured even when enforcement waits for a later pass.
            if (actualGameType(player) != fixed) {
                if (WdlPlayerTransitionGuard.isEnvironmentTransitionPending(player.m_20148_())) return;
                player.m_143403_(fixed);
                // The mode is read again because the change may not have taken effect; the result
                // is only a warning, and the next pass tries again.
                if (actualGameType(player) != fixed) {
                    logConflictRateLimited(player,
                            "fixed game-mode enforcement did not commit requested={} actual={}", fixed,
                            actualGameType(player));
                }
            }
            return;
        }

        if (lease == null) return;

        // Returning here keeps the lease, so restoration is retried on a later pass.
        if (WdlPlayerTransitionGuard.isEnvironmentTransitionPending(player.m_20148_())) return;

        GameType baseline = lease.baselineGameMode();
        if (actualGameType(player) != baseline) {
            player.m_143403_(baseline);
        }
        GameType actual = actualGameType(player);
        if (actual != baseline) {
            logConflictRateLimited(player,
                    "game-mode restoration changed/vetoed baseline={} actual={}; WDL relinquishing authority",
                    baseline, actual);
        }
        // The lease and the log throttle are cleared even if the mode did not return to baseline,
        // so the mode is no longer contested.
        data.clear(player.m_20148_());
        LAST_CONFLICT_LOG.remove(player.m_20148_());
        SolveZo.LOGGER.info(
                "WDL ENV_GM lease cleared player={} baseline={} final={}",
                player.m_20148_(), baseline, actual);
    }

    private static void reconcileClientTime(ServerPlayer player, DimensionEnvironmentDefinition environment, boolean dirty) {
        // Non-dirty passes only resend a fixed time.
        if (!dirty && !environment.hasFixedTime()) return;
        ServerLevel level = player.m_284548_();
        if (environment.hasFixedTime()) {
            long fixed = environment.fixedTime();
            // a fixed time of 0 is sent as the equivalent 24000
            long wireDayTime = fixed == 0L ? 24000L : fixed;
            // The daylight-cycle flag is false, so the client does not advance its clock past the
            // fixed time.
            player.f_8906_.m_9829_(new ClientboundSetTimePacket(level.m_46467_(), wireDayTime, false));
        } else {
            boolean daylightCycle = level.m_46469_().m_46207_(GameRules.f_46140_);
            // Resends the level's own day time with the doDaylightCycle rule, replacing a fixed
            // clock the client may still show.
            player.f_8906_.m_9829_(new ClientboundSetTimePacket(level.m_46467_(), level.m_46468_(), daylightCycle));
        }
    }

    private static void reconcileClientDifficulty(ServerPlayer player, DimensionEnvironmentDefinition environment, boolean dirty) {
        if (!dirty && !environment.hasFixedDifficulty()) return;
        ServerLevel level = player.m_284548_();
        if (environment.hasFixedDifficulty()) {
            // A fixed difficulty is always sent as locked.
            player.f_8906_.m_9829_(new ClientboundChangeDifficultyPacket(environment.fixedDifficulty(), true));
        } else {
            // Otherwise the level's own difficulty and its lock flag are sent.
            player.f_8906_.m_9829_(new ClientboundChangeDifficultyPacket(level.m_46791_(), level.m_6106_().m_5474_()));
        }
    }

    /**
     * Unparsable dimension ids, ids missing from the catalog and disabled definitions all fall
     * back to the inherit environment.
     */
    private static DimensionEnvironmentDefinition currentEnvironment(ServerPlayer player) {
        ResourceLocation location = player.m_284548_().m_46472_().m_135782_();
        RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(location).orElse(null);
        if (parsed == null || DimensionCatalog.get(parsed.logicalId()).isEmpty()) {
            return DimensionEnvironmentDefinition.inherit();
        }
        return DimensionCatalog.get(parsed.logicalId())
                .filter(info -> info.definition().enabled())
                .map(info -> info.definition().environment())
                .orElseGet(DimensionEnvironmentDefinition::inherit);
    }

    private static GameType actualGameType(ServerPlayer player) {
        return player.f_8941_.m_9290_();
    }

    /**
     * Logs at most once per CONFLICT_LOG_INTERVAL_TICKS per player, and reads the tick as 0 when
     * there is no server. The player UUID is put before args so that it fills the first
     * placeholder.
     */
    private static void logConflictRateLimited(ServerPlayer player, String message, Object... args) {
        MinecraftServer server = player.m_284548_().m_7654_();
        long now = server == null ? 0L : server.m_129921_();
        Long previous = LAST_CONFLICT_LOG.get(player.m_20148_());
        if (previous != null && now - previous < CONFLICT_LOG_INTERVAL_TICKS) return;
        LAST_CONFLICT_LOG.put(player.m_20148_(), now);
        Object[] withPlayer = new Object[args.length + 1];
        withPlayer[0] = player.m_20148_();
        System.arraycopy(args, 0, withPlayer, 1, args.length);
        SolveZo.LOGGER.warn("WDL ENV_GM player={} " + message, withPlayer);
    }
}
