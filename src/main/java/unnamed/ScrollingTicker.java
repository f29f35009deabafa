package unnamed;

/**
 * The staff roll: the context's staff names scroll up from below the 240-px screen, one per
 * font line, centred on x 120.
 */
public final class ScrollingTicker {
    private static final int SCREEN_HEIGHT = 240;

    /**
     * Set by reset. advance does nothing until the owner clears it.
     */
    public boolean idle;

    /**
     * Set once the last line has scrolled off the top.
     */
    public boolean finished;

    private GameContext context;
    private int offset;

    public ScrollingTicker(GameContext context) {
        this.context = context;
        this.reset();
    }

    public final void reset() {
        this.idle = true;
        this.finished = false;
        this.offset = 0;
    }

    /**
     * Scrolls up by px pixels. The line height is the painter's current font height.
     */
    public final void advance(int px) {
        if (this.idle || this.finished) {
            return;
        }
        this.offset += px;
        if (this.offset >= SCREEN_HEIGHT + this.context.staffCount * this.context.painter.fontHeight) {
            this.finished = true;
        }
    }

    /**
     * Draws the lines now on screen in white.
     */
    public final void draw(ScreenPainter painter) {
        String[] names = this.context.staffNames;
        if (names == null) {
            return;
        }
        int lineHeight = painter.fontHeight;
        painter.setColor(0xFFFFFF);
        int y = SCREEN_HEIGHT - this.offset;
        for (int i = 0; i < this.context.staffCount; ++i, y += lineHeight) {
            if (names[i] == null || y <= -lineHeight || y >= SCREEN_HEIGHT) {
                continue;
            }
            painter.drawText(names[i], 120, y, 2);
        }
    }
}
