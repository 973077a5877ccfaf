// Stand-in of the host (Minecraft / Forge) for this project: DFU's DynamicOps, how a codec reads one serialized format.
package com.mojang.serialization;

/** Every member has a default so wrapping ops (RegistryOps) can delegate only what they need. */
public interface DynamicOps<T> {
    default DataResult<String> getStringValue(T input) {
        return DataResult.error(() -> "Not a string: " + input);
    }

    /** The value under a key of a map-like input. */
    default DataResult<T> get(T input, String key) {
        return DataResult.error(() -> "Not a map: " + input);
    }
}
