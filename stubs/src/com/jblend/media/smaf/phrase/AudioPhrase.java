/*
 * Stand-in for the handset vendor's SMAF audio phrase (a sound effect); see Phrase.
 */
package com.jblend.media.smaf.phrase;

import java.io.IOException;

public class AudioPhrase extends Phrase {
    public AudioPhrase(String path) throws IOException {
        super(path);
    }
}
