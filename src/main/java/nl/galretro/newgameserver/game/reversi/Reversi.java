/*
 * Implements Reversi on an 8x8 board whose four centre cells start with ids 1 and 2 in crossed
 * pairs. A move is legal only if it flips at least one opposing tile; flippedTilesByMove finds
 * those tiles by walking the eight Direction offsets with Vec2 positions, and doMove uses it both
 * to validate and to apply a move. After a move, next decides the outcome from tile counts and
 * available moves, and lets a player move again when the opponent cannot. next and
 * setWinnerBasedOnTiles are protected so variants can change the end-of-game rules.
 */
package nl.galretro.newgameserver.game.reversi;

import java.util.ArrayList;

import nl.galretro.newgameserver.game.Board;
import nl.galretro.newgameserver.game.Game;
import nl.galretro.newgameserver.game.Player;

public class Reversi extends Game {

    @Override
    public String getGameType() {
        return "Reversi";
    }

    /**
     * Board preset with the crossed starting position on 8x8.
     */
    public static class ReversiBoard extends Board {
        public ReversiBoard() {
            super(8, 8);
            board[3][3] = 2;
            board[3][4] = 1;
            board[4][3] = 1;
            board[4][4] = 2;
        }
    }

    public Reversi(Player from, Player to, int gameId) {
        super(from, to, gameId);
        board = new ReversiBoard();
    }

    public Reversi(Player from, Player to, Board board, int gameId) {
        super(from, to, gameId);
        this.board = board;
    }

    @Override
    public void doMove(int index) {
        // The board splits the flat index into x and y; the same index is passed to listeners
        // later.
        final int checkX = board.iToX(index), checkY = board.iToY(index);

        ArrayList<Vec2> tilesToFlip = flippedTilesByMove(
            getCurrentPlayerId(), checkX, checkY);

        // Any failed check ends the game with the opponent as winner, and nothing is flipped.
        if (tilesToFlip == null || tilesToFlip.size() == 0
            || !tileInBounds(checkX, checkY)
            || board.get(checkX, checkY) != 0) {
            onError.notifyAll(o -> o.callback(new OnErrorData("You can not play here")));
            setWinState(getOpponent(), "Player did illegal move");
            return;
        }

        // Flipped tiles are set before the placed tile; flippedTilesByMove never includes the
        // placed cell itself.
        for (var tile : tilesToFlip) {
            board.set(tile.x, tile.y, getCurrentPlayerId());
        }
        board.set(checkX, checkY, getCurrentPlayerId());


        onOk.notifyAll(o -> o.callback());
        onValidMove.notifyAll(o -> o.callback(new OnMoveData(index, getCurrentPlayer())));

        // next runs while the mover is still the current player, so its tilesMe count belongs to
        // the player who just moved.
        next();
    }

    /**
     * Order matters: a side with no tiles loses first, then a full board is scored, then the turn
     * passes if the opponent can move. Otherwise the mover gets another turn announced through
     * onTurn, and only when neither side can move are the tiles compared.
     */
    protected void next() {
        float tilesMe = board.countTiles(getCurrentPlayerId()),
              tilesOpponent = board.countTiles(getOpponent().getId());

        if (tilesMe == 0) {
            setWinState(getOpponent(), "");
        }
        else if (tilesOpponent == 0) {
            setWinState(getCurrentPlayer(), "");
        }
        else if (tilesMe + tilesOpponent == board.width * board.height) {
            // Board full
            setWinnerBasedOnTiles(tilesMe, tilesOpponent);
        }
        else if (hasMoveAvailable(getOpponent())) {
            nextPlayer();
        }
        else if (hasMoveAvailable(getCurrentPlayer())) {
            // The opponent must pass, so the current player stays and is told it is their turn
            // again.
            onTurn.notifyAll(o -> o.callback(new OnTurnData(this.getCurrentPlayer())));
        }
        else {
            // all moves are ended
            setWinnerBasedOnTiles(tilesMe, tilesOpponent);
        }

    }

    /**
     * The side with more tiles wins and equal counts are a draw; tilesMe belongs to the current
     * player.
     */
    protected void setWinnerBasedOnTiles(float tilesMe, float tilesOpponent) {
        if (tilesMe == tilesOpponent) {
            setWinState(null, "");
        }
        else {
            setWinState(tilesMe > tilesOpponent 
                ? this.getCurrentPlayer() 
                : getOpponent(), "");
        }
    }

    protected boolean tileInBounds(Vec2 pos) {
        return tileInBounds(pos.x, pos.y);
    }

    /**
     * Bounds are fixed at 8 by 8, independent of board.width and board.height.
     */
    protected boolean tileInBounds(int checkX, int checkY) {
        return checkX >= 0 && checkX < 8
            && checkY >= 0 && checkY < 8;
    }

    /**
     * Returns null for an out-of-bounds or occupied cell; otherwise returns the opponent tiles
     * this move would flip, which may be an empty list.
     */
    protected ArrayList<Vec2> flippedTilesByMove(int playerID, int checkX, int checkY) {
        if (!tileInBounds(checkX, checkY)) {
            return null;
        }

        if (board.get(checkX, checkY) != 0) {
            return null;
        }

        ArrayList<Vec2> tiles = new ArrayList<>();

        for (var dir : Direction.values()) {
            Vec2 pos = new Vec2(checkX, checkY);
            pos = pos.add(dir);

            int n = 0;
            // Walks over non-empty cells; an empty cell or the board edge ends the ray with
            // nothing flipped.
            while (tileInBounds(pos) && board.get(pos.x, pos.y) != 0) {
                n++;
                if (board.get(pos.x, pos.y) == playerID) {
                    // n counts the cells stepped onto, including the own tile, so n of 1 means the
                    // own tile is adjacent with nothing between. With player 1 at (2,3) going
                    // RIGHT, 2 at (3,3) and 1 at (4,3), n is 2 and walking back adds only (3,3).
                    if (n != 1) {
                        pos = pos.subtract(dir);
                        while (!(pos.x == checkX && pos.y == checkY)) {
                            tiles.add(pos);
                            pos = pos.subtract(dir);
                        }
                    }
                    break;
                }
                else {
                    pos = pos.add(dir);
                }
            }
        }
        return tiles;
    }

    /**
     * Tries every cell and stops at the first one that would flip at least one tile.
     */
    protected boolean hasMoveAvailable(Player p) {
        for (int y=0; y<board.height; y++) {
            for (int x=0; x<board.width; x++) {
                ArrayList<Vec2> tiles = flippedTilesByMove(
                    p.getId(), x, y);
                if (tiles != null && tiles.size() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * add and subtract never change this Vec2; each returns a new one.
     */
    public static class Vec2 {
        protected int x, y;
        public Vec2(int x, int y) {
            this.x = x;
            this.y = y;
        }

        // add
        public Vec2 add(Direction dir) {
            return new Vec2(x + dir.offsetX, y + dir.offsetY);
        }

        public Vec2 add(int x, int y) {
            return new Vec2(this.x + x, this.y + y);
        }

        public Vec2 add(Vec2 xy) {
            return new Vec2(this.x + xy.x, this.y + xy.y);
        }

        // subtract
        public Vec2 subtract(Direction dir) {
            return new Vec2(x - dir.offsetX, y - dir.offsetY);
        }

        public Vec2 subtract(int x, int y) {
            return new Vec2(this.x - x, this.y - y);
        }

        public Vec2 subtract(Vec2 xy) {
            return new Vec2(this.x - xy.x, this.y - xy.y);
        }

        @Override
        public String toString() {
            return "[x:" + x + ",y:" + y + "]";
        }
    }

    /**
     * Offsets use y growing downward, so UP is (0,-1).
     */
    protected static enum Direction {
        UP(0, -1), 
        LEFT_UP(-1, -1), 
        LEFT(-1, 0), 
        LEFT_DOWN(-1, 1), 
        DOWN(0, 1), 
        RIGHT_DOWN(1, 1), 
        RIGHT(1, 0), 
        RIGHT_UP(1, -1);

        public final int offsetX, offsetY;

        Direction(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }
    
    @Override
    public String[] getTileImages() {
        return new String[] { "", "circle_white.svg", "circle_black.svg" };
    }

    @Override
    public int calculateScore(Player p) {
        // The score is the player's current tile count, not a win or loss value.
        return board.countTiles(p.getId());
    }
}
