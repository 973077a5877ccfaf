// Stand-in of the host (Minecraft / Forge) for this project: a block's colour on maps (only the ones the mod names).
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor f_283889_ = new MapColor(29, 0x191919);
    public static final MapColor f_283784_ = new MapColor(27, 0x667F33);
    public static final MapColor f_283825_ = new MapColor(13, 0x8F7748);

    private MapColor(int id, int col) {
    }
}
