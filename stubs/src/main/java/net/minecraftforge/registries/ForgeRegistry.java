// Stand-in of the host (Minecraft / Forge) for this project: the map-backed registry behind ForgeRegistries.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Keeps only id-to-object maps; Forge's registry also assigns numeric ids and can be frozen,
 * neither of which happens here.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name;
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    public ForgeRegistry(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return name;
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        return key == null ? null : byId.get(key);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        return value == null ? null : byValue.get(value);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        return key != null && byId.containsKey(key);
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        V existing = byId.get(key);
        if (existing == value) return;
        if (existing != null) throw new IllegalStateException("Duplicate registration of " + key + " in " + name);
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Object already registered as " + byValue.get(value) + ", cannot also be " + key);
        }
        byId.put(key, value);
        byValue.put(value, key);
    }

    @Override
    public String toString() {
        return "Registry[" + name + "]";
    }
}
