package unnamed;

import java.io.DataOutputStream;
import java.io.InputStream;

/**
 * One side of an HTTP exchange run by {@link HttpClient}: where to send, what to write and how
 * to read the reply.
 */
public interface Persistable {
    /** The URL to open. */
    String getUrl();

    /** "POST" to write a body with {@link #writeTo}; anything else is sent as GET. */
    String getRequestMethod();

    void writeTo(DataOutputStream out) throws Exception;

    /** Reads the reply; true when the exchange is complete. */
    boolean readFrom(InputStream in, int status) throws Exception;

    void onError(Throwable error);
}
