/*
 * Holds the falling piece for a Board: its shape type, orientation, position and a ghost position
 * found by testing board.canPlace lower and lower. spawn, move and despawn update this state. Each
 * passes the covered cells to GameController.markCell and posts events. A link table built once
 * per piece records, for each shape, orientation and cell, which neighbours belong to the same
 * piece. Type 8 uses the data of shape 1.
 */
package unnamed;

public final class Piece implements GameConstants {
    public Board board;

    public byte[] linkTable;

    public boolean spawned;

    public int type;

    public int rotation;

    public int posX;

    public int posY;

    public int orientation;

    public int prevOrientation;

    public int ghostX;

    public int ghostY;

    public boolean rotated;

    public Piece(Board board) {
        this.board = board;
        linkTable = buildLinkTable();
        type = 0;
        rotation = 0;
        spawned = false;
    }

    public final void spawn(int type, int rotation) {
        if (spawned) {
            // The old piece and ghost cells are marked before the position is reset.
            paintCells(posX, posY);
            paintCells(ghostX, ghostY);
            GameController.postEvent(5);
        }

        this.type = type;
        this.rotation = rotation;
        posX = 6;
        posY = 3;
        prevOrientation = 0;
        orientation = 0;
        updateGhost();
        rotated = false;
        spawned = true;
        GameController.postEvent(9);
    }

    public final void despawn() {
        GameController.cancelEvent(9);
        paintCells(posX, posY);
        spawned = false;
    }

    // For every shape and orientation, records which neighbours of each cell are part of the same piece
    private static byte[] buildLinkTable() {
        // 112 entries are 7 shapes times 4 orientations times 4 cells.
        byte[] table = new byte[112];
        int[][] grid = new int[7][7];
        int index = 0;
        // mark goes up by one for each orientation and grid is never cleared, so cells left over
        // from earlier orientations do not match.
        int mark = 255;

        for (int shape = 0; shape < 7; shape++) {
            byte[] shapeData = getShapeData(1 + shape);

            for (int block = 0; block < 4; block++) {
                int pos = block * 8;

                for (int cell = 0; cell < 4; cell++) {
                    // Shape offsets are shifted by 3 so that the neighbour lookups at one below
                    // and one above stay inside the 7x7 grid.
                    int row = shapeData[pos++] + 2 + 1;
                    int col = shapeData[pos++] + 2 + 1;
                    grid[row][col] = mark;
                }

                int pos2 = block * 8;

                for (int cell2 = 0; cell2 < 4; cell2++) {
                    int row = shapeData[pos2++] + 2 + 1;
                    int col = shapeData[pos2++] + 2 + 1;
                    int value = 0;

                    // Value 1 means a same-piece neighbour at second coordinate minus 1, and 2
                    // means one at first coordinate plus 1. Having both gives 3.
                    if (mark == grid[row][col - 1]) {
                        value = 1;
                    }

                    if (mark == grid[row + 1][col]) {
                        value = 2;
                        if (mark == grid[row][col - 1]) {
                            value = 3;
                        }
                    }

                    table[index] = (byte) value;
                    index++;
                }

                mark++;
            }
        }

        return table;
    }

    public final byte cellAt(int index) {
        return lookupCell(type, orientation, index);
    }

    public final byte lookupCell(int shape, int turn, int index) {
        if (shape == 8) {
            shape = 1;
        }

        // Example: shape 2, orientation 1, cell 3 gives index 16 + 4 + 3 = 23.
        return linkTable[(shape - 1) * 4 * 4 + turn * 4 + index];
    }

    public final void move(int dx, int dy, int rotateBy) {
        paintCells(posX, posY);
        paintCells(ghostX, ghostY);
        posX += dx;
        posY += dy;
        prevOrientation = orientation;
        // Adding 4 keeps the result non-negative for a turn of -1. For example, orientation 0
        // turned by -1 gives 3.
        orientation = (orientation + 4 + rotateBy) % 4;
        rotated = rotateBy != 0;
        updateGhost();
        GameController.postEvent(9);
        GameController.postEvent(5);
    }

    private void updateGhost() {
        int drop;

        // drop ends as the largest number of rows, counted from 1 upward, that board.canPlace
        // still accepts.
        for (drop = 0; board.canPlace(0, drop + 1, 0); drop++) {
            ;
        }

        ghostX = posX;
        ghostY = posY + drop;
    }

    private void paintCells(int x, int y) {
        // Each orientation takes 8 bytes, as an x,y pair for each of the 4 cells.
        int k = 8 * orientation;
        byte[] cells = getCurrentShape();

        for (int cell = 0; cell < 4; cell++) {
            GameController.markCell(x + cells[k++], y + cells[k++]);
        }

        GameController.postEvent(5);
    }

    public static byte[] getShapeData(int shape) {
        if (shape == 8) {
            shape = 1;
        }
        return GameConstants.pieceShapes[shape][0];
    }

    public final byte[] getCurrentShape() {
        return getShapeData(type);
    }

    public final byte[] getPreviewShape() {
        if (type == 8) {
            return GameConstants.pieceShapes[1][1];
        } else {
            return GameConstants.pieceShapes[type][1];
        }
    }
}
