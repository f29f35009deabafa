/*
 * Keeps five setting values in volumes and routes sound requests to the SoundManager instance, a
 * SoundPlayer for music and a SlotScheduler for queued effects. Slot 1 is the volume level, turned
 * into a percent as 100 * level / 5 wherever it is applied, and slot 3 gates vibration. update
 * must be called regularly: it counts down the vibration timer and lets the scheduler process its
 * queue. saveVolume and syncVolume write slot 1 into GameContext flag 3.
 */
package unnamed;

import game.AppTetris;

import gmode.framework.GmApplication;

public final class SoundController implements TrackData {

    private GameContext settings;
    public AppTetris game;
    private final SoundManager sound = SoundManager.getInstance();

    private final SoundPlayer music = new SoundPlayer();

    public int[] volumes;

    private int vibrateTimer;
    private SlotScheduler effects;

    public final void stopSound(int trackId) {
        sound.stopTrack(trackId);
    }

    public final void playSoundAt(int track, PhraseLoader loader) {
        sound.stopTrack(track);
        sound.setTrack(track, loader);
    }

    public final void playMusic(int i, AudioPhraseLoader loader) {
        music.stopPlayback();
        music.enqueue(i, loader);
    }

    public final void playTrackSound(int trackId, int i, int mode) {
        try {
            if (mode == 0) {
                sound.playTrack(trackId, i);
                return;
            }
            // Levels 0..5 map to a percentage, so level 4 gives 80. Exceptions are swallowed.
            int v = 100 * volumes[1] / 5;
            music.setVolume(v);
            music.playTrack(i);
        } catch (Exception e) {
        }
    }

    public SoundController(GameContext s, AppTetris app) {
        settings = s;
        game = app;
        volumes = new int[5];
        vibrateTimer = 0;
        effects = new SlotScheduler(s, sound);
        sound.context = s;
    }

    public final void applyVolume() {
        // Apply volume to all tracks
        setMusicLevel(volumes[1]);
    }

    /**
     * Defaults: slot 0 becomes 1 and the volume level 4, which is 80 percent once applied. Slots 2
     * to 4 are cleared, so vibrate does nothing until slot 3 is set.
     */
    public final void resetSettings() {
        volumes[0] = 1;
        volumes[1] = 4;
        volumes[3] = 0;
        volumes[4] = 0;
        volumes[2] = 0;
    }

    public final int getSetting(int i) {
        return volumes[i];
    }

    public final void restoreSetting(int i, int t) {
        volumes[i] = t;
    }

    public final boolean setSetting(int i, int t) {
        // Returns false with no side effect when the value is unchanged. A change to slot 3
        // requests a 200 ms buzz, which vibrate starts only if the new value is non-zero. A change
        // to slot 1 reapplies the level, calling stopEffect(-1) first when it drops to 0.
        if (volumes[i] == t) return false;

        volumes[i] = t;
        switch (i) {
            case 3:
                vibrate(200);
                break;
            case 1:
                if (t == 0) stopEffect(-1);
                setMusicLevel(t);
                break;
        }

        return true;
    }

    public final boolean isSettingOn(int i) {
        if (volumes[i] == 0) return false;
        return true;
    }

    public final void vibrate(int newTimer) {
        if (volumes[3] == 0) return;
        vibrateTimer = newTimer;
        // A timer of zero or less turns vibration off at once.
        GmApplication.setVibration(vibrateTimer > 0);
    }

    public final boolean isTrackPlaying(int i) {
        return sound.isTrackActive(i);
    }

    public final void setTrackVolume(int track, int v) {
        sound.setVolume(v);
    }

    public final void update() {
        // Each call subtracts 50, so a timer of 200 stops the vibration on the fourth call.
        if (vibrateTimer > 0) {
            vibrateTimer -= 50;
            if (vibrateTimer <= 0) {
                vibrateTimer = 0;
                GmApplication.setVibration(false);
            }
        }

        effects.processAll();
    }

    public final void saveVolume() {
        settings.setFlag(3, volumes[1]);
    }

    public final void reapplyVolume() {
        setMusicLevel(volumes[1]);
    }

    /**
     * Writes only when the saved flag differs from the current level.
     */
    public final void syncVolume() {
        int savedVol = settings.getFlag(3);
        int currentVol = volumes[1];
        if (savedVol != currentVol) {
            settings.setFlag(3, currentVol);
        }
    }

    public final void setSoundLevel(int i) {
        sound.handleKey(i);
    }

    private void setMusicLevel(int level) {
        int vol = 100 * level / 5;
        for (int i = 0; i < SoundManager.getTrackCount(); i++) {
            sound.setVolume(vol);
        }
    }

    public final void playEffect(int arg, int playCount, int duration) {
        // Bits 16 to 19 of arg give a category. At volume 0, only category 0 effects are still
        // queued.
        int category = (arg >> 16) & 15;
        int volume = getSetting(1);
        if (category != 0 && volume == 0) {
            return;
        }

        effects.enqueue(arg, playCount, duration);
    }

    public final void stopEffect(int arg) {
        effects.cancel(arg);
    }

}
