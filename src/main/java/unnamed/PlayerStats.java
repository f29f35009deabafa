package unnamed;

public final class PlayerStats extends StateBase implements GameConstants, TrackData {

    public int level;

    public int delay;
    public int fallSpeed;
    public int fallPoints;

    public int locked;

    public int moves;
    public int softDrop;

    public PlayerStats() {}

    public final void reset(int lockedValue, int timerValue, int phaseValue, int livesValue) {
        locked = lockedValue;
        timer = timerValue;
        phase = phaseValue;
        lives = livesValue;

        delay = 0;
        fallSpeed = 0;
        fallPoints = 0;
        stage = 0;
        level = 0;
        flags = 0;
        mode = 0;
        moves = 0;
        count = 0;
        softDrop = 0;

        // timer must be a valid levelDelays index here.
        if (locked == 0) {
            delay = levelDelays[timer];
        }
    }

    public final void setLevelFromScore(int score) {
        // For example, a score of 2500 gives level 2. Event 25 is posted only on a change.
        int newLevel = score / 1000;

        if (level != newLevel) {
            level = newLevel;
            GameController.postEvent(25);
        }
    }

    /**
     * Returns a bit mask: 3 for lines cleared, 2 for points added, 0 and 1 while gravity runs, 4
     * for each timer step, 5 at the cap. With t set, only line results are applied.
     */
    public final int onMove(int moveType, int lineCount, boolean t) {
        int rv = 0;
        if (moveType == 0 && lineCount == 0) {
            return 0;
        }
        // moveType 3 counts as two moves.
        if ((moveType & 1) != 0) {
            moves++;
        }
        if ((moveType & 2) != 0) {
            moves++;
        }

        if (lineCount != 0) {
            if (lineCount == 4) {
                mode++;
            }
            flags += lineCount;
            rv |= BitField.bitAt(3);
        }
        if (t) {
            return rv;
        }

        if (fallPoints != 0) {
            // Adding saturates at 99999999.
            stage = Math.min(stage + fallPoints, 99999999);
            rv |= BitField.bitAt(2);
        }

        if (locked != 0) {
            return rv;
        }

        if (fallSpeed != 0) {
            rv |= BitField.bitAt(0) | BitField.bitAt(1);
            // Each reload from levelDelays discards the overshoot. Example: delay 10 minus speed
            // 25 advances timer once, then delay becomes the next table entry. timer stops at 14
            // with delay 0.
            delay -= fallSpeed;
            while (delay <= 0)  {
                timer++;
                if (timer >= 15) {
                    rv |= BitField.bitAt(5);
                }
                if (timer >= 15) {
                    delay = 0;
                    timer = 14;
                    return rv;
                }
                delay = levelDelays[timer];
                rv |= BitField.bitAt(4);
            }
            return rv;
        }

        return rv;
    }

    public final void addScore(int score) {
        int newScore = Math.min(stage + score, 99999999);
        // No event is posted when the total is unchanged, including at the cap.
        if (newScore == stage) return;
        stage = newScore;
        GameController.postEvent(26);
    }

    public final void addLines(int lines) {
        int newLines = Math.min(count + lines, 99999999);
        if (newLines == count) return;
        count = newLines;
        GameController.postEvent(22);
    }

    /**
     * Saturating sums; no events are posted.
     */
    public final void merge(PlayerStats p) {
        count = Math.min(count + p.count, 99999999);
        mode = Math.min(mode + p.mode, 99999999);
        flags = Math.min(flags + p.flags, 99999999);
        stage = Math.min(stage + p.stage, 99999999);
        moves = Math.min(moves + p.moves, 99999999);
    }

    public final void setSoftDrop(boolean isSoft) {
        softDrop = isSoft ? 1 : 0;
    }

    public final void setDrop(int moveType, int pointType, boolean isActive, int v) {
        int speed = 0;
        int pts = 0;

        if (moveType == 0) {
            // Returns early, leaving the previous fallSpeed and fallPoints in place.
            if (pointType == 0) return;
            speed += baseSpeeds[pointType];
            pts += basePoints[pointType] * (timer + 1);
        }

        int softDropFlag = 0;
        // With pointType 2, bit 1 is swapped for bit 2.
        if ( (moveType & 1) != 0 && pointType == 2) {
            moveType ^= 1;
            moveType |= 2;
        }

        if ((moveType & 4) != 0) {
            softDropFlag = 1;
        }

        if ((moveType & 1) != 0) {
            speed += speedsForFlag1[pointType];
            pts += pointsForFlag1[pointType] * (timer + 1);
        }
        if ((moveType & 2) != 0) {
            speed += speedsForFlag2[pointType];
            pts += pointsForFlag2[pointType] * (timer + 1);
        }

        // Integer scaling in this order. Example: points 10 at timer 2 give 30, then 45 active, 90
        // with bit 4, 180 when v is 11. Speed is never doubled for v.
        if (isActive) {
            speed = 3 * speed / 2;
            pts = 3 * pts / 2;
        }

        if (softDropFlag != 0) {
            speed = 2 * speed;
            pts = 2 * pts;
        }

        if (v == 11) {
            pts *= 2;
        }

        fallSpeed = speed;
        fallPoints = pts;
    }

}
