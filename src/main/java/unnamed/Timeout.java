package unnamed;

/**
 * A timeout counter that expires 2000 ms (2 seconds) after it was started.
 */
public final class Timeout
{
    /**
     * The system time at which counting started, or 0 before the first start.
     */
    private long startTime;
    
    public Timeout() {
        this.reset();
    }
    
    /**
     * Clears the start time.
     */
    private void reset() {
        this.startTime = 0L;
    }
    
    /**
     * Starts counting the timeout, recording the current system time as the baseline
     * to use to check for intervals.
     */
    public final void start() {
        this.startTime = System.currentTimeMillis();
    }
    
    /**
     * Determines if more than 2000 ms have passed since the start time.
     * 
     * @return boolean
     */
    public final boolean isExpired() {
        // Strictly more than 2000 ms must pass. Before start is called the base is 0, so this
        // returns true at once.
        return this.startTime + 2000L < System.currentTimeMillis();
    }
}
