/*
 * Stand-in for the handset vendor's SMAF phrase API: a phrase is the bytes of a resource file.
 * No sound is played.
 */
package com.jblend.media.smaf.phrase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Phrase {
    final byte[] data;

    /** Loads the phrase from a resource path such as "/common/0.bin"; a missing file throws. */
    public Phrase(String path) throws IOException {
        InputStream in = Phrase.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no phrase " + path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
        } finally {
            in.close();
        }
    }
}
