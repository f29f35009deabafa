package unnamed;

/**
 * Piece shapes, level tables, scoring tables and the colour and timing tables of the renderer.
 * Interface fields are implicitly public static final; only the array references are final.
 */
public interface GameConstants {

    /**
     * Indexed by piece type. Entry 0 (no piece) is zero-filled, and type 8 reads entry 1.
     * Types: 1 T, 2 S, 3 Z, 4 J, 5 L, 6 I, 7 O.
     * <p>
     * [type][0] holds the cells: 4 orientations of 8 bytes, four (dx, dy) pairs each, with y
     * pointing down. Orientation 0 is the spawn state and each step turns clockwise. Every
     * orientation is a true rotation about cell (0, 0), which is the T's centre. dx lies in -2..2
     * and dy in -2..2. In orientation 0 the 3-wide pieces span dx -1..1 and dy -1..0, the I spans
     * dx -1..2 at dy 0 and the O spans dx 0..1 and dy -1..0.
     * <p>
     * [type][1] holds the rotation offsets: 4 orientations of 10 bytes, five (x, y) pairs each.
     * A turn tries the source offset minus the target offset for each pair in order.
     */
    byte[][][] pieceShapes = {
            {
                    new byte[32],
                    new byte[40]
            },
            // 1: T
            {
                    {
                            -1, 0, 0, 0, 1, 0, 0, -1,
                            0, -1, 0, 0, 0, 1, 1, 0,
                            1, 0, 0, 0, -1, 0, 0, 1,
                            0, 1, 0, 0, 0, -1, -1, 0,
                    },
                    {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 1, 0, 1, 1, 0, -2, 1, -2,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, -1, 0, -1, 1, 0, -2, -1, -2,
                    }
            },
            // 2: S
            {
                    {
                            -1, 0, 0, 0, 0, -1, 1, -1,
                            0, -1, 0, 0, 1, 0, 1, 1,
                            1, 0, 0, 0, 0, 1, -1, 1,
                            0, 1, 0, 0, -1, 0, -1, -1,
                    },
                    {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 1, 0, 1, 1, 0, -2, 1, -2,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, -1, 0, -1, 1, 0, -2, -1, -2,
                    }
            },
            // 3: Z
            {
                    {
                            -1, -1, 0, -1, 0, 0, 1, 0,
                            1, -1, 1, 0, 0, 0, 0, 1,
                            1, 1, 0, 1, 0, 0, -1, 0,
                            -1, 1, -1, 0, 0, 0, 0, -1,
                    },
                    {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 1, 0, 1, 1, 0, -2, 1, -2,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, -1, 0, -1, 1, 0, -2, -1, -2,
                    }
            },
            // 4: J
            {
                    {
                            -1, -1, -1, 0, 0, 0, 1, 0,
                            1, -1, 0, -1, 0, 0, 0, 1,
                            1, 1, 1, 0, 0, 0, -1, 0,
                            -1, 1, 0, 1, 0, 0, 0, -1,
                    },
                    {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 1, 0, 1, 1, 0, -2, 1, -2,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, -1, 0, -1, 1, 0, -2, -1, -2,
                    }
            },
            // 5: L
            {
                    {
                            1, -1, -1, 0, 0, 0, 1, 0,
                            1, 1, 0, -1, 0, 0, 0, 1,
                            -1, 1, 1, 0, 0, 0, -1, 0,
                            -1, -1, 0, 1, 0, 0, 0, -1,
                    },
                    {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 1, 0, 1, 1, 0, -2, 1, -2,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, -1, 0, -1, 1, 0, -2, -1, -2,
                    }
            },
            // 6: I
            {
                    {
                            -1, 0, 0, 0, 1, 0, 2, 0,
                            0, -1, 0, 0, 0, 1, 0, 2,
                            1, 0, 0, 0, -1, 0, -2, 0,
                            0, 1, 0, 0, 0, -1, 0, -2,
                    },
                    {
                            0, 0, -1, 0, 2, 0, -1, 0, 2, 0,
                            -1, 0, 0, 0, 0, 0, 0, -1, 0, 2,
                            -1, -1, 1, -1, -2, -1, 1, 0, -2, 0,
                            0, -1, 0, -1, 0, -1, 0, 1, 0, -2,
                    }
            },
            // 7: O
            {
                    {
                            0, 0, 1, 0, 0, -1, 1, -1,
                            0, 0, 0, 1, 1, 0, 1, 1,
                            0, 0, -1, 0, 0, 1, -1, 1,
                            0, 0, 0, -1, -1, 0, -1, -1,
                    },
                    {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 1, 0, 1, 0, 1, 0, 1, 0, 1,
                            -1, 1, -1, 1, -1, 1, -1, 1, -1, 1,
                            -1, 0, -1, 0, -1, 0, -1, 0, -1, 0,
                    }
            }
    };

    /**
     * Indexed by level 0..14; every entry must be non-zero. Board drops 50 / speed rows per
     * gravity step and 1000 / speed rows per soft-drop step, each at least 1.
     */
    int[] levelSpeeds = {
            1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
            500, 500, 25, 16, 10
    };

    /**
     * Indexed by level 0..14: the line value needed to reach the next level, shown in two digits.
     */
    int[] levelDelays = {
            20, 20, 20, 20, 20, 30, 30, 30, 30, 30, 40, 40, 40, 40, 40
    };

    /**
     * Indexed by level 0..14: the gravity interval in ms. The timers count 50 per frame.
     */
    int[] dropDelays = {
            1000, 800, 650, 500, 400, 300, 250, 200, 150, 100, 50, 50, 50, 50, 50
    };

    /**
     * Indexed by lines cleared 0..4 for a move without a spin: line value and points per level.
     */
    int[] baseSpeeds = {
            0, 2, 6, 10, 16
    };
    int[] basePoints = {
            0, 100, 300, 500, 800
    };

    /**
     * Indexed by lines cleared 0..4 for a mini spin (flag 1). Two lines count as a full spin.
     */
    int[] speedsForFlag1 = {
            2, 4, 8, 32, 0
    };
    int[] pointsForFlag1 = {
            100, 200, 400, 1600, 0
    };

    /**
     * Indexed by lines cleared 0..4 for a full spin (flag 2).
     */
    int[] speedsForFlag2 = {
            8, 16, 24, 32, 0
    };
    int[] pointsForFlag2 = {
            400, 800, 1200, 1600, 0
    };

    /**
     * Indexed by piece type 1..8: the fill colour behind a locking piece's flash frame.
     */
    int[] flashColors = {
            0x000000, 0xE8B8FF, 0xB8FFB8, 0xFFB8B8, 0xB8B8FF, 0xFFDCA8, 0xB8FFFF, 0xFFFFB8, 0xFFF4C0
    };

    /**
     * Indexed by piece type 1..8: the fill colour behind a locking piece's glow frame.
     */
    int[] glowColors = {
            0x000000, 0xA000F0, 0x00E000, 0xF00000, 0x0040F0, 0xF0A000, 0x00E0F0, 0xF0E000, 0xFFC800
    };

    /**
     * First record, record count and length in timer ticks of the four runs in
     * TrackData.sequenceData. Each length is twice the run's last end frame plus one, so every
     * frame shows for two ticks.
     */
    int[] sequenceStarts = {
            0, 12, 29, 44
    };
    int[] sequenceCounts = {
            12, 17, 15, 16
    };
    int[] sequenceLengths = {
            58, 66, 64, 66
    };

    /**
     * Steps of the rank badge, in halves of its 34-tick timer. Entry 0 is the blank lead-in, and
     * the sum stays within 16 so the last phase shows.
     */
    int[] rankStepLengths = {
            1, 1, 2, 2, 1, 2, 2, 2
    };
}
