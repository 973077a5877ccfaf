// Stand-in of the host (Minecraft / Forge) for this project: a player: inventory, abilities, experience, food and menus.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Holds inventory, food, abilities and experience, and tracks the open menu, which falls back to a
 * slotless inventory menu; dropped stacks only go into a list.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public final AbstractContainerMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    /** Stand-in: stacks this player dropped (there are no item entities). */
    public final List<ItemStack> droppedItems = new ArrayList<>();

    protected Player(Level level, GameProfile gameProfile) {
        super(level, gameProfile.getId());
        this.gameProfile = gameProfile;
        this.f_36095_ = new PlayerInventoryMenu();
        this.f_36096_ = this.f_36095_;
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public FoodData m_36324_() {
        return foodData;
    }

    /**
     * Always false in this stub, while the game decides it from the player's game mode.
     */
    public boolean m_7500_() {
        return false;
    }

    /**
     * Likewise always false here.
     */
    public boolean m_5833_() {
        return false;
    }

    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : inventory.f_35976_.get(0);
    }

    @Override
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.f_35974_.set(inventory.f_35977_, stack);
        } else {
            inventory.f_35976_.set(0, stack);
        }
    }

    public void m_5661_(Component message, boolean actionBar) {
    }

    public void m_6915_() {
        this.f_36096_ = this.f_36095_;
    }

    /** Drops the stack in front of the player; here it is only recorded. */
    public void m_36176_(ItemStack stack, boolean traceItem) {
        if (!stack.m_41619_()) droppedItems.add(stack.m_41777_());
    }

    public int m_36323_() {
        if (f_36078_ >= 30) return 112 + (f_36078_ - 30) * 9;
        return f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    public void m_6749_(int levels) {
        f_36078_ += levels;
        if (f_36078_ < 0) {
            f_36078_ = 0;
            f_36080_ = 0.0f;
            f_36079_ = 0;
        }
    }

    public void m_6756_(int points) {
        f_36080_ += (float) points / (float) m_36323_();
        f_36079_ = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) f_36079_ + points));
        while (f_36080_ < 0.0f) {
            float rest = f_36080_ * (float) m_36323_();
            if (f_36078_ > 0) {
                m_6749_(-1);
                f_36080_ = 1.0f + rest / (float) m_36323_();
            } else {
                m_6749_(-1);
                f_36080_ = 0.0f;
            }
        }
        while (f_36080_ >= 1.0f) {
            f_36080_ = (f_36080_ - 1.0f) * (float) m_36323_();
            m_6749_(1);
            f_36080_ /= (float) m_36323_();
        }
    }

    /** The menu a player has when no other one is open. */
    private final class PlayerInventoryMenu extends AbstractContainerMenu {
        /**
         * The game's inventory menu has crafting, armor and inventory slots; this one has none and
         * quick move always gives an empty stack.
         */
        PlayerInventoryMenu() {
            super(null, 0);
        }

        @Override
        public boolean m_6875_(Player player) {
            return true;
        }

        @Override
        public ItemStack m_7648_(Player player, int index) {
            return ItemStack.f_41583_;
        }
    }
}
