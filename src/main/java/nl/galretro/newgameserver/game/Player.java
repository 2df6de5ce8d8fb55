package nl.galretro.newgameserver.game;

import com.fasterxml.jackson.annotation.JsonIgnore;

import nl.galretro.newgameserver.client.ClientOutputWriter;
import nl.galretro.newgameserver.helpers.Delegate;

/**
 * A player by name, kept for the server's life: a player who logs in again gets this same object.
 * Everything pushed to the player goes through the connection's writer; a player without one is
 * sent nothing.
 */
public class Player {
    private final String name;
    private volatile ClientOutputWriter outputWriter = null;
    private volatile Game game = null;
    /**
     * The seat in the last game set, kept after it ends so its scores can still be counted.
     */
    private volatile int id = 0;
    private volatile boolean disconnected = false;

    public Delegate<Delegate.CallbackWithParam<OnQuitData>> onDisconnect = new Delegate<>();

    public Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOutputWriter(ClientOutputWriter outputWriter) {
        this.outputWriter = outputWriter;
    }

    @JsonIgnore
    public Game getGame() {
        return game;
    }

    /**
     * Joins the player to a game: from then on it is sent its turns, the moves and the result.
     */
    public void setGame(Game game) {
        this.game = game;
        if (game == null) {
            return;
        }
        id = game.getPlayerWhite() == this ? 1 : 2;
        game.onTurn.register(data -> {
            if (data.player == this) {
                send("GAME YOURTURN", "TURNMESSAGE", "");
            }
        });
        game.onValidMove.register(data ->
                send("GAME MOVE", "PLAYER", data.player.getName(), "MOVE", String.valueOf(data.index), "DETAILS", ""));
        game.onResult.register(data -> {
            String result = data.winner == null ? "DRAW" : data.winner == this ? "WIN" : "LOSS";
            send("GAME " + result,
                    "PLAYERONESCORE", String.valueOf(game.calculateScore(game.getPlayerWhite())),
                    "PLAYERTWOSCORE", String.valueOf(game.calculateScore(game.getPlayerBlack())),
                    "COMMENT", data.comment);
        });
    }

    void matchStarted(Game game) {
        send("GAME MATCH",
                "PLAYERTOMOVE", game.getCurrentPlayer().getName(),
                "GAMETYPE", game.getGameType(),
                "OPPONENT", game.getOpponent(this).getName());
    }

    public boolean isPlaying() {
        return game != null;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    /**
     * The player's seat in its current game: 1 for white, 2 for black.
     */
    @JsonIgnore
    public int getId() {
        return id;
    }

    /**
     * The connection ended: listeners are told, and a game being played is lost.
     */
    public void disconnect(String reason) {
        disconnected = true;
        onDisconnect.notifyAll(o -> o.callback(new OnQuitData(this, reason)));
        Game current = game;
        if (current != null) {
            current.setWinState(current.getOpponent(this), reason);
        }
    }

    public void reconnect() {
        disconnected = false;
    }

    public void challenge(Player from, GameFactory.GameType gameType, int id) {
        send("GAME CHALLENGE", "CHALLENGER", from.getName(), "GAMETYPE", gameType.toString(), "CHALLENGENUMBER", String.valueOf(id));
    }

    public void challengeCancelled(int id) {
        send("GAME CHALLENGE CANCELLED", "CHALLENGENUMBER", String.valueOf(id));
    }

    /**
     * Sends one SVR line with the given keys and values, which alternate.
     */
    private void send(String dataType, String... keysAndValues) {
        ClientOutputWriter writer = outputWriter;
        if (writer == null) {
            return;
        }
        ClientOutputWriter.KeyValueArray data = new ClientOutputWriter.KeyValueArray();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.add(keysAndValues[i], keysAndValues[i + 1]);
        }
        writer.print(dataType, data);
    }

    @Override
    public String toString() {
        return name;
    }

    public static class OnQuitData {
        public final Player player;
        public final String reason;

        public OnQuitData(Player player, String reason) {
            this.player = player;
            this.reason = reason;
        }
    }
}
