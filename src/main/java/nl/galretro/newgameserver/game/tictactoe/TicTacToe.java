package nl.galretro.newgameserver.game.tictactoe;

import nl.galretro.newgameserver.game.Board;
import nl.galretro.newgameserver.game.Game;
import nl.galretro.newgameserver.game.Player;

/**
 * Tic-tac-toe on a 3x3 board.
 */
public class TicTacToe extends Game {

    public TicTacToe(Player from, Player to, int gameId) {
        super(from, to, gameId);
        board = new Board(3, 3);
    }
    
    public TicTacToe(Player from, Player to, Board board, int gameId) {
        super(from, to, gameId);
        this.board = board;
    }

    /**
     * Checks for a line of any player, not only the current one. The != 0 test keeps an empty line
     * from counting.
     */
    public boolean winningState() {
        //horizontal or vertical
        // Loop door 3 horizontal en vertikale rijen en kijk of de ze allemaal hetzelfde spelerId hebben
        for (int i = 0; i < 3; i++) {
            // vertical is column i (fixed x) and horizontal is row i (fixed y).
            boolean vertical = (board.get(i,0) != 0 && board.get(i,0) == board.get(i,1) && board.get(i,1) == board.get(i,2));
            boolean horizontal = (board.get(0,i) != 0 && board.get(0,i) == board.get(1,i) && board.get(1,i) == board.get(2,i));
            if (vertical || horizontal) {
                return true;
            }
        }
      
        // diagonal from top-left to bottom-right (top-down direction) or vise versa (down-top direction) 
        boolean diagonalForward = (board.get(0,0) != 0 && board.get(0,0) == board.get(1,1) && board.get(1,1) == board.get(2,2));
        boolean diagonalBackward = (board.get(0,2) != 0 && board.get(0,2) == board.get(1,1) && board.get(1,1) == board.get(2,0));

        return (diagonalForward || diagonalBackward);
      }

      @Override
      public void doMove(int index) {
        // check if legal move
        if (index >= 0 && index < board.width * board.height && board.get(index) == 0) {
          // valid move
          board.set(index, getCurrentPlayerId());

          onOk.notifyAll(o -> o.callback());
          onValidMove.notifyAll(o -> o.callback(new OnMoveData(index, getCurrentPlayer())));
    
          if (winningState()) {
            setWinState(getCurrentPlayer(), "");
          }
          // check if board is full and set winner
          else if (onMove.getCount() == board.width * board.height) {
            setWinState(null, "");
          } else {
            nextPlayer();
          }
        } else {
          // player attempted to make illegal move
          onError.notifyAll(o -> o.callback(new OnErrorData("You can not play here")));
          // An illegal move gives the win to the opponent.
          setWinState(getOpponent(), "Player did illegal move");
        }
      }

      @Override
      public int calculateScore(Player p) {
          Player winner = getWinnerPlayer();
          if (winner == null) {
              return 0;
          }
          return winner.equals(p) ? 1 : -1;
      }

    @Override
    public String getGameType() {
        return "Tic-tac-toe";
    }
    
}
