/*
 * Stand-in for a track of the handset vendor's phrase player. It keeps the phrase and the
 * state; no sound is played, so a phrase played a fixed number of times ends at once and only a
 * looping play (count 0) stays playing until it is stopped.
 */
package com.jblend.media.smaf.phrase;

public class PhraseTrack {
    public static final int READY = 1;
    public static final int PLAYING = 3;

    Phrase phrase;
    private int state;
    private PhraseTrack master;

    public void setPhrase(Phrase p) {
        phrase = p;
        state = p == null ? 0 : READY;
    }

    public void removePhrase() {
        phrase = null;
        state = 0;
    }

    public void play(int loops) {
        if (phrase == null) {
            throw new IllegalStateException("no phrase");
        }
        state = loops == 0 ? PLAYING : READY;
    }

    public void stop() {
        if (state == PLAYING) {
            state = READY;
        }
    }

    /** A track subject to a master plays and stops with it. */
    public void setSubjectTo(PhraseTrack track) {
        master = track;
    }

    public int getState() {
        return master != null && phrase != null ? master.getState() : state;
    }

    /** No sound is played, so the volume has nothing to act on. */
    public void setVolume(int v) {
    }
}
