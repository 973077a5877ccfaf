// Stand-in of the host (Minecraft / Forge) for this project: a player's game mode.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL(0, "survival"),
    CREATIVE(1, "creative"),
    ADVENTURE(2, "adventure"),
    SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int m_46392_() {
        return id;
    }

    public String m_46405_() {
        return name;
    }

    /** Stand-in: the game mode named as typed in /gamemode, or null. */
    public static GameType byName(String name) {
        for (GameType type : values()) {
            if (type.name.equalsIgnoreCase(name)) return type;
        }
        return null;
    }

    /** Sets the abilities this mode grants, as the game does on a mode change. */
    public void m_46398_(Abilities abilities) {
        abilities.f_35937_ = this == CREATIVE;
        abilities.f_35935_ = this == SPECTATOR || (this == CREATIVE && abilities.f_35935_);
    }
}
