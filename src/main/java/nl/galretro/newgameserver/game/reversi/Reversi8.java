/*
 * Reversi variant that also ends the game when the player who just moved owns an entire line: any
 * full row, any full column or either main diagonal. It hooks in through next, which Reversi calls
 * after each legal move while the mover is still the current player. When no such line exists it
 * falls back to the normal Reversi end-of-turn rules.
 */
package nl.galretro.newgameserver.game.reversi;

import nl.galretro.newgameserver.game.Board;
import nl.galretro.newgameserver.game.Player;

public class Reversi8 extends Reversi {

    @Override
    public String getGameType() {
        return "Reversi-8";
    }

    public Reversi8(Player from, Player to, int gameId) {
        super(from, to, gameId);
    }

    public Reversi8(Player from, Player to, Board board, int gameId) {
        super(from, to, board, gameId);
    }

    /**
     * Each loop clears check at any cell not owned by curPlayerId but keeps scanning; a line
     * passes only if no cell failed.
     */
    private boolean has8inARow() {

        // horizontal
        for (int y = 0; y < board.height; y++) {
            boolean check = true;
            for (int x = 0; x < board.width; x++) {
                if (board.get(x, y) != this.curPlayerId) {
                    check = false;
                }
            }
            if (check) {
                return true;
            }
        }

        // vertical
        for (int x = 0; x < board.width; x++) {
            boolean check = true;
            for (int y = 0; y < board.height; y++) {
                if (board.get(x, y) != this.curPlayerId) {
                    check = false;
                }
            }
            if (check) {
                return true;
            }
        }

        // diagonal forwards
        boolean check = true;
        // Uses the shorter side, so on the 8x8 board it covers (0,0) through (7,7).
        for (int n = 0; n < Math.min(board.width, board.height); n++) {
            if (board.get(n, n) != this.curPlayerId) {
                check = false;
            }
        }
        if (check) {
            return true;
        }
        
        check = true;
        // diagonal backwards
        for (int n = 0; n < Math.min(board.width, board.height); n++) {
            // Runs from the bottom-left corner toward the top right: (0,7), (1,6) and so on up to
            // (7,0).
            if (board.get(n, board.height - 1 - n) != this.curPlayerId) {
                check = false;
            }
        }
        if (check) {
            return true;
        }

        return false;
    }

    @Override
    protected void next() {
        // Checked before the base rules, so a completed line wins even when the board is full or
        // the opponent has no tiles.
        if (has8inARow()) {
            this.setWinState(getCurrentPlayer(), "Has 8 tiles in a line");
        } else {
            super.next();
        }
    }
}
