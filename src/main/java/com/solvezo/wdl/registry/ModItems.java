/*
 * Declares deferred item registrations: three igniters of one item class that differ only in their
 * properties, an anchor, a return scroll, and a block item for the workbench block from ModBlocks.
 * Every supplier runs only when the item registry fires after register.
 */
package com.solvezo.wdl.registry;

import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.item.DimensionIgniterItem;
import com.solvezo.wdl.item.DimensionalAnchorItem;
import com.solvezo.wdl.item.ReturnScrollItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Item registrations under the "solvezo" namespace.
 */
public final class ModItems {
    private ModItems() {
    }

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "solvezo");

    public static final RegistryObject<Item> BASIC_DIMENSION_IGNITER = ITEMS.register(
            "basic_dimension_igniter",
            () -> new DimensionIgniterItem(new Item.Properties().m_41487_(16))
    );
    /**
     * The durability is read from WdlConfigManager when the supplier runs at registration, not
     * when the class loads, and that value is fixed into the item's properties.
     */
    public static final RegistryObject<Item> ADVANCED_DIMENSION_IGNITER = ITEMS.register(
            "advanced_dimension_igniter",
            () -> new DimensionIgniterItem(new Item.Properties().m_41503_(WdlConfigManager.getAdvancedDimensionIgniterDurability()))
    );
    public static final RegistryObject<Item> CREATIVE_DIMENSION_IGNITER = ITEMS.register(
            "creative_dimension_igniter",
            () -> new DimensionIgniterItem(new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> DIMENSIONAL_ANCHOR = ITEMS.register(
            "dimensional_anchor",
            () -> new DimensionalAnchorItem(new Item.Properties().m_41487_(1))
    );
    public static final RegistryObject<Item> RETURN_SCROLL = ITEMS.register(
            "return_scroll",
            () -> new ReturnScrollItem(new Item.Properties().m_41487_(1))
    );
    /**
     * Calls ModBlocks.WDL_WORKBENCH.get(), which works because Forge registers blocks before
     * items.
     */
    public static final RegistryObject<Item> WDL_WORKBENCH = ITEMS.register(
            "wdl_workbench",
            () -> new BlockItem(ModBlocks.WDL_WORKBENCH.get(), new Item.Properties().m_41487_(1))
    );

    /**
     * Must be called with the mod event bus, otherwise none of these items are registered.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
