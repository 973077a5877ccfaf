/*
 * Moves the player out of the current dimension to the target chosen by OverworldReturnResolver,
 * for an XP-level price. Checks run in order: use in the Level.f_46428_ dimension itself, the
 * dimension's returnScroll rule, the level cost, the inventory policy, then the travel policy. The
 * first failure shows a message and stops. Levels are taken and travel history is cleared only
 * after ManagedPlayerTeleport reports the move as committed, so a refused or failed teleport costs
 * nothing.
 */
package com.solvezo.wdl.item;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.config.ReturnScrollDefinition;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.gatehistory.GateTravelHistoryManager;
import com.solvezo.wdl.policy.DimensionPolicyManager;
import com.solvezo.wdl.policy.PolicyDecision;
import com.solvezo.wdl.presentation.PlayerPresentation;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.ManagedPlayerTeleport;
import com.solvezo.wdl.world.runtime.OverworldReturnResolver;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class ReturnScrollItem extends Item {
    public ReturnScrollItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // This check runs whatever the level's f_46443_ flag; the message is shown only when that
        // flag is unset and the player is a ServerPlayer.
        if (Level.f_46428_.equals(level.m_46472_())) {
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
                PlayerPresentation.actionBarShort(serverPlayer, Component.m_237115_("message.solvezo.return_scroll_overworld"));
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19090_(stack);
        }

        // Outside catalogued runtime dimensions the scroll stays enabled and the configured
        // default cost applies.
        boolean enabled = true;
        Integer override = null;
        RuntimeDimensionIdentity.Parsed physical = RuntimeDimensionIdentity.parse(level.m_46472_().m_135782_()).orElse(null);
        if (physical != null && DimensionCatalog.get(physical.logicalId()).isPresent()) {
            String id = physical.logicalId();
            ImportedWorldInfo info = DimensionCatalog.get(id).orElse(null);
            if (info != null) {
                ReturnScrollDefinition rule = info.definition().returnScroll();
                // A missing returnScroll rule counts as enabled with no cost override.
                enabled = rule == null || rule.enabled();
                override = rule == null ? null : rule.xpLevelCostOverride();
            }
        }
        if (!enabled) {
            PlayerPresentation.actionBarLong(serverPlayer, Component.m_237115_("message.solvezo.return_scroll_sealed"));
            return InteractionResultHolder.m_19100_(stack);
        }

        // A negative override is raised to 0. For example, an override of -3 gives cost 0 and an
        // override of 5 gives 5.
        int cost = override == null ? WdlConfigManager.getReturnScrollDefaultXpLevelCost() : Math.max(0, override);
        // Players with the f_35937_ ability flag skip both the level check and the later
        // deduction.
        boolean xpBypass = serverPlayer.m_150110_().f_35937_;
        if (!xpBypass && serverPlayer.f_36078_ < cost) {
            PlayerPresentation.actionBarLong(serverPlayer, Component.m_237110_("message.solvezo.return_scroll_need_levels", cost));
            return InteractionResultHolder.m_19100_(stack);
        }

        PolicyDecision inventory = DimensionPolicyManager.checkInventory(serverPlayer, level.m_46472_().m_135782_(), Level.f_46428_.m_135782_());
        if (!inventory.allowed()) {
            // Only this reason goes to chat; every other inventory denial goes to the action bar.
            if ("invalid_destination_id".equals(inventory.reason())) {
                PlayerPresentation.chat(serverPlayer, inventory.message());
            } else {
                PlayerPresentation.actionBarLong(serverPlayer, inventory.message());
            }
            SolveZo.LOGGER.info("WDL POLICY DENY player={} phase=return_scroll_inventory reason={}",
                    serverPlayer.m_20148_(), inventory.reason());
            return InteractionResultHolder.m_19100_(stack);
        }

        PolicyDecision travel = DimensionPolicyManager.checkTravel(level.m_46472_().m_135782_(), Level.f_46428_.m_135782_());
        if (!travel.allowed()) {
            PlayerPresentation.actionBarLong(serverPlayer, Component.m_237115_("message.solvezo.return_route_sealed"));
            SolveZo.LOGGER.info("WDL POLICY DENY player={} phase=return_scroll_travel reason={}",
                    serverPlayer.m_20148_(), travel.reason());
            return InteractionResultHolder.m_19100_(stack);
        }

        // Any Throwable from resolving or teleporting is logged and reported. Because the
        // deduction comes after the commit check, levels are not taken when the failure happens
        // before it.
        try {
            OverworldReturnResolver.Target target = OverworldReturnResolver.resolve(serverPlayer);
            ManagedPlayerTeleport.Result teleport = ManagedPlayerTeleport.teleport(
                    serverPlayer,
                    target.level(),
                    target.x(),
                    target.y(),
                    target.z(),
                    target.yaw(),
                    target.pitch(),
                    "return_scroll",
                    false
            );
            if (!teleport.committed()) {
                PlayerPresentation.chat(serverPlayer, Component.m_237115_("message.solvezo.return_scroll_teleport_failed"));
                return InteractionResultHolder.m_19100_(stack);
            }

            // Runs only after a committed teleport, tagged with the reason return_scroll_success.
            GateTravelHistoryManager.clear(serverPlayer, "return_scroll_success");
            if (!xpBypass && cost > 0) {
                // m_6749_ receives the negated cost, and nothing is called when the cost is 0.
                serverPlayer.m_6749_(-cost);
            }
            PlayerPresentation.returned(serverPlayer);
            return InteractionResultHolder.m_19090_(stack);
        } catch (Throwable t) {
            SolveZo.LOGGER.error("WDL Return Scroll teleport failed player={} source={}", serverPlayer.m_20148_(), level.m_46472_().m_135782_(), t);
            PlayerPresentation.chat(serverPlayer, Component.m_237115_("message.solvezo.return_scroll_teleport_failed"));
            return InteractionResultHolder.m_19100_(stack);
        }
    }
}
