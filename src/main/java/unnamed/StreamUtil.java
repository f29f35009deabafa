/*
 * Static helpers that close an output stream (flushing it first), an input stream or a connection.
 * Each does nothing on null and swallows any error from each step.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public final class StreamUtil {
  private StreamUtil() {
  }

  public static synchronized void closeOutput(OutputStream output) {
    if (output == null) {
      return;
    }

    // Flush and close have separate try blocks, so a failed flush still lets close run.
    try {
      output.flush();
    }
    catch (Throwable ignored) {
    }
    try {
      output.close();
    }
    catch (Throwable ignored) {
    }
  }

  public static synchronized void closeInput(InputStream input) {
    if (input != null) {
      try {
        input.close();
      }
      catch (Throwable ignored) {
      }
    }
  }

  public static synchronized void closeConnection(Connection connection) {
    if (connection != null) {
      try {
        connection.close();
      }
      catch (Throwable ignored) {
      }
    }
  }
}
