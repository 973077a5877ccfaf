// Stand-in of the host (Minecraft / Forge) for this project: a plain insertion-ordered registry; register(key, value) fills it.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Stand-in: puts a value under a key of this registry (replaces an earlier value with that key). */
    public T register(ResourceKey<T> elementKey, T value) {
        if (!elementKey.m_211136_().equals(key.m_135782_())) {
            throw new IllegalArgumentException(elementKey + " does not belong to registry " + key.m_135782_());
        }
        T old = byId.put(elementKey.m_135782_(), value);
        if (old != null) {
            byValue.remove(old);
        }
        byValue.put(value, elementKey.m_135782_());
        return value;
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public T m_6246_(ResourceKey<T> elementKey) {
        return elementKey != null && elementKey.m_211136_().equals(key.m_135782_()) ? byId.get(elementKey.m_135782_()) : null;
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
