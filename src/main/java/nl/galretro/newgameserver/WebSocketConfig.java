/*
 * Sets up a STOMP message broker over SockJS at /websocket and relays server-side events to
 * browser subscribers. Listeners on the player, game, tournament and chat event sources in
 * CompositionRoot each forward their payload through the SimpMessagingTemplate to a fixed /topic
 * destination. When a new game is announced, the same hook also attaches per-game listeners. These
 * send board changes, with both players' scores, and the game result to topics keyed by the game
 * id.
 */
package nl.galretro.newgameserver;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

import nl.galretro.newgameserver.game.Board;
import nl.galretro.newgameserver.game.Game;
import nl.galretro.newgameserver.game.GameList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {
    /**
     * Injected by Spring and captured by every listener lambda below. The lambdas use it each time
     * an event fires, not only while Spring runs the configuration.
     */
    @Autowired
    private SimpMessagingTemplate messageSender;

    @Override
    public void configureMessageBroker(MessageBrokerRegistry config) {
        // The in-memory broker serves the /topic destinations that every convertAndSend here
        // targets. Client messages sent to /app-prefixed destinations go to application handlers
        // instead.
        config.enableSimpleBroker("/topic");
        config.setApplicationDestinationPrefixes("/app");
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint("/websocket").setAllowedOrigins("*").withSockJS();

        CompositionRoot.onlinePlayers.onPlayerJoined.register(player -> {
            messageSender.convertAndSend("/topic/onplayerjoined", player);
        });

        CompositionRoot.onlinePlayers.onPlayerLeft.register(player -> {
            messageSender.convertAndSend("/topic/onplayerleft", player);
        });

        // Besides announcing the game, this wires up its per-game topics. Game-specific updates
        // are therefore published only for games created after this listener is registered.
        CompositionRoot.gameList.onNewGame.register((game) -> {
            messageSender.convertAndSend("/topic/onnewgame", game);
            try {
                subscribeToGame(game.getGameId());
            } catch (GameList.GameDoesNotExistException e) {
                // how is this even possible
                e.printStackTrace();
            }
        });

        CompositionRoot.gameList.onGameEnded.register((gameId) -> {
            messageSender.convertAndSend("/topic/ongameended", gameId);
        });

        CompositionRoot.tournamentManager.onNewTournament.register((tournament) -> {
            messageSender.convertAndSend("/topic/onnewtournament", tournament);
        });

        CompositionRoot.tournamentManager.onMatchUpdate.register((match) -> {
            messageSender.convertAndSend("/topic/onmatchupdate", match);
        });

        CompositionRoot.tournamentManager.onTournamentFinished.register((onFinished) -> {
            messageSender.convertAndSend("/topic/ontournamentfinished", onFinished);
        });

        CompositionRoot.messages.register((msg) -> {
            messageSender.convertAndSend("/topic/chat", msg);
        });
    }

    /**
     * Extends the board's tile-change payload with a scores list, so clients get the changed tile
     * and the resulting scores in one message.
     */
    static class OnTileChangeData extends Board.OnTileChangeData {
        @JsonInclude
        ArrayList<Integer> scores;

        public OnTileChangeData(Board.OnTileChangeData data) {
            super(data.index, data.value);
            scores = new ArrayList<>();
        }

        /**
         * Appends white's score, then black's, so scores[0] is white and scores[1] is black. Call
         * it once per instance, because each call adds two more entries.
         */
        public void determineScores(Game game) {
            scores.add(game.calculateScore(game.getPlayerWhite()));
            scores.add(game.calculateScore(game.getPlayerBlack()));
        }

        public ArrayList<Integer> getScores() {
            return scores;
        }
    }

    /**
     * Looks up the game by id, throwing if the id is unknown, and registers two listeners that
     * publish to topics ending in that id; for game 7, updates go to /topic/gameupdate/7. Each
     * tile change builds a fresh payload and recomputes both scores from the captured game.
     */
    private void subscribeToGame(@DestinationVariable int gameId) throws GameList.GameDoesNotExistException {
        Game game = CompositionRoot.gameList.getGameById(gameId);
        game.getBoard().onTileChange.register((moveData) -> {
            OnTileChangeData md = new OnTileChangeData(moveData);
            md.determineScores(game);
            messageSender.convertAndSend("/topic/gameupdate/" + gameId, md);
        });

        game.onResult.register((onResultData) -> {
            messageSender.convertAndSend("/topic/gameresult/" + gameId, onResultData);
        });
    }
}
