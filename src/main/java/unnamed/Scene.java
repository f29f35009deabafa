/*
 * Base class for screens driven by GmApplication. The application loop calls tick, render forwards
 * to paint, and onKey feeds key events into the scene's own KeyBuffer. The helper methods forward
 * size queries, messages, dialogs and repaint requests to the application's canvas.
 */
package unnamed;

import gmode.framework.GmApplication;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {
   public final GmApplication app;
   public KeyBuffer keys = new KeyBuffer();

   public Scene(GmApplication app) {
      this.app = app;
   }

   public final int getScreenWidth() {
      return this.app.canvas.getWidth();
   }

   public final int getScreenHeight() {
      return this.app.canvas.getHeight();
   }

   public abstract void update();

   /**
    * GmApplication calls this when scenes change and on resume, so keys pressed before a switch or
    * pause are dropped.
    */
   public final void clearKeys() {
      this.keys.consume();
   }

   public final void showAlert(String message) {
      this.app.canvas.showMessage(message);
   }

   public final void showInfo(String infoLabelText) {
      this.app.canvas.showInfo(infoLabelText);
   }

   public final void showDialog(String leftCommandLabel, String rightCommandLabel) {
      this.app.canvas.showDialog(leftCommandLabel, rightCommandLabel);
   }

   public abstract void tick();

   public abstract void paint(Graphics g);

   public final void render(Graphics g) {
      this.paint(g);
   }

   public final void repaint() {
      this.app.canvas.repaintLoop();
   }

   /**
    * Event 1 queues keyCode, events 512 and 513 discard queued keys, and event 2 changes nothing.
    */
   public final void onKey(int event, int keyCode) {
      switch (event) {
         case 1:
            synchronized (this.keys) {
               this.keys.push(keyCode);
               break;
            }
         case 513:
            this.clearKeys();
         case 2:
            synchronized (this.keys) {
               break;
            }
         case 512:
            this.clearKeys();
            break;
      }

   }
}
