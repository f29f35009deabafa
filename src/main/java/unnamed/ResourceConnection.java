/*
 * Provides a read-only StreamConnection over a named class-path resource. Input opens go through
 * getResourceAsStream, output opens throw IOException, and close does nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * An implementation of a Connection resolving to a JAR resource. 
 */
public final class ResourceConnection implements StreamConnection {

    private String resourceName;

    public ResourceConnection(final String resourceName) {
        this.resourceName = resourceName;
    }

    public final DataOutputStream openDataOutputStream() throws IOException {
        throw new IOException();
    }

    public final OutputStream openOutputStream() throws IOException {
        throw new IOException();
    }

    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(this.openInputStream());
    }

    public final InputStream openInputStream() throws IOException {
        InputStream inputStream;
        // A missing resource throws IOException instead of returning null, so callers fail when
        // opening the stream.
        if ((inputStream = this.getClass().getResourceAsStream(this.resourceName)) == null) {
            throw new IOException();
        }
        return inputStream;
    }

    /**
     * Nothing is held open here. Each stream that openInputStream returns is new and must be
     * closed by its caller.
     */
    public final void close() throws IOException {
    }
}
