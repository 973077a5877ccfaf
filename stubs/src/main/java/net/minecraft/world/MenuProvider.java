// Stand-in of the host (Minecraft / Forge) for this project: a named menu factory (what a block opens).
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    /** getDisplayName. */
    Component m_5446_();
}
