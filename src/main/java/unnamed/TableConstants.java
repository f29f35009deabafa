package unnamed;

public interface TableConstants {

    /**
     * Eight entries of 3, matching the eight entries of infoIds. Written out rather than taken from
     * initSizes(): MicroEmulator's class rewriting turns a call to an interface's static method into
     * a class method reference, and the interface then fails to initialize.
     */
    public static final int[] bgmCounts = { 3, 3, 3, 3, 3, 3, 3, 3 };
    /**
     * Each of 0..7 appears exactly once.
     */
    public static final int[] infoIds = {
            2, 1, 6, 3, 0, 5, 4, 7
    };

    static int[] initSizes() {
        int[] array =
                {
                        5, 0, 8, 3, 5, 6, 0, 9, 0, 12, 0, 15, 6,
                        18, 0, 19, 0, 22, 0, 25, 0, 28, 7,
                        31, 5, 34, 5, 35, 0, 36, 0, 37, 0, 38,
                        5, 39, 5, 40, 5, 41, 5, 42, 5, 43, 5,
                        44
                };

        int[] indices =
                {
                        0, 0, 1, 0, 1, 2, 0, 3, 4, 5, 6,
                        0, 2, 3, 7, 8, 9, 4, 5, 6, 7, 8, 9
                };

        int[] starts =
                {
                        0, 3, 6, 9, 12, 15, 18, 19, 20, 23,
                        24, 25, 28, 29, 30, 31, 32, 33, 34,
                        35, 36, 37, 38
                };

        return new int[] { 3, 3, 3, 3, 3, 3, 3, 3 };
    }

}
