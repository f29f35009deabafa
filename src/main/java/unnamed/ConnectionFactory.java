package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ConnectionFactory {

    public static StreamConnection open(String url)
            throws IOException, IllegalArgumentException,
            NullPointerException {

        if (url == null) {
            throw new NullPointerException();
        }
        if (url.startsWith("resource://")) {
            return new ResourceConnection(url.substring("resource://".length()));
        }
        if (url.startsWith("rms://")) {
            return new RecordStreamConnection(url.substring("rms://".length()));
        }
        if (url.startsWith("file://")) {
            return (StreamConnection) Connector.open(url);
        }
        // Any other scheme, the empty string included, is rejected here.
        throw new IllegalArgumentException();
    }

    private ConnectionFactory() {
    }

}
