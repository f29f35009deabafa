/*
 * Draws a centred box with a title, a subtitle and a row of ten cells. It works either as a
 * spinner, with one cell lit, or as a progress bar lit in steps of ten percent. The constructor
 * fixes the box size and derives the cell size from it. setViewSize sets the area the box is
 * centred in, and setText can change the title between draws. Both public draw methods go through
 * drawDialog, which redoes the whole layout from the box centre on each call.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageBox {

    private final Font font;

    private final int[] colors;

    private String text;
    private final String subtitle;

    private final int width;
    private final int height;

    private final int cellWidth;
    private final int cellHeight;

    private int viewWidth;
    private int viewHeight;

    public MessageBox(int width, int height, String text, String subtitle) {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.colors = new int[] {
                0x000000,
                0x0000A0,
                0xFFFFFF,
                0x00FFFF,
                0x000080,
                0xFFFFFF,
        };

        this.width = width;
        this.height = height;

        this.viewWidth = width;
        this.viewHeight = height;

        // Width 200 gives cells 10 wide and (10*5)/3 = 16 tall, and a bar (10+2)*10 = 120 wide.
        this.cellWidth = (width / 20);
        this.cellHeight = (cellWidth * 5) / 3;

        setText(text);
        this.subtitle = subtitle == null ? "" : subtitle;
    }

    public final void setViewSize(int vw, int vh) {
        viewWidth = vw;
        viewHeight = vh;
    }

    public final void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public final void drawSpinner(Graphics g, int index) {
        drawDialog(g, 1, index);
    }

    public final void drawProgress(Graphics g, int percent) {
        drawDialog(g, 2, percent);
    }

    private void drawDialog(Graphics gr, int type, int val) {
        final int lineHeight = font.getHeight() + 2;

        // Negative when the view is smaller than the box, which then overhangs equally on each
        // side.
        int ox = (viewWidth - width) / 2;
        int oy = (viewHeight - height) / 2;
        int cx = ox + width / 2;
        int cy = oy + height / 2;

        int barTotalWidth = (cellWidth + 2) * 10;
        int barX = cx - barTotalWidth / 2;
        int barY = cy - cellHeight / 2;

        int titleWidth = font.stringWidth(text);
        // Room for the widest percent text is reserved so the title stays put as the value
        // changes. A negative value shows no percentage.
        if ((type == 2) && (val >= 0)) {
            titleWidth += font.stringWidth(" 100%");
        }

        int titleX = cx - titleWidth / 2;
        int titleY = barY - lineHeight - 6;
        int subtitleWidth = font.stringWidth(subtitle);
        int subtitleX = cx - subtitleWidth / 2;
        int subtitleY = barY + cellHeight + 6;

        int curY;
        gr.setFont(font);
        gr.setColor(colors[0]); // background
        gr.fillRect(ox, oy, width, height);

        gr.setColor(colors[1]); // frame
        int frameW = width;
        int frameH = subtitleY - titleY + lineHeight + 4 + 12;
        gr.fillRect(ox, titleY - 6, frameW, frameH);

        gr.setColor(colors[2]); // top line
        gr.fillRect(ox, titleY - 6, frameW, 1);

        // bottom line
        curY = subtitleY + lineHeight + 5 + 4;
        gr.fillRect(ox, curY, frameW, 1);

        gr.setColor(colors[5]); // title
        gr.drawString(text, titleX, titleY, Graphics.TOP | Graphics.LEFT);
        if ((type == 2) && (val >= 0)) {
            String percentStr = new StringBuffer().append(" ").append(val).append("%").toString();
            titleX += font.stringWidth(text);
            // A shorter percent is right-aligned inside the reserved " 100%" width, so " 5%" moves
            // right by the width difference.
            if (font.stringWidth(" 100%") - font.stringWidth(percentStr) > 0) {
                titleX += font.stringWidth(" 100%") - font.stringWidth(percentStr);
            }
            gr.drawString(percentStr, titleX, titleY, Graphics.TOP | Graphics.LEFT);
        }

        gr.setColor(colors[5]); // subtitle
        gr.drawString(subtitle, subtitleX, subtitleY, Graphics.TOP | Graphics.LEFT);

        // curY is reused as the cell x cursor. Cells start at barX + 1 and repeat every cellWidth
        // + 2.
        curY = barX;
        for (int i = 0; i < 10; i++) {
            if (type == 1) {
                gr.setColor(i == val ? colors[3] : colors[4]);
            } else if (type == 2) {
                // Progress lights cell i once val reaches (i+1)*10, so 35 lights three cells. The
                // spinner lights only the cell whose index equals val.
                gr.setColor(val >= (i + 1) * 10 ? colors[3] : colors[4]);
            }
            gr.fillRect(++curY, barY, cellWidth, cellHeight);
            curY += cellWidth;
            curY++;
        }
    }

}
