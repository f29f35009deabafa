/*
 * Base MIDlet that runs the application on its own thread. The first startApp calls onCreate and
 * starts run, which calls init once, calls updateScene with currentScene until running turns
 * false, and then destroys the MIDlet. Anything thrown by updateScene is kept in pendingError, and
 * the next pass shows a MessageScreen instead of ticking. The constructor splits the
 * Gmode-AppParam property into the values getAppParam returns, and setScene moves canvas input to
 * a new scene.
 */
package gmode.framework;

import com.j_phone.system.DeviceControl;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.MessageScreen;
import unnamed.Scene;

public abstract class GmApplication extends MIDlet implements Runnable {
    private static final String[] messages = {"エラーが発生しました", "アプリを終了してください"};
    private boolean started;
    public boolean paused;
    private final String[] appParams;
    /**
     * Volatile because stopLoop is public and may run on another thread while run polls this flag
     * on each pass.
     */
    public volatile boolean running = true;
    public int frameIntervalMs = 100;
    public long lastFrameTime;
    protected Throwable pendingError;
    public final GameCanvas canvas = new GameCanvas();
    public Scene currentScene;
    private static final DeviceControl device = DeviceControl.getDefaultDeviceControl();
    private boolean keepAlive = true;
    private long lastKeepAliveTime;

    public GmApplication() {
        // Runs of spaces separate tokens and are skipped, so "CONNECT_ON  a b" yields three
        // parameters.
        String appParamStr = this.getAppProperty("Gmode-AppParam");
        if (appParamStr != null && appParamStr.length() != 0) {
            // Split the space-separated application parameters.
            Vector temp = new Vector(16);
            StringBuffer buf = new StringBuffer(64);
            int len = appParamStr.length();
            char[] chars = appParamStr.toCharArray();

            for (int i = 0; i < len; ++i) {
                buf.delete(0, buf.length());
                if (chars[i] != ' ') {
                    // The inner loop leaves i on the space that ended the token, and the outer ++i
                    // then steps over it.
                    for (; i < len && chars[i] != ' '; ++i) {
                        buf.append(chars[i]);
                    }

                    if (buf.length() > 0) {
                        temp.addElement(buf.toString());
                    }
                }
            }

            this.appParams = new String[temp.size()];
            temp.copyInto(this.appParams);
        } else {
            // With no property, every getAppParam call throws ArrayIndexOutOfBoundsException.
            this.appParams = new String[0];
        }
    }

    public final void startApp() {
        // Later calls follow a pause; because started is set before the thread is created, only
        // one loop thread is ever started.
        if (this.started) {
            this.paused = true;
            setVibration(false);
            Scene scene = this.currentScene;
            if (scene != null) {
                scene.clearKeys();
            }

            this.onResume();
        } else {
            this.started = true;
            this.onCreate();
            (new Thread(this)).start();
        }
    }

    public final void run() {
        // init runs on the loop thread and outside the try, so an exception from it leaves run
        // before both the loop and destroyApp.
        this.init();

        while (this.running) {
            try {
                this.updateScene(this.currentScene);
            } catch (Throwable error) {
                // Catching Throwable keeps the loop running; the error is shown on the next pass.
                this.recordError(error);
            }
        }

        this.destroyApp(true);
    }

    public void updateScene(Scene screen) {
        if (this.pendingError != null) {
            try {
                (new MessageScreen(this, messages)).update();
            } catch (Throwable ignored) {
                this.stopLoop();
                return;
            }

            this.pendingError = null;
        } else if (screen != null) {
            if (this.keepAlive && System.currentTimeMillis() - this.lastKeepAliveTime >= 1000L) {
                device.setDeviceActive(5, true);
                this.lastKeepAliveTime = System.currentTimeMillis();
            }

            screen.tick();
            // lastFrameTime starts at 0, so the first frame's sleep is negative and the frame only
            // yields.
            long elapsed = System.currentTimeMillis() - this.lastFrameTime;
            long sleep = this.frameIntervalMs - elapsed;
            this.waitFrame(sleep);
            this.lastFrameTime = System.currentTimeMillis();
        }
    }

    public void waitFrame(long desiredSleepMs) {
        if (desiredSleepMs <= 0L || this.frameIntervalMs <= 0) {
            Thread.yield();
        } else {
            if (desiredSleepMs > this.frameIntervalMs) {
                desiredSleepMs = this.frameIntervalMs;
            }

            try {
                Thread.sleep(desiredSleepMs);
            } catch (InterruptedException ignored) {
            }
        }

    }

    public final void setFrameInterval(int ms) {
        // Negative intervals become 0, and an interval of 0 makes every waitFrame call yield
        // instead of sleeping.
        if (ms <= 0) {
            ms = 0;
        }

        this.frameIntervalMs = ms;
    }

    public final void recordError(Throwable error) {
        // Later errors are dropped while one is still waiting to be shown.
        if (this.pendingError == null) {
            this.pendingError = error;
        }

    }

    public void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        try {
            this.stopLoop();
        } catch (Throwable ignored) {
        }

        this.notifyDestroyed();
    }

    public final String getAppParam(int i) {
        return this.appParams[i];
    }

    public abstract void onResume();

    public void onCreate() {
    }

    public abstract void init();

    public final void markResumed() {
        this.paused = false;
    }

    public final void stopLoop() {
        this.running = false;
    }

    public final void setScene(Scene screen) {
        if (screen != null) {
            Display display = Display.getDisplay(this);
            if (this.currentScene != null) {
                // The canvas listener is detached and the old scene's queued keys are discarded
                // before the new scene is attached.
                this.canvas.detachListener();
                this.currentScene.clearKeys();
            }

            this.canvas.listener = screen;
            screen.clearKeys();
            if (display.getCurrent() != this.canvas) {
                display.setCurrent(this.canvas);

                // Polls every 50 ms until the canvas is shown and gives up once the loop is
                // stopped; currentScene changes only after this wait.
                while (!this.canvas.isShown() && this.running) {
                    try {
                        Thread.sleep(50L);
                    } catch (Throwable ignored) {
                    }
                }
            }

            this.currentScene = screen;
        }
    }

    public final void openUrl(String url) throws Exception {
        // platformRequest returns true when the MIDlet must exit before the request can be
        // handled, so the MIDlet exits here.
        if (this.platformRequest(url)) {
            this.notifyDestroyed();
        }
    }

    public static void setVibration(boolean enabled) {
        device.setDeviceActive(4, enabled);
    }

    public final void setKeepAlive(boolean enabled) {
        this.keepAlive = enabled;
        // Disabling also turns device 5 off and zeroes lastKeepAliveTime, so re-enabling refreshes
        // it on the next frame.
        if (!enabled) {
            device.setDeviceActive(5, false);
            this.lastKeepAliveTime = 0L;
        }

    }
}
