package unnamed;

/**
 * Base state shared by state containers such as SaveState.
 * Contains core game fields: level, stageIndex, songIndex, fourLineClears, points, bonuses, lines.
 */
public class StateBase {

    public int level;
    public int stageIndex;
    public int songIndex;
    public int fourLineClears;
    public int points;
    public int bonuses;
    public int lines;

    /** Copies base fields from another StateBase. */
    public final void copyBaseFrom(StateBase other) {
        // All seven fields are copied. A field added to this class must be added here and to
        // SaveState's clear, readState and writeState.
        level = other.level;
        stageIndex = other.stageIndex;
        songIndex = other.songIndex;
        fourLineClears = other.fourLineClears;
        points = other.points;
        bonuses = other.bonuses;
        lines = other.lines;
    }
}
