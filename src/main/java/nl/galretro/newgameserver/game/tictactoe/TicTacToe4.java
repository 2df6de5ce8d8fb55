/*
 * Tic-tac-toe on a 4x4 board, won by a full row, a full column, a full diagonal or any 2x2 square
 * of one player's marks. Move handling and scoring come from TicTacToe, whose full-board check
 * uses the board's width and height, so it fits the larger grid.
 */
package nl.galretro.newgameserver.game.tictactoe;

import nl.galretro.newgameserver.game.Board;
import nl.galretro.newgameserver.game.Player;

public class TicTacToe4 extends TicTacToe {
    @Override
    public String getGameType() {
        return "Tic-tac-toe-4";
    }

    public TicTacToe4(Player from, Player to, int gameId) {
        super(from, to, gameId);
        // Replaces the 3x3 board created by the TicTacToe constructor.
        board = new Board(4, 4);
    }
    
    public TicTacToe4(Player from, Player to, Board board, int gameId) {
        super(from, to, gameId);
        this.board = board;
    }

    /**
     * Checks the 2x2 square whose top-left cell is (x,y); callers must keep x and y at most 2 so
     * that x+1 and y+1 stay on the board.
     */
    private boolean checkCube(int x, int y) {
        return (board.get(x,y) != 0 && board.get(x,y) == board.get(x+1,y) && board.get(x+1,y) == board.get(x+1,y+1) && board.get(x+1,y+1) == board.get(x,y+1) && board.get(x,y+1) == board.get(x,y));
    }

    @Override
    public boolean winningState() {
        //horizontal or vertical
        // Loop door 4 horizontal en vertikale rijen en kijk of de ze allemaal hetzelfde spelerId hebben
        for (int i = 0; i < 4; i++) {
            boolean vertical = (board.get(i,0) != 0 && board.get(i,0) == board.get(i,1) && board.get(i,1) == board.get(i,2) && board.get(i,2) == board.get(i,3));
            boolean horizontal = (board.get(0,i) != 0 && board.get(0,i) == board.get(1,i) && board.get(1,i) == board.get(2,i) && board.get(2,i) == board.get(3,i));
            if (vertical || horizontal) {
                return true;
            }
        }
      
        // diagonal from top-left to bottom-right (top-down direction) or vise versa (down-top direction) 
        boolean diagonalForward = (board.get(0,0) != 0 && board.get(0,0) == board.get(1,1) && board.get(1,1) == board.get(2,2) && board.get(2,2) == board.get(3,3));
        boolean diagonalBackward = (board.get(0,3) != 0 && board.get(0,3) == board.get(1,2) && board.get(1,2) == board.get(2,1) && board.get(2,1) == board.get(3,0));

        // The nine origins (0..2, 0..2) cover every 2x2 square in a 4x4 grid.
        boolean cube = (checkCube(0,0) || checkCube(1,0) || checkCube(2,0) || checkCube(0,1) ||  checkCube(1,1) || checkCube(2,1) || checkCube(0,2) || checkCube(1,2) || checkCube(2,2));

        return (diagonalForward || diagonalBackward || cube);
      }

}
