/*
 * Checks the server's HTTP API on one server started for the class, with text-protocol clients
 * creating the players and games the API reports. Public endpoints are read while a reversi game
 * between two clients runs, admin endpoints are called with a bearer token from the login
 * endpoint, and settings changes are checked through the commands they switch off, the saved
 * server.properties file and a login on a new game port. The tests share the server, so the
 * settings test turns chat, subscriptions and challenges back on and points TestServer.gamePort at
 * the new port for later logins.
 */
package nl.galretro.newgameserver;

import static nl.galretro.newgameserver.TestServer.json;
import static nl.galretro.newgameserver.TestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.FileInputStream;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HTTP API of the running server.
 */
class ApiTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    void publicEndpointsShowPlayersGamesAndSettings() throws Exception {
        assertEquals("Welcome to the web interface of the game server.", request("/api/homepagetext", null, null).body());
        try (TestClient kim = TestClient.login("kim"); TestClient lea = TestClient.login("lea")) {
            kim.command("challenge lea reversi");
            // The greedy .* leaves the last quoted run of digits, and CHALLENGENUMBER is the last
            // value Player.challenge sends, so a line ending in "7" makes lea send "challenge
            // accept 7".
            lea.send("challenge accept " + lea.expect("SVR GAME CHALLENGE").replaceAll(".*\"(\\d+)\".*", "$1"));
            // kim's first turn is given only after Game.start has told both players of the match,
            // so waiting for it keeps the lists below from being read before the game has started.
            kim.expect("SVR GAME YOURTURN");
            JsonNode players = json(request("/api/playerlist", null, null));
            assertEquals("kim", players.get(0).get("name").asText());
            assertTrue(players.get(0).get("playing").asBoolean());

            JsonNode game = json(request("/api/gamelist", null, null)).get(0);
            assertEquals("Reversi", game.get("gameType").asText());
            assertEquals("lea", game.get("playerBlack").get("name").asText());
            HttpResponse<String> byId = request("/api/game/" + game.get("gameId").asInt(), null, null);
            assertEquals(200, byId.statusCode());
            // The outer board is the game's Board and the inner one its int array, read as [x][y],
            // so this is cell x 3, y 3 (index 3 * width + 3), which must hold black's id 2 before
            // any move.
            assertEquals(2, json(byId).get("board").get("board").get(3).get(3).asInt());
            assertEquals(404, request("/api/game/999", null, null).statusCode());
        }
        String settings = request("/api/globalsettings", null, null).body();
        assertTrue(settings.contains("gameserver.turntimelimit"));
        // The listing names its settings but must leave out the password hash and the token
        // secret.
        assertFalse(settings.contains("passwordhash") || settings.contains("jsonwebtokensecret"));
    }

    @Test
    void onlyTheRightPasswordGetsAToken() throws Exception {
        JsonNode wrong = json(request("/api/loginadmin", null, "{\"password\":\"wrong\"}"));
        assertFalse(wrong.get("login").asBoolean());
        assertTrue(wrong.get("token").isNull());
        String token = TestServer.adminToken();
        // The token is a JWT whose expiry lies in the future.
        assertTrue(JWT.decode(token).getExpiresAt().after(new Date()));
        assertEquals("true", request("/api/admin/checktoken", token, null).body());
        assertEquals("false", request("/api/admin/checktoken", "forged", null).body());
        // Admin endpoints refuse a token that is not a JWT with 401, for a GET as for a POST,
        // whose chat change must then not be applied.
        assertEquals(401, request("/api/admin/tournament/defaultconfig", "forged", null).statusCode());
        assertEquals(401, request("/api/admin/globalsettings", "forged", "{\"chat\":\"false\"}").statusCode());
    }

    @Test
    void changedSettingsAreSavedAndInForceAtOnce() throws Exception {
        String token = TestServer.adminToken();
        try (TestClient mia = TestClient.login("mia")) {
            // All three switches take effect without a restart, and each blocked command gets its
            // own ERR answer.
            assertEquals(200, request("/api/admin/globalsettings", token, "{\"chat\":\"false\",\"subscribe\":\"false\",\"challenges\":\"false\"}").statusCode());
            assertEquals("ERR the chat is disabled by admins", mia.command("message hi"));
            assertEquals("ERR subscriptions are disabled by admins", mia.command("subscribe reversi"));
            assertEquals("ERR challenges are disabled by admins", mia.command("challenge nobody reversi"));
            request("/api/admin/globalsettings", token, "{\"chat\":\"true\",\"subscribe\":\"true\",\"challenges\":\"true\"}");
            assertEquals("OK", mia.command("message hi"));

            // A turn time limit of 0 is refused with 406, and the limit in force stays 10.
            HttpResponse<String> invalid = request("/api/admin/globalsettings", token, "{\"gameserver.turntimelimit\":\"0\"}");
            assertEquals(406, invalid.statusCode());
            assertEquals(10, CompositionRoot.globalSettings.turnTimeLimit.getValue());

            int newPort = TestServer.freePort();
            // The new game port is written to server.properties and opened for logins; later
            // logins in this class go to it.
            request("/api/admin/globalsettings", token, "{\"gameserver.port\":\"" + newPort + "\"}");
            Properties saved = new Properties();
            try (FileInputStream in = new FileInputStream("server.properties")) {
                saved.load(in);
            }
            assertEquals(String.valueOf(newPort), saved.getProperty("gameserver.port"));
            TestServer.gamePort = newPort;
            // The new port may not accept connections yet, so logins are retried every 100 ms for
            // up to 10 s; an IOException is a failed connect, and a login that succeeds is closed
            // at once.
            long deadline = System.currentTimeMillis() + 10_000;
            while (true) {
                try (TestClient nia = TestClient.login("nia")) {
                    break;
                } catch (java.io.IOException e) {
                    assertTrue(System.currentTimeMillis() < deadline);
                    Thread.sleep(100);
                }
            }
            // The client connected on the old port stays.
            assertEquals("OK", mia.command("get playerlist"));
        }
    }
}
