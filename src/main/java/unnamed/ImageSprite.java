package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Draws one rectangle cut from a frame image, chosen by setFrame and painted by draw through
 * ScreenPainter.
 */
public final class ImageSprite implements TrackData, Tables {

    public ScreenPainter painter;

    public Image[] frames;
    public Image[] altFrames;
    public int imageIndex;
    public int srcX;
    public int srcY;
    public int srcWidth, srcHeight;

    public boolean usePrimary;

    public final void setImages(ScreenPainter p, Image[] images, Image[] altImages) {
        frames = images;
        altFrames = altImages;
        painter = p;
    }

    public final void setFrame(int frameType, int frameIndex, boolean highlighted) {
        // imageIndex holds the frame type, not the row index, so draw uses the type to pick the
        // image slot.
        this.imageIndex = frameType;
        usePrimary = highlighted;
        if (frameIndex == -1) {
            this.imageIndex = 42;
        }

        switch (frameType) {
            case 42:
                // Rows of labelRects are three wide (x, y, width) and height is fixed at 16. The
                // other tables use four-wide rows that also carry the height.
                srcX = labelRects[frameIndex * 3 + 0];
                srcY = labelRects[frameIndex * 3 + 1];
                srcWidth = labelRects[frameIndex * 3 + 2];
                srcHeight = 16;
                return;
            case 45:
                srcX = pairTable[frameIndex * 4 + 0];
                srcY = pairTable[frameIndex * 4 + 1];
                srcWidth = pairTable[frameIndex * 4 + 2];
                srcHeight = pairTable[frameIndex * 4 + 3];
                return;
            case 43:
                srcX = opcodeTable[frameIndex * 4 + 0];
                srcY = opcodeTable[frameIndex * 4 + 1];
                srcWidth = opcodeTable[frameIndex * 4 + 2];
                srcHeight = opcodeTable[frameIndex * 4 + 3];
                return;
            case 44:
                srcX = codeWordsShort[frameIndex * 4 + 0];
                srcY = codeWordsShort[frameIndex * 4 + 1];
                srcWidth = codeWordsShort[frameIndex * 4 + 2];
                srcHeight = codeWordsShort[frameIndex * 4 + 3];
                return;
            case 6:
                srcX = triples[frameIndex * 4 + 0];
                srcY = triples[frameIndex * 4 + 1];
                srcWidth = triples[frameIndex * 4 + 2];
                srcHeight = triples[frameIndex * 4 + 3];
                return;
            // Other types keep the previous source rectangle.
            default:
                return;
        }
    }

    public final void draw(int posX, int posY, int anchor) {
        Image[] src = frames;
        int slot = imageIndex;

        if (!usePrimary) {
            // Type 42 is drawn from slot 3 of the alternate images; the field keeps the type.
            switch (slot) {
                case 42:
                    slot = 3;
                    src = altFrames;
                    break;
            }
        }

        painter.drawImageClipped(src[slot], posX, posY,
             srcX, srcY, srcWidth, srcHeight, anchor);
    }

}
