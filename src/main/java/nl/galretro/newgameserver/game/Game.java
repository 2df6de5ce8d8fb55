package nl.galretro.newgameserver.game;

import com.fasterxml.jackson.annotation.JsonIgnore;

import nl.galretro.newgameserver.CompositionRoot;
import nl.galretro.newgameserver.helpers.Delegate;

/**
 * A game between a white player (id 1), who moves first, and a black player (id 2). Subclasses set
 * the board and the rules; this class keeps the turn, the turn time and the result. Moves,
 * forfeits and time-outs come on different threads, so they are handled one at a time.
 */
public abstract class Game {
    protected Board board;
    protected int curPlayerId = 1;

    private final Player playerWhite;
    private final Player playerBlack;
    private final int gameId;
    private int tournamentId = 0;
    private volatile Player winner = null;
    private boolean finished = false;

    private final GameTimer timer;
    private final int turnTimeLimit;
    /**
     * When the current turn's time runs out.
     */
    private long turnDeadline;

    public Delegate<Delegate.Callback> onOk = new Delegate<>();
    public Delegate<Delegate.CallbackWithParam<OnErrorData>> onError = new Delegate<>();
    /**
     * Fired for every move, before the game checks it, so its count is the number of moves made.
     */
    public Delegate<Delegate.CallbackWithParam<OnMoveData>> onMove = new Delegate<>();
    public Delegate<Delegate.CallbackWithParam<OnMoveData>> onValidMove = new Delegate<>();
    public Delegate<Delegate.CallbackWithParam<OnTurnData>> onTurn = new Delegate<>();
    public Delegate<Delegate.CallbackWithParam<OnResultData>> onResult = new Delegate<>();

    public Game(Player white, Player black, int gameId) {
        this.playerWhite = white;
        this.playerBlack = black;
        this.gameId = gameId;
        turnTimeLimit = CompositionRoot.globalSettings.turnTimeLimit.getValue();
        timer = new GameTimer(turnTimeLimit, this::timeOut);
        // Every turn gets the full time, also a second turn in a row of the same player.
        onTurn.register(data -> {
            turnDeadline = System.currentTimeMillis() + turnTimeLimit * 1000L;
            timer.restart();
        });
    }

    public abstract String getGameType();

    protected abstract void doMove(int index);

    public abstract int calculateScore(Player player);

    /**
     * Image per cell value: empty, white, black.
     */
    public String[] getTileImages() {
        return new String[] { "", "cross.svg", "circle.svg" };
    }

    /**
     * Tells both players the match started and gives the first turn.
     */
    public synchronized void start() {
        playerWhite.matchStarted(this);
        playerBlack.matchStarted(this);
        onTurn.notifyAll(o -> o.callback(new OnTurnData(getCurrentPlayer())));
    }

    public synchronized void move(Player player, int index) throws GameException {
        if (finished) {
            throw new GameException.GameFinishedException();
        }
        if (player != getCurrentPlayer()) {
            throw new GameException.NotYourTurnException();
        }
        onMove.notifyAll(o -> o.callback(new OnMoveData(index, player)));
        doMove(index);
    }

    /**
     * Gives the turn to the other player.
     */
    protected void nextPlayer() {
        curPlayerId = 3 - curPlayerId;
        onTurn.notifyAll(o -> o.callback(new OnTurnData(getCurrentPlayer())));
    }

    public synchronized void forfeit(Player player) {
        setWinState(getOpponent(player), "Player forfeited match");
    }

    private synchronized void timeOut() {
        // A time-out that fired while a move was handled belongs to the turn before it.
        if (System.currentTimeMillis() < turnDeadline) {
            return;
        }
        setWinState(getOpponent(), "Turn timelimit reached");
    }

    /**
     * Ends the game once; later calls change nothing. Both players are free before the result is
     * told, so a next match can start from a result listener.
     */
    protected synchronized void setWinState(Player winnerOrNullForDraw, String comment) {
        if (finished) {
            return;
        }
        finished = true;
        winner = winnerOrNullForDraw;
        timer.stop();
        for (Player player : new Player[] { playerWhite, playerBlack }) {
            if (player.getGame() == this) {
                player.setGame(null);
            }
        }
        OnResultData data = new OnResultData(winnerOrNullForDraw, gameId, comment);
        onResult.notifyAll(o -> o.callback(data));
    }

    public int getGameId() {
        return gameId;
    }

    public Board getBoard() {
        return board;
    }

    public Player getPlayerWhite() {
        return playerWhite;
    }

    public Player getPlayerBlack() {
        return playerBlack;
    }

    public Player getCurrentPlayer() {
        return curPlayerId == 1 ? playerWhite : playerBlack;
    }

    public int getCurrentPlayerId() {
        return curPlayerId;
    }

    /**
     * The opponent of the player to move.
     */
    @JsonIgnore
    public Player getOpponent() {
        return getOpponent(getCurrentPlayer());
    }

    public Player getOpponent(Player player) {
        return player == playerWhite ? playerBlack : playerWhite;
    }

    public Player getWinnerPlayer() {
        return winner;
    }

    public int getTournamentId() {
        return tournamentId;
    }

    public void setTournamentId(int tournamentId) {
        this.tournamentId = tournamentId;
    }

    public static class OnErrorData {
        public final String message;

        public OnErrorData(String message) {
            this.message = message;
        }
    }

    public static class OnMoveData {
        public final int index;
        public final Player player;

        public OnMoveData(int index, Player player) {
            this.index = index;
            this.player = player;
        }
    }

    public static class OnTurnData {
        public final Player player;

        public OnTurnData(Player player) {
            this.player = player;
        }
    }

    /**
     * A null winner is a draw.
     */
    public static class OnResultData {
        public Player winner;
        public final int gameId;
        public final String comment;

        public OnResultData(Player winner, int gameId, String comment) {
            this.winner = winner;
            this.gameId = gameId;
            this.comment = comment;
        }
    }
}
