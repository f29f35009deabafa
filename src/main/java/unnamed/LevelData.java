/*
 * Reads a level record: a name, several skipped strings and bytes, then a count followed by that
 * many TextRecords read one after another. getItem gives access to the records.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LevelData extends Record {
    public int itemCount;
    private TextRecord[] items;

    public LevelData() {
        reset();
    }

    private void reset() {
        super.name = "";
        // Until readFrom runs, items is null, so getItem fails.
        itemCount = -1;
        items = null;
    }

    public final void readFrom(DataInputStream stream)
            throws IOException {
        super.name = stream.readUTF();
        stream.readUTF();
        stream.readUTF();
        stream.readUTF();
        stream.readUTF();
        // The count is read as a signed byte, so it can be at most 127.
        itemCount = stream.readByte();
        stream.readByte();
        stream.readByte();
        stream.readUTF();
        items = new TextRecord[itemCount];
        for (int index = 0; index < itemCount; index++) {
            items[index] = new TextRecord();
            items[index].read(stream);
        }

    }

    public final TextRecord getItem(int index) {
        return items[index];
    }
}
