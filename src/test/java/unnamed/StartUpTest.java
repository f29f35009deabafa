/*
 * Drives the game through the Emu harness to check start-up: resource loading up to message 515,
 * the title and menu messages with their back and quit paths, the parsing of each stage's info
 * file into the note track's hit times, the help pages, and the error screen a failing frame leads
 * to. Progress is read from lastMessage, subState and loaded fields. Keys are pressed by id, as in
 * the key mask: 12 up, 14 right, 15 down, 16 fire, 17 and 18 the soft keys.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.AppTetris;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Boot, loading and the message stack that carries the title and menus. */
public class StartUpTest {

    /**
     * Fails naming the array and the index of the first null, so a resource that did not load is
     * reported by position.
     */
    private static void assertNoNull(String what, Object[] slots) {
        assertNotNull(what, slots);
        for (int i = 0; i < slots.length; i++) {
            assertNotNull(what + "[" + i + "]", slots[i]);
        }
    }

    @Test
    public void bootLoadsEveryResourceStep() throws Exception {
        GameContext g = Emu.newGame();
        // 515 binds the loaded resources and hands over to the splash (3585).
        Emu.toMessage(g, 515);
        assertEquals(137, g.loadProgress[0]);
        assertTrue("text table too short", g.texts.length >= 360);
        assertNoNull("texts", g.texts);
        assertTrue(g.staffCount > 0);
        assertNoNull("staffNames", g.staffNames);
        assertTrue("wave frames", g.waveFrames.length >= 7 && g.waveWidth > 0 && g.waveHeight > 0);
        // A frame w by h pixels at one bit per pixel takes ceil(w / 8) bytes per row times h rows;
        // 50 by 40 gives 7 x 40 = 280 bytes, which must fit within waveTime, and waveTime within
        // 4800.
        assertTrue("1 bit per pixel in a 4800-byte frame",
                (g.waveWidth + 7) / 8 * g.waveHeight <= g.waveTime && g.waveTime <= 4800);
        for (int type = 0; type < 4; type++) {
            assertNoNull("images " + type, g.getImages(type));
        }
        assertNoNull("common phrases", g.getPhraseLoaders(0));
        assertNoNull("BGM phrases", g.getPhraseLoaders(1));
        assertTrue(g.albumList.itemCount > 0);
        for (int i = 0; i < g.albumList.itemCount; i++) {
            assertNotNull("album title " + i, g.albumList.getItem(i).title);
        }
        StageScores[] tables = (StageScores[]) Emu.get(g, "stageTables");
        assertNoNull("condition tables", tables);
        assertEquals("conditions per stage", 5, Emu.get(g, "conditionCount"));
        // The recoloured images decode to the size of the PNG they were made from.
        Image pal = g.getImage(2, 3);
        assertEquals(g.getImage(0, 42).getWidth(), pal.getWidth());
        // Three more ticks must move the splash from 3585 on to 3586.
        Emu.ticks(g, 3);
        assertEquals(3586, g.lastMessage);
        Emu.assertNoPaintError();
    }

    @Test
    public void titleMenusRunOnTheMessageStack() throws Exception {
        GameContext g = Emu.atTitle();
        // Back at the title opens the quit dialog above the title's own entry message.
        Emu.press(g, 17);
        Emu.toMessage(g, 1029);
        Emu.press(g, 17);
        assertEquals("the title resumes from the queue", 1025, g.lastMessage);
        // Main menu, item 4 (settings) runs above 1537; leaving it pops back into the menu.
        Emu.press(g, 16);
        Emu.toMessage(g, 1538);
        // Four presses of down step the selection from 0 to item 4.
        for (int i = 0; i < 4; i++) {
            Emu.press(g, 15);
        }
        assertEquals(4, g.selectedMenu);
        Emu.press(g, 16);
        Emu.toMessage(g, 1794);
        Emu.press(g, 17);
        Emu.toMessage(g, 1538);
        // Up wraps round to the modes: item 0 starts mode 0 play.
        for (int i = 0; i < 4; i++) {
            Emu.press(g, 12);
        }
        assertEquals(0, g.selectedMenu);
        Emu.press(g, 16);
        Emu.toMessage(g, 2817);
        assertEquals(0, g.playMode);
        Emu.toMessage(g, 2819);
        // Waits up to 100 ticks for subState 20, by which point the first piece must have spawned.
        Emu.until(g, 100, () -> g.subState == 20);
        assertTrue(g.stageLogic.moveController.piece.spawned);
        // Quit: yes ends the loop.
        GameContext q = Emu.atTitle();
        Emu.press(q, 17);
        Emu.press(q, 15);
        Emu.press(q, 16);
        assertFalse(Emu.app().running);
        Emu.assertNoPaintError();
    }

    @Test
    public void stageFilesParseAndFeedTheNoteTrack() throws Throwable {
        GameContext g = Emu.newGame();
        Emu.toMessage(g, 515);
        int stages = g.albumList.itemCount;
        assertTrue("bgm00-07 and eight replay slots", stages <= 8);
        StageScores[] courses = (StageScores[]) Emu.get(g, "stageTables");
        assertTrue("five courses can be chosen", courses.length >= 5);
        for (StageScores course : courses) {
            // Every course must hold goals for at least as many stages as the album lists, and
            // each of those rows must set at least one positive goal.
            assertTrue(course.linesPerLevel > 0 && course.stageCount >= stages);
            for (int s = 0; s < stages; s++) {
                int[] goal = course.getRow(s);
                assertTrue("a goal to show", goal[0] > 0 || goal[1] > 0 || goal[2] > 0 || goal[3] > 0);
            }
        }
        for (int s = 0; s < stages; s++) {
            SaveFile info = new SaveFile();
            info.load(new DataInputStream(getClass().getResourceAsStream("/infoBgm0" + TableConstants.infoIds[s] + ".bin")));
            int files = info.getHeaderValue(1);
            int rotate = info.getHeaderValue(3);
            int hardDrop = info.getHeaderValue(4);
            assertTrue("sound effects 0-4 of stage " + s, files - rotate - hardDrop >= 5);
            for (int f = 3; f < 3 + files; f++) {
                // Phrase files are numbered from 3, so files 3 through 2 + files are each
                // constructed, and one that is missing throws from the Phrase constructor.
                new AudioPhraseLoader("/bgm0" + s + "/" + f + ".bin");
            }
            // Each note picks a beat sound among the stage's rotate (block 3) or hard-drop ones.
            for (int block = 3; block <= 4; block++) {
                ChunkTable table = info.getFirstBlock(block);
                // Row 0 of each chunk gives a sound per step for each of the getFirstCount(2)
                // steps, and it must stay below the sound count for its block.
                for (int i = 0; i < table.valueCount; i++) {
                    for (int n = 0; n < info.getFirstCount(2); n++) {
                        int sound = table.getChunk(table.getValue(i)).get(0, n);
                        assertTrue(0 <= sound && sound < (block == 3 ? rotate : hardDrop));
                    }
                }
            }
            g.stageInfo = info;
            RhythmNoteTrack notes = g.rhythmBar;
            notes.load();
            // load must give more than one section, a positive last hit time and times in
            // non-decreasing order.
            assertTrue(notes.sectionCount > 1 && notes.hitTimes[notes.sectionCount - 1] > 0);
            for (int i = 1; i < notes.sectionCount; i++) {
                assertTrue("notes in time order", notes.hitTimes[i - 1] <= notes.hitTimes[i]);
            }
            // Each time is the running total of the note lengths in tenths of a tick, rounded.
            ChunkTable a = info.getFirstBlock(3);
            int steps = info.getFirstCount(2);
            int tenths = 0;
            for (int i = 0; i < a.valueCount * steps; i++) {
                // Each step's length from row 1 is scaled by speed / 100 into tenths of a tick and
                // rounded to a whole tenth before the running total is rounded to ticks: length 12
                // at speed 150 gives (12 * 10 * 150 / 100 + 5) / 10 = 18 tenths, shown as (18 + 5)
                // / 10 = 2 ticks. Rounding the total, not each step, keeps the error within half a
                // tick.
                tenths += (a.getChunk(a.getValue(i / steps)).get(1, i % steps) * 10 * notes.speed / 100 + 5) / 10;
                assertEquals("note " + i + " of stage " + s, (tenths + 5) / 10, notes.hitTimes[i]);
            }
        }
    }

    @Test
    public void helpShowsAllPagesAndGoesBack() throws Exception {
        GameContext g = Emu.chooseMenu(6);
        Emu.toMessage(g, 2562);
        for (int page = 1; page <= 29; page++) {
            Emu.press(g, 14);
            Emu.ticks(g, 8); // pages 12-15 animate
        }
        assertEquals("29 pages, then round to the first", 0, g.albumIndex);
        Emu.press(g, 17);
        Emu.toMessage(g, 1538);
        Emu.assertNoPaintError();
    }

    @Test
    public void aFrameThatThrowsShowsTheErrorScreenOnce() throws Exception {
        Emu.restart();
        AppTetris app = Emu.app();
        // The scene's tick throws on every frame, so only the error path can replace it.
        Scene broken = new Scene(app) {
            public void update() {
            }

            public void paint(Graphics g) {
            }

            public void tick() {
                throw new IllegalStateException("a frame fails");
            }
        };
        // As GmApplication.run does: the frame throws, the error is recorded, the next frame runs.
        try {
            app.updateScene(broken);
        } catch (Throwable error) {
            app.recordError(error);
        }
        // After recordError the next update must switch to a MessageScreen; updating that screen
        // again must keep it, so the error is shown once and the app keeps running until the left
        // soft key is pressed on it.
        app.updateScene(broken);
        Scene shown = app.currentScene;
        assertTrue(shown instanceof MessageScreen);
        app.updateScene(shown);
        assertSame("shown once", shown, app.currentScene);
        assertTrue(app.running);
        shown.onKey(1, 17);
        app.updateScene(shown);
        assertFalse("the left soft key ends the app", app.running);
    }
}
