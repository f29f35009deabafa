/*
 * Performs one blocking HTTP exchange for a Persistable: it opens the sender's URL, has the sender
 * write the body when the method is POST, then hands the response stream and status code to the
 * sender to parse. Any error goes to the sender's onError and the result is false. The streams and
 * connection are closed in every case.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient {
  private volatile HttpConnection connection;

  public final boolean send(Persistable sender) {
    // A non-null connection means an exchange is in progress, so a second call returns false at
    // once instead of opening another.
    if (connection != null) {
      return false;
    }

    DataOutputStream output = null;
    InputStream input = null;
    boolean completed = false;

    try {
      // Only the request method POST opens the connection for writing. Any other is sent as GET.
      int mode = sender.getRequestMethod().equals(HttpConnection.POST)
        ? Connector.READ_WRITE
        : Connector.READ;
      connection = (HttpConnection) Connector.open(sender.getUrl(), mode, true);

      if (mode == Connector.READ_WRITE) {
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestMethod(HttpConnection.POST);
        output = new DataOutputStream(connection.openOutputStream());
        sender.writeTo(output);
        // Closing the output ends the request body before getResponseCode, and output is nulled so
        // closeAll does not close it again.
        output.close();
        output = null;
      }
      else {
        connection.setRequestMethod(HttpConnection.GET);
      }

      int status = connection.getResponseCode();
      input = connection.openInputStream();
      completed = sender.readFrom(input, status);
      input.close();
      input = null;
    }
    catch (Throwable error) {
      sender.onError(error);
    }
    finally {
      closeAll(connection, input, output);
      // Clearing the field lets the next send proceed.
      connection = null;
    }

    return completed;
  }

  private static synchronized void closeAll(HttpConnection connection, InputStream input, OutputStream output) {
    if (output != null) {
      try {
        output.close();
      }
      catch (Throwable ignored) {
      }
    }

    if (input != null) {
      try {
        input.close();
      }
      catch (Throwable ignored) {
      }
    }

    if (connection != null) {
      try {
        connection.close();
      }
      catch (Throwable ignored) {
      }
    }
  }
}
