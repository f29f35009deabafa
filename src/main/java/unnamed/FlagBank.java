package unnamed;

/**
 * A {@link BitSet} that keeps a second array of {@link BitField} instances, one per block,
 * with operations to copy and clear bits between the two.
 */
public final class FlagBank extends BitSet
{
    /**
     * Bit fields paired one-to-one with the blocks of the set.
     */
    public BitField[] flags;
    
    /**
     * One BitField is made per block, so after construction flags.length equals blockCount.
     */
    public FlagBank(final int size) {
        super(size);
        this.flags = new BitField[super.blockCount];
        for (int i = 0; i < super.blockCount; ++i) {
            this.flags[i] = new BitField();
        }
    }
    
    /**
     * Copies the bits of every block into the paired flag field.
     */
    public final void save() {
        // save and restore copy in opposite directions. Calling restore after clearBlocks brings back
        // the bits last copied by save.
        for (int i = 0; i < super.blockCount; ++i) {
            this.flags[i].bits = this.blocks[i].bits;
        }
    }
    
    /**
     * Copies the bits of every flag field back into the paired block.
     */
    public final void restore() {
        for (int i = 0; i < super.blockCount; ++i) {
            this.blocks[i].bits = this.flags[i].bits;
        }
    }
    
    /**
     * Clears both the blocks and the flag fields.
     */
    public final void clearAll() {
        for (int i = 0; i < super.blockCount; ++i) {
            this.blocks[i].bits = 0;
            this.flags[i].bits = 0;
        }
    }
    
    /**
     * Only the blocks are checked; bits left in the flag fields do not make the bank non-empty.
     */
    public final boolean isEmpty() {
        boolean empty = true;
        for (int i = 0; i < super.blockCount; ++i) {
            if (this.blocks[i].bits != 0) {
                empty = false;
                break;
            }
        }
        return empty;
    }
    
    /**
     * Clears the blocks, leaving the flag fields untouched.
     */
    public final void clearBlocks() {
        for (int i = 0; i < super.blockCount; ++i) {
            this.blocks[i].bits = 0;
        }
    }
}
