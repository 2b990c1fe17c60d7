package com.taltario.pi.solo.camera.gesture;

/**
 * A row column pair used to define the logical location where a grid cell occurs in a given
 * touch grid. A value of -1 means the position is not set.
 */
public class GridPoint {

    private int row;
    private int column;

    /**
     * Both indices start at -1, which GridTouchHandler treats as "not hit" and skips the callback.
     */
    public GridPoint() {
        this.row = -1;
        this.column = -1;
    }

    public GridPoint(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }
}
