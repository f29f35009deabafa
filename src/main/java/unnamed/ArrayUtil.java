/*
 * Static helpers that fill or count over only the first length entries of an array.
 */
package unnamed;

public final class ArrayUtil {
  public static void fill(int[] array, int value, int length) {
    for (int i = 0; i < length; i++) {
      array[i] = value;
    }
  }

  public static int countNonEmpty(String[] values, int length) {
    int count = 0;
    for (int i = 0; i < length; i++) {
      // A null entry within length throws here, since equals is called on it.
      if (!values[i].equals("")) {
        count++;
      }
    }
    return count;
  }
}
