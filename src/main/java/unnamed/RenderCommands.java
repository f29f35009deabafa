/*
 * Draws every visual part of a falling-block game: the playfield, the active and ghost pieces, the
 * hold and preview boxes, the side-panel counters, menus and result screens, stage descriptions,
 * and timer-driven effects such as line clears and lock flashes. initialize() must run after
 * construction and before any draw call, because it copies the engine's state objects and the
 * image sets into fields that every draw method reads. Board coordinates become pixels through
 * columnPositions and rowPositions using 12-pixel cells, and a cell whose row maps to a negative y
 * is skipped. Most effect methods turn a countdown timer on mainPanel into a frame number, then
 * use that number to index source rectangles in the shared tables.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the falling-block game visuals onto the screen.
 *
 * Holds references to the game's views and state objects in initialize(),
 * then uses them to draw different parts of the screen like:
 * - The game board and pieces
 * - Score and stats
 * - Menus and stage pictures
 */
public final class RenderCommands implements GameConstants, TrackData, Tables{
   public GameContext game;
   public GameController engine;
   public ScreenPainter painter;
   public PlayerStats stats;
   public Board board;
   public Piece piece;
   public PieceQueue pieceQueue;
   public GameLogic mainPanel;
   public GameLogic sidePanel;
   public DigitRenderer textRenderer;
   public ImageSprite shapeRenderer;
   /**
    * Pixel x of each board column, where index 2 is the first playfield column.
    */
   private int[] columnPositions;
   /**
    * Pixel y of each board row, where rows 0 to 3 lie above the screen and row 4 is the top
    * visible row.
    */
   private int[] rowPositions;
   /**
    * Image set 0 from the game context, loaded once and then kept across later initialize() calls.
    */
   private Image[] sprites;
   /**
    * Image set 2, likewise loaded only on the first initialize().
    */
   private Image[] backgrounds;

   public RenderCommands(GameController engine)
   {
      // Only the renderers and coordinate arrays are built here; every other reference stays null
      // until initialize().
      this.engine = engine;
      textRenderer = new DigitRenderer();
      shapeRenderer = new ImageSprite();
      columnPositions = new int[14];
      rowPositions = new int[26];
   }

   /**
    * The order matters: board must be set before piece is read from it, and game must be set
    * before painter. Both renderers receive their images before setFrame is called on them.
    */
   public final void initialize() {
      this.stats = this.engine.stats;
      this.board = this.engine.moveController;
      this.piece = this.board.piece;
      this.pieceQueue = this.engine.pieceQueue;
      this.mainPanel = this.engine.boardLayer;
      this.sidePanel = this.engine.effectLayer;
      this.game = this.engine.game;
      this.painter = this.game.painter;

      if(this.sprites == null) {
         this.sprites = this.game.getImages(0);
      }

      if(this.backgrounds == null) {
         this.backgrounds = this.game.getImages(2);
      }

      this.textRenderer.setImages(this.painter, this.sprites, this.backgrounds);
      this.textRenderer.setMode(0, false);
      this.shapeRenderer.setImages(this.painter, this.sprites, this.backgrounds);
      this.shapeRenderer.setFrame(43, 11, true);
      this.resetPositions();
   }

   /**
    * Column i sits at 22 + 12*i, so column 2 is at 46 and column 12 is at 166, which bounds ten
    * 12-pixel cells. Row i sits at -48 + 12*i, so row 4 is at 0 and row 24 is at 240.
    */
   private void resetPositions() {
      ArrayUtil.fill(this.columnPositions, 0, 14);
      ArrayUtil.fill(this.rowPositions, 0, 14);
      for(int i = 0; i < 14; ++i) {
         this.columnPositions[i] = 22 + 12 * i;
      }

      // Rows 0 to 3 get negative values, and the draw methods test for this to skip cells above
      // the screen.
      for(int i = 0; i < 26; ++i) {
         this.rowPositions[i] = -48 + 12 * i;
      }

   }

   public final void drawBackground() {
      this.painter.setColor(526344);
      this.painter.drawBorder();
      // The background image is drawn after the border, so it covers whatever the border painted
      // beneath it.
      this.painter.drawImage(this.backgrounds[5], 0, 0, 0);
   }

   public final void drawLevelIcon() {
      this.drawTopBanner();

      // Steps every 3 frames through srcY 18, 36, 54 and 72; row 0 is never used. For example,
      // frameCount 7 gives 7/3 = 2, then %4 = 2, then +1 = 3, which is srcY 54.
      int j = 18 * (game.frameCount / 3 % 4 + 1);
      // The sprite column is chosen by engine.mode in 18-pixel steps.
      this.painter.drawImageClipped(this.sprites[14], 11, 168, 18 * engine.mode, j, 18, 18, 0);
   }

   public final void drawBoard() {

      // Only visible rows 0 to 19 are drawn, and a row is drawn only when its mask is nonzero. Bit
      // j of the mask selects board column j.
      for(int i = 0; i < 20; i++) {
            int b;
            if ((b = GameController.getRowMask(i)) != 0) {
               for(int j = 0; j < 10; j++) {
                  if ((b & 1 << j) != 0) {
                     byte cell;
                     // Board arrays are offset by 4 rows and 2 columns, matching the pixel arrays.
                     // An empty cell forces the block id to 0, so srcY is 0.
                     byte cellId = (cell = this.board.cells[i + 4][j + 2]) == 0 ? 0 : this.board.blockIds[i + 4][j + 2];
                     // The sprite column is the cell value and the sprite row is the block id,
                     // both in 12-pixel steps.
                     this.painter.drawImageClipped(this.sprites[37], this.columnPositions[2] + 12 * j, this.rowPositions[4] + 12 * i, 12 * cell, 12 * cellId, 12, 12, 0);
                  }
               }
            }
         }

      this.painter.setColor(526344);
      // Redraws the left edge and the bottom edge of the well, from row 4 down to row 24.
      this.painter.drawLine(this.columnPositions[2] - 1, this.rowPositions[4], this.columnPositions[2] - 1, this.rowPositions[24]);
      this.painter.drawLine(this.columnPositions[2] - 1, this.rowPositions[24], this.columnPositions[12] - 1, this.rowPositions[24]);

      // Called after the loop, because the loop reads the masks through getRowMask.
      GameController.clearAllRows();

   }

   public final void drawGhostPiece() {
      if(!this.piece.spawned) {
         return;
      }
      // Each orientation takes 8 bytes in the shape data: four (dx, dy) pairs, which is why the
      // index starts at 8 * orientation.
      byte[] shape = this.piece.getCurrentShape();
      int index = 8 * this.piece.orientation;
      for(int j = 0; j < 4; j++) {
         int col = this.piece.ghostX + shape[index++];
         int row = this.piece.ghostY + shape[index++];
         if(this.rowPositions[row] >= 0) {
            // The ghost uses sprite 38 with srcX 0, and each block's row comes from cellAt(j).
            this.painter.drawImageClipped(this.sprites[38], this.columnPositions[col], this.rowPositions[row], 0, 12 * this.piece.cellAt(j), 12, 12, 0);
         }
      }
   }

   public final void drawCurrentPiece() {

      int type = this.piece.type;
      int i;
      // Type 8, or a rotation of 0, uses the type as the sprite column; otherwise the rotation
      // value is used. For example, type 3 with rotation 5 gives srcX 60.
      if(type == 8 || (i = this.piece.rotation) == 0) {
         i = type;
      }

      // This check comes after the column choice, and nothing is drawn until the piece has
      // spawned.
      if(!this.piece.spawned) {
         return;
      }
      byte[] shape = this.piece.getCurrentShape();
      int index = 8 * this.piece.orientation;
      for(int j = 0; j < 4; j++) {
         int col = this.piece.posX + shape[index++];
         int row = this.piece.posY + shape[index++];
         if(this.rowPositions[row] >= 0) {
            byte cell = this.piece.cellAt(j);
            this.painter.drawImageClipped(this.sprites[37], this.columnPositions[col], this.rowPositions[row], 12 * i, 12 * cell, 12, 12, 0);
         }
      }
   }

   public final void drawTitle() {
      this.game.drawBand(84, 73);
      this.shapeRenderer.setFrame(44, 1, false);
      this.shapeRenderer.draw(120, 120, 10);
   }

   public final void drawInfoPanel() {
      this.drawDivider(4);

      // The queue preview is drawn only while engine.playStarted is true. Otherwise only the divider is
      // drawn.
      if (!this.engine.playStarted) {
         return;
      }
      // Entry 0 is drawn as the large icon; entries 1 and 2 go in small boxes 30 pixels apart.
      byte[] nextTypes = this.pieceQueue.preview;
      this.drawIconPiece(nextTypes[0]);
      this.drawSmallPiece(199, 48, 30, 18, nextTypes[1]);
      this.drawSmallPiece(199, 78, 30, 18, nextTypes[2]);
   }

   /**
    * Starts from (199, 23). Type 6 moves up and left by half a cell, and type 7 moves left only,
    * to centre those shapes.
    */
   private void drawIconPiece(int type) {
      int x = 205;
      int y = 23;
      x -= 6;
      if(type == 6) {
         x -= 6;
         y -= 6;
      }

      if(type == 7) {
         x -= 6;
      }

      if(type == 8) {
         // Type 8 uses a fixed image at (177, 11) instead of blocks.
         this.painter.drawImage(this.sprites[41], 177, 11, 0);
      } else {
         int idx = 0;
         // Only the first 8 bytes of the shape data are read, which is the orientation-0 layout;
         // the cell rows are looked up with orientation 0 as well.
         byte[] shape = Piece.getShapeData(type);
         int blockType = type;

         for(int i = 0; i < 4; i++) {
            this.painter.drawImageClipped(this.sprites[37], x + 12 * shape[idx++], y + 12 * shape[idx++], 12 * blockType, 12 * this.piece.lookupCell(type, 0, i), 12, 12, 0);
         }

      }
   }

   /**
    * Centres 6-pixel blocks in the box at (x, y). For example, box (199, 48, 30, 18) gives px 211
    * and py 57. Types 6 and 7 shift by half a cell, the same way as in drawIconPiece.
    */
   private void drawSmallPiece(int x, int y, int width, int height, int type) {
      int px = x + width / 2 - 3;
      int py = y + height / 2;

      if(type == 6) {
         px -= 3;
         py -= 3;
      }
      if(type == 7) {
         px -= 3;
      }
       if(type == 8) {
         // Type 8 draws its own image at the box corner and skips the block loop.
         this.painter.drawImage(this.sprites[40], x, y, 0);
         return;
      }

      int idx = 0;
      byte[] shape = Piece.getShapeData(type);
      int blockType = type;
      for(int i = 0; i < 4; i++) {
         // The sprite column is type - 1, so type 1 uses srcX 0; srcY is always 0.
         this.painter.drawImageClipped(this.sprites[39], px + 6 * shape[idx++], py + 6 * shape[idx++], 6 * (blockType - 1), 0, 6, 6, 0);
      }
   }

   public final void drawHeldPiece() {
      this.drawDivider(0);
      // While lock timer 0 runs, the held piece is hidden on the off phase of the blink. A heldType
      // of 0 means nothing is held.
      if (0 != this.engine.getLockTimer(0) && this.engine.isLockBlinking(0)) {
         return;
      }
      int heldType;
      // The held piece is drawn in the box at (6, 15).
      if((heldType = this.engine.heldType) == 0) {
         return;
      }
      this.drawSmallPiece(6, 15, 30, 18, heldType);
   }

   public final void drawStartOption() {
      // Drawn only in mode 0; drawContinueOption covers the other modes. Both blink with lock
      // timer 1.
      if(this.engine.mode != 0) {
         return;
      }
      if(0 != this.engine.getLockTimer(1) && this.engine.isLockBlinking(1)) {
         return;
      }
      this.shapeRenderer.setFrame(44, 5, false);
      this.shapeRenderer.draw(20, 50, 2);
      this.textRenderer.setMode(2, false);
      // Shifts left by the width of one digit, so the 2-digit number centres on x 20.
      int left = 20 - this.textRenderer.digitSpacing * 2 / 2;
      // srcHeight reflects frame 5, set just above, so the number sits 2 pixels below that frame.
      int top = 50 + this.shapeRenderer.srcHeight + 2;
      // The stored level is 0-based, so it is shown plus one.
      this.textRenderer.drawCentered(this.stats.level + 1, left, top, 2);
   }

   public final void drawContinueOption() {
      if(this.engine.mode == 0) {
         return;
      }
      if(0 != this.engine.getLockTimer(1) && this.engine.isLockBlinking(1)) {
         return;
      }
      this.shapeRenderer.setFrame(44, 6, false);
      this.shapeRenderer.draw(20, 50, 2);
      this.textRenderer.setMode(2, false);
      int left = 20 - this.textRenderer.digitSpacing * 2 / 2;
      int top = 50 + this.shapeRenderer.srcHeight + 2;
      // The stage value is shown 1-based, the same way as the level in drawStartOption.
      this.textRenderer.drawCentered(this.game.getStageValue(1) + 1, left, top, 2);
   }

   public final void drawLevelValue() {
      if(this.game.isChallengeMode()) {
         return;
      }
      // The divider is still drawn when delay is 0; only the number is left out.
      this.drawDivider(2);
      if(this.stats.delay == 0) {
         return;
      }
      this.textRenderer.setMode(0, false);
      this.textRenderer.drawCentered(this.stats.delay, 12, 198, 2);
   }

   public final void drawLinesValue() {
      if(this.game.isChallengeMode()) {
         return;
      }
      this.drawDivider(3);
      // The number shows only while lock timer 2 is running and in its visible blink phase, and
      // only when fallSpeed is nonzero. Otherwise only the divider is drawn.
      if(0 != this.engine.getLockTimer(2) && !this.engine.isLockBlinking(2)) {
         if(this.stats.fallSpeed == 0)
            return;
      } else {
         return;
      }
      this.textRenderer.setMode(0, false);
      this.textRenderer.drawCentered(this.stats.fallSpeed, 12, 222, 2);
   }

   public final void drawBonusValue() {
      if(this.engine.mode == 0) {
         return;
      }
      this.drawDivider(8);
      this.textRenderer.setMode(0, false);
      // Drawn at the same spot, (12, 222), as drawLinesValue.
      this.textRenderer.drawCentered(this.stats.bonuses, 12, 222, 2);
   }

   public final void drawLines() {
      int type = 5;
      // Challenge mode swaps to divider 10, but the same 8-digit counter is drawn.
      if(this.game.isChallengeMode()) {
         type = 10;
      }

      this.drawDivider(type);

      int lines = this.stats.lines;
      this.textRenderer.setMode(0, false);
      this.textRenderer.drawNumber(lines, 172, 174, 8, true);
   }

   public final void drawFourLineClears() {
      if(this.engine.mode == 0) {
         return;
      }
      this.drawDivider(9);
      this.textRenderer.setMode(0, false);
      // Uses the same origin as drawLines but shows only 3 digits.
      this.textRenderer.drawNumber(this.stats.fourLineClears, 172, 174, 3, true);
   }

   public final void drawTimer() {
      this.drawDivider(6);
      int seconds = this.stats.seconds;
      // In challenge modes, the clock counts down from 120 and is clamped at 0.
      if(this.game.isChallengeMode()) {
         // For example, 30 elapsed seconds show as 90, and 150 elapsed seconds show as 0.
         seconds = Math.max(0, 120 - seconds);
      }

      this.textRenderer.setMode(0, false);
      this.textRenderer.drawTime(seconds, 172, 198);
   }

   public final void drawScore() {
      this.drawDivider(7);
      this.textRenderer.setMode(0, false);
      this.textRenderer.drawNumber(this.stats.points, 172, 222, 8, true);
   }

   public final void drawMenuButtons() {
      // Mode 0 shows a two-option menu; the other modes show a single banner frame.
      if(this.engine.mode == 0) {
         this.game.drawBand(79, 100);
         this.shapeRenderer.setFrame(6, 2, false);
         this.shapeRenderer.draw(120, 85, 2);
         this.painter.drawImage(this.sprites[4], 120, 105, 2);

         int top = 130;
         // The options are stacked 24 pixels apart from y 130. Each bar spans x 75 to 166, and the
         // selector arrows span x 65 to 176.
         for(int i = 0; i < 2; i++) {
            final boolean selected;
            // The option whose index equals engine.resultChoice gets the selector and the selected bar
            // style.
            if(this.engine.resultChoice == i) {
               selected = true;
               int y = top + 2;
               this.game.drawArrowsInward(65, y, 111);
            } else {
                    selected = false;
            }
            this.drawBar(this.sprites[9], 75, top, 91, selected);
            this.shapeRenderer.setFrame(42, menuOptionFrames[i], selected);
            this.shapeRenderer.draw(120, top + 10, 10);
            top += 24;
         }
      } else {
         this.game.drawBand(79, 34);
         this.shapeRenderer.setFrame(43, 10, false);
         this.shapeRenderer.draw(120, 96, 10);
      }

   }

   public final void drawResultScore() {
      String[] labels = this.game.texts;
      this.game.drawBand(79, 100);
      this.painter.drawImage(this.sprites[10], 120, 85, 2);

      int bonusCount = this.game.bonusTokens;
      // The line is assembled from labels 124 and 125, the bonus count, and label 126.
      String bonusText = labels[124].concat(" ").concat(labels[125]).concat(" ").concat(Integer.toString(bonusCount)).concat(labels[126]);
      this.painter.setColor(16777215);
      this.painter.drawText(bonusText, 120, 109, 2);
      int first = 0;
      int top = 130;
      // With no bonus, option 0 is hidden and the single remaining option moves down 12 pixels,
      // half a row. Because confirmChoice is then never 0 in this loop, a choice of 0 shows no
      // arrow.
      if(bonusCount <= 0) {
         first = 1;
         top += 12;
      }

      for(int i = first; i < 2; i++) {
         final boolean selected;
         if(this.engine.confirmChoice == i) {
            selected = true;
            int y = top + 2;
            this.game.drawArrowsInward(65, y, 111);
         } else {
             selected = false;
         }

         this.drawBar(this.sprites[9], 75, top, 91, selected);
         this.shapeRenderer.setFrame(42, resultOptionFrames[i], selected);
         this.shapeRenderer.draw(120, top + 10, 10);
         top += 24;
      }

   }

   /**
    * The total shown is courseStats.points plus stats.points, as 8 digits centred on x 120.
    */
   public final void drawTotalScore() {
      this.game.drawBand(79, 100);
      this.shapeRenderer.setFrame(6, 1, false);
      this.shapeRenderer.draw(120, 85, 2);
      this.painter.setColor(16777215);
      this.painter.drawText("TOTAL SCORE", 120, 105, 2);
      int total = this.engine.courseStats.points + this.stats.points;
      this.textRenderer.setMode(3, true);
      // Moves left by four digit widths, so the 8 digits centre on x 120.
      this.textRenderer.drawNumber(total, 120 - this.textRenderer.digitSpacing * 8 / 2, 119, 8, false);
      int first = 0;
      int top = 130;

      int maxWidth = 0;
      // The bar width is fitted to the wider of the two label frames; setFrame is called here only
      // to read srcWidth.
      for(int i = 0; i < 2; i++) {
         this.shapeRenderer.setFrame(42, totalOptionFrames[i], false);
         if(maxWidth < this.shapeRenderer.srcWidth) {
            maxWidth = this.shapeRenderer.srcWidth;
         }
      }

      // Adds 20 pixels for the two 10-pixel end caps. For example, label widths of 60 and 70 give
      // a maxWidth of 90, a bar at x 75, and arrows 110 wide starting at x 65.
      maxWidth += 20;
      // When saving is not allowed, option 0 is hidden and the list moves down half a row, as in
      // drawResultScore.
      if(!this.game.saveAllowed) {
         first = 1;
         top += 12;
      }

      for(int i = first; i < 2; i++) {
            final boolean selected;
            if(this.engine.confirmChoice == i) {
            selected = true;
            int y = top + 2;
            int w = maxWidth + 20;
            this.game.drawArrowsInward(120 - (maxWidth + 20) / 2, y, w);
         } else {
             selected = false;
         }

         this.drawBar(this.sprites[9], 120 - maxWidth / 2, top, maxWidth, selected);
         this.shapeRenderer.setFrame(42, totalOptionFrames[i], selected);
         this.shapeRenderer.draw(120, top + 10, 10);
         top += 24;
      }

   }

   public final void drawOptionList(boolean confirmOnly) {
      int lineHeight = this.painter.fontHeight;
      String[] labels = this.game.texts;
      byte optionCount;
      int optionsTop;
      int selectedShift;
      // confirmOnly shows one option and uses label offset 4. Otherwise two options are shown,
      // with offset 2 when the save flag for the current stage is set and offset 0 when it is not.
      optionCount = (byte)(!confirmOnly ? 2 : 1);
      this.game.drawRibbon(79, 90, 0, -1);
      int labelOffset = confirmOnly ? 4 : 0;
      if(labelOffset == 0 && this.game.saveData.isFlagSet(this.game.getStageValue(1))) {
         labelOffset = 2;
      }

      int y = 79 + lineHeight;

      int i;
      for(i = 0; i < optionCount; ++i) {
         this.painter.setColor(16777215);
         // Prompt lines come from labels[100 + i + offset], one per option, starting one line
         // below y 79.
         this.painter.drawText(labels[100 + i + labelOffset], 120, y, 2);
         y += lineHeight + 2;
      }

      optionsTop = 79 + lineHeight * 4;
      // When option 1 is selected, the y passed to drawCursorAt moves down one line spacing.
      selectedShift = this.engine.confirmChoice == 1?lineHeight + 2:0;
      this.game.drawCursorAt(optionsTop + selectedShift + 8);
      // The option labels labels[98 + i] start four lines below y 79, level with the cursor's base
      // y.
      y = 79 + lineHeight * 4;

      for(i = 0; i < optionCount; ++i) {
         int color = 11184810;
         // The selected option gets one colour and the others another, matching the cursor
         // position set above.
         if(this.engine.confirmChoice == i) {
            color = 16777215;
         }

         this.painter.setColor(color);
         this.painter.drawText(labels[98 + i], 120, y, 2);
         y += lineHeight + 2;
      }

   }

   /**
    * width includes both 10-pixel caps. For example, width 91 leaves 71 inside, drawn as 7 tiles
    * plus a 1-pixel partial tile, so 10 + 70 + 1 + 10 = 91.
    */
   private void drawBar(Image image, int x, int y, int width, boolean selected) {
      byte capWidth = 10;
      byte barHeight = 20;
      int remainder = 0;
      width -= 20;
      int segments;
      remainder = width % capWidth;
      segments = width / capWidth;
      int srcY = 0;
      // The selected look uses the top 20-pixel row of the image, and the unselected look uses the
      // row below it.
      if(selected) {
         srcY = 0;
      } else {
         srcY = barHeight;
      }

      this.painter.drawImageClipped(image, x, y, 0, srcY, capWidth, barHeight, 0);
      x = x + capWidth;

      for(int i = 0; i < segments; ++i) {
         // Middle tiles are copied from srcX 10, the segment right after the left cap.
         this.painter.drawImageClipped(image, x, y, capWidth, srcY, capWidth, barHeight, 0);
         x += capWidth;
      }

      if(0 < remainder) {
         this.painter.drawImageClipped(image, x, y, capWidth, srcY, remainder, barHeight, 0);
         x += remainder;
      }

      // The right cap is the left cap drawn with Sprite.TRANS_MIRROR, so it is flipped
      // horizontally.
      this.painter.drawImageBatch(image, 0, srcY, capWidth, barHeight, Sprite.TRANS_MIRROR, x, y, 0);
   }

   public final void drawLockFlash() {
      // A pieceType of 0 means there is nothing to flash.
      if(this.mainPanel.pieceType == 0) {
         return;
      }
      int timer;
         // Timer 0 values 2 and 1 choose the two flash styles; any other value draws nothing.
         if((timer = this.mainPanel.getTimer(0)) == 2)
            this.drawPreviewBlocks(this.mainPanel.pieceType);
         else if(timer == 1)
            this.drawPreviewBlocksAlt(this.mainPanel.pieceType);
   }

   /**
    * Makes two passes. The first fills a 13x13 rectangle one pixel left of each cell in the type's
    * flash colour. The second lays blocks over the fills, so no fill covers a block already drawn.
    */
   private void drawPreviewBlocks(int type) {
      byte[] shape = Piece.getShapeData(type);
      this.painter.setColor(GameConstants.flashColors[type]);
      int idx = 8 * this.mainPanel.pieceOrientation;

      int i;
      int col;
      int row;
      for(i = 0; i < 4; ++i) {
         col = this.mainPanel.pieceX + shape[idx++];
         row = this.mainPanel.pieceY + shape[idx++];
         if(this.rowPositions[row] >= 0) {
            this.painter.fillRectTranslated(this.columnPositions[col] - 1, this.rowPositions[row], 13, 13);
         }
      }

      idx = 8 * this.mainPanel.pieceOrientation;

      for(i = 0; i < 4; ++i) {
         col = this.mainPanel.pieceX + shape[idx++];
         row = this.mainPanel.pieceY + shape[idx++];
         if(this.rowPositions[row] >= 0) {
            // ORing in 4 moves the lookup to sprite rows 4 to 7. srcX 108 is sprite column 9.
            int cell = this.piece.lookupCell(type, this.mainPanel.pieceOrientation, i) | 4;
            this.painter.drawImageClipped(this.sprites[37], this.columnPositions[col], this.rowPositions[row], 108, 12 * cell, 12, 12, 0);
         }
      }

   }

   /**
    * Works like drawPreviewBlocks, but uses glowColors. Its sprite column is pieceRotation when
    * that is nonzero, otherwise the type; unlike drawCurrentPiece, type 8 gets no exception.
    */
   private void drawPreviewBlocksAlt(int type) {
      byte[] shape = Piece.getShapeData(type);
      this.painter.setColor(GameConstants.glowColors[type]);
      int idx = 8 * this.mainPanel.pieceOrientation;

      int i;
      int row;
      int rotation;
      int col;
      for(i = 0; i < 4; ++i) {
         col = this.mainPanel.pieceX + shape[idx++];
         row = this.mainPanel.pieceY + shape[idx++];
         if(this.rowPositions[row] >= 0) {
            this.painter.fillRectTranslated(this.columnPositions[col] - 1, this.rowPositions[row], 13, 13);
         }
      }

      rotation = type;
      if(this.mainPanel.pieceRotation != 0) {
         rotation = this.mainPanel.pieceRotation;
      }

      idx = 8 * this.mainPanel.pieceOrientation;

      for(i = 0; i < 4; ++i) {
         col = this.mainPanel.pieceX + shape[idx++];
         row = this.mainPanel.pieceY + shape[idx++];
         if(this.rowPositions[row] >= 0) {
            int cell = this.piece.lookupCell(type, this.mainPanel.pieceOrientation, i) | 4;
            this.painter.drawImageClipped(this.sprites[37], this.columnPositions[col], this.rowPositions[row], 12 * rotation, 12 * cell, 12, 12, 0);
         }
      }

   }

   public final void drawGarbageRows() {
      // Frames advance as timer 2 counts down. Layer l uses frame start + l, and drawing stops at
      // the first layer that would reach frame 7. For example, timer 2 at 5 gives start 2, so
      // layers 0 to 4 use frames 2 to 6 and layer 5 returns.
      int start = 7 - this.mainPanel.getTimer(2) / 1;

      for(int layer = 0; layer < this.mainPanel.lockLevel; ++layer) {
         int frame;
         if((frame = start + layer) >= 7) {
            return;
         }

         for(int i = 0; i < 5; ++i) {
            // A negative entry in lockedRows marks a column with nothing to draw. Up to 5 columns
            // are checked, starting at lockX.
            if(this.mainPanel.lockedRows[i] >= 0) {
               int col = this.mainPanel.lockX + i;
               // Each successive layer is drawn one row higher.
               int row = this.mainPanel.lockedRows[i] - layer;
               if(this.rowPositions[row] >= 0) {
                  this.painter.drawImageClipped(this.sprites[17], this.columnPositions[col], this.rowPositions[row], 12 * frame, 0, 12, 12, 0);
               }
            }
         }
      }

   }

   public final void drawLockBar() {
      // Nothing is drawn when flag 0 is set to 1 or the rhythm bar is not running.
      if(this.game.getFlag(0) == 1) {
         return;
      }

      if(!this.game.rhythmBar.running) {
         return;
      }
      int rise = 7 - this.mainPanel.getTimer(2) / 1;
      int row = this.mainPanel.boundY + this.mainPanel.minRow;
      // The bar rises 2 pixels per timer step, starting 12 pixels above the top row of the bounds.
      // For example, timer 2 at 4 gives rise 3, which places it 18 pixels above that row.
      int y = this.rowPositions[row] - (rise * 2 + 12);
      int leftX = this.columnPositions[this.mainPanel.boundX + this.mainPanel.minCol];
      int rightX = this.columnPositions[this.mainPanel.boundX + this.mainPanel.maxCol];
      int centerX = leftX + (rightX - leftX) / 2;
      // Takes the midpoint between the left edges of the outer columns, plus 6 pixels to reach the
      // cell centres.
      int x = centerX + 6;
      // lastHit selects a 9-pixel row of the 51-pixel-wide strip.
      int srcY = this.game.rhythmBar.lastHit * 9;
      this.painter.drawImageClipped(this.sprites[15], x, y, 0, srcY, 51, 9, 2);
   }

   public final void drawLineClear() {
      // elapsed counts up as timer 3 counts down. It is 0 at first, which draws nothing; the
      // decrement then makes frame 0 the first real step.
      int elapsed = 13 - this.mainPanel.getTimer(3);
      int frame;
      if((frame = elapsed / 1) == 0) {
         return;
      }

      --frame;
      // From the second step on, each cleared row is repainted with the block at source (0, 0), a
      // line is drawn under it, and the left border is redrawn down to the bottom of the last row
      // listed in clearedRowIndices.
      if(frame != 0) {
         int lineY = 0;

         for(int r = 0; r < this.mainPanel.clearedCount; ++r) {
            int row = this.mainPanel.clearedRowIndices[r];

            for(int c = 0; c < 10; ++c) {
               this.painter.drawImageClipped(this.sprites[37], this.columnPositions[2 + c], this.rowPositions[row], 0, 0, 12, 12, 0);
            }

            lineY = this.rowPositions[row + 1];
            this.painter.drawLine(this.columnPositions[2], lineY, this.columnPositions[12] - 1, lineY);
         }

         this.painter.drawLine(this.columnPositions[2] - 1, this.rowPositions[this.mainPanel.clearedRowIndices[0]], this.columnPositions[2] - 1, lineY);
      }

      // Only steps 0 and 1 fill the gap between clearMin and clearMax. For example, clearMin 5 and
      // clearMax 9 give 3 mirrored tiles in columns 6, 7 and 8.
      if(frame == 0 || frame == 1) {
         for(int r = 0; r < this.mainPanel.clearedCount; ++r) {
            int gap = this.mainPanel.clearMax[r] - this.mainPanel.clearMin[r] - 1;
            int row = this.mainPanel.clearedRowIndices[r];
            int startX = this.columnPositions[this.mainPanel.clearMin[r] + 1];

            for(int c = 0; c < gap; ++c) {
               int x = startX + 12 * c;
               this.painter.drawImageBatch(this.sprites[23], 0, 13 * frame, 12, 13, Sprite.TRANS_MIRROR, x, this.rowPositions[row], Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      // Steps 0 to 5 sweep from the left wall up to clearMin's right edge, and from clearMax to
      // the right wall, using 13-pixel source rows.
      if(frame < 6) {
         int srcY = frame * 13;
         int leftX = this.columnPositions[2];

         for(int r = 0; r < this.mainPanel.clearedCount; ++r) {
            int row = this.mainPanel.clearedRowIndices[r];
            int w = this.columnPositions[this.mainPanel.clearMin[r] + 1] - leftX - 1;
            // Source x 120 - w takes the right-aligned w px of the 120 px strip, so the sweep
            // grows toward clearMin.
            this.painter.drawImageClipped(this.sprites[23], leftX, this.rowPositions[row], 120 - w, srcY, w, 13, 0);
         }

         for(int r = 0; r < this.mainPanel.clearedCount; ++r) {
            int row = this.mainPanel.clearedRowIndices[r];
            int rightX = this.columnPositions[this.mainPanel.clearMax[r]];
            int w = this.columnPositions[12] - rightX - 1;
            // The right sweep is mirrored, so it grows from the right wall toward clearMax.
            this.painter.drawImageBatch(this.sprites[23], 0, srcY, w, 13, Sprite.TRANS_MIRROR, rightX, this.rowPositions[row], Graphics.TOP | Graphics.LEFT);
         }
      }

      // From step 4 on, the cleared score is centred on column 7 (x 106) at the first cleared row.
      if(frame >= 4) {
         this.textRenderer.setMode(3, false);
         int digits = this.mainPanel.scoreDigits;
         int textWidth = digits * this.textRenderer.digitSpacing;
         int textX = this.columnPositions[7] - textWidth / 2;
         int textY = this.rowPositions[this.mainPanel.clearedRowIndices[0]];
         this.textRenderer.drawNumber(this.mainPanel.score, textX, textY, this.mainPanel.scoreDigits, true);
      }
   }

   public final void drawBonusPanels() {
      // Timer 4 at 0 or below means the panel animation is not active.
      if(this.mainPanel.getTimer(4) <= 0) {
         return;
      }

      // The phase advances every 2 ticks as timer 4 counts down from 22. For example, timer 4 at
      // 15 gives phase 3.
      int phase = (22 - this.mainPanel.getTimer(4)) / 2;
      int y;
      // rowOffsets holds triples of y offset, srcY and height. A negative animStep, animTarget or
      // animVariant turns off that layer.
      if(this.mainPanel.animStep >= 0) {
         y = 112 + rowOffsets[phase * 3 + 0];
         int srcY = rowOffsets[phase * 3 + 1];
         int h = rowOffsets[phase * 3 + 2];

         this.painter.drawImageClipped(this.sprites[this.mainPanel.animStep], 168, y, 0, srcY, 72, h, 0);
      }

      if(this.mainPanel.animTarget >= 0) {
         // columnTable holds (srcX, srcY) pairs for a fixed 72x40 window at (168, 112).
         int srcX = columnTable[phase * 2 + 0];
         int srcY = columnTable[phase * 2 + 1];
         this.painter.drawImageClipped(this.sprites[this.mainPanel.animTarget], 168, 112, srcX, srcY, 72, 40, 0);
      }

      if(this.mainPanel.animVariant >= 0) {
         this.drawBonusBadge(phase);
      }

      if(this.mainPanel.animType == 1) {
         // Only animType 1 draws the cell objects over the panel.
         for(int i = 0; i < this.mainPanel.cells.length; i++) {
            this.mainPanel.cells[i].draw(this.painter);
         }
      }
   }

   private void drawBonusBadge(int index) {
      int srcX;
      // deltaTable holds (srcX, srcY) pairs, and a negative srcX skips the badge for that phase.
      // From phase 5 on, animVariant picks a lower 9-pixel row.
      if((srcX = deltaTable[index * 2 + 0]) >= 0) {
         int srcY = deltaTable[index * 2 + 1];
         if(index >= 5) {
            srcY += this.mainPanel.animVariant * 9;
         }
         this.painter.drawImageClipped(this.sprites[29], 173, 146, srcX, srcY, 61, 9, 0);
      }
   }

   public final void drawCombo() {
      // Phase 0 shows only the flash blocks. Later phases show 84x84 frames from a two-column
      // grid: phase 1 at (0, 0), phase 2 at (84, 0), phase 3 at (0, 84).
      int phase = (12 - this.mainPanel.getTimer(1)) / 2;
      if(phase == 0) {
         this.drawPreviewBlocks(this.mainPanel.pieceType);
         return;
      }
      // Adds 6 pixels to reach the centre of the piece's origin cell, which is the anchor point
      // for the burst.
      int x = this.columnPositions[this.mainPanel.pieceX] + 6;
      int y = this.rowPositions[this.mainPanel.pieceY] + 6;
      int srcX = (phase - 1) % 2 * 84;
      int srcY = (phase - 1) / 2 * 84;
      this.painter.drawImageClipped(this.sprites[34], x, y, srcX, srcY, 84, 84, 10);
      if(phase == 1) {
         this.drawPreviewBlocksAlt(this.mainPanel.pieceType);
      }
      // Type 8 adds a 46-pixel overlay through phase 4.
      if(this.mainPanel.pieceType == 8 && phase < 5) {
         this.painter.drawImageClipped(this.sprites[36], x, y, (phase - 1) * 46, 0, 46, 46, 10);
      }
   }

   public final void drawRankBadge() {
      // The loop subtracts each step length in turn. phase ends as the index of the first step
      // that takes remaining below 0, or the table length if none does.
      int remaining = (34 - this.mainPanel.getTimer(5)) / 2;
      int phase = 0;

      for(phase = 0; phase < rankStepLengths.length; ++phase) {
         if((remaining -= rankStepLengths[phase]) < 0) {
            break;
         }
      }

      if(phase == 0) {
         return;
      }
      int srcY;
      // Phase 1 reads srcY and height from shiftTable entries 1 and 3; every later phase reads
      // entries 5 and 7.
      if(phase == 1) {
         srcY = shiftTable[1];
      } else {
         srcY = shiftTable[5];
      }

      int height;
      if(phase == 1) {
         height = shiftTable[3];
      } else {
         height = shiftTable[7];
      }

      int width = this.sprites[33].getWidth();

      // The strip is repeated 10 times side by side, starting at x 46.
      for(int i = 0; i < 10; ++i) {
         this.painter.drawImageClipped(this.sprites[33], 46 + i * width, 96, 0, srcY, width, height, 8);
      }

      // Phases 1 and 4 show no badge. Phases 2, 3 and 5 to 8 pick successive 27-pixel rows of the
      // badge image.
      switch(phase) {
      case 1:
      case 4:
         return;
      case 2:
         srcY = 0;
         break;
      case 3:
         srcY = 27;
         break;
      case 5:
         srcY = 54;
         break;
      case 6:
         srcY = 81;
         break;
      case 7:
         srcY = 108;
         break;
      case 8:
         srcY = 135;
      }

      this.painter.drawImageClipped(this.sprites[35], 75, 83, 0, srcY, 68, 27, 0);
   }

   public final void drawCharacterList(int spriteIndex) {

      int level;
      level = this.sidePanel.level;
      // The sequence for the current level runs for sequenceLengths[level] ticks. Its frame
      // advances every 2 ticks of timer 6.
      int duration = sequenceLengths[level];
      int frame = (duration - this.sidePanel.getTimer(6)) / 2;
      this.painter.drawImage(this.sprites[spriteIndex], 120, 100, 2);

      int startFrame;
      int entry;
      // Each sequence entry holds 9 values: start frame, end frame, x, y, image, srcX, srcY, width, height
      for(int first = entry = sequenceStarts[level]; entry < first + sequenceCounts[level]; ++entry) {
         int base = 9 * entry;
         startFrame = sequenceData[base + 0];
         int endFrame = sequenceData[base + 1];
         int x = sequenceData[base + 2];
         int y = sequenceData[base + 3];
         int image = sequenceData[base + 4];
         int srcX = sequenceData[base + 5];
         int srcY = sequenceData[base + 6];
         int w = sequenceData[base + 7];
         int h = sequenceData[base + 8];
         // An entry is drawn only while frame lies in its inclusive range [startFrame, endFrame].
         if(frame <= endFrame && startFrame <= frame && frame <= endFrame) {
            this.painter.drawImageClipped(this.sprites[image], x, y, srcX, srcY, w, h, 0);
         }
      }

   }

   private void drawTopBanner() {
      this.drawDivider(1);
   }

   public final void drawLevelIcons(int frame) {
      // Steps through a 2x2 grid of 72x74 cells, one cell every 2 frames. For example, frame 13
      // gives 13 & 7 = 5, then /2 = 2, which is srcX 0 and srcY 74.
      int cell = (frame & 7) / 2;
      int srcX = cell % 2 * 72;
      int srcY = cell / 2 * 74;
      this.painter.drawImageClipped(this.sprites[25], 168, 98, srcX, srcY, 72, 74, 0);
   }

   public final void drawStageSelect() {

      int stage = this.game.getStageValue(1);
      int[] stageData = this.game.currentStageTable().getRow(stage);
      int viewTop = 101;
      int viewHeight = 50;
      // The ribbon covers y 101 to 151 for the stage text, and the band at y 79 holds the stage
      // number.
      this.game.drawRibbon(viewTop, viewHeight, -1, 49);
      int boxTop = 79;
      this.game.drawBand(boxTop, 24);
      boolean highlight = true;
      int halfHeight = 0;
      this.shapeRenderer.setFrame(43, 11, highlight);
      this.shapeRenderer.draw(80, 91, 8);
      this.textRenderer.setMode(1, highlight);
      halfHeight = this.textRenderer.digitHeight / 2;
      // The number is shown 1-based with 2 digits, centred vertically on y 91.
      this.textRenderer.drawNumber(stage + 1, 140, 91 - halfHeight, 2, false);
      this.drawStageInfo(stageData, viewTop, viewHeight);
      // Text mode is reset to 0 so that later draw calls do not inherit mode 1.
      this.textRenderer.setMode(0, false);
   }

   public final void drawStageInfo(int[] stage, int top, int height) {
      String[] labels = this.game.statusLines;
      // Entry 4 of the stage row chooses the text layout. Kind 10 uses layout 3, and an unlisted
      // kind draws nothing.
      int kind = stage[4];
      switch(kind) {
      case 0:
      case 6:
      case 7:
      case 8:
      case 9:
         this.drawTextLines(0, labels, top, height);
         return;
      case 1:
         this.drawTextLines(1, labels, top, height);
         return;
      case 2:
      case 3:
      case 4:
      case 5:
         this.drawTextLines(2, labels, top, height);
         return;
      case 10:
         this.drawTextLines(3, labels, top, height);
      default:
      }
   }

   private void drawTextLines(int layout, String[] lines, int top, int height) {

      // Only the first 4 lines are considered, and empty strings are not counted.
      int count = ArrayUtil.countNonEmpty(lines, 4);
      int textTop = top + 2;
      int textHeight = height - 4;
      String[] labels = this.game.texts;
      switch(layout) {
      case 0: {
         int step;
         // Divides the text area evenly among the non-empty lines and centres each line in its
         // share. For example, height 50 gives textHeight 46; with 2 lines, step is 23, so the
         // lines sit at top + 13 and top + 36.
         int half = (step = textHeight / count) / 2;
         int lineY = textTop;

         for(int i = 0; i < 4; ++i) {
            if(!lines[i].equals("")) {
               this.painter.setColor(16777215);
               this.painter.drawText(lines[i], 120, lineY + half, 10);
               lineY += step;
            }
         }

         break;
      }
      case 1: {
         int lineY = textTop;
         int rows;
         if(count == 1) {
            rows = count;
         } else {
            // Separators take rows between the lines, so 3 lines use 5 rows, and with textHeight
            // 46 each step is 9.
            rows = count * 2 - 1;
         }

         int step;
         int half = (step = textHeight / rows) / 2;
         int drawn = 0;

         for(int i = 0; i < 4; ++i) {
            if(!lines[i].equals("")) {
               this.painter.setColor(16777215);
               this.painter.drawText(lines[i], 120, lineY + half, 10);
               lineY += step;
               // The separator follows every drawn line but the last; blank lines do not count.
               if(++drawn < count) {
                  this.painter.drawText(labels[121], 120, lineY + half, 10);
                  lineY += step;
               }
            }
         }

         break;
      }
      case 2:
         return;
      case 5: {
         // Layout 5 draws a centred separator and then falls through into layout 3.
         int centerY = textHeight / 2;
         this.painter.setColor(16777215);
         this.painter.drawText(labels[121], 120, textTop + centerY, 10);
      }
      // layout 5 continues with layout 3
      case 3: {
         // lines[0] is drawn at x 60 in the left column, so only the remaining lines share the
         // right column.
         --count;
         int centerY = textHeight / 2;
         this.painter.setColor(16777215);
         this.painter.drawText(lines[0], 60, textTop + centerY, 10);

         int lineY = textTop;
         int step;
         int half;
         int offsetX;
         int anchor;
         if(count == 1) {
            half = (step = textHeight / count) / 2;
            offsetX = 0;
            anchor = 10;
         } else {
            half = (step = textHeight / (count * 2 - 1)) / 2;
            offsetX = -(this.maxStringWidth(lines, 4, 0) / 2);
            anchor = 8;
         }

         this.painter.setColor(16777215);

         int shown = 0;

         for(int i = 0; i < 4; ++i) {
            if(i != 0 && !lines[i].equals("")) {
               this.painter.drawText(lines[i], 180 + offsetX, lineY + half, anchor);
               lineY += step;
               if(shown + 1 < count) {
                  this.painter.drawText(labels[121], 180, lineY + half, 10);
                  lineY += step;
               }

               ++shown;
            }
         }

         break;
      }
      // Like layout 3, but lines[2] goes on the left in a different colour, and the right column
      // has no separators.
      case 4: {
         --count;
         int centerY = textHeight / 2;
         this.painter.setColor(16711680);
         this.painter.drawText(lines[2], 60, textTop + centerY, 10);

         int step;
         int half = (step = textHeight / count) / 2;
         int lineY = textTop;
         int offsetX;
         int anchor;
         if(count == 1) {
            offsetX = 0;
            anchor = 10;
         } else {
            offsetX = -(this.maxStringWidth(lines, 4, 2) / 2);
            anchor = 8;
         }

         this.painter.setColor(16777215);

         for(int i = 0; i < 4; ++i) {
            if(i != 2 && !lines[i].equals("")) {
               this.painter.drawText(lines[i], 180 + offsetX, lineY + half, anchor);
               lineY += step;
            }
         }

         break;
      }
      default:
      }
   }

   /**
    * Returns the widest pixel width among the first count strings in the painter's font, skipping
    * index skip.
    */
   private int maxStringWidth(String[] lines, int count, int skip) {
      Font font = this.painter.font;
      int widest = 0;

      for(int i = 0; i < count; ++i) {
         if(i != skip) {
            widest = Math.max(widest, font.stringWidth(lines[i]));
         }
      }

      return widest;
   }

   public final void drawBackdrop(int progress) {
      int width = this.game.getScreenWidth();
      int height = this.game.getScreenHeight();
      this.painter.setColor(0);
      this.painter.fillRectTranslated(0, 0, width, height);

      for(int i = 0; i < 8; ++i) {
         this.game.getBlinkBar(i).draw(this.painter);
      }

      int dropY = 0;
      int shiftX = 0;
      int slideX = 0;
      // Below 10 nothing moves. Steps 10 to 14 slide the middle frame right by 0 to 4 pixels, and
      // steps 15 to 19 move it from 5 to -3. From step 20, the middle frame moves left up to 17
      // pixels, while the left frame moves left up to 16 and drops t*t pixels, capped at 162.
      if(40 <= progress) {
         slideX = -17;
         shiftX = -16;
         dropY = 162;
      } else if(20 <= progress) {
         int t = progress - 20;
         // For example, progress 25 gives t = 5: slideX -10, shiftX -10 and dropY 25.
         slideX = -Math.min(5 + t, 17);
         shiftX = -Math.min(t * 2, 16);
         dropY = Math.min(t * t, 162);
      } else if(15 <= progress) {
         slideX = 5 - (progress - 15) * 2;
      } else if(10 <= progress) {
         slideX = progress - 10;
      }

      this.shapeRenderer.setFrame(6, 2, false);
      this.shapeRenderer.draw(120, 122, 2);
      int middleX = 76 + slideX;
      this.shapeRenderer.setFrame(6, 1, false);
      this.shapeRenderer.draw(middleX, 94, 0);
      int leftX = 40 + shiftX;
      int leftY = 94 + dropY;
      this.shapeRenderer.setFrame(6, 0, false);
      this.shapeRenderer.draw(leftX, leftY, 0);
   }

   public final void drawResultBackdrop(int progress) {
      int width = game.getScreenWidth();
      int height = game.getScreenHeight();
      painter.setColor(0);
      painter.fillRectTranslated(0, 0, width, height);

      for(int i = 0; i < 8; ++i) {
         game.getBlinkBar(i).draw(painter);
      }

      switch(game.subPhase) {
      case 0:
         int yShift = 0;
         // In sub-phase 0, after step 120 all three frames rise 1 pixel per step.
         if(120 <= progress) {
            yShift = -(progress - 120);
         }
         shapeRenderer.setFrame(6, 2, false);
         shapeRenderer.draw(120, 122 + yShift, 2);

         shapeRenderer.setFrame(6, 1, false);
         shapeRenderer.draw(76, 94 + yShift, 0);

         shapeRenderer.setFrame(6, 0, false);
         shapeRenderer.draw(40, 94 + yShift, 0);
         break;
      case 1:
         game.progressAnim.draw(painter);
         break;
      case 2:
         // Three images appear in turn, reading fillTable rows of (srcX, srcY, w, h). For example,
         // progress 14 gives frame 7: the first image uses row 5, the second uses row 7, and the
         // third is not drawn yet.
         int frame = progress / 2;
         int first = Math.min(frame, 5);
         int srcX = fillTable[first * 4 + 0];
         int srcY = fillTable[first * 4 + 1];
         int w = fillTable[first * 4 + 2];
         int h = fillTable[first * 4 + 3];
         painter.drawImageClipped(sprites[11], 89, 105, srcX, srcY, w, h, 0);
         if(frame < 6) {
            break;
         }

         // The second image starts at frame 6 and stops advancing at row 8; the third starts at
         // frame 9 and stops at row 13.
         int second = Math.min(frame, 8);
         srcX = fillTable[second * 4 + 0];
         srcY = fillTable[second * 4 + 1];
         w = fillTable[second * 4 + 2];
         h = fillTable[second * 4 + 3];
         painter.drawImageClipped(sprites[11], 117, 105, srcX, srcY, w, h, 0);
         if(frame < 9) {
            break;
         }

         int third = Math.min(frame, 13);
         srcX = fillTable[third * 4 + 0];
         srcY = fillTable[third * 4 + 1];
         w = fillTable[third * 4 + 2];
         h = fillTable[third * 4 + 3];
         painter.drawImageClipped(sprites[11], 127, 105, srcX, srcY, w, h, 0);
         break;
      }
   }

   /**
    * Each index has a panel rectangle and a header rectangle. Both are rows of six values:
    * destination x and y, then source x, y, width and height in sprite 20.
    */
   private void drawDivider(int index) {
      this.painter.drawImageClipped(this.sprites[20], dividerPanels[index][0], dividerPanels[index][1], dividerPanels[index][2], dividerPanels[index][3], dividerPanels[index][4], dividerPanels[index][5], 0);
      this.painter.drawImageClipped(this.sprites[20], dividerHeaders[index][0], dividerHeaders[index][1], dividerHeaders[index][2], dividerHeaders[index][3], dividerHeaders[index][4], dividerHeaders[index][5], 0);
   }
}
