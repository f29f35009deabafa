/*
 * Runs one falling-block game session. startGame resets the piece queue, board, timers and stats
 * for a mode: mode 1 records a replay, and mode 3 plays one back from a save slot. step advances
 * the timers, pollKeys turns key state into move bits, and spawnPiece, holdPiece, clearLines and
 * applyEffects handle pieces and scoring. Drawing is deferred: code posts numbered events into the
 * static event queue and marks dirty board cells in the static row masks, and processEvents later
 * draws the posted events in index order. A replay stores each polled input int and each spawned
 * piece byte, closed by finishReplay.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GameController
implements TrackData, GameConstants, Tables {
    /**
     * Shared context that supplies images, the random source, key state, save slots, rule flags
     * and the painter.
     */
    public GameContext game;

    /** Event queue */
    private static FlagBank eventQueue;

    /** Per-row bit masks of board cells to redraw */
    private static int[] rowMasks;

    /** Upcoming pieces */
    public PieceQueue pieceQueue;

    /** Movement controller */
    public Board moveController;

    /** Gameplay timers */
    public TimerBank timers;

    /** Player status */
    public PlayerStats stats;

    /** Drawing logic */
    public GameLogic boardLayer;
    /**
     * In this class the second layer is driven only by playPreview, stopPreview and tickPreview;
     * lock, drop and clear animations go to boardLayer.
     */
    public GameLogic effectLayer;

    /** View manager */
    public RenderCommands renderer;

    /** Key bits */
    public int[] keyMasks;

    /**
     * Becomes true once the piece is found unable to move down; resolveLockPress uses its
     * false-to-true change to report bit 10 and restart timer 2 once per touchdown.
     */
    private boolean held;

    public int heldType;

    public int heldRotation;

    /**
     * Set by holdPiece and cleared by spawnPiece, so a second hold is ignored until a new piece
     * arrives.
     */
    private boolean locked;

    /**
     * Length of the current wait, measured on timer 6 by delay and isWaiting.
     */
    public int delayLength;

    /**
     * Three countdown slots in ticks; while slot i is above zero, decrementLocks reposts
     * lockEvents[i] each tick, and startLock refills it from lockDurations[i].
     */
    private int[] lockTimers;

    private int[] lockEvents;
    private int[] lockDurations;

    /**
     * Back-to-back state kept across clears by computeLock; a difficult clear made while it is
     * true counts as chained.
     */
    public boolean dropping;

    /**
     * 1 records a replay, 3 plays one back, and in mode 0 change bit 5 from applyEffects ends the
     * stage.
     */
    public int mode;

    /**
     * End-of-run flag, set by the 120-second challenge limit in advanceFall or by applyEffects in
     * mode 0.
     */
    public boolean reachedBottom;

    /**
     * While true, drops add no score and isStageOver stays false.
     */
    public boolean holdLocked;

    public int resultChoice;

    public int fallTimer;

    public Rect dirtyArea;

    /**
     * Index passed to drawLevelIcons; events 2 and 3 both advance it, and invalidate resets it to
     * 0 before posting event 3.
     */
    private int eventIndex;

    /**
     * Direction of the latest successful shift (1 right, 3 left, 0 after a drop or gravity step),
     * handed to checkLanding by flushMove.
     */
    private int lastMove;

    /**
     * Rotations made while comboActive; flushMove passes the count to checkLanding and zeroes it.
     */
    private int repeatCount;

    /**
     * Moves still allowed while the piece rests on something before lock is forced; refilled to
     * 15.
     */
    private int dropCountdown;

    private boolean softDropping;

    /**
     * lowestRow captured at the first ground contact, or -1 when none; sinking below it refills
     * dropCountdown.
     */
    private int ghostRow;

    public int confirmChoice;

    public boolean gameOver;

    public PlayerStats courseStats;

    public SaveState replay;

    /**
     * A single shared array returned by getStatsBuffer and overwritten on every call.
     */
    private int[] statsBuffer;

    /**
     * Eight sparkles, reseeded by startGame, updated in step and drawn on event 4.
     */
    private Sparkle[] cellViews;

    public boolean playStarted;
    /**
     * flashing and flashStart bound the six-second window that updateBlink opens each minute of
     * play.
     */
    private boolean flashing;
    private int flashStart;

    /**
     * Raised by advanceFlash only while flashing, capped at 5, and used to pick blinkRate from
     * trackGroupSizes when the window closes.
     */
    public int flashIndex;
    public int blinkRate;
    public boolean comboActive;
    /**
     * slideState and moveState are written by classifyKeys and readSpecialKeys; outside mode 3 a
     * value of 1 permits the matching shift in pollKeys.
     */
    public int slideState;
    public int moveState;

    /**
     * The static queue and row masks are replaced here, so postEvent and markCell act on those of
     * the most recently built controller.
     */
    public GameController(GameContext context) {
        eventQueue = new FlagBank(36);
        rowMasks = new int[20];

        game = context;
        keyMasks = new int[4];
        pieceQueue = new PieceQueue();
        moveController = new Board();
        timers = new TimerBank();
        stats = new PlayerStats();
        renderer = new RenderCommands(this);
        boardLayer = new GameLogic(context);
        effectLayer = new GameLogic(context);

        lockTimers = new int[3];
        lockEvents = new int[3];
        lockDurations = new int[3];

        dirtyArea = new Rect();

        statsBuffer = new int[9];
        courseStats = new PlayerStats();
        replay = new SaveState();

        cellViews = new Sparkle[8];
        for (int i = 0; i < 8; i++)
            cellViews[i] = new Sparkle();
    }

    public final void clearLayers() {
        boardLayer.reset();
        effectLayer.reset();
        renderer.initialize();
    }

    public final void startGame(int mode, int level, int stageIndex, int songIndex, boolean resetCourseStats) {
        this.mode = mode;
        // Events are cleared and every row is marked dirty first, so the new session starts with a
        // full redraw.
        eventQueue.clearAll();

        setAllRowsFull();

        switch (mode) {
            // Mode 1 clears the replay buffer and then falls through to the shuffle used by every
            // other non-replay mode.
            case 1:
                replay.clear();
            default:
                pieceQueue.shuffle(game.random);
                break;
            // Replay overrides level and songIndex with the saved ones, and the piece queue is
            // refilled from recorded bytes instead of the random source.
            case 3:
                SaveState save = game.saveData.getSlot(stageIndex);
                level = save.level;
                songIndex = save.songIndex;
                replay.copyFrom(save);
                replay.resetCursors();
                pieceQueue.refill(replay);
                break;
        }

        moveController.reset();
        timers.reset();
        // Timer 6 restarts the wait used by delay, and timer 4 starts the play clock that
        // advanceFall turns into seconds.
        timers.markTriggered(6);
        timers.markTriggered(4);

        delayLength = 0;
        heldType = 0;
        heldRotation = 0;
        locked = false;

        stats.reset(mode, level, stageIndex, songIndex);
        if (resetCourseStats)
            courseStats.reset(mode, level, stageIndex, songIndex);

        boardLayer.reset();
        effectLayer.reset();
        renderer.initialize();

        resetLockState();

        dropping = false;
        reachedBottom = false;
        holdLocked = false;
        gameOver = false;
        playStarted = false;

        fallTimer = 0;
        blinkRate = 1;
        flashing = false;

        Image tileImage = game.getImage(0, 19);
        for (int i = 0; i < 8; i++)
            cellViews[i].initRandom(tileImage, 1, game.random);

        resetEvents();

        // The grounded-move budget starts full and no first-contact row is recorded.
        dropCountdown = 15;
        ghostRow = -1;
    }

    /**
     * Static, so any class can request a redraw without holding this controller.
     */
    public static void postEvent(int event) {
        eventQueue.setFlag(event);
    }

    public static void cancelEvent(int event) {
        eventQueue.clearFlag(event);
    }

    /**
     * Takes a rectangle in padded cell coordinates, where columns 2-11 and rows 4-23 hold the
     * 10x20 board, clips it to the board and ORs its columns into each covered row mask. Example:
     * fillRows(3, 5, 3, 2) gives x=1, y=1, left=1 and span=min(10,4)-1=3, so rows 1 and 2 get mask
     * 7<<1 = 14.
     */
    public static void fillRows(int x, int y, int width, int height) {
        x -= 2;
        y -= 4;

        int right = x + width;
        int left = Math.max(0, x);
        int span = Math.min(10, right);
        span -= left;
        int bottom = y + height;
        int top = Math.max(0, y);
        int end = Math.min(20, bottom);

        for (int i = top; i < end; i++) {
            // Parsed as ((1 << span) - 1) << left, then cut to the ten board columns.
            rowMasks[i] |= (1 << span) - 1 << left & 0x3FF;
        }
    }

    /**
     * Marks a single padded-grid cell; cells off the board are ignored. Example: (5, 10) sets bit
     * 3, value 8, in row 6.
     */
    public static void markCell(int x, int y) {
        if (y < 4 || y >= 24) {
            return;
        } else if (x < 2 || x >= 12) {
            return;
        }

        int column = x - 2;
        int row = y - 4;

        rowMasks[row] |= 1 << column & 0x3FF;
    }

    /**
     * 1023 sets all ten column bits.
     */
    private static void setAllRowsFull() {
        for (int i = 0; i < 20; i++)
            rowMasks[i] = 1023;
    }

    public static void clearAllRows() {
        for (int i = 0; i < 20; i++)
            rowMasks[i] = 0;
    }

    public static int getRowMask(int row) {
        return rowMasks[row];
    }

    /**
     * Stores and clips the dirty rectangle, always posts event 1, then posts the HUD event for
     * each fixed screen region it overlaps. Digit regions take their width and height from
     * digitSizes.
     */
    public final void invalidate(int x, int y, int width, int height) {
        dirtyArea.x = x;
        dirtyArea.y = y;
        dirtyArea.width = width;
        dirtyArea.height = height;
        // The dirty rectangle is clipped to the 240x240 screen.
        dirtyArea.clip(0, 0, 240, 240);
        postEvent(1);
        short cellW = digitSizes[0];
        short cellH = digitSizes[1];
        if (dirtyArea.intersects(6, 15, 30, 18)) {
            postEvent(17);
        }

        if (dirtyArea.intersects(0, 50, 40, 28)) {
            postEvent(18);
        }

        if (dirtyArea.intersects(12, 198, cellW*2, cellH)) {
            postEvent(20);
        }

        if (dirtyArea.intersects(12, 222, cellW*2, cellH)) {
            postEvent(21);
        }

        if (dirtyArea.intersects(177, 11, 56, 85)) {
            postEvent(16);
        }

        // The panel region counts only while boardLayer flag 4 is set, and it also restarts
        // eventIndex for drawBonusPanels.
        if (dirtyArea.intersects(168, 112, 72, 40) && boardLayer.hasFlag(4)) {
            eventIndex = 0;
            postEvent(3);
        }

        if (dirtyArea.intersects(172, 174, 8*cellW, cellH)) {
            postEvent(23);
        }

        if (dirtyArea.intersects(172, 198, 8*cellW, cellH)) {
            postEvent(25);
        }

        if (dirtyArea.intersects(172, 222, 8*cellW, cellH)) {
            postEvent(26);
        }
    }

    /**
     * Takes the next queued type at rotation 0 and returns whether it fit; the queue advances even
     * when it did not.
     */
    public final boolean spawnPiece() {
        timers.markTriggered(3);
        locked = false;
        held = false;
        postEvent(16);
        byte piece = pieceQueue.peek();
        boolean placed = moveController.trySpawn(piece, 0);
        // Mode 1 records the spawned byte, then falls through to the normal queue advance.
        switch (mode) {
            case 1:
                replay.pushByte(piece);
            default:
                // fallTimer grows by 50 per step call, so 60000 is reached after 1200 calls.
                // It resets only when advance returns true.
                if (pieceQueue.advance(mode, fallTimer >= 60000))
                    fallTimer = 0;
                break;
            case 3:
                pieceQueue.advanceFrom(replay);
                break;
        }
        return placed;
    }

    private boolean isUnlocked() {
        return !locked;
    }

    /** Layouts 4-7 repeat 0-3 with a different extra key bit. */
    public final void setKeyMap(int layout) {
        ArrayUtil.fill(keyMasks, 0, 4);
        switch (layout) {
            case 0:
            case 4:
                keyMasks[0] = 1538;
                keyMasks[1] = 67752;
                keyMasks[3] = 4100;
                keyMasks[2] = 1;
                keyMasks[2] |= layout == 0 ? 131072 : 262144;
                break;
            case 1:
            case 5:
                keyMasks[0] = 4100;
                keyMasks[1] = 67752;
                keyMasks[3] = 1538;
                keyMasks[2] = 1;
                keyMasks[2] |= layout == 1 ? 131072 : 262144;
                break;
            case 2:
            case 6:
                keyMasks[0] = 1027;
                keyMasks[1] = 65568;
                keyMasks[3] = 4100;
                keyMasks[2] = 2056;
                keyMasks[2] |= layout == 2 ? 131072 : 262144;
                break;
            case 3:
            case 7:
                keyMasks[0] = 4100;
                keyMasks[1] = 65568;
                keyMasks[3] = 2056;
                keyMasks[2] = 1027;
                keyMasks[3] |= layout == 3 ? 131072 : 262144;
                break;
            default:
                return;
        }
    }

    /**
     * Priority of a poll: the 127 end marker, then hold, then one rotation or the shifts, then
     * hard drop, then grounded lock handling, then gravity or soft drop. The returned bits tell
     * the caller what happened.
     */
    public final int pollKeys() {
        int keys = buildKeyBits();
        if (game.playMode == 3) {
            // During playback the recorded int replaces live input entirely and is decoded by
            // filterMove.
            keys = filterMove(replay.popInt(), 0);
        } else if (game.playMode == 1) {
            // Live keys are recorded in encoded form, but play continues with the raw keys.
            int recorded = filterMove(keys, 1);
            replay.pushInt(recorded);
        }

        // 127 is the same value finishReplay writes after the preview pieces. Reading it back
        // reports only bit 11 and skips all movement.
        if (keys == 127) {
            return BitField.bitAt(11);
        } else if (BitField.hasBit(keys, 2) && isUnlocked()) {
            dropCountdown = 15;
            softDropping = false;
            ghostRow = -1;
            moveController.lowestRow = -1;
            return BitField.bitAt(2);
        }

        int result = 0;
        // Rotation keys exclude shifts in the same poll; while grounded, a rotate key spends one
        // move from dropCountdown even if the rotation fails.
        if (BitField.hasBit(keys, 0)) {
            if (moveController.tryRotate(-1)) {
                result = BitField.bitAt(0);
                if (comboActive) {
                    repeatCount++;
                }
                if (game.isChallengeMode()) {
                    game.updateRuleFlag();
                    game.setRuleFlag(1, 3);
                }
            }

            if (softDropping)
                dropCountdown--;
        } else if (BitField.hasBit(keys, 1)) {
            if (moveController.tryRotate(1)) {
                result = BitField.bitAt(1);
                if (comboActive) {
                    repeatCount++;
                }
                if (game.isChallengeMode()) {
                    game.updateRuleFlag();
                    game.setRuleFlag(1, 3);
                }
            }

            if (softDropping)
                dropCountdown--;
        } else {
            boolean allowed;
            if (BitField.hasBit(keys, 6)) {
                // In playback, shift permission comes from bits 13 and 12 restored by filterMove;
                // live play uses moveState and slideState.
                allowed = mode == 3 && BitField.hasBit(keys, 13) || mode != 3 && moveState == 1;
                if (allowed && moveController.tryShift(1, 0)) {
                    result = BitField.bitAt(6);
                    lastMove = 1;
                    if (softDropping)
                        dropCountdown--;
                }
            }

            if (BitField.hasBit(keys, 5)) {
                allowed = mode == 3 && BitField.hasBit(keys, 12) || mode != 3 && slideState == 1;
                if (allowed && moveController.tryShift(-1, 0)) {
                    result = BitField.bitAt(5);
                    lastMove = 3;
                    if (softDropping)
                        dropCountdown--;
                }
            }
        }

        // Any successful move restarts timer 2, which resets the 500 ms lock wait below.
        if (result != 0)
            timers.markTriggered(2);

        // comboActive lasts only across consecutive polls that rotate.
        if (comboActive && !BitField.hasBit(result, 0) && !BitField.hasBit(result, 1))
            comboActive = false;

        if (BitField.hasBit(keys, 3))
        {
            // flushMove runs before the drop so checkLanding sees the last move and rotation count
            // of the piece.
            game.landing = flushMove();
            int drop = moveController.hardDrop();
            // Hard drop scores 2 per row fallen; soft or gravity drops score 1.
            if (!holdLocked) stats.addScore(2 * drop);
            game.hardDropped = true;
            int bit = result | BitField.bitAt(3);
            boardLayer.lockPiece(moveController.piece, drop);
            lastMove = 0;
            dropCountdown = 15;
            softDropping = false;
            ghostRow = -1;
            moveController.lowestRow = -1;
            return bit;
        }

        // Bit 9 means the piece cannot move down. Example: fifteen grounded moves bring
        // dropCountdown from 15 to 0, and lock bit 8 fires even if 500 ms have not passed since
        // the last move.
        result |= resolveLockPress();
        if (BitField.hasBit(result, 9)) {
            softDropping = true;
            timers.markTriggered(3);
            comboActive = true;
            if (timers.hasElapsed(2, 500) || dropCountdown <= 0) {
                result |= BitField.bitAt(8);
                boardLayer.beginPiece(moveController.piece);
                dropCountdown = 15;
                softDropping = false;
                ghostRow = -1;
                moveController.lowestRow = -1;
            }
            lastMove = 0;
            return result;
        }

        // Gravity runs when the soft-drop bit is held or timer 3 has run for the level's delay;
        // only bit 4 is passed as the soft flag to moveDown.
        if (BitField.hasBit(keys, 4) || timers.hasElapsed(3, getRepeatDelay())) {
            int drop = moveController.moveDown(BitField.hasBit(keys, 4), stats.level);
            if (!holdLocked && !comboActive) stats.addScore(drop);
            // Sinking below the row of first contact gives the piece a fresh move budget.
            if (ghostRow < moveController.lowestRow) {
                if (softDropping)
                    dropCountdown = 15;
                softDropping = false;
                ghostRow = -1;
                moveController.lowestRow = -1;
            }

            timers.markTriggered(3);
            result |= BitField.bitAt(4);
            lastMove = 0;
        }

        return result;
    }

    /**
     * direction 1 encodes keys for recording and direction 0 decodes them. Encoding leaves
     * rotation inputs alone; otherwise, for a shift it sets bit 7 as a marker and stores shift
     * permission in bits 1 and 12 (left) or 0 and 13 (right). Decoding acts only on bit 7 and
     * turns marked bits 1 and 0 back into 12 and 13, so they are not read as rotations.
     */
    private int filterMove(int keys, int direction) {
        int filtered = keys;
        if (direction == 0) {
            if (!BitField.hasBit(filtered, 7)) {
                return keys;
            }

            if (BitField.hasBit(filtered, 5)) {
                if (BitField.hasBit(filtered, 1))
                    filtered = BitField.withBit(BitField.withoutBit(filtered, 1), 12);
                if (BitField.hasBit(filtered, 7))
                    filtered = BitField.withoutBit(filtered, 7);
            }

            if (!BitField.hasBit(filtered, 6)) {
                return filtered;
            }

            if (BitField.hasBit(filtered, 0))
                filtered = BitField.withBit(BitField.withoutBit(filtered, 0), 13);
            if (!BitField.hasBit(filtered, 7)) {
                return filtered;
            }

            filtered = BitField.withoutBit(filtered, 7);
        } else {
            if (BitField.hasBit(filtered, 0) || BitField.hasBit(filtered, 1)) {
                return keys;
            }

            if (BitField.hasBit(filtered, 5)) {
                if (BitField.hasBit(filtered, 0))
                    filtered = BitField.withoutBit(filtered, 0);
                if (slideState == 1)
                    filtered = BitField.withBit(BitField.withBit(filtered, 1), 12);
                if (!BitField.hasBit(filtered, 7))
                    filtered = BitField.withBit(filtered, 7);
            }

            if (!BitField.hasBit(filtered, 6)) {
                return filtered;
            }

            if (BitField.hasBit(filtered, 1))
                filtered = BitField.withoutBit(filtered, 1);
            if (moveState == 1)
                filtered = BitField.withBit(BitField.withBit(filtered, 0), 13);
            if (BitField.hasBit(filtered, 7)) {
                return filtered;
            }

            filtered = BitField.withBit(filtered, 7);
        }

        return filtered;
    }

    /**
     * stats.level indexes dropDelays directly, so it must lie within that table.
     */
    private int getRepeatDelay() {
        return GameConstants.dropDelays[stats.level];
    }

    /**
     * Output bit i is set when keyMasks[i] contains the pressed key; bits 5 and 6 come from
     * readSpecialKeys.
     */
    private int buildKeyBits() {
        int bits = 0;
        // game.pressedKey is used as a bit index. Each keyMasks[i] that contains it sets output bit
        // i, so one key can raise several bits.
        int keyBit = 1 << game.pressedKey;

        for (int i = 0; i < keyMasks.length; i++) {
            if ((keyBit & keyMasks[i]) != 0) {
                bits |= 1 << i;
            }
        }

        int result = bits | readSpecialKeys();

        // Keys in 0x8100 are read from the held-key state, so soft drop repeats for as long as
        // they are held.
        if ((game.keyState & 0x8100) != 0) {
            result |= 16;
        }

        return result;
    }

    /**
     * A fresh press gives bit 6 (64) for class 1 keys or bit 5 (32) for class 2 keys. Timer 1
     * restarts on each poll unless class 1 is held, and timer 0 unless class 2 is held; holding
     * both restarts neither.
     */
    private int readSpecialKeys() {
        int bits = 0;
        int keys;
        if ((keys = classifyKeys(1 << game.pressedKey)) == 1)
            bits = 64;
        if (keys == 2)
            bits |= 32;

        keys = classifyKeys(game.keyState);
        if (keys == 0) {
            slideState = 0;
            moveState = 0;
        }

        if (keys != 3) {
            if (keys != 1)
                timers.markTriggered(1);
            else
                slideState = 0;

            if (keys != 2)
                timers.markTriggered(0);
            else
                moveState = 0;
        }

        // Once a direction has been held for 300 ms, its bit is set on every poll. Example: a key
        // held for 350 ms repeats its shift each poll after the first 300 ms.
        if (timers.hasElapsed(1, 0x12c))
            bits |= 64;
        if (timers.hasElapsed(0, 0x12c))
            bits |= 32;

        return bits;
    }

    /**
     * Returns 1 for keys in 0x4040 and 2 for keys in 0x2010, updating moveState and slideState as
     * it goes. A class 1 key returns early without checking 0x2010 when moveState was already 1,
     * or when it was 0 and slideState was 1, which moves slideState to 2.
     */
    private int classifyKeys(int keys) {
        int result = 0;
        int previousMove = moveState;

        if ((keys & 0x4040) != 0) {
            result = 1;
            moveState = 1;
            if (previousMove == 0 && slideState == 1) {
                slideState = 2;
                return 1;
            } else if (previousMove == 1) {
                return 1;
            }
        }

        if ((keys & 0x2010) != 0) {
            result |= 2;
            slideState = 1;
            moveState = 2;
        }

        return result;
    }

    /**
     * Returns 0 while the piece can still fall one row; otherwise it returns bit 9, plus bit 10
     * and a timer 2 restart on the first grounded poll.
     */
    private int resolveLockPress() {
        if (moveController.canPlace(0, 1, 0)) {
            held = false;
            return 0;
        } else {
            int bits = BitField.bitAt(9);
            if (ghostRow == -1)
                ghostRow = moveController.lowestRow;
            if (!held) {
                timers.markTriggered(2);
                bits |= BitField.bitAt(10);
            }

            held = true;
            return bits;
        }
    }

    /**
     * Order per tick: clocks, fall and the challenge limit, blink window, lock slots, animations,
     * rhythm bar, sparkles, then a full redraw request.
     */
    public final void step() {
        timers.tick();
        advanceFall();
        if (game.isChallengeMode())
            updateBlink();
        decrementLocks();
        boardLayer.tickTimers();
        game.rhythmBar.tick();
        for (int i = 0; i < 8; i++)
            cellViews[i].update();
        resetEvents();
    }

    public final boolean checkGameOver() {
        return moveController.lockPiece();
    }

    public final int countClearedLines() {
        return moveController.markFullRows();
    }

    /**
     * The top row is read before removal, so shiftRows gets the stack height from before the
     * clear.
     */
    public final void removeClearedRows() {
        int topRow = getTopRow();
        moveController.removeMarkedRows();
        moveController.shiftRows(topRow);
    }

    /**
     * A heldType of 0 means nothing is saved. The first call stores the piece type and rotation and
     * takes the next piece; later calls swap the current piece with the saved one.
     */
    public final boolean holdPiece() {
        startLock(0);
        if (heldType == 0) {
            heldType = moveController.piece.type;
            heldRotation = moveController.piece.rotation;
            if (!spawnPiece())
                return false;
        } else {
            timers.markTriggered(3);
            held = false;
            int prevType = heldType;
            int prevRotation = heldRotation;
            heldType = moveController.piece.type;
            heldRotation = moveController.piece.rotation;
            if (!moveController.trySpawn(prevType, prevRotation))
                return false;
        }

        // Blocks bit 2 in pollKeys until spawnPiece brings in the next piece.
        locked = true;
        return true;
    }

    public final int getTopRow() {
        return moveController.firstOccupiedRow();
    }

    /**
     * Example: with delayLength 10 and 4 elapsed, 6 remain, so delay(5) is ignored and delay(8)
     * restarts timer 6 with length 8.
     */
    public final void delay(int length) {
        // Ignores a wait shorter than what is left of the running one.
        if (length < delayLength - timers.elapsedSince(6)) {
            return;
        }

        delayLength = length;
        timers.markTriggered(6);
    }

    public final boolean isWaiting() {
        return !timers.hasElapsed(6, delayLength);
    }

    /**
     * Events are handled in index order, so the background (0) is drawn before the board (5) and
     * the piece (9), and HUD panels come after.
     */
    public final void processEvents() {
        if (eventQueue.isEmpty()) {
            return;
        }

        for (int i = 0; i < 36; i++) {
            if (eventQueue.isFlagSet(i)) {
                switch (i) {
                    case 0:
                        renderer.drawBackground();
                        // Event 1 has no case of its own; drawing the background cancels it.
                        cancelEvent(1);
                        break;
                    case 2:
                        renderer.drawLevelIcons(eventIndex);
                        eventIndex++;
                        break;
                    case 3:
                        eventIndex++;
                        renderer.drawBonusPanels();
                        break;
                    case 4:
                        for (int j = 0; j < 8; j++)
                            cellViews[j].drawSparkle(game.painter);
                        break;
                    case 5:
                        renderer.drawBoard();
                        break;
                    case 6:
                        game.rhythmBar.draw(game.painter);
                        break;
                    case 7:
                        renderer.drawLineClear();
                        break;
                    case 8:
                        renderer.drawGarbageRows();
                        break;
                    case 9:
                        if (game.isGhostEnabled())
                            renderer.drawGhostPiece();
                        renderer.drawCurrentPiece();
                        break;
                    case 10:
                        renderer.drawLockFlash();
                        break;
                    case 11:
                        renderer.drawCombo();
                        break;
                    case 13:
                        renderer.drawLockBar();
                        break;
                    case 14:
                        renderer.drawRankBadge();
                        break;
                    case 15:
                        renderer.drawLevelIcon();
                        break;
                    case 16:
                        renderer.drawInfoPanel();
                        break;
                    case 17:
                        renderer.drawHeldPiece();
                        break;
                    case 18:
                        renderer.drawStartOption();
                        break;
                    case 19:
                        renderer.drawContinueOption();
                        break;
                    case 20:
                        renderer.drawLevelValue();
                        break;
                    case 21:
                        renderer.drawLinesValue();
                        break;
                    case 22:
                        renderer.drawBonusValue();
                        break;
                    case 23:
                        renderer.drawLines();
                        break;
                    case 24:
                        renderer.drawFourLineClears();
                        break;
                    case 25:
                        renderer.drawTimer();
                        break;
                    case 26:
                        renderer.drawScore();
                        break;
                    case 27:
                        renderer.drawTitle();
                        break;
                    case 28:
                        renderer.drawMenuButtons();
                        break;
                    case 29:
                        renderer.drawResultScore();
                        break;
                    case 30:
                        renderer.drawTotalScore();
                        break;
                    case 31:
                        renderer.drawStageSelect();
                        break;
                    case 32:
                        renderer.drawOptionList(false);
                        break;
                    case 33:
                        renderer.drawOptionList(true);
                        break;
                    case 34:
                        renderer.drawBackdrop(game.counterValue);
                        game.counterValue++;
                        break;
                    case 35:
                        renderer.drawResultBackdrop(game.counterValue);
                        break;
                }
            }
        }

        // clearBlocks runs only after every set flag has been handled in this pass.
        eventQueue.clearBlocks();
    }

    /**
     * Requests a full-screen redraw: every board row is dirty and every standard layer and panel
     * event is posted.
     */
    public static void resetEvents() {
        setAllRowsFull();
        postEvent(0);
        postEvent(2);
        postEvent(5);
        postEvent(6);
        postEvent(15);
        postEvent(9);
        postEvent(16);
        postEvent(17);
        postEvent(18);
        postEvent(19);
        postEvent(20);
        postEvent(21);
        postEvent(22);
        postEvent(23);
        postEvent(24);
        postEvent(25);
        postEvent(26);
        postEvent(4);
    }

    /**
     * Play seconds come from timer 4; fallTimer grows by 50 per call for spawnPiece's queue check.
     */
    private void advanceFall() {
        stats.setSecondsFromMillis(timers.elapsedSince(4));

        int seconds = stats.seconds;
        fallTimer += 50;
        // Challenge modes stop at 120 seconds and mark the run as finished through reachedBottom.
        if (game.isChallengeMode() && seconds >= 120) {
            stats.seconds = 120;
            reachedBottom = true;
        }
    }

    public final void pauseTimer() {
        timers.setFlag(4, true);
    }

    public final void resumeTimer() {
        timers.setFlag(4, false);
    }

    public final boolean isStageOver() {
        return !holdLocked && reachedBottom;
    }

    public final boolean isFinished() {
        return game.isChallengeMode() && reachedBottom;
    }

    /**
     * Slots 0, 1 and 2 redraw events 17, 18 and 21 for 24 ticks each.
     */
    private void resetLockState() {
        for (int i = 0; i < 3; i++)
            lockTimers[i] = 0;
        lockEvents[0] = 17;
        lockEvents[1] = 18;
        lockEvents[2] = 21;
        lockDurations[0] = 24;
        lockDurations[1] = 24;
        lockDurations[2] = 24;
    }

    /**
     * Visible in 4-tick phases. Example: with 20 ticks left, 4 have elapsed, 4/4 = 1 is odd, so
     * this returns false.
     */
    public final boolean isLockBlinking(int index) {
        if (lockTimers[index] <= 0) {
            return false;
        } else {
            return ((lockDurations[index] - lockTimers[index])/4 & 1) == 0;
        }
    }

    public final int getLockTimer(int index) {
        return lockTimers[index];
    }

    private void startLock(int index) {
        lockTimers[index] = lockDurations[index];
        postEvent(lockEvents[index]);
    }

    private void decrementLocks() {
        for (int i = 0; i < 3; i++) {
            if (lockTimers[i] > 0) {
                lockTimers[i]--;
                postEvent(lockEvents[i]);
            }
        }
    }

    /**
     * Returns the landing result for the last move and rotation count, starting boardLayer's drop
     * effect when it is not 0.
     */
    public final int flushMove() {
        int landing = moveController.checkLanding(lastMove, repeatCount);
        repeatCount = 0;
        if (landing != 0)
            boardLayer.beginDrop(moveController.piece);
        return landing;
    }

    /**
     * The piece rotation is passed as row to computeLock, stats.setDrop and startRound.
     */
    public final void clearLines(int lines, int spin) {
        int row = moveController.piece.rotation;
        boolean chained = computeLock(lines, spin, row);
        stats.setDrop(spin, lines, chained, row);
        if (lines != 0)
            boardLayer.startRound(moveController, stats.fallPoints, row);
        // A spin with bit 4 plays animations 7-10 for 0-3 lines and other spins play 3-6; a
        // four-line clear adds 0 and a chained clear adds 2.
        if (spin != 0) {
            if ((spin & 4) != 0) {
                switch (lines) {
                    case 0:
                        boardLayer.startAnimation(7);
                        break;
                    case 1:
                        boardLayer.startAnimation(8);
                        break;
                    case 2:
                        boardLayer.startAnimation(9);
                        break;
                    case 3:
                        boardLayer.startAnimation(10);
                        break;
                }
            } else {
                switch (lines) {
                    case 0:
                        boardLayer.startAnimation(3);
                        break;
                    case 1:
                        boardLayer.startAnimation(4);
                        break;
                    case 2:
                        boardLayer.startAnimation(5);
                        break;
                    case 3:
                        boardLayer.startAnimation(6);
                        break;
                }
            }
        }
        if (lines == 4)
            boardLayer.startAnimation(0);
        if (chained)
            boardLayer.startAnimation(2);
    }

    /**
     * stats.onMove reports changes as bits: 4 starts animation 1 and lock slot 1, 0 starts slot 2,
     * 1 redraws event 20, 2 redraws event 26, 3 redraws event 23, and 5 ends a mode 0 stage.
     */
    public final void applyEffects(int lines, int spin) {
        if (spin == 0 && lines == 0)
            return;

        int changes = stats.onMove(spin, lines, holdLocked);
        if (BitField.hasBit(changes, 4)) {
            boardLayer.startAnimation(1);
            startLock(1);
        }

        if (BitField.hasBit(changes, 0))
            startLock(2);
        if (BitField.hasBit(changes, 1))
            postEvent(20);
        if (BitField.hasBit(changes, 2))
            postEvent(26);
        if (BitField.hasBit(changes, 3))
            postEvent(23);
        if (mode == 0 && BitField.hasBit(changes, 5))
            reachedBottom = true;
    }

    /**
     * Trace: a four-line clear sets dropping; a following spin-clear is difficult, so it is
     * chained and dropping stays true; a plain single then sets dropping false. A spin with no
     * lines keeps an existing chain, and calls with no spin and no lines leave the state alone.
     */
    private boolean computeLock(int lines, int spin, int row) {
        if (spin == 0 && lines == 0) {
            return false;
        } else {
            // A clear counts as difficult when it is four lines, a spin that clears lines, or
            // clears with a piece of rotation 11.
            boolean difficult = false;
            if (lines == 4)
                difficult = true;
            if (spin != 0 && lines > 0)
                difficult = true;
            if (row == 11 && lines > 0)
                difficult = true;
            boolean chained = dropping && difficult;
            if (dropping)
                dropping = difficult || spin != 0;
            else
                dropping = difficult;
            if (spin != 0 && lines > 0)
                dropping = true;
            return chained;
        }
    }

    /**
     * Removes the top row; when its index is 4 or more, that whole row is marked dirty and the
     * board is redrawn. Example: row 7 marks board row 3 with mask 1023.
     */
    public final boolean isFinishing() {
        int row;
        if ((row = moveController.discardTopRow()) < 4) {
            return false;
        }

        fillRows(2, row, 10, 1);
        postEvent(5);
        return true;
    }

    /**
     * which 1 copies the course totals and any other value copies the current stage.
     */
    public final int[] getStatsBuffer(int which) {
        PlayerStats source = which == 1 ? courseStats : stats;
        statsBuffer[0] = source.points;
        statsBuffer[1] = source.lines;
        statsBuffer[2] = source.level;
        statsBuffer[3] = source.seconds;
        statsBuffer[4] = source.fourLineClears;
        statsBuffer[5] = source.moves;
        statsBuffer[6] = source.bonuses;
        statsBuffer[7] = source.stageIndex;
        statsBuffer[8] = source.songIndex;

        if (which == 0)
            statsBuffer[2] |= source.softDrop << 255;
        else if (which == 1)
            statsBuffer[7] |= stats.softDrop << 255;

        return statsBuffer;
    }

    public final boolean isAnimating() {
        return boardLayer.isActive();
    }

    /**
     * Checks only the first seven boardLayer timers.
     */
    public final boolean hasActiveLayer() {
        for (int i = 0; i < 7; i++)
            if (0 != boardLayer.getTimer(i))
                return true;
        return false;
    }

    public final void clearEffects() {
        pauseTimer();
        boardLayer.startClear();
    }

    public final void playPreview(int level) {
        effectLayer.level = level;
        effectLayer.startWait();
    }

    public final void stopPreview() {
        effectLayer.endWait();
    }

    /**
     * Flag 12 has no case in processEvents; here it gates drawing the character list.
     */
    public final void showPreview(int index) {
        if (eventQueue.isFlagSet(12))
            renderer.drawCharacterList(index);
    }

    public final void tickPreview() {
        effectLayer.tickTimers();
    }

    /**
     * goal holds lines, four-line clears, bonuses, point unit and type. A goal of 0 or less is ignored.
     * Points scale by option: unit 1000 with option 2 needs 3000.
     */
    public final void updateGameOver(int[] goal) {
        // Type 0 ends when every positive goal is reached and type 1 when any positive goal is
        // reached. Types 6-10 need some goals reached and others still below: points for 6,
        // bonuses for 7, four-line clears for 8, lines for 9, and bonuses, four-line clears and
        // points for 10. Any other type never ends, and once gameOver is true it stays set.
        boolean isOver = false;
        int option = game.getStageValue(0);
        int lineGoal = goal[0];
        int fourLineGoal = goal[1];
        int pointUnit = goal[3];
        int bonusGoal = goal[2];
        int goalType = goal[4];
        int pointGoal = pointUnit*(option + 1);
        if (gameOver)
            return;
        switch (goalType) {
            case 0:
                if ((0 >= lineGoal || stats.lines >= lineGoal) && (0 >= fourLineGoal || stats.fourLineClears >= fourLineGoal) && (0 >= pointGoal || stats.points >= pointGoal) && (0 >= bonusGoal || stats.bonuses >= bonusGoal))
                    isOver = true;
                break;
            case 1:
                // If every positive goal is still unmet, the game is not over; any single goal met
                // ends it.
                if ((0 >= lineGoal || lineGoal > stats.lines) && (0 >= fourLineGoal || fourLineGoal > stats.fourLineClears) && (0 >= pointGoal || pointGoal > stats.points) && (0 >= bonusGoal || bonusGoal > stats.bonuses))
                    isOver = false;
                else
                    isOver = true;
                break;
            case 6:
                if ((0 >= lineGoal || stats.lines >= lineGoal) && (0 >= fourLineGoal || stats.fourLineClears >= fourLineGoal) && (0 >= pointGoal || pointGoal > stats.points) && (0 >= bonusGoal || stats.bonuses >= bonusGoal))
                    isOver = true;
                break;
            case 7:
                if ((0 >= lineGoal || stats.lines >= lineGoal) && (0 >= fourLineGoal || stats.fourLineClears >= fourLineGoal) && (0 >= pointGoal || stats.points >= pointGoal) && (0 >= bonusGoal || bonusGoal > stats.bonuses))
                    isOver = true;
                break;
            case 8:
                if ((0 >= lineGoal || stats.lines >= lineGoal) && (0 >= fourLineGoal || fourLineGoal > stats.fourLineClears) && (0 >= pointGoal || stats.points >= pointGoal) && (0 >= bonusGoal || stats.bonuses >= bonusGoal))
                    isOver = true;
                break;
            case 9:
                if ((0 >= lineGoal || lineGoal > stats.lines) && (0 >= fourLineGoal || stats.fourLineClears >= fourLineGoal) && (0 >= pointGoal || stats.points >= pointGoal) && (0 >= bonusGoal || stats.bonuses >= bonusGoal))
                    isOver = true;
                break;
            case 10:
                if ((0 >= lineGoal || stats.lines >= lineGoal) && (0 >= bonusGoal || bonusGoal > stats.bonuses) && (0 >= fourLineGoal || fourLineGoal > stats.fourLineClears) && (0 >= pointGoal || pointGoal > stats.points))
                    isOver = true;
                break;
        }

        gameOver = isOver;
    }

    /**
     * Appends the three preview pieces, then 127, which playback reads in pollKeys as the end of
     * input, then the base stats.
     */
    public final void finishReplay() {
        byte[] pieces = pieceQueue.preview;
        for (int i = 0; i < 3; i++) {
            replay.pushByte(pieces[i]);
        }
        replay.pushInt(127);
        replay.copyBaseFrom(stats);
    }

    public final void advanceFlash() {
        if (!flashing)
            return;
        flashIndex = Math.min(flashIndex + 1, 5);
    }

    /**
     * Opens a six-second window whenever whole play seconds are a multiple of 60, including second
     * 0. Example: the window opens at second 60, advanceFlash may raise flashIndex up to 5, and at
     * second 66 blinkRate becomes trackGroupSizes[flashIndex].
     */
    private void updateBlink() {
        int seconds;
        if ((seconds = timers.elapsedSince(4)/1000)%60 == 0 && !flashing) {
            flashing = true;
            flashStart = seconds;
            flashIndex = 0;
        }

        if (6 <= seconds - flashStart && flashing) {
            flashing = false;
            blinkRate = trackGroupSizes[flashIndex];
        }
    }
}
