/*
 * Holds a per-stage table of ints read from a DataInputStream, plus a single lines-per-level value
 * read separately.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StageScores {
  public int stageCount;
  public int[][] scores;
  public int linesPerLevel;

  public StageScores(int stage, int length) {
    stageCount = stage;
    linesPerLevel = 0;

    this.scores = new int[stage][length];
  }

  /**
   * Reads exactly five big-endian ints per stage, in stage order, so every row needs at least five
   * entries; any further columns stay 0.
   */
  public final void readScores(DataInputStream input) throws IOException {
    for (int stage = 0; stage < stageCount; stage++) {
      scores[stage][0] = input.readInt();
      scores[stage][1] = input.readInt();
      scores[stage][2] = input.readInt();
      scores[stage][3] = input.readInt();
      scores[stage][4] = input.readInt();
    }
  }

  public final void readLinesPerLevel(DataInputStream input) throws IOException {
    linesPerLevel = input.readInt();
  }

  public final int getScore(int stage, int field) {
    return scores[stage][field];
  }

  public final int[] getRow(int stage) {
    // Returns the stored row itself, so writes through it change the table.
    return scores[stage];
  }
}
