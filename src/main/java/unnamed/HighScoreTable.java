/*
 * Keeps a fixed table of 180 ints, split into 4 modes of 5 ranks with 9 fields each, kept best
 * first within each mode. insertScore finds where a new score belongs, moves the lower ranks down
 * and writes the score in. readFrom and writeTo stream the whole table as 180 ints in the same
 * order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HighScoreTable implements TrackData {
    public int[] entries = new int[getCapacity()];

    public final void clear() {
        for (int index = 0; index < getCapacity(); index++) {
            entries[index] = 0;
        }
    }

    private static int getCapacity() {
        return 180;
    }

    public final int getValue(int mode, int rank, int field) {
        return entries[indexOf(mode, rank, field)];
    }

    private void setEntry(int[] values, int mode, int rank, int field, int count) {
        int base = indexOf(mode, rank, field);

        for (int k = 0; k < count; k++) {
            entries[base + k] = values[k];
        }
    }

    // Each mode holds 5 ranks of 9 fields
    private static int indexOf(int mode, int rank, int field) {
        // Example: mode 1, rank 2, field 4 gives 45 + 18 + 4 = 67. Rank 5 of a mode gives the
        // first index of the next mode.
        return mode * 5 * 9 + rank * 9 + field;
    }

    public final int insertScore(int mode, int[] score) {
        int rank;

        // Ranks are ordered by field 0, with ties broken by field 1. An equal score that does not
        // beat either field goes below the existing entry.
        for (rank = 0; rank < 5; rank++) {
            if (score[0] > getValue(mode, rank, 0)
                    || (score[0] == getValue(mode, rank, 0) && score[1] > getValue(mode, rank, 1))) {
                break;
            }
        }

        if (rank >= 5) {
            return -1;
        }

        int remaining;
        // Copies from the end backwards, so no rank is overwritten before it has moved. Example:
        // rank 2 leaves 3 ranks, so 18 ints are moved: ranks 2 and 3 become 3 and 4, and the old
        // rank 4 is dropped.
        if ((remaining = 5 - rank) > 1) {
            int dst = indexOf(mode, 5, 0) - 1;

            for (int k = 0; k < (remaining - 1) * 9; k++) {
                entries[dst] = entries[dst - 9];
                dst--;
            }
        }

        // score must hold at least 9 values.
        setEntry(score, mode, rank, 0, 9);
        return rank;
    }

    public final void readFrom(DataInputStream stream)
            throws IOException {
        for (int index = 0; index < getCapacity(); index++) {
            entries[index] = stream.readInt();
        }
    }

    public final void writeTo(DataOutputStream stream)
            throws IOException {
        for (int index = 0; index < getCapacity(); index++) {
            stream.writeInt(entries[index]);
        }
    }
}
