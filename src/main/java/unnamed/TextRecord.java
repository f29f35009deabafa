package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One entry of a record list: a single title string.
 */
public final class TextRecord {
    public String title;

    public final void read(DataInputStream stream) throws IOException {
        this.title = stream.readUTF();
    }
}
