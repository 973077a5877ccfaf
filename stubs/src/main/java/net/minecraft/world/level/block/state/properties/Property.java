// Stand-in of the host (Minecraft / Forge) for this project: a named block-state property with its allowed values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
    }

    /** getName. */
    public String m_61708_() {
        return name;
    }

    /** getPossibleValues, in order; the first is the default. */
    public abstract Collection<T> m_6908_();

    public String valueName(T value) {
        return value.toString();
    }

    protected static <T> List<T> copy(Collection<T> values) {
        return List.copyOf(values);
    }

    @Override
    public String toString() {
        return "Property{name=" + name + ", values=" + m_6908_() + "}";
    }
}
