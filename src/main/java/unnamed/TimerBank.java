/*
 * Keeps seven slot timers on a shared clock that moves forward 50 per tick. markTriggered records
 * the current time for a slot, and hasElapsed and elapsedSince compare against that time. A
 * flagged slot's elapsed time stays frozen.
 */
package unnamed;

public final class TimerBank implements GameConstants {
    private int time;
    private int[] lastTriggered = new int[7];
    private int flags;

    public final void reset() {
        time = 0;

        for (int index = 0; index < 7; index++) {
            // This large negative start value makes time minus it very large, so hasElapsed is
            // true for ordinary delays until the slot is marked.
            lastTriggered[index] = 0xc0000000;
        }

        flags = 0;
    }

    public final void tick() {
        time += 50;

        if (flags == 0) {
            return;
        }

        // Flagged slots are held back so their elapsed time does not grow
        for (int index = 0; index < 7; index++) {
            if (BitField.hasBit(flags, index)) {
                lastTriggered[index] += 50;
            }
        }
    }

    public final void markTriggered(int slot) {
        lastTriggered[slot] = time;
    }

    public final boolean hasElapsed(int slot, int delay) {
        if (time - lastTriggered[slot] >= delay) {
            return true;
        }

        return false;
    }

    public final int elapsedSince(int slot) {
        return time - lastTriggered[slot];
    }

    public final void setFlag(int bit, boolean on) {
        // Sets or clears one bit. Bits 0 to 6 match the seven slots.
        flags = on ? flags | 1 << bit : flags & ~(1 << bit);
    }
}
