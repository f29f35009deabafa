package unnamed;

import game.AppTetris;

import gmode.framework.GmApplication;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Starts the MIDlet once per JVM in MicroEmulator's headless mode (no display, memory record
 * stores, classes from the test's own class loader). Its game thread is then parked, and each
 * test builds its own GameContext on that app and ticks it by hand, so frames are deterministic.
 */
final class Emu {
    private static AppTetris app;
    private static volatile boolean parked;

    private Emu() {
    }

    static synchronized AppTetris app() throws Exception {
        if (app == null) {
            File jad = File.createTempFile("apptetris", ".jad");
            jad.deleteOnExit();
            // Value 0 other than CONNECT_ON: the game starts without the network.
            try (PrintWriter w = new PrintWriter(jad, "UTF-8")) {
                w.println("MIDlet-Name: AppTetris");
                w.println("MIDlet-Vendor: game");
                w.println("MIDlet-Version: 1.0");
                w.println("MIDlet-1: AppTetris, , game.AppTetris");
                w.println("Gmode-AppParam: CONNECT_OFF http://127.0.0.1:9/ service secret user utf-8 1.0 device 0 0 0");
            }
            Headless.main(new String[] {"--usesystemclassloader", "--device", "handset240/device.xml",
                    "game.AppTetris", "--propertiesjad", jad.getAbsolutePath()});
            AppTetris started = (AppTetris) MIDletBridge.getCurrentMIDlet();
            Scene parker = new Scene(started) {
                public void update() {
                }

                public void paint(Graphics g) {
                }

                public void tick() {
                    parked = true;
                    while (true) {
                        try {
                            Thread.sleep(60000L);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            for (int i = 0; !parked; i++) {
                if (i > 2000) {
                    fail("the MIDlet's game thread never ran");
                }
                started.currentScene = parker;
                Thread.sleep(5L);
            }
            app = started;
        }
        return app;
    }

    /** A fresh install: empty record stores, a new GameContext shown as the app's scene. */
    static GameContext newGame() throws Exception {
        app();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        return restart();
    }

    /** The app started again on the record stores kept so far. */
    static GameContext restart() throws Exception {
        AppTetris a = app();
        a.running = true;
        Field error = GmApplication.class.getDeclaredField("pendingError");
        error.setAccessible(true);
        error.set(a, null);
        GameContext g = new GameContext(a);
        g.update();
        return g;
    }

    /** Painting takes most of a frame's time; long stretches of play may skip it. */
    static void paint(Scene s, boolean on) throws Exception {
        app().canvas.listener = on ? s : null;
    }

    static void ticks(Scene s, int n) {
        for (int i = 0; i < n; i++) {
            s.tick();
        }
    }

    /** Ticks until cond holds (checked before each tick). */
    static void until(Scene s, int maxTicks, BooleanSupplier cond) {
        for (int i = 0; !cond.getAsBoolean(); i++) {
            if (i >= maxTicks) {
                fail("condition not reached in " + maxTicks + " ticks");
            }
            s.tick();
        }
    }

    /** One frame with the key pressed, then one frame with it released. */
    static void press(Scene s, int key) {
        s.onKey(1, key);
        s.tick();
        s.tick();
    }

    /** Ticks g until the handler of msg has run. */
    static void toMessage(GameContext g, int msg) {
        until(g, 3000, () -> g.lastMessage == msg);
    }

    /** Boot, splash and cover skipped by key: the title menu waits for a key. */
    static GameContext atTitle() throws Exception {
        return atTitle(newGame());
    }

    static GameContext atTitle(GameContext g) {
        toMessage(g, 3586);
        press(g, 16);
        toMessage(g, 770);
        press(g, 16);
        toMessage(g, 1026);
        return g;
    }

    /** From the title into the main menu, then down to item and confirmed. */
    static GameContext chooseMenu(int item) throws Exception {
        return chooseMenu(atTitle(), item);
    }

    static GameContext chooseMenu(GameContext g, int item) {
        press(g, 16);
        toMessage(g, 1538);
        for (int i = 0; i < item; i++) {
            press(g, 15);
        }
        press(g, 16);
        return g;
    }

    static void assertNoPaintError() throws Exception {
        Field error = GmApplication.class.getDeclaredField("pendingError");
        error.setAccessible(true);
        Throwable t = (Throwable) error.get(app());
        if (t != null) {
            t.printStackTrace();
        }
        assertNull("painting threw", t);
    }

    /** A private field's value, for what the game keeps to itself. */
    static Object get(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
