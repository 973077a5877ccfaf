// Stand-in of the host (Minecraft / Forge) for this project: the game's registries (blocks, items, menus, and any other by name).
package net.minecraftforge.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class ForgeRegistries {
    private static final Map<ResourceLocation, ForgeRegistry<?>> BY_NAME = new ConcurrentHashMap<>();

    public static final IForgeRegistry<Block> BLOCKS = byName(new ResourceLocation("minecraft", "block"));
    public static final IForgeRegistry<Item> ITEMS = byName(new ResourceLocation("minecraft", "item"));
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = byName(new ResourceLocation("minecraft", "menu"));

    static {
        // Vanilla objects register themselves in these classes' static initializers.
        for (String vanilla : new String[] {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items"}) {
            try {
                Class.forName(vanilla, true, ForgeRegistries.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // that part of the stand-in is absent
            }
        }
    }

    /** Stand-in: the registry with that name (e.g. minecraft:creative_mode_tab), created empty on first use. */
    @SuppressWarnings("unchecked")
    public static <V> ForgeRegistry<V> byName(ResourceLocation name) {
        return (ForgeRegistry<V>) BY_NAME.computeIfAbsent(name, ForgeRegistry::new);
    }
}
