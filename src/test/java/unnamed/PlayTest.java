package unnamed;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Play as GameContext drives GameController, Board, PieceQueue and PlayerStats (key type 0). */
public class PlayTest {

    /** Rows 20-23 full except one column, as if earlier pieces had been locked there. */
    static void fillBottomExcept(Board b, int column) {
        for (int r = 20; r < 24; r++) {
            for (int c = 2; c < 12; c++) {
                b.cells[r][c] = (byte) (c == column ? 0 : 2);
            }
            b.rowState[r] = 1;
        }
    }

    /** Waits for the next piece; false when play has ended instead. */
    static boolean awaitPiece(GameContext g) {
        Emu.until(g, 300, () -> g.subState == 20 && g.stageLogic.moveController.piece.spawned || g.subState >= 100);
        return g.subState == 20;
    }

    /** An I dropped into a well beside four full rows; the piece after it is an I again. */
    private static void fourLines(GameContext g) {
        if (awaitPiece(g)) {
            g.stageLogic.pieceQueue.preview[0] = 6;
            fillBottomExcept(g.stageLogic.moveController, 7);
            Emu.press(g, 5);
            Emu.press(g, 2);
        }
    }

    @Test
    public void modeZeroFallMoveRotateHoldDropClearAndLevel() throws Exception {
        GameContext g = Emu.chooseMenu(0);
        Emu.toMessage(g, 2817);
        GameController c = g.stageLogic;
        Board b = c.moveController;
        Piece p = b.piece;
        c.pieceQueue.preview[0] = 1; // a T, then an I
        c.pieceQueue.preview[1] = 6;
        awaitPiece(g);
        assertEquals(1, p.type);
        assertEquals(6, p.posX);
        // Gravity at level 0: one row per second (20 frames).
        int y = p.posY;
        Emu.ticks(g, 19);
        assertEquals(y, p.posY);
        Emu.ticks(g, 1);
        assertEquals(y + 1, p.posY);
        Emu.press(g, 15); // soft drop: a row, a point
        assertEquals(y + 2, p.posY);
        assertEquals(1, c.stats.points);
        Emu.press(g, 13);
        assertEquals(5, p.posX);
        Emu.press(g, 5); // clockwise
        assertEquals(1, p.orientation);
        for (int i = 0; i < 4; i++) {
            Emu.press(g, 13);
        }
        assertEquals("stopped by the wall", 2, p.posX);
        Emu.press(g, 5); // the wall is in the way: kicked one column right
        assertEquals(2, p.orientation);
        assertEquals(3, p.posX);
        Emu.press(g, 1); // counter-clockwise
        assertEquals(1, p.orientation);
        // Hold keeps the T and brings in the I.
        Emu.press(g, 0);
        assertEquals(6, p.type);
        assertEquals(1, c.heldType);
        c.pieceQueue.preview[0] = 6; // the piece after it is an I too
        int drops = 0;
        for (int round = 1; round <= 2; round++) {
            fillBottomExcept(b, 7);
            Emu.press(g, 5); // the I stands up in column 7
            assertEquals(7, p.posX);
            drops += p.ghostY - p.posY;
            Emu.press(g, 2); // hard drop
            awaitPiece(g);
            for (int col = 2; col < 12; col++) {
                assertEquals("cleared", 0, b.cells[23][col]);
            }
            assertEquals(4 * round, c.stats.lines);
            assertEquals(round, c.stats.fourLineClears);
        }
        // 800 for a four-line clear, 1200 for the next one in a row, 2 per row hard dropped.
        assertEquals(1 + 800 + 1200 + 2 * drops, c.stats.points);
        assertEquals("level up after 32 of 20 line points", 1, c.stats.level);
        Emu.assertNoPaintError();
    }

    private static boolean resting(Piece p) {
        return p.spawned && p.posY == p.ghostY;
    }

    @Test
    public void restingPieceLocksAfter500msOrOn15thMove() throws Exception {
        GameContext g = Emu.chooseMenu(0);
        Emu.toMessage(g, 2819);
        Piece p = g.stageLogic.moveController.piece;
        for (int n = 0; n < 2; n++) {
            awaitPiece(g);
            while (!resting(p)) {
                Emu.press(g, 15);
            }
            g.tick(); // contact
            if (n == 0) {
                for (int move = 1; move < 15; move++) {
                    Emu.press(g, move % 2 == 1 ? 13 : 14);
                    assertTrue("still moving after " + move, resting(p) && g.subState == 20);
                }
                Emu.press(g, 13);
            } else {
                Emu.ticks(g, 8);
                assertTrue(resting(p) && g.subState == 20);
                Emu.ticks(g, 2);
            }
            assertFalse("locked", resting(p) && g.subState == 20);
        }
    }

    @Test
    public void modeZeroMakesTheFirstTAfterAMinuteTheSpecialPiece() throws Exception {
        GameContext g = Emu.chooseMenu(0);
        Emu.toMessage(g, 2819);
        GameController c = g.stageLogic;
        Piece p = c.moveController.piece;
        Emu.paint(g, false);
        Emu.until(g, 1300, () -> c.fallTimer >= 60000);
        Emu.paint(g, true);
        for (int n = 0; awaitPiece(g) && p.type != 8; n++) {
            assertTrue("a T within two bags", n < 16);
            for (int i = 0; i < 3 * (n % 3 - 1) * (n % 3 - 1); i++) {
                Emu.press(g, n % 3 == 0 ? 13 : 14); // left, middle, right in turn
            }
            Emu.press(g, 2);
        }
        assertEquals(8, p.type);
        assertTrue("the minute starts again", c.fallTimer < 60000);
        Emu.press(g, 2);
        awaitPiece(g);
        Emu.assertNoPaintError();
    }

    @Test
    public void modeZeroStopsAfterLevel15AndMayGoOnUnscored() throws Exception {
        GameContext g = Emu.atTitle();
        Emu.press(g, 16);
        Emu.toMessage(g, 1538);
        Emu.press(g, 13); // start level wraps round to the last of 15
        Emu.press(g, 16);
        Emu.toMessage(g, 2817);
        GameController c = g.stageLogic;
        assertEquals(14, c.stats.level);
        c.pieceQueue.preview[0] = 6;
        for (int i = 0; i < 4 && g.subState < 100; i++) {
            fourLines(g);
        }
        Emu.until(g, 300, () -> g.subState == 102); // continue or end?
        assertTrue(c.reachedBottom);
        assertEquals(14, c.stats.level);
        Emu.press(g, 12);
        Emu.press(g, 16); // continue
        int score = c.stats.points;
        int lines = c.stats.lines;
        fourLines(g);
        awaitPiece(g);
        assertEquals(lines + 4, c.stats.lines);
        assertEquals("no points after the end", score, c.stats.points);
    }

    @Test
    public void courseOfEightStagesEndsWithTheStaffRoll() throws Exception {
        GameContext g = Emu.chooseMenu(1);
        Emu.toMessage(g, 1539);
        Emu.press(g, 16); // course 0
        GameController c = g.stageLogic;
        Emu.paint(g, false);
        for (int stage = 0; stage < 8; stage++) {
            Emu.toMessage(g, 2822);
            assertEquals(stage, c.stats.stageIndex);
            c.pieceQueue.preview[0] = 6;
            Emu.press(g, 16);
            Emu.toMessage(g, 2819);
            while (g.subState < 100) {
                fourLines(g);
            }
            Emu.until(g, 1000, () -> g.subState == 102); // after the queued clear effects
            Emu.press(g, 16);
            Emu.until(g, 100, () -> g.subState == 113 || g.subState == 111);
            assertEquals("goal of stage " + stage + " met", 113, g.subState);
            Emu.press(g, 16); // next
        }
        Emu.paint(g, true);
        Emu.until(g, 10, () -> g.subState == 123);
        Emu.until(g, 2000, () -> g.subPhase == 2); // shapes, then the staff roll
        Emu.press(g, 17);
        Emu.toMessage(g, 3330);
        HighScoreTable records = (HighScoreTable) Emu.get(g, "scoreBoard");
        assertEquals("last stage, all cleared", 0x80000007, records.getValue(1, 0, 7));
        Emu.assertNoPaintError();
    }

    @Test
    public void failedStageIsRetriedWithATicketOrGivenUp() throws Exception {
        GameContext g = Emu.chooseMenu(1);
        Emu.toMessage(g, 1539);
        Emu.press(g, 16);
        Emu.toMessage(g, 2822);
        Emu.press(g, 16);
        awaitPiece(g);
        assertTrue("the stage's music plays", g.controller.isTrackPlaying(0));
        // Pause, open the settings from the pause menu and come back to it, then resume.
        Emu.press(g, 18);
        Emu.toMessage(g, 3074);
        Emu.ticks(g, 2);
        assertFalse("the pause menu stops it", g.controller.isTrackPlaying(0));
        Emu.press(g, 15);
        Emu.press(g, 16);
        Emu.toMessage(g, 1794);
        Emu.press(g, 17);
        Emu.toMessage(g, 3074);
        Emu.press(g, 12);
        Emu.press(g, 16);
        Emu.toMessage(g, 2819);
        Emu.ticks(g, 2);
        assertTrue("and play starts it again", g.controller.isTrackPlaying(0));
        assertFalse("a resumed stage can no longer be saved", g.saveAllowed);
        Emu.paint(g, false);
        Emu.until(g, 3000, () -> g.subState == 111); // no lines: the stage is lost
        assertEquals(3, g.bonusTokens);
        Emu.press(g, 16); // retry, on a ticket
        Emu.toMessage(g, 2822);
        assertEquals(2, g.bonusTokens);
        assertEquals(0, g.stageLogic.stats.stageIndex);
        Emu.press(g, 16);
        Emu.toMessage(g, 2819);
        Emu.until(g, 3000, () -> g.subState == 111);
        Emu.paint(g, true);
        Emu.press(g, 15);
        Emu.press(g, 16); // give up
        Emu.until(g, 300, () -> g.subState == 133);
        Emu.press(g, 16);
        Emu.toMessage(g, 3330);
        Emu.assertNoPaintError();
    }

    /** Hard drops when the song is offset ticks past a note; returns the bonus it earned. */
    private static int dropOffBeat(GameContext g, int offset) {
        RhythmNoteTrack r = g.rhythmBar;
        awaitPiece(g);
        int k = 0;
        while (r.hitTypes[k] != 1 || r.hitTimes[k] + offset <= r.tick + 2) {
            k++;
        }
        int target = r.hitTimes[k] + offset;
        Emu.until(g, 100, () -> r.tick + 1 == target);
        assertEquals(20, g.subState);
        int before = g.stageLogic.stats.bonuses;
        Emu.press(g, 2);
        return g.stageLogic.stats.bonuses - before;
    }

    @Test
    public void singleStageJudgesHardDropsAgainstTheNotes() throws Exception {
        GameContext g = Emu.chooseMenu(2);
        Emu.toMessage(g, 1540);
        Emu.press(g, 16); // stage 0: its sounds and notes load, then play starts
        Emu.toMessage(g, 2819);
        assertTrue(g.rhythmBar.running);
        assertEquals("on the beat", 2, dropOffBeat(g, 0));
        assertEquals(1, g.rhythmBar.lastHit);
        assertEquals("three ticks early", 1, dropOffBeat(g, -3));
        assertEquals(0, g.rhythmBar.lastHit);
        assertEquals("between two notes", 0, dropOffBeat(g, 5));
        assertEquals(-1, g.rhythmBar.lastHit);
        Emu.assertNoPaintError();
    }

    @Test
    public void clearedStageSavesAReplayThatPlaysBackAfterRestart() throws Exception {
        GameContext g = Emu.chooseMenu(1);
        Emu.toMessage(g, 1539);
        Emu.press(g, 16); // course 0, stage 0: six lines to clear
        Emu.toMessage(g, 2822);
        Emu.press(g, 16);
        GameController c = g.stageLogic;
        Piece p = c.moveController.piece;
        int placed = 0;
        Emu.paint(g, false); // 2400 frames: drawn only at the end
        // Only O pieces: five side by side clear two rows, until the 120 s of the song are over.
        while (g.subState < 100) {
            Arrays.fill(c.pieceQueue.preview, (byte) 7);
            if (g.lastMessage == 2819 && g.subState == 20 && p.spawned && p.posY <= 5) {
                int dx = 2 + 2 * (placed++ % 5) - p.posX;
                for (int i = 0; i < Math.abs(dx); i++) {
                    Emu.press(g, dx < 0 ? 13 : 14);
                }
                Emu.press(g, 2);
            } else {
                g.tick();
            }
        }
        Emu.paint(g, true);
        int[] recorded = {c.stats.points, c.stats.lines, c.stats.fourLineClears, c.stats.bonuses};
        assertTrue("lines " + recorded[1], recorded[1] >= 6);
        Emu.until(g, 300, () -> g.subState == 102);
        Emu.press(g, 16);
        Emu.until(g, 100, () -> g.subState == 113); // goal met: save or go on
        Emu.press(g, 12);
        Emu.press(g, 16);
        assertEquals(114, g.subState);
        Emu.press(g, 16); // yes, save it
        assertEquals(115, g.subState);
        assertTrue(g.saveData.isFlagSet(0));

        GameContext r = Emu.chooseMenu(Emu.atTitle(Emu.restart()), 3);
        Emu.toMessage(r, 1541);
        Emu.press(r, 16); // the saved stage 0
        Emu.toMessage(r, 2819);
        assertEquals(3, r.playMode);
        Emu.paint(r, false);
        Emu.until(r, 3000, () -> r.subState == 102); // the song ends with the last recorded frame
        Emu.paint(r, true);
        PlayerStats s = r.stageLogic.stats;
        assertEquals("score, lines, four-line clears, bonus", Arrays.toString(recorded),
                Arrays.toString(new int[] {s.points, s.lines, s.fourLineClears, s.bonuses}));
        Emu.press(r, 16);
        Emu.until(r, 300, () -> r.subState == 133);
        Emu.press(r, 16);
        Emu.toMessage(r, 3330);
        Emu.press(r, 16);
        Emu.toMessage(r, 1541); // a replay's result goes back to the choice of replays
        Emu.press(r, 16);
        Emu.toMessage(r, 2819);
        Emu.app().startApp(); // an interruption (a call, say) ends a replay
        Emu.ticks(r, 2);
        assertEquals(1541, r.lastMessage);
        Emu.assertNoPaintError();
    }
}
