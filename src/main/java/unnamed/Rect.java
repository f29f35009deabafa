/*
 * A mutable rectangle with public fields. intersects tests the overlap on each axis separately,
 * and clip narrows the rectangle to the given edges.
 */
package unnamed;

public final class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    public final boolean intersects(final int otherX, final int otherY, final int otherWidth, final int otherHeight) {
        return this.overlaps(this.x, this.width, otherX, otherWidth) && this.overlaps(this.y, this.height, otherY, otherHeight);
    }

    private static boolean overlaps(final int start, final int length, final int otherStart, final int otherLength) {
        // Equal starts always count as overlapping, even with zero lengths.
        if (start == otherStart) {
            return true;
        }
        if (start < otherStart) {
            // The comparisons are strict, so ranges that only touch count as overlapping. For
            // example, start 0 with length 10 and another start of 10 gives true.
            if (start + length < otherStart) {
                return false;
            }
        }
        else if (otherStart + otherLength < start) {
            return false;
        }
        return true;
    }

    /**
     * right and bottom are edge coordinates, not sizes, and a size never drops below 0. For
     * example, x = 5 and width 10 clipped to left 8 and right 12 give x = 8 and width min(12, 15)
     * - 8 = 4.
     */
    public final void clip(final int left, final int top, final int right, final int bottom) {
        final int oldRight = this.x + this.width;
        this.x = Math.max(left, this.x);
        this.width = Math.max(0, Math.min(right, oldRight) - this.x);
        final int oldBottom = this.y + this.height;
        this.y = Math.max(top, this.y);
        this.height = Math.max(0, Math.min(bottom, oldBottom) - this.y);
    }
}
