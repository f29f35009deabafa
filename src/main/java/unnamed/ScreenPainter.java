/*
 * Wraps an LCDUI Graphics with its own anchor bits and a translation offset. Most draw calls pass
 * coordinates through alignX and alignY, which shift by width or height per anchor bit and then
 * add translateX or translateY before drawing at the top-left. setTarget must supply the Graphics
 * and batch painter before any drawing. setFont must be called before drawText or
 * getAverageCharWidth. The screen size comes from the Scene at construction, and clear and
 * drawBorder use it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenPainter {

    public Graphics graphics;
    public Painter batch;
    public Font font;

    public int fontOffset, fontHeight;

    public int translateX;
    public int translateY;

    public int width;
    public int height;

    public ScreenPainter(Scene scene) {
        width = scene.getScreenWidth();
        height = scene.getScreenHeight();
    }

    public final void setTarget(Painter p, Graphics g) {
        batch = p;
        graphics = g;
    }

    /**
     * Bit 1 wins over bit 2 when both are set. With neither bit, x is the left edge. For example,
     * x 100, w 40 and anchor 2 give 80 plus translateX.
     */
    private int alignX(int x, int w, int anchor) {
        if ((anchor & 1) != 0) { // RIGHT
            x -= w;
        } else if ((anchor & 2) != 0) { // HCENTER
            x -= w / 2;
        }
        return x + translateX;
    }

    private int alignY(int y, int h, int anchor) {
        if ((anchor & 4) != 0) { // BOTTOM
            y -= h;
        } else if ((anchor & 8) != 0) { // VCENTER
            y -= h / 2;
        }
        return y + translateY;
    }

    public final void drawText(String text, int x, int y, int anchor) {
        x = alignX(x, font.stringWidth(text), anchor);
        y = alignY(y, fontHeight, anchor);
        // fontOffset is the font height minus 2, so the aligned top plus that offset is used as
        // the baseline.
        graphics.drawString(text, x, y + fontOffset, Graphics.LEFT | Graphics.BASELINE);
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        x = alignX(x, image.getWidth(), anchor);
        y = alignY(y, image.getHeight(), anchor);
        graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawImageClipped(Image image, int destX, int destY, int srcX, int srcY, int srcWidth, int srcHeight, int anchor) {
        destX = alignX(destX, srcWidth, anchor);
        destY = alignY(destY, srcHeight, anchor);

        // The clip is narrowed to the destination rectangle and the image is shifted by (srcX,
        // srcY) so only that region shows. The old clip is saved first and restored afterwards so
        // the narrow clip does not leak into later drawing.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        graphics.setClip(destX, destY, srcWidth, srcHeight);
        graphics.drawImage(image, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Coordinates and anchor go to the batch painter without alignment or translation here.
     */
    public final void drawImageBatch(Image image, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int x, int y, int anchor) {
        batch.drawRegionClipped(graphics, image, srcX, srcY, srcWidth, srcHeight, transform, x, y, anchor);
    }

    public final void drawImageFlagged(Image image, int x, int y, int transform, int anchor) {
        int w = image.getWidth();
        int h = image.getHeight();
        x = alignX(x, w, anchor);
        y = alignY(y, h, anchor);

        // Alignment and translation are already applied above, so 0 is passed as the final
        // argument.
        batch.drawImageAligned(graphics, image, x, y, transform, 0);

    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + translateX, y1 + translateY, x2 + translateX, y2 + translateY);
    }

    public final void fillRect(int x, int y, int w, int h, int anchor) {
        x = alignX(x, w, anchor);
        y = alignY(y, h, anchor);
        graphics.fillRect(x, y, w, h);
    }

    public final void fillRectTranslated(int x, int y, int w, int h) {
        graphics.fillRect(x + translateX, y + translateY, w, h);
    }

    public final void setRgb(int r, int g, int b) {
        graphics.setColor(r & 255, g & 255, b & 255);
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void setFont(Font f) {
        font = f;
        fontOffset = f.getHeight() - 2;
        fontHeight = f.getHeight();
        graphics.setFont(f);
    }

    public final int getAverageCharWidth() {
        return font.stringWidth("@");
    }

    public final void clear() {
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Fills strips translateX wide on the left and right and translateY tall on the top and
     * bottom, in the current colour, covering the margins around translated content.
     */
    public final void drawBorder() {
        if (translateX > 0) {
            graphics.fillRect(0, 0, translateX, height);
            graphics.fillRect(width - translateX, 0, translateX, height);
        }
        if (translateY > 0) {
            graphics.fillRect(0, 0, width, translateY);
            graphics.fillRect(0, height - translateY, width, translateY);
        }
    }

}
