/*
 * Runs tournaments through the admin HTTP API of the shared test server, with socket clients as
 * the players. Each test gets a fresh admin token and closes the clients it logged in afterwards.
 * players logs clients in and sets each one to forfeit every turn, returning the lines each one
 * collects. start always asks for tic-tac-toe with players ordered by name and no shuffling or
 * heuristic, so the pairings are fixed. finished waits up to 20 seconds for a finished tournament
 * and takes the first one listed.
 */
package nl.galretro.newgameserver.tournament;

import static nl.galretro.newgameserver.TestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import nl.galretro.newgameserver.TestClient;
import nl.galretro.newgameserver.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Tournaments run by the admin through the API and played by real clients.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TournamentApiTest {
    /**
     * Every client a test logs in goes here so logout closes it, even after a failed assertion.
     */
    private final List<TestClient> clients = new ArrayList<>();
    private String token;

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
    }

    @BeforeEach
    void login() throws Exception {
        token = TestServer.adminToken();
    }

    @AfterEach
    void logout() throws Exception {
        for (TestClient client : clients) {
            client.close();
        }
    }

    private List<List<String>> players(String... names) throws Exception {
        List<List<String>> lines = new ArrayList<>();
        for (String name : names) {
            TestClient client = TestClient.login(name);
            clients.add(client);
            // Each client forfeits whenever it is on turn, so every game ends on its first turn
            // with the player to move losing.
            lines.add(client.forfeitEveryTurn());
        }
        return lines;
    }

    private String start(String type, String pools) throws Exception {
        // The playersPerPool field carries the player names comma-separated, or an empty string.
        return request("/api/admin/tournament/start", token, "{\"gameType\":\"tic-tac-toe\",\"tournamentType\":\"" + type
                + "\",\"playersPerPool\":\"" + pools + "\",\"orderPlayers\":\"name\",\"shuffleMatches\":\"false\","
                + "\"useHeuristicNextMatchToPlay\":\"false\"}").body();
    }

    private JsonNode finished() throws Exception {
        return TestServer.finishedTournaments(20_000).get(0);
    }

    private static List<String> names(JsonNode rank) {
        List<String> names = new ArrayList<>();
        rank.get("players").forEach(player -> names.add(player.get("name").asText()));
        return names;
    }

    @Test
    @Order(1)
    void roundRobinIsPlayedByItsClientsAndRanked() throws Exception {
        // Order 1 runs this test before the others; before any tournament is started, the public
        // endpoint answers 404 without a token.
        assertEquals(404, request("/api/tournament", null, null).statusCode());
        assertTrue(request("/api/admin/tournament/defaultconfig", token, null).body().contains("Round-Robin"));
        List<List<String>> lines = players("amy", "bea", "cal");
        assertEquals("Tournament started", start("Round-Robin", "cal,amy,bea"));
        JsonNode tournament = finished();
        // In name order every first player moves first and forfeits: bea beats amy, cal beats both.
        assertEquals(List.of("cal"), names(tournament.get("rankings").get(0)));
        assertEquals(List.of("bea"), names(tournament.get("rankings").get(1)));
        // Three players give three matches in the single round.
        assertEquals(3, tournament.get("rounds").get(0).get("matches").size());
        for (List<String> playerLines : lines) {
            // Every player plays the other two.
            assertEquals(2, playerLines.stream().filter(line -> line.startsWith("SVR GAME MATCH")).count());
        }
        // cal, the third client, is player two in a win by forfeit.
        assertTrue(lines.get(2).contains("SVR GAME WIN {PLAYERONESCORE: \"-1\", PLAYERTWOSCORE: \"1\", COMMENT: \"Player forfeited match\"}"));
    }

    @Test
    void knockOutAdvancesWinnersAndByes() throws Exception {
        players("dee", "eli", "fox");
        // An empty player string is sent, yet dee, eli and fox all take part, as the rankings
        // show.
        start("Knock-Out", "");
        JsonNode tournament = finished();
        // dee against eli first, fox has a bye; eli then meets fox in the final.
        assertEquals(2, tournament.get("rounds").size());
        // The second match of the first round is fox's bye, which fox wins.
        assertEquals("fox", tournament.get("rounds").get(0).get("matches").get(1).get("winner").get("name").asText());
        assertEquals(List.of("fox"), names(tournament.get("rankings").get(0)));
        assertEquals(List.of("eli"), names(tournament.get("rankings").get(1)));
        assertEquals(List.of("dee"), names(tournament.get("rankings").get(2)));
    }

    @Test
    void startIsRefusedWithTheReasonAndStopEndsTheTournament() throws Exception {
        players("gil", "hue");
        TestClient waiter = TestClient.login("abe");
        clients.add(waiter);
        // A refused start answers with the reason as its body: too few players, an unknown name,
        // or a name that has logged out.
        assertTrue(start("Round-Robin", "gil").startsWith("2 players are required"));
        assertEquals("player 'zed' not found", start("Round-Robin", "gil,zed"));
        TestClient.login("jan").close();
        assertEquals("player 'jan' not found", start("Round-Robin", "gil,jan"));
        // abe moves first and waits, so his game runs while the tournament is stopped.
        assertEquals("Tournament started", start("Round-Robin", "gil,hue,abe"));
        // Only one tournament can run at a time.
        assertEquals("tournament is started already", start("Round-Robin", "gil,hue"));
        waiter.expect("SVR GAME YOURTURN");
        // Stopping answers 200, and a second stop reports that none is active.
        assertEquals(200, request("/api/admin/tournament/stop", token, "").statusCode());
        assertEquals("no tournament active", request("/api/admin/tournament/stop", token, "").body());
        // abe's game still runs after the stop, so he is made to forfeit it, which lets the
        // tournament finish.
        waiter.forfeitEveryTurn();
        waiter.send("forfeit");
        JsonNode tournament = finished();
        // gil ranks first alone, with a score of 1.
        assertEquals(1, tournament.get("rankings").get(0).get("score").asInt());
        assertEquals(List.of("gil"), names(tournament.get("rankings").get(0)));
    }
}
