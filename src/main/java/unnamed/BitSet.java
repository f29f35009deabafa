/*
 * Maps each flag number to a block and a bit within it; setFlag, clearFlag and isFlagSet split the
 * index the same way.
 */
package unnamed;

/**
 * A set of numbered flags kept in 32-bit {@link BitField} blocks.
 */
public class BitSet {
    public int blockCount;
    public BitField[] blocks;

    public BitSet(int size) {
        // Rounds up to whole blocks: size 33 gives (33 + 31) >> 5 = 2.
        this.blockCount = (size + 31) >> 5;
        this.blocks = new BitField[this.blockCount];
        for (int i = 0; i < this.blockCount; ++i) {
            this.blocks[i] = new BitField();
        }
    }

    public final void setFlag(int index) {
        // Flag 37 lands in block 1, bit 5. A negative index, or one at blockCount * 32 or above,
        // falls outside the array.
        this.blocks[index >> 5].setBit(index & 31);
    }

    public final void clearFlag(int index) {
        this.blocks[index >> 5].clearBit(index & 31);
    }

    public final boolean isFlagSet(int index) {
        return this.blocks[index >> 5].isBitSet(index & 31);
    }
}
