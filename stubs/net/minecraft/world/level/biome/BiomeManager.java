// Stand-in for Minecraft's BiomeManager: the seed a client is sent, hashed so the world seed stays hidden.
package net.minecraft.world.level.biome;

import com.google.common.hash.Hashing;

public class BiomeManager {
    public static long m_47877_(long seed) {
        return Hashing.sha256().hashLong(seed).asLong();
    }
}
