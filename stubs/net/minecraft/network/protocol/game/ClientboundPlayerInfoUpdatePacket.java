// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: adds players, with their profiles, to a
// client's player list.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import java.util.Collection;
import java.util.List;

public record ClientboundPlayerInfoUpdatePacket(List<GameProfile> profiles) implements Packet<Object> {
    public static ClientboundPlayerInfoUpdatePacket m_247122_(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(players.stream().map(ServerPlayer::m_36316_).toList());
    }
}
