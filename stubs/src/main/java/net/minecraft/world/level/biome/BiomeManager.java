// Stand-in of the host (Minecraft / Forge) for this project: the biome zoom seed derivation.
package net.minecraft.world.level.biome;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class BiomeManager {
    /** SHA-256 of the seed's 8 little-endian bytes, first 8 bytes read little-endian. */
    public static long m_47877_(long seed) {
        try {
            byte[] in = new byte[8];
            for (int i = 0; i < 8; i++) in[i] = (byte) (seed >>> (8 * i));
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(in);
            long out = 0L;
            for (int i = 7; i >= 0; i--) out = (out << 8) | (hash[i] & 0xFFL);
            return out;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
