// Stand-in for Minecraft's ClientboundAddPlayerPacket: spawns a player entity on a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import java.util.UUID;

public record ClientboundAddPlayerPacket(int entityId, UUID playerId) implements Packet<Object> {
    public ClientboundAddPlayerPacket(ServerPlayer player) {
        this(player.m_19879_(), player.m_20148_());
    }
}
