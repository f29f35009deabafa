package unnamed;

public final class WrappedException extends Exception
{
    /**
     * Constructs a new exception.
     */
    public WrappedException() {
    }
    
    /**
     * Wraps an existing exception.
     * 
     * @param e the exception whose description becomes the message
     */
    public WrappedException(final Exception e) {
        // Only the text of e is kept, not e as cause; a null e throws.
        super(e.toString());
    }
}
