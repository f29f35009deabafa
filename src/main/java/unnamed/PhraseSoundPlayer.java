package unnamed;

import com.jblend.media.smaf.phrase.PhrasePlayer;
import com.jblend.media.smaf.phrase.PhraseTrack;

/**
 * Drives the phrase tracks of the shared phrase player by track number.
 */
public final class PhraseSoundPlayer {
    private static PhraseSoundPlayer instance;

    public int trackCount;

    private PhraseTrack[] tracks;

    private PhraseSoundPlayer() {
        PhrasePlayer player = PhrasePlayer.getPlayer();
        this.trackCount = player.getTrackCount();
        this.tracks = new PhraseTrack[this.trackCount];
        for (int i = 0; i < this.trackCount; ++i) {
            this.tracks[i] = player.getTrack(i);
        }
    }

    public static synchronized PhraseSoundPlayer getInstance() {
        if (instance == null) {
            instance = new PhraseSoundPlayer();
        }
        return instance;
    }

    /**
     * Replaces the track's phrase with the loader's. A null loader only removes it. Failures
     * propagate.
     */
    public final void setPhrase(int track, PhraseLoader loader) {
        this.tracks[track].removePhrase();
        if (loader != null) {
            this.tracks[track].setPhrase(loader.phrase);
        }
    }

    /**
     * Any failure is ignored.
     */
    public final void stopTrack(int track) {
        try {
            this.tracks[track].stop();
        } catch (Exception ignored) {
        }
    }

    /**
     * The slave track then plays and stops with the master.
     */
    public final void syncTrack(int master, int slave) {
        this.tracks[slave].setSubjectTo(this.tracks[master]);
    }

    /**
     * loops 0 repeats until stopped.
     */
    public final void playTrack(int track, int loops) {
        this.tracks[track].play(loops);
    }

    public final boolean isPlaying(int track) {
        return this.tracks[track].getState() == PhraseTrack.PLAYING;
    }

    /**
     * vol is 0..100.
     */
    public final void setVolume(int track, int vol) {
        this.tracks[track].setVolume(vol);
    }
}
