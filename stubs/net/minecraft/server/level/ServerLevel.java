// Stand-in for Minecraft's ServerLevel: the one world of the stand-in server, with what a respawn packet
// tells of it.
package net.minecraft.server.level;

import java.util.Random;

public class ServerLevel {
    private final long seed = new Random().nextLong();

    // Public under this name because the mod looks it up by reflection.
    public String dimensionTypeRegistration() {
        return "minecraft:overworld";
    }

    public String m_46472_() {
        return "minecraft:overworld";
    }

    public long m_7328_() {
        return seed;
    }

    public boolean m_46659_() {
        return false;
    }

    public boolean m_8584_() {
        return false;
    }
}
