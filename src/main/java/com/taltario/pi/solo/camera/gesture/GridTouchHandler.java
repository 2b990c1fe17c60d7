package com.taltario.pi.solo.camera.gesture;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Maps confirmed single taps onto a 5 by 5 grid, square and sized by the view width, and reports
 * the hit cell to subclasses.
 */
public abstract class GridTouchHandler extends GestureTouchListener {
    private static final String logTag = GridTouchHandler.class.getName();

    public enum Rotation {
        ROTATION_0,
        ROTATION_90,
        ROTATION_180,
        ROTATION_270,
    }

    private final List<Float> columnStarts = new ArrayList<>();
    private final List<Float> columnEnds = new ArrayList<>();
    private final List<Float> rowStarts = new ArrayList<>();
    private final List<Float> rowEnds = new ArrayList<>();
    /**
     * Corner cells are excluded from value lookup in every rotation.
     */
    private final List<GridPoint> cornerCells;
    private final Map<GridPoint, Integer> rotation0Cells = new HashMap<>();
    private final Map<GridPoint, Integer> rotation90Cells = new HashMap<>();
    private final Map<GridPoint, Integer> rotation180Cells = new HashMap<>();
    private final Map<GridPoint, Integer> rotation270Cells = new HashMap<>();

    private final int gridSize = 5;

    public GridTouchHandler() {
        cornerCells = new ArrayList<>();
        cornerCells.add(new GridPoint(0, 0));
        cornerCells.add(new GridPoint(this.gridSize - 1, 0));
        cornerCells.add(new GridPoint(0, this.gridSize - 1));
        cornerCells.add(new GridPoint(this.gridSize - 1, this.gridSize - 1));

        // Initialize the grid.
        // Note: Rows go left to right, columns top to bottom.
        Integer[][] cells = new Integer[this.gridSize][this.gridSize];
        Queue<Integer> values = new LinkedList<>();
        // Fills the queue with 0 to 24, one value per cell.
        for (int count = 0; count < (this.gridSize * this.gridSize); count++) {
            values.offer(count);
        }

        // Fill in the gridSize at the ROTATION_0 rotation.  Row-major order initially.
        for (int column = 0; column < this.gridSize; column++) {
            for (int row = 0; row < this.gridSize; row++) {
                // Value is column * 5 + row, so (row 2, column 1) gets 7.
                Integer value = values.poll();
                cells[row][column] = value;
                this.rotation0Cells.put(new GridPoint(row, column), value);
            }
        }

        // Rotate the grid and fill in the ROTATION_90 settings.
        rotateGrid(cells);
        // The rotations mutate cells in place, so each table captures one more quarter turn than
        // the previous one.
        for (int column = 0; column < this.gridSize; column++) {
            for (int row = 0; row < this.gridSize; row++) {
                this.rotation90Cells.put(new GridPoint(row, column), cells[row][column]);
            }
        }

        // Rotate the grid and fill in the ROTATION_180 settings.
        rotateGrid(cells);
        for (int column = 0; column < this.gridSize; column++) {
            for (int row = 0; row < this.gridSize; row++) {
                this.rotation180Cells.put(new GridPoint(row, column), cells[row][column]);
            }
        }

        // Rotate the grid and fill in the ROTATION_270 settings.
        rotateGrid(cells);
        for (int column = 0; column < this.gridSize; column++) {
            for (int row = 0; row < this.gridSize; row++) {
                this.rotation270Cells.put(new GridPoint(row, column), cells[row][column]);
            }
        }
    }

    /**
     * Dispatches touch event to get the in row and column of the grid that was touched.
     *
     * @param x The X position of the mouse action in the layout
     * @param y The Y position of the mouse action in the layout
     */
    private void handleTouch(float x, float y) {
        // These checks only run when assertions are enabled.
        assert this.view != null;
        assert x >= 0;
        assert x <= this.view.getWidth();
        assert y >= 0;
        assert y <= this.view.getHeight();

        // Bounds are computed on the first touch from the view size at that moment and reused
        // afterwards.
        computeBounds();

        GridPoint cell = new GridPoint();
        assert this.columnStarts.size() == this.gridSize;
        assert this.columnEnds.size() == this.gridSize;
        // The X coordinate selects the row index and Y selects the column, matching the grid's
        // row/column convention.
        for (int i = 0; i < this.columnStarts.size(); i++) {
            if (x >= this.columnStarts.get(i) && x < this.columnEnds.get(i)) {
                cell.setRow(i);
                break;
            }
        }

        assert this.rowStarts.size() == this.gridSize;
        assert this.rowEnds.size() == this.gridSize;
        for (int i = 0; i < this.rowStarts.size(); i++) {
            if (y >= this.rowStarts.get(i) && y < this.rowEnds.get(i)) {
                cell.setColumn(i);
                break;
            }
        }

        // A touch outside every range leaves an index at -1, and no cell is reported.
        if ((cell.getColumn() >= 0) && (cell.getRow() >= 0)) {
            onCellTouched(cell, x, y);
        }
    }

    private void rotateGrid(Integer[][] values) {
        // Transposing then mirroring the second index moves the value at (4 - c, r) to (r, c), so
        // 0 goes from (0,0) to (0,4).
        transposeGrid(values);
        // Only the first half of the columns is swapped; with 5 columns, column 2 stays in place.
        for (int column = 0; column < values[0].length / 2; column++) {
            for (int row = 0; row < values.length; row++) {
                int temp = values[row][column];
                values[row][column] = values[row][(values[0].length - 1) - column];
                values[row][(values[0].length - 1) - column] = temp;
            }
        }
    }

    private void transposeGrid(Integer[][] values) {
        for (int row = 0; row < values.length; row++) {
            // Starting at the diagonal swaps each pair once; starting at 0 would swap every pair
            // twice and undo the transpose.
            for (int column = row; column < values[0].length; column++) {
                int temp = values[row][column];
                values[row][column] = values[column][row];
                values[column][row] = temp;
            }
        }
    }

    private void computeBounds() {
        // Compute the bounds of each column and row of the grid
        if (this.columnStarts.size() == 0) {
            assert this.view != null;
            // Integer division happens before widening, so a width of 1082 gives an interval of
            // 216.
            float interval = (this.view.getWidth() / this.gridSize);
            for (int i = 0; i < this.gridSize; i++) {
                this.columnStarts.add(i * interval);
                this.columnEnds.add((i + 1) * interval - 1);
            }

            // The grid is square and sized by the view's width, so the rows are offset to
            // centre it vertically in the view.
            float offset = (this.view.getHeight() - this.view.getWidth()) / 2;
            for (int i = 0; i < this.gridSize; i++) {
                this.rowStarts.add((i * interval) + offset);
                this.rowEnds.add(((i + 1) * interval) + offset - 1);
            }
        }
    }

    /**
     * Returns -1 for corner cells and for coordinates not in the grid.
     */
    protected Integer findValue(Rotation rotation, GridPoint cell) {
        assert rotation != null;
        assert cell != null;

        // Corner cells never map to a value.
        for (GridPoint corner : this.cornerCells) {
            if ((corner.getRow() == cell.getRow()) && (corner.getColumn() == cell.getColumn())) {
                return -1;
            }
        }

        Map<GridPoint, Integer> cells;
        switch (rotation) {
            case ROTATION_0:
                cells = this.rotation0Cells;
                break;

            case ROTATION_90:
                cells = this.rotation90Cells;
                break;

            case ROTATION_180:
                cells = this.rotation180Cells;
                break;

            case ROTATION_270:
                cells = this.rotation270Cells;
                break;

            // This branch cannot be reached with the four rotations; if it were, the empty map
            // would yield -1.
            default:
                cells = new HashMap<>();
                assert false;
        }

        // Keys are matched by row and column, not with get, because GridPoint compares by
        // identity.
        for (GridPoint point : cells.keySet()) {
            if ((point.getRow() == cell.getRow()) && (point.getColumn() == cell.getColumn())) {
                return cells.get(point);
            }
        }

        return -1;
    }

    /**
     * Processes grid selection gesture after a single finger click.
     * @param e The event that represents the gesture.
     */
    @Override
    public void onClickConfirmed(final MotionEvent e) {
        // The grid cell is resolved before the base class logging.
        handleTouch(e.getX(), e.getY());
        super.onClickConfirmed(e);
    }

    /**
     * Called only when both indices are at least 0; x and y are the raw touch coordinates.
     */
    public abstract void onCellTouched(GridPoint cell, float xr, float yr);

    /**
     * Processes grid selection gesture after a single finger long click.
     * @param e The event that represents the gesture.
     */
    @Override
    public void onLongClick(MotionEvent e) {
        // A long press does no grid lookup.
        super.onLongClick(e);
    }
}
