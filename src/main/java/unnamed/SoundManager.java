package unnamed;

public final class SoundManager {
    /**
     * Created eagerly when the class loads, and getInstance always returns this object. The public
     * constructor still allows other instances.
     */
    private static SoundManager instance = new SoundManager();

    private final PhraseSoundPlayer driver = PhraseSoundPlayer.getInstance();

    /**
     * Four slots indexed by track number. playTrack(0) also reads tracks 1 and 2.
     */
    private PhraseLoader[] tracks = new PhraseLoader[4];

    private int[] trackStates;

    private boolean initialized;

    public GameContext context;

    public SoundManager() {

        initState();
    }

    /**
     * The guard allocates trackStates only once. isTrackActive sets an entry to 1 while the
     * driver's track plays.
     */
    private synchronized void initState() {
        if (!initialized) {
            trackStates = new int[4];
        }
        initialized = true;
    }

    public static SoundManager getInstance() {
        return instance;
    }

    /**
     * The slot is updated only after the driver call returns normally. On an exception the old
     * entry stays and nothing is rethrown.
     */
    public final void setTrack(int track, PhraseLoader sound) {
        try {
            driver.setPhrase(track, sound);

            tracks[track] = sound;
        } catch (Exception e) {
        }
    }

    /**
     * track + slot must be below 4.
     */
    public final void setTrackSlot(int track, int slot, PhraseLoader sound) {
        tracks[track + slot] = sound;
    }

    /**
     * Returns false on every path, including after a successful start. Track 4 is rejected before
     * any driver call, and exceptions are swallowed.
     */
    public final boolean playTrack(int track, int loops) {
        int channelCount = 0;
        // Only track 0 plays with tracks 1 and 2, the driver slots it is synchronised with.
        if (track == 0) {
            channelCount = 2;
        }

        if (track == 4) {
            return false;
        }

        try {
            driver.stopTrack(track);

            driver.setPhrase(track, tracks[track]);

            if (channelCount == 1) {
                driver.stopTrack(track + 1);
                driver.setPhrase(1, tracks[track + 1]);

                driver.syncTrack(0, 1);

            } else if (channelCount == 2) {
                driver.stopTrack(track + 1);
                driver.stopTrack(track + 2);

                driver.setPhrase(1, tracks[track + 1]);
                driver.setPhrase(2, tracks[track + 2]);

                driver.syncTrack(0, 1);
                driver.syncTrack(0, 2);
            }

            driver.playTrack(track, loops);
        } catch (Exception e) {
        }

        return false;
    }

    public final void stopTrack(int track) {
        driver.stopTrack(track);
    }

    public final boolean isTrackActive(int track) {
        trackStates[track] = driver.isPlaying(track) ? 1 : 0;
        if (trackStates[track] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Clamps to 0..100, then applies the same volume to every driver track.
     */
    public final void setVolume(int volume) {
        if (volume < 0) {
            volume = 0;
        }

        if (volume > 100) {
            volume = 100;
        }

        for (int index = 0; index < driver.trackCount; index++) {
            driver.setVolume(index, volume);
        }
    }

    public static int getTrackCount() {
        return 4;
    }

    /**
     * context must be assigned before the first call. Keys reach the context only while it
     * accepts keys: key 0 resets the rhythm counter, and any other key logs the rhythm state.
     */
    public final void handleKey(int key) {
        if (context.isRhythmActive()) {
            if (key == 0) {
                context.resetRhythmCounter();
                return;
            }

            if (key != 0) {
                context.logRhythmState();
                return;
            }
        }
    }
}
