/*
 * Canvas that forwards paint passes, key presses and releases, soft-command selections and
 * visibility changes to a Scene listener, mostly as onKey(type, code) calls. Presses use type 1
 * and releases type 2, showing uses 512 and hiding 513. repaintLoop sets repaintPending before
 * each repaint and keeps calling serviceRepaints until paint clears repainting, so the caller
 * blocks until a render pass runs or the canvas is hidden. The command bar's labels are set
 * through showMessage, showInfo and showDialog.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {
  public Scene listener;
  private final CommandBar commandBar = new CommandBar(this);
  private volatile boolean repaintPending;
  private volatile boolean repainting;

  public GameCanvas() {
    setCommandListener(this);
  }

  public final void detachListener() {
    listener = null;
  }

  public final void paint(Graphics graphics) {
    // Only paints requested by repaintLoop render: other paint calls, and any with no listener,
    // draw nothing.
    if (!repaintPending || listener == null) {
      return;
    }

    repaintPending = false;
    try {
      listener.render(graphics);
    }
    catch (Throwable error) {
      // A render error is handed to the listener's app, and repainting is still cleared below, so
      // repaintLoop stops after this pass either way.
      listener.app.recordError(error);
    }
    repainting = false;
  }

  // Keeps repainting until a paint pass has completed or the canvas is hidden
  public final void repaintLoop() {
    if (listener == null || !isShown()) {
      return;
    }

    repainting = true;
    do {
      // Set again before every repaint so that each requested paint renders once.
      repaintPending = true;
      repaint();
      serviceRepaints();
      Thread.yield();
    }
    while (repainting && isShown());
  }

  public final void showMessage(String liveLabelText) {
    commandBar.setLeftLabel(liveLabelText);
  }

  public final void showInfo(String infoLabelText) {
    commandBar.setRightLabel(infoLabelText);
  }

  public final void showDialog(String leftCommandLabel, String rightCommandLabel) {
    commandBar.setLabels(leftCommandLabel, rightCommandLabel);
  }

  public final void commandAction(Command command, Displayable source) {
    if (source != this || listener == null) {
      return;
    }

    if (command == commandBar.leftCommand) {
      // The left and right soft commands reach the listener as presses of game keys 17 and 18.
      listener.onKey(1, 17);
    }
    else if (command == commandBar.rightCommand) {
      listener.onKey(1, 18);
    }
  }

  public final void keyPressed(int keyCode) {
    int translated = mapKey(keyCode);
    if (translated != -1 && listener != null) {
      listener.onKey(1, translated);
    }
  }

  public final void keyReleased(int keyCode) {
    int translated = mapKey(keyCode);
    if (translated != -1 && listener != null) {
      listener.onKey(2, translated);
    }
  }

  // Maps device key codes to game key ids, or -1 for keys the game ignores
  private int mapKey(int keyCode) {
    // Number keys give 0 to 9, star gives 10 and pound gives 11; any other code falls through to
    // the game-action check.
    switch (keyCode) {
      case KEY_NUM0:
        return 0;
      case KEY_NUM1:
        return 1;
      case KEY_NUM2:
        return 2;
      case KEY_NUM3:
        return 3;
      case KEY_NUM4:
        return 4;
      case KEY_NUM5:
        return 5;
      case KEY_NUM6:
        return 6;
      case KEY_NUM7:
        return 7;
      case KEY_NUM8:
        return 8;
      case KEY_NUM9:
        return 9;
      case KEY_POUND:
        return 11;
      case KEY_STAR:
        return 10;
      default:
        break;
    }

    // getGameAction can throw for a code it does not know, and that case is treated as an ignored
    // key, like codes with no action; up gives 12, left 13, right 14, down 15 and fire 16.
    try {
      switch (getGameAction(keyCode)) {
        case Canvas.LEFT:
          return 13;
        case Canvas.RIGHT:
          return 14;
        case Canvas.UP:
          return 12;
        case Canvas.DOWN:
          return 15;
        case Canvas.FIRE:
          return 16;
        default:
          return -1;
      }
    }
    catch (Throwable ignored) {
      return -1;
    }
  }

  public final void hideNotify() {
    if (listener != null) {
      listener.onKey(513, 0);
    }
  }

  public final void showNotify() {
    if (listener != null) {
      listener.onKey(512, 0);
    }
  }
}
