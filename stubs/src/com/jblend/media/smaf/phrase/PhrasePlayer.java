/*
 * Stand-in for the handset vendor's phrase player: a fixed set of phrase tracks and one audio
 * track. No sound is played.
 */
package com.jblend.media.smaf.phrase;

public class PhrasePlayer {
    private static final PhrasePlayer player = new PhrasePlayer();
    private final PhraseTrack[] tracks = {new PhraseTrack(), new PhraseTrack(), new PhraseTrack(), new PhraseTrack()};
    private final AudioPhraseTrack audioTrack = new AudioPhraseTrack();

    public static PhrasePlayer getPlayer() {
        return player;
    }

    public int getTrackCount() {
        return tracks.length;
    }

    public PhraseTrack getTrack(int i) {
        return tracks[i];
    }

    public AudioPhraseTrack getAudioTrack() {
        return audioTrack;
    }
}
