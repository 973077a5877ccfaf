/*
 * Tests a player's inventory slots against an item rule. `managedSlots` enumerates the main, armor
 * and offhand lists in that order. `violatingSlots` keeps the occupied slots that the rule's mode
 * rejects, and `firstViolation` returns the stack in the first of them.
 */
package com.solvezo.wdl.policy;

import com.solvezo.wdl.config.InventoryRuleDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class InventoryPolicyEvaluator {
    private InventoryPolicyEvaluator() {
    }

    public static List<ManagedInventorySlot> managedSlots(ServerPlayer player) {
        List<ManagedInventorySlot> slots = new ArrayList<>();
        // The main, armor, offhand order decides which violation `firstViolation` reports. List
        // sizes are read from the player on every call.
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            slots.add(new ManagedInventorySlot(ManagedInventorySlot.Kind.MAIN, i));
        }
        for (int i = 0; i < player.m_150109_().f_35975_.size(); i++) {
            slots.add(new ManagedInventorySlot(ManagedInventorySlot.Kind.ARMOR, i));
        }
        for (int i = 0; i < player.m_150109_().f_35976_.size(); i++) {
            slots.add(new ManagedInventorySlot(ManagedInventorySlot.Kind.OFFHAND, i));
        }
        // Returns an unmodifiable copy, so callers cannot alter the slot list.
        return List.copyOf(slots);
    }

    public static List<ManagedInventorySlot> violatingSlots(ServerPlayer player, InventoryRuleDefinition rule) {
        // A null player or rule yields no violations, so `firstViolation` returns
        // `ItemStack.f_41583_` and the policy check allows.
        if (player == null || rule == null) {
            return List.of();
        }

        List<ManagedInventorySlot> violations = new ArrayList<>();
        Set<String> configured = new HashSet<>();
        // Item ids are lowercased here and when read from the registry, so listing is
        // case-insensitive.
        for (String value : rule.items()) {
            configured.add(value.toLowerCase(Locale.ROOT));
        }

        for (ManagedInventorySlot slot : managedSlots(player)) {
            ItemStack stack = slot.get(player);
            // Empty stacks are skipped, so they never violate, even under `BLOCK_ALL`.
            if (stack.m_41619_()) {
                continue;
            }

            boolean allowed;
            // `BLOCK_ALL` rejects every occupied slot without looking at the item list.
            if ("BLOCK_ALL".equals(rule.mode())) {
                allowed = false;
            } else {
                ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                // An item with no registry key is compared as `minecraft:air`.
                String id = itemId == null ? "minecraft:air" : itemId.toString().toLowerCase(Locale.ROOT);
                boolean listed = configured.contains(id);
                allowed = switch (rule.mode()) {
                    case "WHITELIST" -> listed;
                    case "BLACKLIST" -> !listed;
                    // Unknown modes allow the item.
                    default -> true;
                };
            }
            if (!allowed) {
                violations.add(slot);
            }
        }
        return List.copyOf(violations);
    }

    public static ItemStack firstViolation(ServerPlayer player, InventoryRuleDefinition rule) {
        List<ManagedInventorySlot> violations = violatingSlots(player, rule);
        // The stack is read again from the player at the first violating slot.
        return violations.isEmpty() ? ItemStack.f_41583_ : violations.get(0).get(player);
    }
}
