/*
 * Holds one tournament pairing: two players, the winner once known, the game played for it, and
 * flags for draws and completion. Every field is read and written through a single
 * LambdaStampedLock. Each getter and setter takes that lock on its own, so a sequence such as
 * getP1 then getP2 is not one atomic read. KnockOutTournament leaves p2 null for a bye and presets
 * the winner. It also uses drawnBefore to replay a first draw and decide a second draw by coin
 * toss.
 */
package nl.galretro.newgameserver.tournament;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import nl.galretro.newgameserver.game.Game;
import nl.galretro.newgameserver.game.Player;
import nl.galretro.newgameserver.helpers.LambdaStampedLock;

/**
 * Represents a single match in a tournament that consists of 2 Players and an optional single game.
 */
public class Match {
    @JsonInclude
    private int matchId;
    @JsonInclude
    private int tournamentId;

    /**
     * Serialised as playerWhite, and p2 below as playerBlack.
     */
    @JsonInclude
    @JsonProperty("playerWhite")
    private Player p1;
    @JsonInclude
    @JsonProperty("playerBlack")
    private Player p2;
    /**
     * Stays null until decided; rankPlayers in both tournament types treats null as a match with
     * no result.
     */
    private Player winner;

    @JsonIgnore
    private Game game;

    //Whether the players already drawn once, after drawing twice a random player is selected as winner
    private boolean drawnBefore = false;
    //Wether this Match' game has been finished
    private boolean gameFinished = false;
    private final LambdaStampedLock stateLock = new LambdaStampedLock();

    public Match(int tournamentId, int matchID, Player p1, Player p2) {
        this.tournamentId = tournamentId;
        this.matchId = matchID;
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public String toString() {
        // Both players are read under one read lock, so the printed pair is consistent.
        return stateLock.returnReadLocked(() -> "[" + p1 + " vs " + p2 + "]");
    }

    public int getMatchId() {
        return stateLock.returnReadLocked(() -> matchId);
    }

    public Player getP1() {
        return stateLock.returnReadLocked(() -> p1);
    }

    public Player getP2() {
        return stateLock.returnReadLocked(() -> p2);
    }

    public Player getWinner() {
        return stateLock.returnReadLocked(() -> winner);
    }

    /**
     * get's the game's id
     * @return if game is null, it returns 0. Otherwise it returns game's id
     */
    public int getGameId() {
        return stateLock.returnReadLocked(() -> {
            if (game == null) {
                return 0;
            } else {
                return game.getGameId();
            }
        });
    }

    public Game getGame() {
        return stateLock.returnReadLocked(() -> game);
    }

    public int getTournamentId() {
        // Takes the read lock by hand; this is equivalent to the returnReadLocked calls in the
        // other getters.
        long stamp = this.stateLock.readLock();
        try {
            return this.tournamentId;
        } finally {
            this.stateLock.unlockRead(stamp);
        }
    }

    public boolean getDrawnBefore() {
        return stateLock.returnReadLocked(() -> drawnBefore);
    }

    public boolean getGameFinished() {
        return stateLock.returnReadLocked(() -> gameFinished);
    }

    // ------ verbose lambda statement setters ------ //
    public void setMatchId(int matchId) {
        // Each setter takes the write lock, which waits until no getter holds a read lock.
        stateLock.doWriteLocked(() -> this.matchId = matchId);
    }

    public void setP1(Player p1) {
        stateLock.doWriteLocked(() -> this.p1 = p1);
    }

    public void setP2(Player p2) {
        stateLock.doWriteLocked(() -> this.p2 = p2);
    }

    public void setWinner(Player winner) {
        stateLock.doWriteLocked(() -> this.winner = winner);
    }

    public void setGame(Game game) {
        stateLock.doWriteLocked(() -> this.game = game);
    }

    public void setDrawnBefore(boolean drawnBefore) {
        stateLock.doWriteLocked(() -> this.drawnBefore = drawnBefore);
    }

    public void setGameFinished(boolean gameFinished) {
        stateLock.doWriteLocked(() -> this.gameFinished = gameFinished);
    }
}
