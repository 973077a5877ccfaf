// Stand-in of the host (Minecraft / Forge) for this project: a registry of values by key.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_();

    /** get by key; null if absent. */
    T m_6246_(ResourceKey<T> key);

    /** get by id; null if absent. */
    T m_7745_(ResourceLocation id);

    /** getKey of a value; null if absent. */
    ResourceLocation m_7981_(T value);

    boolean m_7804_(ResourceLocation id);

    Set<ResourceLocation> m_6566_();
}
