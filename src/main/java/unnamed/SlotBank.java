package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One saved replay per stage, with a flag per stage that marks the slot as saved.
 */
public final class SlotBank extends BitSet {
    /**
     * Eight stages, the most the stage tables allow.
     */
    private static final int SLOT_COUNT = 8;

    private SaveState[] slots;

    public SlotBank() {
        super(SLOT_COUNT);
        this.slots = new SaveState[SLOT_COUNT];
        for (int i = 0; i < SLOT_COUNT; ++i) {
            this.slots[i] = new SaveState();
        }
    }

    /**
     * Copies the state into the slot, so the caller may go on reusing its own object.
     */
    public final void setSlot(int stage, SaveState state) {
        this.slots[stage].copyFrom(state);
    }

    public final SaveState getSlot(int stage) {
        return this.slots[stage];
    }

    /**
     * Clears every flag and every slot.
     */
    public final void reset() {
        for (int i = 0; i < this.blockCount; ++i) {
            this.blocks[i].bits = 0;
        }
        for (int i = 0; i < SLOT_COUNT; ++i) {
            this.slots[i].clear();
        }
    }

    /**
     * Reads the layout save writes: the flag bits as one int, then every slot in order.
     */
    public final void load(DataInputStream stream) throws IOException {
        this.blocks[0].bits = stream.readInt();
        for (int i = 0; i < SLOT_COUNT; ++i) {
            this.slots[i].readState(stream);
        }
    }

    public final void save(DataOutputStream stream) throws IOException {
        stream.writeInt(this.blocks[0].bits);
        for (int i = 0; i < SLOT_COUNT; ++i) {
            this.slots[i].writeState(stream);
        }
    }
}
