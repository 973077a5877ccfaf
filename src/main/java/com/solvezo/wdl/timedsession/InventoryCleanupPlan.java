/*
 * Takes the non-empty stacks out of a fixed list of managed slots and holds them in an escrow. The
 * caller then either commits, which discards them, or rolls back, which returns them to the
 * player. An escrow is one-shot: the first commit or rollback marks it terminal, and later calls
 * do nothing.
 */
package com.solvezo.wdl.timedsession;

import com.solvezo.wdl.policy.ManagedInventorySlot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public record InventoryCleanupPlan(List<ManagedInventorySlot> slots) {
    public InventoryCleanupPlan {
        // Null becomes an empty plan, whose begin removes nothing and yields an escrow with
        // stackCount 0.
        slots = slots == null ? List.of() : List.copyOf(slots);
    }

    public Escrow begin(ServerPlayer player) {
        // Insertion order follows the plan's slot order, so rollback walks the slots in the same
        // order they were emptied.
        Map<ManagedInventorySlot, ItemStack> removed = new LinkedHashMap<>();
        for (ManagedInventorySlot slot : slots) {
            ItemStack stack = slot.get(player);
            if (stack.m_41619_()) continue;
            removed.put(slot, stack);
            slot.set(player, ItemStack.f_41583_);
        }
        return new Escrow(removed);
    }

    public static final class Escrow {
        private final Map<ManagedInventorySlot, ItemStack> removed;
        private boolean terminal;

        private Escrow(Map<ManagedInventorySlot, ItemStack> removed) {
            this.removed = new LinkedHashMap<>(removed);
        }

        public int stackCount() {
            return removed.size();
        }

        public void commit() {
            if (terminal) return;
            terminal = true;
            removed.clear();
        }

        public void rollback(ServerPlayer player) {
            if (terminal) return;
            terminal = true;
            List<ItemStack> displaced = new ArrayList<>();
            for (Map.Entry<ManagedInventorySlot, ItemStack> entry : removed.entrySet()) {
                ItemStack escrowStack = entry.getValue();
                if (escrowStack.m_41619_()) continue;
                ItemStack current = entry.getKey().get(player);
                // A slot that is still empty gets its stack back. If something now occupies the
                // slot, the escrowed stack is queued rather than overwriting the new item.
                if (current.m_41619_()) {
                    entry.getKey().set(player, escrowStack);
                } else {
                    displaced.add(escrowStack);
                }
            }
            removed.clear();
            // Displaced stacks are handled only after the map is cleared. Each one is first
            // offered to the inventory, and only when that call returns false is it passed to the
            // player call below.
            for (ItemStack stack : displaced) {
                if (!player.m_150109_().m_36054_(stack)) {
                    player.m_36176_(stack, false);
                }
            }
            player.m_150109_().m_6596_();
        }
    }
}
