package unnamed;

/**
 * A fixed-capacity queue of ints: values are popped in the order they were pushed. Pushes
 * into a full buffer are dropped, and pop on an empty buffer returns -1.
 */
public final class IntRingBuffer {
    private int[] values;
    private int readPos;
    private int size;

    public IntRingBuffer(int capacity) {
        this.values = new int[capacity];
    }

    public final void push(int value) {
        if (this.size < this.values.length) {
            this.values[(this.readPos + this.size++) % this.values.length] = value;
        }
    }

    public final int pop() {
        if (this.size == 0) {
            return -1;
        }
        int value = this.values[this.readPos];
        this.readPos = (this.readPos + 1) % this.values.length;
        --this.size;
        return value;
    }

    public final boolean isEmpty() {
        return this.size == 0;
    }

    public final void flush() {
        this.size = 0;
    }
}
