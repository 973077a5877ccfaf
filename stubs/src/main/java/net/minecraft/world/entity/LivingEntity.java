// Stand-in of the host (Minecraft / Forge) for this project: a living entity: health and held items.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20.0f;

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0f, Math.min(health, m_21233_()));
    }

    public float m_21233_() {
        return 20.0f;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0.0f;
    }

    public abstract ItemStack m_21120_(InteractionHand hand);

    public abstract void m_21008_(InteractionHand hand, ItemStack stack);

    /** Only the break animation in the game; nothing to show here. */
    public void m_21190_(InteractionHand hand) {
    }
}
