package unnamed;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Settings and records, written to rms:// record stores and read back when the app starts again. */
public class SaveTest {

    private static int[] settings(GameContext g) {
        int[] v = new int[5];
        for (int i = 0; i < 5; i++) {
            v[i] = g.controller.getSetting(i);
        }
        return v;
    }

    @Test
    public void settingsAreSavedAndLoadedAtStart() throws Exception {
        GameContext g = Emu.chooseMenu(4);
        Emu.toMessage(g, 1794);
        assertArrayEquals("defaults", new int[] {1, 4, 0, 0, 0}, settings(g));
        Emu.press(g, 14); // ghost off
        Emu.press(g, 15);
        Emu.press(g, 14); // volume 5
        Emu.press(g, 15);
        Emu.press(g, 16); // BGM list: default, then the songs of the stages reached
        Emu.toMessage(g, 3842);
        Emu.press(g, 14);
        Emu.ticks(g, 12); // the disc turns to song 1
        Emu.press(g, 16); // preview it
        Emu.ticks(g, 10);
        Emu.press(g, 16);
        Emu.press(g, 3); // set it?
        Emu.press(g, 16); // yes
        Emu.press(g, 17);
        Emu.toMessage(g, 1794);
        Emu.press(g, 15);
        Emu.press(g, 15);
        Emu.press(g, 16); // key type screen
        Emu.toMessage(g, 2050);
        Emu.press(g, 13); // type 7 (wraps)
        Emu.press(g, 16);
        Emu.toMessage(g, 1794);
        Emu.press(g, 17);
        Emu.toMessage(g, 1538);
        assertArrayEquals(new int[] {0, 5, 1, 0, 7}, settings(g));

        GameContext r = Emu.restart();
        r.tick(); // boot step 257 reads the stores
        assertArrayEquals(new int[] {0, 5, 1, 0, 7}, settings(r));
        // Key type 7 ends play on the left soft key.
        Emu.chooseMenu(Emu.atTitle(r), 0);
        Emu.toMessage(r, 2819);
        PlayTest.awaitPiece(r);
        Emu.press(r, 18);
        assertEquals(2819, r.lastMessage);
        Emu.press(r, 17);
        Emu.toMessage(r, 3074);

        // A damaged settings record resets every saved value.
        RecordStore rs = RecordStore.openRecordStore("_savefile_data_0", false);
        rs.setRecord(1, new byte[] {0, 0, 0}, 0, 3);
        rs.closeRecordStore();
        GameContext d = Emu.restart();
        d.tick();
        assertArrayEquals(new int[] {1, 4, 0, 0, 0}, settings(d));
        Emu.assertNoPaintError();
    }

    @Test
    public void anEmptyRecordReadsAsAnEmptyStream() throws Exception {
        Emu.app();
        RecordStreamConnection written = new RecordStreamConnection("empty");
        written.openOutputStream();
        written.close();
        RecordStreamConnection read = new RecordStreamConnection("empty");
        assertEquals(-1, read.openInputStream().read());
        read.close();
    }

    @Test
    public void resultEntersTheRecordsAndSurvivesRestart() throws Exception {
        GameContext g = Emu.chooseMenu(0);
        Emu.toMessage(g, 2819);
        PlayTest.awaitPiece(g);
        Piece p = g.stageLogic.moveController.piece;
        int score = 2 * (p.ghostY - p.posY);
        Emu.press(g, 2);
        assertEquals(score, g.stageLogic.stats.points);
        // Pause, then the last item (quit) ends the game with a result.
        Emu.press(g, 18);
        Emu.toMessage(g, 3074);
        Emu.press(g, 12);
        Emu.press(g, 16);
        Emu.until(g, 300, () -> g.subState == 133);
        Emu.press(g, 16);
        Emu.toMessage(g, 3330);
        HighScoreTable saved = (HighScoreTable) Emu.get(g, "scoreBoard");
        assertEquals(score, saved.getValue(0, 0, 0));
        Emu.press(g, 16);
        Emu.toMessage(g, 1026);

        GameContext r = Emu.restart();
        r.tick();
        HighScoreTable loaded = (HighScoreTable) Emu.get(r, "scoreBoard");
        assertArrayEquals(saved.entries, loaded.entries);
        // The records screen shows them.
        Emu.chooseMenu(Emu.atTitle(r), 5);
        Emu.toMessage(r, 2306);
        Emu.ticks(r, 2);
        Emu.assertNoPaintError();
    }
}
