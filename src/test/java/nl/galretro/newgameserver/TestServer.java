package nl.galretro.newgameserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

/**
 * Starts the program through Main, as its user does, on free ports. Every test class runs in a JVM
 * of its own, so each that calls start gets a fresh server with the settings it writes.
 */
public class TestServer {
    public static final String PASSWORD = "secret";
    public static int httpPort;
    public static int gamePort;
    private static final HttpClient http = HttpClient.newHttpClient();
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Writes server.properties before the settings are first read, then starts Main in the
     * background and waits until the game port answers.
     */
    public static void start(String... extraKeysAndValues) throws Exception {
        httpPort = freePort();
        gamePort = freePort();
        Properties settings = new Properties();
        settings.setProperty("server.port", String.valueOf(httpPort));
        settings.setProperty("gameserver.port", String.valueOf(gamePort));
        settings.setProperty("gameserver.tournament.timebetweengames", "0");
        settings.setProperty("shuffleWhiteBlack", "false");
        for (int i = 0; i < extraKeysAndValues.length; i += 2) {
            settings.setProperty(extraKeysAndValues[i], extraKeysAndValues[i + 1]);
        }
        try (OutputStream out = new FileOutputStream("server.properties")) {
            settings.store(out, null);
        }
        Main.main(new String[] {"--set-password", PASSWORD});
        Thread server = new Thread(() -> Main.main(new String[0]));
        server.setDaemon(true);
        server.start();
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket ignored = new Socket("localhost", gamePort)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("server did not start");
                }
                Thread.sleep(100);
            }
        }
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Sends a request to the API; a body makes it a JSON POST. Returns the status and the body.
     */
    public static HttpResponse<String> request(String path, String token, String body) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + httpPort + path));
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            builder.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static JsonNode json(HttpResponse<String> response) throws Exception {
        return mapper.readTree(response.body());
    }

    /**
     * Asks the API until every tournament has finished, and returns them all.
     */
    public static JsonNode finishedTournaments(long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            JsonNode tournaments = json(request("/api/tournament", null, null));
            boolean finished = true;
            for (JsonNode tournament : tournaments) {
                finished &= tournament.get("finished").asBoolean();
            }
            if (finished) {
                return tournaments;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("tournament did not finish");
            }
            Thread.sleep(100);
        }
    }

    public static String adminToken() throws Exception {
        return json(request("/api/loginadmin", null, "{\"password\":\"" + PASSWORD + "\"}")).get("token").asText();
    }
}
