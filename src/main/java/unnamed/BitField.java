package unnamed;

/**
 * A wrapper around a single block (32 bits) of data with basic operations for setting boolean flags
 * for up to 32 flags.
 */
public final class BitField
{
    /**
     * The single block of data
     */
    public int bits;
    
    public BitField() {
    }
    
    /**
     * Set a single bit to <code>true</code> at the zero-indexed offset from the least-significant
     * bit.
     *
     * @param offset offset of the field to enable
     */
    public final void setBit(final int offset) {
        // Java uses only the low five bits of a shift count, so offset 32 acts on bit 0, and
        // offset 31 sets the sign bit.
        this.bits |= 1 << offset;
    }
    
    /**
     * Clears a single bit at the given offset to <code>false</code>.
     *
     * @param offset offset of the field to clear.
     */
    public final void clearBit(final int offset) {
        this.bits &= ~(1 << offset);
    }
    
    /**
     * Determines if the flag at the given offset is set (true) or absent (false).
     *
     * @param offset offset of the flag to check.
     * @return boolean
     */
    public final boolean isBitSet(final int offset) {
        // Offset 31 works too, even though setting that bit makes bits negative.
        return (this.bits & 1 << offset) != 0x0;
    }
    
    /**
     * Returns a mask with only the bit at the given offset set.
     * 
     * @param offset offset of the bit.
     * @return int
     */
    public static int bitAt(final int offset) {
        return 1 << offset;
    }
    
    /**
     * Determines if the given flag is set in the given <b>mask</b>. This is not to be confused
     * with the <code>isBitSet(offset)</code> method.
     *
     * @param mask bit mask to check.
     * @param offset offset of the flag to check.
     * @return boolean
     */
    public static boolean hasBit(final int mask, final int offset) {
        return (mask & 1 << offset) != 0x0;
    }
    
    /**
     * Returns the <code>mask</code> with the bit at the given offset set.
     *
     * @param mask bit mask to start from.
     * @param offset offset of the bit to set.
     * @return int
     */
    public static int withBit(final int mask, final int offset) {
        // Example: withBit(4, 0) returns 5.
        int result = mask;
        result |= 1 << offset;
        return result;
    }
    
    /**
     * Unsets the bit at the given <code>offset</code>, returning the resulting mask.
     * 
     * @param mask bit mask to start from.
     * @param offset offset of the bit to clear.
     * @return int
     */
    public static int withoutBit(final int mask, final int offset) {
        // Example: withoutBit(5, 2) returns 1.
        int result = mask;
        result &= ~(1 << offset);
        return result;
    }
}
