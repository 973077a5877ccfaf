/*
 * Declares deferred block registrations: two portal blocks with identical properties except map
 * colour, and a workbench block. The supplier lambdas run only when the block registry fires after
 * register has attached BLOCKS to the mod event bus. ModItems reads WDL_WORKBENCH from here to
 * build its block item.
 */
package com.solvezo.wdl.registry;

import com.solvezo.wdl.block.WdlPortalBlock;
import com.solvezo.wdl.block.WdlWorkbenchBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Block registrations under the "solvezo" namespace. The RegistryObjects only resolve
 * after register has been called.
 */
public final class ModBlocks {
    private ModBlocks() {
    }

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "solvezo");

    /**
     * The strength call takes -1.0F and 3_600_000.0F, and the light function returns 11 for every
     * state; RETURN_PORTAL repeats the same chain, so a change here must be made there too.
     */
    public static final RegistryObject<Block> DIMENSION_PORTAL = BLOCKS.register(
            "dimension_portal",
            () -> new WdlPortalBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283889_)
                    .m_60910_()
                    .m_60955_()
                    .m_280170_()
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60953_(state -> 11)
                    .m_60918_(SoundType.f_56744_))
    );
    public static final RegistryObject<Block> RETURN_PORTAL = BLOCKS.register(
            "return_portal",
            () -> new WdlPortalBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60910_()
                    .m_60955_()
                    .m_280170_()
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60953_(state -> 11)
                    .m_60918_(SoundType.f_56744_))
    );

    /**
     * Uses a single strength value of 2.5F, unlike the portals' pair of values.
     */
    public static final RegistryObject<Block> WDL_WORKBENCH = BLOCKS.register(
            "wdl_workbench",
            () -> new WdlWorkbenchBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_)
                    .m_60978_(2.5F)
                    .m_60918_(SoundType.f_56736_))
    );

    /**
     * Must be called once with the mod event bus, otherwise none of the RegistryObjects above ever
     * resolve.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
