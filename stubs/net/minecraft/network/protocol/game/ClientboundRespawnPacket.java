// Stand-in for Minecraft's ClientboundRespawnPacket, with the 10-parameter constructor of 1.20.1:
// makes a client rebuild its world.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import java.util.Optional;

public record ClientboundRespawnPacket(String dimensionType, String dimension, long seed, String gameType,
        String previousGameType, boolean debug, boolean flat, byte dataToKeep, Optional<?> lastDeathLocation,
        int portalCooldown) implements Packet<Object> {
}
