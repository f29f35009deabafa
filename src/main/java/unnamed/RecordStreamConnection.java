/*
 * Presents a named record store as a stream connection whose data lives in its first record.
 * Reading opens the store, copies the record into a byte-array input stream and closes the store
 * at once. Writing collects bytes in memory, and nothing reaches the store until close(), which
 * writes the buffer as that record. Each stream can be opened only once per instance until close()
 * clears it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public  final class RecordStreamConnection
    implements StreamConnection {
    /**
     * RecordStore name
     */
    private String                   recordName;

    /**
     * InputStream
     */
    private ByteArrayInputStream     inputStream;

    /**
     * OutputStream
     */
    private ByteArrayOutputStream    outputStream;

    /**
     * The name is kept unopened; each read or close opens the store by this name again.
     */
    public RecordStreamConnection(String recordName) {
        this.recordName = recordName;
    }

    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public final InputStream openInputStream() throws IOException {
        if (inputStream != null) {
            // A second call before close() fails here rather than handing out a new stream over
            // the same data.
            throw new NoRecordException();
        }
        RecordStore rstore = null;
        try {
            // Passing false means a missing store is not created; the RecordStoreException this
            // raises becomes NoRecordException at the catch below.
            rstore = RecordStore.openRecordStore(recordName, false);
            // A store that exists but holds no records is treated like a missing one.
            if (rstore.getNumRecords() <= 0) {
                throw new NoRecordException();
            }
            // The record is copied whole, so the store can be closed before the stream is read.
            // An empty record comes back as null and is read as an empty stream.
            byte[] data = rstore.getRecord(1);
            inputStream = new ByteArrayInputStream(data != null ? data : new byte[0]);
        } catch (RecordStoreException ex) {
            throw new NoRecordException();
        } finally {
            if (rstore != null) {
                try {
                    rstore.closeRecordStore();
                } catch (Exception ex2) {
                }
            }
        }
        return inputStream;
    }

    public final DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public final OutputStream openOutputStream() throws IOException {
        if (outputStream != null) {
            // Only one buffer may be collected between closes, so a second call fails here.
            throw new IOException("already created OutputStream for RecordStore");
        }
        // The 1024 is only the starting capacity; the buffer grows as writes need.
        outputStream = new ByteArrayOutputStream(1024);
        return outputStream;
    }

    /**
     * Writes buffered output into record 1 of the store.
     */
    public final void close() throws IOException {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable t) {
            }
            inputStream = null;
        }
        // Output is written only when a stream was opened, so a read-only connection leaves the
        // store untouched.
        if (outputStream != null) {
            RecordStore rstore = null;
            try {
                // Passing true creates the store on the first save.
                rstore = RecordStore.openRecordStore(recordName, true);
                // An empty store gets its first record added; otherwise record 1 is overwritten
                // with the whole buffer.
                if (rstore.getNumRecords() <= 0) {
                    rstore.addRecord(outputStream.toByteArray(), 0, outputStream.size());
                } else {
                    rstore.setRecord(1, outputStream.toByteArray(), 0, outputStream.size());
                }
            } catch (RecordStoreException ex) {
                // Store errors reach callers as IOException carrying the original message.
                throw new IOException(ex.toString());
            } finally {
                if (rstore != null) {
                    try {
                        rstore.closeRecordStore();
                    } catch (Exception ex2) {
                    }
                    outputStream = null;
                }
            }
            // Clearing the buffer lets openOutputStream be called again for a later save.
            outputStream = null;
        }
    }
}
