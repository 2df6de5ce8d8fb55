/*
 * Checks the STOMP topics the server pushes to web clients: each test follows topics on a SockJS
 * session opened for it, drives players with text-protocol clients and reads the JSON messages
 * from one queue per topic. Player joins, leaves and chat, a game's announcement, move updates,
 * result and end, and a tournament's announcement, match update and finish are covered, on one
 * server started for the class.
 */
package nl.galretro.newgameserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

/**
 * The STOMP topics a web client follows, over SockJS at /websocket.
 */
class TopicsTest {
    private StompSession session;

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
    }

    @BeforeEach
    void connect() throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(
                new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))));
        client.setMessageConverter(new MappingJackson2MessageConverter());
        // Connects over SockJS on the HTTP port and waits up to 10 s for the STOMP session, which
        // disconnect closes after each test.
        session = client.connect("http://localhost:" + TestServer.httpPort + "/websocket",
                new StompSessionHandlerAdapter() {}).get(10, TimeUnit.SECONDS);
    }

    @AfterEach
    void disconnect() {
        session.disconnect();
    }

    /**
     * Subscribes to the topics and gives a queue of each one's messages once the subscriptions
     * have reached the server.
     */
    private BlockingQueue<JsonNode>[] follow(String... topics) throws InterruptedException {
        @SuppressWarnings("unchecked")
        BlockingQueue<JsonNode>[] queues = new BlockingQueue[topics.length];
        for (int i = 0; i < topics.length; i++) {
            BlockingQueue<JsonNode> queue = queues[i] = new LinkedBlockingQueue<>();
            session.subscribe(topics[i], new StompFrameHandler() {
                @Override
                public Type getPayloadType(StompHeaders headers) {
                    // Asking for JsonNode makes the Jackson converter parse each frame into a
                    // tree, so tests read fields by name.
                    return JsonNode.class;
                }

                @Override
                public void handleFrame(StompHeaders headers, Object payload) {
                    queue.add((JsonNode) payload);
                }
            });
        }
        // subscribe returns before the server has registered the subscription, and a message sent
        // in between would be missed, so the wait lets the subscriptions take hold before anything
        // is triggered.
        Thread.sleep(500);
        return queues;
    }

    private static JsonNode next(BlockingQueue<JsonNode> queue) throws InterruptedException {
        // poll gives null after 10 s without a message, which fails the test with this text
        // instead of hanging it.
        JsonNode message = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(message, "no message in time");
        return message;
    }

    @Test
    void playersJoiningLeavingAndChatting() throws Exception {
        // Queues come back in the order of the topics: 0 joined, 1 left, 2 chat.
        BlockingQueue<JsonNode>[] topics = follow("/topic/onplayerjoined", "/topic/onplayerleft", "/topic/chat");
        TestClient otto = TestClient.login("otto");
        assertEquals("otto", next(topics[0]).get("name").asText());
        otto.command("message \"hello all\"");
        JsonNode chat = next(topics[2]);
        assertEquals("otto", chat.get("username").asText());
        assertEquals("hello all", chat.get("text").asText());
        // Closing the socket makes the server drop otto, which the left topic announces.
        otto.close();
        assertEquals("otto", next(topics[1]).get("name").asText());
    }

    @Test
    void gamesAnnouncedUpdatedAndEnded() throws Exception {
        BlockingQueue<JsonNode>[] topics = follow("/topic/onnewgame", "/topic/ongameended");
        try (TestClient pam = TestClient.login("pam"); TestClient quin = TestClient.login("quin")) {
            pam.command("challenge quin tic-tac-toe");
            quin.send("challenge accept " + quin.expect("SVR GAME CHALLENGE").replaceAll(".*\"(\\d+)\".*", "$1"));
            JsonNode game = next(topics[0]);
            assertEquals("pam", game.get("playerWhite").get("name").asText());
            int gameId = game.get("gameId").asInt();
            // The game topics carry the game id, so they can only be followed once the new-game
            // message gives it; the move is made after that, so its update is not missed.
            BlockingQueue<JsonNode>[] gameTopics = follow("/topic/gameupdate/" + gameId, "/topic/gameresult/" + gameId);
            pam.command("move 4");
            JsonNode update = next(gameTopics[0]);
            assertEquals(4, update.get("index").asInt());
            // pam challenged and plays white, id 1, so cell 4 now holds 1, and both scores are
            // still 0 after one mark.
            assertEquals(1, update.get("value").asInt());
            assertEquals("[0,0]", update.get("scores").toString());
            quin.command("forfeit");
            JsonNode result = next(gameTopics[1]);
            // quin's forfeit makes pam the winner, with the comment Game.forfeit gives.
            assertEquals("pam", result.get("winner").get("name").asText());
            assertEquals("Player forfeited match", result.get("comment").asText());
            // The game-ended topic sends only the game id.
            assertEquals(gameId, next(topics[1]).asInt());
        }
    }

    @Test
    void tournamentsAnnouncedUpdatedAndFinished() throws Exception {
        BlockingQueue<JsonNode>[] topics = follow("/topic/onnewtournament", "/topic/onmatchupdate", "/topic/ontournamentfinished");
        try (TestClient rex = TestClient.login("rex"); TestClient sue = TestClient.login("sue")) {
            // Starts a connect4 tournament with rex and sue, ordered by name, through the admin
            // API.
            TestServer.request("/api/admin/tournament/start", TestServer.adminToken(),
                    "{\"gameType\":\"connect4\",\"playersPerPool\":\"rex,sue\",\"orderPlayers\":\"name\"}");
            assertEquals("rex", next(topics[0]).get("players").get(0).get("name").asText());
            assertEquals("sue", next(topics[1]).get("playerBlack").get("name").asText());
            // rex plays white and gets the first turn; forfeiting it ends the match with sue as
            // winner, so sue ranks first.
            rex.expect("SVR GAME YOURTURN");
            rex.command("forfeit");
            JsonNode finished = next(topics[2]);
            assertEquals("sue", finished.get("rankings").get(0).get("players").get(0).get("name").asText());
        }
    }
}
