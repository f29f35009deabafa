/*
 * Runs the whole game as one scene. Each tick reads the keys, pops one message from messageQueue
 * and sends it to a handler chosen by its high byte (message & 0xFF00), one handler per screen
 * group: boot, loading, logo, demo, title, mode select, settings, key type, BGM select, records,
 * help, play, pause menu and results. A handler does one step and pushes the next message, often
 * itself to stay on that step. When it pushes nothing, the message left beneath it runs next,
 * which is how submenus return to the screen that opened them. Handlers also set flags in timer,
 * and paint draws each flagged layer into a 240x240 buffer, then centres it on the screen.
 * Resources load in 137 boot steps, each stage's sounds load through stageLoadStep over several
 * ticks, and settings, scores, replays and stage progress live in four record slots read at boot
 * and written by saveRecord.
 */
package unnamed;

import game.AppTetris;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameContext extends Scene implements TrackData, GameConstants, Tables {
	private AppTetris app;
	/**
	 * Painter used only at the end of paint, to copy the finished offscreen image onto the device
	 * Graphics; the layers themselves are drawn through painter.
	 */
	private Painter screenBuffer;
	/**
	 * Static 240x240 offscreen image created in initResources. Every layer in paint draws into it
	 * through bufferGraphics, and it is then drawn centred on the real screen.
	 */
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private MessageBox loadingView;
	private final Font font;
	public Random random;
	public ScreenPainter painter;
	public SoundController controller;
	/**
	 * Message stack that drives every screen. tick pops one value per frame, and its high byte
	 * picks the handler. A handler that wants to run again pushes a value. One that pushes nothing
	 * lets the value below it run next, so settings, records and help fall back to whatever pushed
	 * them.
	 */
	public IntStack messageQueue;
	public GameController stageLogic;
	public LevelData albumList;
	public SaveFile stageInfo;
	/**
	 * Holds 24 layer flags read by paint. Handlers set the flags of the layers they want drawn on
	 * each tick. paint clears them after drawing and keeps a saved copy, which tick restores after
	 * the app was paused.
	 */
	public FlagBank timer;
	/**
	 * Message popped on the previous tick. tick compares its high byte with the current message to
	 * detect a change of screen group, and restoreState reads it after a pause.
	 */
	public int lastMessage;
	public int lastMessageGroup;
	/**
	 * Only index 0 is used here. It counts boot loading steps from 0 to 137 and drives the
	 * progress percent on layer 0.
	 */
	public int[] loadProgress;
	public String[] texts;
	/**
	 * Image tables filled during boot loading. iconImages comes from steps 3-4, patternImages from
	 * 5-64, counterImages from the palette files at 65-71 and digitImages from 72-81. getImages
	 * and getImage expose them under type codes 1, 0, 2 and 3.
	 */
	private Image[] iconImages;
	private Image[] patternImages;
	private Image[] counterImages;
	private Image[] digitImages;
	/**
	 * Sound loaders filled during boot. commonResources comes from steps 82-126, and bgmResources
	 * gets up to three slots per BGM group from steps 129-136.
	 */
	private PhraseLoader[] commonResources;
	private PhraseLoader[] bgmResources;
	/**
	 * Step of the per-stage load in stageLoadStep. 1 starts it, 2 reads the stage header, 3 to 6
	 * walk the sound groups, and 7 finishes and sets loadDone. 0 means idle.
	 */
	private int loadPhase;
	private boolean loadDone;
	/**
	 * loadCounter counts the stageLoadStep calls that completed. loadOffset is the counter value
	 * at which the current sound group began, so counter minus offset indexes into that group.
	 */
	private int loadCounter;
	private int loadOffset;
	/**
	 * Per-stage sound arrays sized from the stage header and filled by stageLoadStep.
	 * releaseStageSounds drops them before the next stage loads.
	 */
	private PhraseLoader[] stageBgms;
	private AudioPhraseLoader[] seSounds;
	private PhraseLoader[] rotateBgms;
	private PhraseLoader[] hardDropBgms;
	private int rotateSoundCount;
	private int hardDropSoundCount;
	private int stageSoundCount;
	private int clearSoundCount;
	/**
	 * Bit mask of the keys down this frame, bit n for key n, built in readKeys.
	 */
	public int keyState;
	/**
	 * Key first pressed this frame, or -1. Confirm, back and toggle actions read this, so they
	 * fire once per press.
	 */
	public int pressedKey;
	/**
	 * Same as pressedKey on a new press, then fires again on the repeat frames while the key is
	 * held. Cursor movement reads this, so it keeps moving while a direction is held.
	 */
	public int repeatKey;
	private int prevKeys;
	/**
	 * Frames since the last new press while some key stays down; set back to 0 on a new press or
	 * when no key is down.
	 */
	private int holdFrames;
	private String statusLine1;
	private String statusLine2;
	/**
	 * Advanced at the end of every tick and reset to 0 by leaveTo and by some play steps. Cursor
	 * and tile animations, the 60- and 90-frame timeouts and the periodic garbage collection all
	 * read it.
	 */
	public int frameCount;
	/**
	 * Row on the mode select list, 0-7. Rows 0-3 set playMode through syncPlayMode, rows 4-6 open
	 * settings, records and help, and row 7 goes back to the title.
	 */
	public int selectedMenu;
	/**
	 * Settings row, 0-5. Rows 0, 1 and 3 change the controller setting with the same index, rows 2
	 * and 4 open the BGM and key type screens, and row 5 leaves.
	 */
	public int menuIndex;
	/**
	 * Pause menu row, 0-4. It wraps over five entries in handleMenuState.
	 */
	public int settingIndex;
	public int subIndex;
	/**
	 * Two-way focus flag shared by several screens. On the key type, BGM, help and records screens
	 * it means the back button has focus. On the quit dialog it picks the highlighted answer.
	 */
	public boolean rightSide;
	public int albumIndex;
	public int optionIndex;
	/**
	 * Play mode 0-3. Only mode 0 fails isChallengeMode. Mode 1 adds stage conditions, continues
	 * and stage advance, and mode 3 play is left with any back key.
	 */
	public int playMode;
	/**
	 * levelIndices, songIndices and stageIndices each keep one entry per play mode, so switching
	 * modes on the select screen keeps every mode's own level, song and stage.
	 */
	private int[] levelIndices;
	/**
	 * Last state sent through setHighlight, or -1 when none. setHighlight skips a state equal to
	 * it, and restoreState sends it again after a pause.
	 */
	private int lastPosted;
	/**
	 * Step of the play state machine run by message 2819. Values below 100 are live play, and 100
	 * and above are the end-of-game and stage-transition screens. The pause key and the finish
	 * check both depend on that split.
	 */
	public int subState;
	/**
	 * Value from stageLogic.flushMove, kept from the input step of a piece to its line-clear and
	 * effect steps; set to 0 at each spawn.
	 */
	public int landing;
	/**
	 * Number of full rows found at subState 50, used for the bonus multiplier and passed on to
	 * applyEffects at subState 90.
	 */
	private int clearedLines;
	/**
	 * Set by tick after the app was paused. The play loop reads and clears it to reset events, and
	 * in mode 3 it also returns to the replay list.
	 */
	public boolean resumed;
	private HighScoreTable scoreBoard;
	/**
	 * insertScore result for the last game; negative when the score did not enter the table.
	 */
	private int newRank;
	/**
	 * Stats buffer of the finished game from stageLogic.getStatsBuffer. paintResult and
	 * handleStageResult read its fields by index.
	 */
	private int[] stageRecord;
	private int[] songIndices;
	private int[] stageIndices;
	/**
	 * Set when a game is started from the mode select screen and passed once to startGame, then
	 * cleared. Restarts through a bonus token or the next stage therefore pass false.
	 */
	private boolean restartFlag;
	/**
	 * True at game start. In challenge modes it is cleared when play resumes from the pause menu,
	 * or after a pause before the end screens, and while it is false the yes/no toggle at subState
	 * 113 does not move.
	 */
	public boolean saveAllowed;
	/**
	 * Stage-end outcome chosen at subState 112. 0 moves on to the next stage, and 1 and 2 lead to
	 * the two ending sequences at 120 and 122.
	 */
	public int pinchKind;
	/**
	 * Restarts left in the current song. It is set from trackGroupSizes when the song is
	 * confirmed, and one is spent per restart at subState 111.
	 */
	public int bonusTokens;
	/**
	 * BGM select state. albumPos is the chosen entry and albumCount the number of entries
	 * (clearStage + 1). scrolling is true while the chosen BGM plays with the wave bars shown.
	 */
	private int albumPos;
	private int albumCount;
	private boolean scrolling;
	/**
	 * Counts 0-3 on each BGM screen frame while scrolling; new wave shapes are picked when it
	 * returns to 0.
	 */
	private int rollStep;
	/**
	 * Disc angle in degrees. It rests at 180, and after a change spinning steps it 30 degrees per
	 * tick (330 when spinReverse) until it is back at 180.
	 */
	private int rotAngle;
	private boolean spinning;
	private boolean spinReverse;
	/**
	 * Entry 0 is texts[83] and entry i+1 is the title of album item i, built once at the end of
	 * boot loading; albumPos indexes it.
	 */
	private String[] albumTitles;
	/**
	 * x of the scrolling BGM title. It starts at 240, moves left one pixel per tick, and waits
	 * titleDelay ticks when centred.
	 */
	private int titleX;
	private int titleDelay;
	public RhythmNoteTrack rhythmBar;
	public int subPhase;
	public int counterValue;
	public int staffCount;
	public String[] staffNames;
	public ScrollingTicker progressAnim;
	private DigitRenderer textRenderer;
	private ImageSprite iconRenderer;
	private Sparkle cursorSparkle;
	private Sparkle[] effects;
	private Timeout logoTimeout;
	private int previewSprite;
	private Animation[] blinkBars;
	private CommunicationScreen netSession;
	/**
	 * Small int arrays that other classes read and write through getFlagArray, setFlag and
	 * setRuleFlag. Here flags[0] records whether the top row was below 9 when challenge BGM
	 * started, and resetCounters and clearOptions set defaults.
	 */
	private int[] flags;
	private int[] ruleFlags;
	/**
	 * Number of stages that can be picked on stage and replay selection (indices 0 to clearStage -
	 * 1). It starts at 1, grows at subState 110 and is saved in record slot 3.
	 */
	private int clearStage;
	/**
	 * Number of songs on the song select screen, computed from clearRecord when that screen opens.
	 */
	private int stageTotal;
	/**
	 * Bit mask of cleared songs. initResources sets bits 0 and 1, and handleStageResult sets a
	 * song's bit when mode 1 reaches the last stage. It is saved with clearStage in slot 3.
	 */
	private int clearRecord;
	/**
	 * Replay slots, one per stage, each with a flag marking that a replay was stored; saved as
	 * record slot 2.
	 */
	public SlotBank saveData;
	/**
	 * One more than the condition count read from the condition file. fillRows builds
	 * conditionCount - 1 lines.
	 */
	private int conditionCount;
	/**
	 * Four condition texts built by fillRows for the mode 1 stage start screen.
	 */
	public String[] statusLines;
	/**
	 * One StageScores table per song, read from the condition file at boot, with rows indexed by
	 * stage.
	 */
	private StageScores[] stageTables;
	public int waveTime;
	public int waveWidth;
	public int waveHeight;
	/**
	 * 1-bit wave bitmaps read from the wave file, 4800 bytes each. waveWidth and waveHeight keep
	 * the size of the last frame read, and drawWaveFrame applies that size to every frame.
	 */
	public byte[][] waveFrames;
	public byte[] waveOffsets;
	/**
	 * Only index 1 is written, when record slot 2 loads.
	 */
	private boolean[] saveLoaded;
	private static final int TYPE_DIGIT = 3;
	public final Runtime runtime;
	public boolean showDebug;
	private String lastError;
	/**
	 * When agingMode is set, mode 3 runs unattended. The replay list picks stages 0, 1 and 2 in
	 * turn and each run ends itself, until agingCounter passes 1000 and agingDone is set.
	 * agingLabel and agingStep report load progress on the loading screen.
	 */
	private boolean agingMode;
	private boolean agingDone;
	private int agingCounter;
	private int agingRoll;
	private String agingLabel;
	private int agingStep;
	public boolean hardDropped;
	/**
	 * waitFrame is the 0-2 dot phase of the loading text. waitCount counts settle ticks at message
	 * 1546.
	 */
	private int waitFrame;
	private int waitCount;
	/**
	 * Next sound file number in the stage folder. stageLoadStep starts it at 3 and advances it
	 * once per file through the stage, rotate and hard drop sounds.
	 */
	public int loadFileIndex;

	/**
	 * Type codes: 0 patterns (60), 1 icons (2), 2 paletted counter images (7), 3 digit images
	 * (10). Any other code returns null.
	 */
	public final Image[] getImages(int type) {
		Image[] result = null;
		switch (type) {
		case 0:
			result = patternImages;
			break;
		case 1:
			result = iconImages;
			break;
		case 2:
			result = counterImages;
			break;
		case TYPE_DIGIT:
			result = digitImages;
			break;
		}
		return result;
	}

	/**
	 * A negative index returns null before the switch, so callers can pass -1 for "no image". An
	 * index past the table throws ArrayIndexOutOfBoundsException, and an unknown type gives null.
	 */
	public final Image getImage(int type, int index) {
		Image result = null;
		if (index < 0)
			return null;
		switch (type) {
		case 0:
			result = patternImages[index];
			break;
		case 1:
			result = iconImages[index];
			break;
		case 2:
			result = counterImages[index];
			break;
		case TYPE_DIGIT:
			result = digitImages[index];
			break;
		}
		return result;
	}

	/**
	 * Types 2-4 are the per-stage arrays, which are null before the first stage load and after
	 * releaseStageSounds. Type 3 is also null when the stage header gives no rotate sounds, and
	 * type 4 when it gives no hard drop sounds.
	 */
	public final PhraseLoader[] getPhraseLoaders(int type) {
		PhraseLoader[] result = null;
		switch (type) {
		case 0:
			result = commonResources;
			break;
		case 1:
			result = bgmResources;
			break;
		case 2:
			result = stageBgms;
			break;
		case 3:
			result = rotateBgms;
			break;
		case 4:
			result = hardDropBgms;
			break;
		}
		return result;
	}

	/**
	 * -1 means no text and gives "". Any other id goes through TrackData.fxIds before indexing
	 * texts, so ids are not raw text indices.
	 */
	private String getText(int id) {
		if (id == -1) {
			return "";
		}
		return texts[TrackData.fxIds[id]];
	}

	/**
	 * Returns the current play mode's level (type 0), stage (1) or song (2), or -1 for any other
	 * type.
	 */
	public final int getStageValue(int type) {
		int result = -1;
		switch (type) {
		case 0:
			result = levelIndices[this.playMode];
			break;
		case 1:
			result = stageIndices[this.playMode];
			break;
		case 2:
			result = songIndices[this.playMode];
			break;
		}
		return result;
	}

	public final Animation getBlinkBar(int index) {
		return this.blinkBars[index];
	}

	public final StageScores currentStageTable() {
		// The current mode's song picks the table, so the song must be below the number of tables
		// read from the condition file.
		return this.stageTables[this.songIndices[this.playMode]];
	}

	/**
	 * initResources runs last because ScreenPainter and the loading view take this object and its size.
	 * Its final push of 257 makes the first tick run handleBoot.
	 */
	public GameContext(AppTetris app) {
		super(app);
		this.screenBuffer = new Painter();
		this.font = FontFactory.fontForSize((byte) 1);
		this.loadPhase = 0;
		this.loadDone = false;
		this.loadCounter = 0;
		this.loadOffset = 0;
		this.rollStep = 0;
		// Fixed sizes: four flags, eight rule flags, four wave offsets (one per wave bar on the
		// BGM screen) and five slot marks.
		this.flags = new int[4];
		this.ruleFlags = new int[8];
		this.waveOffsets = new byte[4];
		this.saveLoaded = new boolean[5];
		this.runtime = Runtime.getRuntime();
		this.showDebug = false;
		this.lastError = "";
		this.loadFileIndex = 0;
		this.app = app;
		this.random = new Random();
		this.controller = new SoundController(this, app);
		this.stageLogic = new GameController(this);
		this.albumList = new LevelData();
		this.textRenderer = new DigitRenderer();
		this.iconRenderer = new ImageSprite();
		this.scoreBoard = new HighScoreTable();
		this.logoTimeout = new Timeout();
		this.cursorSparkle = new Sparkle();
		// Five sparkles, one for each of the five entries that handleStageResult reads from
		// sparkleLayout.
		this.effects = new Sparkle[5];
		for (int i = 0; i < 5; ++i) {
			this.effects[i] = new Sparkle();
		}
		this.messageQueue = new IntStack(10);
		this.timer = new FlagBank(24);
		this.loadProgress = new int[10];
		this.levelIndices = new int[4];
		this.songIndices = new int[4];
		this.stageIndices = new int[4];
		// Table sizes match the boot loading ranges: 2 icons, 60 patterns, 7 paletted images, 10
		// digit images, 45 common sounds and 8 BGM groups of 3.
		this.iconImages = new Image[2];
		this.patternImages = new Image[60];
		this.counterImages = new Image[7];
		this.digitImages = new Image[10];
		this.commonResources = new PhraseLoader[45];
		this.bgmResources = new PhraseLoader[24];
		this.lastPosted = -1;
		this.saveData = new SlotBank();
		this.rhythmBar = new RhythmNoteTrack(this);
		this.progressAnim = new ScrollingTicker(this);
		// Eight blink bars, ticked together during the ending screens at subStates 121 and 123.
		this.blinkBars = new Animation[8];
		for (int i = 0; i < 8; ++i) {
			this.blinkBars[i] = new Animation(this);
		}
		this.initResources();
	}

	@Override
	public final void update() {
		super.app.setScene(this);
		// Rate passed to the app's frame loop, which calls tick and paint.
		super.app.setFrameInterval(50);
	}

	private String getAppText(int key) {
		return super.app.getAppParam(key);
	}

	private void initResources() {
		this.painter = new ScreenPainter(this);
		bufferImage = Image.createImage(240, 240);
		bufferGraphics = bufferImage.getGraphics();
		this.loadProgress[0] = 0;
		// The loading view is sized to the real screen, while the game itself draws into the fixed
		// 240x240 buffer.
		this.loadingView = new MessageBox(this.getScreenWidth(), this.getScreenHeight(), "ゲーム準備中...", "(C)Sample Studio");
		this.statusLine1 = "";
		this.statusLine2 = "";
		this.resetCounters();
		// Defaults before the boot step reads record slot 3. One selectable stage, and song bits 0
		// and 1 set, so song select offers three songs until more are cleared.
		this.clearStage = 1;
		this.clearRecord = 0;
		this.clearRecord = BitField.withBit(this.clearRecord, 0);
		this.clearRecord = BitField.withBit(this.clearRecord, 1);
		this.messageQueue.push(257);
	}

	/**
	 * The value from deviceState() seeds the mask, and every later index from pop() adds its bit until
	 * pop() returns -1. A key that is newly down this frame sets both pressedKey and repeatKey.
	 * Holding it sets repeatKey alone, on the repeat frames.
	 */
	private void readKeys() {
		this.prevKeys = this.keyState;
		// deviceState gives the starting mask, and the loop ORs in a bit for each queued key index
		// until pop returns -1, so a press and release that both happen between ticks still show
		// up for one frame.
		int key = this.keys.deviceState();
		while (true) {
			this.keyState = key;
			int nextKey = this.keys.pop();
			if (-1 == nextKey) {
				break;
			}
			key = this.keyState | 1 << nextKey;
		}
		// Only bits that were clear last frame count as new, and the highest one wins. Example:
		// previous mask 0b0100 and current 0b0110 leave new bits 0b0010, so pressedKey and
		// repeatKey become 1.
		if (this.keyState != 0 && (this.keyState & ~this.prevKeys) != 0) {
			this.pressedKey = findKeyBit(this.keyState & ~this.prevKeys, 0);
			this.repeatKey = findKeyBit(this.keyState & ~this.prevKeys, 0);
			this.holdFrames = 0;
		} else {
			this.repeatKey = -1;
			this.pressedKey = -1;
			if (this.keyState == 0) {
				this.holdFrames = 0;
			} else {
				this.holdFrames++;
				// key repeat starts after 5 frames, then every other frame
				if (this.holdFrames >= 5 && (this.holdFrames - 5) % 2 == 0) {
					this.repeatKey = findKeyBit(this.keyState, -1);
				}
			}
		}
	}

	/**
	 * Scans bits 18 down to 0 and returns the highest set one, or -1. A mask equal to guard
	 * returns -1 at once; callers pass 0 so an empty mask gives -1.
	 */
	private static int findKeyBit(int keys, int guard) {
		if (keys == guard)
			return -1;
		for (int i = 18; i >= 0; --i) {
			if ((keys & 1 << i) != 0)
				return i;
		}
		return -1;
	}

	@Override
	public final void tick() {
		// On resume the layer flags are restored, resumed is set for the game loop, and sound is
		// restored.
		if (this.app.paused) {
			this.app.markResumed();
			timer.restore();
			resumed = true;
			restoreState();
		}
		// Keys are read before the message is popped, so every handler sees this frame's
		// pressedKey and repeatKey.
		this.app.setKeepAlive(true);
		this.readKeys();
		int message = this.messageQueue.pop();
		// lastMessageGroup keeps the group that was left on a group change. handleRecords and
		// paintRecords read it to tell whether they were opened from the 1536 or the 3072
		// group.
		if ((this.lastMessage & 0xFF00) != (message & 0xFF00)) {
			this.lastMessageGroup = this.lastMessage & 0xFF00;
		}
		// A WrappedException, such as a failed saveRecord, ends the current handler step. The
		// frame is still counted and repainted.
		try {
			this.controller.update();
			// The group is the high byte: 2819 & 0xFF00 is 2816, which selects handleGameState,
			// and the low byte picks the step inside it.
			switch (message & 0xFF00) {
			case 256:
				this.handleBoot(message);
				break;
			case 512:
				this.handleLoading(message);
				break;
			case 768:
				this.handleDemo(message);
				break;
			case 1024:
				this.handleTitle(message);
				break;
			case 1536:
				this.handleOptions(message);
				break;
			case 1792:
				this.handleSettingsMenu(message);
				break;
			case 2048:
				this.handleKeyTypeScreen(message);
				break;
			case 2304:
				this.handleRecords(message);
				break;
			case 2560:
				this.handleHelp(message);
				break;
			case 2816:
				this.handleGameState(message);
				break;
			case 3072:
				this.handleMenuState(message);
				break;
			case 3328:
				this.handleStageResult(message);
				break;
			case 3584:
				this.handleLogo(message);
				break;
			case 3840:
				this.handleBgmSelect(message);
				break;
			default:
				break;
			}
		} catch (WrappedException wrappedException) {
		}
		++this.frameCount;
		// Garbage collection runs once per 100 frames, on frames 99, 199 and so on, counted from
		// the last frameCount reset.
		if (this.frameCount % 100 == 99) {
			System.gc();
		}
		// While the app reports lagging, the tick still advances state but asks for no repaint.
		if (!this.app.lagging) {
			this.repaint();
		}
		// Stored after dispatch, so the next tick compares its group with this one.
		this.lastMessage = message;
	}

	public final void paint(Graphics g) {
		// With no layer flags set, paint returns without drawing; this happens after leaveTo or
		// timer.clearAll.
		if (this.timer.isEmpty()) {
			return;
		}
		this.painter.setTarget(this.screenBuffer, bufferGraphics);
		this.painter.setFont(this.font);
		// Layers draw in index order, so a higher flag paints over a lower one. The yes/no labels
		// (22) sit over the song, stage and detail panels (18-20), and all of them sit over the
		// play layer (8).
		for (int i = 0; i < 24; ++i) {
			if (!this.timer.isFlagSet(i)) {
				continue;
			}
			switch (i) {
			case 0:
				if (this.loadingView != null) {
					// Converts steps to percent: 68 of 137 steps gives 68 * 100 / 137 = 49.
					int percent = this.loadProgress[0] * 100 / 137;
					this.loadingView.drawProgress(bufferGraphics, percent);
				}
				break;
			case 1:
				this.paintCover();
				break;
			case 2:
				this.paintTitle();
				break;
			case 3:
				this.paintLevelSelect();
				break;
			case 4:
				this.paintSettingsMenu();
				break;
			case 5:
				this.paintKeyTypeScreen();
				break;
			case 6:
				this.paintHelp();
				break;
			case 7:
				this.paintRecords();
				break;
			case 8:
				this.stageLogic.processEvents();
				break;
			case 9:
				this.paintModeMenu();
				break;
			case 10:
				this.paintResult();
				break;
			case 12:
				this.painter.setColor(0);
				this.painter.fillRectTranslated(0, 0, 240, 240);
				this.painter.drawImage(this.iconImages[0], 120, 120, 10);
				break;
			case 13:
				this.paintToggleLabels();
				break;
			case 18:
				this.paintSongSelect();
				break;
			case 19:
				this.paintStageSelect();
				break;
			case 20:
				this.paintDetailInfo();
				break;
			case 21:
				this.paintBgmSelect();
				break;
			case 22:
				this.paintYesNoLabels();
				break;
			case 23:
				this.paintLoading();
				break;
			default:
				break;
			}
		}
		// The flags are saved and then cleared, so each handler must set its layers again on every
		// tick, and tick can restore the saved copy after a pause.
		this.timer.save();
		this.timer.clearBlocks();
		this.drawDebugInfo(bufferGraphics, this.screenBuffer);
		// The buffer is centred, so on screens larger than 240x240 it sits in the middle.
		this.screenBuffer.drawImage(g, bufferImage, this.getScreenWidth() / 2, this.getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Pause menu group 3072. 3073 sets up the menu, 3074 reads keys, and 3075 acts on the chosen
	 * row. Rows 1-3 push 3073 under the submenu they open, so leaving settings, records or help
	 * lands back here.
	 */
	private void handleMenuState(int msg) {
		if (this.isSoundPlaying()) {
			this.clearSelection();
		}
		if (msg == 3073) {
			this.setStatus(2, -1);
			// Row 4 ends the game, so returning to this menu never starts on it.
			if (this.settingIndex == 4) {
				this.settingIndex = 0;
			}
			this.timer.setFlag(9);
			this.messageQueue.push(3074);
		} else if (msg == 3074) {
			boolean handled = false;
			switch (this.pressedKey) {
			// Back acts like choosing row 0, which resumes play.
			case 1:
			case 17: {
				this.settingIndex = 0;
				this.postState(1249316);
				handled = true;
				break;
			}
			case 5:
			case 16: {
				this.postState(1249318);
				handled = true;
				break;
			}
			}
			if (handled) {
				this.messageQueue.push(3075);
				return;
			}
			this.timer.setFlag(9);
			this.messageQueue.push(3074);
			int cursor = this.settingIndex;
			int wrap = 5;
			int delta = keyToVerticalDelta(this.repeatKey);
			// Wraps over five rows: from row 0, moving up gives (0 - 1 + 5) % 5 = 4.
			int idx = (cursor + delta + wrap) % wrap;
			if (idx != this.settingIndex) {
				this.settingIndex = idx;
				this.postState(200741);
			}
		} else if (msg == 3075) {
			switch (this.settingIndex) {
			case 0: {
				// Resume clears the stack and enters the game group at 2818, which restores the
				// key layout and sound.
				this.leaveTo(2818, true);
				return;
			}
			case 1: {
				this.messageQueue.push(3073);
				this.leaveTo(1793, false);
				return;
			}
			case 2: {
				this.messageQueue.push(3073);
				this.leaveTo(2305, false);
				return;
			}
			case 3: {
				this.messageQueue.push(3073);
				this.leaveTo(2561, false);
				return;
			}
			case 4: {
				// subState 130 makes 2818 skip restoring the game and go on to the game-over
				// steps.
				this.subState = 130;
				this.leaveTo(2818, true);
			}
			}
		}
	}

	/**
	 * A state with both extra values 0, sent to the sound controller.
	 */
	public final void postState(int state) {
		this.sendCommand(state, 0, 0);
	}

	public final void sendCommand(int state, int value, int param) {
		this.controller.playEffect(state, value, param);
	}

	/**
	 * Plays one of the stage's seSounds on track 4, so it needs a completed stage load; index must
	 * be below the stage sound count from the header.
	 */
	public final void playSe(int index) {
		this.controller.playMusic(4, this.seSounds[index]);
		this.controller.playTrackSound(4, 1, 1);
	}

	/**
	 * Draws the pause menu on layer 9. In mode 1 the four rows shrink to 18-pixel steps from 68
	 * and the last row moves to 144, leaving room for the stage info ribbon at 162. Other modes
	 * use 24-pixel steps from 74 with the last row at 190.
	 */
	private void paintModeMenu() {
		this.paintBackground(1);
		this.drawPieceCell(68, 48, this.playMode, true);
		this.iconRenderer.setFrame(42, Tables.modeLabels[this.playMode], true);
		int y2 = 48 + (18 - this.iconRenderer.srcHeight) / 2;
		this.iconRenderer.draw(89, y2, 0);
		if (this.playMode == 1) {
			int stageIndex = this.stageIndices[this.playMode];
			int[] rhythmSequence = this.currentStageTable().getRow(stageIndex);
			this.drawRibbon(162, 50, -1, 49);
			this.stageLogic.renderer.drawStageInfo(rhythmSequence, 162, 50);
		}
		for (int i = 0; i < 5; ++i) {
			boolean focused = false;
			int y3;
			if (i == 4) {
				y3 = this.playMode == 1 ? 144 : 190;
			} else {
				int base;
				int step;
				if (this.playMode == 1) {
					base = 68;
					step = 18;
				} else {
					base = 74;
					step = 24;
				}
				y3 = base + step * i;
			}
			if (this.settingIndex == i) {
				this.drawCursorAt(y3 + 8);
				focused = true;
			}
			this.iconRenderer.setFrame(42, Tables.modeMenuLabels[i], focused);
			this.iconRenderer.draw(48, y3, 0);
		}
		this.painter.setColor(0xFFFFFF);
		// The bottom line shows a help text per row, texts[92] to texts[96].
		this.painter.drawText(this.texts[92 + this.settingIndex], 120, 224, 10);
	}

	/**
	 * Game group 2816. 2817 starts a game, 2822 and 2823 show the mode 1 stage conditions, 2824
	 * begins play, 2818 resumes from the pause menu, 2825 waits before opening it, 2819 is the
	 * per-frame play loop and 2820 moves to the result screen.
	 */
	private void handleGameState(int msg) throws WrappedException {
		if (msg == 2817) {
			int level = this.levelIndices[this.playMode];
			int activeStage = this.stageIndices[this.playMode];
			int trackSelection = this.songIndices[this.playMode];
			this.resumed = false;
			this.saveAllowed = true;
			this.hardDropped = false;
			this.stageLogic.startGame(this.playMode, level, activeStage, trackSelection, this.restartFlag);
			// Cleared right after use, so only the first start from mode select passes true.
			this.restartFlag = false;
			this.timer.setFlag(8);
			if (this.isChallengeMode()) {
				this.rhythmBar.load();
				this.controller.reapplyVolume();
			} else {
				this.rhythmBar.reset();
			}
			// Mode 1 first shows the stage's condition lines built by fillRows and waits at 2822;
			// the other modes go straight to play.
			if (this.playMode == 1) {
				this.postState(4124);
				this.fillRows(activeStage, trackSelection);
				GameController.postEvent(31);
				this.messageQueue.push(2822);
			} else {
				this.messageQueue.push(2824);
			}
			return;
		}
		if (msg == 2822) {
			this.setStatus(this.stageIndices[this.playMode] == 0 ? 2 : -1, -1);
			switch (this.pressedKey) {
			case 1:
			case 17: {
				// Back is accepted only on the first stage, returning to song select; on later
				// stages it is ignored.
				if (this.stageIndices[this.playMode] != 0)
					break;
				this.postState(1249316);
				this.leaveTo(1539, true);
				return;
			}
			case 5:
			case 16: {
				this.clearSelection();
				this.messageQueue.push(2823);
				return;
			}
			}
			// While no key acts, the condition layer is posted again each tick and the step
			// repeats.
			GameController.resetEvents();
			GameController.postEvent(31);
			this.timer.setFlag(8);
			this.messageQueue.push(2822);
			return;
		}
		if (msg == 2823) {
			// Play waits until track 0 stops, clearing the selection on every tick until then.
			if (!this.isSoundPlaying()) {
				this.messageQueue.push(2824);
				return;
			}
			this.clearSelection();
			this.messageQueue.push(2823);
			return;
		}
		if (msg == 2824) {
			this.setStatus(-1, -1);
			GameController.resetEvents();
			this.timer.setFlag(8);
			// 2819 is pushed first, then the play state is prepared, so the loop runs from the
			// next tick with subState 0.
			this.messageQueue.push(2819);
			this.subState = 0;
			this.stageLogic.clearEffects();
			this.stageLogic.playStarted = true;
			this.resetCounters();
			if (this.playMode != 0) {
				this.controller.saveVolume();
			}
			this.updateBgm();
			if (this.playMode != 0) {
				this.rhythmBar.start();
			}
			return;
		}
		if (msg == 2818) {
			// subState 130 came from choosing row 4 of the pause menu. Only the selection is
			// cleared, and the loop goes on to the game-over steps.
			if (this.subState == 130) {
				this.clearSelection();
			} else {
				this.applyKeyLayout();
				if (this.playMode == 0) {
					this.updateBgm();
				} else {
					// Challenge modes restart their BGM and rhythm bar here, and saving a replay
					// is disabled for the rest of this game.
					this.clearOptions();
					this.controller.syncVolume();
					this.saveAllowed = false;
				}
			}
			GameController.resetEvents();
			this.messageQueue.push(2819);
			return;
		}
		if (msg == 2825) {
			// The pause menu opens only after track 0 has stopped; until then this step repeats.
			if (!this.isSoundPlaying()) {
				this.leaveTo(3073, true);
				return;
			}
			this.clearSelection();
			this.messageQueue.push(2825);
			return;
		}
		if (msg == 2819) {
			// After an app pause, events are reset once. In mode 1 live play also loses the replay
			// save, and mode 3 leaves straight for the replay list.
			if (this.resumed) {
				this.resumed = false;
				GameController.resetEvents();
				if (this.playMode == 1 && this.subState < 100) {
					this.saveAllowed = false;
				}
				if (this.playMode == 3) {
					this.leaveTo(1541, true);
					this.clearSelection();
					return;
				}
			}
			// Mode 3 live play takes no player input. Back returns to the replay list, and any
			// other key is consumed and cleared, so the loop below sees no key.
			if (this.playMode == 3 && this.subState < 100) {
				switch (this.pressedKey) {
				case 1:
				case 17: {
					this.postState(1249316);
					this.controller.reapplyVolume();
					this.rhythmBar.stop();
					this.resetCounters();
					this.clearSelection();
					this.leaveTo(1541, true);
					return;
				}
				default: {
					if (this.agingMode) {
						this.postState(1249316);
						this.controller.reapplyVolume();
						this.rhythmBar.stop();
						this.resetCounters();
						this.clearSelection();
						++this.agingCounter;
						if (this.agingCounter > 1000) {
							this.agingMode = false;
							this.agingDone = true;
						}
						this.leaveTo(1541, true);
						return;
					}
					this.keys.consume();
					this.pressedKey = -1;
					break;
				}
				}
			}
			// isPauseKey picks the key from setting 4. It only applies once play has begun
			// (subState 1-99).
			if (this.isPauseKey(this.pressedKey) && this.subState > 0 && this.subState < 100) {
				this.rhythmBar.stop();
				this.clearSelection();
				this.messageQueue.push(2825);
				return;
			}
			this.stageLogic.step();
			// Once stageLogic reports finished, the timer stops. Steps below 50 jump to 100, while
			// 50-99 (line clear and effects) are left to finish first.
			if (this.subState < 100) {
				if (this.stageLogic.isFinished()) {
					this.stageLogic.pauseTimer();
					this.clearStatus();
					if (this.subState < 50) {
						this.subState = 100;
					}
				}
				this.controller.setSoundLevel(0);
			}
			this.timer.setFlag(8);
			// While stageLogic is waiting, the state steps below do not run this frame.
			if (this.stageLogic.isWaiting()) {
				this.messageQueue.push(2819);
				return;
			}
			boolean continueLoop;
			// continueLoop lets several steps run in one tick, such as 0 to 10 to 20, or 50 to 60
			// to 70 to 90 to 10. A step that has to wait leaves it false and is retried next tick,
			// because 2819 is pushed after the loop.
			do {
				continueLoop = false;
				switch (this.subState) {
				case 0: {
					if (this.stageLogic.isAnimating())
						break;
					this.stageLogic.resumeTimer();
					this.applyKeyLayout();
					this.subState = 10;
					continueLoop = true;
					break;
				}
				case 10: {
					this.timer.setFlag(17);
					// A piece that cannot spawn ends the game: mode 1 goes to the continue prompt
					// at 135, the others to game over at 130.
					if (!this.stageLogic.spawnPiece()) {
						this.subState = this.playMode == 1 ? 135 : 130;
						break;
					}
					this.updateBgm();
					this.subState = 20;
					this.landing = 0;
					this.clearedLines = 0;
					continueLoop = true;
					break;
				}
				case 20:
				case 30: {
					this.timer.setFlag(17);
					int actions = this.stageLogic.pollKeys();
					if (BitField.hasBit(actions, 11)) {
						this.subState = 130;
						break;
					}
					if (BitField.hasBit(actions, 2)) {
						// Mode 0 sends a state with value 0, and the challenge modes play stage
						// sound 2 instead.
						int seIndex = this.playMode == 0 ? 0 : 2;
						if (seIndex == 0) {
							this.sendCommand(19075880, seIndex, 0);
						} else {
							this.playSe(2);
						}
						// A failed hold ends the game the same way as a failed spawn.
						if (!this.stageLogic.holdPiece()) {
							this.subState = this.playMode == 1 ? 135 : 130;
						}
						break;
					}
					// Action bit 3 locks the piece at once and moves to the line-clear steps
					// without going through flushMove.
					if (BitField.hasBit(actions, 3)) {
						if (this.isChallengeMode()) {
							this.stageLogic.advanceFlash();
						}
						this.controller.vibrate(100);
						continueLoop = true;
						this.subState = 50;
						break;
					}
					if (BitField.hasBit(actions, 9)) {
						// Bit 9 with bit 8 stores the flushMove result as landing and locks the
						// piece; bit 9 with bit 10 only gives feedback, and the piece keeps
						// falling.
						if (BitField.hasBit(actions, 8)) {
							this.landing = this.stageLogic.flushMove();
							this.controller.vibrate(50);
							continueLoop = true;
							this.subState = 50;
							break;
						}
						if (BitField.hasBit(actions, 10)) {
							if (!this.isChallengeMode()) {
								if (!this.hardDropped) {
									this.postState(200746);
								}
							} else {
								this.stageLogic.advanceFlash();
							}
							this.controller.vibrate(50);
						}
					}
					break;
				}
				case 50: {
					this.timer.setFlag(17);
					if (this.stageLogic.checkGameOver()) {
						this.subState = this.playMode == 1 ? 135 : 130;
						break;
					}
					this.clearedLines = this.stageLogic.countClearedLines();
					this.stageLogic.clearLines(this.clearedLines, this.landing);
					// A rhythm hit during this lock adds lastHit + 1 bonuses, times four on a
					// four-line clear. Example: lastHit 2 with 4 lines gives 3 * 4 = 12; with 2
					// lines, 3.
					if (this.rhythmBar.hitInRange) {
						int baseScore = this.rhythmBar.lastHit + 1;
						if (this.clearedLines == 4) {
							baseScore *= this.clearedLines;
						}
						this.stageLogic.stats.addBonuses(baseScore);
						this.rhythmBar.hitInRange = false;
					}
					this.subState = 60;
					continueLoop = true;
					break;
				}
				case 60: {
					this.timer.setFlag(17);
					if (!this.stageLogic.isAnimating()) {
						continueLoop = true;
						this.subState = 70;
					}
					break;
				}
				case 70: {
					this.timer.setFlag(17);
					this.stageLogic.removeClearedRows();
					if (!this.isChallengeMode()) {
						if (!this.hardDropped) {
							this.postState(200746);
						}
						this.hardDropped = false;
					}
					this.controller.vibrate(100);
					this.subState = 90;
					continueLoop = true;
					break;
				}
				case 90: {
					this.timer.setFlag(17);
					this.stageLogic.applyEffects(this.clearedLines, this.landing);
					if (this.stageLogic.isStageOver()) {
						this.subState = 100;
						break;
					}
					// When the stage is not over, the next piece spawns in the same tick.
					this.subState = 10;
					continueLoop = true;
					break;
				}
				// 100 stops the timer, sound and rhythm bar, then sets resultChoice to 1 before
				// the end prompt.
				case 100: {
					this.stageLogic.pauseTimer();
					this.stageLogic.checkGameOver();
					this.clearStatus();
					this.controller.reapplyVolume();
					this.rhythmBar.stop();
					this.resetCounters();
					this.stageLogic.resultChoice = 1;
					this.subState = 101;
					continueLoop = true;
					break;
				}
				case 101: {
					// The prompt waits until stageLogic has no active layer.
					if (this.stageLogic.hasActiveLayer())
						break;
					GameController.postEvent(28);
					this.clearSelection();
					this.frameCount = 0;
					this.postState(!this.isChallengeMode() ? 4105 : 4108);
					if (this.playMode == 1) {
						this.stageLogic.finishReplay();
					}
					this.subState = 102;
					break;
				}
				case 102: {
					// Until confirm is pressed, mode 1 moves on by itself after 90 frames. The
					// other non-challenge mode lets up and down flip resultChoice.
					if (this.pressedKey != 16 && this.pressedKey != 5) {
						if (this.playMode == 1 && this.frameCount > 90) {
							this.subState = 110;
						}
						GameController.postEvent(28);
						if (this.isChallengeMode() || keyToVerticalDelta(this.pressedKey) == 0)
							break;
						this.stageLogic.resultChoice ^= 1;
						this.postState(200741);
						break;
					}
					this.subState = 130;
					// In mode 0, choosing 0 continues the same game: the timer resumes after a 500
					// delay, hold is locked, and the next piece spawns. Choice 1 ends it at 130.
					if (this.playMode == 0) {
						this.stageLogic.stats.setSoftDrop(this.stageLogic.reachedBottom);
						if (this.stageLogic.resultChoice == 0) {
							this.applyKeyLayout();
							this.stageLogic.resumeTimer();
							this.stageLogic.holdLocked = true;
							this.stageLogic.delay(500);
							this.subState = 10;
						}
					} else if (this.playMode == 1) {
						this.subState = 110;
					}
					GameController.resetEvents();
					this.postState(1249318);
					break;
				}
				case 110: {
					this.controller.reapplyVolume();
					int songId = this.songIndices[this.playMode];
					int stageId = this.stageIndices[this.playMode];
					int[] sequence = this.stageTables[songId].getRow(stageId);
					// Reaching a stage unlocks it for later selection. Ending stage index 4 with
					// clearStage 3 makes clearStage 5 and saves slot 3.
					if (this.clearStage < stageId + 1) {
						this.clearStage = stageId + 1;
						this.saveRecord(3);
					}
					this.stageLogic.updateGameOver(sequence);
					// After updateGameOver, a set stageLogic.gameOver leads to the stage-advance
					// prompt at 112; otherwise the restart prompt at 111 follows.
					if (this.stageLogic.gameOver) {
						this.postState(4118);
						this.subState = 112;
						break;
					}
					this.postState(4121);
					// confirmChoice is the yes/no cursor. It is 0, preselecting a restart,
					// when a bonus token is left.
					this.stageLogic.confirmChoice = 0 < this.bonusTokens ? 0 : 1;
					this.subState = 111;
					break;
				}
				case 111: {
					if (this.pressedKey != 16 && this.pressedKey != 5) {
						GameController.postEvent(29);
						// The cursor moves only while a bonus token is left, so with none the
						// choice stays on 1.
						if (0 < this.bonusTokens && keyToVerticalDelta(this.pressedKey) != 0) {
							this.stageLogic.confirmChoice ^= 1;
							this.postState(200741);
						}
						break;
					}
					if (this.stageLogic.confirmChoice == 0) {
						// A restart spends one token and pushes 2817, which starts the same stage
						// again.
						this.bonusTokens--;
						this.messageQueue.push(2817);
						return;
					}
					// Declining folds this stage's stats into courseStats and ends the run through
					// game over.
					this.stageLogic.courseStats.stageIndex = this.stageIndices[this.playMode];
					this.stageLogic.courseStats.merge(this.stageLogic.stats);
					this.subState = 130;
					GameController.resetEvents();
					this.postState(1249318);
					break;
				}
				case 112: {
					int lastStage = this.albumList.itemCount - 1;
					this.pinchKind = 0;
					int stageId = this.stageIndices[this.playMode];
					int songId = this.songIndices[this.playMode];
					int level = this.levelIndices[this.playMode];
					if (stageId == lastStage - 1) {
						// e.g. linesPerLevel 20 at level 2 needs 60 lines across stats and courseStats.
						int targetLines = this.stageTables[songId].linesPerLevel * (level + 1);
						if (this.stageLogic.stats.lines + this.stageLogic.courseStats.lines < targetLines) {
							this.pinchKind = 1;
						}
					} else if (stageId == lastStage) {
						this.pinchKind = 2;
					}
					this.stageLogic.confirmChoice = 1;
					this.subState = 113;
					break;
				}
				case 113: {
					this.setStatus(-1, -1);
					if (this.pressedKey != 16 && this.pressedKey != 5) {
						GameController.postEvent(30);
						GameController.postEvent(5);
						GameController.postEvent(9);
						// The yes/no cursor moves only while saveAllowed is true.
						if (this.saveAllowed && keyToVerticalDelta(this.pressedKey) != 0) {
							this.stageLogic.confirmChoice ^= 1;
							this.postState(200741);
						}
						break;
					}
					// Choice 0 opens the replay save prompt at 114. Otherwise pinchKind picks an
					// ending, or stats are merged and the stage index advances before the load at
					// 116.
					if (this.stageLogic.confirmChoice == 0) {
						this.stageLogic.confirmChoice = 0;
						this.subState = 114;
						GameController.postEvent(32);
					} else {
						switch (this.pinchKind) {
						case 1:
							this.subState = 120;
							break;
						case 2:
							this.subState = 122;
							break;
						default:
							this.stageLogic.courseStats.stageIndex = this.stageIndices[this.playMode];
							this.stageLogic.courseStats.merge(this.stageLogic.stats);
							this.stageIndices[this.playMode]++;
							this.subState = 116;
							break;
						}
					}
					GameController.resetEvents();
					this.postState(1249318);
					break;
				}
				case 114: {
					this.setStatus(2, -1);
					if (this.pressedKey != 16 && this.pressedKey != 5 && this.pressedKey != 17) {
						GameController.postEvent(32);
						GameController.resetEvents();
						if (keyToVerticalDelta(this.pressedKey) != 0) {
							this.stageLogic.confirmChoice ^= 1;
							this.postState(200741);
						}
						break;
					}
					// Key 17 always returns to 113. Only confirm with confirmChoice 0 writes the replay
					// into the stage's slot and saves slot 2.
					if (this.stageLogic.confirmChoice != 1 && this.pressedKey != 17) {
						this.saveData.setSlot(this.stageIndices[this.playMode], this.stageLogic.replay);
						this.saveData.setFlag(this.stageIndices[this.playMode]);
						this.saveRecord(2);
						GameController.postEvent(33);
						GameController.resetEvents();
						this.frameCount = 0;
						this.subState = 115;
						this.postState(1249318);
						break;
					}
					this.stageLogic.confirmChoice = 0;
					this.subState = 113;
					GameController.postEvent(30);
					GameController.resetEvents();
					this.postState(1249316);
					break;
				}
				case 115: {
					this.setStatus(-1, -1);
					if (this.pressedKey != 16 && this.pressedKey != 5) {
						// After 90 frames without a key, the prompt returns to 113 with the cursor
						// on 1.
						if (this.frameCount > 90) {
							this.stageLogic.confirmChoice = 1;
							this.subState = 113;
							GameController.postEvent(30);
							GameController.resetEvents();
							break;
						}
						GameController.postEvent(33);
						GameController.resetEvents();
						break;
					}
					this.stageLogic.confirmChoice = 1;
					this.subState = 113;
					GameController.postEvent(30);
					GameController.resetEvents();
					this.postState(1249318);
					break;
				}
				case 116: {
					// Starts a new stage load. The stage sounds of the finished stage are dropped
					// first, and errors from that release are ignored.
					this.loadDone = false;
					this.loadPhase = 1;
					this.timer.setFlag(23);
					this.waitFrame = 0;
					try {
						this.releaseStageSounds();
					} catch (Exception exception) {
					}
					this.subState = 117;
					break;
				}
				case 117: {
					this.timer.setFlag(23);
					this.updateBlink();
					try {
						// One load step per tick on layer 23. When loadDone is set, 2817 starts
						// the next stage; an exception only skips this tick.
						this.stageLoadStep(this.stageIndices[this.playMode]);
						if (!this.loadDone)
							break;
						this.messageQueue.push(2817);
						return;
					} catch (Exception exception) {
						break;
					}
				}
				case 120: {
					this.setStatus(3, -1);
					this.counterValue = 0;
					this.setHighlight(3);
					// Keys held from the prompt are consumed, so the ending screen does not react
					// to the confirm that opened it.
					this.keys.consume();
					this.subState = 121;
					break;
				}
				case 121: {
					for (int i = 0; i < 8; ++i) {
						this.blinkBars[i].tick();
					}
					GameController.postEvent(34);
					// Any of the four back or confirm keys folds the stats into courseStats and
					// goes to the result screen.
					switch (this.pressedKey) {
					case 1:
					case 5:
					case 16:
					case 17: {
						this.stageLogic.courseStats.stageIndex = this.stageIndices[this.playMode];
						this.stageLogic.courseStats.merge(this.stageLogic.stats);
						this.postState(1249318);
						this.messageQueue.push(2820);
						return;
					}
					}
					break;
				}
				case 122: {
					this.setStatus(3, -1);
					this.progressAnim.reset();
					this.subPhase = 0;
					this.counterValue = 0;
					this.setHighlight(3);
					this.keys.consume();
					this.subState = 123;
					break;
				}
				case 123: {
					// Holding key 5 or 16 raises the scroll speed from 1 to 5 during phase 1; keys
					// 1 or 17 skip to the result screen.
					int speed = 1;
					for (int i = 0; i < 8; ++i) {
						this.blinkBars[i].tick();
					}
					GameController.postEvent(35);
					switch (this.repeatKey) {
					case 1:
					case 17: {
						this.stageLogic.stats.setSoftDrop(this.stageLogic.reachedBottom);
						this.stageLogic.courseStats.stageIndex = this.stageIndices[this.playMode];
						this.stageLogic.courseStats.merge(this.stageLogic.stats);
						this.postState(1249318);
						this.messageQueue.push(2820);
						return;
					}
					case 5:
					case 16: {
						speed += 4;
						break;
					}
					}
					// Phase 0 waits 262 ticks, phase 1 runs progressAnim until it reports
					// finished, and phase 2 counts to 27 and stays there.
					switch (this.subPhase) {
					case 0: {
						this.counterValue = Math.min(this.counterValue + 1, 262);
						if (262 <= this.counterValue) {
							this.progressAnim.idle = false;
							this.subPhase = 1;
							this.counterValue = 0;
						}
						break;
					}
					case 1: {
						this.progressAnim.advance(speed);
						if (this.progressAnim.finished) {
							this.subPhase = 2;
							this.counterValue = 0;
						}
						break;
					}
					case 2: {
						this.counterValue = Math.min(this.counterValue + 1, 27);
						break;
					}
					}
					break;
				}
				// 130 stops timer, status and sound, then waits at 131 until stageLogic is no
				// longer finishing before showing the game-over state.
				case 130: {
					this.stageLogic.pauseTimer();
					this.clearStatus();
					this.stageLogic.checkGameOver();
					this.clearSelection();
					this.controller.reapplyVolume();
					this.resetCounters();
					this.subState = 131;
					continueLoop = true;
					break;
				}
				case 131: {
					if (this.stageLogic.isFinishing())
						break;
					this.subState = 132;
					break;
				}
				case 132: {
					this.setStatus(3, -1);
					this.postState(4111);
					this.frameCount = 0;
					this.subState = 133;
					GameController.postEvent(27);
					continueLoop = true;
					break;
				}
				case 133: {
					GameController.postEvent(27);
					// The game-over screen closes after 90 frames, or earlier on any of the four
					// back or confirm keys.
					if (this.frameCount > 90) {
						this.subState = 134;
						break;
					}
					switch (this.pressedKey) {
					case 1:
					case 5:
					case 16:
					case 17: {
						this.postState(1249318);
						this.subState = 134;
						break;
					}
					}
					break;
				}
				case 134: {
					this.clearStatus();
					this.messageQueue.push(2820);
					return;
				}
				// Mode 1 failures come here instead of 130. After stopping play, 136 waits for the
				// active layer to clear, then shows the restart prompt at 111 with the cursor set
				// by the tokens left.
				case 135: {
					this.stageLogic.pauseTimer();
					this.stageLogic.checkGameOver();
					this.clearStatus();
					this.controller.reapplyVolume();
					this.resetCounters();
					this.rhythmBar.stop();
					this.subState = 136;
					break;
				}
				case 136: {
					if (this.stageLogic.hasActiveLayer())
						break;
					this.clearSelection();
					this.postState(4121);
					this.stageLogic.confirmChoice = 0 < this.bonusTokens ? 0 : 1;
					this.subState = 111;
					break;
				}
				default:
					break;
				}
			} while (continueLoop);
			this.messageQueue.push(2819);
			return;
		}
		if (msg == 2820) {
			// The result screen starts with a cleared stack, so nothing from the game group runs
			// afterwards.
			this.leaveTo(3329, true);
			this.clearSelection();
		}
	}

	private void clearStatus() {
		this.updateStatus("", "");
	}

	private void setStatus(int id1, int id2) {
		this.updateStatus(this.getText(id1), this.getText(id2));
	}

	/**
	 * Each line is sent to its output only when it changed, so handlers can call setStatus on
	 * every tick without resending. null counts as "".
	 */
	private void updateStatus(String text1, String text2) {
		if (text1 == null) {
			text1 = "";
		}
		if (text2 == null) {
			text2 = "";
		}
		if (!this.statusLine1.equals(text1)) {
			this.statusLine1 = text1;
			this.showAlert(this.statusLine1);
		}
		if (!this.statusLine2.equals(text2)) {
			this.statusLine2 = text2;
			this.showInfo(this.statusLine2);
		}
	}

	/**
	 * Both reset lastPosted so the next setHighlight sends even a repeated state; clearHighlight
	 * stops effect 0, clearSelection passes -1.
	 */
	private void clearHighlight() {
		this.lastPosted = -1;
		this.controller.stopEffect(0);
	}

	private void clearSelection() {
		this.lastPosted = -1;
		this.controller.stopEffect(-1);
	}

	/**
	 * Negative states stop effect 0. Mode 0 posts the state plainly, and challenge modes pass the
	 * volume from stage header value 0, or 100 before a stage has loaded.
	 */
	private void setHighlight(int state) {
		if (state != this.lastPosted) {
			this.lastPosted = state;
			if (state < 0) {
				this.clearHighlight();
			} else if (this.playMode == 0) {
				this.postState(state);
			} else {
				int volume = 100;
				if (this.stageInfo != null) {
					volume = this.stageInfo.getHeaderValue(0);
				}
				this.sendCommand(state, 0, volume);
			}
		}
	}

	private boolean isSoundPlaying() {
		boolean active = this.controller.isTrackPlaying(0);
		if (active) {
			return active;
		}
		active = this.controller.isTrackPlaying(0);
		return active;
	}

	/**
	 * On resume, challenge modes in the game group restart their BGM through clearOptions while a piece
	 * is in play. Otherwise the last posted state is sent again.
	 */
	private void restoreState() {
		int msg;
		if (((msg = this.lastMessage) & 0xFF00) == 2816 && this.playMode != 0) {
			switch (msg) {
			case 2818:
			case 2824: {
				this.clearOptions();
				return;
			}
			case 2819:
				if (100 <= this.subState)
					break;
				this.clearOptions();
				return;
			}
		}
		if (this.lastPosted < 0)
			return;
		this.postState(this.lastPosted);
	}

	/**
	 * In challenge modes the state is 0x10000000 | stage << 8, e.g. stage 2 gives 0x10000200. Otherwise
	 * setting 2 picks it: 0 gives 6 and n gives 0x10000000 | (n - 1) << 8. That value is used only
	 * when topRow is 9 or more, and 0 is used otherwise.
	 */
	private void updateBgm() {
		int state;
		int topRow = this.stageLogic.getTopRow();
		if (this.isChallengeMode()) {
			state = 0x10000000 | this.stageIndices[this.playMode] << 8;
			this.flags[0] = topRow >= 9 ? 0 : 1;
		} else {
			int vol;
			int bgmIndex = (vol = this.controller.getSetting(2)) == 0 ? 6 : 0x10000000 | vol - 1 << 8;
			state = topRow >= 9 ? bgmIndex : 0;
		}
		this.setHighlight(state);
	}

	/**
	 * Clearing lastPosted first makes setHighlight send the stage BGM even when it is already the
	 * last state. Stage 3 gives 0x10000300.
	 */
	private void applyStartBgm() {
		this.lastPosted = -1;
		int topRow = this.stageLogic.getTopRow();
		int nextBgm = 0x10000000 | this.stageIndices[this.playMode] << 8;
		this.flags[0] = topRow >= 9 ? 0 : 1;
		this.setHighlight(nextBgm);
	}

	/**
	 * Same mapping as the non-challenge case of updateBgm: index 0 gives 6, and index 2 gives
	 * 0x10000000 | 1 << 8 = 0x10000100.
	 */
	private void setBgmIndex(int index) {
		int value;
		if (index == 0) {
			value = 6;
		} else {
			value = 0x10000000 | index - 1 << 8;
		}
		this.setHighlight(value);
	}

	/**
	 * Rows 0-4 sit at 48 + 24 * row, at 48, 72, 96, 120 and 144, and row 5 at 190. Rows 2 and 5
	 * have no value column, since they open the BGM screen and leave.
	 */
	private void paintSettingsMenu() {
		this.paintBackground(3);
		for (int line = 0; line < 6; ++line) {
			boolean focused = false;
			int lineY = line == 5 ? 190 : 48 + 24 * line;
			if (this.menuIndex == line) {
				this.drawCursorAt(lineY + 8);
				focused = true;
			}
			if (Tables.settingLabels[line] != -1) {
				this.iconRenderer.setFrame(42, Tables.settingLabels[line], focused);
				this.iconRenderer.draw(44, lineY, 0);
			}
			if (line != 5 && line != 2) {
				this.drawMenuItem(line, lineY, focused, this.controller.getSetting(line));
			}
		}
		this.painter.setColor(0xFFFFFF);
		this.painter.drawText(this.texts[77 + this.menuIndex], 120, 224, 10);
	}

	/**
	 * Row 4 shows a fixed label and the key type name for value. Rows 0 and 3 show frame 24 when
	 * the value is 0 and frame 23 otherwise. Row 1 shows a volume label, and any other row only
	 * the selector.
	 */
	private void drawMenuItem(int index, int y, boolean focused, int value) {
		if (index == 4) {
			this.iconRenderer.setFrame(42, 10, focused);
			this.iconRenderer.draw(154, y, 0);
			this.iconRenderer.setFrame(42, Tables.keyTypeLabels[value], focused);
			this.iconRenderer.draw(208, y, 0);
			return;
		}
		this.drawSelector(170, y, 46, focused);
		if (index != 0 && index != 3) {
			if (index == 1) {
				this.iconRenderer.setFrame(42, Tables.volumeLabels[value], focused);
				this.iconRenderer.draw(193, y, 2);
			}
			return;
		}
		int frame = value == 0 ? 24 : 23;
		this.iconRenderer.setFrame(42, frame, focused);
		this.iconRenderer.draw(193, y, 2);
	}

	/**
	 * Each key type has seven lines of text starting at texts[8 + 7 * value]; value 2 uses
	 * texts[22] to texts[28]. Each line is drawn with texts[0] between it and texts[1 + line] on
	 * the right.
	 */
	private void paintKeyTypeScreen() {
		int value = this.controller.getSetting(4);
		this.paintBackground(6);
		boolean focused = false;
		if (!this.rightSide) {
			focused = true;
			this.drawCursorAt(56);
		}
		this.iconRenderer.setFrame(42, 10, focused);
		this.iconRenderer.draw(84, 48, 0);
		this.iconRenderer.setFrame(42, Tables.keyTypeLabels[value], focused);
		this.iconRenderer.draw(132, 48, 0);
		this.drawSelector(70, 48, 96, focused);
		boolean backFocused = false;
		if (this.rightSide) {
			backFocused = true;
			this.drawCursorAt(224);
		}
		this.iconRenderer.setFrame(42, 20, backFocused);
		this.iconRenderer.draw(48, 216, 0);
		this.painter.setColor(0xFFFFFF);
		int y = 80;
		int idx = 8 + 7 * value;
		for (int line = 0; line < 7; ++line) {
			this.painter.drawText(this.texts[idx + line], 140, y, 1);
			this.painter.drawText(this.texts[0], 150, y, 2);
			this.painter.drawText(this.texts[1 + line], 160, y, 0);
			y += 16;
		}
	}

	private void paintBgmSelect() {
		this.paintBackground(7);
		this.painter.drawImage(this.patternImages[21], 120, 120, 10);
		if (this.scrolling) {
			this.painter.drawImage(this.counterImages[2], 120, 125, 10);
		} else {
			// The disc is drawn at rotAngle - 60, which is 120, the screen centre, when rotAngle
			// rests at 180.
			this.painter.drawImage(this.patternImages[3], this.rotAngle - 60, 125, 10);
		}
		boolean focused = false;
		int leftIcon;
		int rightIcon;
		if (this.scrolling) {
			leftIcon = 44;
			rightIcon = 46;
		} else {
			leftIcon = 43;
			rightIcon = 45;
		}
		if (!this.rightSide) {
			focused = true;
			this.drawCursorAt(56);
		}
		this.iconRenderer.setFrame(42, leftIcon, focused);
		this.iconRenderer.draw(44, 48, 0);
		int offsetX = this.iconRenderer.srcWidth + 10;
		this.iconRenderer.setFrame(42, rightIcon, focused);
		this.iconRenderer.draw(44 + offsetX, 48, 0);
		// The selector arrows lose focus while the BGM plays, since left and right do nothing
		// then.
		if (this.scrolling) {
			focused = false;
		}
		this.drawSelector(45, 120, 150, focused);
		if (this.scrolling) {
			this.rollStep = (this.rollStep + 1) % 4;
			int offsetY;
			if (this.rollStep == 0) {
				// pick new random wave shapes every fourth frame
				for (int i = 0; i < 4; ++i) {
					this.waveOffsets[i] = (byte) this.randomInt(7);
				}
				offsetY = 0;
			} else {
				// Between refreshes the bars shift up by 20 pixels per step: -20, -40, then -60.
				offsetY = -this.rollStep * 20;
			}
			// Each of the four bars starts waveWidth further along, so they line up one after
			// another.
			for (int line = 0; line < 4; ++line) {
				this.painter.setRgb(66, 255, 0);
				this.drawWaveFrame(offsetY, this.waveOffsets[line]);
				offsetY += this.waveWidth;
			}
		}
		boolean backFocused = false;
		if (this.rightSide) {
			backFocused = true;
			this.drawCursorAt(198);
		}
		this.iconRenderer.setFrame(42, 20, backFocused);
		this.iconRenderer.draw(44, 190, 0);
		this.painter.setColor(0xFFFFFF);
		this.painter.drawText(this.albumTitles[this.albumPos], this.titleX, 224, 8);
	}

	/**
	 * The first argument is the horizontal start. Each frame is a 1-bit bitmap, eight pixels per
	 * byte with the high bit leftmost, read row by row and centred vertically on 240. A width of
	 * 20 gives bytes at sx 0, 8 and 16, three per row. A byte whose eight pixels all fall outside
	 * -7..232 is skipped.
	 */
	private void drawWaveFrame(int offsetX, int frameIndex) {
		byte[] bits = this.waveFrames[frameIndex];
		int w = this.waveWidth;
		int h = this.waveHeight;
		int originY = (240 - h) / 2;
		int tileIndex = 0;
		for (int y = 0; y < h; ++y) {
			for (int sx = 0; sx < w; sx += 8, ++tileIndex) {
				int drawX = offsetX + sx;
				if (-7 <= drawX && drawX < 233) {
					byte mask = bits[tileIndex];
					for (int bit = 0; bit < 8; ++bit) {
						if ((mask >> 7 - bit & 1) != 0) {
							this.painter.fillRectTranslated(drawX + bit, originY + y, 1, 1);
						}
					}
				}
			}
		}
	}

	/**
	 * Prompt lines texts[106] and texts[107] are drawn, then the two answers texts[98] and
	 * texts[99] three font heights below. The cursor drops one row when confirmChoice is 1.
	 */
	private void paintYesNoLabels() {
		int fontHeight = this.painter.fontHeight;
		this.drawRibbon(79, 90, 0, -1);
		int y = 79 + fontHeight;
		for (int i = 0; i < 2; ++i) {
			this.painter.setColor(0xFFFFFF);
			this.painter.drawText(this.texts[106 + i], 120, y, 2);
			y += fontHeight + 2;
		}
		int cursorY = 79 + fontHeight * 4;
		this.drawCursorAt(cursorY + (this.stageLogic.confirmChoice == 1 ? fontHeight + 2 : 0) + 8);
		y = 79 + fontHeight * 4;
		for (int i = 0; i < 2; ++i) {
			// confirmChoice is the selected row, drawn white when selected and grey otherwise.
			int color = this.stageLogic.confirmChoice == i ? 16777215 : 11184810;
			this.painter.setColor(color);
			this.painter.drawText(this.texts[98 + i], 120, y, 2);
			y += fontHeight + 2;
		}
	}

	/**
	 * Settings group 1792. 1793 enters, 1794 runs the menu, and 1795 saves slot 0 and clears the
	 * layers without pushing, so the message below it (mode select or pause menu) resumes.
	 */
	private void handleSettingsMenu(int msg) throws WrappedException {
		if (msg == 1793) {
			this.setStatus(2, -1);
			// Returning from the BGM or key type screen keeps the cursor on that row; any other
			// entry starts at row 0.
			if (this.menuIndex != 4 && this.menuIndex != 2) {
				this.menuIndex = 0;
			}
			this.timer.setFlag(4);
			this.messageQueue.push(1794);
		} else if (msg == 1794) {
			boolean handled = false;
			switch (this.pressedKey) {
			case 1:
			case 17: {
				handled = true;
				break;
			}
			case 5:
			case 16: {
				if (this.menuIndex == 4) {
					this.postState(1249318);
					this.leaveTo(2049, false);
					return;
				}
				if (this.menuIndex == 2) {
					this.postState(1249318);
					this.leaveTo(3841, false);
					return;
				}
				// Confirm on row 5 leaves like back; on rows 0, 1 and 3 it falls through to change
				// the value.
				if (this.menuIndex == 5) {
					handled = true;
				}
				break;
			}
			}
			if (handled) {
				this.postState(1249316);
				this.clearHighlight();
				this.messageQueue.push(1795);
				return;
			}
			this.timer.setFlag(4);
			this.messageQueue.push(1794);
			int cur = this.menuIndex;
			int wrap = 6;
			int move = keyToVerticalDelta(this.repeatKey);
			// Wraps over six rows: (cur + move + 6) % 6, so moving down from row 5 gives row 0.
			int idx = (cur + move + 5 + 1) % wrap;
			if (idx != this.menuIndex) {
				this.menuIndex = idx;
				this.postState(200741);
			} else if (this.menuIndex != 5 && this.menuIndex != 4 && this.menuIndex != 2) {
				int value = this.controller.getSetting(this.menuIndex);
				// Left and right step the value, and confirm adds one. Rows 0 and 3 wrap over two
				// values and row 1 over six, so 5 + 1 gives 0.
				if (this.pressedKey != 16 && this.pressedKey != 5) {
					value += keyToHorizontalDelta(this.pressedKey);
				} else {
					++value;
				}
				switch (this.menuIndex) {
				case 0:
				case 3: {
					value = (value + 2) % 2;
					break;
				}
				case 1: {
					value = (value + 5 + 1) % 6;
					break;
				}
				}
				// The move state is posted only when setSetting returns true.
				if (this.controller.setSetting(this.menuIndex, value)) {
					this.postState(200741);
				}
			}
		} else if (msg == 1795) {
			this.saveRecord(0);
			this.clearStatus();
			this.timer.clearAll();
		}
	}

	private void handleKeyTypeScreen(int msg) throws WrappedException {
		if (msg == 2049) {
			this.setStatus(2, -1);
			this.rightSide = false;
			this.timer.setFlag(5);
			this.messageQueue.push(2050);
		} else if (msg == 2050) {
			switch (this.pressedKey) {
			case 1:
			case 17: {
				this.postState(1249316);
				this.messageQueue.push(2051);
				return;
			}
			case 5:
			case 16: {
				if (this.rightSide) {
					this.postState(1249316);
				} else {
					this.postState(1249318);
				}
				this.messageQueue.push(2051);
				return;
			}
			}
			this.timer.setFlag(5);
			this.messageQueue.push(2050);
			if (keyToVerticalDelta(this.pressedKey) != 0) {
				this.rightSide = !this.rightSide;
				this.postState(200741);
			} else if (!this.rightSide) {
				int value = this.controller.getSetting(4);
				int move = keyToHorizontalDelta(this.pressedKey);
				// Eight values, e.g. 0 - 1 gives 7. Values 0-3 and 4-7 are split apart in
				// applyKeyLayout and isPauseKey.
				int v = (value + move + 8) % 8;
				if (this.controller.setSetting(4, v)) {
					this.postState(200741);
				}
			}
		} else if (msg == 2051) {
			// Saves slot 0, then pushes 1793 on top of the stack, so leaving settings later still
			// finds the screen below settings.
			this.saveRecord(0);
			this.leaveTo(1793, false);
		}
	}

	/**
	 * BGM select group 3840. 3841 sets up, 3842 runs the screen, 3843 is the confirm dialog for
	 * storing the choice, and 3844 saves slot 0 and returns to settings.
	 */
	private void handleBgmSelect(int msg) throws WrappedException {
		if (msg == 3841) {
			this.setStatus(2, -1);
			this.rightSide = false;
			this.scrolling = false;
			this.spinning = false;
			this.spinReverse = false;
			this.rotAngle = 180;
			this.albumPos = this.controller.getSetting(2);
			// One entry per unlocked stage plus entry 0.
			this.albumCount = this.clearStage + 1;
			this.titleX = 240;
			this.titleDelay = 0;
			this.timer.setFlag(21);
			this.messageQueue.push(3842);
			return;
		}
		if (msg == 3842) {
			this.setStatus(2, 10);
			if (this.spinning) {
				// A full turn takes 12 ticks of 30 degrees, stopping when the angle is back at
				// 180.
				this.rotAngle = (this.rotAngle + (this.spinReverse ? 330 : 30)) % 360;
				if (this.rotAngle == 180) {
					this.spinning = false;
				}
			} else if (0 < this.titleDelay) {
				this.titleDelay--;
			} else {
				int textWidth = this.font.stringWidth(this.albumTitles[this.albumPos]);
				int left = 120 - textWidth / 2;
				this.titleX--;
				// Once the title has left the screen on the left, it restarts at the right edge.
				if (this.titleX < -textWidth) {
					this.titleX = 240;
				} else if (this.titleX == left) {
					// pause the scrolling title when it is centred
					this.titleDelay = 40;
				}
			}
			switch (this.pressedKey) {
			case 1:
			case 17: {
				if (this.scrolling) {
					this.clearSelection();
					this.scrolling = false;
				}
				this.postState(1249316);
				this.messageQueue.push(3844);
				return;
			}
			// Keys 3 and 18 open the confirm dialog with the cursor on 0.
			case 3:
			case 18: {
				this.stageLogic.confirmChoice = 0;
				this.postState(1249318);
				this.messageQueue.push(3843);
				return;
			}
			case 5:
			case 16: {
				// Confirm does nothing while the disc spins. On the back button it leaves, and
				// otherwise it toggles playback of the chosen entry.
				if (this.spinning)
					break;
				if (this.rightSide) {
					if (this.scrolling) {
						this.clearSelection();
						this.scrolling = false;
					}
					this.postState(1249316);
					this.messageQueue.push(3844);
					return;
				}
				if (this.scrolling) {
					this.clearSelection();
					this.scrolling = false;
					break;
				}
				this.setBgmIndex(this.albumPos);
				this.scrolling = true;
				break;
			}
			}
			this.timer.setFlag(21);
			this.messageQueue.push(3842);
			if (keyToVerticalDelta(this.pressedKey) != 0) {
				this.rightSide = !this.rightSide;
				this.postState(200741);
				return;
			}
			if (!this.rightSide && !this.scrolling) {
				int move = keyToHorizontalDelta(this.pressedKey);
				// Wraps over albumCount entries. With three entries at position 0, left gives (0 -
				// 1 + 3) % 3 = 2, and the disc spins backwards because move is not positive.
				int wrapped = (this.albumPos + move + this.albumCount) % this.albumCount;
				if (this.albumPos != wrapped) {
					this.spinning = true;
					this.spinReverse = 0 >= move;
					this.titleX = 240;
					this.titleDelay = 0;
					this.albumPos = wrapped;
					this.postState(200741);
				}
			}
			return;
		}
		if (msg == 3843) {
			this.setStatus(2, -1);
			if (this.pressedKey != 16 && this.pressedKey != 5 && this.pressedKey != 17) {
				this.timer.setFlag(22);
				this.messageQueue.push(3843);
				if (keyToVerticalDelta(this.pressedKey) != 0) {
					this.stageLogic.confirmChoice ^= 1;
					this.postState(200741);
				}
				return;
			}
			// Confirm with confirmChoice 0 stores the album as setting 2 and saves slot 0. Anything else
			// backs out.
			if (this.stageLogic.confirmChoice != 1 && this.pressedKey != 17) {
				if (this.controller.setSetting(2, this.albumPos)) {
					this.saveRecord(0);
				}
				this.postState(1249318);
			} else {
				this.postState(1249316);
			}
			this.messageQueue.push(3842);
			return;
		}
		if (msg == 3844) {
			this.saveRecord(0);
			this.leaveTo(1793, false);
		}
	}

	/**
	 * Rows 0-3 sit at 44 + 20 * row, and rows 4-7 four pixels lower. Rows 0-2 also show the level
	 * number (stored 0-based, shown plus one) between selector arrows, and row 3 has no level.
	 */
	private void paintLevelSelect() {
		this.paintBackground(0);
		for (int line = 0; line < 8; ++line) {
			boolean focused = false;
			if (this.selectedMenu == line) {
				int cursorY;
				if (line < 4) {
					cursorY = 44 + 20 * line;
				} else {
					cursorY = 44 + 20 * line + 4;
				}
				this.drawCursorAt(cursorY + 9);
				focused = true;
			}
			int labelX;
			int labelY;
			if (line < 4) {
				this.drawPieceCell(44, 44 + 20 * line, line, focused);
				if (line != 3) {
					int levelY = 53 + 20 * line;
					this.iconRenderer.setFrame(42, 27, focused);
					this.iconRenderer.draw(174, levelY, 8);
					this.textRenderer.setMode(1, focused);
					int numberY = 44 + 20 * line + (18 - this.textRenderer.digitHeight) / 2;
					this.textRenderer.drawNumber(this.levelIndices[line] + 1, 194, numberY, 2, false);
					this.drawSelector(170, numberY, 46, focused);
				}
				labelX = 65;
				labelY = 53 + 20 * line;
			} else {
				labelX = 44;
				labelY = 53 + 20 * line + 4;
			}
			this.iconRenderer.setFrame(42, Tables.levelMenuLabels[line], focused);
			this.iconRenderer.draw(labelX, labelY, 8);
		}
		this.painter.setColor(0xFFFFFF);
		this.painter.drawText(this.texts[84 + this.selectedMenu], 120, 224, 10);
		// While agingDone is set, a fixed label is drawn outlined: four copies one pixel off in
		// color 255, then a white copy on top.
		if (this.agingDone) {
			this.painter.setColor(255);
			this.painter.drawText("\uff74\uff70\uff7c\uff9e\uff9d\uff78\uff9e\u7d42\u4e86", 1, 4, 0);
			this.painter.drawText("\uff74\uff70\uff7c\uff9e\uff9d\uff78\uff9e\u7d42\u4e86", 1, 6, 0);
			this.painter.drawText("\uff74\uff70\uff7c\uff9e\uff9d\uff78\uff9e\u7d42\u4e86", 0, 5, 0);
			this.painter.drawText("\uff74\uff70\uff7c\uff9e\uff9d\uff78\uff9e\u7d42\u4e86", 2, 5, 0);
			this.painter.setColor(0xFFFFFF);
			this.painter.drawText("\uff74\uff70\uff7c\uff9e\uff9d\uff78\uff9e\u7d42\u4e86", 1, 5, 0);
		}
	}

	private void paintSongSelect() {
		this.drawBand(108, 24);
		this.iconRenderer.setFrame(43, Tables.songLabels[this.songIndices[this.playMode]], true);
		this.iconRenderer.draw(120, 120, 10);
		this.drawSelector(76, 120 - this.iconRenderer.srcHeight / 2, 90, true);
	}

	private void paintStageSelect() {
		this.drawBand(108, 24);
		this.iconRenderer.setFrame(43, 11, true);
		this.iconRenderer.draw(70, 120, 8);
		this.textRenderer.setMode(1, true);
		int labelY = 120 - this.textRenderer.digitHeight / 2;
		// The stage number is shown 1-based, with selector arrows only when more than one stage is
		// selectable.
		this.textRenderer.drawNumber(this.stageIndices[this.playMode] + 1, 140, labelY, 2, false);
		if (1 < this.clearStage) {
			this.drawSelector(138, labelY, 25, true);
		}
	}

	/**
	 * Shows the current stage, then the stored replay's points, lines, four-line clears and
	 * bonuses in 9-pixel rows. Without a stored replay for the stage a single placeholder frame is
	 * drawn.
	 */
	private void paintDetailInfo() {
		int[] values = new int[]{0, 0, 0, 0};
		int y = 132;
		this.drawRibbon(132, 45, -1, 49);
		this.drawBand(108, 24);
		this.iconRenderer.setFrame(43, 11, true);
		this.iconRenderer.draw(70, 120, 8);
		this.textRenderer.setMode(1, true);
		int textY = 120 - this.textRenderer.digitHeight / 2;
		int stage = this.stageIndices[this.playMode];
		this.textRenderer.drawNumber(stage + 1, 140, textY, 2, false);
		if (1 < this.clearStage) {
			this.drawSelector(138, textY, 25, true);
		}
		if (this.saveData == null) {
			return;
		}
		if (!this.saveData.isFlagSet(stage)) {
			this.iconRenderer.setFrame(45, 8, true);
			this.iconRenderer.draw(120, 154, 10);
			return;
		}
		StateBase snapshot = this.saveData.getSlot(stage);
		values[0] = snapshot.points;
		values[1] = snapshot.lines;
		values[2] = snapshot.fourLineClears;
		values[3] = snapshot.bonuses;
		y += 4;
		for (int i = 0; i < 4; ++i) {
			this.iconRenderer.setFrame(45, Tables.detailLabels[i], true);
			this.iconRenderer.draw(100, y, 1);
			this.textRenderer.setMode(3, true);
			this.textRenderer.drawNumber(values[i], 108, y, 8, true);
			y += 9;
		}
	}

	public final void drawCursorAt(int y) {
		this.drawCursor(6, y);
	}

	private void drawCursor(int x, int y) {
		this.painter.drawImage(this.patternImages[7], 0, y, 8);
		// frame cycles 0-3 every two ticks and picks a 28x28 cell of a 2x2 sheet: 0 at (0,0), 1 at
		// (28,0), 2 at (0,28), 3 at (28,28).
		int frame = this.frameCount / 2 % 4;
		int column = frame % 2 * 28;
		int row = frame / 2 % 2 * 28;
		this.painter.drawImageClipped(this.patternImages[8], x, y, column, row, 28, 28, 8);
		y -= 14;
		int sparkX = x - 2;
		if (frame < 5) {
			y += 2;
		} else if (frame < 10) {
			sparkX += 10;
			y -= 8;
		} else if (frame < 15) {
			sparkX += 20;
			y -= 4;
		}
		if (frame % 5 == 0 && frame < 15) {
			this.cursorSparkle.init(this.patternImages[18], sparkX, y, 15, 0, 1);
		}
		this.cursorSparkle.drawAt(this.painter, sparkX, y);
	}

	/**
	 * Cells are 18x18, one column per mode. Unselected cells use row 0, and selected cells cycle
	 * rows 1-4 every three frames.
	 */
	private void drawPieceCell(int x, int y, int col, boolean selected) {
		int frameY = 0;
		if (selected) {
			frameY = 18 * (this.frameCount / 3 % 4 + 1);
		}
		this.painter.drawImageClipped(this.patternImages[14], x, y, 18 * col, frameY, 18, 18, 0);
	}

	private void paintTitle() {
		int frame = this.frameCount / 2 % 4;
		this.paintTitleBackground(frame);
		// Frames 0-3 give rows 0, 1, 2, 1, so the 52-pixel logo strips and the 20-pixel footer
		// strip pulse up and back.
		int row = 0;
		switch (frame) {
		case 1:
		case 3:
			row = 1;
			break;
		case 2:
			row = 2;
			break;
		default:
			break;
		}
		this.painter.drawImage(this.digitImages[9], 36, 49, 0);
		this.painter.drawImageClipped(this.digitImages[8], 44, 57, 0, row * 52, 151, 52, 0);
		this.painter.drawImageClipped(this.digitImages[8], 94, 109, 151, row * 52, 51, 52, 0);
		this.painter.drawImageClipped(this.patternImages[32], 120, 192, 0, row * 20, 136, 20, 2);
	}

	private void paintTitleBackground(int frame) {
		// The backdrop also changes with frame, one image per frame 0-3, and digitImages[frame] is
		// anchored at the bottom-right corner.
		Image[] backgrounds = {this.patternImages[46], this.digitImages[4], this.digitImages[5], this.digitImages[6]};
		this.painter.setColor(526344);
		this.painter.clear();
		this.painter.drawImage(backgrounds[frame], 0, 0, 0);
		this.painter.drawImage(this.digitImages[7], 195, 0, 0);
		this.painter.drawImage(this.digitImages[frame], 240, 240, 5);
	}

	/**
	 * Quit dialog on layer 13. texts[97] is the heading, and of texts[98] and texts[99] the one
	 * not chosen by rightSide is drawn grey.
	 */
	private void paintToggleLabels() {
		int fontHeight = this.painter.fontHeight;
		int y = 120 - fontHeight * 2;
		this.drawRibbon(y, fontHeight * 6, 0, -1);
		int cursorBase;
		int cursorOffset;
		if (this.rightSide) {
			cursorBase = y + 8 + (fontHeight + 2);
			cursorOffset = fontHeight / 2;
		} else {
			cursorBase = y + 8 + fontHeight / 2;
			cursorOffset = 2 * (fontHeight + 2);
		}
		this.drawCursorAt(cursorBase + cursorOffset + 8);
		for (int i = 0; i < 3; ++i) {
			int color = 0xFFFFFF;
			if (i == 1 && !this.rightSide) {
				color = 11184810;
			}
			if (i == 2 && this.rightSide) {
				color = 11184810;
			}
			this.painter.setColor(color);
			this.painter.drawText(this.texts[97 + i], 120, y + 8 + (i >= 1 ? fontHeight - 4 : 0) + i * (fontHeight + 2), 2);
		}
	}

	private void updateBlink() {
		// waitFrame advances once every third frame and wraps at 3.
		if (this.frameCount % 3 == 0) {
			++this.waitFrame;
		}
		this.waitFrame %= 3;
	}

	private void paintLoading() {
		this.drawBand(108, 24);
		String loadingText = "ロード中...";
		this.painter.setColor(0xFFFFFF);
		// Shows 5, 6 or 7 characters of the text as waitFrame goes 0, 1, 2, so the trailing dots
		// grow and reset.
		this.painter.drawText(loadingText.substring(0, 4 + this.waitFrame + 1), 96, 120, 8);
		// In aging mode the run count and the load label and step are drawn outlined, with the
		// middle label blinking on half of each 10-frame cycle.
		if (this.agingMode) {
			this.painter.setColor(0);
			this.painter.drawText(new StringBuffer().append("\uff74\uff70\uff7c\uff9e\uff9d\uff78\uff9e\u56de\u6570 : ")
					.append(this.agingCounter).toString(), 1, 20, 0);
			this.painter.drawText(new StringBuffer().append("\uff74\uff70\uff7c\uff9e\uff9d\uff78\uff9e\u56de\u6570 : ")
					.append(this.agingCounter).toString(), 1, 22, 0);
			this.painter.drawText(new StringBuffer().append("\uff74\uff70\uff7c\uff9e\uff9d\uff78\uff9e\u56de\u6570 : ")
					.append(this.agingCounter).toString(), 0, 21, 0);
			this.painter.drawText(new StringBuffer().append("\uff74\uff70\uff7c\uff9e\uff9d\uff78\uff9e\u56de\u6570 : ")
					.append(this.agingCounter).toString(), 2, 21, 0);
			this.painter.setColor(0xFFFFFF);
			this.painter.drawText(new StringBuffer().append("\uff74\uff70\uff7c\uff9e\uff9d\uff78\uff9e\u56de\u6570 : ")
					.append(this.agingCounter).toString(), 1, 21, 0);
			if (this.frameCount % 10 < 5) {
				this.painter.setColor(16711680);
				this.painter.drawText("\uff74\uff70\uff7c\uff9e\uff9d\uff78\uff9e\u4e2d", 1, 4, 0);
				this.painter.drawText("\uff74\uff70\uff7c\uff9e\uff9d\uff78\uff9e\u4e2d", 1, 6, 0);
				this.painter.drawText("\uff74\uff70\uff7c\uff9e\uff9d\uff78\uff9e\u4e2d", 0, 5, 0);
				this.painter.drawText("\uff74\uff70\uff7c\uff9e\uff9d\uff78\uff9e\u4e2d", 2, 5, 0);
				this.painter.setColor(0xFFFFFF);
				this.painter.drawText("\uff74\uff70\uff7c\uff9e\uff9d\uff78\uff9e\u4e2d", 1, 5, 0);
			}
			this.painter.setColor(0);
			this.painter.drawText(new StringBuffer().append("\uff9b\uff70\uff84\uff9e : ").append(this.agingLabel)
					.append(", ").append(this.agingStep).append("\uff7a").toString(), 1, 36, 0);
			this.painter.drawText(new StringBuffer().append("\uff9b\uff70\uff84\uff9e : ").append(this.agingLabel)
					.append(", ").append(this.agingStep).append("\uff7a").toString(), 1, 38, 0);
			this.painter.drawText(new StringBuffer().append("\uff9b\uff70\uff84\uff9e : ").append(this.agingLabel)
					.append(", ").append(this.agingStep).append("\uff7a").toString(), 0, 37, 0);
			this.painter.drawText(new StringBuffer().append("\uff9b\uff70\uff84\uff9e : ").append(this.agingLabel)
					.append(", ").append(this.agingStep).append("\uff7a").toString(), 2, 37, 0);
			this.painter.setColor(0xFFFFFF);
			this.painter.drawText(new StringBuffer().append("\uff9b\uff70\uff84\uff9e : ").append(this.agingLabel)
					.append(", ").append(this.agingStep).append("\uff7a").toString(), 1, 37, 0);
		}
	}

	private void paintCover() {
		this.painter.setColor(0);
		this.painter.clear();
		this.painter.drawImage(this.iconImages[1], 0, 0, 0);
	}

	/**
	 * Mode select group 1536. 1538 runs the list, 1539-1541 are song, stage and replay pickers
	 * drawn over it, 1542 to 1546 load the stage sounds and settle, and 1544 starts the game or
	 * opens a submenu.
	 */
	private void handleOptions(int msg) throws WrappedException {
		// The mode list layer is set on every step, so it stays under the pickers and the loading
		// text.
		this.timer.setFlag(3);
		if (msg == 1537) {
			// Row 7 means back, so returning to this screen never starts on it.
			if (this.selectedMenu == 7) {
				this.selectedMenu = 0;
			}
			this.syncPlayMode();
			this.messageQueue.push(1538);
			return;
		}
		if (msg == 1538) {
			this.setStatus(1, -1);
			boolean handled = false;
			switch (this.pressedKey) {
			case 1:
			case 17: {
				handled = true;
				break;
			}
			case 5:
			case 16: {
				if (this.selectedMenu == 7) {
					handled = true;
					break;
				}
				if (this.selectedMenu == 1) {
					this.postState(1249318);
					this.stageIndices[this.playMode] = 0;
					this.stageTotal = 0;
					// Counts how many low bits of clearRecord are set in a row and offers one more
					// song, at most five. With bits 0 and 1 set, i stops at 2 and stageTotal is 3.
					int i = 0;
					while (i < 5) {
						if (!BitField.hasBit(this.clearRecord, i))
							break;
						++i;
					}
					this.stageTotal = Math.min(i + 1, 5);
					this.messageQueue.push(1539);
					return;
				}
				if (this.selectedMenu == 2) {
					this.postState(1249318);
					this.messageQueue.push(1540);
					return;
				}
				if (this.selectedMenu == 3) {
					this.setStatus(2, -1);
					this.postState(1249318);
					this.messageQueue.push(1541);
					return;
				}
				// Mode 0 skips the pickers and the stage load and starts the game through 1544
				// directly.
				if (this.selectedMenu == 0) {
					this.clearSelection();
					this.settingIndex = 0;
					this.postState(1249318);
					this.messageQueue.push(1544);
					return;
				}
				// Rows 4-6 reach here and open settings, records or help through 1544.
				this.settingIndex = 0;
				this.postState(1249318);
				this.messageQueue.push(1544);
				return;
			}
			}
			if (handled) {
				this.postState(1249316);
				this.leaveTo(1025, true);
				return;
			}
			this.messageQueue.push(1538);
			int cur = this.selectedMenu;
			int wrap = 8;
			int move = keyToVerticalDelta(this.repeatKey);
			int idx = (cur + move + wrap) % wrap;
			if (idx != this.selectedMenu) {
				this.selectedMenu = idx;
				this.syncPlayMode();
				this.postState(200741);
				return;
			}
			if (this.selectedMenu >= 0 && this.selectedMenu < 3) {
				// A held key stops at the ends of 0-14. Only a fresh press wraps: at 14, holding
				// right stays at 14, and a new press gives (14 + 1 + 15) % 15 = 0.
				int level = clamp(this.levelIndices[this.playMode] + keyToHorizontalDelta(this.repeatKey), 0, 14);
				if (level == this.levelIndices[this.playMode]) {
					level = (level + keyToHorizontalDelta(this.pressedKey) + 15) % 15;
				}
				if (level != this.levelIndices[this.playMode]) {
					this.levelIndices[this.playMode] = level;
					this.postState(200741);
				}
			}
			return;
		}
		if (msg == 1539) {
			this.setStatus(2, -1);
			switch (this.pressedKey) {
			case 1:
			case 17: {
				this.postState(1249316);
				this.messageQueue.push(1538);
				return;
			}
			case 5:
			case 16: {
				this.settingIndex = 0;
				this.postState(1249318);
				int song = this.songIndices[this.playMode];
				// Each song grants its group size in bonus tokens for restarts in mode 1.
				this.bonusTokens = TrackData.trackGroupSizes[song];
				this.messageQueue.push(1542);
				return;
			}
			}
			this.timer.setFlag(18);
			this.messageQueue.push(1539);
			int total = this.stageTotal;
			// Same clamp-then-wrap rule over the stageTotal songs.
			int idx = clamp(this.songIndices[this.playMode] + keyToHorizontalDelta(this.repeatKey), 0, total - 1);
			if (idx == this.songIndices[this.playMode]) {
				idx = (idx + keyToHorizontalDelta(this.pressedKey) + total) % total;
			}
			if (idx != this.songIndices[this.playMode]) {
				this.songIndices[this.playMode] = idx;
				this.postState(200741);
			}
			return;
		}
		if (msg == 1540) {
			this.setStatus(2, -1);
			switch (this.pressedKey) {
			case 1:
			case 17: {
				this.postState(1249316);
				this.messageQueue.push(1538);
				return;
			}
			case 5:
			case 16: {
				this.settingIndex = 0;
				this.postState(1249318);
				this.messageQueue.push(1542);
				return;
			}
			}
			this.timer.setFlag(19);
			this.messageQueue.push(1540);
			// Same rule over stages 0 to clearStage - 1.
			int idx = clamp(this.stageIndices[this.playMode] + keyToHorizontalDelta(this.repeatKey), 0, this.clearStage - 1);
			if (idx == this.stageIndices[this.playMode]) {
				idx = (idx + keyToHorizontalDelta(this.pressedKey) + this.clearStage) % this.clearStage;
			}
			if (idx != this.stageIndices[this.playMode]) {
				this.stageIndices[this.playMode] = idx;
				this.postState(200741);
			}
			return;
		}
		if (msg == 1541) {
			this.setStatus(2, -1);
			switch (this.pressedKey) {
			case 1:
			case 17: {
				this.setStatus(1, -1);
				this.postState(1249316);
				this.messageQueue.push(1538);
				return;
			}
			case 5:
			case 16: {
				// Confirm needs a stored replay for the stage; otherwise the back state is posted
				// and the picker stays.
				if (!this.saveData.isFlagSet(this.stageIndices[this.playMode])) {
					this.postState(1249316);
					break;
				}
				this.settingIndex = 0;
				this.postState(1249318);
				this.messageQueue.push(1542);
				return;
			}
			}
			// In aging mode stages 0, 1 and 2 are taken in turn without input.
			if (this.agingMode) {
				this.stageIndices[this.playMode] = this.agingRoll;
				++this.agingRoll;
				this.agingRoll %= 3;
				this.settingIndex = 0;
				this.postState(1249318);
				this.messageQueue.push(1542);
				return;
			}
			this.timer.setFlag(20);
			this.messageQueue.push(1541);
			int idx = clamp(this.stageIndices[this.playMode] + keyToHorizontalDelta(this.repeatKey), 0, this.clearStage - 1);
			if (idx == this.stageIndices[this.playMode]) {
				idx = (idx + keyToHorizontalDelta(this.pressedKey) + this.clearStage) % this.clearStage;
			}
			if (idx != this.stageIndices[this.playMode]) {
				this.stageIndices[this.playMode] = idx;
				this.postState(200741);
			}
			return;
		}
		// Prepares the stage load: old stage sounds are released and the selection cleared before
		// 1545 loads step by step.
		if (msg == 1542) {
			this.loadDone = false;
			this.loadPhase = 1;
			this.waitFrame = 0;
			this.waitCount = 0;
			this.releaseStageSounds();
			this.clearSelection();
			this.messageQueue.push(1545);
			return;
		}
		if (msg == 1545) {
			this.timer.setFlag(23);
			this.updateBlink();
			try {
				// An exception here returns without pushing, so the message below runs next tick.
				this.stageLoadStep(this.stageIndices[this.playMode]);
				if (this.loadDone) {
					this.messageQueue.push(1543);
					return;
				}
				this.messageQueue.push(1545);
				return;
			} catch (Exception exception) {
				return;
			}
		}
		if (msg == 1543) {
			this.timer.setFlag(23);
			this.updateBlink();
			int nextMsg = 1543;
			// Once the load is done, the screen waits for track 0 to stop.
			if (!this.controller.isTrackPlaying(0)) {
				nextMsg = 1546;
			}
			this.messageQueue.push(nextMsg);
			return;
		}
		if (msg == 1546) {
			this.timer.setFlag(23);
			this.updateBlink();
			++this.waitCount;
			int nextMsg = 1546;
			// Then six more ticks with a garbage collection each, before 1544.
			if (this.waitCount > 5) {
				nextMsg = 1544;
				this.waitFrame = 0;
				this.waitCount = 0;
			}
			System.gc();
			this.messageQueue.push(nextMsg);
			return;
		}
		if (msg == 1544) {
			switch (this.selectedMenu) {
			case 0:
			case 1:
			case 2:
			case 3: {
				// Game starts clear the stack and reset aging state; restartFlag makes 2817 pass
				// true once.
				this.restartFlag = true;
				this.leaveTo(2817, true);
				this.agingMode = false;
				this.agingDone = false;
				this.agingCounter = 0;
				this.agingRoll = 0;
				this.agingStep = 0;
				return;
			}
			// Rows 4-6 push 1537 under the submenu, so leaving it rebuilds this list.
			case 4: {
				this.messageQueue.push(1537);
				this.leaveTo(1793, false);
				return;
			}
			case 5: {
				this.messageQueue.push(1537);
				this.leaveTo(2305, false);
				return;
			}
			case 6: {
				this.messageQueue.push(1537);
				this.leaveTo(2561, false);
				return;
			}
			}
		}
	}

	/**
	 * Rows 4-7 leave playMode as it was, so the records screen opened from row 5 starts on the
	 * last chosen mode.
	 */
	private void syncPlayMode() {
		int nextMode;
		switch (this.selectedMenu) {
		case 0: {
			nextMode = 0;
			break;
		}
		case 1: {
			nextMode = 1;
			break;
		}
		case 2: {
			nextMode = 2;
			break;
		}
		case 3: {
			nextMode = 3;
			break;
		}
		default: {
			return;
		}
		}
		this.playMode = nextMode;
	}

	/**
	 * Title group 1024. 1026 waits for a key: back opens the quit dialog (1028-1029), keys 3/18
	 * open the communication screen (1030-1031), and confirm goes to mode select (1027).
	 */
	private void handleTitle(int msg) throws WrappedException {
		this.timer.setFlag(2);
		if (msg == 1025) {
			this.setStatus(8, 7);
			this.postState(4127);
			this.messageQueue.push(1026);
			return;
		}
		if (msg == 1026) {
			switch (this.pressedKey) {
			case 1:
			case 17: {
				this.clearSelection();
				this.postState(1249318);
				// 1025 is pushed under the dialog, so closing the dialog with timer.clearAll
				// brings the title back.
				this.messageQueue.push(1025);
				this.messageQueue.push(1028);
				return;
			}
			case 3:
			case 18: {
				this.setStatus(-1, -1);
				this.clearSelection();
				this.messageQueue.push(1030);
				if (this.netSession == null) {
					// Created once and built from app parameters 0-7 and 10. Parameter 0 switches
					// connection on when it equals CONNECT_ON, and parameter 10 must parse as an
					// int, or Integer.parseInt throws NumberFormatException.
					this.netSession = new CommunicationScreen(super.app, this,
							this.getAppText(0).equals("CONNECT_ON"), this.getAppText(1), this.getAppText(2),
							this.getAppText(3), this.getAppText(4), this.getAppText(5), this.getAppText(6),
							this.getAppText(7), Integer.parseInt(this.getAppText(10)));
				}
				return;
			}
			case 5:
			case 16: {
				this.clearSelection();
				this.messageQueue.push(1027);
				return;
			}
			default: {
				this.messageQueue.push(1026);
				return;
			}
			}
		}
		if (msg == 1030) {
			// Waits for track 0 to stop, runs the session, then drops it on the next tick and
			// returns to the title.
			if (!this.isSoundPlaying()) {
				this.messageQueue.push(1031);
				this.netSession.update();
				return;
			}
			this.messageQueue.push(1030);
			return;
		}
		if (msg == 1031) {
			this.netSession = null;
			System.gc();
			this.messageQueue.push(1025);
			return;
		}
		if (msg == 1028) {
			this.rightSide = false;
			this.setStatus(2, -1);
			this.timer.setFlag(13);
			this.messageQueue.push(1029);
			return;
		}
		if (msg == 1029) {
			switch (this.pressedKey) {
			case 1:
			case 17: {
				this.timer.clearAll();
				return;
			}
			case 5:
			case 16: {
				// Confirm with rightSide set stops the app loop. Confirm without it, or back,
				// closes the dialog.
				if (this.rightSide) {
					super.app.stopLoop();
					return;
				}
				this.timer.clearAll();
				return;
			}
			default: {
				if (keyToVerticalDelta(this.pressedKey) != 0) {
					this.rightSide = !this.rightSide;
					this.postState(200741);
				}
				this.timer.setFlag(13);
				this.messageQueue.push(1029);
				return;
			}
			}
		}
		if (msg == 1027) {
			this.postState(1249318);
			this.leaveTo(1537, true);
		}
	}

	private void handleLogo(int msg) throws WrappedException {
		if (3585 == msg) {
			this.logoTimeout.start();
			this.messageQueue.push(3586);
			return;
		}
		if (3586 == msg) {
			this.timer.setFlag(12);
			// Leaves for the demo when the timeout expires or on any new key.
			if (this.logoTimeout.isExpired() || this.pressedKey != -1) {
				this.leaveTo(769, true);
				return;
			}
			this.messageQueue.push(3586);
		}
	}

	private void handleDemo(int msg) throws WrappedException {
		if (msg == 769) {
			this.clearStatus();
			this.postState(200722);
			this.timer.setFlag(1);
			this.messageQueue.push(770);
			return;
		}
		if (msg == 770) {
			boolean mode = false;
			// Moves on after 60 frames from entry, since leaveTo reset frameCount, or at once on
			// confirm.
			if (this.frameCount > 60) {
				mode = true;
			}
			switch (this.pressedKey) {
			case 5:
			case 16: {
				mode = true;
			}
			}
			msg = 770;
			if (mode) {
				msg = 771;
			}
			this.messageQueue.push(msg);
		} else if (msg == 771) {
			// The cover image is released before the title, so layer 1 cannot be drawn again.
			this.releaseImages(1);
			this.leaveTo(1025, true);
		}
	}

	private void handleBoot(int msg) throws WrappedException {
		if (257 == msg) {
			// A missing or unreadable settings slot puts defaults into settings, scores and
			// replays. Failures in slots 1-3 keep what is in memory.
			if (!this.loadRecord(0)) {
				this.resetSaveData();
			}
			this.loadRecord(1);
			this.loadRecord(2);
			this.loadRecord(3);
			this.controller.applyVolume();
			this.stageLogic.clearLayers();
			this.timer.setFlag(0);
			this.messageQueue.push(513);
		}
	}

	/**
	 * Maps keys 12 and 2 to -1 and keys 15 and 8 to +1; every other key, including -1, gives 0.
	 */
	private static int keyToVerticalDelta(int key) {
		if (key == 12 || key == 2) {
			return -1;
		}
		if (key == 15 || key == 8) {
			return 1;
		}
		return 0;
	}

	/**
	 * Maps keys 13 and 4 to -1 and keys 14 and 6 to +1; any other key gives 0.
	 */
	private static int keyToHorizontalDelta(int key) {
		if (key == 13 || key == 4) {
			return -1;
		}
		if (key == 14 || key == 6) {
			return 1;
		}
		return 0;
	}

	/**
	 * Bounds are inclusive. When max is below min, a value under min returns min.
	 */
	private static int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	/**
	 * Draws an arrow tile at x and a mirrored one at x + width from patternImages[51]. Unfocused,
	 * it uses the 8-pixel tile at source x 0. Focused, it uses the 7-pixel tile at source x 8,
	 * moved outward by 2, 4 or 6 pixels in turn every two frames.
	 */
	private void drawSelector(int x, int y, int width, boolean focused) {
		int[] offsets = new int[]{1, 2, 4, 6};
		int baseLeft = x;
		int baseRight = x;
		int tileSrcX = 0;
		int tileWidth = focused ? 7 : 8;
		if (focused) {
			int offsetIndex = this.frameCount / 2 % 3;
			tileSrcX = 8;
			baseLeft -= offsets[offsetIndex + 1];
			baseRight += offsets[offsetIndex + 1];
		}
		this.painter.drawImageClipped(this.patternImages[51], baseLeft, y + 2, tileSrcX, 0, tileWidth, 11, 1);
		this.painter.drawImageBatch(this.patternImages[51], tileSrcX, 0, tileWidth, 11, Sprite.TRANS_MIRROR, baseRight + width, y + 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Like the focused selector, but the offsets run 4, 2, 1 and the mirrored tile is on the left.
	 */
	public final void drawArrowsInward(int x, int y, int width) {
		int[] offsets = new int[]{6, 4, 2, 1};
		int offsetIndex = this.frameCount / 2 % 3;
		int left = x - offsets[offsetIndex + 1];
		int right = x + offsets[offsetIndex + 1];
		this.painter.drawImageBatch(this.patternImages[51], 8, 0, 7, 11, Sprite.TRANS_MIRROR, left, y + 2, Graphics.TOP | Graphics.LEFT);
		this.painter.drawImageClipped(this.patternImages[51], right + width, y + 2, 8, 0, 7, 11, 1);
	}

	public final void drawBand(int y, int height) {
		this.drawRibbon(y, height, -1, 48);
	}

	/**
	 * A color of 0 or more fills the band. Otherwise patternImages[tile] is repeated down it, with
	 * the last piece clipped: height 45 with a 20-pixel tile gives two full tiles and a 5-pixel
	 * piece. Edge lines go one pixel inside the top and bottom.
	 */
	public final void drawRibbon(int y, int height, int color, int tile) {
		if (-1 < color) {
			this.painter.setColor(color);
			this.painter.fillRectTranslated(0, y, 240, height);
		} else {
			int tileY = y;
			Image image = this.patternImages[tile];
			int count = height / image.getHeight();
			int rest = height % image.getHeight();
			for (int i = 0; i < count; ++i) {
				this.painter.drawImage(image, 0, tileY, 0);
				tileY += image.getHeight();
			}
			if (0 < rest) {
				this.painter.drawImageClipped(image, 0, tileY, 0, 0, image.getWidth(), rest, 0);
			}
		}
		Image edge = this.patternImages[50];
		this.painter.drawImage(edge, 0, y + 1, 0);
		this.painter.drawImage(edge, 0, y + (height - edge.getHeight() - 1), 0);
	}

	private void paintBackground(int screen) {
		this.painter.setColor(526344);
		this.painter.clear();
		this.painter.drawImage(this.counterImages[6], 0, 0, 0);
		this.drawBand(11, 30);
		// The side strips cycle through eight 30-pixel frames every two ticks, mirrored on the
		// right.
		int offset = this.frameCount / 2 % 8;
		this.painter.drawImageBatch(this.patternImages[47], 0, 30 * offset, 40, 30, Sprite.TRANS_MIRROR, 240, 11, Graphics.RIGHT);
		this.painter.drawImageClipped(this.patternImages[47], 0, 11, 0, 30 * offset, 40, 30, 0);
		this.iconRenderer.setFrame(43, Tables.titleLabels[screen], false);
		this.iconRenderer.draw(120, 26, 10);
		// Screens 0, 1, 3 and 7 add the bottom help band. Screen 4 adds five 19-pixel record rows
		// and a detail panel, and 5 and 6 add one large panel.
		switch (screen) {
		case 0:
		case 1:
		case 3:
		case 7: {
			this.drawBand(212, 24);
			return;
		}
		case 4: {
			for (int i = 0; i < 5; ++i) {
				this.drawRibbon(68 + 19 * i, 19, -1, 49);
			}
			this.drawRibbon(167, 44, -1, 49);
			return;
		}
		case 5:
		case 6: {
			this.drawRibbon(72, 128, -1, 49);
			return;
		}
		default:
			return;
		}
	}

	/**
	 * Every screen change resets frameCount, drops pending keys, clears the status lines and
	 * layers, then pushes the target. With clearQueue the stack is emptied first, so nothing below
	 * can resume.
	 */
	private void leaveTo(int targetMessage, boolean clearQueue) {
		if (clearQueue) {
			this.messageQueue.clear();
		}
		this.frameCount = 0;
		this.keys.consume();
		this.clearStatus();
		this.messageQueue.push(targetMessage);
		this.timer.clearAll();
	}

	/**
	 * Loading group 512. 514 runs three load steps per tick until 137, then 515 hands the images
	 * to the renderers, builds albumTitles and goes to the logo.
	 */
	private void handleLoading(int msg) throws WrappedException {
		this.timer.setFlag(0);
		if (msg == 513) {
			this.clearStatus();
			this.loadProgress[0] = 0;
			this.messageQueue.push(514);
			return;
		}
		if (msg == 514) {
			// load three resources per frame
			for (int i = 0; i < 3; ++i) {
				this.loadResourceStep();
				this.loadProgress[0]++;
				this.timer.setFlag(0);
				// Repainting after each step moves the progress bar during the three steps of one
				// tick.
				this.repaint();
				if (137 <= this.loadProgress[0]) {
					this.loadProgress[0] = 137;
					this.messageQueue.push(515);
					return;
				}
			}
			this.messageQueue.push(514);
			return;
		}
		if (msg == 515) {
			this.textRenderer.setImages(this.painter, this.patternImages, this.counterImages);
			this.iconRenderer.setImages(this.painter, this.patternImages, this.counterImages);
			int count = this.albumList.itemCount;
			this.albumTitles = new String[count + 1];
			this.albumTitles[0] = this.texts[83];
			for (int i = 0; i < count; ++i) {
				TextRecord entry = this.albumList.getItem(i);
				this.albumTitles[i + 1] = entry.title;
			}
			this.app.clearLagging();
			// The stack is not cleared, but nothing is left below the logo at this point.
			this.leaveTo(3585, false);
		}
	}

	/**
	 * Steps 0-126 are common resources and 127-136 album data. A Throwable from a step is dropped
	 * and the count still advances, so loading always reaches 137.
	 */
	private void loadResourceStep() throws WrappedException {
		try {
			if (this.loadProgress[0] < 127) {
				this.loadCommonResource(this.loadProgress[0]);
			} else if (this.loadProgress[0] < 137) {
				this.loadAlbumResource(this.loadProgress[0]);
			}
		} catch (Throwable throwable) {
			return;
		} finally {
			System.gc();
		}
	}

	/**
	 * Index map: 0-1 texts, 2 waves, 3-4 icon files 0-1, 5-64 pattern files 2-61, 65-71 palette
	 * images 0-6, 72-81 digit files 62-71, and 82-126 common sounds 0-44. Example: step 72 gives
	 * fileId 69, minus 7, so file 62 fills digitImages[0].
	 */
	private void loadCommonResource(int index) throws Exception {
		try {
			int fileId = index - 3;
			if (0 <= index && index < 3) {
				if (index < 2) {
					this.loadTexts(index);
				} else {
					this.loadWaves();
				}
			} else if (index < 5) {
				String path = new StringBuffer().append("/").append(fileId).append(".png").toString();
				this.iconImages[fileId] = Image.createImage(path);
			} else if (index < 65) {
				String path = new StringBuffer().append("/").append(fileId).append(".png").toString();
				this.patternImages[index - 5] = Image.createImage(path);
			} else if (index < 72) {
				int paletteId = index - 65;
				this.loadPalettedImage(paletteId);
			} else if (index < 82) {
				String path = new StringBuffer().append("/").append(fileId - 7).append(".png").toString();
				this.digitImages[index - 72] = Image.createImage(path);
			} else if (index < 127) {
				int resourceId = index - 82;
				String path = new StringBuffer().append("/common/").append(resourceId).append(".bin").toString();
				this.commonResources[resourceId] = loadBinary(path);
			}
		} catch (Throwable throwable) {
		}
		if (126 <= index) {
			System.gc();
		}
	}

	/**
	 * Both files start with a short count followed by that many UTF strings; type 1 also sets
	 * staffCount.
	 */
	private void loadTexts(int type) {
		DataInputStream stream = null;
		try {
			if (type == 0) {
				stream = new DataInputStream(getClass().getResourceAsStream("/TB_TextRes.bin"));
				short count = stream.readShort();
				this.texts = new String[count];
				for (int i = 0; i < count; i++) {
					this.texts[i] = stream.readUTF();
				}
			} else if (type == 1) {
				stream = new DataInputStream(getClass().getResourceAsStream("/TB_Staffroll.bin"));
				short count = stream.readShort();
				this.staffCount = count;
				this.staffNames = new String[count];
				for (int i = 0; i < count; i++) {
					this.staffNames[i] = stream.readUTF();
				}
			}
		} catch (Exception exception) {
			return;
		} finally {
			StreamUtil.closeInput(stream);
		}
	}

	/**
	 * The header has a short frame count and one skipped int per frame. Each frame then has an int
	 * byte length, a short width, a short height and its bytes. Frames must fit in 4800 bytes.
	 */
	private void loadWaves() {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(getClass().getResourceAsStream("/wave0.bin"));
			short count = stream.readShort();
			for (int i = 0; i < count; i++) {
				stream.readInt();
			}
			this.waveFrames = new byte[count][4800];
			for (int i = 0; i < count; i++) {
				this.waveTime = stream.readInt();
				this.waveWidth = stream.readShort();
				this.waveHeight = stream.readShort();
				readFully(stream, this.waveFrames[i], 0, this.waveTime);
			}
		} catch (Exception exception) {
			return;
		} finally {
			StreamUtil.closeInput(stream);
		}
	}

	private void loadPalettedImage(int index) {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(getClass()
					.getResourceAsStream(new StringBuffer().append("/").append(index).append(".pal").toString()));
			// The header gives palette length, how many palette bytes to copy, and an image number
			// offset by 2, so a stored 0 selects file 2.
			int paletteSize = stream.readInt();
			int copyLength = stream.readInt();
			int imageId = 2 + stream.readInt();
			byte[] palette = new byte[paletteSize];
			readFully(stream, palette, 0, paletteSize);
			StreamUtil.closeInput(stream);
			stream = new DataInputStream(getClass()
					.getResourceAsStream(new StringBuffer().append("/").append(imageId).append(".png").toString()));
			// The PNG size is taken from available(), so the whole file is expected to be readable
			// at once.
			int available = stream.available();
			byte[] png = new byte[available];
			readFully(stream, png, 0, available);
			StreamUtil.closeInput(stream);
			// the palette block replaces the head of the PNG data
			System.arraycopy(palette, 0, png, 0, copyLength);
			this.counterImages[index] = Painter.createImageWithRetry(png);
		} catch (Throwable throwable) {
			return;
		} finally {
			StreamUtil.closeInput(stream);
			System.gc();
		}
	}

	/**
	 * Reads until length bytes arrive or the stream ends. At the end of the stream it returns
	 * quietly, leaving the rest of the buffer as it was.
	 */
	private static void readFully(InputStream stream, byte[] buffer, int offset, int length) throws Exception {
		int done = 0;
		int read;
		for (int remaining = length; remaining > 0; remaining -= read) {
			if ((read = stream.read(buffer, offset + done, remaining)) == -1) {
				return;
			}
			done += read;
		}
	}

	/**
	 * Step 127 reads the album list, 128 the condition tables, and 129-136 the eight BGM groups.
	 * Group g loads up to three files into bgmResources[g * 3 + i].
	 */
	private void loadAlbumResource(int progress) throws Exception {
		int index = progress - 127;
		try {
			if (0 <= index && index < 2) {
				if (index == 0) {
					DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/albumList.bin"));
					if (this.albumList != null) {
						this.albumList.readFrom(stream);
					}
					StreamUtil.closeInput(stream);
				} else if (index == 1) {
					DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/condition.bin"));
					// The condition file holds stage count, table count and condition count, then
					// each table's scores, then each table's lines per level.
					int stageCount = stream.readInt();
					int tableCount = stream.readInt();
					this.conditionCount = stream.readInt() + 1;
					this.statusLines = new String[4];
					this.stageTables = new StageScores[tableCount];
					for (int i = 0; i < tableCount; i++) {
						this.stageTables[i] = new StageScores(stageCount, this.conditionCount);
						this.stageTables[i].readScores(stream);
					}
					for (int i = 0; i < tableCount; i++) {
						this.stageTables[i].readLinesPerLevel(stream);
					}
					StreamUtil.closeInput(stream);
				}
			} else if (index < 10) {
				int group = index - 2;
				for (int i = 0; i < TableConstants.bgmCounts[group]; i++) {
					String path = new StringBuffer().append("/bgm0").append(group).append("/").append(i).append(".bin")
							.toString();
					this.bgmResources[group * 3 + i] = loadBinary(path);
				}
			}
		} catch (Throwable throwable) {
		}
		if (9 <= index) {
			System.gc();
		}
	}

	private void stageLoadStep(int stage) throws Exception {
		try {
			// Each call does one phase or one file. loadCounter rises after every completed call,
			// so counter minus loadOffset is the index inside the current sound group.
			switch (this.loadPhase) {
			case 1:
				this.stageInfo = new SaveFile();
				this.loadCounter = 0;
				this.loadOffset = this.loadCounter;
				this.loadPhase = 2;
				// falls through to read the stage header
			case 2: {
				int infoId = TableConstants.infoIds[stage];
				DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(
						new StringBuffer().append("/infoBgm0").append(infoId).append(".bin").toString()));
				if (this.stageInfo != null) {
					this.stageInfo.load(stream);
				}
				StreamUtil.closeInput(stream);
				System.gc();
				// Header values: 1 is the total sound count, 2 clear, 3 rotate and 4 hard drop.
				// With a total of 10, rotate 2 and hard drop 1, seven stage sounds remain.
				this.stageSoundCount = this.stageInfo.getHeaderValue(1);
				this.clearSoundCount = this.stageInfo.getHeaderValue(2);
				this.rotateSoundCount = this.stageInfo.getHeaderValue(3);
				this.hardDropSoundCount = this.stageInfo.getHeaderValue(4);
				this.stageSoundCount -= this.rotateSoundCount + this.hardDropSoundCount;
				this.stageBgms = new PhraseLoader[this.stageSoundCount];
				this.seSounds = new AudioPhraseLoader[this.stageSoundCount];
				if (0 < this.rotateSoundCount) {
					this.rotateBgms = new PhraseLoader[this.rotateSoundCount];
				}
				if (0 < this.hardDropSoundCount) {
					this.hardDropBgms = new PhraseLoader[this.hardDropSoundCount];
				}
				// After this call the counter will be 1 and loadOffset is 1, so the first stage
				// sound lands at index 0. File numbers start at 3.
				this.loadOffset++;
				this.loadPhase = 3;
				this.loadFileIndex = 3;
				break;
			}
			case 3: {
				int counter = this.loadCounter;
				int offset = counter - this.loadOffset;
				String path = new StringBuffer().append("/bgm0").append(stage).append("/").append(this.loadFileIndex)
						.append(".bin").toString();
				this.seSounds[offset] = new AudioPhraseLoader(path);
				this.loadFileIndex++;
				if (this.agingMode) {
					this.agingLabel = "STAGE";
					this.agingStep++;
				}
				// The group ends when the next counter would pass it. With loadOffset 1 and seven
				// sounds, that is at counter 7, after which loadOffset becomes 8 for the rotate
				// sounds.
				if (this.loadOffset + this.stageSoundCount <= counter + 1) {
					this.loadOffset += this.stageSoundCount;
					this.loadPhase = 4;
					if (0 < this.rotateSoundCount) {
						this.loadPhase = 4;
					}
				}
				break;
			}
			case 4: {
				if (this.rotateSoundCount <= 0) {
					this.loadPhase = 5;
					break;
				}
				int counter = this.loadCounter;
				int offset = counter - this.loadOffset;
				String path = new StringBuffer().append("/bgm0").append(stage).append("/").append(this.loadFileIndex)
						.append(".bin").toString();
				this.rotateBgms[offset] = loadBinary(path);
				this.loadFileIndex++;
				if (this.agingMode) {
					this.agingLabel = "ROTATE";
					this.agingStep++;
				}
				this.rotateSoundCount = this.stageInfo.getHeaderValue(3);
				if (this.loadOffset + this.rotateSoundCount <= counter + 1) {
					this.loadOffset += this.rotateSoundCount;
					this.loadPhase = 5;
				}
				break;
			}
			case 5: {
				if (this.hardDropSoundCount <= 0) {
					this.loadPhase = 6;
					break;
				}
				int counter = this.loadCounter;
				int offset = counter - this.loadOffset;
				String path = new StringBuffer().append("/bgm0").append(stage).append("/").append(this.loadFileIndex)
						.append(".bin").toString();
				this.hardDropBgms[offset] = loadBinary(path);
				this.hardDropSoundCount = this.stageInfo.getHeaderValue(4);
				this.loadFileIndex++;
				if (this.agingMode) {
					this.agingLabel = "HARDDROP";
					this.agingStep++;
				}
				if (this.loadOffset + this.hardDropSoundCount <= counter + 1) {
					this.loadOffset += this.hardDropSoundCount;
					this.loadPhase = 6;
				}
				break;
			}
			// Clear sounds load no files here; the phase only advances loadOffset past them.
			case 6: {
				if (this.clearSoundCount <= 0) {
					this.loadPhase = 7;
					break;
				}
				if (this.loadOffset + this.clearSoundCount <= this.loadCounter + 1) {
					this.loadOffset += this.clearSoundCount;
					this.loadPhase = 7;
				}
				break;
			}
			case 7:
				this.loadDone = true;
				this.loadPhase = 0;
				System.gc();
				break;
			default:
				break;
			}
			// A Throwable skips this increment and keeps the phase, so the same step runs again
			// next call. Only the first error message is kept in lastError.
			this.loadCounter++;
		} catch (Throwable throwable) {
			if (this.lastError.compareTo("") == 0) {
				this.lastError = throwable.getMessage();
				return;
			}
		}
	}

	/**
	 * Counts come from the stage header again, since the load phases count down rotateSoundCount
	 * and hardDropSoundCount. Without a loaded header nothing happens.
	 */
	private void releaseStageSounds() {
		if (this.stageInfo == null) {
			return;
		}
		this.stageSoundCount = this.stageInfo.getHeaderValue(1);
		this.clearSoundCount = this.stageInfo.getHeaderValue(2);
		int rotateCount = this.stageInfo.getHeaderValue(3);
		int hardDropCount = this.stageInfo.getHeaderValue(4);
		this.stageSoundCount -= rotateCount + hardDropCount;
		if (this.hardDropBgms != null) {
			for (int i = hardDropCount - 1; i >= 0; i--) {
				this.hardDropBgms[i] = null;
			}
			this.hardDropBgms = null;
		}
		if (this.rotateBgms != null) {
			for (int i = rotateCount - 1; i >= 0; i--) {
				this.rotateBgms[i] = null;
			}
			this.rotateBgms = null;
		}
		if (this.stageBgms != null) {
			for (int i = this.stageSoundCount - 1; i >= 0; i--) {
				this.stageBgms[i] = null;
			}
			this.stageBgms = null;
		}
		if (this.stageInfo != null) {
			this.stageInfo.release();
			this.stageInfo = null;
		}
		System.gc();
	}

	private void resetSaveData() throws WrappedException {
		this.controller.resetSettings();
		this.scoreBoard.clear();
		this.saveData.reset();
	}

	/**
	 * Each slot is a separate record named by its number. Slot 0 has five ints of settings, 1 the
	 * score table, 2 the replay slots, and 3 clearStage then clearRecord. Any exception returns
	 * false, keeping whatever was read before it.
	 */
	private boolean loadRecord(int slot) throws WrappedException {
		StreamConnection connection = null;
		DataInputStream stream = null;
		try {
			String url = new StringBuffer().append("rms://_savefile_data_").append(slot).toString();
			connection = ConnectionFactory.open(url);
			stream = connection.openDataInputStream();
			switch (slot) {
			case 0:
				for (int i = 0; i < 5; i++) {
					this.controller.restoreSetting(i, stream.readInt());
				}
				break;
			case 1:
				this.scoreBoard.readFrom(stream);
				break;
			case 2:
				this.saveData.load(stream);
				this.saveLoaded[slot - 1] = true;
				break;
			case 3:
				this.clearStage = stream.readInt();
				this.clearRecord = stream.readInt();
				break;
			default:
				break;
			}
		} catch (Exception exception) {
			return false;
		} finally {
			StreamUtil.closeInput(stream);
			StreamUtil.closeConnection(connection);
		}
		return true;
	}

	/**
	 * Writes the same layout loadRecord reads. A failure is rethrown as WrappedException, which
	 * ends the handler step in tick.
	 */
	private void saveRecord(int slot) throws WrappedException {
		StreamConnection connection = null;
		DataOutputStream stream = null;
		try {
			String url = new StringBuffer().append("rms://_savefile_data_").append(slot).toString();
			connection = ConnectionFactory.open(url);
			stream = connection.openDataOutputStream();
			switch (slot) {
			case 0:
				for (int i = 0; i < 5; i++) {
					stream.writeInt(this.controller.getSetting(i));
				}
				break;
			case 1:
				this.scoreBoard.writeTo(stream);
				break;
			case 2:
				this.saveData.save(stream);
				break;
			case 3:
				stream.writeInt(this.clearStage);
				stream.writeInt(this.clearRecord);
				break;
			default:
				break;
			}
			stream.flush();
		} catch (Exception exception) {
			throw new WrappedException(exception);
		} finally {
			StreamUtil.closeOutput(stream);
			StreamUtil.closeConnection(connection);
		}
	}

	/**
	 * The key layout (setting 4) picks the status texts. Mode 3 overrides them.
	 */
	private void applyKeyLayout() {
		// The same setting also chooses the pause key in isPauseKey: key 18 for layouts 0-3, key
		// 17 for 4-7.
		int layout = this.controller.getSetting(4);
		this.stageLogic.setKeyMap(layout);
		switch (layout) {
		case 0:
		case 1:
		case 2:
			this.setStatus(5, 6);
			break;
		case 3:
			this.setStatus(4, 6);
			break;
		case 4:
		case 5:
		case 6:
			this.setStatus(6, 5);
			break;
		case 7:
			this.setStatus(6, 4);
			break;
		default:
			break;
		}
		if (this.playMode == 3) {
			this.setStatus(2, -1);
		}
	}

	private boolean isPauseKey(int key) {
		switch (this.controller.getSetting(4)) {
		case 0:
		case 1:
		case 2:
		case 3:
			if (key == 18) {
				return true;
			}
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			if (key == 17) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	public final boolean isGhostEnabled() {
		return this.controller.isSettingOn(0);
	}

	/**
	 * Help group 2560. Left and right page through 29 pages, and up and down toggle focus to the
	 * back button. Pages 12-15 start a preview through stageLogic; leaving any of them stops it.
	 */
	private void handleHelp(int msg) {
		if (msg == 2561) {
			this.setStatus(2, -1);
			this.albumIndex = 0;
			this.previewSprite = 0;
			this.rightSide = false;
			this.timer.setFlag(6);
			this.messageQueue.push(2562);
			return;
		}
		if (msg == 2562) {
			boolean handled = false;
			switch (this.pressedKey) {
			case 1:
			case 17:
				handled = true;
				break;
			case 5:
			case 16:
				if (this.rightSide) {
					handled = true;
				}
				break;
			default:
				break;
			}
			if (handled) {
				this.postState(1249316);
				this.messageQueue.push(2563);
				return;
			}
			this.timer.setFlag(6);
			this.messageQueue.push(2562);
			this.stageLogic.tickPreview();
			int vertical = keyToVerticalDelta(this.pressedKey);
			if (vertical != 0) {
				this.rightSide = !this.rightSide;
				this.postState(200741);
				return;
			}
			int move;
			// vertical is 0 here, so only the horizontal repeat key moves the page. From page 0,
			// left gives (0 - 1 + 29) % 29 = 28.
			if (!this.rightSide && (move = vertical + keyToHorizontalDelta(this.repeatKey)) != 0) {
				this.albumIndex = (this.albumIndex + move + 29) % 29;
				if (this.albumIndex >= 12 && this.albumIndex <= 15) {
					// previewSprites must hold four entries.
					this.previewSprite = TrackData.previewSprites[this.albumIndex - 12];
					this.stageLogic.playPreview(this.albumIndex - 12);
				} else {
					this.previewSprite = 0;
					this.stageLogic.stopPreview();
				}
				this.postState(200741);
			}
			return;
		}
		if (msg == 2563) {
			this.stageLogic.stopPreview();
			this.clearStatus();
			this.timer.clearAll();
		}
	}

	/**
	 * Page titles are texts[127 + page] and bodies are seven lines from texts[157 + 7 * page]. The
	 * counter is padded to two digits, so page 5 shows " 5/29".
	 */
	private void paintHelp() {
		this.paintBackground(5);
		boolean focused = false;
		if (!this.rightSide) {
			this.drawCursorAt(56);
			focused = true;
		}
		this.painter.setColor(0xFFFFFF);
		this.painter.drawText(this.texts[127 + this.albumIndex], 50, 56, 8);
		StringBuffer buffer = new StringBuffer();
		if (this.albumIndex + 1 < 10) {
			buffer.append(' ');
		}
		buffer.append(this.albumIndex + 1);
		buffer.append('/');
		buffer.append(29);
		this.painter.setColor(0xFFFFFF);
		this.painter.drawText(buffer.toString(), 184, 56, 8);
		this.drawSelector(176, 48, 46, focused);
		boolean backFocused = false;
		if (this.rightSide) {
			backFocused = true;
			this.drawCursorAt(224);
		}
		this.iconRenderer.setFrame(42, 20, backFocused);
		this.iconRenderer.draw(48, 216, 0);
		this.painter.setColor(0xFFFFFF);
		// The body starts so that 38 average-width characters are centred on 240.
		int startX = (240 - this.painter.getAverageCharWidth() * 38) / 2;
		int y = 80;
		int firstLine = 157 + 7 * this.albumIndex;
		for (int line = 0; line < 7; ++line) {
			this.painter.drawText(this.texts[firstLine + line], startX, y, 0);
			y += 16;
		}
		if (this.previewSprite > 0) {
			this.stageLogic.showPreview(this.previewSprite);
		}
	}

	/**
	 * Records group 2304. Opened from mode select (group 1536) it starts on mode 0 and lets left
	 * and right change mode. Opened from the pause menu (3072) it stays on the current play mode.
	 */
	private void handleRecords(int msg) {
		if (msg == 2305) {
			this.setStatus(2, -1);
			this.rightSide = false;
			this.subIndex = 0;
			this.timer.setFlag(7);
			this.messageQueue.push(2306);
			this.optionIndex = this.lastMessageGroup == 1536 ? 0 : this.playMode;
			return;
		}
		if (msg == 2306) {
			boolean handled = false;
			switch (this.pressedKey) {
			case 1:
			case 17: {
				handled = true;
				break;
			}
			case 5:
			case 16: {
				if (this.rightSide)
					handled = true;
				break;
			}
			}
			if (handled) {
				this.postState(1249316);
				this.messageQueue.push(2307);
				return;
			}
			this.timer.setFlag(7);
			this.messageQueue.push(2306);
			// Six rows: 0-4 are ranks, and moving onto row 5 gives the back button focus.
			int idx = (this.subIndex + keyToVerticalDelta(this.pressedKey) + 6) % 6;
			if (idx != this.subIndex) {
				this.subIndex = idx;
				this.rightSide = idx >= 5;
				this.postState(200741);
				return;
			}
			if (this.lastMessageGroup == 3072) {
				return;
			}
			int opt;
			if (!this.rightSide && (opt = this.optionIndex + keyToHorizontalDelta(this.repeatKey)) != this.optionIndex) {
				// Changing mode wraps over three modes and returns the cursor to rank 1.
				this.subIndex = 0;
				this.optionIndex = (opt + 3) % 3;
				this.postState(200741);
			}
			return;
		}
		if (msg == 2307) {
			this.clearStatus();
			this.timer.clearAll();
		}
	}

	/**
	 * Draws the mode header, rank numbers 1-5 and the table rows in 19-pixel steps from 68, with
	 * the back button below; the mode selector arrows appear only when opened from mode select.
	 */
	private void paintRecords() {
		this.paintBackground(4);
		boolean focused = !this.rightSide;
		this.drawPieceCell(78, 44, this.optionIndex, focused);
		this.iconRenderer.setFrame(42, Tables.modeLabels[this.optionIndex], focused);
		this.iconRenderer.draw(99, 53, 8);
		if (this.lastMessageGroup == 1536) {
			this.drawSelector(60, 45, 127, focused);
		}
		this.textRenderer.setMode(0, true);
		int top = 68 + (19 - this.textRenderer.digitHeight) / 2;
		if (!this.rightSide) {
			this.drawCursorAt(77 + 19 * this.subIndex);
		}
		for (int line = 0; line < 5; ++line) {
			this.textRenderer.drawNumber(line + 1, 33, top + 19 * line, 1, false);
		}
		this.drawRecordRows();
		boolean backFocused = false;
		if (this.rightSide) {
			this.drawCursorAt(224);
			backFocused = true;
		}
		this.iconRenderer.setFrame(42, 20, backFocused);
		this.iconRenderer.draw(48, 216, 0);
	}

	/**
	 * Each rank row shows field 0 and field 2 plus one, masked to its low byte in mode 0. For the
	 * selected rank, mode 0 adds fields 1, 4, 5 and the time in field 3, and other modes add
	 * fields 1, 4, 5 and 6.
	 */
	private void drawRecordRows() {
		this.iconRenderer.setFrame(45, 3, true);
		int rowTop = 68 + (19 - this.iconRenderer.srcHeight) / 2;
		for (int line = 0; line < 5; ++line) {
			this.iconRenderer.draw(50, rowTop + 19 * line, 0);
		}
		this.textRenderer.setMode(3, true);
		int scoreX = 160 - this.textRenderer.digitSpacing * 8;
		for (int track = 0; track < 5; ++track) {
			int value = this.scoreBoard.getValue(this.optionIndex, track, 0);
			this.textRenderer.drawNumber(value, scoreX, rowTop + 19 * track, 8, true);
		}
		this.iconRenderer.setFrame(45, 5, true);
		int iconTop = 68 + (19 - this.iconRenderer.srcHeight) / 2;
		for (int track = 0; track < 5; ++track) {
			this.iconRenderer.draw(184, iconTop + 19 * track, 0);
		}
		this.textRenderer.setMode(3, true);
		int valueX = 184 + this.iconRenderer.srcWidth;
		int valueTop = 68 + (19 - this.textRenderer.digitHeight) / 2 + 1;
		for (int track = 0; track < 5; ++track) {
			int value = this.scoreBoard.getValue(this.optionIndex, track, 2) + 1;
			if (this.optionIndex == 0) {
				value &= 0xff;
			}
			this.textRenderer.drawNumber(value, valueX, valueTop + 19 * track, 2, true);
		}
		this.textRenderer.setMode(3, true);
		if (5 <= this.subIndex) {
			return;
		}
		if (this.optionIndex == 0) {
			this.iconRenderer.setFrame(45, 4, true);
			this.iconRenderer.draw(85, 173, 1);
			this.textRenderer.drawNumber(this.scoreBoard.getValue(this.optionIndex, this.subIndex, 1), 104, 173, 8, true);
			this.iconRenderer.setFrame(45, 1, true);
			int y = 173 + (this.textRenderer.digitHeight - 1);
			this.iconRenderer.draw(85, y, 1);
			this.textRenderer.drawNumber(this.scoreBoard.getValue(this.optionIndex, this.subIndex, 4), 104, y, 8, true);
			this.iconRenderer.setFrame(45, 2, true);
			y += this.textRenderer.digitHeight - 1;
			this.iconRenderer.draw(85, y, 1);
			this.textRenderer.drawNumber(this.scoreBoard.getValue(this.optionIndex, this.subIndex, 5), 104, y, 8, true);
			y += this.textRenderer.digitHeight - 1;
			this.iconRenderer.setFrame(45, 0, true);
			this.iconRenderer.draw(85, y, 1);
			this.textRenderer.drawTime(this.scoreBoard.getValue(this.optionIndex, this.subIndex, 3), 104, y);
			int packed = this.scoreBoard.getValue(this.optionIndex, this.subIndex, 2);
			if ((packed >>> 255 & 0xff) != 0) {
				this.painter.drawImage(this.patternImages[5], 215, 170, 2);
				return;
			}
		} else {
			this.iconRenderer.setFrame(45, 4, true);
			this.iconRenderer.draw(85, 173, 1);
			this.textRenderer.drawNumber(this.scoreBoard.getValue(this.optionIndex, this.subIndex, 1), 104, 173, 8, true);
			this.iconRenderer.setFrame(45, 1, true);
			int y = 173 + (this.textRenderer.digitHeight - 1);
			this.iconRenderer.draw(85, y, 1);
			this.textRenderer.drawNumber(this.scoreBoard.getValue(this.optionIndex, this.subIndex, 4), 104, y, 8, true);
			this.iconRenderer.setFrame(45, 2, true);
			y += this.textRenderer.digitHeight - 1;
			this.iconRenderer.draw(85, y, 1);
			this.textRenderer.drawNumber(this.scoreBoard.getValue(this.optionIndex, this.subIndex, 5), 104, y, 8, true);
			this.iconRenderer.setFrame(45, 7, true);
			y += this.textRenderer.digitHeight - 1;
			this.iconRenderer.draw(85, y, 1);
			this.textRenderer.drawNumber(this.scoreBoard.getValue(this.optionIndex, this.subIndex, 6), 104, y, 8, true);
			// Mode 2 shows field 7's low byte plus one in a labelled badge.
			if (this.optionIndex == 2) {
				this.iconRenderer.setFrame(44, 6, false);
				this.iconRenderer.draw(215, 180, 2);
				this.textRenderer.setMode(2, false);
				int x = 215 - this.textRenderer.digitSpacing * 2 / 2;
				int labelY = 180 + (this.iconRenderer.srcHeight + 2);
				int mix = this.scoreBoard.getValue(this.optionIndex, this.subIndex, 7) & 0xff;
				this.textRenderer.drawCentered(mix + 1, x, labelY, 2);
				return;
			}
			int lastIndex = this.albumList.itemCount - 1;
			int rank = this.scoreBoard.getValue(this.optionIndex, this.subIndex, 8);
			int packed = this.scoreBoard.getValue(this.optionIndex, this.subIndex, 7);
			int reached = packed >>> 255 & 0xff;
			int best = packed & 0xff;
			if (reached != 0) {
				int frame = 4 - rank;
				if (best == lastIndex && 2 <= rank) {
					this.painter.drawImageClipped(this.patternImages[24], 215, 172, 36 * frame, 0, 36, 36, 2);
				}
			}
		}
	}

	/**
	 * Results group 3328. 3329 records the score, saves and arms the sparkles; 3330 waits for a
	 * key; 3331 leaves to the replay list for mode 3, or to the title otherwise.
	 */
	private void handleStageResult(int msg) throws WrappedException {
		if (msg == 3329) {
			this.setStatus(1, -1);
			this.stageRecord = this.stageLogic.getStatsBuffer(this.playMode);
			this.newRank = this.scoreBoard.insertScore(this.playMode, this.stageRecord);
			if (this.playMode == 1) {
				// In mode 1 the low byte of field 7 is the stage reached. Reaching the last album
				// entry sets the song's bit in clearRecord, which offers one more song next time.
				int reached = this.stageRecord[7] & 0xff;
				if (this.albumList.itemCount - 1 <= reached) {
					this.clearRecord = BitField.withBit(this.clearRecord, this.songIndices[this.playMode]);
				}
				this.saveRecord(3);
			}
			this.saveRecord(1);
			// insertScore returns a 0-based rank, or a negative value when nothing was entered.
			// paintResult shows rank + 1.
			if (this.newRank >= 0) {
				this.postState(4115);
			}
			for (int i = 0; i < 5; i++) {
				// sparkleLayout holds x offset, y offset and delay triplets for five sparkles
				// around the rank badge.
				int x = 66 + Tables.sparkleLayout[i * 3 + 0];
				int y = 214 + Tables.sparkleLayout[i * 3 + 1];
				int delay = Tables.sparkleLayout[i * 3 + 2];
				this.effects[i].init(this.patternImages[16], x, y, 35, delay, 2);
			}
			this.timer.setFlag(10);
			this.messageQueue.push(3330);
			return;
		}
		if (msg == 3330) {
			switch (this.pressedKey) {
			case 1:
			case 5:
			case 16:
			case 17:
				this.postState(1249318);
				this.messageQueue.push(3331);
				return;
			default:
				this.timer.setFlag(10);
				this.messageQueue.push(3330);
				return;
			}
		}
		if (msg == 3331) {
			int next = this.playMode == 3 ? 1541 : 1025;
			this.leaveTo(next, true);
			if (next == 1025) {
				this.clearSelection();
			}
		}
	}

	/**
	 * Six rows 24 pixels apart from 74, with field ids from the mode's key table. Field 3 is drawn
	 * as a time, field 2 as a two-digit 1-based number (low byte only in mode 0), and field 7 is
	 * not drawn.
	 */
	private void paintResult() {
		this.paintBackground(2);
		this.drawPieceCell(68, 48, this.playMode, true);
		this.iconRenderer.setFrame(42, Tables.modeLabels[this.playMode], true);
		int labelY = 48 + (18 - this.iconRenderer.srcHeight) / 2;
		this.iconRenderer.draw(89, labelY, 0);
		this.textRenderer.setMode(1, true);
		int[] labels;
		int[] fieldIds;
		if (this.playMode == 0) {
			labels = Tables.resultLabelsNormal;
			fieldIds = TrackData.resultKeysNormal;
		} else {
			labels = Tables.resultLabelsRhythm;
			fieldIds = TrackData.resultKeysRhythm;
		}
		int rowY = 74;
		for (int i = 0; i < 6; i++) {
			this.iconRenderer.setFrame(42, labels[i], true);
			this.iconRenderer.draw(32, rowY, 0);
			int value = this.stageRecord[fieldIds[i]];
			int digits = 8;
			if (fieldIds[i] == 3) {
				this.textRenderer.drawTime(value, 208 - 8 * this.textRenderer.digitSpacing, rowY);
			} else {
				if (fieldIds[i] == 2) {
					if (this.playMode == 0) {
						value &= 0xff;
					}
					value++;
					digits = 2;
				}
				if (fieldIds[i] == 7) {
					i++;
					continue;
				}
				this.textRenderer.drawNumber(value, 208 - digits * this.textRenderer.digitSpacing, rowY, digits, true);
			}
			rowY += 24;
		}
		// The rank badge and sparkles appear only when a rank was entered, and never in mode 3.
		if (this.newRank >= 0 && this.playMode != 3) {
			this.iconRenderer.setFrame(44, 3, true);
			this.iconRenderer.draw(66, 214, 0);
			int rankY = 214 + this.iconRenderer.srcHeight / 2;
			this.iconRenderer.setFrame(44, 2, true);
			this.iconRenderer.draw(80, rankY, 8);
			this.textRenderer.setMode(2, true);
			int rankX = 80 + this.iconRenderer.srcWidth;
			int numberY = rankY - this.textRenderer.digitHeight / 2;
			this.textRenderer.drawNumber(this.newRank + 1, rankX, numberY, 1, false);
			for (int i = 0; i < 5; i++) {
				this.effects[i].draw(this.painter);
			}
		}
	}

	/**
	 * Masking the sign bit keeps the result in 0 to bound - 1; bound must be positive.
	 */
	public final int randomInt(int bound) {
		return (this.random.nextInt() & 0x7fffffff) % bound;
	}

	public final boolean isChallengeMode() {
		return this.playMode == 1 || this.playMode == 2 || this.playMode == 3;
	}

	/**
	 * Clears all flags and rule flags, then sets rule flags 2 and 4 to 1 as defaults.
	 */
	private void resetCounters() {
		for (int i = 0; i < 8; i++) {
			this.ruleFlags[i] = 0;
		}
		for (int i = 0; i < 4; i++) {
			this.flags[i] = 0;
		}
		this.ruleFlags[2] = 1;
		this.ruleFlags[4] = 1;
	}

	/**
	 * Restarts the stage BGM and rhythm bar, sets flags[1] to 5, clears rule flags 5 and 6 and
	 * leaves rule flags 2 and 4 at 1.
	 */
	private void clearOptions() {
		this.applyStartBgm();
		this.rhythmBar.start();
		this.flags[1] = 5;
		this.ruleFlags[2] = 0;
		this.ruleFlags[5] = 0;
		this.ruleFlags[6] = 0;
		this.ruleFlags[2] = 1;
		this.ruleFlags[4] = 1;
	}

	public final void setRuleFlag(int index, int value) {
		this.ruleFlags[index] = value;
	}

	public final void updateRuleFlag() {
		this.ruleFlags[5] = this.stageLogic.blinkRate;
	}

	public final void setFlag(int index, int value) {
		this.flags[index] = value;
	}

	public final int getFlag(int index) {
		return this.flags[index];
	}

	private void fillRows(int stage, int song) {
		int count = this.conditionCount - 1;
		StageScores table = this.stageTables[song];
		int highlight = table.getScore(stage, 4);
		int level = this.levelIndices[this.playMode];
		for (int i = 0; i < count; i++) {
			this.statusLines[i] = "";
			switch (i) {
			case 0: {
				int value = table.getScore(stage, i);
				if (value <= 0) {
					continue;
				}
				String mark = highlight == 9 ? this.texts[120] : this.texts[118];
				this.statusLines[i] = Integer.toString(value).concat(" ").concat(this.texts[110]).concat(mark)
						.concat(this.texts[111]);
				break;
			}
			case 1: {
				int value = table.getScore(stage, i);
				if (value <= 0) {
					continue;
				}
				String mark = highlight == 8 ? this.texts[120] : this.texts[118];
				this.statusLines[i] = Integer.toString(value).concat(" ").concat(this.texts[112]).concat(mark)
						.concat(this.texts[113]);
				break;
			}
			case 2: {
				int value = table.getScore(stage, i);
				if (value <= 0) {
					continue;
				}
				String mark = highlight == 7 ? this.texts[120] : this.texts[118];
				this.statusLines[i] = this.texts[108].concat(" ").concat(Integer.toString(value)).concat(" ")
						.concat(this.texts[109]).concat(mark);
				break;
			}
			case 3: {
				int value = table.getScore(stage, i);
				if (value <= 0) {
					continue;
				}
				int scaled = value * (level + 1);
				String mark = highlight == 6 ? this.texts[120] : this.texts[118];
				this.statusLines[i] = Integer.toString(scaled).concat(" ").concat(this.texts[114]).concat(mark)
						.concat(this.texts[115]);
				break;
			}
			default:
				continue;
			}
		}
	}

	/**
	 * Type 0 returns the rule flags and type 1 the flags, as live arrays that callers can change;
	 * other types return null.
	 */
	public final int[] getFlagArray(int type) {
		int[] result = null;
		switch (type) {
		case 0:
			result = this.ruleFlags;
			break;
		case 1:
			result = this.flags;
			break;
		}
		return result;
	}

	public final boolean isRhythmActive() {
		return this.rhythmBar.running;
	}

	public final void resetRhythmCounter() {
		this.rhythmBar.startTick = 0;
	}

	public final void logRhythmState() {
	}

	/**
	 * Draws FPS and used heap bytes straight onto the device Graphics after the buffer is
	 * finished, in an 80-pixel black box at the top left.
	 */
	private void drawDebugInfo(Graphics g, Painter target) {
		if (this.showDebug) {
			long fps = this.app.fps;
			System.gc();
			String line1 = new StringBuffer().append("FPS:").append(fps).toString();
			String line2 = new StringBuffer().append("MEM:").append(this.runtime.totalMemory() - this.runtime.freeMemory()).toString();
			Font debugFont = this.font;
			int textHeight = debugFont.getHeight();
			int lineHeight = textHeight + textHeight / 2;
			Painter.setColor(g, 0);
			target.fillRect(g, 0, 0, 80, textHeight * 3);
			Painter.setColor(g, 0xFFFFFF);
			target.setFont(g, debugFont);
			target.drawText(g, line1, 8, lineHeight / 2, Graphics.TOP | Graphics.LEFT);
			target.drawText(g, line2, 8, lineHeight + lineHeight / 2, Graphics.VCENTER);
		}
	}

	/**
	 * Types 0, 1 and 3 drop the pattern, icon or digit table; other types only run garbage
	 * collection.
	 */
	private void releaseImages(int type) {
		try {
			switch (type) {
			case 0: {
				this.patternImages = null;
				break;
			}
			case 1: {
				this.iconImages = null;
				break;
			}
			case 3: {
				this.digitImages = null;
				break;
			}
			}
		} catch (Exception exception) {
		}
		System.gc();
	}

	private static PhraseLoader loadBinary(String name) throws Throwable {
		return new PhraseLoader(name);
	}
}
