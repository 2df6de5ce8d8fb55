/*
 * Holds the running games and tells listeners when one is added or removed. add also registers on
 * the game's onResult, so a game with a result removes itself. Each change fires onNewGame with
 * the game or onGameEnded with its id. Every method synchronizes on this object, so listeners run
 * while that lock is held.
 */
package nl.galretro.newgameserver.game;

import java.util.ArrayList;

import nl.galretro.newgameserver.helpers.Delegate;

public class GameList {
    private final ArrayList<Game> gameList;

    public Delegate<Delegate.CallbackWithParam<Game>> onNewGame = new Delegate<>();
    public Delegate<Delegate.CallbackWithParam<Integer>> onGameEnded = new Delegate<>();

    public GameList() {
        this.gameList = new ArrayList<>();
    }

    public synchronized void add(Game game) {
        gameList.add(game);
        // In this class, only this result listener calls remove.
        game.onResult.register((o) -> remove(game));
        onNewGame.notifyAll((o) -> o.callback(game));
    }

    public synchronized void remove(Game game) {
        gameList.remove(game);
        onGameEnded.notifyAll((o) -> o.callback(game.getGameId()));
    }

    public synchronized ArrayList<Game> getAll() {
        return gameList;
    }

    /**
     * Scans the list in order. An unknown id throws an exception instead of returning null.
     */
    public synchronized Game getGameById(int gameId) throws GameDoesNotExistException {
        for (Game game : gameList) {
            if (game.getGameId() == gameId) {
                return game;
            }
        }
        throw new GameDoesNotExistException();
    }

    public class GameDoesNotExistException extends Exception {
        public GameDoesNotExistException() {
            super("Game does not exist");
        }
    }
}
