/*
 * Keeps one TimedEffect per sound track and drives the SoundManager from them. enqueue records a
 * command for a slot if its priority is high enough, cancel marks slots to stop, and processAll
 * acts on each slot's state. State 3 waits until the effect expires and then becomes 1. State 1
 * stops the track, loads phrases and plays them. State 2 stops the track and clears the priority.
 */
package unnamed;

public final class SlotScheduler implements TrackData, TableConstants {

    private GameContext context;
    private SoundManager handler;
    public int slotCount;
    private TimedEffect[] slots;
    private int activeSlots;
    private int[] slotValues;

    public SlotScheduler(final GameContext context, final SoundManager handler) {
        this.context = context;
        this.handler = handler;
        this.slotCount = SoundManager.getTrackCount();
        this.activeSlots = this.slotCount;
        this.slotValues = new int[this.slotCount];
        this.slots = new TimedEffect[this.slotCount];
        for (int i = 0; i < this.slotCount; ++i) {
            this.slots[i] = new TimedEffect();
        }
    }

    public final void enqueue(final int command, final int value, final int argument) {
        // bits 16-19 select the slot, bits 20-23 give the priority
        final int slot = command >> 16 & 0xF;
        // A command with lower priority than the slot's current one is dropped, while an equal
        // priority replaces it. For example, 0x00310000 targets slot 1 with priority 3, and the
        // slot must be below slotCount.
        if (this.slots[slot].priority > (command >> 20 & 0xF)) {
            return;
        }
        this.slots[slot].configure(this.context.playMode, command);
        this.slots[slot].applyCommand(value, argument);
        this.slotValues[slot] = value;
    }

    public final void cancel(final int slot) {
        // A negative slot marks every active slot for stopping.
        if (slot < 0) {
            for (int i = 0; i < this.activeSlots; ++i) {
                this.slots[i].state = 2;
            }
        }
        else {
            this.slots[slot].state = 2;
        }
    }

    public final void processAll() {
        for (int i = 0; i < this.activeSlots; ++i) {
            this.processSlot(i);
        }
    }

    private void processSlot(final int slot) {
        if (this.slots[slot].state == 3) {
            if (!this.slots[slot].isExpired()) {
                return;
            }
            this.slots[slot].state = 1;
            this.slots[slot].resetClock();
        }
        if (this.slots[slot].state == 1) {
            // An exception from the sound handler leaves the state at 1, so the next processAll
            // tries again.
            try {
                this.handler.stopTrack(slot);
                if (!this.requestSlot(slot)) {
                    return;
                }
                this.handler.playTrack(slot, this.slots[slot].loops);
                this.slots[slot].state = 0;
                return;
            }
            catch (Exception e) {
                return;
            }
        }
        // Once the track is no longer active, the priority drops to 0, so any later command can
        // take the slot.
        if (this.slots[slot].priority != 0 && !this.handler.isTrackActive(slot)) {
            this.slots[slot].priority = 0;
        }
        if (this.slots[slot].state == 0) {
            this.slots[slot].restart();
            return;
        }
        if (this.slots[slot].state == 2) {
            try {
                this.handler.stopTrack(slot);
                this.slots[slot].state = 0;
                this.slots[slot].priority = 0;
            }
            catch (Exception e) {}
        }
    }

    private boolean requestSlot(final int slot) throws Exception {
        final int value = this.slots[slot].value;
        final PhraseLoader[] loaders = this.context.getPhraseLoaders(value);
        // For value 1 the loaders come in groups of three. For example, slots[0].slot = 2 uses
        // loaders 6, 7 and 8. Slot 0 also fills track slots 1 and 2 from the next two loaders.
        int stride = 1;
        if (value == 1) {
            stride = 3;
        }
        this.handler.setTrack(slot, loaders[this.slots[slot].slot * stride]);
        if (slot == 0) {
            this.handler.setTrackSlot(slot, 1, loaders[this.slots[slot].slot * stride + 1]);
            this.handler.setTrackSlot(slot, 2, loaders[this.slots[slot].slot * stride + 2]);
        }
        return true;
    }
}
