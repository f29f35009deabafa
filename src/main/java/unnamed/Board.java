/*
 * Holds the playfield and the falling piece, and applies moves, locks and line clears to them. The
 * grid is 26 rows by 14 columns, with row indices growing downward. Columns 2 to 11 and rows 0 to
 * 23 are playable, with -1 walls on both sides and two -1 floor rows below, so blocks that leave
 * the playable area hit nonzero cells. A locked block writes the piece type into cells, the piece
 * rotation into colors and a per-block id into blockIds. rowState follows each row through
 * locking, marking, removal, shifting and discarding.
 */
package unnamed;

public final class Board implements GameConstants, TrackData {
    public Piece piece = new Piece(this);
    /**
     * Template row with -1 in columns 0, 1, 12 and 13 and 0 in the ten playable columns; reset and
     * copyRow stamp it into cleared rows.
     */
    public byte[] emptyRow = new byte[14];
    public byte[][] cells = new byte[26][14];
    public byte[][] colors = new byte[26][14];
    public byte[][] blockIds = new byte[26][14];
    /**
     * Values are 0 for untouched, 1 for holding locked blocks, 2 for marked full by markFullRows,
     * and 3 for set by discardTopRow.
     */
    public int[] rowState = new int[26];
    public int[] gravityRows;
    public int[] softDropRows;
    public int clearedRows;
    public int lowestRow;

    public Board() {
        this.buildStepTables();
    }

    public final void reset() {
        this.piece.spawned = false;

        for (int i = 0; i < 14; ++i) {
            this.emptyRow[i] = (byte) (i >= 2 && i < 12 ? 0 : -1);
        }

        for (int i = 0; i < 26; ++i) {
            if (i < 24) {
                System.arraycopy(this.emptyRow, 0, this.cells[i], 0, 14);
                System.arraycopy(this.emptyRow, 0, this.colors[i], 0, 14);
            } else {
                for (int x = 0; x < 14; ++x) {
                    this.cells[i][x] = -1;
                    this.colors[i][x] = 0;
                }
            }

            for (int x = 0; x < 14; ++x) {
                this.blockIds[i][x] = 0;
            }

            this.rowState[i] = 0;
        }

        this.clearedRows = 0;
        this.lowestRow = -1;
    }

    private void buildStepTables() {
        this.gravityRows = new int[15];
        this.softDropRows = new int[15];

        for (int i = 0; i < 15; ++i) {
            // Example: a speed of 5 gives a gravity step of 10 and a soft-drop step of 200. Speeds
            // above 50 give a gravity step of 0, which is clamped to 1.
            int gravityStep = 50 / levelSpeeds[i];
            this.gravityRows[i] = Math.max(gravityStep, 1);
            int softDropStep = 1000 / levelSpeeds[i];
            this.softDropRows[i] = Math.max(softDropStep, 1);
        }

    }

    /**
     * Spawns the piece and returns false only when it fits neither at its spawn row nor one row
     * lower.
     */
    public final boolean trySpawn(int type, int rotation) {
        this.piece.spawn(type, rotation);
        boolean canDrop = false;
        if (this.canPlace(0, 1, 0)) {
            canDrop = true;
        }

        if (!canDrop && !this.canPlace(0, 0, 0)) {
            return false;
        } else {
            if (canDrop) {
                this.piece.posY = 4;
            }

            return true;
        }
    }

    public final boolean canPlace(int offsetX, int offsetY, int rotDelta) {
        int src = this.piece.posX + offsetX;
        int dst = this.piece.posY + offsetY;
        if (src >= 2 && src < 12) {
            // Only the piece origin is range checked; blocks that reach the side columns or rows
            // 24 and 25 hit nonzero cells and fail the cell test.
            if (dst >= 0 && dst < 24) {
                byte[] offsets = this.piece.getCurrentShape();
                // Each orientation holds four (column, row) offset pairs in 8 bytes. Adding 4
                // keeps a rotDelta of -1 non-negative, so orientation 0 with -1 reads entry 3 at
                // offset 24.
                int blockOffset = 8 * ((this.piece.orientation + 4 + rotDelta) % 4);
                this.lowestRow = dst;

                for (int i = 0; i < 4; ++i) {
                    int columnIdx = src + offsets[blockOffset++];
                    int rowIdx = dst + offsets[blockOffset++];
                    if (this.lowestRow < rowIdx) {
                        this.lowestRow = rowIdx;
                    }

                    // Negative indices are rejected before the array access, so a block above row
                    // 0 fails instead of throwing.
                    if (columnIdx < 0 || rowIdx < 0) {
                        return false;
                    }

                    if (this.cells[rowIdx][columnIdx] != 0) {
                        return false;
                    }
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns 0 unless the piece is type 1 or 8, has the rotated flag, has a filled upper diagonal
     * neighbour of its origin, and has both lower or both upper diagonals filled. Otherwise type 8
     * adds 4, and the result adds 2 when both upper diagonals are filled, or else 1 or 2 from the
     * checks below.
     */
    public final int checkLanding(int lastMove, int repeatCount) {
        int flags = 0;
        if (this.piece.type != 1 && this.piece.type != 8 || !this.piece.rotated) {
            return 0;
        } else if (this.cells[this.piece.posY + 1][this.piece.posX - 1] != 0 &&
                this.cells[this.piece.posY + 1][this.piece.posX + 1] != 0 ||
                this.cells[this.piece.posY - 1][this.piece.posX - 1] != 0 &&
                        this.cells[this.piece.posY - 1][this.piece.posX + 1] != 0) {
            if (this.cells[this.piece.posY - 1][this.piece.posX - 1] == 0 &&
                    this.cells[this.piece.posY - 1][this.piece.posX + 1] == 0) {
                return 0;
            } else {
                if (this.piece.type == 8) {
                    flags = 4;
                }

                if (this.cells[this.piece.posY - 1][this.piece.posX - 1] != 0 &&
                        this.cells[this.piece.posY - 1][this.piece.posX + 1] != 0) {
                    return flags | 2;
                } else {
                    boolean blocked = false;
                    // Reached with exactly one upper diagonal filled and both lower ones filled.
                    // Orientations 0, 1 and 3 test the cell below, left of or right of the origin;
                    // orientation 2 tests nothing.
                    switch (this.piece.orientation) {
                        case 0:
                            if (this.cells[this.piece.posY + 1][this.piece.posX] != 0) {
                                blocked = true;
                            }
                            break;
                        case 1:
                            if (this.cells[this.piece.posY][this.piece.posX - 1] != 0) {
                                blocked = true;
                            }
                            break;
                        case 3:
                            if (this.cells[this.piece.posY][this.piece.posX + 1] != 0) {
                                blocked = true;
                            }
                    }

                    if (blocked) {
                        return flags | 1;
                    } else if (lastMove == 0 && this.piece.prevOrientation == 0 && (this.piece.orientation == 3 || this.piece.orientation == 1) && repeatCount == 1) {
                        return flags | 1;
                    } else {
                        return flags | 2;
                    }
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns false without writing when nothing is spawned; otherwise it returns true only if all
     * four blocks end up in rows 0 to 3.
     */
    public final boolean lockPiece() {
        if (!this.piece.spawned) {
            return false;
        } else {
            byte[] offsets = Piece.getShapeData(this.piece.type);
            int blockOffset = 8 * this.piece.orientation;
            boolean allAbove = true;
            int type = this.piece.type;
            int rotation = this.piece.rotation;

            for (int i = 0; i < 4; ++i) {
                int col = this.piece.posX + offsets[blockOffset++];
                int row = this.piece.posY + offsets[blockOffset++];
                if (row >= 4) {
                    allAbove = false;
                }

                this.cells[row][col] = (byte) type;
                this.colors[row][col] = (byte) rotation;
                this.rowState[row] = 1;
                this.blockIds[row][col] = this.piece.cellAt(i);
            }

            this.piece.despawn();
            return allAbove;
        }
    }

    public final int markFullRows() {
        byte fullRows = 0;
        this.clearedRows = 0;

        for (int row = 0; row < 24; ++row) {
            if (this.rowState[row] != 0) {
                int col;
                // Stops at the first empty or wall cell among columns 2 to 11. col reaches 11 only
                // when all ten cells are positive, which includes cells set to 9 by discardTopRow.
                for (col = 1; col < 11 && this.cells[row][col + 1] > 0; ++col) {
                }

                if (col == 11) {
                    this.rowState[row] = 2;
                    ++fullRows;

                    for (col = 2; col < 12; ++col) {
                        // Counts only cells with a nonzero colors value, so cells with colors 0,
                        // such as those from discardTopRow, add nothing; two full rows with three
                        // such cells give 17.
                        if (this.colors[row][col] != 0) {
                            ++this.clearedRows;
                        }
                    }
                }
            }
        }

        return fullRows;
    }

    /**
     * Acts only on rows that markFullRows set to 2; removed rows stay in place with state 0, and
     * shiftRows closes them up.
     */
    public final void removeMarkedRows() {
        for (int row = 0; row < 24; ++row) {
            if (this.rowState[row] == 2) {
                int col;
                for (col = 2; col < 12; ++col) {
                    this.cells[row][col] = 0;
                    this.colors[row][col] = 0;
                }

                this.rowState[row] = 0;
                if (row < 23) {
                    for (col = 2; col < 12; ++col) {
                        // In the row below a removed row, bit 0 of a blockIds entry is cleared
                        // when the removed row's entry lacks it, and then the removed row's ids
                        // are zeroed. Row 23 keeps its ids.
                        if ((this.blockIds[row + 1][col] & 1) != 0 && (this.blockIds[row][col] & 1) == 0) {
                            byte mask = (byte) (this.blockIds[row + 1][col] & -2);
                            this.blockIds[row + 1][col] = mask;
                        }

                        this.blockIds[row][col] = 0;
                    }
                }
            }
        }

    }

    /**
     * Example: rows 20 and 21 are removed, rows 15 to 19, 22 and 23 are occupied, rows above 15
     * are empty, and startRow is 20. The run at 20 has length 2, so dropRows moves rows 15 to 19
     * down to 17 to 21 and empties 15 and 16. emptyRun becomes 23, and fillRows receives startRow
     * 20 and a count of 3.
     */
    public final void shiftRows(int startRow) {
        int row = startRow;
        int emptyRun = startRow;

        while (row < 24) {
            if (this.rowState[row] != 0) {
                ++row;
            } else {
                int shiftDistance = 1;

                while (row + shiftDistance < 24 && this.rowState[row + shiftDistance] == 0) {
                    ++shiftDistance;
                }

                this.dropRows(row, shiftDistance);
                row += shiftDistance;
                emptyRun = row + 1;
            }
        }

        // Capped because a run that ends at row 23 sets emptyRun to 25.
        if (emptyRun > 24) {
            emptyRun = 24;
        }

        if (emptyRun != startRow) {
            GameController.fillRows(2, startRow, 10, emptyRun - startRow);
            GameController.postEvent(5);
        }

    }

    private void dropRows(int startRow, int rowCount) {
        if (rowCount == 0) {
            return;
        }
        int topRow = this.firstOccupiedRow();
        // Copies from the lowest source upward so each row moves before a higher row overwrites
        // it. Rows above the first occupied row have state 0 and are not copied.
        for (int row = startRow; row > topRow; --row) {
            this.copyRow(row - 1, row + rowCount - 1);
        }

    }

    private void copyRow(int src, int dst) {

        System.arraycopy(this.cells[src], 0, this.cells[dst], 0, 14);
        System.arraycopy(this.colors[src], 0, this.colors[dst], 0, 14);
        System.arraycopy(this.blockIds[src], 0, this.blockIds[dst], 0, 14);
        this.rowState[dst] = this.rowState[src];
        System.arraycopy(this.emptyRow, 0, this.cells[src], 0, 14);
        System.arraycopy(this.emptyRow, 0, this.colors[src], 0, 14);
        // The vacated source row gets the empty template and the ids of the last blockIds row,
        // which reset zeroes.
        System.arraycopy(this.blockIds[this.blockIds.length - 1], 0, this.blockIds[src], 0, 14);
        this.rowState[src] = 0;
    }

    public final int firstOccupiedRow() {
        int row;
        for (row = 0; row < 24 && this.rowState[row] == 0; ++row) {
        }

        return row;
    }

    /**
     * getPreviewShape supplies five (column, row) pairs per orientation in 10 bytes. Each kick
     * offset is the current orientation's pair minus the target's, tried in order until canPlace
     * accepts one; orientation 0 with delta 1 pairs bytes 0 to 9 with bytes 10 to 19.
     */
    public final boolean tryRotate(int delta) {
        byte[] offsets = this.piece.getPreviewShape();
        int rotated = (this.piece.orientation + 4 + delta) % 4;
        int srcIdx = 10 * this.piece.orientation;
        int dstIdx = 10 * rotated;

        for (int kick = 0; kick < 5; ++kick) {
            int col = offsets[srcIdx++] - offsets[dstIdx++];
            int row = offsets[srcIdx++] - offsets[dstIdx++];
            if (this.canPlace(col, row, delta)) {
                this.piece.move(col, row, delta);
                return true;
            }
        }

        return false;
    }

    public final boolean tryShift(int dx, int dy) {
        if (!this.canPlace(dx, dy, 0)) {
            return false;
        } else {
            this.piece.move(dx, dy, 0);
            return true;
        }
    }

    public final int hardDrop() {
        int distance = this.piece.ghostY - this.piece.posY;
        this.piece.move(0, distance, 0);
        return distance;
    }

    public final int moveDown(boolean softDrop, int level) {
        int remaining = this.piece.ghostY - this.piece.posY;
        if (remaining == 0) {
            return 0;
        } else {
            // Uses softDropRows or gravityRows as the step, capped at the rows remaining. Only the
            // softDropRows path reports the distance moved.
            int[] speedTable = softDrop ? this.softDropRows : this.gravityRows;
            int step = speedTable[level];
            int next = Math.min(step, remaining);
            this.piece.move(0, next, 0);
            // Example: a gravity step of 10 with 3 rows left moves 3 and returns 0, while a
            // soft-drop step of 200 with 3 rows left returns 3.
            return softDrop ? next : 0;
        }
    }

    /**
     * Scans upward from row 23 to row 4, skipping rows already in state 3. The first other row has
     * its positive cells set to 9 with colors 0 and all ids cleared, and gets state 3. Returns
     * that row, or 3 when rows 4 to 23 are all in state 3.
     */
    public final int discardTopRow() {
        int row = 23;

        while (row >= 4) {
            if (this.rowState[row] == 3) {
                --row;
            } else {
                for (int col = 2; col < 12; ++col) {
                    if (this.cells[row][col] > 0) {
                        this.cells[row][col] = 9;
                        this.colors[row][col] = 0;
                    }

                    this.blockIds[row][col] = 0;
                }

                this.rowState[row] = 3;
                return row;
            }
        }

        return row;
    }
}
