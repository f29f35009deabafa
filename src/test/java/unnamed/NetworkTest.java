/*
 * Runs the certification and catalog screens against a local Python server, and checks how catalog
 * replies are parsed without one. The server is started once per class on a port picked by
 * freePort, and its output goes to a log file that one test reads back. If python3 cannot be
 * launched, server stays null and the tests that need it are skipped through Assume. Each test
 * ticks the app's current scene on the test thread with loop, so scene changes made by the game
 * are followed. Tests that point the game at the server edit the app's own appParams array and
 * restore it in a finally block.
 */
package unnamed;

import game.AppTetris;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Certification and the catalog against stubs/server/server.py, started on a free port (skipped
 * where python3 is missing), and the reply checks without a server.
 */
public class NetworkTest {
    /**
     * Null when the process could not be started; the Assume checks in the tests read this to
     * decide whether to skip.
     */
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        try {
            // The port and the extra arguments are passed straight to the script. Standard output
            // and error are merged into target/server-test.log, which
            // titleCatalogFetchesPagesFromTheServer reads to see which pages were requested.
            server = new ProcessBuilder("python3", "stubs/server/server.py", String.valueOf(port), "--certify-page", "0")
                    .redirectErrorStream(true).redirectOutput(new File("target/server-test.log")).start();
        } catch (java.io.IOException e) {
            return; // no python3: the tests that need the server are skipped
        }
        // Polls with a TCP connect every 50 ms and returns on the first one that succeeds. It
        // fails after about 200 attempts, roughly ten seconds, or sooner if the process has
        // already exited.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                if (i > 200 || !server.isAlive()) {
                    fail("the stand-in server did not start");
                }
                Thread.sleep(50L);
            }
        }
    }

    /** A port nothing listens on once this returns. */
    private static int freePort() throws java.io.IOException {
        // Port 0 lets the system choose. The socket is closed on return, so the port can be bound
        // by the server or, in the retry tests, used as an address that refuses connections.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    /** The game loop on this thread: ticks whatever scene is current until cond holds. */
    private static void loop(AppTetris app, BooleanSupplier cond) throws Exception {
        // The wall-clock limit is 15 s. The 10 ms sleep between ticks gives the screens' network
        // work time to progress, so the number of ticks needed varies from run to run.
        long end = System.currentTimeMillis() + 15000L;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            app.currentScene.tick();
            Thread.sleep(10L);
        }
    }

    /**
     * The scene the screens hand control back to. update sets shown[0], and tests poll that flag
     * to learn that the hand-back happened. A one-element array is used because the lambdas can
     * only capture effectively final variables.
     */
    private static Scene returnScene(AppTetris app, boolean[] shown) {
        return new Scene(app) {
            public void update() {
                shown[0] = true;
            }

            public void tick() {
            }

            public void paint(Graphics g) {
            }
        };
    }

    @Test
    public void certifyBringsTheCatalogPagesThenReturnsToTheGame() throws Exception {
        Assume.assumeTrue("python3 runs the stand-in server", server != null);
        Emu.newGame();
        AppTetris app = Emu.app();
        boolean[] returned = {false};
        String url = "http://127.0.0.1:" + port + "/";
        CertifyScreen certify = new CertifyScreen(app, returnScene(app, returned), true,
                url, "service", "secret", "user", "utf-8", "1.0", "device", 3, 4, 1, null);
        // This is the app's own array, so changing index 1 redirects the catalog's requests. The
        // jad value is put back in finally so later tests see the original parameters.
        String[] params = (String[]) Emu.get(app, "appParams");
        String jad = params[1];
        params[1] = url; // where the catalog sends its requests
        try {
            certify.update();
            // The certification reply carries the pages, so the catalog comes first.
            loop(app, () -> app.currentScene instanceof CommunicationScreen);
        } finally {
            params[1] = jad;
        }
        Scene catalog = app.currentScene;
        CatalogFrame frame = (CatalogFrame) Emu.get(certify, "catalog");
        assertEquals(0, frame.currentPage);
        RecordStore rs = RecordStore.openRecordStore("forCertifyCanvas_Version", false);
        DataInputStream version = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // The version record holds a boolean and then the version number, which must equal the 3
        // given to the constructor.
        assertTrue(version.readBoolean());
        assertEquals("version kept", 3, version.readInt());

        // Page 0: text, link to page 1, link to page 2, URL, quit.
        KeyBuffer keys = new KeyBuffer();
        // Six keys are queued for the six handleInput calls below, which consume them in order.
        for (int key : new int[] {15, 15, 15, 16, 15, 15}) {
            keys.push(key);
        }
        assertEquals(0, frame.handleInput(catalog, keys) + frame.handleInput(catalog, keys) + frame.handleInput(catalog, keys));
        assertEquals("open the URL", 16, frame.handleInput(catalog, keys));
        // This URL comes from the page content the server sent, not from the test's own port.
        assertEquals("http://127.0.0.1:8766/", frame.getCurrentUrl());
        assertEquals(0, frame.handleInput(catalog, keys) + frame.handleInput(catalog, keys));
        keys.push(16);
        assertEquals("quit item (the last, where the cursor stops)", Integer.MIN_VALUE, frame.handleInput(catalog, keys));
        // Two presses move the cursor back two items, from quit past the URL to the link to page
        // 2.
        for (int i = 0; i < 2; i++) {
            keys.push(12);
            frame.handleInput(catalog, keys);
        }
        catalog.onKey(1, 16); // the link to page 2, which came with certification
        catalog.tick();
        assertEquals(2, frame.currentPage);
        assertEquals(4, Emu.get(catalog, "state"));
        catalog.onKey(1, 18); // reload: the page is asked of the server named in the parameters
        catalog.tick();
        // Ends either when the scene changes or when state returns to 4; the assertSame that
        // follows tells the two cases apart.
        loop(app, () -> app.currentScene != catalog || (Integer) Emu.get(catalog, "state") == 4);
        assertSame(catalog, app.currentScene);
        assertEquals(2, frame.currentPage);
        catalog.onKey(1, 17); // back: the certify screen hands over to the game
        loop(app, () -> returned[0]);
        Emu.assertNoPaintError();
    }

    @Test
    public void titleCatalogFetchesPagesFromTheServer() throws Exception {
        Assume.assumeTrue("python3 runs the stand-in server", server != null);
        GameContext g = Emu.atTitle();
        AppTetris app = Emu.app();
        String[] params = (String[]) Emu.get(app, "appParams");
        // Both index 0 and index 1 are changed, so the whole array is cloned and copied back with
        // arraycopy.
        String[] jad = params.clone();
        params[0] = "CONNECT_ON";
        params[1] = "http://127.0.0.1:" + port + "/";
        try {
            Emu.press(g, 3);
            Scene catalog = app.currentScene;
            assertTrue(catalog instanceof CommunicationScreen);
            // The first tick shows the prompt, and key 16 answers it so the request starts.
            catalog.tick(); // the yes/no prompt
            catalog.onKey(1, 16);
            // The private scene field is null until the screen creates it, so the null check must
            // come before the cast.
            loop(app, () -> Emu.get(catalog, "scene") != null && ((CatalogFrame) Emu.get(catalog, "scene")).hasPages()
                    && (Integer) Emu.get(catalog, "state") == 4);
            CatalogFrame frame = (CatalogFrame) Emu.get(catalog, "scene");
            assertEquals(0, frame.currentPage);
            catalog.onKey(1, 15);
            catalog.tick();
            catalog.onKey(1, 16); // link to page 1: a new request
            loop(app, () -> frame.currentPage == 1 && frame.hasPages() && (Integer) Emu.get(catalog, "state") == 4);
            catalog.onKey(1, 17);
            loop(app, () -> app.currentScene == g && g.lastMessage == 1026);
        } finally {
            System.arraycopy(jad, 0, params, 0, jad.length);
        }
        // Both page requests must appear in the server log, which shows that following the link
        // made a second request.
        String log = new String(java.nio.file.Files.readAllBytes(new File("target/server-test.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("catalog page=0 type=1") && log.contains("catalog page=1 type=1"));
        Emu.assertNoPaintError();
    }

    @Test
    public void certifyWithoutAServerOffersARetry() throws Exception {
        Emu.newGame();
        AppTetris app = Emu.app();
        // Nothing listens on this port, so each connection attempt is refused.
        int closed = freePort();
        CertifyScreen certify = new CertifyScreen(app, returnScene(app, new boolean[1]), true,
                "http://127.0.0.1:" + closed + "/", "service", "secret", "user", "utf-8", "1.0", "device", 0, 0, 0, null);
        certify.update();
        // Three failed attempts, one a second.
        loop(app, () -> app.currentScene instanceof MessageScreen);
        // On the message screen, key 18 retries and makes certify the current scene again.
        app.currentScene.onKey(1, 18);
        app.currentScene.tick();
        assertSame("retry", certify, app.currentScene);
    }

    /** The resource store's record: resources done, bytes received, then the data. */
    private static void assertResources(int done, String data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("forCertifyCanvas_Resource", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(done, in.readShort());
        // The header is a 2-byte short plus a 4-byte int, hence 6. For example, two bodies of L
        // bytes each give a record of 2L + 6 bytes with a stored length of 2L.
        assertEquals(record.length - 6, in.readInt());
        assertEquals(data, new String(record, 6, record.length - 6, "UTF-8"));
    }

    @Test
    public void resourcesAreStoredOnceEachAfterARetryOrAPartialStart() throws Exception {
        Assume.assumeTrue("python3 runs the stand-in server", server != null);
        Emu.newGame();
        AppTetris app = Emu.app();
        int closed = freePort();
        String url = "http://127.0.0.1:" + port + "/";
        String body = "Stand-in catalog server: the handset POSTs here.\n"; // its answer to a GET
        // The second resource points at a port with no listener, so it fails while the first one
        // succeeds and is saved.
        String[] names = {url + "a", "http://127.0.0.1:" + closed + "/b"};
        boolean[] returned = {false};
        CertifyScreen certify = new CertifyScreen(app, returnScene(app, returned), false,
                url, "service", "secret", "user", "utf-8", "1.0", "device", 0, 0, 0, names);
        certify.update();
        // The second resource fails three times; the retry goes on from the saved first one.
        loop(app, () -> app.currentScene instanceof MessageScreen);
        assertResources(1, body);
        // The screen was given this same array, so the retry fetches b from the server.
        names[1] = url + "b";
        app.currentScene.onKey(1, 18);
        loop(app, () -> returned[0]);
        assertResources(2, body + body);

        // A record of a download cut short is dropped, and both are fetched again.
        RecordStore rs = RecordStore.openRecordStore("forCertifyCanvas_Resource", false);
        // Nine bytes: a count of 1, a length of 3, then three data bytes. This is the record of a
        // run that saved only one resource.
        rs.setRecord(1, new byte[] {0, 1, 0, 0, 0, 3, 'o', 'l', 'd'}, 0, 9);
        rs.closeRecordStore();
        returned[0] = false;
        new CertifyScreen(app, returnScene(app, returned), false,
                url, "service", "secret", "user", "utf-8", "1.0", "device", 0, 0, 0, names).update();
        loop(app, () -> returned[0]);
        // Two bodies and no old bytes show that the short record was discarded and both resources
        // were fetched again.
        assertResources(2, body + body);
    }

    /**
     * Four ints: 1, 4, the record type, then Integer.MAX_VALUE. The test sends type 7, which is
     * skipped and still reads as success, and Integer.MAX_VALUE - 1, which makes readFrom return
     * false.
     */
    private static byte[] reply(int type) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(4);
        out.writeInt(type);
        out.writeInt(Integer.MAX_VALUE);
        return bytes.toByteArray();
    }

    @Test
    public void catalogRepliesThatFailShowTheRetryMessage() throws Exception {
        Emu.newGame();
        AppTetris app = Emu.app();
        // The frame's size matches the 240-pixel handset used by the emulator.
        CatalogFrame frame = new CatalogFrame(0, 0, 240, 240);
        frame.initialize();
        CommunicationScreen screen = new CommunicationScreen(app, returnScene(app, new boolean[1]), frame);
        screen.update();
        assertTrue("an unknown record is skipped", screen.readFrom(new ByteArrayInputStream(reply(7)), 200));
        screen.tick();
        assertFalse("aborted reply", screen.readFrom(new ByteArrayInputStream(reply(Integer.MAX_VALUE - 1)), 200));
        screen.tick();
        assertTrue(app.currentScene instanceof MessageScreen);
        app.currentScene.onKey(1, 18); // retry returns to the catalog screen
        app.currentScene.tick();
        assertSame(screen, app.currentScene);

        CommunicationScreen second = new CommunicationScreen(app, returnScene(app, new boolean[1]), frame);
        second.update();
        for (int i = 1; i <= 3; i++) {
            // An empty body with status 503 fails every time. The screen stays current after the
            // first and second failures and is replaced after the third.
            assertFalse(second.readFrom(new ByteArrayInputStream(new byte[0]), 503));
            second.tick();
            assertEquals("failure " + i, i < 3, app.currentScene == second);
        }
    }
}
