/*
 * Turns an igniter click on a valid frame into an open dimension gate, and handles gate expiry,
 * invalidation and player traversal. tryActivate runs preflight checks, reserves the physical
 * frame, pins an imported destination and records a PendingActivation for the player.
 * processPending then re-checks everything and commits, either on the same call or on a later tick
 * while the destination world is still loading or a rotation is waiting. Committed gates are
 * stored in GateSavedData, and tick closes records that have expired or become invalid, writing
 * reopen cooldowns keyed by physical frame. onEntityInside moves players through open gates,
 * landing them by reverse travel history or by a fallback point.
 */
package com.solvezo.wdl.gate;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.block.WdlPortalBlock;
import com.solvezo.wdl.config.GateDefinition;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.gatehistory.GateTravelHistoryEntry;
import com.solvezo.wdl.gatehistory.GateTravelHistoryManager;
import com.solvezo.wdl.gatehistory.GateTravelPointResolver;
import com.solvezo.wdl.policy.DimensionPolicyManager;
import com.solvezo.wdl.policy.PolicyDecision;
import com.solvezo.wdl.presentation.PlayerPresentation;
import com.solvezo.wdl.registry.ModBlocks;
import com.solvezo.wdl.registry.ModItems;
import com.solvezo.wdl.saved.AnchorPoint;
import com.solvezo.wdl.saved.GateCooldownSavedData;
import com.solvezo.wdl.saved.GateSavedData;
import com.solvezo.wdl.timedsession.PreviousExitPoint;
import com.solvezo.wdl.timedsession.TimedDimensionSessionManager;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.DestinationResolver;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.ManagedPlayerTeleport;
import com.solvezo.wdl.world.runtime.OverworldReturnResolver;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.RuntimeDimensionPins;
import com.solvezo.wdl.world.runtime.reset.RuntimeResetManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * All state is static. The three concurrent maps live only in memory, while open gates and
 * cooldowns live in saved data, so a restart or resetRuntimeState drops pending activations and
 * reservations but keeps gate records.
 */
public final class GateRuntimeManager {
    /**
     * Holds at most one activation per player UUID. Removal elsewhere uses remove(key, value),
     * which matches only that exact PendingActivation, so an outdated snapshot cannot cancel or
     * commit a newer activation by the same player.
     */
    private static final ConcurrentHashMap<UUID, PendingActivation> PENDING = new ConcurrentHashMap<UUID, PendingActivation>();
    /**
     * Maps each physical frame to the player whose activation holds it. A reservation counts only
     * while that player's PENDING entry points at the same frame; cleanupOrphanReservations drops
     * any other.
     */
    private static final ConcurrentHashMap<PhysicalGateId, UUID> FRAME_RESERVATIONS =
            new ConcurrentHashMap<PhysicalGateId, UUID>();
    /**
     * Wall-clock milliseconds of each player's last decided portal use, read as a one-second
     * debounce in onEntityInside. Silent early returns in that method do not update it.
     */
    private static final ConcurrentHashMap<UUID, Long> LAST_PORTAL_USE = new ConcurrentHashMap<UUID, Long>();
    /**
     * 20 × 300 = 6000 ticks, which is five minutes at 20 ticks per second, measured from
     * startedGameTime.
     */
    private static final long ACTIVATION_TIMEOUT_TICKS = 20L * 300L;

    private GateRuntimeManager() {
    }

    /**
     * Returns PASS only when the igniter has no registry id or no gate matches the clicked block,
     * so other handlers can still act. Every refusal after that returns FAIL with a message.
     * SUCCESS means a pending activation was installed, even if its commit is still waiting on a
     * later tick.
     */
    public static InteractionResult tryActivate(ServerPlayer player, InteractionHand hand, BlockPos clicked) {
        ServerLevel level = player.m_284548_();
        ItemStack igniter = player.m_21120_(hand);
        ResourceLocation igniterId = ForgeRegistries.ITEMS.getKey(igniter.m_41720_());
        if (igniterId == null) {
            return InteractionResult.PASS;
        }
        // A creative master igniter skips policy checks, costs and cooldown blocking, and it is
        // never consumed in consumeIgniter.
        boolean creativeMaster = GateResolver.isCreativeMaster(igniterId);
        GateResolver.Resolution resolution = GateResolver.resolve(level, clicked, igniterId);
        if (resolution.status() == GateResolver.Status.NONE) {
            return InteractionResult.PASS;
        }
        if (resolution.status() == GateResolver.Status.AMBIGUOUS) {
            PlayerPresentation.chat(player, Component.m_237115_(
                    creativeMaster
                            ? "message.solvezo.gate.ambiguous_creative"
                            : "message.solvezo.gate.ambiguous"));
            SolveZo.LOGGER.error("WDL GATE_AMBIGUOUS source={} pos={},{},{} igniter={} matches={}",
                    level.m_46472_().m_135782_(), clicked.m_123341_(), clicked.m_123342_(), clicked.m_123343_(),
                    igniterId, String.join(",", resolution.conflictingGateIds()));
            return InteractionResult.FAIL;
        }
        GateResolver.Match match = resolution.match();
        GateDefinition def = match.definition();
        GateFrame frame = match.frame();
        PhysicalGateId physicalGateId = PhysicalGateId.of(level, frame);
        // Besides answering, this call closes any expired or invalid records for the same frame,
        // so a dead record does not stop the frame from being relit.
        if (isFrameAlreadyActive(level.m_7654_(), level, physicalGateId)) {
            PlayerPresentation.actionBarShort(player,
                    Component.m_237115_("message.solvezo.gate.already_open"));
            return InteractionResult.FAIL;
        }
        // The phase string only labels log lines; "commit" is the other value, used in
        // processPending.
        if (cooldownBlocksActivation(level.m_7654_(), player, physicalGateId, creativeMaster, "preflight")) {
            return InteractionResult.FAIL;
        }
        // Checked before reserving, so a second click by a player who is already waiting does not
        // tie up another frame.
        if (PENDING.containsKey(player.m_20148_())) {
            PlayerPresentation.actionBarLong(player,
                    Component.m_237115_("message.solvezo.gate.activation_pending"));
            return InteractionResult.FAIL;
        }
        // Fails when another player holds the frame. A reservation this player left behind without
        // a matching pending entry is reclaimed inside tryReserveFrame.
        if (!tryReserveFrame(physicalGateId, player.m_20148_())) {
            PlayerPresentation.actionBarLong(player,
                    Component.m_237115_("message.solvezo.gate.frame_reserved"));
            return InteractionResult.FAIL;
        }
        // Becomes true once the PENDING entry exists. From then on the commit or cancel paths own
        // the reservation; before that, the finally block releases it on every early return and on
        // any thrown exception.
        boolean pendingInstalled = false;
        try {
            // FOUND continues. POLICY_SEALED and INVALID_CONFIGURATION get their own messages, and
            // every other status is shown as "no ready destination".
            GateDestinationResolver.Selection selection =
                    GateDestinationResolver.select(def, level.m_46472_().m_135782_(), creativeMaster);
            if (selection.status() != GateDestinationResolver.Status.FOUND) {
                if (selection.status() == GateDestinationResolver.Status.POLICY_SEALED) {
                    PlayerPresentation.actionBarLong(player,
                            Component.m_237115_("message.solvezo.gate_route_sealed"));
                } else if (selection.status() == GateDestinationResolver.Status.INVALID_CONFIGURATION) {
                    PlayerPresentation.chat(player,
                            Component.m_237115_("message.solvezo.gate.invalid_destination_config"));
                } else {
                    PlayerPresentation.actionBarLong(player,
                            Component.m_237115_("message.solvezo.gate.no_ready_destination"));
                }
                return InteractionResult.FAIL;
            }
            GateDestination destination = selection.destination();
            // The reset and timed-session admission checks apply only to imported worlds; an
            // overworld destination skips both.
            if (destination.isWdlImported() && RuntimeResetManager.blocksNormalGateActivation(
                    level.m_7654_(), destination.wdlId(), "gate_activation_preflight", def.id())) {
                PlayerPresentation.actionBarLong(player,
                        Component.m_237115_("message.solvezo.runtime.admission_blocked"));
                return InteractionResult.FAIL;
            }
            if (destination.isWdlImported() && TimedDimensionSessionManager.blocksAdmission(
                    level.m_7654_(), destination.wdlId(), "gate_activation_preflight", def.id())) {
                PlayerPresentation.actionBarLong(player,
                        Component.m_237115_("message.solvezo.session.admission_blocked"));
                return InteractionResult.FAIL;
            }
            // Non-creative activations pass the legacy return guard first and then the general
            // travel policy. Both denials go through rejectPolicy, which also logs the phase.
            if (!creativeMaster) {
                PolicyDecision legacyGuard = checkLegacyReturnGuard(level.m_46472_().m_135782_(), def);
                if (!legacyGuard.allowed()) {
                    rejectPolicy(player, legacyGuard, "activation_preflight_legacy_return", def.id(), null);
                    return InteractionResult.FAIL;
                }
                PolicyDecision travel = DimensionPolicyManager.checkTravel(
                        level.m_46472_().m_135782_(), destination.runtimeDimension());
                if (!travel.allowed()) {
                    rejectPolicy(player, travel, "activation_preflight", def.id(),
                            Component.m_237115_("message.solvezo.gate_route_sealed"));
                    return InteractionResult.FAIL;
                }
            }
            if (!creativeMaster) {
                // Validates requirements against the configured costs before they are rolled; a
                // non-null Component is the reason for failure.
                Component attemptFailure = GateCostManager.validateAttemptRequirements(player, def.costs());
                if (attemptFailure != null) {
                    PlayerPresentation.actionBarLong(player, Component.m_237110_(
                            "message.solvezo.gate.cost_failed", attemptFailure));
                    return InteractionResult.FAIL;
                }
            }
            // Costs are rolled once here and frozen into the pending record, so the commit step
            // consumes exactly the amounts that were validated. The creative master gets an empty
            // list.
            List<GateCostManager.ResolvedCost> costs = creativeMaster
                    ? List.<GateCostManager.ResolvedCost>of()
                    : GateCostManager.roll(def.costs());
            Component costFailure = GateCostManager.validate(player, costs);
            if (costFailure != null) {
                PlayerPresentation.actionBarLong(player, Component.m_237110_(
                        "message.solvezo.gate.cost_failed", costFailure));
                return InteractionResult.FAIL;
            }
            if (creativeMaster && !def.costs().isEmpty()) {
                SolveZo.LOGGER.info(
                        "WDL CREATIVE_IGNITER MASTER gate={} source={} costs_bypassed={}",
                        def.id(), level.m_46472_().m_135782_(), def.costs().size());
            }
            // startedGameTime is read from the same server level that processPending reads, so the
            // timeout difference compares like with like.
            PendingActivation pending = new PendingActivation(
                    player.m_20148_(),
                    level.m_46472_().m_135782_().toString(),
                    physicalGateId,
                    clicked.m_7949_(),
                    hand,
                    igniterId.toString(),
                    def.id(),
                    destination.storedId(),
                    costs,
                    level.m_7654_().m_129783_().m_46467_(),
                    creativeMaster
            );
            // Covers the gap between the earlier containsKey check and this insert; if another
            // entry appeared, this one is dropped and the finally block frees the reservation.
            if (PENDING.putIfAbsent(player.m_20148_(), pending) != null) {
                PlayerPresentation.actionBarLong(player,
                        Component.m_237115_("message.solvezo.gate.activation_pending"));
                return InteractionResult.FAIL;
            }
            pendingInstalled = true;
            // The pin token is built from the player UUID, so each player's pin is released on its
            // own, by commit through unpinDestination or by cancel through unpinStoredDestination.
            pinDestination(destination, gatePinToken(player.m_20148_()));
            if (destination.isWdlImported()) {
                ImportedWorldInfo info = destination.importedWorld();
                if (info != null) {
                    // Starts loading early so that the immediate processPending call, or a later
                    // tick, may find the world already loaded.
                    ExternalDimensionLoader.ensureLoaded(level.m_7654_(), info);
                }
                PlayerPresentation.actionBarLong(player,
                        Component.m_237110_("message.solvezo.gate.preparing_destination",
                                destination.storedId()));
            }
            // Attempts the commit right away. If the world is not loaded or a rotation is waiting,
            // the entry stays in PENDING and tick retries it.
            processPending(level.m_7654_(), pending);
            return InteractionResult.SUCCESS;
        } finally {
            if (!pendingInstalled) {
                releaseReservation(physicalGateId, player.m_20148_());
            }
        }
    }

    /**
     * Iterates over a copy because processPending removes entries. Orphan reservations are swept
     * after the pending pass, so cancellations made in this tick are already reflected, and
     * reconciliation of open gates comes last.
     */
    public static void tick(MinecraftServer server) {
        for (PendingActivation pending : List.copyOf(PENDING.values())) {
            processPending(server, pending);
        }
        cleanupOrphanReservations();
        reconcileActiveGates(server);
    }

    /**
     * Re-validates the whole click snapshot against the current world, since anything may have
     * changed since the click. Every failure except WAITING and "world still loading" removes the
     * entry, releases the frame and unpins. Costs and the igniter are spent only on the full
     * success path at the end.
     */
    private static void processPending(MinecraftServer server, PendingActivation pending) {
        // Skips a snapshot that has already been removed, or replaced by a newer activation for
        // the same player.
        if (PENDING.get(pending.playerId()) != pending) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // For example, started at 1000: at 7000 the difference is 6000, which is not above the
        // limit, so the entry stays; at 7001 it is cancelled.
        if (now - pending.startedGameTime() > ACTIVATION_TIMEOUT_TICKS) {
            cancelPending(server, pending, Component.m_237115_(
                    "message.solvezo.gate.activation_timeout"));
            return;
        }
        ServerPlayer player = server.m_6846_().m_11259_(pending.playerId());
        // A player who is not online is cancelled silently, because there is no one to message.
        if (player == null) {
            cancelPending(server, pending, null);
            return;
        }
        // Compared as the string form of the dimension id stored at click time.
        if (!player.m_284548_().m_46472_().m_135782_().toString().equals(pending.sourceDimension())) {
            cancelPending(server, pending, Component.m_237115_(
                    "message.solvezo.gate.source_changed"));
            return;
        }
        GateDefinition def = gateDefinition(pending.gateId());
        // A config reload may remove or disable the gate. This case is reported in chat instead of
        // the action bar.
        if (def == null || !def.enabled()) {
            cancelPendingChat(server, pending, Component.m_237115_(
                    "message.solvezo.gate.definition_unavailable"));
            return;
        }
        ItemStack currentIgniter = player.m_21120_(pending.hand());
        ResourceLocation currentId = ForgeRegistries.ITEMS.getKey(currentIgniter.m_41720_());
        // Only the item's registry id is compared, so a same-item stack with a different count or
        // damage still passes.
        if (currentId == null || !currentId.toString().equals(pending.igniterId())) {
            cancelPending(server, pending, Component.m_237115_(
                    "message.solvezo.gate.igniter_changed"));
            return;
        }
        // The frame is detected again from the clicked position and must resolve to the same
        // physical id as at click time; otherwise the player could commit a different or rebuilt
        // frame.
        GateFrame frame = GateDetector.find(player.m_284548_(), pending.clicked(), def);
        if (frame == null) {
            cancelPending(server, pending, Component.m_237115_(
                    "message.solvezo.gate.frame_changed"));
            return;
        }
        PhysicalGateId currentPhysicalId = PhysicalGateId.of(player.m_284548_(), frame);
        if (!currentPhysicalId.equals(pending.physicalGateId())) {
            cancelPending(server, pending, Component.m_237115_(
                    "message.solvezo.gate.frame_changed"));
            return;
        }
        // The reservation may be gone, for example after resetRuntimeState; without it another
        // player could be activating the same frame.
        if (!pending.playerId().equals(FRAME_RESERVATIONS.get(pending.physicalGateId()))) {
            cancelPending(server, pending, Component.m_237115_(
                    "message.solvezo.gate.reservation_lost"));
            return;
        }
        if (isFrameAlreadyActive(server, player.m_284548_(), pending.physicalGateId())) {
            cancelPending(server, pending, Component.m_237115_(
                    "message.solvezo.gate.already_open"));
            return;
        }
        // cooldownBlocksActivation sends its own message, so the cancel passes null to avoid a
        // second one.
        if (cooldownBlocksActivation(server, player, pending.physicalGateId(),
                pending.creativeBypass(), "commit")) {
            cancelPending(server, pending, null);
            return;
        }
        // Resolved again from the stored id instead of reusing the preflight object, so config
        // changes since the click are respected.
        GateDestination destination = GateDestinationResolver.resolveStored(pending.destinationId());
        if (destination == null) {
            cancelPending(server, pending, Component.m_237115_(
                    "message.solvezo.gate.destination_unavailable"));
            return;
        }
        // sameLogical also catches another physical copy of the same logical dimension the player
        // is already standing in.
        if (RuntimeDimensionIdentity.sameLogical(destination.runtimeDimension(),
                player.m_284548_().m_46472_().m_135782_())) {
            cancelPending(server, pending, Component.m_237115_(
                    "message.solvezo.gate.destination_current"));
            return;
        }
        if (destination.isWdlImported() && RuntimeResetManager.blocksNormalGateActivation(
                server, destination.wdlId(), "gate_activation_commit_probe", def.id())) {
            cancelPending(server, pending, Component.m_237115_(
                    "message.solvezo.runtime.admission_blocked"));
            return;
        }
        if (destination.isWdlImported() && TimedDimensionSessionManager.blocksAdmission(
                server, destination.wdlId(), "gate_activation_commit", def.id())) {
            cancelPending(server, pending, Component.m_237115_(
                    "message.solvezo.session.admission_blocked"));
            return;
        }
        if (!pending.creativeBypass()) {
            PolicyDecision legacyGuard = checkLegacyReturnGuard(player.m_284548_().m_46472_().m_135782_(), def);
            if (!legacyGuard.allowed()) {
                rejectPolicy(player, legacyGuard, "activation_commit_legacy_return", def.id(), null);
                cancelPending(server, pending, null);
                return;
            }
            PolicyDecision travel = DimensionPolicyManager.checkTravel(
                    player.m_284548_().m_46472_().m_135782_(), destination.runtimeDimension());
            if (!travel.allowed()) {
                rejectPolicy(player, travel, "activation_commit", def.id(),
                        Component.m_237115_("message.solvezo.gate_route_sealed"));
                cancelPending(server, pending, null);
                return;
            }
        }
        Component costFailure = GateCostManager.validate(player, pending.costs());
        if (costFailure != null) {
            cancelPending(server, pending, Component.m_237110_(
                    "message.solvezo.gate.cost_failed", costFailure));
            return;
        }
        // Rotation runs last among the gate checks for imported worlds. BLOCKED cancels; WAITING
        // keeps the reservation, pin and timeout clock running unchanged.
        if (destination.isWdlImported()) {
            RuntimeResetManager.NormalGateRotationDecision rotation =
                    RuntimeResetManager.prepareNormalGateRotation(
                            server, destination.wdlId(), "gate_activation_rotation", def.id());
            if (rotation == RuntimeResetManager.NormalGateRotationDecision.BLOCKED) {
                cancelPending(server, pending, Component.m_237115_(
                        "message.solvezo.runtime.admission_blocked"));
                return;
            }
            // Keep the activation pending and retry on a later tick.
            if (rotation == RuntimeResetManager.NormalGateRotationDecision.WAITING) {
                return;
            }
            ImportedWorldInfo info = destination.importedWorld();
            // An imported world must be READY. A missing info object is treated the same as not
            // ready.
            if (info == null || info.status() != ImportedWorldInfo.Status.READY) {
                cancelPending(server, pending, Component.m_237115_(
                        "message.solvezo.gate.destination_not_ready"));
                return;
            }
            // Loading is requested and the entry stays pending without spending anything. A later
            // tick commits once getLoadedWorld returns a level.
            if (ExternalDimensionLoader.getLoadedWorld(destination.wdlId()).isEmpty()) {
                ExternalDimensionLoader.ensureLoaded(server, info);
                return;
            }
        }
        // Order matters: costs and igniter are spent only after every check has passed, then the
        // blocks are placed and the record saved, and the session manager is told before the
        // pending entry is dropped.
        GateCostManager.consume(player, pending.costs());
        consumeIgniter(player, pending.hand(), pending.igniterId());
        ActiveGate committedGate = openGate(server, player.m_284548_(), frame, def,
                destination.storedId(), pending.creativeBypass());
        TimedDimensionSessionManager.onGateOpenedCommitted(server, committedGate, destination);
        // Conditional removal, so the reservation and pin are released only by the call that
        // actually removed this exact entry.
        if (PENDING.remove(pending.playerId(), pending)) {
            releaseReservation(pending.physicalGateId(), pending.playerId());
            unpinDestination(destination, gatePinToken(pending.playerId()));
        }
        PlayerPresentation.gateOpened(player, def.displayName());
    }

    /**
     * Idempotent: a second cancel for the same snapshot finds nothing to remove and does nothing.
     * A null message means the player was already told or is offline.
     */
    private static void cancelPending(MinecraftServer server, PendingActivation pending, Component message) {
        if (!PENDING.remove(pending.playerId(), pending)) {
            return;
        }
        releaseReservation(pending.physicalGateId(), pending.playerId());
        // Unpins from the stored id rather than a resolved destination, because the destination
        // may no longer resolve at this point.
        unpinStoredDestination(pending.destinationId(), gatePinToken(pending.playerId()));
        if (message != null) {
            ServerPlayer player = server.m_6846_().m_11259_(pending.playerId());
            if (player != null) {
                PlayerPresentation.actionBarLong(player, message);
            }
        }
    }

    /**
     * The same teardown as cancelPending, but the message goes to chat; it is used for the
     * definition-unavailable case.
     */
    private static void cancelPendingChat(MinecraftServer server, PendingActivation pending, Component message) {
        if (!PENDING.remove(pending.playerId(), pending)) {
            return;
        }
        releaseReservation(pending.physicalGateId(), pending.playerId());
        unpinStoredDestination(pending.destinationId(), gatePinToken(pending.playerId()));
        if (message != null) {
            ServerPlayer player = server.m_6846_().m_11259_(pending.playerId());
            if (player != null) {
                PlayerPresentation.chat(player, message);
            }
        }
    }

    /**
     * Basic and advanced igniters are spent through different stack calls, one per use. Any other
     * id, such as the creative master, leaves the stack untouched.
     */
    private static void consumeIgniter(ServerPlayer player, InteractionHand hand, String igniterId) {
        ItemStack stack = player.m_21120_(hand);
        if (igniterId.equals(ModItems.BASIC_DIMENSION_IGNITER.getId().toString())) {
            stack.m_41774_(1);
        } else if (igniterId.equals(ModItems.ADVANCED_DIMENSION_IGNITER.getId().toString())) {
            stack.m_41622_(1, player, p -> p.m_21190_(hand));
        }
    }

    /**
     * Fills the frame interior with portal blocks whose axis follows the frame plane, then saves
     * the record under a random UUID key. With openTimeSeconds 60 at game time 1000, closeTime is
     * 1000 + 1200 = 2200; -1 marks a permanent gate. The reopen cooldown is captured in ticks now,
     * so later config edits do not change it, and creative gates get 0.
     */
    private static ActiveGate openGate(MinecraftServer server, ServerLevel source, GateFrame frame,
                                       GateDefinition def, String destinationId, boolean creativeBypass) {
        Block portalBlock = ModBlocks.DIMENSION_PORTAL.get();
        Direction.Axis portalAxis = frame.plane() == GateFrame.Plane.X
                ? Direction.Axis.X
                : Direction.Axis.Z;
        BlockState portalState = portalBlock.m_49966_().m_61124_(WdlPortalBlock.AXIS, portalAxis);
        for (BlockPos pos : frame.interior()) {
            source.m_7731_(pos, portalState, 3);
        }
        long closeTime = def.openTimeSeconds() == -1L
                ? -1L
                : server.m_129783_().m_46467_() + def.openTimeSeconds() * 20L;
        long cooldownSnapshot = creativeBypass ? 0L : def.reopenCooldownSeconds() * 20L;
        String key = UUID.randomUUID().toString();
        ActiveGate active = new ActiveGate(key, def.id(), "DIMENSION", source.m_46472_().m_135782_().toString(),
                destinationId, frame.plane(), frame.minU(), frame.maxU(), frame.minY(), frame.maxY(), frame.fixed(),
                closeTime, cooldownSnapshot, creativeBypass);
        // The record is saved after the blocks are placed; reconcileActiveGates later checks that
        // those blocks are still present.
        GateSavedData.get(server).put(active);
        SolveZo.LOGGER.info("WDL gate opened key={} gate={} type=DIMENSION source={} destination={} close={} cooldown_ticks={} creative_bypass={} legacy_return_alias={}",
                key, def.id(), active.sourceDimension(), active.destinationId(), closeTime,
                cooldownSnapshot, creativeBypass, def.legacyReturnAlias());
        return active;
    }

    /**
     * Gates whose source level or bottom-row chunks are not loaded are skipped, so they neither
     * expire nor close until loaded. Expiry is checked before validity so that the "expired"
     * reason, and its scheduled-time cooldown, wins.
     */
    private static void reconcileActiveGates(MinecraftServer server) {
        GateSavedData data = GateSavedData.get(server);
        long now = server.m_129783_().m_46467_();
        for (ActiveGate gate : List.copyOf(data.all())) {
            ServerLevel source = getLevel(server, gate.sourceDimension());
            if (source == null || !gateChunksLoaded(source, gate.frame())) {
                continue;
            }
            if (!gate.isPermanent() && now >= gate.closeGameTime()) {
                closeGate(source, data, gate, "expired");
                continue;
            }
            String invalidReason = activeGateInvalidReason(source, gate);
            if (invalidReason != null) {
                closeGate(source, data, gate, invalidReason);
            }
        }
    }

    /**
     * Checks only the row at minY across the frame's width.
     */
    private static boolean gateChunksLoaded(ServerLevel source, GateFrame frame) {
        for (int u = frame.minU(); u <= frame.maxU(); u++) {
            if (!source.m_46805_(frame.pos(u, frame.minY()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first failing reason in a fixed order (config, type, destination, self-target,
     * session, frame, portal blocks), or null when the gate is still valid. The reason string goes
     * into the close log, and isFrameAlreadyActive also prefixes it.
     */
    private static String activeGateInvalidReason(ServerLevel source, ActiveGate gate) {
        GateDefinition def = gateDefinition(gate.gateId());
        if (def == null || !def.enabled()) {
            return "definition_missing_or_disabled";
        }
        if (!"DIMENSION".equals(gate.gateType())) {
            return "legacy_gate_type";
        }
        GateDestination destination = GateDestinationResolver.resolveStored(gate.destinationId());
        if (destination == null) {
            return "destination_invalid";
        }
        // The stored id may fail to parse; in that case the self-destination check is skipped and
        // the later checks still run.
        ResourceLocation sourceLocation = ResourceLocation.m_135820_(gate.sourceDimension());
        if (sourceLocation != null && RuntimeDimensionIdentity.sameLogical(
                destination.runtimeDimension(), sourceLocation)) {
            return "self_destination";
        }
        if (destination.isWdlImported()) {
            TimedDimensionSessionManager.Admission admission =
                    TimedDimensionSessionManager.checkAdmission(source.m_7654_(), destination.wdlId());
            if (!admission.allowed()) {
                // Specific admission values map to specific close reasons; anything else falls
                // back to "session_admission_blocked".
                return switch (admission) {
                    case EXPIRED_PENDING_EXIT -> "session_expired";
                    case TARGET_QUARANTINED -> "session_target_quarantined";
                    case AUTHORITY_UNAVAILABLE -> "session_authority_unavailable";
                    default -> "session_admission_blocked";
                };
            }
        }
        if (!GateDetector.validateBoundary(source, gate.frame(), def)) {
            return "frame_invalid";
        }
        if (!portalInteriorIntact(source, gate)) {
            return "portal_missing_or_replaced";
        }
        return null;
    }

    /**
     * Searches the current config by exact id. The first match wins if ids repeat, and null means
     * the gate is missing.
     */
    private static GateDefinition gateDefinition(String gateId) {
        return WdlConfigManager.getGates().stream()
                .filter(g -> g.id().equals(gateId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Checks cells strictly inside the frame bounds. With minU 0, maxU 3, minY 64 and maxY 68, u
     * runs 1 to 2 and y runs 65 to 67, which is six cells; any non-portal block fails.
     */
    private static boolean portalInteriorIntact(ServerLevel source, ActiveGate gate) {
        GateFrame frame = gate.frame();
        for (int u = frame.minU() + 1; u < frame.maxU(); u++) {
            for (int y = frame.minY() + 1; y < frame.maxY(); y++) {
                if (source.m_8055_(frame.pos(u, y)).m_60734_() != ModBlocks.DIMENSION_PORTAL.get()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Removes saved records and applies cooldowns without touching blocks, so it works while the
     * source level is unloaded. The target is lowercased. A namespaced id is reduced to its
     * logical id, or to its path when it is in the solvezo namespace. A bare id is
     * taken as already logical. Returns the number of records removed, or 0 for null or blank
     * input.
     */
    public static int retireSourceDimensionGatesOffline(MinecraftServer server, String sourceDimensionId, String reason) {
        return retireSourceDimensionGatesOffline(server, sourceDimensionId, reason, false);
    }

    /**
     * With exactLocation, only records whose stored source is that very location match, so another
     * physical copy of the same logical dimension keeps its gates.
     */
    public static int retireSourceDimensionGatesOffline(MinecraftServer server, String sourceDimensionId, String reason,
                                                        boolean exactLocation) {
        if (server == null || sourceDimensionId == null || sourceDimensionId.isBlank()) {
            return 0;
        }
        // For example, " SolveZo:Arena " becomes "solvezo:arena". That is then replaced by its
        // logical id if it has one, or by "arena" if it does not, because the namespace is
        // solvezo.
        String logicalTarget = sourceDimensionId.trim().toLowerCase(Locale.ROOT);
        if (logicalTarget.contains(":")) {
            ResourceLocation parsedTarget = ResourceLocation.m_135820_(logicalTarget);
            String resolved = RuntimeDimensionIdentity.logicalId(parsedTarget);
            if (resolved != null) {
                logicalTarget = resolved;
            } else if (parsedTarget != null && "solvezo".equals(parsedTarget.m_135827_())) {
                logicalTarget = parsedTarget.m_135815_();
            }
        }
        GateSavedData data = GateSavedData.get(server);
        int retired = 0;
        for (ActiveGate gate : List.copyOf(data.all())) {
            // With exactLocation, the raw trimmed input must equal the stored source ignoring
            // case. The logical match below must still hold as well.
            if (exactLocation && !gate.sourceDimension().equalsIgnoreCase(sourceDimensionId.trim())) continue;
            ResourceLocation source = ResourceLocation.m_135820_(gate.sourceDimension());
            String logicalSource = RuntimeDimensionIdentity.logicalId(source);
            // A record whose source has no logical id and is outside the solvezo
            // namespace never matches.
            if (logicalSource == null && source != null
                    && "solvezo".equals(source.m_135827_())) {
                logicalSource = source.m_135815_();
            }
            if (logicalSource == null || !logicalSource.equalsIgnoreCase(logicalTarget)) {
                continue;
            }
            // Only the saved record is removed; portal blocks in the unloaded level are left in
            // place.
            data.remove(gate.key());
            // Any reason other than "expired" starts the cooldown from the current time.
            long cooldownAvailableAt = applyCooldownOnClose(server, gate,
                    reason == null ? "dimension_retirement_offline" : reason);
            SolveZo.LOGGER.info("WDL gate retired offline key={} gate={} source={} logical_source={} reason={} cooldown_available_at={}",
                    gate.key(), gate.gateId(), gate.sourceDimension(), logicalSource,
                    reason == null ? "dimension_retirement_offline" : reason, cooldownAvailableAt);
            retired++;
        }
        return retired;
    }

    /**
     * A bare id gets the solvezo namespace. Nothing is closed, and 0 is returned,
     * when that level is not loaded. Matching ignores case against the full stored id.
     */
    public static int closeSourceDimensionGates(MinecraftServer server, String sourceDimensionId, String reason) {
        if (server == null || sourceDimensionId == null || sourceDimensionId.isBlank()) {
            return 0;
        }
        // For example, "arena" becomes "solvezo:arena", while a namespaced id is used as given.
        String fullId = sourceDimensionId.contains(":")
                ? sourceDimensionId
                : "solvezo:" + sourceDimensionId;
        ServerLevel source = getLevel(server, fullId);
        if (source == null) {
            return 0;
        }
        GateSavedData data = GateSavedData.get(server);
        int closed = 0;
        for (ActiveGate gate : List.copyOf(data.all())) {
            if (!gate.sourceDimension().equalsIgnoreCase(fullId)) {
                continue;
            }
            // Unlike the offline path, this also removes portal blocks, which is why the source
            // level had to be loaded.
            closeGate(source, data, gate, reason == null ? "runtime_reset" : reason);
            closed++;
        }
        return closed;
    }

    /**
     * Removes blocks, then the record, then writes the cooldown; the reason chooses the cooldown
     * start time in applyCooldownOnClose.
     */
    private static void closeGate(ServerLevel source, GateSavedData data, ActiveGate gate, String reason) {
        closeGateBlocks(source, gate);
        data.remove(gate.key());
        long cooldownAvailableAt = applyCooldownOnClose(source.m_7654_(), gate, reason);
        SolveZo.LOGGER.info("WDL gate closed key={} gate={} reason={} cooldown_available_at={}",
                gate.key(), gate.gateId(), reason, cooldownAvailableAt);
    }

    /**
     * Clears both portal block kinds from the interior and leaves any other block that has
     * replaced them.
     */
    private static void closeGateBlocks(ServerLevel source, ActiveGate gate) {
        for (BlockPos pos : gate.frame().interior()) {
            Block block = source.m_8055_(pos).m_60734_();
            if (block == ModBlocks.DIMENSION_PORTAL.get() || block == ModBlocks.RETURN_PORTAL.get()) {
                source.m_7471_(pos, false);
            }
        }
    }

    /**
     * Runs on each portal contact. Denials and teleport attempts record the time for a one-second
     * debounce, while "not found", "not ready" and "still loading" returns do not, so those are
     * re-evaluated on every contact.
     */
    public static void onEntityInside(ServerLevel source, BlockPos pos, Entity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        long last = LAST_PORTAL_USE.getOrDefault(player.m_20148_(), 0L);
        if (nowMs - last < 1_000L) {
            return;
        }
        String sourceId = source.m_46472_().m_135782_().toString();
        ActiveGate found = null;
        // The first record in this dimension whose frame contains the touched position is used.
        for (ActiveGate gate : GateSavedData.get(source.m_7654_()).all()) {
            if (gate.sourceDimension().equals(sourceId) && gate.contains(pos)) {
                found = gate;
                break;
            }
        }
        if (found == null) {
            return;
        }
        if (!"DIMENSION".equals(found.gateType())) {
            return;
        }
        GateDefinition def = gateDefinition(found.gateId());
        if (def == null || !def.enabled()) {
            return;
        }
        GateDestination destination = GateDestinationResolver.resolveStored(found.destinationId());
        if (destination == null || RuntimeDimensionIdentity.sameLogical(destination.runtimeDimension(),
                source.m_46472_().m_135782_())) {
            return;
        }
        // Traversal uses blocksAdmission, while activation uses blocksNormalGateActivation.
        if (destination.isWdlImported()
                && RuntimeResetManager.blocksAdmission(source.m_7654_(), destination.wdlId(),
                "gate_traversal", found.gateId())) {
            LAST_PORTAL_USE.put(player.m_20148_(), nowMs);
            PlayerPresentation.actionBarLong(player,
                    Component.m_237115_("message.solvezo.runtime.admission_blocked"));
            return;
        }
        if (destination.isWdlImported()
                && TimedDimensionSessionManager.blocksAdmission(source.m_7654_(), destination.wdlId(),
                "gate_traversal", found.gateId())) {
            LAST_PORTAL_USE.put(player.m_20148_(), nowMs);
            PlayerPresentation.actionBarLong(player,
                    Component.m_237115_("message.solvezo.session.admission_blocked"));
            return;
        }
        // Gates opened with the creative master skip the legacy guard, the travel policy and the
        // inventory policy for every player who walks through them.
        if (!found.creativeBypass()) {
            PolicyDecision legacyGuard = checkLegacyReturnGuard(source.m_46472_().m_135782_(), def);
            if (!legacyGuard.allowed()) {
                LAST_PORTAL_USE.put(player.m_20148_(), nowMs);
                rejectPolicy(player, legacyGuard, "gate_traversal_legacy_return", found.gateId(), null);
                return;
            }
            PolicyDecision travel = DimensionPolicyManager.checkTravel(
                    source.m_46472_().m_135782_(), destination.runtimeDimension());
            if (!travel.allowed()) {
                LAST_PORTAL_USE.put(player.m_20148_(), nowMs);
                rejectPolicy(player, travel, "gate_traversal", found.gateId(),
                        Component.m_237115_("message.solvezo.travel_route_sealed"));
                return;
            }
            PolicyDecision inventory = DimensionPolicyManager.checkInventory(
                    player, source.m_46472_().m_135782_(), destination.runtimeDimension());
            if (!inventory.allowed()) {
                LAST_PORTAL_USE.put(player.m_20148_(), nowMs);
                rejectPolicy(player, inventory, "gate_traversal", found.gateId(), null);
                return;
            }
        }
        MinecraftServer server = source.m_7654_();
        // Captured only for imported destinations, before the player moves, so the timed session
        // can later return the player here.
        PreviousExitPoint timedPreviousCandidate = destination.isWdlImported()
                ? GateTravelPointResolver.capturePrevious(player, found, server.m_129783_().m_46467_())
                : null;
        // If history holds an entry for the opposite direction, the player is being sent back and
        // lands at the recorded gate; that entry is popped after success. Otherwise the current
        // position is captured as a new entry to push after success.
        GateTravelHistoryEntry reverseEntry = GateTravelHistoryManager.peekReverse(
                server,
                player.m_20148_(),
                source.m_46472_().m_135782_(),
                destination.runtimeDimension());
        GateTravelHistoryEntry sourceEntry = reverseEntry == null
                ? GateTravelPointResolver.capture(player, found, destination.runtimeDimension().toString(),
                server.m_129783_().m_46467_())
                : null;
        // Empty when neither entry exists, for example when capture returned null.
        String relatedHistoryEntryId = reverseEntry != null
                ? reverseEntry.entryId()
                : sourceEntry == null ? "" : sourceEntry.entryId();
        try {
            // Overworld destinations need no loading. The landing comes from history if it still
            // validates, and otherwise from OverworldReturnResolver.
            if (destination.isOverworld()) {
                ServerLevel targetLevel = server.m_129783_();
                GateTravelPointResolver.Target historyTarget = reverseEntry == null
                        ? null
                        : resolveHistoryLanding(targetLevel, reverseEntry);
                double x;
                double y;
                double z;
                float yaw;
                float pitch;
                if (historyTarget != null) {
                    x = historyTarget.x();
                    y = historyTarget.y();
                    z = historyTarget.z();
                    yaw = historyTarget.yaw();
                    pitch = historyTarget.pitch();
                } else {
                    OverworldReturnResolver.Target fallback = OverworldReturnResolver.resolve(player);
                    x = fallback.x();
                    y = fallback.y();
                    z = fallback.z();
                    yaw = fallback.yaw();
                    pitch = fallback.pitch();
                }
                // Stamped before teleporting, so a failed teleport also waits a second before the
                // next try.
                LAST_PORTAL_USE.put(player.m_20148_(), nowMs);
                ManagedPlayerTeleport.Result teleport = ManagedPlayerTeleport.teleport(
                        player, targetLevel, x, y, z, yaw, pitch, "gate", true);
                // History changes only after a committed teleport, so a failed move leaves the
                // stack as it was.
                if (teleport.committed()) {
                    mutateHistoryAfterSuccessfulGateTravel(
                            server, player, reverseEntry, sourceEntry,
                            historyTarget != null ? "reverse_history_landing" : "overworld_fallback");
                } else {
                    PlayerPresentation.chat(player,
                            Component.m_237115_("message.solvezo.gate.teleport_failed"));
                }
                return;
            }
            ImportedWorldInfo info = destination.importedWorld();
            // A world that is not READY returns silently and without a debounce stamp.
            if (info == null || info.status() != ImportedWorldInfo.Status.READY) {
                return;
            }
            ServerLevel target = ExternalDimensionLoader.getLoadedWorld(destination.wdlId()).orElse(null);
            // Loading is requested on each contact until the world appears, and the player only
            // sees a short loading notice.
            if (target == null) {
                ExternalDimensionLoader.ensureLoaded(server, info);
                PlayerPresentation.actionBarShort(player,
                        Component.m_237115_("message.solvezo.gate.destination_loading"));
                return;
            }
            GateTravelPointResolver.Target historyTarget = reverseEntry == null
                    ? null
                    : resolveHistoryLanding(target, reverseEntry);
            double x;
            double y;
            double z;
            float yaw;
            float pitch;
            if (historyTarget != null) {
                x = historyTarget.x();
                y = historyTarget.y();
                z = historyTarget.z();
                yaw = historyTarget.yaw();
                pitch = historyTarget.pitch();
            } else {
                AnchorPoint landing = DestinationResolver.resolve(server, info);
                x = landing.x();
                y = landing.y();
                z = landing.z();
                yaw = landing.yaw();
                pitch = landing.pitch();
            }
            LAST_PORTAL_USE.put(player.m_20148_(), nowMs);
            ManagedPlayerTeleport.Result teleport = ManagedPlayerTeleport.teleport(
                    player, target, x, y, z, yaw, pitch, "gate", true);
            if (teleport.committed()) {
                // The landing reason recorded in history tells reverse landings apart from
                // destination fallbacks.
                mutateHistoryAfterSuccessfulGateTravel(
                        server, player, reverseEntry, sourceEntry,
                        historyTarget != null ? "reverse_history_landing" : "destination_fallback");
                // The timed session is told only after a committed teleport into an imported
                // world, with the pre-travel exit point and the related history id.
                TimedDimensionSessionManager.onGateEntryCommitted(
                        server, player, destination, timedPreviousCandidate, relatedHistoryEntryId);
            } else {
                PlayerPresentation.chat(player,
                        Component.m_237115_("message.solvezo.gate.teleport_failed"));
            }
        } catch (Throwable t) {
            SolveZo.LOGGER.error("WDL Gate traversal failed player={} gate={} destination={}",
                    player.m_20148_(), found.gateId(), found.destinationId(), t);
            PlayerPresentation.chat(player,
                    Component.m_237115_("message.solvezo.gate.teleport_failed"));
        }
    }

    /**
     * Returns a validated landing at the gate the player originally came through, or null so the
     * caller uses its fallback. The source gate must still be configured, enabled and have an
     * intact boundary in the target level, and any exception is logged and treated as no landing.
     */
    private static GateTravelPointResolver.Target resolveHistoryLanding(
            ServerLevel target,
            GateTravelHistoryEntry entry) {
        if (target == null || entry == null || entry.sourceGateId() == null
                || entry.sourceGateId().isBlank()) {
            return null;
        }
        GateDefinition sourceGate = gateDefinition(entry.sourceGateId());
        if (sourceGate == null || !sourceGate.enabled()) {
            return null;
        }
        try {
            if (!GateDetector.validateBoundary(target, entry.frame(), sourceGate)) {
                return null;
            }
            return GateTravelPointResolver.resolveSafe(target, entry).orElse(null);
        } catch (Throwable historyFailure) {
            SolveZo.LOGGER.warn(
                    "WDL GATE_HISTORY landing validation failed entry={} gate={} target={}",
                    entry.entryId(), entry.sourceGateId(),
                    target.m_46472_().m_135782_(), historyFailure);
            return null;
        }
    }

    /**
     * Reversing pops the expected entry by id, and a forward trip pushes the newly captured entry;
     * with neither, nothing changes.
     */
    private static void mutateHistoryAfterSuccessfulGateTravel(
            MinecraftServer server,
            ServerPlayer player,
            GateTravelHistoryEntry reverseEntry,
            GateTravelHistoryEntry sourceEntry,
            String landingReason) {
        if (reverseEntry != null) {
            GateTravelHistoryManager.popExpected(
                    server, player.m_20148_(), reverseEntry.entryId(), landingReason);
        } else if (sourceEntry != null) {
            GateTravelHistoryManager.push(server, player.m_20148_(), sourceEntry);
        }
    }

    /**
     * Scans every record for this physical frame. Expired ones are closed as "expired", invalid
     * ones with a "stale_on_activation:" reason, and the result is true only if at least one valid
     * record remains. Because the physical id includes the source dimension, every record closed
     * here belongs to the given level.
     */
    private static boolean isFrameAlreadyActive(MinecraftServer server, ServerLevel level,
                                                PhysicalGateId physicalGateId) {
        GateSavedData data = GateSavedData.get(server);
        long now = server.m_129783_().m_46467_();
        boolean active = false;
        for (ActiveGate gate : List.copyOf(data.all())) {
            PhysicalGateId existingId = PhysicalGateId.of(gate.sourceDimension(), gate.frame());
            if (!existingId.equals(physicalGateId)) {
                continue;
            }
            if (!gate.isPermanent() && now >= gate.closeGameTime()) {
                closeGate(level, data, gate, "expired");
                continue;
            }
            String invalidReason = activeGateInvalidReason(level, gate);
            if (invalidReason != null) {
                closeGate(level, data, gate, "stale_on_activation:" + invalidReason);
                continue;
            }
            active = true;
        }
        return active;
    }

    /**
     * Returns true when activation must stop, after messaging the player. The creative bypass lets
     * activation through even when cooldown data is unavailable, and logs a warning when it does.
     */
    private static boolean cooldownBlocksActivation(MinecraftServer server, ServerPlayer player,
                                                    PhysicalGateId gateId, boolean creativeBypass,
                                                    String phase) {
        long now = server.m_129783_().m_46467_();
        GateCooldownSavedData.CheckResult result = GateCooldownSavedData.get(server).check(gateId, now);
        if (result.available()) {
            return false;
        }
        if (!result.authorityAvailable()) {
            if (creativeBypass) {
                SolveZo.LOGGER.warn(
                        "WDL CREATIVE_IGNITER bypassing unavailable cooldown authority player={} source={} frame={} phase={}",
                        player.m_20148_(), gateId.sourceDimension(), gateId, phase);
                return false;
            }
            PlayerPresentation.chat(player, Component.m_237115_(
                    "message.solvezo.gate.cooldown_data_unavailable"));
            return true;
        }
        if (creativeBypass) {
            SolveZo.LOGGER.info(
                    "WDL CREATIVE_IGNITER cooldown bypass player={} source={} frame={} phase={} remaining_ticks={}",
                    player.m_20148_(), gateId.sourceDimension(), gateId, phase, result.remainingTicks());
            return false;
        }
        // Ticks to whole seconds, rounded up.
        long remainingSeconds = (result.remainingTicks() + 19L) / 20L;
        PlayerPresentation.actionBarShort(player, Component.m_237110_(
                "message.solvezo.gate.cooldown", remainingSeconds));
        return true;
    }

    /**
     * Returns -1 when no cooldown applies. For an expired gate the cooldown starts at the
     * scheduled close rather than now: with close 5000, now 5200 and a cooldown of 600, the frame
     * is available at 5600, not 5800. putMax keeps whichever stored time is later.
     */
    private static long applyCooldownOnClose(MinecraftServer server, ActiveGate gate, String reason) {
        if (gate.creativeBypass() || gate.reopenCooldownTicksSnapshot() <= 0L) {
            return -1L;
        }
        long now = server.m_129783_().m_46467_();
        long effectiveClose = "expired".equals(reason) && gate.closeGameTime() >= 0L
                ? gate.closeGameTime()
                : now;
        long availableGameTime = saturatingAdd(effectiveClose, gate.reopenCooldownTicksSnapshot());
        PhysicalGateId gateId = PhysicalGateId.of(gate.sourceDimension(), gate.frame());
        GateCooldownSavedData.get(server).putMax(gateId, availableGameTime);
        return availableGameTime;
    }

    /**
     * Caps at Long.MAX_VALUE instead of wrapping; for example, Long.MAX_VALUE − 10 plus 600
     * returns Long.MAX_VALUE, and an increment of 0 or less returns the value unchanged.
     */
    private static long saturatingAdd(long value, long increment) {
        if (increment <= 0L) {
            return value;
        }
        if (value > Long.MAX_VALUE - increment) {
            return Long.MAX_VALUE;
        }
        return value + increment;
    }

    /**
     * The first claim wins. If the same player already holds the frame but has no pending entry
     * for it, the old reservation is stale and is swapped out. The conditional remove followed by
     * putIfAbsent fails if another player claims the frame in between.
     */
    private static boolean tryReserveFrame(PhysicalGateId gateId, UUID playerId) {
        UUID owner = FRAME_RESERVATIONS.putIfAbsent(gateId, playerId);
        if (owner == null) {
            return true;
        }
        if (owner.equals(playerId)) {
            PendingActivation ownerPending = PENDING.get(owner);
            boolean ownStaleReservation = ownerPending == null
                    || !gateId.equals(ownerPending.physicalGateId());
            if (ownStaleReservation && FRAME_RESERVATIONS.remove(gateId, owner)) {
                return FRAME_RESERVATIONS.putIfAbsent(gateId, playerId) == null;
            }
        }
        return false;
    }

    /**
     * Removes the entry only if this player is still the owner, so it cannot free a frame someone
     * else has since reserved.
     */
    private static void releaseReservation(PhysicalGateId gateId, UUID playerId) {
        FRAME_RESERVATIONS.remove(gateId, playerId);
    }

    /**
     * Drops every reservation whose player has no pending entry for that same frame, including
     * leftovers from a player's earlier activation of a different frame.
     */
    private static void cleanupOrphanReservations() {
        for (Map.Entry<PhysicalGateId, UUID> entry : List.copyOf(FRAME_RESERVATIONS.entrySet())) {
            PendingActivation pending = PENDING.get(entry.getValue());
            if (pending != null && entry.getKey().equals(pending.physicalGateId())) {
                continue;
            }
            FRAME_RESERVATIONS.remove(entry.getKey(), entry.getValue());
        }
    }

    /**
     * An id string that fails to parse makes the constructor throw, and that is turned into null
     * like any other lookup miss.
     */
    private static ServerLevel getLevel(MinecraftServer server, String dimension) {
        try {
            ResourceLocation id = new ResourceLocation(dimension);
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, id);
            return server.m_129880_(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isDimensionPinned(String id) {
        return RuntimeDimensionPins.isPinned(id);
    }

    /**
     * For example, a player's pin token reads "gate:" followed by the player UUID; pin and unpin
     * must build it the same way.
     */
    private static String gatePinToken(UUID playerId) {
        return "gate:" + playerId;
    }

    /**
     * Only imported destinations are pinned; the overworld needs no pin.
     */
    private static void pinDestination(GateDestination destination, String token) {
        if (destination != null && destination.isWdlImported()) {
            RuntimeDimensionPins.pin(destination.wdlId(), token);
        }
    }

    private static void unpinDestination(GateDestination destination, String token) {
        if (destination != null && destination.isWdlImported()) {
            RuntimeDimensionPins.unpin(destination.wdlId(), token);
        }
    }

    /**
     * Mirrors pinDestination using only the stored id: overworld references are skipped, and an id
     * that does not normalize to a world id is not unpinned.
     */
    private static void unpinStoredDestination(String storedId, String token) {
        if (GateDestinationResolver.isOverworldRef(storedId)) {
            return;
        }
        String wdlId = GateDestinationResolver.normalizeWdlRef(storedId);
        if (wdlId != null) {
            RuntimeDimensionPins.unpin(wdlId, token);
        }
    }

    /**
     * Null or blank gives false. Otherwise it scans live pending entries, including ones waiting
     * on loading or rotation.
     */
    public static boolean hasPendingActivationForGate(String gateId) {
        if (gateId == null || gateId.isBlank()) {
            return false;
        }
        for (PendingActivation pending : PENDING.values()) {
            if (gateId.equals(pending.gateId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts saved records with this gate id across all dimensions, whether or not their levels
     * are loaded.
     */
    public static int activeGateCountForGate(MinecraftServer server, String gateId) {
        if (server == null || gateId == null || gateId.isBlank()) {
            return 0;
        }
        int count = 0;
        for (ActiveGate gate : GateSavedData.get(server).all()) {
            if (gateId.equals(gate.gateId())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clears only the three in-memory maps. Saved gate records, cooldown data and destination pins
     * are not changed by this method.
     */
    public static void resetRuntimeState() {
        PENDING.clear();
        FRAME_RESERVATIONS.clear();
        LAST_PORTAL_USE.clear();
    }

    /**
     * Only gates flagged as legacy return aliases go through the return-gate policy; every other
     * gate is allowed here.
     */
    private static PolicyDecision checkLegacyReturnGuard(ResourceLocation source, GateDefinition gate) {
        return gate != null && gate.legacyReturnAlias()
                ? DimensionPolicyManager.checkReturnGate(source)
                : PolicyDecision.allow();
    }

    /**
     * The override message replaces the policy's own text. An "invalid_destination_id" denial goes
     * to chat and every other denial to the action bar, and the reason is always logged.
     */
    private static void rejectPolicy(ServerPlayer player, PolicyDecision policy, String phase,
                                     String gateId, Component overrideMessage) {
        Component message = overrideMessage == null ? policy.message() : overrideMessage;
        if ("invalid_destination_id".equals(policy.reason())) {
            PlayerPresentation.chat(player, message);
        } else {
            PlayerPresentation.actionBarLong(player, message);
        }
        SolveZo.LOGGER.info(
                "WDL POLICY DENY player={} gate={} phase={} reason={}",
                player.m_20148_(), gateId, phase, policy.reason());
    }

    /**
     * The snapshot taken at click time. processPending checks each field against the live world
     * before committing, and the costs stay as first rolled.
     */
    private record PendingActivation(UUID playerId, String sourceDimension, PhysicalGateId physicalGateId,
                                     BlockPos clicked, InteractionHand hand, String igniterId,
                                     String gateId, String destinationId,
                                     List<GateCostManager.ResolvedCost> costs, long startedGameTime,
                                     boolean creativeBypass) {
    }
}
