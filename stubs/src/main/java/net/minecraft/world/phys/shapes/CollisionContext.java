// Stand-in of the host (Minecraft / Forge) for this project: who a collision shape is asked for (only "nobody" here).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    /** empty: a context independent of any entity. */
    static CollisionContext m_82749_() {
        return EMPTY;
    }
}
