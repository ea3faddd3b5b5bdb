package net.mcreator.betterskinchanger;

import net.minecraftforge.fml.common.Mod;

/**
 * The class Forge constructs for the mod id. BetterSkinChangerCommand is registered by the host
 * through its own @Mod.EventBusSubscriber, so nothing is registered here.
 */
@Mod("betterskinchanger")
public class BetterSkinChangerMod {
}
