/*
 * Plays SMAF audio phrases on the audio track of the JBlend PhrasePlayer, which is set to volume
 * 100 at construction. enqueue loads a loader's phrase directly into the track when the track is
 * not playing, and only stores the loader in queue while it plays. playTrack starts whatever
 * phrase the track holds.
 */
package unnamed;

import com.jblend.media.smaf.phrase.AudioPhraseTrack;
import com.jblend.media.smaf.phrase.PhrasePlayer;
import com.jblend.media.smaf.phrase.PhraseTrack;

public final class SoundPlayer {
    private PhrasePlayer player;
    private AudioPhraseTrack track;
    public AudioPhraseLoader[] queue = new AudioPhraseLoader[10];
    private int queueSize;

    public SoundPlayer() {
        this.initPlayer();
    }

    private void initPlayer() {
        this.player = PhrasePlayer.getPlayer();
        this.track = this.player.getAudioTrack();
        this.track.setVolume(100);
    }

    public final void setVolume(int i) {
        this.track.setVolume(i);
    }

    public final void stopPlayback() {
        if (this.track == null) {
            return;
        }

        // stop is attempted only while playing, and any exception from it is ignored.
        if (this.track.getState() == PhraseTrack.PLAYING) {
            try {
                this.track.stop();
            } catch (Exception ignored) {
            }
        }

    }

    public final void enqueue(int i, AudioPhraseLoader loader) {
        // While the track is playing the loader is queued, not loaded. The queue has 10 slots.
        if (this.track.getState() == PhraseTrack.PLAYING) {
            this.queue[this.queueSize++] = loader;
        } else {
            // Exceptions from removePhrase or setPhrase are ignored.
            this.stopPlayback();
            try {
                this.track.removePhrase();
                this.track.setPhrase(loader.phrase);
            } catch (Exception ignored) {
            }
        }

    }

    public final void playTrack(int i) {
        try {
            // Exceptions from play are ignored.
            this.track.play(i);
        } catch (Exception ignored) {
        }

    }
}
