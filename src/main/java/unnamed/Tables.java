/*
 * Constant int and short arrays are grouped in one interface, so any class that implements it can
 * name them without a prefix. Interface fields are implicitly public, static and final, but only
 * the array references are final: any code can still overwrite their entries, and every user would
 * see the change.
 */
package unnamed;

/**
 * Constant lookup tables.
 */
public interface Tables {

    int[] digitSheets = {0, 1, 1, 2};

    short[] digitSizes = {8, 12, 11, 16, 11, 16, 8, 9};

    short[] labelRects = {
            0, 0, 90, 93, 0, 61, 157, 0, 78, 0, 16, 65, 68, 16, 53, 124,
            16, 51, 178, 16, 51, 0, 32, 73, 76, 32, 42, 121, 32, 35, 159, 32,
            40, 202, 32, 33, 0, 48, 74, 77, 48, 50, 130, 48, 48, 181, 48, 34,
            0, 64, 61, 64, 64, 45, 112, 64, 41, 156, 64, 35, 194, 64, 41, 0,
            80, 21, 24, 80, 64, 91, 80, 21, 115, 80, 31, 149, 80, 86, 0, 96,
            52, 215, 96, 15, 93, 112, 71, 0, 128, 11, 12, 128, 11, 24, 128, 11,
            36, 128, 11, 48, 128, 11, 60, 128, 11, 72, 128, 11, 84, 128, 11, 96,
            128, 11, 108, 128, 11, 120, 128, 11, 132, 128, 11, 146, 128, 45, 194, 128,
            31, 157, 0, 41, 167, 112, 40, 218, 48, 10, 210, 112, 10, 146, 128, 79,
            55, 96, 50, 108, 96, 90, 0, 112, 68, 0, 144, 41
    };

    /**
     * menuOptionFrames, resultOptionFrames and totalOptionFrames each hold exactly two entries.
     */
    int[] menuOptionFrames = {28, 47};
    int[] resultOptionFrames = {48, 47};
    int[] totalOptionFrames = {51, 49};

    short[] codeWordsShort = {
            0, 0, 68, 16, 71, 0, 89, 16, 0, 16, 64, 16, 67, 16, 108, 24,
            0, 32, 61, 16, 67, 40, 37, 8, 106, 40, 36, 8
    };

    short[] pairTable = {
            0, 0, 56, 9, 17, 8, 39, 9, 20, 16, 36, 9, 56, 0, 36, 9,
            67, 8, 25, 9, 96, 5, 15, 9, 30, 0, 26, 9, 56, 16, 47, 9,
            0, 24, 45, 9
    };

    short[] opcodeTable = {
            0, 0, 90, 16, 93, 0, 41, 16, 0, 16, 64, 16, 67, 16, 60, 16,
            0, 32, 61, 16, 64, 32, 65, 16, 0, 48, 45, 16, 49, 48, 41, 16,
            93, 48, 41, 16, 0, 64, 53, 16, 56, 64, 78, 16, 0, 80, 50, 16,
            53, 80, 51, 16, 0, 96, 57, 16, 0, 112, 91, 16
    };

    int[] songLabels = {1, 5, 8, 3, 14};
    int[] titleLabels = {6, 12, 13, 9, 4, 7, 0, 2};

    int[] triples = {0, 0, 31, 16, 35, 0, 125, 16, 7, 28, 146, 16};

    /**
     * The first four entries are the same as modeLabels.
     */
    int[] levelMenuLabels = {26, 21, 12, 16, 4, 1, 18, 8};
    int[] detailLabels = {3, 4, 1, 7};
    int[] settingLabels = {13, 3, 22, 25, 0, 20};

    int[] volumeLabels = {24, 37, 38, 39, 40, 19};
    /**
     * The eight entries are the consecutive values 29 through 36.
     */
    int[] keyTypeLabels = {29, 30, 31, 32, 33, 34, 35, 36};
    int[] modeLabels = {26, 21, 12, 16};
    int[] modeMenuLabels = {7, 4, 1, 18, 11};
    int[] resultLabelsNormal = {5, 15, 6, 2, 26, 14};

    /**
     * It starts with the same three entries as resultLabelsNormal, leaves out 2 and ends with 50.
     */
    int[] resultLabelsRhythm = {5, 15, 6, 26, 14, 50};

    int[] sparkleLayout = {0, 0, 0, 24, 4, 12, 48, -4, 20, 72, 4, 6, 96, 0, 25};
    int[] rowOffsets = {
            16, 0, 8, 12, 8, 16, 4, 24, 32, 0, 56, 40, 0, 96, 40, 0,
            136, 40, 0, 56, 40, 0, 96, 40, 0, 136, 40, 4, 24, 32, 16, 0, 8
    };
    /**
     * It has 22 entries, the same count as deltaTable.
     */
    int[] columnTable = {0, 0, 72, 0, 144, 0, 0, 40, 72, 40, 72, 40, 72, 40, 72, 40, 72, 40, 72, 40, 144, 40};
    /**
     * The first four entries are -1, unlike the rest of the table, which holds only 0, 9, 61 and
     * 122.
     */
    int[] deltaTable = {-1, -1, -1, -1, 0, 0, 61, 0, 122, 0, 0, 9, 61, 9, 61, 9, 61, 9, 61, 9, 122, 9};
    int[] stepTable = {8, 12, 5, 24, 20, 4, 32, 4, 6, 48, 16, 5};
    int[] shiftTable = {0, 0, 12, 15, 0, 25, 12, 31};
    /**
     * Entry 0 is -1. Entries 1 to 7 rise 0, 1, 2, 3 and fall back 2, 1, 0.
     */
    int[] sparkleFrames = {-1, 0, 1, 2, 3, 2, 1, 0};
    int[] sparkleRects = {110, 29, 15, 15, 110, 0, 29, 29, 57, 0, 53, 53, 0, 0, 57, 57};
    int[] fillTable = {
            0, 0, 16, 3, 0, 3, 28, 3, 0, 6, 28, 15,
            0, 21, 28, 31, 0, 52, 28, 31, 0, 83, 28, 31,
            28, 0, 10, 31, 28, 31, 10, 31, 28, 62, 10, 31,
            41, 0, 4, 31, 41, 31, 4, 31, 41, 62, 12, 31,
            48, 0, 23, 31, 48, 31, 25, 31
    };
}
