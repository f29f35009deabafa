package unnamed;

public final class PlayerStats extends StateBase implements GameConstants, TrackData {

    public int seconds;

    public int delay;
    public int fallSpeed;
    public int fallPoints;

    public int mode;

    public int moves;
    public int softDrop;

    public PlayerStats() {}

    public final void reset(int modeValue, int levelValue, int stageIndexValue, int songIndexValue) {
        mode = modeValue;
        level = levelValue;
        stageIndex = stageIndexValue;
        songIndex = songIndexValue;

        delay = 0;
        fallSpeed = 0;
        fallPoints = 0;
        points = 0;
        seconds = 0;
        lines = 0;
        fourLineClears = 0;
        moves = 0;
        bonuses = 0;
        softDrop = 0;

        // level must be a valid levelDelays index here.
        if (mode == 0) {
            delay = levelDelays[level];
        }
    }

    public final void setSecondsFromMillis(int millis) {
        // For example, 2500 ms gives 2 seconds. Event 25 is posted only on a change.
        int newSeconds = millis / 1000;

        if (seconds != newSeconds) {
            seconds = newSeconds;
            GameController.postEvent(25);
        }
    }

    /**
     * Returns a bit mask: 3 for lines cleared, 2 for points added, 0 and 1 while gravity runs, 4
     * for each level step, 5 at the cap. With t set, only line results are applied.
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
                fourLineClears++;
            }
            lines += lineCount;
            rv |= BitField.bitAt(3);
        }
        if (t) {
            return rv;
        }

        if (fallPoints != 0) {
            // Adding saturates at 99999999.
            points = Math.min(points + fallPoints, 99999999);
            rv |= BitField.bitAt(2);
        }

        if (mode != 0) {
            return rv;
        }

        if (fallSpeed != 0) {
            rv |= BitField.bitAt(0) | BitField.bitAt(1);
            // Each reload from levelDelays discards the overshoot. Example: delay 10 minus speed
            // 25 advances level once, then delay becomes the next table entry. level stops at 14
            // with delay 0.
            delay -= fallSpeed;
            while (delay <= 0)  {
                level++;
                if (level >= 15) {
                    rv |= BitField.bitAt(5);
                }
                if (level >= 15) {
                    delay = 0;
                    level = 14;
                    return rv;
                }
                delay = levelDelays[level];
                rv |= BitField.bitAt(4);
            }
            return rv;
        }

        return rv;
    }

    public final void addScore(int score) {
        int newScore = Math.min(points + score, 99999999);
        // No event is posted when the total is unchanged, including at the cap.
        if (newScore == points) return;
        points = newScore;
        GameController.postEvent(26);
    }

    public final void addBonuses(int amount) {
        int newBonuses = Math.min(bonuses + amount, 99999999);
        if (newBonuses == bonuses) return;
        bonuses = newBonuses;
        GameController.postEvent(22);
    }

    /**
     * Saturating sums; no events are posted.
     */
    public final void merge(PlayerStats p) {
        bonuses = Math.min(bonuses + p.bonuses, 99999999);
        fourLineClears = Math.min(fourLineClears + p.fourLineClears, 99999999);
        lines = Math.min(lines + p.lines, 99999999);
        points = Math.min(points + p.points, 99999999);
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
            pts += basePoints[pointType] * (level + 1);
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
            pts += pointsForFlag1[pointType] * (level + 1);
        }
        if ((moveType & 2) != 0) {
            speed += speedsForFlag2[pointType];
            pts += pointsForFlag2[pointType] * (level + 1);
        }

        // Integer scaling in this order. Example: points 10 at level 2 give 30, then 45 active, 90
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
