/*
 * Synchronized ring buffer of key codes: push appends unless six keys already wait, pop returns
 * the oldest key or -1 when empty, and consume discards everything queued.
 */
package unnamed;

import com.j_phone.system.DeviceControl;

public final class KeyBuffer {
   private static final DeviceControl device = DeviceControl.getDefaultDeviceControl();
   /**
    * Indices wrap with & 7, so readPos 6 and writePos 1 give a count of (1 - 6) & 7 = 3.
    */
   private int[] queue = new int[8];
   private int readPos;
   private int writePos;

   public final synchronized void push(int key) {
      // -1 is not stored because pop returns -1 to mean empty.
      if (key != -1) {
         int used = this.writePos - this.readPos & 7;
         // At most 6 keys wait. Further keys are dropped until pop or consume frees space.
         if (used < 6) {
            this.queue[this.writePos] = key;
            this.writePos = this.writePos + 1 & 7;
         }

      }
   }

   public final synchronized int deviceState() {
      return device.getDeviceState(3);
   }

   public final synchronized void consume() {
      this.readPos = this.writePos;
   }

   public final synchronized int pop() {
      if (this.readPos == this.writePos) {
         return -1;
      } else {
         int k = this.queue[this.readPos];
         this.readPos = this.readPos + 1 & 7;
         return k;
      }
   }
}
