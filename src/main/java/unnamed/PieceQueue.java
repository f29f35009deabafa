/*
 * Deals piece types 1 to 7 from a 336-entry bag shuffled in blocks of seven and keeps the next
 * three in preview. advance steps through the bag. refill and advanceFrom read preview entries
 * from a SaveState instead and leave the bag index untouched.
 */
package unnamed;

import java.util.Random;

public final class PieceQueue implements GameConstants {
    private byte[] bag;
    private int index;
    private int length = 336;
    public byte[] preview;

    public PieceQueue() {
        this.bag = new byte[this.length];
        this.preview = new byte[3];
    }

    public final void shuffle(Random random) {

        int swapIdx;
        byte tmp;
        int i;
        for (i = 0; i < this.length; ++i) {
            this.bag[i] = (byte) (i % 7 + 1);
        }

        // Swaps stay inside each block of seven, so every block remains a permutation of 1 to 7;
        // Math.abs of nextInt() % 7 gives 0 to 6.
        for (i = 0; i < this.length; i += 7) {
            for (int j = 0; j < 7; ++j) {
                swapIdx = i + Math.abs(random.nextInt() % 7);
                tmp = this.bag[i + j];
                this.bag[i + j] = this.bag[swapIdx];
                this.bag[swapIdx] = tmp;
            }
        }

        this.index = 0;

        for (i = 0; i < 3; ++i) {
            this.preview[i] = this.bag[(this.index + i) % this.length];
        }

    }

    public final void refill(SaveState reader) {
        for (int i = 0; i < 3; ++i) {
            this.preview[i] = reader.popByte();
        }
    }

    public final byte peek() {
        return this.preview[0];
    }

    public final boolean advance(int mode, boolean allowSpecial) {
        this.index = (this.index + 1) % this.length;
        int i;
        for (i = 0; i < 2; ++i) {
            this.preview[i] = this.preview[i + 1];
        }

        // After the shift, preview[2] is bag[index + 2], so preview keeps the three entries
        // starting at index.
        this.preview[i] = this.bag[(this.index + i) % this.length];
        boolean specialized = false;
        // Mode 0 with allowSpecial turns an incoming type 1 into 8 and reports it.
        if (mode == 0 && allowSpecial && this.preview[2] == 1) {
            this.preview[2] = 8;
            specialized = true;
        }

        return specialized;
    }

    public final boolean advanceFrom(SaveState reader) {
        boolean specialized = false;

        int i;
        for (i = 0; i < 2; ++i) {
            this.preview[i] = this.preview[i + 1];
        }

        byte saved = reader.popByte();
        // Keeps only the low four bits of the saved byte; this path always returns false.
        this.preview[i] = (byte) (saved & 15);
        return specialized;
    }
}
