/*
 * Adds a /skinchanger command tree that swaps an online player's "textures" profile property for
 * one fetched from Mojang's public profile and session APIs, then pushes packets so clients redraw
 * that player. The set subcommand validates the name and runs SkinLookup off the server thread,
 * then returns to the server via server.execute to call applySkin. applySkin backs up the original
 * textures once, replaces the property, records the active skin and calls
 * refreshPlayerForEveryone. That refresh sends removal packets at once and queues later steps in
 * DELAYED_TASKS, which onServerTick drains at the end of each tick. ORIGINAL_TEXTURES and
 * ACTIVE_SKINS are static maps keyed by player UUID: reset reads the first, and login re-applies
 * from the second.
 */
package net.mcreator.betterskinchanger.command;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "betterskinchanger", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BetterSkinChangerCommand {

    // Saves the player's real skin once, so /reset can bring it back.
    private static final Map<UUID, List<Property>> ORIGINAL_TEXTURES = new ConcurrentHashMap<>();

    // Lets re-login reapply temporary skins.
    private static final Map<UUID, SkinTexture> ACTIVE_SKINS = new ConcurrentHashMap<>();

    // Used to delay packet updates.
    private static final Queue<DelayedTask> DELAYED_TASKS = new ConcurrentLinkedQueue<>();

    /**
     * Builds one literal root with five children and registers it once per command registration
     * event; each handler returns 1 on success, and only set can return 0.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The requires predicate sits on the root, so it gates every subcommand below it, not just
        // the root literal.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("skinchanger")
                .requires(source -> source.m_6761_(2));

        root.then(Commands.m_82127_("help")
                .executes(context -> {
                    sendHelp(context.getSource());
                    return 1;
                }));

        // set takes a single target and a bare word; the fetch is asynchronous, so the command's
        // result says nothing about whether the skin was found.
        root.then(Commands.m_82127_("set")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("skin", StringArgumentType.word())
                                .executes(context -> {
                                    ServerPlayer target = EntityArgument.m_91474_(context, "target");
                                    // StringArgumentType.word() only accepts unquoted word
                                    // characters, so the value reaching startSkinChange has no
                                    // spaces; startSkinChange still checks it against the stricter
                                    // name pattern.
                                    String skinName = StringArgumentType.getString(context, "skin");
                                    return startSkinChange(context.getSource(), target, skinName);
                                }))));

        root.then(Commands.m_82127_("reset")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> {
                            ServerPlayer target = EntityArgument.m_91474_(context, "target");
                            return resetSkin(context.getSource(), target);
                        })));

        // refresh only resends packets and leaves profile properties untouched, which is why
        // forceOwnClientSkinReload's failure message points users here.
        root.then(Commands.m_82127_("refresh")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> {
                            ServerPlayer target = EntityArgument.m_91474_(context, "target");
                            refreshPlayerForEveryone(target);
                            context.getSource().m_288197_(() ->
                                    message("Refreshed " + target.m_36316_().getName() + "'s skin packets.", ChatFormatting.GREEN), false);
                            return 1;
                        })));

        // reload empties only the lookup cache; skins already applied and stored in ACTIVE_SKINS
        // stay as they are.
        root.then(Commands.m_82127_("reload")
                .executes(context -> {
                    SkinLookup.clearCache();
                    context.getSource().m_288197_(() ->
                            message("Skin cache cleared.", ChatFormatting.GREEN), false);
                    return 1;
                }));

        event.getDispatcher().register(root);
    }

    /**
     * Drains DELAYED_TASKS, running each task whose target counter has been reached and putting
     * the rest back at the tail of the queue.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Filtering to the END phase means the queue is processed once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        int currentTick = server.m_129921_();
        // The size is snapshotted so that tasks re-offered during this pass are not polled again
        // in the same loop; without it a not-yet-due task would be cycled forever.
        int amount = DELAYED_TASKS.size();

        for (int i = 0; i < amount; i++) {
            DelayedTask task = DELAYED_TASKS.poll();
            // A null poll means the queue shrank below the snapshot, so the pass simply stops.
            if (task == null) {
                return;
            }

            // A task created for a different server instance is kept in the queue untouched rather
            // than run against this one.
            if (task.server() != server) {
                DELAYED_TASKS.offer(task);
                continue;
            }

            // Example: a task scheduled with counter 100 and delay 2 has runAtTick 102, so it is
            // requeued at 100 and 101 and runs on the first pass where the counter is at least
            // 102.
            if (task.runAtTick() <= currentTick) {
                task.action().run();
            } else {
                DELAYED_TASKS.offer(task);
            }
        }
    }

    /**
     * Re-applies a skin set earlier, since the profile the player logs in with carries their own
     * textures again.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // ACTIVE_SKINS entries are removed only by resetSkin, so a changed skin survives any
        // number of logouts.
        SkinTexture activeSkin = ACTIVE_SKINS.get(player.m_20148_());
        if (activeSkin == null) {
            return;
        }

        // Deferred to the server thread so the login finishes before applying the fake skin.
        player.m_20194_().execute(() -> {
            // false skips rewriting ACTIVE_SKINS, which already holds this skin;
            // backupOriginalSkin inside applySkin leaves an existing backup alone, so the first
            // saved original is kept.
            applySkin(player, activeSkin, false);
            player.m_213846_(message("Your temporary skin was re-applied.", ChatFormatting.AQUA));
        });
    }

    /**
     * Validates synchronously, reports progress, and hands the network work to another thread; the
     * returned 1 only means the lookup was started.
     */
    private static int startSkinChange(CommandSourceStack source, ServerPlayer target, String skinName) {
        MinecraftServer server = source.m_81377_();

        // Rejecting bad names here avoids an HTTP round trip that could only fail.
        if (!isValidMinecraftName(skinName)) {
            source.m_81352_(message("Invalid Minecraft name: " + skinName, ChatFormatting.RED));
            return 0;
        }

        source.m_288197_(() ->
                message("Fetching skin from " + skinName + "...", ChatFormatting.GRAY), false);

        // supplyAsync runs on the common pool so the HTTP calls never block the server tick;
        // checked exceptions are wrapped in CompletionException, which readableError unwraps.
        CompletableFuture.supplyAsync(() -> {
            try {
                return SkinLookup.getSkin(skinName);
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }).whenComplete((skinTexture, throwable) -> {
            // Both the error path and the success path hop back to the server thread before
            // touching the player's profile, sending packets or messaging anyone.
            server.execute(() -> {
                if (throwable != null) {
                    source.m_81352_(message(readableError(throwable), ChatFormatting.RED));
                    return;
                }

                // target is the player object captured when the command ran, not one looked up
                // again after the fetch.
                applySkin(target, skinTexture, true);

                source.m_288197_(() -> message(
                        "Changed " + target.m_36316_().getName() + "'s skin to " + skinTexture.ownerName() + ".",
                        ChatFormatting.GREEN
                ), true);

                target.m_213846_(message(
                        "Your skin was changed to " + skinTexture.ownerName() + ".",
                        ChatFormatting.AQUA
                ));
            });
        });

        return 1;
    }

    /**
     * Shared by set and login: the order is backup, replace property, optionally record, then
     * refresh.
     */
    private static void applySkin(ServerPlayer target, SkinTexture skinTexture, boolean saveAsActiveSkin) {
        // Backing up before the property is removed is what lets the stored copy hold the
        // pre-change textures.
        backupOriginalSkin(target);

        // removeAll before put leaves exactly one textures entry, whatever the profile held
        // before.
        target.m_36316_().getProperties().removeAll("textures");
        target.m_36316_().getProperties().put("textures", skinTexture.toProperty());

        if (saveAsActiveSkin) {
            ACTIVE_SKINS.put(target.m_20148_(), skinTexture);
        }

        refreshPlayerForEveryone(target);
    }

    /**
     * Removes both map entries for the target, then rebuilds textures from the backup list.
     */
    private static int resetSkin(CommandSourceStack source, ServerPlayer target) {
        List<Property> originalTextures = ORIGINAL_TEXTURES.remove(target.m_20148_());
        ACTIVE_SKINS.remove(target.m_20148_());

        // When no backup exists, for example a player never changed by set, the target ends with
        // no textures property at all.
        target.m_36316_().getProperties().removeAll("textures");

        if (originalTextures != null) {
            for (Property property : originalTextures) {
                target.m_36316_().getProperties().put("textures", property);
            }
        }

        refreshPlayerForEveryone(target);

        source.m_288197_(() ->
                message("Reset " + target.m_36316_().getName() + "'s skin.", ChatFormatting.GREEN), true);

        target.m_213846_(message("Your skin was reset.", ChatFormatting.AQUA));
        return 1;
    }

    /**
     * computeIfAbsent makes the backup happen only on the first change; the new ArrayList keeps it
     * from depending on the live collection that applySkin clears next.
     */
    private static void backupOriginalSkin(ServerPlayer target) {
        ORIGINAL_TEXTURES.computeIfAbsent(target.m_20148_(), ignored -> {
            Collection<Property> currentTextures = target.m_36316_().getProperties().get("textures");
            return new ArrayList<>(currentTextures);
        });
    }

    /**
     * Runs in three timed stages: immediate removal, an info update two counter steps later, then
     * the own-client respawn and re-add at four.
     */
    private static void refreshPlayerForEveryone(ServerPlayer target) {
        MinecraftServer server = target.m_20194_();
        if (server == null) {
            return;
        }

        UUID targetUuid = target.m_20148_();
        int targetEntityId = target.m_19879_();

        // 1. Hide the player everywhere.
        // This makes other players refresh the cosmetic/skin state.
        for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
            // Every viewer, target included, gets the info removal, but the entity removal is sent
            // only to others, because the target does not see their own entity that way.
            viewer.f_8906_.m_9829_(new ClientboundPlayerInfoRemovePacket(List.of(targetUuid)));

            if (viewer != target) {
                viewer.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(targetEntityId));
            }
        }

        // The player is looked up again by UUID when the task runs, so a player who left in the
        // meantime is skipped and a relogged one gets their new object.
        schedule(server, 2, () -> {
            ServerPlayer freshTarget = server.m_6846_().m_11259_(targetUuid);
            if (freshTarget == null) {
                return;
            }

            for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
                // The info update is sent two steps before the ClientboundAddPlayerPacket below,
                // so viewers hold the new profile before the entity is spawned again.
                viewer.f_8906_.m_9829_(ClientboundPlayerInfoUpdatePacket.m_247122_(List.of(freshTarget)));
            }
        });

        // Both actions share one task, so the target's respawn and the re-add for others happen in
        // the same pass.
        schedule(server, 4, () -> {
            ServerPlayer freshTarget = server.m_6846_().m_11259_(targetUuid);
            if (freshTarget == null) {
                return;
            }

            // 2. Force the target's own client to reload chunks using a respawn packet.
            forceOwnClientSkinReload(freshTarget);

            // 3. Re-add the player so others see the updated profile.
            for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
                if (viewer != freshTarget) {
                    viewer.f_8906_.m_9829_(new ClientboundAddPlayerPacket(freshTarget));
                }
            }
        });
    }

    /**
     * Any exception from building or sending the respawn packet is caught here, so the profile
     * change already made stays in place and only the target is told.
     */
    private static void forceOwnClientSkinReload(ServerPlayer player) {
        try {
            Packet<?> respawnPacket = createRespawnPacket(player);
            player.f_8906_.m_9829_(respawnPacket);

            // Resend position and inventory state after respawn data.
            player.f_8906_.m_9774_(
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    player.m_146908_(),
                    player.m_146909_()
            );

            player.m_6885_();
            player.f_36096_.m_38946_();
        } catch (Exception exception) {
            // If respawn packets fail, the skin change is still applied.
            // The target may need to relog once for their own client to fully update.
            player.m_213846_(message(
                    "Skin was changed, but the no-relog refresh failed. Use /skinchanger refresh " + player.m_36316_().getName() + " or relog once.",
                    ChatFormatting.RED
            ));
        }
    }

    /**
     * Builds the respawn packet by reflection because the constructor shape differs by game
     * version; the values are gathered once and fed to whichever shape matches first.
     */
    private static Packet<?> createRespawnPacket(ServerPlayer player) throws Exception {
        ServerLevel level = player.m_284548_();

        // invokeNoArg yields null when a method is absent, so at most one of these two may be
        // usable; chooseDimensionTypeArg picks whichever fits a constructor.
        Object dimensionTypeHolder = invokeNoArg(level, "dimensionTypeRegistration");
        Object dimensionTypeId = invokeNoArg(level, "dimensionTypeId");
        Object dimension = level.m_46472_();

        long seed = BiomeManager.m_47877_(level.m_7328_());
        Object gameMode = player.f_8941_.m_9290_();
        Object previousGameMode = player.f_8941_.m_9293_();
        boolean debug = level.m_46659_();
        boolean flat = level.m_8584_();
        // This byte is passed unchanged to the 10-parameter and 2-parameter constructor forms.
        byte keepAllData = 3;
        Optional<?> lastDeathLocation = player.m_219759_();
        int portalCooldown = player.m_287157_();

        // Loading the class by name keeps the code from binding to one constructor signature at
        // compile time.
        Class<?> packetClass = Class.forName("net.minecraft.network.protocol.game.ClientboundRespawnPacket");

        // Tries the 10- and 8-parameter constructors first, then the CommonPlayerSpawnInfo form.

        for (Constructor<?> constructor : packetClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();

            // Only the first parameter's type is checked; if the remaining nine do not match the
            // fixed order, newInstance throws and forceOwnClientSkinReload reports the failure.
            if (types.length == 10) {
                Object dimensionTypeArg = chooseDimensionTypeArg(types[0], dimensionTypeHolder, dimensionTypeId);
                if (dimensionTypeArg == null) {
                    continue;
                }

                return (Packet<?>) constructor.newInstance(
                        dimensionTypeArg,
                        dimension,
                        seed,
                        gameMode,
                        previousGameMode,
                        debug,
                        flat,
                        keepAllData,
                        lastDeathLocation,
                        portalCooldown
                );
            }

            // The 8-parameter form takes a boolean last argument, given as true here, instead of
            // the byte and the two trailing values.
            if (types.length == 8) {
                Object dimensionTypeArg = chooseDimensionTypeArg(types[0], dimensionTypeHolder, dimensionTypeId);
                if (dimensionTypeArg == null) {
                    continue;
                }

                return (Packet<?>) constructor.newInstance(
                        dimensionTypeArg,
                        dimension,
                        seed,
                        gameMode,
                        previousGameMode,
                        debug,
                        flat,
                        true
                );
            }
        }

        // Third attempt: wrap the values in a spawn-info object and look for a 2-parameter packet
        // constructor that accepts it.
        try {
            Class<?> spawnInfoClass = Class.forName("net.minecraft.network.protocol.game.CommonPlayerSpawnInfo");
            Object spawnInfo = createCommonPlayerSpawnInfo(
                    spawnInfoClass,
                    dimensionTypeHolder,
                    dimensionTypeId,
                    dimension,
                    seed,
                    gameMode,
                    previousGameMode,
                    debug,
                    flat,
                    lastDeathLocation,
                    portalCooldown
            );

            for (Constructor<?> constructor : packetClass.getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                // isInstance on the first parameter type picks the constructor that takes the
                // spawn info built above.
                if (types.length == 2 && types[0].isInstance(spawnInfo)) {
                    return (Packet<?>) constructor.newInstance(spawnInfo, keepAllData);
                }
            }
        } catch (ClassNotFoundException ignored) {
            // Class not present; falls through to the exception below.
        }

        // Reached when neither loop matched or the spawn-info class is absent.
        throw new IllegalStateException("No supported ClientboundRespawnPacket constructor found.");
    }

    /**
     * Same matching rule as the packet loops: the first 9-parameter constructor whose first
     * parameter accepts the holder or the id is used.
     */
    private static Object createCommonPlayerSpawnInfo(
            Class<?> spawnInfoClass,
            Object dimensionTypeHolder,
            Object dimensionTypeId,
            Object dimension,
            long seed,
            Object gameMode,
            Object previousGameMode,
            boolean debug,
            boolean flat,
            Optional<?> lastDeathLocation,
            int portalCooldown
    ) throws Exception {
        for (Constructor<?> constructor : spawnInfoClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();

            if (types.length != 9) {
                continue;
            }

            Object dimensionTypeArg = chooseDimensionTypeArg(types[0], dimensionTypeHolder, dimensionTypeId);
            if (dimensionTypeArg == null) {
                continue;
            }

            return constructor.newInstance(
                    dimensionTypeArg,
                    dimension,
                    seed,
                    gameMode,
                    previousGameMode,
                    debug,
                    flat,
                    lastDeathLocation,
                    portalCooldown
            );
        }

        throw new IllegalStateException("No supported CommonPlayerSpawnInfo constructor found.");
    }

    /**
     * The holder is preferred over the id when both fit; null tells callers to skip that
     * constructor.
     */
    private static Object chooseDimensionTypeArg(Class<?> wantedType, Object dimensionTypeHolder, Object dimensionTypeId) {
        if (dimensionTypeHolder != null && wantedType.isInstance(dimensionTypeHolder)) {
            return dimensionTypeHolder;
        }

        if (dimensionTypeId != null && wantedType.isInstance(dimensionTypeId)) {
            return dimensionTypeId;
        }

        return null;
    }

    /**
     * getMethod finds public methods only, and any lookup or invocation failure collapses to null.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Example: counter 500 and delay 4 give runAtTick 504.
     */
    private static void schedule(MinecraftServer server, int delayTicks, Runnable action) {
        DELAYED_TASKS.offer(new DelayedTask(server, server.m_129921_() + delayTicks, action));
    }

    /**
     * Allows 3 to 16 letters, digits or underscores: "ab" and "a-b" fail, "Steve_1" passes.
     */
    private static boolean isValidMinecraftName(String name) {
        return name != null && name.matches("[A-Za-z0-9_]{3,16}");
    }

    /**
     * Each help line is an aqua command followed by a gray description in one component.
     */
    private static void sendHelp(CommandSourceStack source) {
        source.m_288197_(() ->
                message("/skinchanger set <player> <skin>", ChatFormatting.AQUA)
                        .m_7220_(Component.m_237113_(" - Change an online player's skin to another account's current skin.").m_130940_(ChatFormatting.GRAY)), false);

        source.m_288197_(() ->
                message("/skinchanger reset <player>", ChatFormatting.AQUA)
                        .m_7220_(Component.m_237113_(" - Reset a changed skin.").m_130940_(ChatFormatting.GRAY)), false);

        source.m_288197_(() ->
                message("/skinchanger refresh <player>", ChatFormatting.AQUA)
                        .m_7220_(Component.m_237113_(" - Resend skin refresh packets.").m_130940_(ChatFormatting.GRAY)), false);

        source.m_288197_(() ->
                message("/skinchanger reload", ChatFormatting.AQUA)
                        .m_7220_(Component.m_237113_(" - Clear cached Mojang skin lookups.").m_130940_(ChatFormatting.GRAY)), false);
    }

    private static MutableComponent prefix() {
        return Component.m_237113_("BetterSkinChanger")
                .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD)
                .m_7220_(Component.m_237113_(" » ").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Every message carries the bold aqua prefix, with only the text portion in the given color.
     */
    private static MutableComponent message(String text, ChatFormatting color) {
        return prefix().m_7220_(Component.m_237113_(text).m_130940_(color));
    }

    /**
     * Unwraps one CompletionException layer; only SkinLookupException messages reach chat
     * verbatim, while I/O, interruption or JSON failures get the generic text.
     */
    private static String readableError(Throwable throwable) {
        Throwable error = throwable;

        if (error instanceof CompletionException && error.getCause() != null) {
            error = error.getCause();
        }

        if (error instanceof SkinLookupException) {
            return error.getMessage();
        }

        return "Could not fetch that skin. Mojang may be down or rate-limited.";
    }

    /**
     * Storing the server lets onServerTick tell which server a queued task was made for.
     */
    private record DelayedTask(MinecraftServer server, int runAtTick, Runnable action) {
    }

    /**
     * Holds the signed texture value and signature plus the account name as Mojang spells it,
     * which the chat messages show.
     */
    private record SkinTexture(String ownerName, String value, String signature) {
        private Property toProperty() {
            return new Property("textures", value, signature);
        }
    }

    /**
     * cachedAt is a System.currentTimeMillis value compared against CACHE_TIME_MS in getSkin.
     */
    private record CachedSkin(SkinTexture texture, long cachedAt) {
    }

    /**
     * Resolves a name in two HTTP calls, name to UUID and UUID to signed profile, with results
     * cached per lower-cased name.
     */
    private static class SkinLookup {
        /**
         * The 8-second connect timeout is separate from the 8-second per-request timeout set on
         * each request.
         */
        private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build();

        private static final Map<String, CachedSkin> CACHE = new ConcurrentHashMap<>();
        /**
         * 15 minutes, that is 900000 ms.
         */
        private static final long CACHE_TIME_MS = TimeUnit.MINUTES.toMillis(15);

        /**
         * Only successful lookups are cached, because fetchSkin throws before the put; two
         * concurrent misses for one name both fetch, and the later put wins.
         */
        private static SkinTexture getSkin(String playerName) throws IOException, InterruptedException, SkinLookupException {
            String cacheKey = playerName.toLowerCase(Locale.ROOT);
            CachedSkin cachedSkin = CACHE.get(cacheKey);

            // Example: cached at T, a call at T plus 14 minutes returns the cached texture, while
            // one at exactly T plus 15 minutes is not less than the limit and refetches.
            if (cachedSkin != null && System.currentTimeMillis() - cachedSkin.cachedAt() < CACHE_TIME_MS) {
                return cachedSkin.texture();
            }

            SkinTexture texture = fetchSkin(playerName);
            CACHE.put(cacheKey, new CachedSkin(texture, System.currentTimeMillis()));
            return texture;
        }

        private static void clearCache() {
            CACHE.clear();
        }

        private static SkinTexture fetchSkin(String playerName) throws IOException, InterruptedException, SkinLookupException {
            // Validated names need no escaping, so the encoding only matters if this is called
            // with other input.
            String encodedName = URLEncoder.encode(playerName, StandardCharsets.UTF_8);

            // The base address can be replaced with the betterskinchanger.mojangApi system
            // property; otherwise the public API is used.
            HttpRequest uuidRequest = HttpRequest.newBuilder()
                    .uri(URI.create(System.getProperty("betterskinchanger.mojangApi", "https://api.mojang.com") + "/users/profiles/minecraft/" + encodedName))
                    .timeout(Duration.ofSeconds(8))
                    .GET()
                    .build();

            HttpResponse<String> uuidResponse = HTTP_CLIENT.send(uuidRequest, HttpResponse.BodyHandlers.ofString());

            // Not-found cases are checked first, so a 204, a 404 or an empty body all read as a
            // missing account.
            if (uuidResponse.statusCode() == 204 || uuidResponse.statusCode() == 404 || uuidResponse.body() == null || uuidResponse.body().isBlank()) {
                throw new SkinLookupException("No Minecraft account found with the name " + playerName + ".");
            }

            if (uuidResponse.statusCode() == 429) {
                throw new SkinLookupException("Mojang API rate limit reached. Try again later.");
            }

            if (uuidResponse.statusCode() != 200) {
                throw new SkinLookupException("Mojang returned HTTP " + uuidResponse.statusCode() + " while looking up " + playerName + ".");
            }

            // A body that is not a JSON object throws an unchecked exception, which readableError
            // turns into the generic message.
            JsonObject uuidJson = JsonParser.parseString(uuidResponse.body()).getAsJsonObject();

            if (!uuidJson.has("id") || !uuidJson.has("name")) {
                throw new SkinLookupException("Invalid Mojang UUID response for " + playerName + ".");
            }

            // The id is used exactly as returned, without dashes, in the session server path.
            String uuidWithoutDashes = uuidJson.get("id").getAsString();
            String correctName = uuidJson.get("name").getAsString();

            // unsigned=false asks the session server to include the signature that SkinTexture
            // needs.
            HttpRequest textureRequest = HttpRequest.newBuilder()
                    .uri(URI.create(System.getProperty("betterskinchanger.sessionServer", "https://sessionserver.mojang.com") + "/session/minecraft/profile/" + uuidWithoutDashes + "?unsigned=false"))
                    .timeout(Duration.ofSeconds(8))
                    .GET()
                    .build();

            HttpResponse<String> textureResponse = HTTP_CLIENT.send(textureRequest, HttpResponse.BodyHandlers.ofString());

            if (textureResponse.statusCode() == 429) {
                throw new SkinLookupException("Mojang session server rate limit reached. Try again later.");
            }

            if (textureResponse.statusCode() != 200) {
                throw new SkinLookupException("Mojang session server returned HTTP " + textureResponse.statusCode() + ".");
            }

            JsonObject textureJson = JsonParser.parseString(textureResponse.body()).getAsJsonObject();

            if (!textureJson.has("properties")) {
                throw new SkinLookupException("No texture data found for " + correctName + ".");
            }

            JsonArray properties = textureJson.getAsJsonArray("properties");

            // The first property named textures decides the result; properties with other names
            // are skipped.
            for (int i = 0; i < properties.size(); i++) {
                JsonObject property = properties.get(i).getAsJsonObject();

                if (!property.has("name") || !property.get("name").getAsString().equals("textures")) {
                    continue;
                }

                // A textures entry missing its value or signature fails the lookup instead of
                // falling through to later entries.
                if (!property.has("value") || !property.has("signature")) {
                    throw new SkinLookupException("Texture data for " + correctName + " was not signed.");
                }

                String value = property.get("value").getAsString();
                String signature = property.get("signature").getAsString();

                return new SkinTexture(correctName, value, signature);
            }

            throw new SkinLookupException("No skin texture found for " + correctName + ".");
        }
    }

    /**
     * Marks failures whose message is written for players, letting readableError show it instead
     * of the generic text.
     */
    private static class SkinLookupException extends Exception {
        private SkinLookupException(String message) {
            super(message);
        }
    }
}
