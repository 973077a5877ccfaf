/*
 * Registers one menu type, for the workbench, built with IForgeMenuType.create so the
 * WdlWorkbenchMenu constructor is used as the factory when a client opens the menu.
 */
package com.solvezo.wdl.registry;

import com.solvezo.wdl.menu.WdlWorkbenchMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Menu type registrations under the "solvezo" namespace.
 */
public final class ModMenus {
    private ModMenus() {
    }

    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "solvezo");

    /**
     * Shares the "wdl_workbench" name with the block and item, which is allowed because each
     * registry has its own names.
     */
    public static final RegistryObject<MenuType<WdlWorkbenchMenu>> WDL_WORKBENCH = MENUS.register(
            "wdl_workbench",
            () -> IForgeMenuType.create(WdlWorkbenchMenu::new)
    );

    /**
     * Attaches MENUS to the mod event bus so WDL_WORKBENCH can resolve.
     */
    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
