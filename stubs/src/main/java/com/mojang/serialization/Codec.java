// Stand-in of the host (Minecraft / Forge) for this project: DFU's Codec, reduced to decoding (parse).
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
