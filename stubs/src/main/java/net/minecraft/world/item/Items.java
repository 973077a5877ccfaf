// Stand-in of the host (Minecraft / Forge) for this project: a few vanilla items, registered into ForgeRegistries.ITEMS as minecraft:<name>.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    // Filled while the fields below are made; registered at the end (see the static block).
    private static final Map<String, Item> PENDING = new LinkedHashMap<>();

    /** AIR. */
    public static final Item f_41852_ = block("air", Blocks.f_50016_, 64);
    public static final Item STONE = block("stone", Blocks.STONE, 64);
    public static final Item OBSIDIAN = block("obsidian", Blocks.OBSIDIAN, 64);
    public static final Item CRYING_OBSIDIAN = block("crying_obsidian", Blocks.CRYING_OBSIDIAN, 64);
    public static final Item STONE_BRICKS = block("stone_bricks", Blocks.STONE_BRICKS, 64);
    public static final Item EMERALD_BLOCK = block("emerald_block", Blocks.EMERALD_BLOCK, 64);
    public static final Item RED_BED = block("red_bed", Blocks.RED_BED, 1);
    public static final Item DIAMOND = item("diamond", 64);
    public static final Item EMERALD = item("emerald", 64);
    public static final Item ENDER_PEARL = item("ender_pearl", 16);

    static {
        // Only these few items exist, and all of them enter ForgeRegistries.ITEMS together once
        // every field is set; the game registers each vanilla item into its built-in item registry
        // as that field is made.
        for (Map.Entry<String, Item> entry : PENDING.entrySet()) {
            ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", entry.getKey()), entry.getValue());
        }
    }

    private static Item item(String name, int stackSize) {
        return add(name, new Item(new Item.Properties().m_41487_(stackSize)));
    }

    private static Item block(String name, Block block, int stackSize) {
        return add(name, new BlockItem(block, new Item.Properties().m_41487_(stackSize)));
    }

    private static Item add(String name, Item item) {
        PENDING.put(name, item);
        return item;
    }
}
