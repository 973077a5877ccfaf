// Stand-in of the host (Minecraft / Forge) for this project: client options (only the key bindings used).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    /** keyInventory, bound to E. */
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", InputConstants.KEY_E, "key.categories.inventory");
}
