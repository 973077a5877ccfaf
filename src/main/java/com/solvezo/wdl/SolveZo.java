/*
 * Wires the mod into Forge: the constructor registers content on the mod event bus and subscribes
 * the static handlers below on the Forge event bus. Server lifecycle events drive startup (config,
 * delete recovery, catalog), the per-tick work of the runtime managers, and teardown of their
 * state. Player login, logout, clone, respawn, spawn, game-mode and dimension events are passed to
 * the managers in fixed orders. Nothing here holds state of its own; each handler only sets the
 * order in which the managers are called.
 */
package com.solvezo.wdl;

import com.solvezo.wdl.admin.WdlAdminDeleteConfirmationStore;
import com.solvezo.wdl.admin.WdlAdminDimensionDeleteTransaction;
import com.solvezo.wdl.admin.WdlAdminMutationLimiter;
import com.solvezo.wdl.admin.WdlAdminRecoveryState;
import com.solvezo.wdl.admin.WdlAdminRequestLimiter;
import com.solvezo.wdl.command.WdlCommands;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.environment.EnvironmentManager;
import com.solvezo.wdl.gate.GateRuntimeManager;
import com.solvezo.wdl.gatehistory.GateTravelHistoryManager;
import com.solvezo.wdl.network.WdlNetwork;
import com.solvezo.wdl.presentation.PlayerPresentation;
import com.solvezo.wdl.registry.ModBlocks;
import com.solvezo.wdl.registry.ModCreativeTabs;
import com.solvezo.wdl.registry.ModItems;
import com.solvezo.wdl.registry.ModMenus;
import com.solvezo.wdl.respawn.RespawnManager;
import com.solvezo.wdl.session.PlayerSessionResumeManager;
import com.solvezo.wdl.timedsession.ForcedExitManager;
import com.solvezo.wdl.timedsession.TimedDimensionSessionManager;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.ImportedWorldMetadataCache;
import com.solvezo.wdl.world.runtime.ResidentResetCompatibilityPolicy;
import com.solvezo.wdl.world.runtime.RuntimeDimensionPins;
import com.solvezo.wdl.world.runtime.ValkyrienSkiesCompat;
import com.solvezo.wdl.world.runtime.reset.RuntimeResetManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerSetSpawnEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("solvezo")
public final class SolveZo {
    public static final Logger LOGGER = LoggerFactory.getLogger("solvezo");

    public SolveZo() {
        // ModItems reads the advanced igniter's durability once, when its supplier runs.
        WdlConfigManager.bootstrapStartupItemSettings();
        // Content registries go on the mod bus, which carries load-time events such as registry
        // and setup events, while gameplay and server events arrive on MinecraftForge.EVENT_BUS.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModMenus.register(modEventBus);
        ModCreativeTabs.register(modEventBus);
        // Network messages are registered when common setup fires on the mod bus, after the
        // constructor has returned.
        modEventBus.addListener((FMLCommonSetupEvent event) -> WdlNetwork.registerMessages());
        // Registering the class rather than an instance subscribes only its static @SubscribeEvent
        // methods, which is why every handler here is static.
        MinecraftForge.EVENT_BUS.register(SolveZo.class);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Runs on each RegisterCommandsEvent, so the commands are added to the dispatcher supplied
        // with that event.
        WdlCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // The delete recovery checks gate destinations against the loaded dimensions, so the config
        // is loaded before it; it edits config files without reloading them, so the catalog
        // refresh loads them again after it.
        WdlConfigManager.reload();
        WdlAdminDimensionDeleteTransaction.recoverAndProcessStartup(event.getServer());
        DimensionCatalog.refreshAndLog();
        ResidentResetCompatibilityPolicy.initializeForServer(event.getServer());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // ServerTickEvent fires in a START and an END phase on every tick. END runs only the reset
        // and environment steps and returns, and all other work happens at START.
        if (event.phase == TickEvent.Phase.END) {
            RuntimeResetManager.tickEnd(server);
            EnvironmentManager.tickEnd(server);
            return;
        }
        // Within START the external loader's lifecycle queues are processed between the reset
        // manager's pre- and post-lifecycle steps, in exactly that order.
        RuntimeResetManager.tickStartPreLifecycle(server);
        ExternalDimensionLoader.processLifecycleQueuesAtServerTickStart(server);
        RuntimeResetManager.tickStartPostLifecycle(server);
        // Activity is updated only after the lifecycle queues have run, so an auto-unload queued
        // here is handled by that step at a later tick's start.
        ExternalDimensionLoader.updateLoadedDimensionActivityAndQueueAutoUnload(server);
        ExternalDimensionLoader.reconcileKeepLoadedDimensions(server, false);
        TimedDimensionSessionManager.tick(server);
        // Between expiry and the exit: a resume sees the claim the expiry made and backs off.
        PlayerSessionResumeManager.tick(server);
        // Respawn, gate and presentation work runs after the session, resume and forced-exit steps
        // of the same tick.
        ForcedExitManager.tick(server);
        RespawnManager.tick(server);
        GateRuntimeManager.tick(server);
        PlayerPresentation.tick(server);
    }

    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern both filters and binds: for any entity that is not a ServerPlayer the
        // handler returns before any manager is called.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Forced exit runs before session resume at login, and logout calls them in the reverse
        // order.
        ForcedExitManager.onLogin(player);
        PlayerSessionResumeManager.onLogin(player);
        // The string is a reason tag for the reset guard; the same guard runs with
        // "dimension_change" when a player changes dimension.
        RuntimeResetManager.guardCurrentPhysicalPlayer(player, "login");
        // The environment is only marked dirty here, as it is after respawn and dimension change,
        // instead of being applied directly.
        EnvironmentManager.markDirty(player);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerSessionResumeManager.onLogout(player);
        ForcedExitManager.onLogout(player);
        RespawnManager.onLogout(player);
        EnvironmentManager.onLogout(player);
        // The two limiters and the delete confirmation store are cleared for the player's
        // identifier, so a reconnecting player starts with empty limits and no pending delete
        // confirmation.
        WdlAdminRequestLimiter.clear(player.m_20148_());
        WdlAdminMutationLimiter.clear(player.m_20148_());
        WdlAdminDeleteConfirmationStore.clear(player.m_20148_());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // A forced exit takes priority over the respawn rules.
        ForcedExitManager.onClone(event);
        RespawnManager.onClone(event);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ForcedExitManager.onRespawn(player);
        RespawnManager.onRespawn(event);
        EnvironmentManager.markDirty(player);
    }

    @SubscribeEvent
    public static void onSetSpawn(PlayerSetSpawnEvent event) {
        RespawnManager.onPlayerSetSpawn(event);
    }

    @SubscribeEvent
    public static void onChangeGameMode(PlayerEvent.PlayerChangeGameModeEvent event) {
        EnvironmentManager.onPlayerChangeGameMode(event);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // These three receive the raw event and run before the ServerPlayer check, so only the
        // reset guard and the dirty mark depend on it.
        GateTravelHistoryManager.onPlayerChangedDimension(event);
        TimedDimensionSessionManager.onPlayerChangedDimension(event);
        ForcedExitManager.onPlayerChangedDimension(event);
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        RuntimeResetManager.guardCurrentPhysicalPlayer(player, "dimension_change");
        EnvironmentManager.markDirty(player);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Levels are still live here.
        RuntimeResetManager.onServerStopping(event.getServer());
        PlayerSessionResumeManager.onServerStopping(event.getServer());
        // Shutdown of the external loader begins only after reset and session resume have handled
        // stopping.
        ExternalDimensionLoader.beginShutdown(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // ServerStopped fires after the levels are gone, and each call clears one manager's static
        // runtime state, so a later server start in the same process begins empty.
        GateRuntimeManager.resetRuntimeState();
        GateTravelHistoryManager.clearRuntimeMarkers();
        RespawnManager.clear();
        ForcedExitManager.clearRuntime();
        PlayerSessionResumeManager.clearRuntime();
        EnvironmentManager.clearRuntime();
        PlayerPresentation.clearRuntime();
        RuntimeResetManager.clearRuntime();
        ExternalDimensionLoader.resetRuntimeState();
        ResidentResetCompatibilityPolicy.clearRuntime();
        ValkyrienSkiesCompat.clearRuntimeState();
        ImportedWorldMetadataCache.clear();
        WdlAdminRequestLimiter.clearAll();
        WdlAdminMutationLimiter.clearAll();
        WdlAdminDeleteConfirmationStore.clearAll();
        WdlAdminRecoveryState.clear();
        // Last, after the others have released their own pins.
        RuntimeDimensionPins.clearRuntime();
    }
}
