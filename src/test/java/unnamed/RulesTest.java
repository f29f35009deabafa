/*
 * Exercises the rules the game logic rests on by calling it directly rather than through key
 * presses: the ranked record table and its stream round trip, the goal row each stage is judged
 * by, the replay slot bank with its flags, and piece rotation on an empty board. The goal and
 * rotation tests take the controller and board from a fresh Emu game, while the other tests build
 * their own objects, so no state passes between tests.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules the jobs rest on: record ranking, stage goals, replay slots. */
public class RulesTest {

    /**
     * Builds a nine-value record whose first two values are score and lines; values 2 to 8 equal
     * their own index, so the test can check that index 8 comes through ranking unchanged.
     */
    private static int[] record(int score, int lines) {
        return new int[] {score, lines, 2, 3, 4, 5, 6, 7, 8};
    }

    @Test
    public void recordsRankByScoreThenLinesAndSurviveAStream() throws Exception {
        HighScoreTable t = new HighScoreTable();
        // insertScore returns the rank the record went to, or -1 when it was not entered. Traced:
        // 500/10 goes to 0, 800 pushes it to 1, 500/12 beats 500/10 on lines and lands at 1, a
        // second 500/10 ties fully and goes below the first at 3, 100 fills rank 4, and 50 finds
        // five higher records and is refused.
        assertEquals("a zero score is not entered", -1, t.insertScore(1, record(0, 0)));
        assertEquals(0, t.insertScore(1, record(500, 10)));
        assertEquals(0, t.insertScore(1, record(800, 5)));
        assertEquals("same score, more lines", 1, t.insertScore(1, record(500, 12)));
        assertEquals("a full tie goes below", 3, t.insertScore(1, record(500, 10)));
        assertEquals(4, t.insertScore(1, record(100, 0)));
        assertEquals("table full", -1, t.insertScore(1, record(50, 0)));
        // 900 takes the top and pushes the 100 off the end of the five-record table, which is why
        // the expected scores end with three 500s.
        assertEquals(0, t.insertScore(1, record(900, 0)));
        int[] expected = {900, 800, 500, 500, 500};
        for (int rank = 0; rank < 5; rank++) {
            assertEquals(expected[rank], t.getValue(1, rank, 0));
            assertEquals(8, t.getValue(1, rank, 8));
        }
        // The last rank holds the later of the two full ties, 500 points with 10 lines.
        assertEquals(10, t.getValue(1, 4, 1));
        // Only mode 1 was written, so modes 0 and 2 must still read 0 at rank 0.
        assertEquals("other modes untouched", 0, t.getValue(0, 0, 0) + t.getValue(2, 0, 0));

        // Writing to bytes and reading into a fresh table must restore the entries array element
        // for element.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        t.writeTo(new DataOutputStream(bytes));
        HighScoreTable read = new HighScoreTable();
        read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(t.entries, read.entries);
    }

    /** Sets the counts the goals look at and evaluates the goal row afresh. */
    private static boolean met(GameController c, int[] goal, int lines, int fours, int score, int bonus) {
        // gameOver is cleared before each evaluation because a met stage stays met, so one call's
        // result would otherwise carry into the next.
        c.gameOver = false;
        c.stats.lines = lines;
        c.stats.fourLineClears = fours;
        c.stats.points = score;
        c.stats.bonuses = bonus;
        c.updateGameOver(goal);
        return c.gameOver;
    }

    @Test
    public void stageGoalsByConditionType() throws Exception {
        GameContext g = Emu.newGame();
        GameController c = g.stageLogic;
        // {lines, four-line clears, bonus, point unit, type}; a goal <= 0 is not looked at.
        int[] all = {10, 1, 0, 1000, 0};
        assertTrue(met(c, all, 10, 1, 1000, 0));
        assertFalse(met(c, all, 10, 0, 1000, 0));
        ((int[]) Emu.get(g, "levelIndices"))[g.playMode] = 2; // points goal is unit x (level + 1)
        assertFalse(met(c, all, 10, 1, 2999, 0));
        assertTrue(met(c, all, 10, 1, 3000, 0));
        ((int[]) Emu.get(g, "levelIndices"))[g.playMode] = 0;
        // Type 1 passes when any one positive goal is reached: two four-line clears suffice with
        // no lines, while 15 lines and one clear reach neither 16 nor 2.
        int[] any = {16, 2, 0, 0, 1};
        assertTrue(met(c, any, 0, 2, 0, 0));
        assertFalse(met(c, any, 15, 1, 0, 0));
        // Types 6 to 10 each need one count to stay below its goal while the others are held at
        // their goals; here 4999 points passes and 5000 fails.
        int[] pointsBelow = {12, 0, 0, 5000, 6};
        assertTrue(met(c, pointsBelow, 12, 0, 4999, 0));
        assertFalse(met(c, pointsBelow, 12, 0, 5000, 0));
        int[] bonusBelow = {0, 0, 4, 0, 7};
        assertTrue(met(c, bonusBelow, 0, 0, 0, 3));
        assertFalse(met(c, bonusBelow, 0, 0, 0, 4));
        int[] foursBelow = {24, 1, 0, 0, 8};
        assertTrue(met(c, foursBelow, 24, 0, 0, 0));
        assertFalse(met(c, foursBelow, 24, 1, 0, 0));
        int[] linesBelow = {10, 2, 0, 0, 9};
        assertTrue(met(c, linesBelow, 9, 2, 0, 0));
        assertFalse(met(c, linesBelow, 10, 2, 0, 0));
        int[] linesOnly = {20, 1, 0, 0, 10};
        assertTrue(met(c, linesOnly, 20, 0, 0, 0));
        assertFalse(met(c, linesOnly, 20, 1, 0, 0));
        assertFalse("types 2-5 are never met", met(c, new int[] {1, 0, 0, 0, 3}, 99, 9, 9999, 9));
        // Once met, a stage stays met.
        c.updateGameOver(any);
        assertTrue(c.gameOver);
    }

    @Test
    public void replaySlotsAndFlagsSurviveSaveAndLoad() throws Exception {
        SlotBank bank = new SlotBank();
        SaveState replay = new SaveState();
        replay.points = 1234;
        // A byte and a negative int are pushed so the read-back checks both widths and the sign;
        // they pop back in push order, 6 then -94.
        replay.pushByte((byte) 6);
        replay.pushInt(-94);
        bank.setSlot(7, replay);
        bank.setFlag(7);
        bank.setFlag(2);
        replay.clear(); // the bank keeps its own copy
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bank.save(new DataOutputStream(bytes));
        SlotBank read = new SlotBank();
        read.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(read.isFlagSet(7) && read.isFlagSet(2));
        assertFalse(read.isFlagSet(0));
        SaveState slot = read.getSlot(7);
        assertEquals(1234, slot.points);
        assertEquals(6, slot.popByte());
        assertEquals(-94, slot.popInt());
        // reset must clear every flag and leave slot 7 reading as an empty state with 0 points.
        read.reset();
        assertFalse(read.isFlagSet(7));
        assertEquals(0, read.getSlot(7).points);
    }

    /** The piece's cells on the board as "x,y". */
    private static Set<String> cells(Piece p) {
        // The shape array holds, for each orientation, four cells of two bytes, x then y, so
        // orientation o starts at 8 * o; each cell is offset by the piece position.
        byte[] shape = p.getCurrentShape();
        Set<String> out = new TreeSet<>();
        for (int i = 0; i < 4; i++) {
            out.add((p.posX + shape[8 * p.orientation + 2 * i]) + "," + (p.posY + shape[8 * p.orientation + 2 * i + 1]));
        }
        return out;
    }

    /** The shape turned a quarter clockwise (y points down), moved to the top-left corner. */
    private static Set<String> shape(Set<String> cells, boolean turn) {
        // The first pass finds the smallest x and y after the optional turn and the second
        // subtracts them, so equal sets mean the same shape wherever it sits. A turn maps (x, y)
        // to (-y, x): cell (2, 0) becomes (0, 2). Starting at 99 assumes coordinates below 99.
        int minX = 99;
        int minY = 99;
        for (String c : cells) {
            String[] xy = c.split(",");
            int x = turn ? -Integer.parseInt(xy[1]) : Integer.parseInt(xy[0]);
            int y = turn ? Integer.parseInt(xy[0]) : Integer.parseInt(xy[1]);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
        }
        Set<String> out = new TreeSet<>();
        for (String c : cells) {
            String[] xy = c.split(",");
            int x = turn ? -Integer.parseInt(xy[1]) : Integer.parseInt(xy[0]);
            int y = turn ? Integer.parseInt(xy[0]) : Integer.parseInt(xy[1]);
            out.add((x - minX) + "," + (y - minY));
        }
        return out;
    }

    @Test
    public void everyPieceTurnsByQuarterTurnsInOpenSpace() throws Exception {
        // Each of the seven types is spawned on a reset board and moved with tryShift(0, 6) so the
        // turns have room.
        Board b = Emu.newGame().stageLogic.moveController;
        for (int type = 1; type <= 7; type++) {
            b.reset();
            b.trySpawn(type, 0);
            b.tryShift(0, 6);
            Set<String> start = cells(b.piece);
            assertEquals(4, start.size());
            Set<String> before = start;
            for (int turn = 1; turn <= 4; turn++) {
                // Each clockwise turn must equal the previous cells turned a quarter, compared
                // after both are moved to the corner, so a turn that also shifts the piece still
                // passes.
                assertTrue(b.tryRotate(1));
                Set<String> now = cells(b.piece);
                assertEquals("type " + type + " turn " + turn, shape(before, true), shape(now, false));
                if (type == 7) {
                    assertEquals("the O turns in place", before, now);
                }
                before = now;
            }
            assertEquals("type " + type + ": four turns come back", start, before);
            // A turn back then forward must land on exactly the starting cells, position included,
            // not just the same shape.
            assertTrue(b.tryRotate(-1) && b.tryRotate(1));
            assertEquals("type " + type + ": a turn back undoes a turn", start, cells(b.piece));
        }
    }
}
