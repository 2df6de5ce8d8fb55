package nl.galretro.newgameserver.game;

import com.fasterxml.jackson.annotation.JsonProperty;

import nl.galretro.newgameserver.helpers.Delegate;

/**
 * A grid of cells read as board[x][y]. 0 is an empty cell, 1 and 2 are the players' ids. A cell's
 * index counts row by row: index = y * width + x.
 */
public class Board {
    public final int width;
    public final int height;

    @JsonProperty
    protected int[][] board;

    /**
     * Fired by every set with the cell's index and its new value.
     */
    public Delegate<Delegate.CallbackWithParam<OnTileChangeData>> onTileChange = new Delegate<>();

    public Board(int width, int height) {
        this.width = width;
        this.height = height;
        this.board = new int[width][height];
    }

    public int get(int x, int y) {
        return board[x][y];
    }

    public void set(int x, int y, int value) {
        board[x][y] = value;
        OnTileChangeData data = new OnTileChangeData(xyToI(x, y), value);
        onTileChange.notifyAll(o -> o.callback(data));
    }

    public int get(int index) {
        return get(iToX(index), iToY(index));
    }

    public void set(int index, int value) {
        set(iToX(index), iToY(index), value);
    }

    public int iToX(int index) {
        return index % width;
    }

    public int iToY(int index) {
        return index / width;
    }

    public int xyToI(int x, int y) {
        return y * width + x;
    }

    /**
     * Number of cells holding the given id.
     */
    public int countTiles(int id) {
        int count = 0;
        for (int[] column : board) {
            for (int cell : column) {
                if (cell == id) {
                    count++;
                }
            }
        }
        return count;
    }

    public static class OnTileChangeData {
        public final int index;
        public final int value;

        public OnTileChangeData(int index, int value) {
            this.index = index;
            this.value = value;
        }
    }
}
