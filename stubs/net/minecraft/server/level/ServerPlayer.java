// Stand-in for Minecraft's ServerPlayer: a player's profile, op level and place, its connection, which
// shows each packet and teleport it is sent, and the parts of it that the mod sends again.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class ServerPlayer extends Player {
    private static final AtomicInteger NEXT_ENTITY_ID = new AtomicInteger(1);

    public final Connection f_8906_ = new Connection();
    public final GameMode f_8941_ = new GameMode();
    public final ContainerMenu f_36096_ = new ContainerMenu();
    private final int entityId = NEXT_ENTITY_ID.getAndIncrement();
    private final MinecraftServer server;
    private final GameProfile profile;
    private final int permissionLevel;
    private double x;
    private double y = 64;
    private double z;
    private float yRot;
    private float xRot;

    public ServerPlayer(MinecraftServer server, GameProfile profile, int permissionLevel) {
        this.server = server;
        this.profile = profile;
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, permissionLevel, this::m_213846_);
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public UUID m_20148_() {
        return profile.getId();
    }

    public int m_19879_() {
        return entityId;
    }

    public MinecraftServer m_20194_() {
        return server;
    }

    public ServerLevel m_284548_() {
        return server.level;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    // The player has not died, so there is no last death location.
    public Optional<?> m_219759_() {
        return Optional.empty();
    }

    public int m_287157_() {
        // Fixed at 0, where Minecraft returns the player's current portal cooldown.
        return 0;
    }

    public void m_213846_(Component message) {
        server.print("[to " + profile.getName() + "] " + message.getString());
    }

    public void m_6885_() {
        f_8906_.show("player abilities");
    }

    public class Connection {
        /**
         * Prints the packet's text instead of sending it over a network.
         */
        public void m_9829_(Packet<?> packet) {
            show(packet.toString());
        }

        public void m_9774_(double x, double y, double z, float yRot, float xRot) {
            ServerPlayer.this.x = x;
            ServerPlayer.this.y = y;
            ServerPlayer.this.z = z;
            ServerPlayer.this.yRot = yRot;
            ServerPlayer.this.xRot = xRot;
            show("teleport " + x + " " + y + " " + z + " " + yRot + " " + xRot);
        }

        private void show(String sent) {
            server.print("[sent to " + profile.getName() + "] " + sent);
        }
    }

    public static class GameMode {
        public String m_9290_() {
            // Always survival in this stub, where Minecraft returns the player's actual game mode.
            return "survival";
        }

        public String m_9293_() {
            return null;
        }
    }

    public class ContainerMenu {
        public void m_38946_() {
            f_8906_.show("container contents");
        }
    }
}
