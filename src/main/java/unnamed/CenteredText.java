/*
 * Fills the whole screen with one colour and draws a block of white text lines centred on it, all
 * in the same small plain system font. The font is fetched once, in the static initializer.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CenteredText {

    private static final Font font;

    private CenteredText() {
    }

    public static void drawCenteredMessage(final Scene scene, final Graphics graphics, final String[] lines, final int backgroundColor) {
        final int width = scene.getScreenWidth();
        final int height = scene.getScreenHeight();
        // Undoing the current translation and resetting the clip to the full screen lets the fill
        // and the text use absolute screen coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, width, height);
        graphics.setFont(CenteredText.font);
        graphics.setColor(backgroundColor & 0xFFFFFF);
        graphics.fillRect(0, 0, width, height);
        int maxWidth = 0;
        // Each line takes the font height plus one pixel. For example, 3 lines of a 15-pixel font
        // on a 320-pixel screen start at (320 - 16 * 3) / 2 = 136.
        int y = (height - (CenteredText.font.getHeight() + 1) * lines.length) / 2;
        for (int i = 0; i < lines.length; ++i) {
            maxWidth = Math.max(maxWidth, CenteredText.font.stringWidth(lines[i]));
        }
        graphics.setColor(16777215);
        // All lines share the left edge computed from the widest line, so they are left-aligned
        // inside a centred column.
        final int x = (width - maxWidth) / 2;
        for (int j = 0; j < lines.length; ++j) {
            graphics.drawString(lines[j], x, y, Graphics.TOP | Graphics.LEFT);
            y += CenteredText.font.getHeight() + 1;
        }
    }

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
