/*
 * Drives the mod end to end through a host built from target/classes, feeding it console lines
 * with type and checking the printed lines collected in lines. A local account server is started
 * once for the whole class, and its callback appends to ACCOUNT_REQUESTS, which tests read only by
 * size to count lookups. pointLookupAt sends both of the mod's lookup base addresses to a given
 * server through system properties. Each test starts from a fresh host whose skin cache has been
 * emptied by reload, then joins players and runs commands. Lookups answer on another thread, so
 * awaitLine ticks the host until the expected line shows up, while refresh steps are checked by
 * counting ticks with tick.
 */
package net.mcreator.betterskinchanger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.properties.Property;
import com.sun.net.httpserver.HttpServer;
import standin.AccountServer;
import standin.DedicatedServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs the mod as the stand-in host loads it, typing console lines and reading what is printed. The
 * mod's state is static and outlives each host, so every test uses players of its own.
 */
class BetterSkinChangerTest {
    /**
     * Copy-on-write, so appends from the account server's handler threads and size reads on the
     * test thread need no locking.
     */
    private static final List<String> ACCOUNT_REQUESTS = new CopyOnWriteArrayList<>();
    /**
     * Bound to port 0, so the system picks a free port, which address reads back.
     */
    private static HttpServer accounts;
    /**
     * Every line the host prints, in order; tests clear it before the part they check, so an index
     * such as lines.get(5) counts from that clear.
     */
    private final List<String> lines = new ArrayList<>();
    private DedicatedServer host;

    @BeforeAll
    static void startAccountServer() throws Exception {
        // Port 0 lets the system choose the port.
        accounts = new AccountServer(Path.of("stubs/accounts.txt")).start(0, ACCOUNT_REQUESTS::add);
    }

    @BeforeEach
    void startHost() throws Exception {
        // Points both lookups back at the shared account server, undoing the redirect that
        // lookupFailuresAreReported leaves behind.
        pointLookupAt(accounts);
        host = new DedicatedServer(Path.of("target/classes"), lines::add);
        // Reload empties cached lookups that earlier tests filled, so request counts start clean;
        // the clear then drops its reply so each test sees only its own output.
        type("/skinchanger reload");
        lines.clear();
    }

    // The mod is found through mods.toml and its annotations, and help goes to the sender only.
    @Test
    void helpAnswersTheSenderOnly() {
        // The number after the name is the op level: Ann at 2 may use the command, and Bo at 0
        // shows whether anything reaches other players.
        type("join Ann 2");
        type("join Bo 0");
        lines.clear();
        type("as Ann /skinchanger help");
        assertEquals(4, count("[to Ann] BetterSkinChanger » /skinchanger "));
        // With exactly four lines, the four help lines are all that was printed, so none went to
        // Bo or the console.
        assertEquals(4, lines.size());
    }

    // The target gets exactly the textures the account server signed, and the refresh follows.
    @Test
    void setGivesTheServedTextures() throws Exception {
        type("join Cy 0");
        type("/skinchanger set Cy steve_01");
        // The fetch notice comes at tick 0, right as the command runs and before the lookup thread
        // answers.
        assertEquals("[tick 0] [to console] BetterSkinChanger » Fetching skin from steve_01...", lines.get(1));
        awaitLine("[to console] BetterSkinChanger » Changed Cy's skin to Steve_01.");
        assertEquals(1, count("[to Cy] BetterSkinChanger » Your skin was changed to Steve_01."));
        // One player-info removal sent to Cy shows that the refresh began after the change.
        assertEquals(1, count("[sent to Cy] ClientboundPlayerInfoRemovePacket"));

        // Reads the same profile straight from the account server with unsigned=false, to get the
        // value and signature it serves for that account.
        String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(address(accounts)
                + "/session/minecraft/profile/6f2c1d0a9b3e4c7d8e5f1a2b3c4d5e6f?unsigned=false")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        JsonObject served = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("properties").get(0).getAsJsonObject();
        // Cy must hold exactly this one property, so the old textures were replaced rather than
        // kept beside it.
        assertEquals(List.of(new Property("textures", served.get("value").getAsString(), served.get("signature").getAsString())),
                textures("Cy"));
    }

    // Names are checked before any request, and an unknown account is named as such.
    @Test
    void invalidNamesAndUnknownAccountsAreRefused() {
        type("join Di 0");
        type("/skinchanger set Di ab");
        type("/skinchanger set Di a-b");
        // Both refusals come at once at tick 0 and follow each other, with no lookup in between.
        assertEquals(List.of("[tick 0] [to console] BetterSkinChanger » Invalid Minecraft name: ab",
                "[tick 0] [to console] BetterSkinChanger » Invalid Minecraft name: a-b"), lines.subList(1, 3));
        type("/skinchanger set Di Nobody_here");
        awaitLine("[to console] BetterSkinChanger » No Minecraft account found with the name Nobody_here.");
        // own builds the textures property the test expects a joined player to start with, so a
        // refused or unknown name must leave it as it was.
        assertEquals(List.of(own("Di")), textures("Di"));
    }

    // Each failure of either server gets its own message, and anything else the generic one.
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "/users   | 429 | {}       | Mojang API rate limit reached. Try again later.",
        "/users   | 500 | {}       | Mojang returned HTTP 500 while looking up Tester.",
        "/users   | 200 | {}       | Invalid Mojang UUID response for Tester.",
        "/users   | 200 | not json | Could not fetch that skin. Mojang may be down or rate-limited.",
        "/session | 429 | {}       | Mojang session server rate limit reached. Try again later.",
        "/session | 503 | {}       | Mojang session server returned HTTP 503.",
        "/session | 200 | {}       | No texture data found for Tester.",
        "/session | 200 | {\"properties\":[{\"name\":\"other\"}]} | No skin texture found for Tester.",
        "/session | 200 | {\"properties\":[{\"name\":\"textures\",\"value\":\"v\"}]} | Texture data for Tester was not signed."
    })
    void lookupFailuresAreReported(String failingPath, int status, String body, String message) throws Exception {
        // Loopback with port 0; a backlog of 0 makes HttpServer use the system default.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // Only paths starting with failingPath get the row's status and body, and every other
            // path gets 200 with a valid id and name. For the row "/session | 503", /users
            // succeeds and the session request answers 503, which gives "Mojang session server
            // returned HTTP 503."
            boolean fails = exchange.getRequestURI().getPath().startsWith(failingPath);
            byte[] answer = (fails ? body : "{\"id\":\"1\",\"name\":\"Tester\"}").getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 answer.
            exchange.sendResponseHeaders(fails ? status : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        failing.start();
        pointLookupAt(failing);
        type("join Ed 0");
        type("/skinchanger set Ed Tester");
        awaitLine("[to console] BetterSkinChanger » " + message);
        // Stopping frees the port, and the next test's startHost points lookups back at accounts.
        failing.stop(0);
    }

    // A set of the same name in another casing is answered from the cache until reload.
    @Test
    void lookupsAreCachedWhateverTheCasingUntilReload() {
        type("join Fay 0");
        type("/skinchanger set Fay Alexis");
        awaitLine("Changed Fay's skin to Alexis.");
        // Requests made so far, so the second set can be shown to make none.
        int requests = ACCOUNT_REQUESTS.size();
        lines.clear();
        type("/skinchanger set Fay ALEXIS");
        awaitLine("Changed Fay's skin to Alexis.");
        // An unchanged count means ALEXIS was answered from the cache, and the reply still uses
        // the casing the account server returned.
        assertEquals(requests, ACCOUNT_REQUESTS.size());

        lines.clear();
        type("/skinchanger reload");
        // Reload answers at once, stamped with the host's current tick, which awaitLine has moved
        // past 0, so it is read back with m_129921_.
        assertEquals("[tick " + host.server.m_129921_() + "] [to console] BetterSkinChanger » Skin cache cleared.", lines.get(0));
        type("/skinchanger set Fay alexis");
        awaitLine("Changed Fay's skin to Alexis.");
        // After the cache is cleared, one lookup costs two requests, one to /users and one to
        // /session, the two paths the failure rows tell apart.
        assertEquals(requests + 2, ACCOUNT_REQUESTS.size());
    }

    // Reset brings back the skin saved before the first of two sets; with no backup, no textures.
    @Test
    void resetBringsBackTheFirstBackup() {
        type("join Hal 0");
        type("join Ida 0");
        type("/skinchanger set Hal Steve_01");
        awaitLine("Changed Hal's skin to Steve_01.");
        // A second set must not overwrite the backup taken before the first.
        type("/skinchanger set Hal Alexis");
        awaitLine("Changed Hal's skin to Alexis.");
        lines.clear();
        type("/skinchanger reset Hal");
        // Ida was never set, so she has no backup.
        type("/skinchanger reset Ida");
        assertEquals(1, count("[to console] BetterSkinChanger » Reset Hal's skin."));
        assertEquals(1, count("[to Hal] BetterSkinChanger » Your skin was reset."));
        // Hal gets back the textures from before Steve_01, not the ones Steve_01 replaced.
        assertEquals(List.of(own("Hal")), textures("Hal"));
        // With no backup, the reset leaves Ida with no textures property at all.
        assertEquals(List.of(), textures("Ida"));
    }

    // The refresh steps go to the right players at once, two ticks and four ticks later.
    @Test
    void refreshSendsEachStepAtItsTick() {
        type("join Jo 0");
        type("join Kim 0");
        lines.clear();
        type("/skinchanger refresh Jo");
        // A fresh host starts at tick 0, so four ticks reach the last step.
        tick(4);
        assertEquals(List.of(
                "[tick 0] [sent to Jo] ClientboundPlayerInfoRemovePacket",
                "[tick 0] [sent to Kim] ClientboundPlayerInfoRemovePacket",
                "[tick 0] [sent to Kim] ClientboundRemoveEntitiesPacket",
                "[tick 0] [to console] BetterSkinChanger » Refreshed Jo's skin packets.",
                "[tick 2] [sent to Jo] ClientboundPlayerInfoUpdatePacket",
                "[tick 2] [sent to Kim] ClientboundPlayerInfoUpdatePacket",
                "[tick 4] [sent to Jo] ClientboundRespawnPacket",
                "[tick 4] [sent to Jo] teleport 0.0 64.0 0.0 0.0 0.0",
                "[tick 4] [sent to Jo] player abilities",
                "[tick 4] [sent to Jo] container contents",
                "[tick 4] [sent to Kim] ClientboundAddPlayerPacket"),
                lines.stream().map(line -> line.replaceAll("Packet\\[.*", "Packet")).toList());
    }

    // The later steps are dropped when the target has left.
    @Test
    void refreshStepsAreDroppedWhenTheTargetLeft() {
        type("join Lu 0");
        type("join Max 0");
        type("/skinchanger refresh Lu");
        // The leave comes before any tick, and the clear drops its output.
        type("leave Lu");
        lines.clear();
        // Five ticks cover the steps that would have run at ticks 2 and 4.
        tick(5);
        assertEquals(List.of(), lines);
    }

    // Below op level 2 no subcommand exists; a level-2 op may use them.
    @Test
    void playersBelowOpLevelTwoAreRefused() {
        type("join Ned 1");
        type("join Oz 2");
        lines.clear();
        // All five subcommands are sent by Ned at level 1, then one by Oz at level 2.
        for (String command : List.of("help", "set Oz Alexis", "reset Oz", "refresh Oz", "reload")) {
            type("as Ned /skinchanger " + command);
        }
        type("as Oz /skinchanger reload");
        assertEquals(5, count("[to Ned] Unknown or incomplete command: skinchanger "));
        // Ned's five refusals fill indexes 0 to 4, so Oz's reply is at index 5.
        assertEquals("[tick 0] [to Oz] BetterSkinChanger » Skin cache cleared.", lines.get(5));
        assertEquals(6, lines.size());
    }

    // A player who joins again gets the set skin back, and after reset nothing happens at login.
    @Test
    void reloginReappliesTheSkinUntilReset() {
        type("join Pia 0");
        type("/skinchanger set Pia Builder42");
        awaitLine("Changed Pia's skin to Builder42.");
        // Kept so the re-applied skin can be compared with the one the set gave.
        List<Property> skin = textures("Pia");
        type("leave Pia");
        type("join Pia 0");
        awaitLine("[to Pia] BetterSkinChanger » Your temporary skin was re-applied.");
        assertEquals(skin, textures("Pia"));

        type("/skinchanger reset Pia");
        type("leave Pia");
        lines.clear();
        type("join Pia 0");
        // Five ticks give any delayed login work time to print before the check that nothing was
        // re-applied.
        tick(5);
        assertEquals(0, count("re-applied"));
        assertEquals(List.of(own("Pia")), textures("Pia"));
    }

    // Delayed steps never run on a server other than the one that scheduled them.
    @Test
    void delayedStepsRunOnlyOnTheirOwnServer() throws Exception {
        type("join Quin 0");
        type("/skinchanger refresh Quin");
        // Its output is thrown away, so any line in lines after the clear can only come from the
        // first host, through Quin's connection.
        DedicatedServer other = new DedicatedServer(Path.of("target/classes"), line -> { });
        lines.clear();
        for (int i = 0; i < 5; i++) {
            // Only the other host ticks, so the first host stays at tick 0 and its own queued
            // steps never come due.
            other.server.tick();
        }
        assertEquals(List.of(), lines);
    }

    private void type(String line) {
        host.console(line);
    }

    private void tick(int ticks) {
        // Each tick posts the START and END tick events and then runs every task queued for the
        // server.
        for (int i = 0; i < ticks; i++) {
            host.server.tick();
        }
    }

    // Ticks until a printed line holds the text, as the lookup answers on another thread.
    private void awaitLine(String text) {
        // Up to 500 rounds of one tick and a 10 ms park, so roughly five seconds before failing
        // with all printed lines.
        for (int i = 0; i < 500; i++) {
            if (count(text) > 0) {
                return;
            }
            tick(1);
            LockSupport.parkNanos(10_000_000);
        }
        fail("No line holds " + text + " in " + lines);
    }

    private long count(String text) {
        // Substring match, so a bare message also counts lines sent to a player or the console.
        return lines.stream().filter(line -> line.contains(text)).count();
    }

    private List<Property> textures(String player) {
        // List.copyOf takes a snapshot, because the multimap's get returns a live view that later
        // changes would alter.
        return List.copyOf(host.server.m_6846_().getPlayerByName(player).m_36316_().getProperties().get("textures"));
    }

    private static Property own(String player) {
        return new Property("textures", player + "-own-skin", player + "-own-signature");
    }

    private static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void pointLookupAt(HttpServer server) {
        // Both properties name the same server, which tells the two lookups apart by path.
        System.setProperty("betterskinchanger.mojangApi", address(server));
        System.setProperty("betterskinchanger.sessionServer", address(server));
    }
}
