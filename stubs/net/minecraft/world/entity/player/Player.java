// Stand-in for Minecraft's Player: what Forge's player events hand on.
package net.minecraft.world.entity.player;

public abstract class Player {
}
