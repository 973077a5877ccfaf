// Stand-in of the host (Minecraft / Forge) for this project: a key binding (with Forge's isActiveAndMatches).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private InputConstants.Key key;

    public KeyMapping(String name, int keyCode, String category) {
        this.key = new InputConstants.Key(InputConstants.Type.KEYSYM, keyCode);
    }

    /** Forge: the key is bound to this mapping (no key conflict contexts in the stand-in). */
    public boolean isActiveAndMatches(InputConstants.Key pressed) {
        return pressed != null && pressed.equals(key);
    }
}
