/*
 * Draws images, image regions, text and rectangles while handling the anchor itself. alignX and
 * alignY turn an anchor into a top-left position, offsetX and offsetY are added, and the Graphics
 * call is always made with TOP | LEFT. The stored font is what text is measured with, so setFont
 * keeps it in step with the Graphics font. createImageWithRetry builds an image from bytes and
 * tolerates a few failures.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {

    private int offsetX;
    private int offsetY;
    private Font font = fontForStyle(0);

    public final void drawImage(final Graphics graphics, final Image image, final int x, final int y, final int anchor) {
        // For example, x = 100, an image 40 pixels wide and HCENTER give a left edge of 100 - 20 =
        // 80 before the offset.
        graphics.drawImage(image, alignX(x, image.getWidth(), anchor) + this.offsetX, alignY(y, image.getHeight(), anchor) + this.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawImageAligned(final Graphics graphics, final Image image, final int x, final int y, final int transform, final int anchor) {
        // The anchor is applied to the untransformed source width and height, before the
        // transform.
        this.drawRegionClipped(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    private void strokeRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int anchor) {
        graphics.drawRect(alignX(x, width, anchor) + this.offsetX, alignY(y, height, anchor) + this.offsetY, width, height);
    }

    public final void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        this.strokeRect(graphics, x, y, width, height, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A negative source start shrinks the size by the same amount. For example, srcX = -5 with
     * width 20 becomes srcX = 0 with width 15.
     */
    public final void drawRegionClipped(final Graphics graphics, final Image image, int srcX, int srcY, int srcWidth, int srcHeight, final int transform, final int x, final int y, final int anchor) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        if (srcX < 0) {
            srcWidth += srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            srcHeight += srcY;
            srcY = 0;
        }
        // Nothing is drawn when the region is empty or starts beyond the image.
        if (srcWidth <= 0 || srcHeight <= 0 || srcX >= width || srcY >= height) {
            return;
        }
        srcWidth = Math.min(srcWidth, width);
        srcHeight = Math.min(srcHeight, height);
        // The region is cut at the image edge. For example, srcX = 30 with width 20 on a 40-pixel
        // image becomes width 10, and the anchor then uses the cut size.
        if (srcX + srcWidth >= width) {
            srcWidth = width - srcX;
        }
        if (srcY + srcHeight >= height) {
            srcHeight = height - srcY;
        }
        graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, alignX(x, srcWidth, anchor) + this.offsetX, alignY(y, srcHeight, anchor) + this.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        // The text is measured with the stored font, which matches the Graphics font only if it
        // was set through setFont.
        graphics.drawString(text, alignX(x, this.font.stringWidth(text), anchor) + this.offsetX, alignY(y, this.font.getHeight(), anchor) + this.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public final void fillRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // The rectangle is shifted by the offset only, with no anchor.
        graphics.fillRect(x + this.offsetX, y + this.offsetY, width, height);
    }

    public final void setFont(final Graphics graphics, final Font font) {
        // A null font is ignored, leaving both the stored font and the Graphics font unchanged.
        if (font != null) {
            this.font = font;
            graphics.setFont(font);
        }
    }

    public static void setColor(final Graphics graphics, final int color) {
        // Keeps only the low 24 RGB bits of the colour.
        graphics.setColor(color & 0xFFFFFF);
    }

    private static int alignX(int x, final int width, final int anchor) {
        // RIGHT wins over HCENTER; with neither set, x is the left edge.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        return x;
    }

    private static int alignY(int y, final int height, final int anchor) {
        // BOTTOM wins over VCENTER; with neither set, y is the top edge.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        return y;
    }

    /**
     * Codes outside 0 to 4 throw IllegalArgumentException. Here only code 0 is used, to initialise
     * the font field.
     */
    private static Font fontForStyle(final int style) {
        switch (style) {
        case 0: {
            return Font.getDefaultFont();
        }
        case 1:
        case 2: {
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        case 3: {
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        case 4: {
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
        default: {
            throw new IllegalArgumentException();
        }
        }
    }

    /**
     * Makes up to 10 attempts with a 50 ms pause between them and rethrows the last failure. An
     * interrupted pause still leads to the next attempt.
     */
    public static Image createImageWithRetry(final byte[] data) throws Throwable {
        int attempts = 0;
        while (true) {
            try {
                return Image.createImage(data, 0, data.length);
            }
            catch (Throwable t) {
                if (++attempts < 10) {
                    try {
                        Thread.sleep(50L);
                        continue;
                    }
                    catch (Throwable ignored) {
                        continue;
                    }
                }
                throw t;
            }
        }
    }
}
