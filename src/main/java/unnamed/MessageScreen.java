/*
 * A Scene that shows a set of message lines centred on the screen with a dialog. In tick, key 17
 * stops the application loop and key 18 switches to the optional back scene.
 */
package unnamed;

import gmode.framework.GmApplication;

import javax.microedition.lcdui.Graphics;

public final class MessageScreen extends Scene {
    private final String[] messages;

    private final Scene backScreen;

    private final String backLabel;

    public MessageScreen(GmApplication application, String[] messages) {
        this(application, messages, null, null);
    }

    public MessageScreen(GmApplication application, String[] messages, Scene backScreen, String backLabel) {
        super(application);
        this.messages = messages;
        this.backScreen = backScreen;
        this.backLabel = backLabel;
    }

    /**
     * Makes this the current scene, then shows the dialog with backLabel.
     */
    public final void update() {
        super.app.setScene(this);
        showDialog("\u7d42\u4e86", backLabel);
        repaint();
    }

    public final void tick() {
        try {
            int key;
            // Key 17 does not return, so the code below still runs and repaints after stopLoop.
            if ((key = keys.pop()) == 17) {
                super.app.stopLoop();
            }

            // With no back scene, key 18 only repaints.
            if (key == 18 && backScreen != null) {
                backScreen.update();
                return;
            }

            repaint();
            return;
        } catch (Throwable e) {
            return;
        }
    }

    public final void paint(Graphics graphics) {
        try {
            CenteredText.drawCenteredMessage(this, graphics, messages, 0);
            return;
        } catch (Throwable e) {
            return;
        }
    }
}
