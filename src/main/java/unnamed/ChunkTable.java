package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads and manages a table of data chunks from a DataInputStream.
 * Each chunk is a TypedTable, with associated int values read after chunks.
 */
public final class ChunkTable {

    private int count;
    private TypedTable[] chunks;

    public int valueCount;
    private int[] values;

    public ChunkTable() {
        reset();
    }

    private void reset() {
        // A count of -1 marks a table that has not been loaded yet.
        count = -1;
        valueCount = -1;
        chunks = null;
        values = null;
    }

    /** Releases all chunks and values, calls gc. */
    public final void release() {
        values = null;
        if (chunks != null) {
            // Each chunk releases its own data before its slot is cleared.
            for (int i = count - 1; i >= 0; i--) {
                // A load that failed partway leaves the later slots null.
                if (chunks[i] != null) {
                    chunks[i].release();
                }
                chunks[i] = null;
            }
            chunks = null;
        }
        System.gc();
    }

    /** Loads chunk count, chunks of the given size, then value count and values. */
    public final void load(DataInputStream stream, int chunkSize) throws IOException {
        // A negative count from the stream throws NegativeArraySizeException before any chunk is
        // read.
        count = stream.readInt();
        chunks = new TypedTable[count];

        for (int i = 0; i < count; i++) {
            chunks[i] = new TypedTable(chunkSize);
            chunks[i].load(stream);
        }

        valueCount = stream.readInt();
        values = new int[valueCount];

        for (int i = 0; i < valueCount; i++) {
            // Each value is one signed byte widened to int, so it ranges from -128 to 127.
            values[i] = stream.readByte();
        }
    }

    /** Returns chunk at given index. */
    public final TypedTable getChunk(int index) {
        return chunks[index];
    }

    /** Returns value at given index. */
    public final int getValue(int index) {
        return values[index];
    }
}
