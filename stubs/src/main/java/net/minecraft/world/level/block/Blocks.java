// Stand-in of the host (Minecraft / Forge) for this project: a few vanilla blocks, registered into ForgeRegistries.BLOCKS as minecraft:<name>.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.registries.ForgeRegistries;

public final class Blocks {
    // Filled while the fields below are made; registered at the end (see the static block) so that
    // ForgeRegistries, Items and Blocks can start in any order.
    private static final Map<String, Block> PENDING = new LinkedHashMap<>();

    /** AIR. */
    public static final Block f_50016_ = add("air", new Block(BlockBehaviour.Properties.m_284310_().air()));
    public static final Block STONE = add("stone", solid(1.5F));
    public static final Block OBSIDIAN = add("obsidian", solid(50.0F));
    public static final Block CRYING_OBSIDIAN = add("crying_obsidian", solid(50.0F));
    public static final Block STONE_BRICKS = add("stone_bricks", solid(1.5F));
    public static final Block EMERALD_BLOCK = add("emerald_block", solid(5.0F));
    public static final Block RED_BED = bed("red");

    static {
        for (Map.Entry<String, Block> entry : PENDING.entrySet()) {
            ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", entry.getKey()), entry.getValue());
        }
    }

    private static Block solid(float strength) {
        return new Block(BlockBehaviour.Properties.m_284310_().m_60978_(strength));
    }

    private static Block bed(String color) {
        // Using a bed sets the player's respawn point at it (sleeping itself is not modelled).
        return add(color + "_bed", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F)) {
            @Override
            public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                             InteractionHand hand, BlockHitResult hit) {
                if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
                serverPlayer.m_9158_(level.m_46472_(), pos, player.m_146908_(), false, true);
                return InteractionResult.SUCCESS;
            }
        }.addTag(BlockTags.f_13038_));
    }

    private static Block add(String name, Block block) {
        PENDING.put(name, block);
        return block;
    }
}
