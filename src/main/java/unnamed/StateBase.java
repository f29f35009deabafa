package unnamed;

/**
 * Base state shared by state containers such as SaveState.
 * Contains core game fields: timer, phase, lives, mode, stage, count, flags.
 */
public class StateBase {

    public int timer;
    public int phase;
    public int lives;
    public int mode;
    public int stage;
    public int count;
    public int flags;

    /** Copies base fields from another StateBase. */
    public final void copyBaseFrom(StateBase other) {
        // All seven fields are copied. A field added to this class must be added here and to
        // SaveState's clear, readState and writeState.
        timer = other.timer;
        phase = other.phase;
        lives = other.lives;
        mode = other.mode;
        stage = other.stage;
        count = other.count;
        flags = other.flags;
    }
}
