/*
 * Keeps open game challenges between connected players and turns an accepted one into a started
 * game. send looks the target up in the PlayerList, parses the game type, ignores duplicates,
 * withdraws the sender's earlier outgoing challenges, then records the new one and tells the
 * target its id. accept removes that entry and asks the GameFactory to build and start the game.
 * All challenge state lives in a ChallengeList, whose methods each take its stamped lock
 * separately.
 */
package nl.galretro.newgameserver.game;

import java.util.ArrayList;
import java.util.ListIterator;

import nl.galretro.newgameserver.helpers.LambdaStampedLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChallengeManager {
    private final PlayerList players;
    private final GameFactory gameFactory;

    protected ChallengeList challenges;

    private Logger log = LoggerFactory.getLogger("challenge-manager");

    public ChallengeManager(PlayerList players, GameFactory gameFactory) {
        this.players = players;
        this.gameFactory = gameFactory;
        this.challenges = new ChallengeList();
    }

    public void send(Player from, String playerName, String gameTypeStr) throws ChallengeException {
        Player to = players.get(playerName);
        if (to == null) {
            throw new PlayerNotFoundException();
        }
        // Challenging yourself gives the same exception as an unknown name, so the caller sees one
        // error for both cases.
        if (to.equals(from)) {
            throw new PlayerNotFoundException();
        }
        GameFactory.GameType gameType;
        try {
            gameType = GameFactory.GameType.fromString(gameTypeStr);
        } catch (GameFactory.UnsupportedGameTypeException e) {
            throw new GameTypeInvalidException();
        }
        // A repeat with the same sender, target and game type is ignored: the existing id stays
        // valid and the target is not told again. Game types compare by name, ignoring case.
        Challenge exists = challenges.find(from, to, gameType);
        if (exists != null) {
            log.info("Challenge already exists, ignoring request.");
            return;
        }

        // Passing true withdraws only challenges this player sent, while those sent to them stay
        // open. So a new challenge replaces the sender's earlier outgoing ones, and each of those
        // targets gets challengeCancelled.
        cancelAll(from, true);

        int id = challenges.add(from, to, gameType);
        log.info("challenge send from " + from.getName() + " to " + to.getName());

        // The target is told only after the entry is stored, so an accept that follows this
        // notification can find the id.
        to.challenge(from, gameType, id);
    }

    /**
     * Only the challenged player may accept. An unknown id or the wrong player returns false and
     * changes nothing. The entry is removed before the game is built, so a second accept of the
     * same id returns false.
     */
    public boolean accept(Player player, int id) {
        Challenge challenge = challenges.find(id);
        if (challenge != null && challenge.to.equals(player)) {
            challenges.remove(challenge);

            log.info("challenge accepted " + player.getName() + " from " + challenge.from.getName());
            Game game = gameFactory.createGame(challenge.gameType, challenge.from, challenge.to);
            game.start();
            return true;
        }
        return false;
    }

    /**
     * Withdraws every challenge the player sent or received and tells the other side of each.
     */
    public void cancelAll(Player player) {
        cancelAll(player, false);
    }

    public void cancelAll(Player player, boolean cancelOnlySentNotReceived) {
        ArrayList<Challenge> removed = challenges.removeAll(player, cancelOnlySentNotReceived);
        // The player whose challenge vanished is always the one that is not the argument: the
        // target if the player sent it, otherwise the sender.
        for (Challenge challenge : removed) {
            if (challenge.from.equals(player)) {
                challenge.to.challengeCancelled(challenge.id);
            } else {
                challenge.from.challengeCancelled(challenge.id);
            }
        }
    }

    /**
     * Holder for challenges
     */
    static class ChallengeList {
        protected ArrayList<Challenge> list;
        private final LambdaStampedLock lock = new LambdaStampedLock();
        /**
         * Ids start at 0 and rise by one for each add, under the write lock, so a withdrawn
         * challenge's id is not handed out again by this list.
         */
        private int counter = 0;

        public ChallengeList() {
            this.list = new ArrayList<>();
        }

        public Challenge find(int id) {
            return lock.returnReadLocked(() -> {
                for (Challenge challenge : list) {
                    if (challenge.id == id) {
                        return challenge;
                    }
                }
                return null;
            });
        }

        public Challenge find(Player from, Player to, GameFactory.GameType gameType) {
            return lock.returnReadLocked(() -> {
                for (Challenge challenge : list) {
                    if (challenge.from.equals(from) && challenge.to.equals(to) && challenge.gameType.equals(gameType)) {
                        return challenge;
                    }
                }
                return null;
            });
        }

        public int add(Player from, Player to, GameFactory.GameType gameType) {
            return lock.returnWriteLocked(() -> {
                int id = counter++;
                list.add(new Challenge(id, from, to, gameType));
                return id;
            });
        }

        /**
         * Removal goes through the ListIterator, so entries can be dropped during the scan, and
         * matches come back in list order. Example: with [0:A->B, 1:C->A, 2:B->C] and player A,
         * true removes only 0, while false removes 0 and 1.
         */
        public ArrayList<Challenge> removeAll(Player player, boolean cancelOnlySentNotReceived) {
            return lock.returnWriteLocked(() -> {
                ArrayList<Challenge> removed = new ArrayList<>();
                ListIterator<Challenge> it = list.listIterator();
                while (it.hasNext()) {
                    Challenge challenge = it.next();
                    if (challenge.from.equals(player) || (!cancelOnlySentNotReceived && challenge.to.equals(player))) {
                        removed.add(challenge);
                        it.remove();
                    }
                }
                return removed;
            });
        }

        /**
         * Challenge does not override equals, so this removes only the very object passed in, such
         * as the one find returned.
         */
        public void remove(Challenge challenge) {
            lock.doWriteLocked(() -> {
                list.remove(challenge);
            });
        }
    }

    /**
     * Basically a struct for challenges
     * Includes: both players and the type of game
     */
    static class Challenge {
        final Player from;
        final Player to;
        final int id;
        final GameFactory.GameType gameType;

        public Challenge(int id, Player from, Player to, GameFactory.GameType gameType) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.gameType = gameType;
        }

        @Override
        public String toString() {
            // Gives a form like "[3:A->B,reversi]", with the canonical game type name.
            return "["+ id +":" + from.getName() + "->" + to.getName() + "," + gameType + "]";
        }
    }

    public static class ChallengeException extends Exception {}
    public static class PlayerNotFoundException extends ChallengeException {}
    public static class GameTypeInvalidException extends ChallengeException {}
}
