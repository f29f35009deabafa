package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Extended state container with inline save/restore buffers.
 * Contains 3200 int slots and 800 byte slots for serialization.
 */
public final class SaveState extends StateBase implements TrackData {

    /**
     * Each slot is written to the stream as its low 8 bits and read back sign-extended, so only
     * values from -128 to 127 survive a save and load.
     */
    private int[] values;   // 3200 entries = 12800 bytes
    private byte[] bytes;   // 800 entries = 800 bytes

    private int intCursor;
    private int byteCursor;

    public SaveState() {
        values = new int[3200];
        bytes = new byte[800];
        clear();
    }

    /**
     * Clears all state including base state and all buffers.
     */
    public final void clear() {
        // Every base field is zeroed, so a cleared state matches a fresh one and writes the same
        // bytes.
        stageIndex = 0;
        songIndex = 0;
        level = 0;
        fourLineClears = 0;
        points = 0;
        bonuses = 0;
        lines = 0;

        for (int i = 0; i < 3200; i++) {
            values[i] = 0;
        }
        for (int i = 0; i < 800; i++) {
            bytes[i] = 0;
        }

        // The cursors reset too, so the next push or pop starts at slot 0.
        resetCursors();
    }

    /**
     * Reads all state from stream.
     */
    public final void readState(DataInputStream stream) throws IOException {
        // Field order must match writeState exactly. The layout is 7 ints (28 bytes) followed by
        // 3200 + 800 bytes, 4028 bytes in all.
        stageIndex = stream.readInt();
        songIndex = stream.readInt();
        level = stream.readInt();
        fourLineClears = stream.readInt();
        points = stream.readInt();
        bonuses = stream.readInt();
        lines = stream.readInt();

        // One byte per int slot, sign-extended: a stored 200 reads back as -56.
        for (int i = 0; i < 3200; i++) {
            values[i] = stream.readByte();
        }
        for (int i = 0; i < 800; i++) {
            bytes[i] = stream.readByte();
        }
    }

    /**
     * Writes all state to stream.
     */
    public final void writeState(DataOutputStream stream) throws IOException {
        stream.writeInt(stageIndex);
        stream.writeInt(songIndex);
        stream.writeInt(level);
        stream.writeInt(fourLineClears);
        stream.writeInt(points);
        stream.writeInt(bonuses);
        stream.writeInt(lines);

        for (int i = 0; i < 3200; i++) {
            // writeByte keeps only the low 8 bits, so 300 is written as 44.
            stream.writeByte(values[i]);
        }
        for (int i = 0; i < 800; i++) {
            stream.writeByte(bytes[i]);
        }
    }

    /**
     * Copies all state from another SaveState.
     */
    public final void copyFrom(SaveState other) {
        // Cursors are not part of the copy.
        copyBaseFrom(other);

        for (int i = 0; i < 3200; i++) {
            values[i] = other.values[i];
        }
        for (int i = 0; i < 800; i++) {
            bytes[i] = other.bytes[i];
        }
    }

    /** Reset buffer cursors to beginning. */
    public final void resetCursors() {
        intCursor = 0;
        byteCursor = 0;
    }

    /** Write int at current position and advance. */
    public final void pushInt(int value) {
        // There is no bound check. A push past slot 3199 throws ArrayIndexOutOfBoundsException
        // after the cursor has run off the end.
        values[intCursor] = value;
        intCursor++;
    }

    /** Read int at current position and advance. */
    public final int popInt() {
        int value = values[intCursor];
        intCursor++;
        return value;
    }

    /** Write byte at current position and advance. */
    public final void pushByte(byte value) {
        bytes[byteCursor] = value;
        byteCursor++;
    }

    /** Read byte at current position and advance. */
    public final byte popByte() {
        // Pops share the cursor rules of pushes. Reading past slot 799 throws, and pops only
        // mirror pushes if resetCursors runs between them.
        byte value = bytes[byteCursor];
        byteCursor++;
        return value;
    }

}
