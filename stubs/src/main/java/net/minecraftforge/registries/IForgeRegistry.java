// Stand-in of the host (Minecraft / Forge) for this project: a registry of id -> object.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    ResourceLocation getRegistryName();

    /** The object under the id, or null. */
    V getValue(ResourceLocation key);

    /** The id of the object, or null. */
    ResourceLocation getKey(V value);

    boolean containsKey(ResourceLocation key);

    /** Stand-in: adds an object (the same id twice with another object is an error). */
    void register(ResourceLocation key, V value);
}
