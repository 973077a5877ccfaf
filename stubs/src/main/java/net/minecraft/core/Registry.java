// Stand-in of the host (Minecraft / Forge) for this project: a registry of values by key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_();

    /** get by key; null if absent. */
    T m_6246_(ResourceKey<T> key);
}
