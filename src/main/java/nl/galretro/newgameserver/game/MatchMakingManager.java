/*
 * Pairs players who queue for the same game type and starts a game for each pair. subscribe parses
 * the type, makes sure a disconnect takes the player out of every queue, and appends them to that
 * type's queue in Subscriptions. It then pulls waiting players off the queue two at a time and
 * hands each pair to the GameFactory. Queue state is guarded by a stamped lock inside
 * Subscriptions.
 */
package nl.galretro.newgameserver.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import nl.galretro.newgameserver.helpers.Delegate;
import nl.galretro.newgameserver.helpers.LambdaStampedLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatchMakingManager {
    private final GameFactory gameFactory;


    protected Subscriptions subscriptions;
    /**
     * One shared listener object lets subscribe unregister exactly the instance it registered
     * before.
     */
    private final Delegate.CallbackWithParam<Player.OnQuitData> removeOnDisconnect = (onQuitData) -> subscriptions.removeAll(onQuitData.player);

    private Logger log = LoggerFactory.getLogger("challenge-manager");

    public MatchMakingManager(GameFactory gameFactory) {
        this.gameFactory = gameFactory;
        this.subscriptions = new Subscriptions();
    }

    public void subscribe(String gameTypeStr, Player player) throws MatchMakingException {
        GameFactory.GameType gameType;
        try {
            gameType = GameFactory.GameType.fromString(gameTypeStr);
        } catch (GameFactory.UnsupportedGameTypeException e) {
            throw new GameTypeInvalidException();
        }

        // A disconnect drops the player from every queue, not only this type. The one listener is
        // taken out first, so repeated calls keep a single registration.
        player.onDisconnect.unregister(removeOnDisconnect);
        player.onDisconnect.register(removeOnDisconnect);

        subscriptions.add(gameType, player);
        checkPairs(gameType);
    }

    private void checkPairs(GameFactory.GameType gameType) {
        ArrayList<Player> pair;
        // Loops until fewer than two players wait for this type. getPair signals that case with an
        // empty list.
        while ((pair = subscriptions.getPair(gameType)).size() == 2) {
            // Players leave in subscription order, so pair.get(0) is the earlier one, though
            // GameFactory may still swap the colours.
            startGame(gameType, pair.get(0), pair.get(1));
        }
    }

    private void startGame(GameFactory.GameType gameType, Player one, Player two) {
        Game game = gameFactory.createGame(gameType, one, two);
        game.start();
    }

    /**
     * Holder for user subscriptions
     */
    static class Subscriptions {
        protected Map<GameFactory.GameType, LinkedList<Player>> list;
        private final LambdaStampedLock lock = new LambdaStampedLock();

        public Subscriptions() {
            this.list = new HashMap<>();
        }

        public void add(GameFactory.GameType gameType, Player player) {
            // The write-locked helper is used only for its locking, so the null returns carry no
            // meaning. A player already in this queue returns early, so each player appears once
            // and keeps their place.
            lock.returnWriteLocked(() -> {
                LinkedList<Player> players = list.get(gameType);
                if (players == null) {
                    players = new LinkedList<>();
                }
                // If player is already registered, do nothing
                if (players.contains(player))
                    return null;
                players.add(player);
                // The put is needed only when the queue was just created, but it does no harm for
                // an existing one.
                list.put(gameType, players);
                return null;
            });
        }

        public ArrayList<Player> getPair(GameFactory.GameType gameType) {
            // Takes the write lock because it pops entries. Checking the size and popping under
            // one lock means both pops find a player.
            return lock.returnWriteLocked(() -> {
                ArrayList<Player> pair = new ArrayList<>();

                if (!list.containsKey(gameType)) {
                    return pair;
                }
                if (list.get(gameType).size() < 2) {
                    return pair;
                }

                // pop takes from the head, oldest first: a queue [A, B, C] yields [A, B] and
                // leaves [C].
                pair.add(list.get(gameType).pop());
                pair.add(list.get(gameType).pop());
                return pair;
            });
        }

        /**
         * Drops the player from every game type's queue. Queues left empty stay in the map.
         */
        public void removeAll(Player player) {
            lock.returnWriteLocked(() -> {
                for (Map.Entry<GameFactory.GameType, LinkedList<Player>> entry : list.entrySet()) {
                    entry.getValue().remove(player);
                }
                return null;
            });
        }
    }

    public static class MatchMakingException extends Exception {}
    public static class GameTypeInvalidException extends MatchMakingException {}
}
