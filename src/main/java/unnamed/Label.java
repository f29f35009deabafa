/*
 * Reads a caption record from a stream, then draws its parts through a Painter. The record can
 * hold text lines with an offset and alignment, an icon with its own position and anchor, and a
 * picture, followed by kind, mode and link fields. Each part is optional, and the draw methods
 * skip any part that is missing. release drops the loaded data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Label {
    private String[] lines;

    private int offsetX;

    private int offsetY;

    private int align;

    private Image icon;

    private int iconX;

    private int iconY;

    private int iconAnchor;

    private Image picture;

    public int kind;

    public int mode;

    public int linkType;

    public int linkId;

    public String linkUrl;

    public Label() {
        // kind stays -1 until readFrom has run.
        kind = -1;
    }

    public final void readFrom(DataInputStream stream)
            throws IOException {
        // A leading string is read and thrown away.
        stream.readUTF();
        int lineCount = stream.readInt();
        // If the count is zero or below, lines stays null and the offset and alignment ints are
        // not in the stream.
        if (0 < lineCount) {
            lines = new String[lineCount];
            for (int index = 0; index < lineCount; index++) {
                lines[index] = stream.readUTF();
            }

            offsetX = stream.readInt();
            offsetY = stream.readInt();
            align = stream.readInt();
        }
        int iconSize = stream.readInt();
        // Each image is a length-prefixed byte block decoded by Image.createImage. A size of zero
        // or less means there is no image, and for the icon its three position ints are then
        // absent too.
        if (0 < iconSize) {
            byte[] bytes = new byte[iconSize];
            CatalogFrame.readFully(stream, bytes);
            icon = Image.createImage(bytes, 0, bytes.length);
            iconX = stream.readInt();
            iconY = stream.readInt();
            iconAnchor = stream.readInt();
        }
        int pictureSize = stream.readInt();
        if (0 < pictureSize) {
            byte[] bytes = new byte[pictureSize];
            CatalogFrame.readFully(stream, bytes);
            picture = Image.createImage(bytes, 0, bytes.length);
        }
        kind = stream.readInt();
        mode = stream.readInt();
        // linkId is in the stream only when mode is 3, and linkUrl only when linkType is 4.
        // Otherwise those fields keep whatever they held before.
        if (mode == 3) {
            linkId = stream.readInt();
        }

        linkType = stream.readInt();
        if (linkType == 4) {
            linkUrl = stream.readUTF();
        }
    }

    public final void drawText(Painter painter, Graphics graphics, int x, int y) {
        if (lines == null) {
            return;
        }

        int alignX = 0;
        int alignY = 0;
        int height = graphics.getFont().getHeight();
        // Alignment 0 centres the text block on x,y. Example: a widest line of 60 px and 3 lines
        // of 12 px give alignX -30 and alignY -18. Any other alignment draws from the top-left
        // corner at the offset.
        if (align == 0) {
            int maxWidth = 0;
            int totalHeight = 0;
            for (int row = 0; row < lines.length; row++) {
                int stringWidth = graphics.getFont().stringWidth(lines[row]);
                if (maxWidth < stringWidth) {
                    maxWidth = stringWidth;
                }

                totalHeight += height;
            }

            alignX = -maxWidth / 2;
            alignY = -totalHeight / 2;
        }
        int lineOffset = 0;
        int startX = x + offsetX + alignX;
        int startY = y + offsetY + alignY;
        for (int line = 0; line < lines.length; line++) {
            painter.drawText(graphics, lines[line], startX, startY + lineOffset, Graphics.TOP | Graphics.LEFT);
            lineOffset += height;
        }
    }

    public final void drawIcon(Painter painter, Graphics graphics, int x, int y) {
        if (icon == null) {
            return;
        }

        // iconAnchor is converted to a Graphics anchor by CatalogFrame.anchorFlag.
        painter.drawImage(graphics, icon, iconX + x, iconY + y, CatalogFrame.anchorFlag(iconAnchor));
    }

    public final void drawPicture(Painter painter, Graphics graphics, int x, int y) {
        if (picture != null) {
            painter.drawImage(graphics, picture, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Without a picture, a grey 48x48 box is drawn in its place.
        Painter.setColor(graphics, 0xc0c0c0);
        painter.fillRect(graphics, x, y, 48, 48);
    }

    /**
     * Afterwards drawText and drawIcon draw nothing and drawPicture shows the placeholder, until
     * readFrom loads the data again.
     */
    public final void release() {
        if (lines != null) {
            for (int index = 0; index < lines.length; index++) {
                lines[index] = null;
            }
            lines = null;
        }

        if (icon != null) {
            icon = null;
        }

        if (picture != null) {
            picture = null;
        }

        if (linkUrl != null) {
            linkUrl = null;
        }
    }
}
