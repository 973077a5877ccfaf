// Stand-in of the host (Minecraft / Forge) for this project: a block with fixed property values (interned per block).
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.block = block;
        this.values = values;
        this.definition = definition;
    }

    /** getBlock. */
    public Block m_60734_() {
        return block;
    }

    /** is(block). */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** is(tag). */
    public boolean m_204336_(TagKey<Block> tag) {
        return block.hasTag(tag);
    }

    /** isAir. */
    public boolean m_60795_() {
        return block.properties().isAir();
    }

    /** canBeReplaced. */
    public boolean m_247087_() {
        return block.properties().isAir() || block.properties().isReplaceable();
    }

    /** getCollisionShape. */
    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.m_5939_(this, level, pos, context);
    }

    /** use: right-click on this block. */
    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    /** setValue: the interned state with that one value changed. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        if (value.equals(values.get(property))) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return definition.stateFor(changed);
    }

    /**
     * Gives back the very map passed to the constructor, so changes to it show through this state;
     * the real getValues returns an immutable map.
     */
    public Map<Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    @Override
    public String toString() {
        String props = values.isEmpty() ? "" : values.entrySet().stream()
            .map(e -> e.getKey().m_61708_() + "=" + e.getValue())
            .collect(Collectors.joining(",", "[", "]"));
        return block + props;
    }
}
