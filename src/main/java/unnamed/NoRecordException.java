package unnamed;

import java.io.IOException;

/**
 * Thrown when a record store holds no record to read, or its record is already open.
 */
public final class NoRecordException extends IOException {
}
