/*
 * Stand-in for the handset vendor's audio phrase track; see PhraseTrack.
 */
package com.jblend.media.smaf.phrase;

public class AudioPhraseTrack extends PhraseTrack {
    public void setPhrase(AudioPhrase p) {
        super.setPhrase(p);
    }
}
