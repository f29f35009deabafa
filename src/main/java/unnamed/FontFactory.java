/*
 * Maps a size code to a plain system font: 1 and 2 give small, 3 gives medium, 4 gives large, and
 * any other code gives the device's default font. Each call asks Font for the font again.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontFactory {

    public static Font fontForSize(final byte size) {
        Font font = null;
        switch (size) {
        case 1:
        case 2: {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            break;
        }
        case 3: {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            break;
        }
        case 4: {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            break;
        }
        default: {
            font = Font.getDefaultFont();
            break;
        }
        }
        return font;
    }
}
