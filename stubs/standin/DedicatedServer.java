// Stand-in for the Minecraft 1.20.1 dedicated server with Forge: loads the mod as Forge would, posts
// its events, ticks 20 times a second, takes console lines and prints what sources and players are sent.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class DedicatedServer {
    public final MinecraftServer server;
    private final CommandSourceStack console;

    public DedicatedServer(Path mod, Consumer<String> output) throws Exception {
        server = new MinecraftServer(output);
        console = new CommandSourceStack(server, 4, message -> server.print("[to console] " + message.getString()));
        loadMod(mod);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.dispatcher));
    }

    // Usage: DedicatedServer <mod jar>. Console lines are run on the server's thread, between ticks.
    public static void main(String[] args) throws Exception {
        DedicatedServer host = new DedicatedServer(Path.of(args[0]), System.out::println);
        Thread ticks = new Thread(() -> {
            while (true) {
                host.server.tick();
                try {
                    // Sleeps a fixed 50 ms after each tick, so any time spent ticking slows it
                    // below 20 ticks a second, where the real server schedules each tick against
                    // the clock.
                    Thread.sleep(50);
                } catch (InterruptedException exception) {
                    return;
                }
            }
        }, "Server thread");
        ticks.setDaemon(true);
        ticks.start();
        System.out.println("Started. Type /<command>, join <name> [op level], leave <name>, as <name> /<command>, or stop.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String typed = line;
            host.server.execute(() -> host.console(typed));
        }
        // Stops after the lines typed before it have run.
        host.server.execute(() -> System.exit(0));
        ticks.join();
    }

    public void console(String line) {
        String[] words = line.trim().split(" +", 3);
        // Only lines starting with a slash run as commands; the real server console also takes a
        // command typed without one.
        if (line.trim().startsWith("/")) {
            dispatch(line, console);
        } else if (words[0].equals("join") && words.length > 1) {
            join(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
        } else if (words[0].equals("leave") && words.length > 1) {
            // Removes the player without posting a logged-out event, which Forge posts when a
            // player leaves.
            server.m_6846_().m_11314_().remove(server.m_6846_().getPlayerByName(words[1]));
        } else if (words[0].equals("as") && words.length > 2 && server.m_6846_().getPlayerByName(words[1]) != null) {
            dispatch(words[2], server.m_6846_().getPlayerByName(words[1]).createCommandSourceStack());
        } else {
            server.print("Unknown console line: " + line);
        }
    }

    // The same name always gets the same UUID, so a player can leave and join again as themselves.
    private void join(String name, int permissionLevel) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        profile.getProperties().put("textures", new Property("textures", name + "-own-skin", name + "-own-signature"));
        ServerPlayer player = new ServerPlayer(server, profile, permissionLevel);
        server.m_6846_().m_11314_().add(player);
        server.print(name + " joined with op level " + permissionLevel);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private static void dispatch(String line, CommandSourceStack source) {
        try {
            source.m_81377_().dispatcher.execute(line.trim().substring(1), source);
        } catch (CommandSyntaxException | RuntimeException exception) {
            source.m_81352_(Component.m_237113_(String.valueOf(exception.getMessage())));
        }
    }

    // Reads the mod id from mods.toml, then every class in the jar: the @Mod class of that id is
    // constructed, and each @Mod.EventBusSubscriber class of that id and the FORGE bus is registered.
    private static void loadMod(Path mod) throws Exception {
        Path root = Files.isDirectory(mod) ? mod : FileSystems.newFileSystem(mod).getPath("/");
        Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(root.resolve("META-INF/mods.toml")));
        if (!modId.find()) {
            throw new IllegalStateException("mods.toml names no modId");
        }
        ClassLoader loader = new URLClassLoader(new URL[] {mod.toUri().toURL()}, DedicatedServer.class.getClassLoader());
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(file -> file.toString().endsWith(".class")).toList();
        }
        for (Path file : classes) {
            String name = root.relativize(file).toString().replace(".class", "").replace('/', '.');
            Class<?> type = Class.forName(name, false, loader);
            Mod main = type.getAnnotation(Mod.class);
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (main != null && main.value().equals(modId.group(1))) {
                type.getConstructor().newInstance();
            }
            // Uses the first modId found, where Forge loads every mod the file lists, and never
            // registers MOD-bus subscribers, which Forge puts on the mod's own bus.
            if (subscriber != null && subscriber.modid().equals(modId.group(1)) && subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE) {
                MinecraftForge.EVENT_BUS.register(type);
            }
        }
    }
}
