package unnamed;

/**
 * A fixed-capacity stack of ints: the value pushed last is popped first. Pushes past the
 * capacity are dropped, and pop on an empty stack returns -1.
 */
public final class IntStack {
    private int[] values;
    private int size;

    public IntStack(int capacity) {
        this.values = new int[capacity];
    }

    public final void push(int value) {
        if (this.size < this.values.length) {
            this.values[this.size++] = value;
        }
    }

    public final int pop() {
        return this.size == 0 ? -1 : this.values[--this.size];
    }

    public final void clear() {
        this.size = 0;
    }
}
