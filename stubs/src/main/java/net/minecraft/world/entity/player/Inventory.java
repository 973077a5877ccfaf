// Stand-in of the host (Minecraft / Forge) for this project: a player's inventory (36 main, 4 armor, 1 offhand).
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * Maps a flat slot index across main, armor and offhand lists and merges picked-up stacks, as the
 * game's class does; everything else the game's inventory does is left out.
 */
public class Inventory {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    public int f_35977_;
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private List<List<ItemStack>> compartments() {
        return List.of(f_35974_, f_35975_, f_35976_);
    }

    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    public ItemStack m_8020_(int slot) {
        for (List<ItemStack> list : compartments()) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    public void m_6836_(int slot, ItemStack stack) {
        for (List<ItemStack> list : compartments()) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    public void m_6596_() {
        timesChanged++;
    }

    public void m_6211_() {
        for (List<ItemStack> list : compartments()) {
            for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.f_41583_);
        }
    }

    /** Adds as much of the stack as fits (the stack shrinks); true if any of it was taken. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        mergeInto(f_35974_, f_35977_, stack);
        mergeInto(f_35976_, 0, stack);
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) mergeInto(f_35974_, i, stack);
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int moved = Math.min(stack.m_41613_(), stack.m_41741_());
                ItemStack placed = stack.m_41777_();
                placed.m_41764_(moved);
                f_35974_.set(i, placed);
                stack.m_41774_(moved);
            }
        }
        if (stack.m_41613_() != before) m_6596_();
        return stack.m_41613_() < before;
    }

    private static void mergeInto(List<ItemStack> list, int slot, ItemStack stack) {
        if (slot < 0 || slot >= list.size() || stack.m_41619_()) return;
        ItemStack existing = list.get(slot);
        if (existing.m_41619_() || !ItemStack.m_41656_(existing, stack) || !existing.m_41753_()) return;
        int room = Math.min(existing.m_41741_(), stack.m_41741_()) - existing.m_41613_();
        int moved = Math.min(room, stack.m_41613_());
        if (moved <= 0) return;
        existing.m_41764_(existing.m_41613_() + moved);
        stack.m_41774_(moved);
    }
}
