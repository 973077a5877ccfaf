// Stand-in of the host (Minecraft / Forge) for this project: a key binding (with Forge's isActiveAndMatches).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final String category;
    private InputConstants.Key key;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = new InputConstants.Key(InputConstants.Type.KEYSYM, keyCode);
    }

    public String m_90860_() {
        return name;
    }

    public String m_90858_() {
        return category;
    }

    public void m_90848_(InputConstants.Key key) {
        this.key = key;
    }

    /** Forge: the key is bound to this mapping (no key conflict contexts in the stand-in). */
    public boolean isActiveAndMatches(InputConstants.Key pressed) {
        return pressed != null && pressed.equals(key);
    }
}
