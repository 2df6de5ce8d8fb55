/*
 * Implements Connect Four on a 7-wide, 6-tall grid where row 0 is the top and a piece falls to the
 * lowest empty cell of its column. doMove validates the column, drops the piece, fires onOk and
 * onValidMove, and then declares the mover the winner, declares a draw when the board is full, or
 * passes the turn. doMove calls winningState right after the mover's piece is placed, so it
 * matches lines against curPlayerId rather than against any piece.
 */
package nl.galretro.newgameserver.game.connect4;

import nl.galretro.newgameserver.game.Board;
import nl.galretro.newgameserver.game.Game;
import nl.galretro.newgameserver.game.Player;

public class Connect4 extends Game {

    public Connect4(Player from, Player to, int gameId) {
        super(from, to, gameId);
        // Cell value 0 means empty; the other values are player ids written by doMove.
        board = new Board(7, 6);
    }
    
    public Connect4(Player from, Player to, Board board, int gameId) {
        super(from, to, gameId);
        this.board = board;
    }

    /**
     * Scans every possible window of four cells in each direction: 24 horizontal, 21 vertical and
     * 12 for each diagonal. Loop bounds keep x+3 within 0..6 and y+3 within 0..5. A window counts
     * only when all four cells equal curPlayerId, so the opponent's lines are ignored.
     */
    protected boolean winningState() {
        // only need to check  with current player becoming the winpiece
        // horizontal-4 (4 possible positions)
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 4; x++) {
                if (
                    board.get(x, y) == board.get(x+1, y)
                    && board.get(x+1, y) == board.get(x+2, y)
                    && board.get(x+2, y) == board.get(x+3, y)
                    && board.get(x+3, y) == curPlayerId
                ) {
                    return true;
                }
            }
        }

        // vertical-3
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 3; y++) {
                if (
                    board.get(x, y) == board.get(x, y+1)
                    && board.get(x, y+1) == board.get(x, y+2)
                    && board.get(x, y+2) == board.get(x, y+3)
                    && board.get(x, y+3) == curPlayerId
                ) {
                    return true;
                }
            }
        }

        // diagonal-right-down-3
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                if (
                    board.get(x, y) == board.get(x+1, y+1)
                    && board.get(x+1, y+1) == board.get(x+2, y+2)
                    && board.get(x+2, y+2) == board.get(x+3, y+3)
                    && board.get(x+3, y+3) == curPlayerId
                ) {
                    return true;
                }
            }
        }

        // diagonal-left-down-3
        for (int x = 3; x < 7; x++) {
            for (int y = 0; y < 3; y++) {
                // x starts at 3 because this window steps three columns left, so x-3 never drops
                // below 0.
                if (
                    board.get(x, y) == board.get(x-1, y+1)
                    && board.get(x-1, y+1) == board.get(x-2, y+2)
                    && board.get(x-2, y+2) == board.get(x-3, y+3)
                    && board.get(x-3, y+3) == curPlayerId
                ) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A column is playable only when its top cell (y=0) is empty, which also guarantees that the
     * upward scan below finds a free cell.
     */
    @Override
    public void doMove(int column) {
        // check if legal move
        if (column >= 0 && column <= 6 && board.get(column, 0) == 0) {
            // valid move
            // Start at bottom of board, check for first unused tile
            int y = board.height-1;
            // Walks up from the bottom row; with two pieces already in column 3, y goes 5, 4, 3
            // and the piece lands in row 3.
            while (board.get(column, y) != 0) {
                y -= 1;
            }
            int row = y;

            board.set(column, row, getCurrentPlayerId());
            onOk.notifyAll(o -> o.callback());
            // board.xyToI turns the (column, row) cell into the flat index reported to listeners.
            onValidMove.notifyAll(
                    o -> o.callback(new OnMoveData(board.xyToI(column, row), getCurrentPlayer())));

            // Checked before the full-board test so a winning last piece counts as a win, not a
            // draw.
            if (winningState()) {
                // a player has 4 connected, so they won
                setWinState(getCurrentPlayer(), "");
            }
 
            // check if board is full and set winner
            else if (onMove.getCount() == board.width * board.height) {
                // board full without a row of 4: draw
                setWinState(null, "");
            } 

            // No win state
            else {
                // The turn passes only when the game continues.
                nextPlayer();
            }
        } else {
            // player attempted to make illegal move
            onError.notifyAll(o -> o.callback(new OnErrorData("You can not play here")));
            // An out-of-range or full column ends the game at once in the opponent's favour.
            setWinState(getOpponent(), "Player did illegal move");
        }
    }

    @Override
    public String[] getTileImages() {
    return new String[] { "", "circle_red.svg", "circle_blue.svg" };
    }

    @Override
    public int calculateScore(Player p) {
        // Returns 1 to the winner, -1 to the other player and 0 when getWinnerPlayer gives null.
        Player winner = getWinnerPlayer();
        if (winner == null) {
            return 0;
        }
        return winner.equals(p) ? 1 : -1;
    }

    @Override
    public String getGameType() {
        return "Connect4";
    }
    
}
