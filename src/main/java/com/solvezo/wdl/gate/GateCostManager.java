/*
 * Turns configured gate costs into concrete amounts, then checks and charges them against a
 * player. The methods fit this order: validateAttemptRequirements on the definitions, roll to fix
 * each amount, validate on the rolled list, and consume with that same list only after validate
 * returns null. Each check returns the first failing message, or null when everything passes. Item
 * costs resolve a registry id, count across every inventory slot and are removed from slots in
 * order.
 */
package com.solvezo.wdl.gate;

import com.solvezo.wdl.config.GateCostDefinition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class GateCostManager {
    private GateCostManager() {
    }

    /**
     * Only ITEM costs in RANGE mode are checked here, because their final amount is not known
     * until roll; every other cost waits for validate on the rolled list.
     */
    public static Component validateAttemptRequirements(ServerPlayer player, List<GateCostDefinition> definitions) {
        for (GateCostDefinition definition : definitions) {
            if (!"ITEM".equals(definition.type()) || !"RANGE".equals(definition.amountMode())) {
                continue;
            }
            // A ranged item cost requires holding the maximum before the roll happens.
            int required = Math.max(0, definition.max());
            // A max of zero or below needs nothing held.
            if (required <= 0) {
                continue;
            }
            Item item = item(definition.item());
            if (item == null) {
                return Component.m_237110_("message.solvezo.gate.cost.unknown_item", definition.item());
            }
            if (countItem(player, item) < required) {
                return Component.m_237110_(
                        "message.solvezo.gate.cost.range_reserve",
                        new ItemStack(item).m_41786_(),
                        required
                );
            }
        }
        return null;
    }

    public static List<ResolvedCost> roll(List<GateCostDefinition> definitions) {
        RandomSource random = RandomSource.m_216327_();
        List<ResolvedCost> out = new ArrayList<>();
        for (GateCostDefinition definition : definitions) {
            // RANGE draws uniformly from min to max inclusive: min 2 and max 5 give a bound of 4,
            // a roll of 0 to 3 and an amount of 2 to 5. When max is below min, the bound clamps to
            // 1 and the amount is exactly min.
            int amount = "RANGE".equals(definition.amountMode())
                    ? definition.min() + random.m_188503_(Math.max(1, definition.max() - definition.min() + 1))
                    : definition.amount();
            // A negative result, from a negative min or fixed amount, is clamped to zero; validate
            // and consume then skip that cost.
            out.add(new ResolvedCost(definition.type(), definition.item(), Math.max(0, amount)));
        }
        return List.copyOf(out);
    }

    public static Component validate(ServerPlayer player, List<ResolvedCost> costs) {
        for (ResolvedCost cost : costs) {
            // A zero amount skips even the type check, so an unknown type with amount 0 passes.
            if (cost.amount() <= 0) {
                continue;
            }
            switch (cost.type()) {
                case "ITEM" -> {
                    Item item = item(cost.item());
                    if (item == null) {
                        return Component.m_237110_("message.solvezo.gate.cost.unknown_item", cost.item());
                    }
                    if (countItem(player, item) < cost.amount()) {
                        return Component.m_237110_("message.solvezo.gate.cost.missing_item", new ItemStack(item).m_41786_(), cost.amount());
                    }
                }
                case "XP_LEVEL" -> {
                    if (player.f_36078_ < cost.amount()) {
                        return Component.m_237110_("message.solvezo.gate.cost.xp_levels", cost.amount());
                    }
                }
                case "XP_POINTS" -> {
                    if (player.f_36079_ < cost.amount()) {
                        return Component.m_237110_("message.solvezo.gate.cost.xp_points", cost.amount());
                    }
                }
                case "HEALTH" -> {
                    // Health must stay strictly above the cost: with 6 health, a cost of 6 is
                    // refused, so paying never brings health to zero or below.
                    if (player.m_21223_() <= cost.amount()) {
                        return Component.m_237110_("message.solvezo.gate.cost.health", cost.amount());
                    }
                }
                case "HUNGER" -> {
                    if (player.m_36324_().m_38702_() < cost.amount()) {
                        return Component.m_237110_("message.solvezo.gate.cost.hunger", cost.amount());
                    }
                }
                // Unknown types come back here as a message, while consume throws for the same
                // types; validate has to succeed before consume runs.
                default -> {
                    return Component.m_237110_("message.solvezo.gate.cost.unsupported_type", cost.type());
                }
            }
        }
        return null;
    }

    /**
     * Deducts each positive cost without rechecking the player, so it relies on an earlier
     * successful validate of the same list.
     */
    public static void consume(ServerPlayer player, List<ResolvedCost> costs) {
        for (ResolvedCost cost : costs) {
            if (cost.amount() <= 0) {
                continue;
            }
            switch (cost.type()) {
                case "ITEM" -> removeItem(player, item(cost.item()), cost.amount());
                case "XP_LEVEL" -> player.m_6749_(-cost.amount());
                case "XP_POINTS" -> player.m_6756_(-cost.amount());
                case "HEALTH" -> player.m_21153_(player.m_21223_() - cost.amount());
                case "HUNGER" -> player.m_36324_().m_38705_(player.m_36324_().m_38702_() - cost.amount());
                default -> throw new IllegalStateException("Unsupported cost type: " + cost.type());
            }
        }
    }

    /**
     * Returns null when the id does not parse (the constructor throws) or the registry does not
     * hold the key; the containsKey test also catches a lookup that still returns a value for an
     * unknown id.
     */
    private static Item item(String id) {
        try {
            ResourceLocation key = new ResourceLocation(id);
            Item item = ForgeRegistries.ITEMS.getValue(key);
            return item == null || !ForgeRegistries.ITEMS.containsKey(key) ? null : item;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds up the counts of every matching slot, so items split over several stacks count
     * together.
     */
    private static int countItem(ServerPlayer player, Item item) {
        int total = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    private static void removeItem(ServerPlayer player, Item item, int amount) {
        int remaining = amount;
        // Shrinks matching stacks in slot order until the amount is taken; if the inventory holds
        // less, the shortfall is simply not removed.
        for (int i = 0; i < player.m_150109_().m_6643_() && remaining > 0; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) {
                int take = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(take);
                remaining -= take;
            }
        }
        player.m_150109_().m_6596_();
    }

    /**
     * A single cost with its amount fixed; item is only read for ITEM costs.
     */
    public record ResolvedCost(String type, String item, int amount) {
    }
}
