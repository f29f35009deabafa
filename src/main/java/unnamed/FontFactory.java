package unnamed;

import javax.microedition.lcdui.Font;

public final class FontFactory {

    /**
     * Same mapping as Painter's styles, except that any other size falls back to the default font
     * instead of throwing. Sizes 1 and 2 give the same small font.
     */
    public static Font fontForSize(final byte size) {
        Font font = null;
        switch (size) {
        case 1:
        case 2: {
            font = Font.getFont(0, 0, 8);
            break;
        }
        case 3: {
            font = Font.getFont(0, 0, 0);
            break;
        }
        case 4: {
            font = Font.getFont(0, 0, 16);
            break;
        }
        default: {
            font = Font.getDefaultFont();
            break;
        }
        }
        final Font result = font;
        return result;
    }
}
