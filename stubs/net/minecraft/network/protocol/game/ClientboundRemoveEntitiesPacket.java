// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: removes entities from a client's world.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import java.util.Arrays;

public record ClientboundRemoveEntitiesPacket(int... entityIds) implements Packet<Object> {
    @Override
    public String toString() {
        return "ClientboundRemoveEntitiesPacket" + Arrays.toString(entityIds);
    }
}
