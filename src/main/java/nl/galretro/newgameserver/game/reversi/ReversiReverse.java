/*
 * Reversi variant where the side with fewer tiles wins when the game is decided by count, and a
 * player's score is the tile count of the player getOpponent(p) returns.
 */
package nl.galretro.newgameserver.game.reversi;

import nl.galretro.newgameserver.game.Board;
import nl.galretro.newgameserver.game.Player;

public class ReversiReverse extends Reversi {
@Override
    public String getGameType() {
        return "Reversi-reverse";
    }

    public ReversiReverse(Player from, Player to, int gameId) {
        super(from, to, gameId);
    }

    public ReversiReverse(Player from, Player to, Board board, int gameId) {
        super(from, to, board, gameId);
    }

    @Override
    protected void setWinnerBasedOnTiles(float tilesMe, float tilesOpponent) {
        if (tilesMe == tilesOpponent) {
            this.setWinState(null, "");
        } else {
            // Reversed comparison: with 20 tiles against 44, the current player wins.
            this.setWinState(tilesMe < tilesOpponent ? getCurrentPlayer() : getOpponent(),
                    "");
        }
    }

    @Override
    public int calculateScore(Player p) {
        return board.countTiles(getOpponent(p).getId());
    }
}
