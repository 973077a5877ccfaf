/*
 * Registers one creative tab, "main", whose icon and contents come from ModItems. Both the icon
 * and the contents are lambdas that call get() only when the tab is built or shown, so the
 * ModItems entries must already be registered by then.
 */
package com.solvezo.wdl.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModCreativeTabs {
    private ModCreativeTabs() {
    }

    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "solvezo");

    public static final RegistryObject<CreativeModeTab> MAIN = TABS.register(
            "main",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.solvezo.main"))
                    .m_257737_(() -> new ItemStack(ModItems.BASIC_DIMENSION_IGNITER.get()))
                    .m_257501_((parameters, output) -> {
                        // Items appear in the tab in this order, and an item left out of this list
                        // is not shown in the tab.
                        output.m_246326_(ModItems.BASIC_DIMENSION_IGNITER.get());
                        output.m_246326_(ModItems.ADVANCED_DIMENSION_IGNITER.get());
                        output.m_246326_(ModItems.CREATIVE_DIMENSION_IGNITER.get());
                        output.m_246326_(ModItems.DIMENSIONAL_ANCHOR.get());
                        output.m_246326_(ModItems.RETURN_SCROLL.get());
                        output.m_246326_(ModItems.WDL_WORKBENCH.get());
                    })
                    .m_257652_()
    );

    /**
     * Attaches TABS to the mod event bus; without this call MAIN never resolves.
     */
    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }
}
