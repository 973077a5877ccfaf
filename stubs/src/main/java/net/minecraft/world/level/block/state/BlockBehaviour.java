// Stand-in of the host (Minecraft / Forge) for this project: block behaviour defaults and the block Properties chain.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    private final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** Stand-in: the properties this block was built with. */
    public Properties properties() {
        return properties;
    }

    /** getCollisionShape: a full block, or nothing for noCollission blocks. */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision() ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    /** getRenderShape. */
    public RenderShape m_7514_(BlockState state) {
        return properties.isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /** use: right-click on the block; nothing by default. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** entityInside: an entity stands in this block's cell; nothing by default. */
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    public static class Properties {
        private boolean hasCollision = true;
        private boolean replaceable;
        private boolean air;

        /** of. */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** mapColor. */
        public Properties m_284180_(MapColor color) {
            return this;
        }

        /** noCollission (also stops occlusion). */
        public Properties m_60910_() {
            this.hasCollision = false;
            return this;
        }

        /** noOcclusion. */
        public Properties m_60955_() {
            return this;
        }

        /** replaceable. */
        public Properties m_280170_() {
            this.replaceable = true;
            return this;
        }

        /** Stand-in: an air block (no collision, replaceable, isAir). */
        public Properties air() {
            this.air = true;
            return m_60910_().m_280170_();
        }

        /** strength(destroyTime, explosionResistance). */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            return this;
        }

        /** strength(both). */
        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        /** lightLevel. */
        public Properties m_60953_(ToIntFunction<BlockState> lightLevel) {
            return this;
        }

        /** sound. */
        public Properties m_60918_(SoundType soundType) {
            return this;
        }

        public boolean hasCollision() {
            return hasCollision;
        }

        public boolean isReplaceable() {
            return replaceable;
        }

        public boolean isAir() {
            return air;
        }
    }
}
