/*
 * Builds a game of a chosen type, gives it a new id, decides which player plays white and
 * registers it. GameType.fromString maps a name, ignoring case, to a game class by its position in
 * two parallel arrays. createInstance then builds that class by reflection. createGame adds the
 * result to the shared GameList and attaches it to both players, and the caller must still start
 * it.
 */
package nl.galretro.newgameserver.game;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import nl.galretro.newgameserver.CompositionRoot;
import nl.galretro.newgameserver.game.connect4.Connect4;
import nl.galretro.newgameserver.game.reversi.Reversi;
import nl.galretro.newgameserver.game.reversi.Reversi8;
import nl.galretro.newgameserver.game.reversi.ReversiReverse;
import nl.galretro.newgameserver.game.tictactoe.TicTacToe;
import nl.galretro.newgameserver.game.tictactoe.TicTacToe4;

public class GameFactory {
    /**
     * addAndGet increments before returning, so game ids start at 1 and are unique within one
     * factory.
     */
    private AtomicInteger counter = new AtomicInteger(0);
    private static Random rand = new Random(System.currentTimeMillis());

    private GameList gameList;
    /**
     * Stored inverted: the one-argument constructor leaves shuffling allowed, and the two-argument
     * one turns it off when randomised is false.
     */
    private boolean noRandomised = false;

    public GameFactory(GameList gameList) {
        this.gameList = gameList;
    }

    public GameFactory(GameList gameList, boolean randomised) {
        this.gameList = gameList;
        this.noRandomised = !randomised;
    }

    public Game createGame(GameType type, Player one, Player two) {
        return createGame(type, one, two, 0);
    }

    public Game createGame(GameType type, Player one, Player two, int tournamentId) {
        Player white = one;
        Player black = two;

        // Shuffling also needs the global shuffleWhiteBlack setting. If both allow it, a 0-or-1
        // draw of 1 swaps the colours, so player two plays white.
        if (!noRandomised && CompositionRoot.globalSettings.shuffleWhiteBlack.getValue()) {
            int dice = rand.nextInt(2);
            if (dice == 1) {
                white = two;
                black = one;
            }
        }

        // This value becomes the id that GameList.getGameById and the onGameEnded listeners see.
        int newGameID = counter.addAndGet(1);

        Game newGame = type.createInstance(white, black, newGameID);

        // A tournament id of 0 or less means the game belongs to no tournament.
        if (tournamentId > 0) {
            newGame.setTournamentId(tournamentId);
        }

        if (newGame == null) {
            return null;
        }

        gameList.add(newGame);
        // Both original arguments get the same game whether or not the colours were swapped.
        one.setGame(newGame);
        two.setGame(newGame);
        return newGame;
    }

    public static class GameType {
        private String type;
        private Class<? extends Game> gameClass;

        /**
         * The two arrays pair up by index: validTypes[i] names games[i], for example "connect4" at
         * index 2 maps to Connect4. A new type must be added to both arrays at the same position.
         */
        public static final String[] validTypes = {"reversi", "tic-tac-toe", "connect4", "reversi-8", "reversi-reverse", "tic-tac-toe-4"};
        private static Class<? extends Game>[] games = new Class[] {Reversi.class, TicTacToe.class, Connect4.class, Reversi8.class, ReversiReverse.class, TicTacToe4.class};

        public static GameType fromString(String type) throws UnsupportedGameTypeException {
            int i = 0;
            for (String valid : validTypes) {
                // Matching ignores case but stores the canonical spelling, so "Reversi" gives a
                // type whose toString is "reversi".
                if (valid.equalsIgnoreCase(type)) {
                    GameType gameType = new GameType();
                    gameType.type = valid;
                    gameType.gameClass = games[i];
                    return gameType;
                }
                i++;
            }
            throw new UnsupportedGameTypeException();
        }

        @Override
        public String toString() {
            return this.type;
        }

        public Game createInstance(Player one, Player two, int id) {
            try {
                // Each game class needs a public constructor taking (Player, Player, int). Any
                // reflection failure is printed and becomes null.
                return gameClass.getConstructor(Player.class, Player.class, int.class).newInstance(one, two, id);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public int hashCode() {
            // This stays consistent with the case-insensitive equals because fromString always
            // stores the canonical spelling. That lets GameType serve as a HashMap key.
            return type.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            GameType other = (GameType) object;
            if (other == null) {
                return false;
            }
            return this.type.equalsIgnoreCase(other.type);
        }
    }

    public static class UnsupportedGameTypeException extends Exception {
        public UnsupportedGameTypeException() {
            super("unsupported game type");
        }
    }

}
