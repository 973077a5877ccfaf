// Stand-in of the host (Minecraft / Forge) for this project: an entity: level, position, rotation and identity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class Entity {
    private final UUID uuid;
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean shiftKeyDown;
    private boolean removed;
    public float f_19789_;

    public Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid == null ? UUID.randomUUID() : uuid;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Level m_9236_() {
        return level;
    }

    /** Stand-in: changes the level this entity is in (teleports use it). */
    protected void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Stand-in: moves the entity to a position in its current level (rotation unchanged). */
    public void moveTo(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public Component m_7755_() {
        return Component.m_237113_(uuid.toString());
    }

    public boolean m_6084_() {
        return !removed;
    }

    protected void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void m_20260_(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean m_20310_(int level) {
        return false;
    }

    /** Nothing rides in the stand-in; kept for the callers. */
    public void m_8127_() {
    }

    public void m_20153_() {
    }
}
