package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Catalog pages sent by the server, drawn in a 240x240 frame at (left, top).
 * Each type-1 reply record is one page: int navState, int page number, int item count, then that
 * many items in Label.readFrom's format. Up and down move the selection, left and right switch
 * between the pages held, and handleInput tells the screen what to do next.
 */
public final class CatalogFrame {

    /** A 48-pixel picture plus an 8-pixel gap; four rows fill 224 of the 240 pixels. */
    private static final int ROW_HEIGHT = 56;

    private static final int VISIBLE_ROWS = 4;

    /** Label.linkType of an item that quits the application. Type 4, a URL, is Label's own. */
    private static final int LINK_QUIT = 5;

    private final int left;

    private final int top;

    private final int screenWidth;

    private final int screenHeight;

    /** Page objects, in the order the records arrived. */
    private final Vector pages = new Vector();

    private int pageIndex;

    private int selected;

    private int firstRow;

    /** Request type and page number that reload the page shown (the right soft key, 18). */
    public int navState;

    public int currentPage;

    public CatalogFrame(int left, int top, int screenWidth, int screenHeight) {
        this.left = left;
        this.top = top;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * Starts empty; the first request asks for page 0 with type 1.
     */
    public final void initialize() {
        reset();
        navState = 1;
        currentPage = 0;
    }

    /**
     * Nothing is kept on the handset, so loading starts from an empty frame.
     */
    public final void load() {
        initialize();
    }

    public final boolean hasPages() {
        return 0 < pages.size();
    }

    /**
     * Reads exactly one page record. The first page read after a reset is shown.
     */
    public final void read(DataInputStream stream) throws IOException {
        Page page = new Page();
        page.navState = stream.readInt();
        page.number = stream.readInt();
        page.items = new Label[stream.readInt()];
        for (int index = 0; index < page.items.length; index++) {
            page.items[index] = new Label();
            page.items[index].readFrom(stream);
        }
        pages.addElement(page);
        if (pages.size() == 1) {
            showPage(0);
        }
    }

    /**
     * Drops the pages before a new request. navState and currentPage keep the last page shown, so
     * 18 still asks for it again when a reply brings no page.
     */
    public final void reset() {
        for (int index = 0; index < pages.size(); index++) {
            Label[] items = ((Page) pages.elementAt(index)).items;
            for (int item = 0; item < items.length; item++) {
                items[item].release();
            }
        }
        pages.removeAllElements();
        pageIndex = 0;
        selected = 0;
        firstRow = 0;
    }

    /**
     * Reads one key. Returns 16 to open getCurrentUrl, 17 to fetch the selected item's page, 18
     * to fetch navState and currentPage, Integer.MIN_VALUE to quit, Integer.MIN_VALUE + 1 to go
     * back, and 0 for nothing.
     */
    public final int handleInput(Scene scene, KeyBuffer keys) {
        switch (keys.pop()) {
        case 12:
        case 2:
            moveSelection(-1);
            return 0;
        case 15:
        case 8:
            moveSelection(1);
            return 0;
        case 13:
        case 4:
            if (0 < pageIndex) {
                showPage(pageIndex - 1);
            }
            return 0;
        case 14:
        case 6:
            if (pageIndex + 1 < pages.size()) {
                showPage(pageIndex + 1);
            }
            return 0;
        case 16:
        case 5: {
            Label label = currentItem();
            if (label == null) {
                return 0;
            }
            if (label.linkType == 4) {
                return 16;
            }
            if (label.linkType == LINK_QUIT) {
                return Integer.MIN_VALUE;
            }
            // Mode 3 items carry the number of the page they lead to in linkId. A page already held
            // is shown without a request: the catalog shown before the game (all its pages come
            // with certification) has no URL to fetch from.
            if (label.mode == 3) {
                for (int index = 0; index < pages.size(); index++) {
                    if (((Page) pages.elementAt(index)).number == label.linkId) {
                        showPage(index);
                        return 0;
                    }
                }
                return 17;
            }
            return 0;
        }
        case 17:
        case 1:
            return Integer.MIN_VALUE + 1;
        case 18:
            return 18;
        default:
            return 0;
        }
    }

    public final String getCurrentUrl() {
        Label label = currentItem();
        return label != null ? label.linkUrl : null;
    }

    /** The request type sent for the selected item's page. */
    public final int getCurrentKind() {
        Label label = currentItem();
        return label != null ? label.kind : -1;
    }

    /** The page number the selected item leads to. */
    public final int getCurrentReturnPage() {
        Label label = currentItem();
        return label != null ? label.linkId : 0;
    }

    public final void release() {
        reset();
    }

    /**
     * Clears the screen, then draws up to four rows: picture at the row origin, icon and text at
     * the offsets each item carries. The selected row sits on a yellow band.
     */
    public final void paint(Painter painter, Graphics graphics) {
        Painter.setColor(graphics, 0xffffff);
        painter.fillRect(graphics, 0, 0, screenWidth, screenHeight);
        if (!hasPages()) {
            return;
        }

        Label[] items = ((Page) pages.elementAt(pageIndex)).items;
        for (int row = 0; row < VISIBLE_ROWS && firstRow + row < items.length; row++) {
            int x = left + 4;
            int y = top + 4 + row * ROW_HEIGHT;
            if (firstRow + row == selected) {
                Painter.setColor(graphics, 0xffff80);
                painter.fillRect(graphics, left + 2, y - 2, 236, 52);
            }
            Label label = items[firstRow + row];
            label.drawPicture(painter, graphics, x, y);
            label.drawIcon(painter, graphics, x, y);
            Painter.setColor(graphics, 0x000000);
            label.drawText(painter, graphics, x, y);
        }

        if (1 < pages.size()) {
            Painter.setColor(graphics, 0x000000);
            painter.drawText(graphics, (pageIndex + 1) + "/" + pages.size(), left + 4, top + 4 + VISIBLE_ROWS * ROW_HEIGHT, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void readFully(DataInputStream stream, byte[] bytes) throws IOException {
        stream.readFully(bytes);
    }

    /**
     * The server sends MIDP anchor bits (HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 0x20), so they pass
     * through unchanged.
     */
    public static int anchorFlag(int anchor) {
        return anchor;
    }

    private void showPage(int index) {
        Page page = (Page) pages.elementAt(index);
        pageIndex = index;
        selected = 0;
        firstRow = 0;
        navState = page.navState;
        currentPage = page.number;
    }

    /**
     * Stops at the first and last item, scrolling so the selection stays among the visible rows.
     */
    private void moveSelection(int delta) {
        if (!hasPages()) {
            return;
        }
        int count = ((Page) pages.elementAt(pageIndex)).items.length;
        selected = Math.max(0, Math.min(count - 1, selected + delta));
        if (selected < firstRow) {
            firstRow = selected;
        }
        else if (firstRow + VISIBLE_ROWS <= selected) {
            firstRow = selected - VISIBLE_ROWS + 1;
        }
    }

    private Label currentItem() {
        if (!hasPages()) {
            return null;
        }
        Label[] items = ((Page) pages.elementAt(pageIndex)).items;
        return selected < items.length ? items[selected] : null;
    }

    private static final class Page {
        int navState;

        int number;

        Label[] items;
    }
}
