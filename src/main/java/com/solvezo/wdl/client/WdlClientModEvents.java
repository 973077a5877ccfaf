/*
 * Links the workbench menu type to its screen on the client. At client setup it registers, through
 * MenuScreens.m_96206_, a factory that builds a WdlWorkbenchScreen for each menu opened under
 * ModMenus.WDL_WORKBENCH.
 */
package com.solvezo.wdl.client;

import com.solvezo.wdl.menu.WdlWorkbenchMenu;
import com.solvezo.wdl.registry.ModMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "solvezo", bus = Mod.EventBusSubscriber.Bus.MOD,
    value = Dist.CLIENT)
public final class WdlClientModEvents {
    private WdlClientModEvents() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread instead of running it during
        // parallel mod setup; the cast assumes this menu type only produces WdlWorkbenchMenu
        // instances.
        event.enqueueWork(() -> MenuScreens.m_96206_(ModMenus.WDL_WORKBENCH.get(),
            (menu, inventory, title) -> new WdlWorkbenchScreen((WdlWorkbenchMenu) menu, inventory, title)));
    }
}
