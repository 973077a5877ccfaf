// Stand-in of the host (Minecraft / Forge) for this project: block tag names; membership is held by each Block (Block.addTag).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /** BEDS. */
    public static final TagKey<Block> f_13038_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "beds"));
}
