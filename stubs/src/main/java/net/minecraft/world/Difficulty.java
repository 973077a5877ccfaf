// Stand-in of the host (Minecraft / Forge) for this project: the game difficulty.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL(0, "peaceful"),
    EASY(1, "easy"),
    NORMAL(2, "normal"),
    HARD(3, "hard");

    private final int id;

    Difficulty(int id, String key) {
        this.id = id;
    }

    public int m_19028_() {
        return id;
    }
}
