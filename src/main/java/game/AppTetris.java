/*
 * Runs the game loop on top of GmApplication. init builds a GameContext and passes eleven
 * application parameters to a CertifyScreen. Each loop pass through updateScene either shows the
 * pending error message or ticks the current scene and then sleeps. Pacing corrects for drift
 * because lateness carries any oversleep or overrun into the next frame's sleep. updateFps
 * recomputes fps about once per second of nominal frame time, and onResume only raises resetTimer,
 * which the next frame consumes.
 */
package game;

import gmode.framework.GmApplication;

import unnamed.CertifyScreen;
import unnamed.GameContext;
import unnamed.MessageScreen;
import unnamed.Scene;

public final class AppTetris extends GmApplication {
    private static final String[] errorMessages = {"エラーが発生しました", "アプリを終了してください"};
    private long startTime;
    private boolean keepAlive = true;
    private long lastKeepAliveTime;
    private long frameStart = 0L;
    /**
     * Milliseconds the previous frame ran past its target, either oversleep after Thread.sleep or
     * the overrun when no sleep was possible; it is subtracted from the next frame's sleep.
     */
    private long lateness = 0L;
    private int yieldCount = 0;
    private long frameCount = 0L;
    /**
     * Sums nominal frame intervals rather than wall time; the window closes when the sum reaches
     * 1000.
     */
    private long fpsWindowElapsed = 0L;
    private long fpsWindowStart = 0L;
    public long fps = 0L;
    public boolean lagging = false;
    private boolean resetTimer;

    public AppTetris() {
        this.fpsWindowElapsed = 0L;
        this.startTime = System.currentTimeMillis();
        this.fpsWindowStart = System.currentTimeMillis();
        this.setFrameInterval(this.frameIntervalMs);
    }

    public final void onCreate() {
    }

    /**
     * Needs at least eleven application parameters, and parameters 8 to 10 must parse as integers,
     * or this throws before the loop starts.
     */
    public final void init() {
        GameContext ctx = new GameContext(this);
        (new CertifyScreen(this, ctx, this.getAppParam(0).equals("CONNECT_ON"), this.getAppParam(1), this.getAppParam(2),
                this.getAppParam(3), this.getAppParam(4), this.getAppParam(5), this.getAppParam(6),
                this.getAppParam(7), Integer.parseInt(this.getAppParam(8)), Integer.parseInt(this.getAppParam(9)),
                Integer.parseInt(this.getAppParam(10)), null)).update();
    }

    public final void onResume() {
        // Raised on resume so the next frame restarts startTime after its tick, keeping the time
        // spent paused out of the frame measurement.
        this.resetTimer = true;
    }

    public final void updateScene(Scene screen) {
        if (this.pendingError != null) {
            try {
                (new MessageScreen(this, errorMessages)).update();
            } catch (Throwable e) {
                this.stopLoop();
                return;
            }

            this.pendingError = null;
        } else if (screen != null) {
            if (this.keepAlive && System.currentTimeMillis() - this.lastKeepAliveTime >= 1000L) {
                this.lastKeepAliveTime = System.currentTimeMillis();
            }

            screen.tick();
            if (this.resetTimer) {
                this.startTime = System.currentTimeMillis();
                this.lateness = 0L;
                this.resetTimer = false;
            }

            this.frameStart = System.currentTimeMillis();
            long elapsed = this.frameStart - this.startTime;
            // Example: interval 100, 30 ms since startTime and 5 ms lateness give a 65 ms sleep;
            // 120 ms elapsed gives 100 - 125 = -25, which takes the late path.
            long sleep = this.frameIntervalMs - (elapsed + this.lateness);
            this.waitFrame(sleep);
            this.startTime = System.currentTimeMillis();
            this.updateFps();
        }
    }

    public final void waitFrame(long desiredSleepMs) {
        if (desiredSleepMs <= 0L || this.frameIntervalMs <= 0) {
            // Running late: carry the overrun into the next frame and yield every third late frame.
            this.lateness = Math.abs(desiredSleepMs);
            this.lagging = true;
            ++this.yieldCount;
            if (this.yieldCount >= 3) {
                Thread.yield();
                this.yieldCount = 0;
                // Yielding also clears lagging, so lagging reads true only after the first two of
                // each three consecutive late frames.
                this.lagging = false;
            }

        } else {
            this.lagging = false;
            long actualSleep = Math.min(desiredSleepMs, this.frameIntervalMs);

            try {
                Thread.sleep(actualSleep);
            } catch (InterruptedException e) {
            }

            long now = System.currentTimeMillis();
            this.lateness = now - this.frameStart - actualSleep;
            this.yieldCount = 0;
        }
    }

    private void updateFps() {
        ++this.frameCount;
        this.fpsWindowElapsed += this.frameIntervalMs;
        if (this.fpsWindowElapsed >= 1000L) {
            long now = System.currentTimeMillis();
            long elapsed = now - this.fpsWindowStart;
            if (elapsed < 1L) {
                elapsed = 1L;
            }

            // Example: 10 frames at 100 ms close the window, and if they took 1250 ms of real
            // time, fps is 10 * 1000 / 1250 = 8. With an interval of 0 the window never closes and
            // fps keeps its last value.
            this.fps = this.frameCount * 1000L / elapsed;
            this.frameCount = 0L;
            this.fpsWindowElapsed = 0L;
            this.fpsWindowStart = now;
        }
    }

    public final void clearLagging() {
        this.lagging = false;
    }
}
