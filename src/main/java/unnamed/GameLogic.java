/*
 * Runs the board's timed effects with seven countdown timers, most of them paired with a bit in
 * stateFlags. beginPiece, beginDrop, lockPiece, startRound, startAnimation, startClear and
 * startWait each load a timer, often set its bit and post an event through GameController.
 * tickTimers counts every running timer down, usually posting a per-tick event, and calls the
 * matching end handler when one reaches zero. Animations requested while timer 4 runs are queued
 * in a ring buffer and started one at a time. startRound records which rows are being cleared and
 * the piece's span on each, and holds the result back until any running drop ends.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GameLogic implements GameConstants, TrackData, Tables {
  private GameContext core;
  private byte[][] grid;
  private int[] timers;
  /**
   * Bits 0, 1, 3, 5 and 6 mark that the timer of the same number is running; isActive is true
   * while any of them is set.
   */
  private BitField stateFlags;

  public Sparkle[] cells;

  /**
   * Set when startRound arrives during a drop; finishDrop then sends the result with clientId -1.
   */
  private boolean pendingSpawn;
  public int level;
  public int boundX;
  public int boundY;
  public int minCol;
  public int maxCol;
  public int minRow;
  public int pieceType;
  public int pieceRotation;
  public int pieceOrientation;
  public int pieceX;
  public int pieceY;
  public int lockX;
  public int lockLevel;
  /**
   * Five columns starting at lockX, each holding the smallest row (less one) the locked piece
   * covers in that column, or -1 where it covers none.
   */
  public int[] lockedRows;
  public int clearedCount;
  public int score;
  public int scoreDigits;
  public int[] clearedRowIndices;
  public int[] clearMin;
  public int[] clearMax;
  public IntRingBuffer pending;
  public int animType;
  public int animStep;
  public int animTarget;
  public int animVariant;

  public GameLogic(GameContext core) {
    this.core = core;
    grid = new byte[26][14];
    timers = new int[7];
    lockedRows = new int[5];
    clearedRowIndices = new int[4];
    clearMin = new int[4];
    clearMax = new int[4];
    stateFlags = new BitField();
    pending = new IntRingBuffer(32);
    cells = new Sparkle[4];

    for (int i = 0; i < cells.length; i++) {
      cells[i] = new Sparkle();
    }
  }

  public final void reset() {
    for (int row = 0; row < 26; row++) {
      for (int col = 0; col < 14; col++) {
        grid[row][col] = 0;
      }
    }

    for (int i = 0; i < 7; i++) {
      timers[i] = 0;
    }

    stateFlags.bits = 0;
    pending.flush();
    pendingSpawn = false;
    level = 0;
  }

  public final boolean isActive() {
    return stateFlags.bits != 0;
  }

  public final boolean hasFlag(int flagId) {
    return stateFlags.isBitSet(flagId);
  }

  public final int getTimer(int timerId) {
    return timers[timerId];
  }

  public final void tickTimers() {
    for (int i = 0; i < 7; i++) {
      if (timers[i] == 0) {
        continue;
      }

      // A timer at zero is idle. A running timer that reaches zero calls its end handler instead
      // of posting its tick event.
      timers[i]--;
      if (timers[i] <= 0) {
        timers[i] = 0;
        switch (i) {
          case 0:
            clearGhost();
            break;
          case 1:
            finishDrop();
            break;
          case 2:
            showHold();
            break;
          case 3:
            endLineClear();
            break;
          case 4:
            resumeQueued();
            break;
          case 5:
            endClear();
            break;
          case 6:
            tickWait();
            break;
        }
        continue;
      }

      // Timer still running: post its per-tick event
      int eventId;
      switch (i) {
        case 0:
          eventId = 10;
          break;
        case 1:
          // The drop area is erased on every tick of timer 1, not only when it ends.
          eraseCells(pieceX, pieceY);
          eventId = 11;
          break;
        case 2:
          GameController.postEvent(8);
          // Event 13 is posted as well only when the rhythm bar has a hit recorded (lastHit not
          // negative).
          if (0 <= core.rhythmBar.lastHit) {
            GameController.postEvent(13);
          }
          if (!stateFlags.isBitSet(0)) {
            GameController.postEvent(9);
          }
          drawLocks();
          // continue skips the shared postEvent below, because this case posts its own events and
          // redraws the lock marks.
          continue;
        case 3:
          eventId = 7;
          break;
        case 4:
          // With animations queued, timer 4 is cut short once it is at 8 or less, so the next one
          // starts without waiting out the full 22 ticks.
          if (!pending.isEmpty() && timers[i] <= 8) {
            timers[i] = 0;
            resumeQueued();
            continue;
          }
          eventId = 3;
          break;
        case 5:
          eventId = 14;
          break;
        default:
          continue;
      }

      GameController.postEvent(eventId);
    }
  }

  public final void beginPiece(Piece piece) {
    // While a drop runs (bit 1), new pieces are ignored, so pieceX and pieceY keep the dropping
    // piece for eraseCells.
    if (stateFlags.isBitSet(1)) {
      return;
    }

    pieceType = piece.type;
    pieceRotation = piece.rotation;
    pieceOrientation = piece.orientation;
    pieceX = piece.posX;
    pieceY = piece.posY;
    timers[0] = 2;
    stateFlags.setBit(0);
    GameController.postEvent(10);
    // The timer-2 tick posts event 9 only while bit 0 is clear, so it is withdrawn as bit 0 is
    // set.
    GameController.cancelEvent(9);

    if (core.playMode == 0 && !core.hardDropped) {
      core.postState(200746);
    }
  }

  private void clearGhost() {
    stateFlags.clearBit(0);
    // pieceType 0 means no piece is shown, so there is no area to refill.
    if (pieceType == 0) {
      return;
    }

    GameController.fillRows(pieceX - 3, pieceY - 2, 6, 6);
    pieceType = 0;
    pieceRotation = 0;
    GameController.postEvent(5);
  }

  public final void lockPiece(Piece piece, int targetLevel) {
    beginPiece(piece);

    // A lock still showing has its area refilled before lockedRows is overwritten. For example,
    // with lockedRows {5, 7, -1, -1, -1} and timers[2] at 3: top is 6, bottom is 8, topRow is 6 -
    // 4 = 2, so six rows from row 2 are filled over five columns from lockX.
    if (timers[2] != 0) {
      int top = 24;
      int bottom = 4;
      for (int i = 0; i < lockedRows.length; i++) {
        if (lockedRows[i] < 0) {
          continue;
        }

        top = Math.min(top, lockedRows[i] + 1);
        bottom = Math.max(bottom, lockedRows[i] + 1);
      }

      int topRow = top - (timers[2] / 1 + 1);
      if (bottom - topRow > 0) {
        GameController.fillRows(lockX, topRow, lockedRows.length, bottom - topRow);
        GameController.postEvent(5);
      }
    }

    lockLevel = targetLevel;
    timers[2] = 7;
    GameController.postEvent(8);
    // Shape x offsets are shifted by 2 to index lockedRows, so they must lie in -2..2, and lockX
    // is the piece column minus 2.
    lockX = piece.posX - 2;

    byte[] offsets = Piece.getShapeData(piece.type);
    for (int i = 0; i < lockedRows.length; i++) {
      lockedRows[i] = -1;
    }

    // Lowest occupied row per column of the piece
    int index = piece.orientation * 4 * 2;
    int col;
    int row;
    // Shape data holds (x, y) byte pairs, four cells per orientation, so orientation 2 starts at
    // byte 16.
    for (int cell = 0; cell < 4; cell++) {
      col = offsets[index++] + 2;
      row = piece.posY + offsets[index++] - 1;
      if (lockedRows[col] < 0 || lockedRows[col] > row) {
        lockedRows[col] = row;
      }
    }

    // Play mode 0 reports the lock through postState. Other modes update the rule flags and, on a
    // rhythm hit, record the piece's bounds and post event 13.
    if (core.playMode == 0) {
      core.postState(2297895);
    }
    else {
      core.updateRuleFlag();
      core.setRuleFlag(1, 4);
      if (core.rhythmBar.checkHit()) {
        loadPieceBlocks(piece, offsets);
        GameController.postEvent(13);
      }
    }
  }

  private void loadPieceBlocks(Piece piece, byte[] data) {
    // The minimums and maximums start at 0, so the span always includes the piece origin: x
    // offsets {-1, 0, 1, 2} give minCol -1 and maxCol 2, and y offsets that are all positive give
    // minRow 0.
    int minNextX = 0;
    int minNextY = 0;
    int maxNextX = 0;
    int start = piece.orientation * 4 * 2;
    for (int i = start; i < start + 4 * 2; i += 2) {
      byte x = data[i];
      byte y = data[i + 1];
      minNextY = Math.min(minNextY, y);
      minNextX = Math.min(minNextX, x);
      maxNextX = Math.max(maxNextX, x);
    }

    boundX = piece.posX;
    boundY = piece.posY;
    minCol = minNextX;
    maxCol = maxNextX;
    minRow = minNextY;
  }

  private void drawLocks() {
    // Called after timer 2 is decremented, so a fresh lock first draws at offset -6. The final
    // call from showHold, at 0, draws at offset 0, moving the marks down one row per tick onto
    // lockedRows.
    int offset = (7 - getTimer(2)) / 1 - 7;
    for (int i = 0; i < 5; i++) {
      if (lockedRows[i] >= 0) {
        GameController.markCell(lockX + i, lockedRows[i] + offset);
      }
    }
    GameController.postEvent(5);
  }

  public final void startRound(Board snapshot, int playable, int clientId) {
    // scoreDigits counts decimal digits: 1234 gives 123, 12, 1, 0 in the loop, which makes 4, and
    // 0 gives 1.
    score = playable;
    scoreDigits = 1;
    int remaining = playable / 10;
    while (remaining != 0) {
      remaining /= 10;
      scoreDigits++;
    }

    clearedCount = 0;
    for (int row = 0; row < 26; row++) {
      if (snapshot.rowState[row] != 2) {
        continue;
      }
      // clearedRowIndices has four slots, so at most four rows may have state 2.
      clearedRowIndices[clearedCount++] = row;
    }

    Piece piece = snapshot.piece;
    byte[] offsets = Piece.getShapeData(piece.type);
    for (int i = 0; i < clearedCount; i++) {
      // The minimum starts high and the maximum low, so the first block in a row replaces both; a
      // row no block reaches keeps 11 and 2.
      clearMin[i] = 11;
      clearMax[i] = 2;
    }

    int start = piece.orientation * 4 * 2;
    int i = start;
    int block = 0;
    // Each block's absolute position is matched against the cleared rows, and a block in none of
    // them changes nothing.
    while (block < 4) {
      int x = piece.posX + offsets[i++];
      int y = piece.posY + offsets[i++];

      int j = 0;
      while (j < clearedCount) {
        if (y == clearedRowIndices[j]) {
          clearMin[j] = Math.min(clearMin[j], x);
          clearMax[j] = Math.max(clearMax[j], x);
          break;
        }
        j++;
      }
      block++;
    }

    // Deferred until the running drop finishes
    if (stateFlags.isBitSet(1)) {
      pendingSpawn = true;
      return;
    }

    sendResult(clientId);
  }

  /**
   * clientId -1 is the deferred call from finishDrop, where the command depends only on playMode;
   * otherwise it depends on whether four rows were cleared. Mode 0 sends the command, while other
   * modes play a sound picked from it; for example, four rows in play mode 1 give 20124195 and
   * then sound 1.
   */
  private void sendResult(int clientId) {
    timers[3] = 0xd;
    stateFlags.setBit(3);
    GameController.postEvent(7);

    int mode = core.playMode == 0
      ? 0
      : 2;

    int commandId;
    if (clientId == -1) {
      commandId = core.playMode == 0
        ? 20123938
        : 542314501;
    }
    else {
      commandId = clearedCount == 4 ? 20124195 : 20123938;
    }

    if (mode == 0) {
      core.sendCommand(commandId, mode, 0);
    }
    else {
      int audioId;
      if (commandId == 542314501) {
        audioId = 4;
      }
      else if (commandId == 20124195) {
        audioId = 1;
      }
      else {
        audioId = 0;
      }

      core.playSe(audioId);
    }
  }

  private void endLineClear() {
    stateFlags.clearBit(3);
  }

  public final void startAnimation(int type) {
    // Requests made while an animation runs wait in pending; resumeQueued starts the next one when
    // timer 4 ends or is cut short.
    if (getTimer(4) > 0) {
      pending.push(type);
      return;
    }

    timers[4] = 22;
    GameController.postEvent(3);
    animType = type;
    animStep = -1;
    animTarget = -1;
    switch (type) {
      case 0:
        animTarget = 0x1E;
        break;
      case 1:
        animTarget = 0x1B;
        break;
      case 2:
        animTarget = 0x1A;
        break;
      case 3:
        animTarget = 0x1F;
        break;
      case 4:
      case 5:
      case 6:
        animTarget = 0x1F;
        break;
      case 7:
        animTarget = 0x1C;
        break;
      case 8:
      case 9:
      case 10:
        animTarget = 0x1C;
        break;
    }

    // Types 4 to 6 and 8 to 10 pick variant 0, 1 or 2 (type 9 gives 1); any type outside 0 to 10
    // keeps both animTarget and animVariant at -1.
    animVariant = -1;
    switch (type) {
      case 4:
      case 8:
        animVariant = 0;
        break;
      case 5:
      case 9:
        animVariant = 1;
        break;
      case 6:
      case 10:
        animVariant = 2;
        break;
    }

    if (type == 1) {
      Image image = core.getImage(0, 0x10);
      for (int i = 0; i < cells.length; i++) {
        // stepTable holds three values per sparkle: x and y offsets from (0xa8, 0x70), then a
        // value that is doubled for the size.
        int x = stepTable[i * 3 + 0] + 0xa8;
        int y = stepTable[i * 3 + 1] + 0x70;
        int size = stepTable[i * 3 + 2] * 2;
        cells[i].init(image, x, y, 22, size, 1);
      }
    }

    // No command is sent once subState reaches 100.
    if (core.subState >= 100) {
      return;
    }

    int mode = core.playMode == 0
      ? 0
      : 2;

    // Type 1 always sends its command, and types 0 and 2 post state only in play mode 0. Other
    // types post state in play mode 0 and otherwise play sound 3.
    switch (type) {
      case 1:
        core.sendCommand(4395049, mode, 0);
        return;
      case 0:
      case 2:
        if (core.playMode == 0) {
          core.postState(1249323);
        }
        return;
      default:
        if (core.playMode == 0) {
          core.postState(1249323);
        }
        else if (mode == 0) {
          core.sendCommand(542314500, mode, 0);
        }
        else {
          core.playSe(3);
        }
    }
  }

  private void resumeQueued() {
    // Runs only once timer 4 is at zero, so startAnimation below starts at once and reloads the
    // timer to 22 instead of requeueing; with nothing queued, event 3 is posted once more.
    if (pending.isEmpty()) {
      GameController.postEvent(3);
      return;
    }

    startAnimation(pending.pop());
  }

  public final void beginDrop(Piece piece) {
    // Zeroing timer 0 and calling clearGhost ends any shown piece at once, refilling its area
    // before the drop takes over the piece fields.
    timers[0] = 0;
    clearGhost();
    pieceType = piece.type;
    pieceRotation = piece.rotation;
    pieceOrientation = piece.orientation;
    pieceX = piece.posX;
    pieceY = piece.posY;
    timers[1] = 0xc;
    stateFlags.setBit(1);
    GameController.postEvent(11);

    if (pieceRotation == 0 && pieceType == 8) {
      int mode = core.playMode == 0
        ? 0
        : 2;
      core.sendCommand(5443628, mode, 0);
    }
  }

  private void finishDrop() {
    // This erases the drop area one last time; the pending result is sent only after bit 1 is
    // cleared.
    eraseCells(pieceX, pieceY);
    stateFlags.clearBit(1);
    if (pendingSpawn) {
      pendingSpawn = false;
      sendResult(-1);
    }
  }

  private void eraseCells(int x, int y) {
    // Clears a 9x9 cell square centred on (x, y) and invalidates the same area at 12 px per cell,
    // offset by 0x16 across and -48 down. For example, x=5, y=10 covers columns 1 to 9 and rows 6
    // to 14, which is the pixel rectangle (34, 24, 108, 108).
    int x0 = x - 4;
    int y0 = y - 4;
    int x1 = x + 4 + 1;
    int y1 = y + 4 + 1;

    GameController.fillRows(x0, y0, x1 - x0, y1 - y0);
    GameController.postEvent(5);
    core.stageLogic.invalidate(0x16 + 12 * x0, -48 + 12 * y0, 12 * (x1 - x0), 12 * (y1 - y0));
  }

  public final void startClear() {
    timers[5] = 0x22;
    stateFlags.setBit(5);
    GameController.postEvent(14);
  }

  private void endClear() {
    stateFlags.clearBit(5);
    GameController.resetEvents();
  }

  public final void startWait() {
    // sequenceLengths needs an entry for every value level can take.
    timers[6] = GameConstants.sequenceLengths[level];
    stateFlags.setBit(6);
    GameController.postEvent(12);
  }

  private void tickWait() {
    // Timer 6 reloads to the level's length each time it runs out, so the wait repeats until
    // endWait zeroes the timer and clears bit 6.
    timers[6] = GameConstants.sequenceLengths[level];
  }

  public final void endWait() {
    timers[6] = 0;
    GameController.cancelEvent(12);
    stateFlags.clearBit(6);
  }

  private void showHold() {
    // Runs when timer 2 runs out. It posts event 9 whatever bit 0 holds and draws the marks at
    // offset 0, their resting rows.
    GameController.postEvent(9);
    drawLocks();
  }
}
