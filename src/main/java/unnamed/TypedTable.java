/*
 * Holds count records in three int columns, filled by load from a stream in which each record is a
 * signed byte type, an int value and a signed byte flag. get picks the column by which (0, 1 or 2)
 * and returns 0 for any other value. release drops the arrays, so later load or column reads hit a
 * null array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TypedTable {

    private int count;
    private int[] types;
    private int[] values;
    private int[] flags;

    public TypedTable(int size) {
        count = size;
        allocate();
    }

    private void allocate() {
        types = new int[count];
        values = new int[count];
        flags = new int[count];
    }

    public final void release() {
        flags = null;
        values = null;
        types = null;
    }

    public final void load(DataInputStream dis) throws IOException {
        for (int i = 0; i < count; i++) {
            types[i] = dis.readByte();
            values[i] = dis.readInt();
            flags[i] = dis.readByte();
        }
    }

    public final int get(int which, int index) {
        int result = 0;

        int[] array;
        switch (which) {
            case 0:
                array = types;
                break;
            case 1:
                array = values;
                break;
            case 2:
                array = flags;
                break;
            default:
                return result;
        }

        result = array[index];
        return result;
    }

}
