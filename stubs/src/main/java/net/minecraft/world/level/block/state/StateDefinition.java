// Stand-in of the host (Minecraft / Forge) for this project: the properties of an owner (a block) and its interned states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Unlike Minecraft's StateDefinition, which builds every combination of property values up front,
 * this stub creates and interns a state only when stateFor is first asked for those values.
 */
public class StateDefinition<O, S> {
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values, StateDefinition<O, S> definition);
    }

    private final O owner;
    private final List<Property<?>> properties;
    private final Factory<O, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();
    private final S any;

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = Collections.unmodifiableList(properties);
        this.factory = factory;
        Map<Property<?>, Comparable<?>> first = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            first.put(property, property.m_6908_().iterator().next());
        }
        this.any = stateFor(first);
    }

    /** any: the state with each property at its first value. */
    public S m_61090_() {
        return any;
    }

    /** getProperties. */
    public List<Property<?>> m_61092_() {
        return properties;
    }

    /** Stand-in: the one (interned) state holding exactly these values. */
    public S stateFor(Map<Property<?>, Comparable<?>> values) {
        Map<Property<?>, Comparable<?>> key = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        return states.computeIfAbsent(key, k -> factory.create(owner, k, this));
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /** add. */
        public Builder<O, S> m_61104_(Property<?>... added) {
            // Only a duplicate name is rejected here, while Minecraft's builder also rejects an
            // invalid name and a property with fewer than two values.
            for (Property<?> property : added) {
                for (Property<?> existing : properties) {
                    if (existing.m_61708_().equals(property.m_61708_())) {
                        throw new IllegalArgumentException("Duplicate property " + property.m_61708_() + " on " + owner);
                    }
                }
                properties.add(property);
            }
            return this;
        }

        /** create. */
        public StateDefinition<O, S> m_61101_(Factory<O, S> factory) {
            return new StateDefinition<>(owner, new ArrayList<>(properties), factory);
        }
    }
}
