// Stand-in for Mojang's account API and session server: answers the name and profile lookups from an
// accounts file (name, UUID without dashes, skin URL a line), with textures signed by a key made at start.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class AccountServer {
    // Each account's answers, by lower-case name and by id, made and signed once at start.
    private final Map<String, JsonObject> profilesByName = new HashMap<>();
    private final Map<String, JsonObject> sessionsById = new HashMap<>();

    public AccountServer(Path accounts) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();

        for (String line : Files.readAllLines(accounts)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length < 3) {
                continue;
            }
            JsonObject profile = new JsonObject();
            profile.addProperty("id", fields[1]);
            profile.addProperty("name", fields[0]);
            profilesByName.put(fields[0].toLowerCase(), profile);

            JsonObject skin = new JsonObject();
            skin.addProperty("url", fields[2]);
            JsonObject textures = new JsonObject();
            textures.add("SKIN", skin);
            JsonObject payload = new JsonObject();
            payload.addProperty("timestamp", System.currentTimeMillis());
            payload.addProperty("profileId", fields[1]);
            payload.addProperty("profileName", fields[0]);
            payload.add("textures", textures);
            String value = Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));

            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key.getPrivate());
            signer.update(value.getBytes(StandardCharsets.UTF_8));
            JsonObject property = new JsonObject();
            property.addProperty("name", "textures");
            property.addProperty("value", value);
            property.addProperty("signature", Base64.getEncoder().encodeToString(signer.sign()));
            JsonArray properties = new JsonArray();
            properties.add(property);
            JsonObject session = profile.deepCopy();
            session.add("properties", properties);
            sessionsById.put(fields[1], session);
        }
    }

    // Serves on 127.0.0.1 at the port (0 takes a free one), and shows each request and its status.
    public HttpServer start(int port, Consumer<String> log) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/users/profiles/minecraft/", exchange ->
                answer(exchange, profilesByName.get(last(exchange).toLowerCase()), log));
        http.createContext("/session/minecraft/profile/", exchange ->
                answer(exchange, sessionsById.get(last(exchange)), log));
        http.start();
        return http;
    }

    // Usage: AccountServer <port> <accounts file>
    public static void main(String[] args) throws Exception {
        HttpServer http = new AccountServer(Path.of(args[1])).start(Integer.parseInt(args[0]), System.out::println);
        System.out.println("Account server on http://127.0.0.1:" + http.getAddress().getPort());
    }

    private static String last(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // An unknown name or id gets 204 with no body, as the real servers answer.
    private static void answer(HttpExchange exchange, JsonObject body, Consumer<String> log) throws java.io.IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        int status = body == null ? 204 : 200;
        log.accept("GET " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
