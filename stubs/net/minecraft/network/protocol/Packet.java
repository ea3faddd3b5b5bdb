// Stand-in for Minecraft's Packet: something a connection sends to a client.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
