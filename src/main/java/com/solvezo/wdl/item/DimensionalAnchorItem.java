/*
 * Sets or clears one anchor per catalogued runtime dimension in AnchorSavedData, keyed by the
 * logical id of the dimension the player is in. Use anywhere else only shows a message. When
 * m_6144_ is true the anchor is cleared with no policy check. Otherwise, if DimensionPolicyManager
 * allows anchors for that dimension's definition, the player's current position and facing replace
 * any existing anchor.
 */
package com.solvezo.wdl.item;

import com.solvezo.wdl.config.DimensionDefinition;
import com.solvezo.wdl.policy.DimensionPolicyManager;
import com.solvezo.wdl.presentation.PlayerPresentation;
import com.solvezo.wdl.saved.AnchorPoint;
import com.solvezo.wdl.saved.AnchorSavedData;
import com.solvezo.wdl.world.DimensionCatalog;
import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class DimensionalAnchorItem extends Item {
    public DimensionalAnchorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Non-server players get the m_19090_ holder and nothing is stored.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19090_(stack);
        }

        ResourceLocation dimension = level.m_46472_().m_135782_();
        RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(dimension).orElse(null);
        // Rejects ids that do not parse as runtime dimensions and runtime ids whose logical id is
        // not in DimensionCatalog.
        if (parsed == null || DimensionCatalog.get(parsed.logicalId()).isEmpty()) {
            PlayerPresentation.actionBarLong(serverPlayer, Component.m_237115_("message.solvezo.anchor_not_imported"));
            return InteractionResultHolder.m_19100_(stack);
        }

        MinecraftServer server = serverPlayer.m_20194_();
        if (server == null) return InteractionResultHolder.m_19100_(stack);
        AnchorSavedData data = AnchorSavedData.get(server);
        String id = parsed.logicalId();
        if (serverPlayer.m_6144_()) {
            // The message reports whether an anchor existed to remove.
            boolean removed = data.clearAnchor(id);
            PlayerPresentation.actionBarLong(serverPlayer, Component.m_237110_(removed
                ? "message.solvezo.anchor_cleared"
                : "message.solvezo.anchor_missing", id));
            return InteractionResultHolder.m_19090_(stack);
        }

        DimensionDefinition definition = DimensionCatalog.get(id).map(ImportedWorldInfo::definition).orElse(null);
        if (!DimensionPolicyManager.isAnchorEnabled(definition)) {
            PlayerPresentation.actionBarLong(serverPlayer, Component.m_237115_("message.solvezo.policy_anchor_disabled"));
            return InteractionResultHolder.m_19100_(stack);
        }

        // The anchor is keyed by logical id only, not by player, so setAnchor overwrites whatever
        // anchor any player set there before.
        AnchorPoint point = new AnchorPoint(
            serverPlayer.m_20185_(),
            serverPlayer.m_20186_(),
            serverPlayer.m_20189_(),
            serverPlayer.m_146908_(),
            serverPlayer.m_146909_()
        );
        data.setAnchor(id, point);
        PlayerPresentation.actionBarLong(serverPlayer, Component.m_237110_("message.solvezo.anchor_set", id));
        return InteractionResultHolder.m_19090_(stack);
    }
}
