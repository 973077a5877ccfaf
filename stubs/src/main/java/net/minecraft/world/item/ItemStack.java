// Stand-in of the host (Minecraft / Forge) for this project: a count of one item with its damage.
package net.minecraft.world.item;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class ItemStack {
    /** EMPTY: never changes. */
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private int damage;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty. */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem (air when empty). */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** is(item). */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** getCount. */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount. */
    public void m_41764_(int newCount) {
        if (this != f_41583_) {
            this.count = newCount;
        }
    }

    /** shrink. */
    public void m_41774_(int amount) {
        m_41764_(count - amount);
    }

    /** getMaxStackSize. */
    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    /** isStackable. */
    public boolean m_41753_() {
        return m_41741_() > 1 && !m_41763_();
    }

    /** getMaxDamage. */
    public int m_41776_() {
        return m_41720_().m_41462_();
    }

    /** isDamageableItem. */
    public boolean m_41763_() {
        return !m_41619_() && item.m_41465_();
    }

    /** getDamageValue. */
    public int m_41773_() {
        return damage;
    }

    /** setDamageValue. */
    public void m_41721_(int value) {
        if (this != f_41583_) {
            this.damage = Math.max(0, value);
        }
    }

    /**
     * hurtAndBreak: adds damage unless the entity is a player in instabuild (creative) mode; at max damage
     * the callback runs, the stack loses one item and the damage resets.
     */
    public <T> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        if (!m_41763_() || amount <= 0) {
            return;
        }
        if (entity instanceof Player player && player.m_150110_().f_35937_) {
            return;
        }
        damage += amount;
        if (damage >= m_41776_()) {
            onBroken.accept(entity);
            m_41774_(1);
            damage = 0;
        }
    }

    /** getHoverName. */
    public Component m_41786_() {
        return m_41720_().m_7626_(this);
    }

    /** copy. */
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        return copy;
    }

    /** isSameItem. */
    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_();
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
