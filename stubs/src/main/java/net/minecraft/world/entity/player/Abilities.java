// Stand-in of the host (Minecraft / Forge) for this project: a player's abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35935_;
    public boolean f_35937_;
}
