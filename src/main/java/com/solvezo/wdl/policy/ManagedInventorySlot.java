/*
 * Names one slot in one of the player's three inventory lists by kind and index, so callers can
 * read or replace its stack through one type.
 */
package com.solvezo.wdl.policy;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public record ManagedInventorySlot(ManagedInventorySlot.Kind kind, int index) {
    public enum Kind {
        MAIN,
        ARMOR,
        OFFHAND
    }

    /**
     * The index must lie within the list for its kind; `managedSlots` builds only such indices.
     */
    public ItemStack get(ServerPlayer player) {
        return switch (kind) {
            case MAIN -> player.m_150109_().f_35974_.get(index);
            case ARMOR -> player.m_150109_().f_35975_.get(index);
            case OFFHAND -> player.m_150109_().f_35976_.get(index);
        };
    }

    public void set(ServerPlayer player, ItemStack stack) {
        // Null is replaced by `ItemStack.f_41583_`, so null is never written into a list.
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        switch (kind) {
            case MAIN -> player.m_150109_().f_35974_.set(index, value);
            case ARMOR -> player.m_150109_().f_35975_.set(index, value);
            case OFFHAND -> player.m_150109_().f_35976_.set(index, value);
        }
        // `m_6596_` is called on the inventory after every write, whichever list changed.
        player.m_150109_().m_6596_();
    }
}
