/*
 * Holds one effect's settings, unpacked from a packed int, together with a millisecond clock.
 * configure decodes the fields. applyCommand sets the delay, or sets state 3 and keeps the time
 * still remaining. isExpired and restart measure the time since startTime with
 * System.currentTimeMillis. A value of -1 in the clock fields means unset.
 */
package unnamed;

public final class TimedEffect implements TrackData {
    public int state;
    public int loops;
    public int slot;
    public int param;
    public int priority;
    public int phase;
    public int value;
    public long delayMs;
    public long elapsedMs;
    public long startTime;

    public TimedEffect() {
        resetFields();
    }

    private void resetFields() {
        state = 0;
        priority = 0;
        loops = 0;
        slot = -1;
        param = -1;
        phase = 0;
        value = 0;
        delayMs = -1L;
        elapsedMs = -1L;
        startTime = -1L;
    }

    public final void resetClock() {
        delayMs = -1L;
        elapsedMs = -1L;
        startTime = -1L;
    }

    // Unpacks the bit fields of a packed effect descriptor
    public final void configure(int index, int packed) {
        state = 1;
        // Bits 0-7 are slot, 8-11 param, 12-15 loops, 20-23 priority and 24-27 phase. Bits 28-31 are
        // read by computeValue, and bits 16-19 are not read. E.g. 0x00001305 gives slot 5, param
        // 3, loops 1.
        slot = packed >> 0 & 0xff;
        param = packed >> 8 & 0xf;
        loops = packed >> 12 & 0xf;
        priority = packed >> 20 & 0xf;
        phase = packed >> 24 & 0xf;
        value = computeValue(index, packed);
    }

    private int computeValue(int selector, int packed) {
        int fallback = 0;
        int result;
        // With phase 0, slot is replaced by param whenever param is above 0. With any other phase,
        // slot is replaced by param unless selector is 0. Example: 0x00001305 has phase 0, top
        // bits 0 and param 3, so value becomes 0 and slot becomes 3.
        if (phase == 0) {
            result = packed >> 28 & 0xf;
            if (fallback >= param) {
                return result;
            }
        } else {
            if (selector == 0) {
                return packed >> 28 & 0xf;
            }

            result = 2;
        }

        slot = param;
        return result;
    }

    public final boolean isExpired() {
        boolean expired = true;
        // While the clock is unset, delayMs is -1, so the effect always counts as expired.
        elapsedMs = System.currentTimeMillis() - startTime;
        if (elapsedMs < delayMs) {
            expired = false;
        }

        return expired;
    }

    public final void restart() {
        // This only restarts the period when the delay is positive and has fully passed. Otherwise
        // nothing changes.
        if (0L < delayMs) {
            elapsedMs = System.currentTimeMillis() - startTime;
            if (delayMs <= elapsedMs) {
                startTime = System.currentTimeMillis();
            }
        }
    }

    public final void applyCommand(int command, int arg) {
        // Command 0 and negative arguments are ignored.
        if (command != 0 && arg >= 0) {
            switch (command) {
                case 1:
                    delayMs = arg;
                    break;
                case 2:
                    state = 3;
                    // This uses the elapsedMs from the last isExpired or restart call. Example: a
                    // delay of 1000 with 400 elapsed leaves 600.
                    delayMs -= elapsedMs;
                    if (delayMs < 0L) {
                        delayMs = 0L;
                    }

                default:
                    break;
            }

            // Every accepted command, including an unknown one, restarts the clock from now.
            elapsedMs = 0L;
            startTime = System.currentTimeMillis();
        }
    }
}
