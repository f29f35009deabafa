package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Draws numbers and times from a glyph sheet: one row of 11 cells, the digits 0-9 then ':', each
 * digitSpacing wide and digitHeight tall. The mode picks the cell size from digitSizes and the
 * sheet from digitSheets.
 */
public final class DigitRenderer implements Tables {
    /**
     * Index of the dimmed copy of each glyph sheet among the alternate images. The primary
     * sheets are entries 0, 1 and 2 of the primary images.
     */
    private static final int[] ALT_SHEETS = {0, 1, 4};

    public int digitHeight;
    public int digitSpacing;

    private ScreenPainter painter;
    private Image[] primaryImages;
    private Image[] altImages;
    private int sheet;
    private boolean highlighted;

    public final void setImages(ScreenPainter painter, Image[] primary, Image[] alt) {
        this.painter = painter;
        this.primaryImages = primary;
        this.altImages = alt;
    }

    /**
     * Mode 0..3 sets the cell size and sheet. A highlighted number uses the primary sheet, any
     * other the dimmed one.
     */
    public final void setMode(int mode, boolean highlighted) {
        this.digitSpacing = digitSizes[2 * mode];
        this.digitHeight = digitSizes[2 * mode + 1];
        this.sheet = digitSheets[mode];
        this.highlighted = highlighted;
    }

    /**
     * Draws the value right-aligned in a row of digits cells starting at x. Leading zeros are
     * left blank when blankLeading is set and drawn otherwise. Only the lowest digits of a longer
     * value are shown.
     */
    public final void drawNumber(int value, int x, int y, int digits, boolean blankLeading) {
        if (value < 0) {
            value = 0;
        }
        int length = countDigits(value);
        for (int cell = digits - 1; cell >= 0; --cell) {
            if (blankLeading && digits - 1 - cell >= length) {
                break;
            }
            this.drawGlyph(value % 10, x + cell * this.digitSpacing, y);
            value /= 10;
        }
    }

    /**
     * Draws the value's own digits centred within digits cells starting at x.
     */
    public final void drawCentered(int value, int x, int y, int digits) {
        if (value < 0) {
            value = 0;
        }
        int length = Math.min(countDigits(value), digits);
        int left = x + (digits - length) * this.digitSpacing / 2;
        this.drawNumber(value, left, y, length, false);
    }

    /**
     * Draws seconds as HH:MM:SS, 8 cells from x. Hours above 99 show as 99.
     */
    public final void drawTime(int seconds, int x, int y) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = Math.min(seconds / 3600, 99);
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        int step = this.digitSpacing;
        this.drawGlyph(hours / 10, x, y);
        this.drawGlyph(hours % 10, x + step, y);
        this.drawGlyph(10, x + 2 * step, y);
        this.drawGlyph(minutes / 10, x + 3 * step, y);
        this.drawGlyph(minutes % 10, x + 4 * step, y);
        this.drawGlyph(10, x + 5 * step, y);
        this.drawGlyph(secs / 10, x + 6 * step, y);
        this.drawGlyph(secs % 10, x + 7 * step, y);
    }

    private static int countDigits(int value) {
        int length = 1;
        while ((value /= 10) != 0) {
            ++length;
        }
        return length;
    }

    /**
     * Glyph 0-9 is a digit and 10 the colon. Nothing is drawn while the sheet is not loaded.
     */
    private void drawGlyph(int glyph, int x, int y) {
        Image[] images = this.highlighted ? this.primaryImages : this.altImages;
        if (images == null) {
            return;
        }
        Image image = images[this.highlighted ? this.sheet : ALT_SHEETS[this.sheet]];
        if (image == null) {
            return;
        }
        this.painter.drawImageClipped(image, x, y, glyph * this.digitSpacing, 0, this.digitSpacing,
                this.digitHeight, 0);
    }
}
