/*
 * Runs the game's screen and main loop. The constructor reads a packed header from /res.png
 * through a DataInputStream, building offset tables, text tables, sprite rectangles and animation
 * and variant tables, and then starts a thread that runs run(). run shows the splash for up to 100
 * half-second steps, loads the menu sprite sets, creates the GameState and SaveMenu, and then
 * loops every 40 ms: it turns the polled key into changes for the current mode and then, unless
 * paused, acts on pendingAction and repaints. paint draws the screen that gameMode selects, then a
 * loading overlay or the current MessageBox. Images and frame groups are shared between sprite
 * sets through reference counts; adjustRefCounts frees them or loads them from /N.png and
 * /resFrame.bin, and key callbacks leave state in heldKey and its timers for pollKey to consume on
 * the game thread.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.Splash;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * The constructor reads this resource as a data stream, not as an image. It holds the section
	 * offsets, text tables, sprite rectangles, animation table and optional variant table.
	 */
	private String resImagePath = "/res.png";
	/**
	 * Holds the sprite-set records. loadSprites reaches record n by skipping sectionOffsets[4][n]
	 * bytes from the start of the stream.
	 */
	private String uiDataPath = "/resUI.bin";
	/**
	 * Holds the data-set records. loadDataSet reaches record n by skipping sectionOffsets[1][n]
	 * bytes.
	 */
	private String dataSetsPath = "/resDataSets.bin";
	/**
	 * Holds the frame groups as length-prefixed int arrays, stored in id order at the byte offsets
	 * in sectionOffsets[6]. adjustRefCounts reads only the groups it needs and skips over the
	 * rest.
	 */
	private String frameDataPath = "/resFrame.bin";

	/**
	 * Indexed by image id. A slot holds an Image only while its count in imageRefCounts is
	 * positive and a pass of adjustRefCounts with mode bit 2 has loaded it from "/<id>.png".
	 */
	private Image[] tileImages;

	private boolean running = true;
	private boolean progressEnabled = true;
	/**
	 * Per-image reference counts that run parallel to tileImages. Sprite sets, map tiles and
	 * variant choices add and remove counts, and any slot at zero or below is cleared on the next
	 * release pass.
	 */
	private byte[] imageRefCounts;
	/**
	 * Per-frame-group reference counts that run parallel to frameData. They follow the same rules
	 * as imageRefCounts.
	 */
	private static byte[] frameRefCounts;

	/**
	 * Offset rows read from the header. In the shown code, row 1 indexes data sets, row 3 gives
	 * the image count through its length, row 4 indexes sprite sets, row 5 gives the map count
	 * through its length (or is null), and row 6 indexes frame groups.
	 */
	private int[][] sectionOffsets;

	private int[] itemValues;

	/**
	 * Four sprite-set vectors. clearLists releases them together with the other game sets.
	 */
	private Vector[] messageQueues = new Vector[4];
	/**
	 * Each row starts with a base image id followed by replacement image ids. drawSpriteImage
	 * swaps the base image for the column that variantIndex picks for that row.
	 */
	private short[][] variantTable;
	/**
	 * The chosen column for each variantTable row. Zero leaves sprites on their base image,
	 * because drawSpriteImage swaps only when the value is positive.
	 */
	public short[] variantIndex;

	/**
	 * Two ints per sprite. First int: bits 22-31 hold the image id, bits 11-21 the source x plus
	 * 1024, and bits 0-10 the source y plus 1024. Second int: bits 24-31 hold the transform, bits
	 * 12-23 the width and bits 0-11 the height.
	 */
	private int[] spriteData;
	/**
	 * One int array per frame group, with one int per part. Bits 20-31 hold the sprite index, bits
	 * 10-19 dx plus 512, and bits 0-9 dy plus 512. A part whose top byte is 255 is never drawn.
	 */
	private int[][] frameData;

	protected short[][][] animationTable;
	protected int[] entryIds;
	protected String[] texts;
	protected int[] textLengths;
	/**
	 * Static, so every drawing helper can read it. The constructor overwrites the header's values
	 * with a fixed 240 by 320.
	 */
	static short screenWidth = 128;
	static short screenHeight = 128;
	/**
	 * Flat pairs of bytes (incoming code, replacement code). keyPressed applies the first pair
	 * that matches.
	 */
	public byte[] keyMap = null;

	private Thread gameThread;
	/**
	 * The key currently held, as an already remapped code. pollKey returns it once per tick until
	 * a handler calls resetKeys or the key is released.
	 */
	private int heldKey = 0;
	private byte keyHoldTimer = 0;
	private byte repeatTimer = 0;
	private int keyReleasedFlag = 0;
	/**
	 * Counts down the splash in run, then counts up once per main-loop tick. The drawing code
	 * divides it to step animations and the bouncing arrows.
	 */
	public int frameCounter = 0;

	/**
	 * Shared cursor: the volume level on mode 107, the title menu row on 100, and the scroll line
	 * on modes 3, 4 and 20. handleMenuAction and the action phase set it when they change mode.
	 */
	public int selectedIndex, scrollOffset;
	private int menuTopIndex, menuRowsTop;
	/**
	 * Loading progress in percent. paint draws the loading overlay only while this is above zero
	 * and running is true; -1 means no overlay.
	 */
	private byte loadPercent;
	private byte visibleItems;

	protected static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected byte lineHeight = (byte) (font.getHeight() + 2);

	/**
	 * Chooses the input branch in run and the drawing branch in paint. It is static and is written
	 * both from the game thread and from key and visibility callbacks.
	 */
	public static byte gameMode;
	/**
	 * The mode to return to after the pause screen (mode 102). hideNotify sets it and keyPressed
	 * restores it.
	 */
	private byte savedMode;
	public byte nextMode, previousMode;

	/**
	 * Layout of every sprite-set vector that loadSprites fills: element 0 is the image ids to
	 * count, element 1 is the frame-group id for each animation index that drawSprite uses, and
	 * element 2 is the frame-group ids to count.
	 */
	public Vector menuSprites = new Vector();
	private Vector mapLists = new Vector();
	public GameState state;

	private String[] pageLines, pageLinesAlt;
	private boolean exitRequested = false;
	public boolean paused = false;

	/**
	 * These fields change meaning with the mode. On mode 2 they edit volume, the two regen rates,
	 * music and the selected row. On mode 20, optionSfx is the difficulty, option1Value is the
	 * outcome (1 for a new game, 2 for back) and menuChoice is the save slot.
	 */
	private int optionSfx, option1Value, option2Value, musicOption, menuChoice;
	public boolean storeOpen = true;
	protected boolean musicEnabled = true;
	protected byte volumeLevel = 0;
	private boolean menuActive = false;
	private int lastMusic = 0;

	protected SaveMenu saveMenu;
	private byte fadeStep = 0;
	private String[] menuRows = null;

	protected Vector frameSprites = new Vector();
	protected Vector hudSprites = new Vector();
	protected Vector playerSprites = new Vector();
	protected Vector dropSprites = new Vector();
	private Vector iconSprites = new Vector();
	private Vector progressSprites = new Vector();
	private Vector bannerSprites = new Vector();
	private Vector introSprites = new Vector();
	private Vector easySprites = new Vector();
	private Vector normalSprites = new Vector();
	private Vector hardSprites = new Vector();
	private Vector difficultySprites = new Vector();
	/**
	 * Layout of every data-set vector that loadDataSet fills: element 0 is the header strings,
	 * element 1 is the field tags, and then each record adds a String[] and an int[] pair.
	 * decodeField reads records in this layout.
	 */
	protected Vector dataSet0 = new Vector();
	protected Vector dataSet1 = new Vector();
	protected Vector dataSet2 = new Vector();
	protected Vector dataSet5 = new Vector();
	protected Vector dataSet6 = new Vector();
	protected Vector dataSet3 = new Vector();
	protected Vector dataSet4 = new Vector();
	protected Vector dataSet7 = new Vector();
	protected Vector dataSet8 = new Vector();
	public int animFrame = 0;
	/**
	 * paint increments introTicks on each intro frame. introCount is the number of intro animation
	 * groups, which run sets before entering mode 108.
	 */
	private int introTicks = 0, introCount = 0;
	/**
	 * Slot 0 holds the music player that playMusic manages. createPlayer puts sound effects with
	 * ids above 20 in slot id minus 20.
	 */
	private Player[] players = new Player[6];
	/**
	 * The track and loop count that playMusic last started. keyPressed replays them when the game
	 * resumes from the pause screen.
	 */
	byte currentTrack = -1, currentLoop = -1;
	protected byte soundState = 0;
	protected byte[] unlockFlags = new byte[2];
	protected byte[] purchaseFlags = new byte[8];
	protected byte[] itemFlags = new byte[12];
	private byte tipIndex = 0;
	private boolean firstRun = true;
	boolean assetsReady = false;
	private int splashTicks = 0;
	/**
	 * Set by the input phase of run and consumed by the action phase of the same tick, which then
	 * clears it. This lets a key change the mode only after the input switch has finished.
	 */
	boolean pendingAction = false;
	private boolean introDone = false;
	/**
	 * The tutorial scripts in mode 101 act when their step counter equals a multiple of this
	 * value. Counters advance once per tick, so at 40 ms a tick the scripted keys come about 400
	 * ms apart.
	 */
	private short menuStep = 10;
	private Image coverImage;
	public String[] menuNames, chineseNotice, sendingNotice;
	private String[] difficultyTexts;
	/**
	 * The wrapped description of the difficulty chosen on mode 20. paint rebuilds it and the input
	 * phase uses its length to set the scroll range.
	 */
	private String[] statusLines = new String[]{""};
	/**
	 * Mode 20 sub-state: 0 is the difficulty choice and 1 is the save-slot choice.
	 */
	private int archiveMode = 0;
	protected final String[] titleNames = new String[]{
			"Medio", "Irene", "Rex"
	};
	/**
	 * Indexed by state.bannerIndex when paint draws the achievement banner. achievementDescs
	 * follows the same order.
	 */
	protected final String[] achievementNames = new String[]{
			"Test Skills ", "Monster Hunter", "Monster Smasher", "Masters Killed", "Gods Battle ",
			"Businessman", "The Collector", "Fast Collector", "Expert Collector", "Extreme Collector",
			"Beginner ", "Warrior", "Advanced", "Brave ", "Deity", "GOD", "Seal Mirror ", "HP Pots Master", "Healthy Juice  ", "Life Steal", "Artifact Herald",
			"Jumping Man", "Water Stopper", "Relentless Reaper", "Deforestation", "Green Star", "Adult Virgin Ice", "Angel in Disguise", "Unfortunate ", "Mill. Herald", "Unpacking ! ", "Unlucky !",
			"Mercenary Slugger", "Desert Death", "Fusion Complete", "Destroy the moment", "Death is Yours ",  "Hero's Greatness", "Crisis Lifted",  "Bizarre Adv.",
			"Ancient Str.", "Blaze Circle", "Tranquility ", "Push Forward", "Hello Prince!", "Brother Guess", "Hide Terminator", "The Torch"
	};
	protected final String[] achievementDescs = new String[]{
			"Killed 50 Monsters", "Killed 200 Monsters", "Killed 1000 Monsters", "Killed 3000 Monsters", "Killed 10000 Monsters",
			"Collected 1000 gold coins", "Collected 10000 gold coins", "Collected 50000 gold coins", "Collected 300000 gold coins", "Collected 1 million coins",
			"Level 10 reached", "Level 30 reached", "Level 50 reached", "Level 70 reached", "Level 85 reached", "Level 99 reached",
			"In the realm of sealing", "222 Bottle of Red Potion", "222 Bottle of Blue Potion", "HP has 99999  ",
			"Get atleast One Weapon", "Beat Floating Chest", "Beat Water's Spirit", "Beat relentless Scott", "Beat Wood's Soul", "Defeat Fairy Queen", "Defeated Ice Spree", "Ice Knight defeated Mary Quiya", "Defeat the Evil Sword", "Beat Boss Radek", "Beat Dynamic Chest", "Defeat the Eye Gazer ", "Beat Eagle Eye ",
			"Beat the Final Form of Death Magician", "Beat the Final Form of Queen Clown", "Defeated the Strongest Boss Leifei", "Defeat Lucifer ", "Beat the Angel Lucifer",
			"First chapter complete", "Second chapter complete", "Third chapter complete", "Fourth chapter complete", "Complete all stage", "Complete the necessary tasks. ", "Beat the first stage leader",
			"Beat the second stage leader", "Defeat all Monster Boss ", "Hide large reward obtained"
	};
	/**
	 * The y coordinate where the difficulty text starts on mode 20. It is used both to draw the
	 * text and to work out how many lines fit below it.
	 */
	private int bodyTop = 205;
	// music track per level
	byte[] levelMusic = new byte[]{
			1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3,
			3, 3, 3, 3, 3, 3, 3, 5, 5, 5, 5, 5, 6, 6, 6, 6, 7, 6, -1, -1, 8, -1, -1, -1, 10, 8, 4, 9, 9, 9, 9, 6, 6,
			8, 6, 6, 6, 9, 7, 7, 9, 7, 8
	};

	private static boolean musicMuted = false;
	private int exitStage = 0;
	private Image bgImage = null, lastImage = null;
	public boolean wasBackgrounded = false;

	public int backColor = 0xFFFF00FF;
	private Image offscreenImage;
	private Graphics offscreenGraphics;

	/**
	 * When set, paint renders mode 101 offscreen and draws a gray copy of it. Leaving the game for
	 * the title clears it.
	 */
	boolean grayscaleMode = false;
	/**
	 * The opacity in percent of the white flash on the intro screen. paint computes it from the
	 * current intro frame.
	 */
	private int flashPercent;

	public GameCanvas() {
		String[] itemActions = {"Equip ", "Points", "Use ", "Shortcut", "Refine", "Embed ", "Magic ", "Fuse  ", "Storage",
				"Remove", "Explanation", "Discard"};
		try {
			setFullScreenMode(true);
			InputStream s = getClass().getResourceAsStream(resImagePath);
			DataInputStream d = new DataInputStream(s);
			// The top byte is the number of offset sections and bit 23 marks an extra block after
			// the animation table. For example, 0x07800000 gives seven sections and the extra
			// block.
			int version = d.readInt();
			boolean versioned = ((version >> 23) & 0x01) != 0;
			sectionOffsets = new int[version >> 24][];

			for (int i = 0; i < sectionOffsets.length; i++) {
				// Each row is a length-prefixed int array. A row stored with length zero comes
				// back as null, which loadMap and preloadResMaps check for row 5.
				sectionOffsets[i] = (int[]) readArray(d, 0, 1);
			}

			// Row 3 is used only for its length, which sets the number of image slots. All image
			// counts start at zero, so nothing is loaded yet.
			tileImages = new Image[sectionOffsets[3].length];
			imageRefCounts = new byte[tileImages.length];

			for (int i = 0; i < imageRefCounts.length; i++) {
				imageRefCounts[i] = 0;
			}

			// The string and the short array read below are discarded. They are read only so the
			// stream reaches the next field.
			d.readUTF();
			texts = (String[]) readArray(d, 0, 0);
			textLengths = (int[]) readArray(d, 0, 1);
			itemValues = (int[]) readArray(d, 0, 1);
			readArray(d, 0, 2);

			for (int i = 0; i < messageQueues.length; i++) {
				messageQueues[i] = new Vector();
			}

			// The stored count is in sprites, and each sprite takes two ints. Passing the doubled
			// length makes readArray read exactly that many ints with no length prefix.
			spriteData = new int[d.readShort() << 1];
			spriteData = (int[]) readArray(d, spriteData.length, 1);

			// Frame data starts empty for every group. Groups are loaded only when their count
			// becomes positive and a release pass runs.
			int frameRefCount = sectionOffsets[6].length;
			frameData = new int[frameRefCount][];
			frameRefCounts = new byte[frameRefCount];

			int animCount;
			// A stored count of zero or less has 256 added, so 0 gives 256 animations and -56
			// gives 200.
			if ((animCount = d.readShort()) <= 0) {
				animCount += 256;
			}

			entryIds = new int[animCount];
			animationTable = new short[animCount][][];

			for (int i = 0; i < animCount; i++) {
				entryIds[i] = d.readInt();

				// The number of short arrays in each animation is stored as one signed byte.
				byte j = d.readByte();
				animationTable[i] = new short[j][];

				for (int k = 0; k < j; k++) {
					animationTable[i][k] = (short[]) readArray(d, 0, 2);
				}
			}
			if (versioned) {
				d.readByte();
				// These dimensions are replaced with 240 by 320 after the stream is closed.
				screenWidth = d.readShort();
				screenHeight = d.readShort();
				byte keyMapLength;
				if ((keyMapLength = d.readByte()) > 0) {
					// The stored length counts remap pairs, so twice that many bytes are read.
					keyMap = (byte[]) readArray(d, keyMapLength << 1, 3);
				}
			}
			short i;
			// Present only when the count is positive. If it is absent, variantTable stays null
			// and setVariant does nothing.
			if ((i = d.readShort()) > 0) {
				variantTable = new short[i][];
				variantIndex = new short[i];

				for (int c = 0; c < i; c++) {
					short j = d.readShort();
					variantTable[c] = new short[j];

					for (int count = 0; count < j; count++) {
						variantTable[c][count] = d.readShort();
					}
				}
			}

			d.close();
			screenWidth = 240;
			screenHeight = 320;
			// Passing true runs the load pass at once, so the images and frame groups that set 0
			// counts are ready before the splash.
			loadSprites(0, mapLists, true);
			try {
				coverImage = Image.createImage("/cover.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The data set read here goes into a temporary vector and is discarded.
			loadDataSet(0, new Vector());
			// Any exception above, for example a missing resource, is swallowed by the outer catch
			// before this point, and then the game thread never starts.
			gameThread = new Thread(this);
			gameThread.start();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Call this before the map arrays are replaced. The counts are decremented from mapTiles and
	 * mapTileSprites, so nulling them first would leave their references counted.
	 */
	final void clearState(GameState state) {
		state.spriteVectors.removeAllElements();
		state.mapActors.removeAllElements();
		state.mapEffects.removeAllElements();
		// Mode 0 only lowers the counts. The images and frame groups stay in memory until the next
		// pass with bit 2, such as the one at the end of loadMap.
		adjustRefCounts(state.mapTiles, state.mapTileSprites, 0);
		state.mapTiles = null;
		state.mapTileSprites = null;
		state.mapHeader = null;
		state.mapInts = null;
		state.mapShorts = null;
		state.mapTexts = null;
		state.mapInfo = null;
		state.mapObjects = null;
	}

	/**
	 * For each of the first four variant rows, chooses a column by difficulty: 0 keeps the base
	 * images, 1 uses columns 8 and 12, and 2 uses columns 16 and 24. Each setVariant call runs its
	 * own release-and-load pass.
	 */
	final void applyDifficulty() {
		if (state.difficulty == 0) {
			setVariant(0, 0);
			setVariant(1, 0);
			setVariant(2, 0);
			setVariant(3, 0);
		} else if (state.difficulty == 1) {
			setVariant(0, 8);
			setVariant(1, 12);
			setVariant(2, 12);
			setVariant(3, 12);
		} else if (state.difficulty == 2) {
			setVariant(0, 16);
			setVariant(1, 24);
			setVariant(2, 24);
			setVariant(3, 24);
		}
	}

	/**
	 * Returns false only for a map id outside row 5. Read errors inside the file are swallowed, so
	 * a damaged map still returns true with whatever fields were filled.
	 */
	final boolean loadMap(int mapId, GameState targetState, boolean flag) {
		clearState(targetState);
		loadPercent = -1;
		if (sectionOffsets[5] == null || mapId < 0 || mapId >= sectionOffsets[5].length) {
			return false;
		}

		// For example, map 3 is read from /resmap3.bin.
		String resPath = "/resmap".concat(String.valueOf(mapId)).concat(".bin");
		// A loading tip is chosen and the progress overlay started only after the splash, when
		// gameMode is positive.
		if (gameMode > 0) {
			tipIndex = (byte) state.nextRandom(8);
			loadPercent = 10;
		}

		InputStream is = getClass().getResourceAsStream(resPath);
		DataInputStream dis = new DataInputStream(is);

		try {
			try {
				dis.readUTF();
				targetState.mapTiles = (short[]) readArray(dis, 0, 2);
				targetState.mapTileSprites = (short[]) readArray(dis, 0, 2);
				String[] data = (String[]) readArray(dis, 0, 0);
				int[] data2 = (int[]) readArray(dis, 0, 1);
				// A raw 12-byte header. Bytes 6 to 9 feed the map size worked out below.
				targetState.mapHeader = new byte[12];
				dis.read(targetState.mapHeader);
				// Exactly five ints, read without a length prefix.
				targetState.mapInts = (int[]) readArray(dis, 5, 1);

				short objectCount;
				if ((objectCount = dis.readShort()) > 0) {
					// The stored count is doubled, so it counts pairs of shorts.
					targetState.mapShorts = (short[]) readArray(dis, objectCount << 1, 2);
				}

				for (int j = 0; j < 2; j++) {
					short layerLength = dis.readShort();
					targetState.mapLayers[j] = new short[layerLength];

					for (int k = 0; k < layerLength; k++) {
						targetState.mapLayers[j][k] = dis.readShort();
					}
				}

				objectCount = dis.readShort();
				// Slot 0 holds the texts and ints read near the top of the file; the objects fill
				// slots 1 to count.
				targetState.mapTexts = new String[objectCount + 1][];
				targetState.mapInfo = new int[objectCount + 1][];
				targetState.mapTexts[0] = data;
				targetState.mapInfo[0] = data2;

				for (int idx = 0; idx < objectCount; idx++) {
					targetState.mapTexts[idx + 1] = (String[]) readArray(dis, 0, 0);
					targetState.mapInfo[idx + 1] = (int[]) readArray(dis, 0, 1);
				}

				// Columns and rows are stored as unsigned bytes, so -56 becomes 200.
				short colsByte = dis.readByte();
				short rowsByte = dis.readByte();
				if (colsByte < 0) {
					colsByte += 256;
				}

				if (rowsByte < 0) {
					rowsByte += 256;
				}

				targetState.mapObjects = new int[rowsByte][];
				for (int j = 0; j < rowsByte; j++) {
					targetState.mapObjects[j] = (int[]) readArray(dis, colsByte, 1);
				}

				// Width is cols*h6 + rows*h9 and height is rows*h8 + cols*h7, with hN meaning
				// mapHeader[N]. For example, 20 columns and 15 rows with h6=16, h9=0, h8=16 and
				// h7=0 give 320 by 240.
				targetState.mapSize[8] = (short) (colsByte * targetState.mapHeader[6] + rowsByte * targetState.mapHeader[9]);
				targetState.mapSize[9] = (short) (rowsByte * targetState.mapHeader[8] + colsByte * targetState.mapHeader[7]);
				targetState.mapSize[10] = colsByte;
				targetState.mapSize[11] = rowsByte;
			} catch (Exception ignored) {
			}

			dis.close();
			// Shared sprite sets and data sets are loaded only while empty, so they stay across
			// maps until clearLists empties them when the game returns to the title.
			if (frameSprites.size() == 0) {
				loadSprites(5, frameSprites, false);
			}

			if (hudSprites.size() == 0) {
				loadSprites(3, hudSprites, false);
			}

			if (playerSprites.size() == 0) {
				loadSprites(7, playerSprites, false);
			}

			if (dropSprites.size() == 0) {
				loadSprites(8, dropSprites, false);
			}

			if (bannerSprites.size() == 0) {
				loadSprites(10, bannerSprites, false);
			}

			if (dataSet0.size() == 0) {
				loadDataSet(0, dataSet0);
			}

			if (dataSet1.size() == 0) {
				loadDataSet(1, dataSet1);
			}

			if (dataSet2.size() == 0) {
				loadDataSet(2, dataSet2);
			}

			if (dataSet3.size() == 0) {
				loadDataSet(3, dataSet3);
			}

			if (dataSet4.size() == 0) {
				loadDataSet(4, dataSet4);
			}

			if (dataSet5.size() == 0) {
				loadDataSet(5, dataSet5);
			}

			if (dataSet6.size() == 0) {
				loadDataSet(6, dataSet6);
			}

			if (dataSet7.size() == 0) {
				loadDataSet(7, dataSet7);
			}

			if (dataSet8.size() == 0) {
				loadDataSet(8, dataSet8);
			}

			// Mode 3 counts the new map's tiles and frames, then frees everything now at zero
			// (including what clearState released) and loads what is missing.
			adjustRefCounts(targetState.mapTiles, targetState.mapTileSprites, 3);
			if (loadPercent != -1) {
				loadPercent = 100;
				loadPercent = -1;
			}
		} catch (Exception ignored) {
		}

		return true;
	}

	// type: 0 = String[], 1 = int[], 2 = short[], 3 = byte[]; length <= 0 reads it from the stream
	protected static Object readArray(DataInputStream dis, int length, int type) {
		try {
			// A positive length means the caller knows the size and no prefix is read. Otherwise a
			// signed short prefix gives the length.
			if (length <= 0) {
				length = dis.readShort();
			}

			if (length <= 0) {
				// Zero or negative lengths give null, not an empty array, so callers have to check
				// for null.
				return null;
			}

			switch (type) {
				case 0: {
					String[] strArray = new String[length];
					for (int i = 0; i < length; ++i) {
						strArray[i] = dis.readUTF();
					}
					return strArray;
				}
				case 1: {
					int[] intArray = new int[length];
					for (int i = 0; i < length; ++i) {
						intArray[i] = dis.readInt();
					}
					return intArray;
				}
				case 2: {
					short[] shortArray = new short[length];
					for (int i = 0; i < length; ++i) {
						shortArray[i] = dis.readShort();
					}
					return shortArray;
				}
				case 3: {
					byte[] byteArray = new byte[length];
					dis.read(byteArray);
					return byteArray;
				}
				default:
					return null;
			}
		} catch (Throwable t) {
			// Passes I/O errors up unchanged as unchecked throws. Callers such as the constructor
			// and loadMap catch them.
			throw rethrow(t);
		}
	}

	/**
	 * The inverse of readArray with a length prefix. A null array writes length 0, which readArray
	 * reads back as null.
	 */
	protected static void writeArray(DataOutputStream dos, Object array, int type) {
		try {
			if (array == null) {
				dos.writeShort(0);
				return;
			}

			int i;
			switch(type) {
				case 0:
					String[] strArray = (String[])array;
					dos.writeShort(strArray.length);

					for(i = 0; i < strArray.length; ++i) {
						dos.writeUTF(strArray[i]);
					}

					return;
				case 1:
					int[] intArray = (int[])array;
					dos.writeShort(intArray.length);

					for(i = 0; i < intArray.length; ++i) {
						dos.writeInt(intArray[i]);
					}

					return;
				case 2:
					short[] shortArray = (short[])array;
					dos.writeShort(shortArray.length);

					for(i = 0; i < shortArray.length; ++i) {
						dos.writeShort(shortArray[i]);
					}

					return;
				case 3:
					byte[] byteArray = (byte[])array;
					dos.writeShort(byteArray.length);
					dos.write(byteArray);
				default:
					return;
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Record r's String[] is at vector index 2+2r and its int[] at 3+2r. A tag whose low byte is 0
	 * copies a string into out[0] and returns 0. Otherwise the tag selects a value (bits 8-15), a
	 * right shift (bits 16-23) and a bit count (bits 24-31).
	 */
	static int decodeField(Vector group, int recordIdx, int fieldIdx, int arg, String[] out, boolean accumulate) {
		int base = 2 + (recordIdx << 1);
		if (base + 1 < group.size()) {
			int[] tags = (int[]) group.elementAt(1);

			if (fieldIdx < tags.length) {
				int tag = tags[fieldIdx];
				int linkIndex = tag >> 8 & 255;
				int shift = tag >> 16 & 255;
				int bitLength = tag >>> 24;
				if ((tag & 255) == 0) {
					if (out != null) {
						out[0] = ((String[]) group.elementAt(base))[linkIndex];
					}

					return 0;
				} else {
					int[] values = (int[]) group.elementAt(1 + base);
					// Example: tag 0x04030201 with values[2] = 248 gives 248 >> 3 = 31, masked to
					// 4 bits, which is 15. A bit count of 32 or more leaves the shifted value
					// unmasked.
					int ret = values[linkIndex] >> shift;
					if (bitLength < 32) {
						ret &= (1 << bitLength) - 1;
					}

					return ret;
				}
			}
		}

		// Records or fields out of range give 0, the same as a numeric field whose value is zero.
		return 0;
	}

	// mode bit 1: add (else remove) references; bit 2: release unused and load missing resources
	private void adjustRefCounts(short[] imageIds, short[] frameIds, int mode) {
		int i;
		short id;
		if (imageIds != null) {
			for(i = 0; i < imageIds.length; ++i) {
				// Ids that are negative or past the table are skipped, so a -1 entry in a set
				// means "no image".
				if ((id = imageIds[i]) >= 0 && id < tileImages.length) {
					if ((mode & 1) != 0) {
						++imageRefCounts[id];
					} else {
						--imageRefCounts[id];
					}
				}
			}
		}

		if (frameIds != null) {
			for(i = 0; i < frameIds.length; ++i) {
				if ((id = frameIds[i]) >= 0 && id < frameData.length) {
					if ((mode & 1) != 0) {
						++frameRefCounts[id];
					} else {
						--frameRefCounts[id];
					}
				}
			}
		}

		if ((mode & 2) != 0) {
			int unloaded = 0;

			// Groups at zero or below are dropped at once. Groups counted but not yet loaded are
			// tallied so the file is opened only when needed.
			for(i = 0; i < frameRefCounts.length; ++i) {
				if (frameRefCounts[i] <= 0) {
					frameData[i] = null;
				} else if (frameData[i] == null) {
					++unloaded;
				}
			}

			if (unloaded > 0) {
				try {
					InputStream is = getClass().getResourceAsStream(frameDataPath);
					DataInputStream dis = new DataInputStream(is);
					// Walks the groups in id order. Each needed group is read as a prefixed int
					// array, and each other group is skipped by the gap to the next offset, so the
					// offsets must ascend and match the stored group sizes.
					dis.skipBytes(sectionOffsets[6][0]);

					for(i = 0; i < frameRefCounts.length; ++i) {
						if (frameRefCounts[i] > 0 && frameData[i] == null) {
							frameData[i] = (int[]) readArray(dis, 0, 1);
						} else if (i + 1 < frameRefCounts.length) {
							dis.skipBytes(sectionOffsets[6][i + 1] - sectionOffsets[6][i]);
						}
					}

					dis.close();
				} catch (Exception ignored) {
				}
			}

			unloaded = 0;

			for(i = 0; i < imageRefCounts.length; ++i) {
				if (imageRefCounts[i] <= 0) {
					tileImages[i] = null;
				} else if (tileImages[i] == null) {
					++unloaded;
				}
			}

			if (unloaded > 0) {
				if (gameMode > 0 && loadPercent <= 0 && progressEnabled) {
					loadPercent = 10;
				}

				int count = 0;
				// Loading fills the progress bar from its current value up to 100. For example,
				// starting at 10 with 4 images, the bar reads 32, 55, 77 and then 100.
				int segment = 100 - loadPercent;

				try {
					for(i = 0; i < imageRefCounts.length; ++i) {
						if (imageRefCounts[i] > 0 && tileImages[i] == null) {
							tileImages[i] = Image.createImage("/" + i + ".png");
							++count;
							if (gameMode > 0 && progressEnabled) {
								loadPercent = (byte) (100 - segment + segment * count / unloaded);
								// Repaints from inside the load so the overlay shows each step.
								// This depends on running being true.
								refreshScreen();
							}
						}
					}

					if (loadPercent >= 0 && progressEnabled && !assetsReady) {
						loadPercent = -1;
					}

					// Clears the overlay whatever the branch above did.
					loadPercent = -1;
				} catch (Exception ignored) {
				}
			}
		}

	}

	/**
	 * Mode 0 only lowers the set's counts. Mode 2 also frees at once whatever reaches zero.
	 */
	private void releaseVector(Vector vec, int mode) {
		if (vec.size() > 0) {
			adjustRefCounts((short[]) vec.elementAt(0), (short[]) vec.elementAt(2), mode);
		}

		vec.removeAllElements();
	}

	/**
	 * Empties the set first, so reloading a set never counts its ids twice. With flag true the
	 * images and frames load now (mode 3). With false they are only counted, and a later pass with
	 * bit 2 loads them. Until then, drawing the set finds null frame data.
	 */
	private boolean loadSprites(int index, Vector output, boolean flag) {
		releaseVector(output, 0);
		InputStream is = getClass().getResourceAsStream(uiDataPath);
		DataInputStream dis = new DataInputStream(is);
		short[] sprites = null;
		short[] frames = null;

		try {
			try {
				dis.skip(sectionOffsets[4][index]);
				sprites = (short[]) readArray(dis, 0, 2);
				frames = (short[]) readArray(dis, 0, 2);
				short[] extra = (short[]) readArray(dis, 0, 2);
				// Stores image ids, then the per-animation groups, then frame ids, in the order
				// that releaseVector and drawSprite expect.
				output.addElement(sprites);
				output.addElement(extra);
				output.addElement(frames);
			} catch (Exception ignored) {
			}

			// Each set loaded after the splash moves the progress bar 5 points, and stops short of
			// 100.
			if (gameMode > 0 && progressEnabled && loadPercent + 5 < 100) {
				loadPercent += 5;
			}

			dis.close();
			adjustRefCounts(sprites, frames, flag ? 3 : 1);
		} catch (Exception ignored) {
		}

		return true;
	}

	/**
	 * Reads rows and a record count, then a header string and a tag for each row, then one text
	 * count and one value count shared by all records. Each record is stored as a pair of arrays,
	 * matching decodeField. If reading fails partway, the vector keeps what was read.
	 */
	private boolean loadDataSet(int index, Vector output) {
		output.removeAllElements();
		InputStream is = getClass().getResourceAsStream(dataSetsPath);
		DataInputStream dis = new DataInputStream(is);

		try {
			try {
				dis.skip(sectionOffsets[1][index]);
				short rows = dis.readShort();
				short groupCount = dis.readShort();
				String[] headers = (String[]) readArray(dis, rows, 0);
				int[] data1 = (int[]) readArray(dis, rows, 1);
				output.addElement(headers);
				output.addElement(data1);
				short textCount = dis.readShort();
				short valueCount = dis.readShort();

				for(int i = 0; i < groupCount; ++i) {
					String[] lines = new String[textCount];

					for(int j = 0; j < textCount; ++j) {
						lines[j] = dis.readUTF();
					}

					output.addElement(lines);
					int[] values = new int[valueCount];

					for(int j = 0; j < valueCount; ++j) {
						values[j] = dis.readInt();
					}

					output.addElement(values);
				}
			} catch (Exception ignored) {
			}

			dis.close();
		} catch (Exception ignored) {
		}

		return true;
	}

	final void drawFrameGroup(Graphics g, short[] groups, int x, int y, int groupIndex, int filter, short[] clip) {
		// The animation index wraps around the number of groups. For example, 5 groups and an
		// index of 7 draw group 2, so callers can pass an ever-growing counter divided down.
		int group = groupIndex % groups.length;
		int[] frames = frameData[groups[group]];

		for(int i = 0; i < frames.length; ++i) {
			// A filter of -1 draws every part. Any other value draws only that part, which is how
			// glyphs and panel tiles are picked out of one group.
			if ((filter < 0 || i == filter) && frames[i] >>> 24 != 255) {
				int spriteIndex = frames[i] >> 20 & 4095;
				int dx = (frames[i] >> 10 & 1023) - 512;
				int dy = (frames[i] & 1023) - 512;
				short cw;
				short ch;
				// With a clip, its right and bottom edges also act as the limits for the
				// visibility test in drawSpriteImage. Otherwise the screen size is the limit.
				if (clip != null) {
					cw = clip[2];
					ch = clip[3];
				} else {
					cw = screenWidth;
					ch = screenHeight;
				}
				drawSpriteImage(g, spriteIndex, x + dx, y + dy, clip, 0, cw, ch);
			}
		}

	}

	final void drawSprite(Graphics g, Vector set, int x, int y, int groupIndex, int filter, short[] clip) {
		// Element 1 holds the animation groups, so a set that is empty or failed to load draws
		// nothing.
		if (set.size() < 2) {
			return;
		}
		drawFrameGroup(g, (short[]) set.elementAt(1), x, y, groupIndex, filter, clip);
	}

	final void drawSpriteImage(Graphics g, int spriteIndex, int x, int y, short[] clip, int transform, int clipW, int clipH) {
		// The transform argument is ignored and replaced by the one stored with the sprite.
		int idx = spriteIndex << 1;
		int imageId = spriteData[idx] >> 22 & 1023;
		// During a tutorial whose grid starts with 0, sprites that use the base image of variant
		// row 0 are hidden.
		if (state.tutorial != null && state.tutorial.grid != null && state.tutorial.grid[0][0] == 0 && variantTable[0][0] == imageId) {
			return;
		}

		if (variantTable != null) {
			for(int i = 0; i < variantTable.length; ++i) {
				// Column 0 is the image the sprite names; setVariant has loaded the column that
				// applyDifficulty chose in its place.
				if (variantIndex[i] > 0 && variantTable[i][0] == imageId) {
					imageId = variantTable[i][variantIndex[i]];
				}
			}
		}

		Image img = tileImages[imageId];
		// These offsets locate the sprite's rectangle inside the source image.
		int offsetX = (spriteData[idx] >> 11 & 2047) - 1024;
		int offsetY = (spriteData[idx] & 2047) - 1024;
		transform = spriteData[idx + 1] >>> 24;
		int rawW = spriteData[idx + 1] >> 12 & 4095;
		int rawH = spriteData[idx + 1] & 4095;
		int w = rawW;
		int h = rawH;
		if (img == null) {
			return;
		}

		// rotated transforms swap width and height
		if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
			w = rawH;
			h = rawW;
		}

		// Sprites are centered on x, y. For example, a 20 by 10 sprite at (100, 50) covers x 90 to
		// 110 and y 45 to 55.
		int drawX = x - (w >> 1);
		int drawY = y - (h >> 1);
		int startX = drawX;
		int startY = drawY;
		int endX = w + startX;
		int endY = h + startY;

		if (clip != null) {
			short left = (short) Math.max(startX, clip[0]);
			short right;
			// The sprite's box is cut to the clip rectangle (left, top, right, bottom). If nothing
			// remains, the call returns.
			if ((right = (short) Math.min(endX, clip[2])) <= left) {
				return;
			}

			short top = (short) Math.max(startY, clip[1]);
			short bottom;
			if ((bottom = (short) Math.min(endY, clip[3])) <= top) {
				return;
			}

			if (startX < clip[0]) {
				startX = clip[0];
			}

			if (startY < clip[1]) {
				startY = clip[1];
			}

			if (endX > clip[2]) {
				endX = clip[2];
			}

			if (endY > clip[3]) {
				endY = clip[3];
			}
		}

		// The box must also fall partly inside 0..clipW by 0..clipH before anything is drawn.
		if (endX > startX && endY > startY && startX < clipW && startY < clipH && endX > 0 && endY > 0) {
			// A negative source offset trims the region and moves the draw point the same
			// distance. For example, offset -3 with width 20 draws 17 pixels starting 3 pixels to
			// the right.
			if (offsetX < 0) {
				rawW += offsetX;
				drawX -= offsetX;
				offsetX = 0;
			}

			if (offsetY < 0) {
				rawH += offsetY;
				drawY -= offsetY;
				offsetY = 0;
			}

			// The region is trimmed to the image's edges, because drawRegion throws if the source
			// rectangle leaves the image.
			if (offsetX + rawW > img.getWidth()) {
				rawW = img.getWidth() - offsetX;
			}

			if (offsetY + rawH > img.getHeight()) {
				rawH = img.getHeight() - offsetY;
			}

			// For transforms 1 and 3 the clip is widened again to the full limits. Anchor 20 is
			// TOP|LEFT.
			g.setClip(startX, startY, endX - startX, endY - startY);
			switch (transform) {
				case 0:
					g.drawRegion(img, offsetX, offsetY, rawW, rawH, Sprite.TRANS_NONE, drawX, drawY, 20);
					break;
				case 1:
					g.setClip(0, 0, clipW, clipH);
					g.drawRegion(img, offsetX, offsetY, rawW, rawH, Sprite.TRANS_ROT270, drawX, drawY, 20);
					break;
				case 2:
					g.drawRegion(img, offsetX, offsetY, rawW, rawH, Sprite.TRANS_ROT180, drawX, drawY, 20);
					break;
				case 3:
					g.setClip(0, 0, clipW, clipH);
					g.drawRegion(img, offsetX, offsetY, rawW, rawH, Sprite.TRANS_ROT90, drawX, drawY, 20);
					break;
				case 4:
					g.drawRegion(img, offsetX, offsetY, rawW, rawH, Sprite.TRANS_MIRROR, drawX, drawY, 20);
					break;
				case 5:
					g.drawRegion(img, offsetX, offsetY, rawW, rawH, Sprite.TRANS_MIRROR_ROT180, drawX, drawY, 20);
					break;
				case 6:
					g.drawRegion(img, offsetX, offsetY, rawW, rawH, Sprite.TRANS_MIRROR_ROT90, drawX, drawY, 20);
					break;
				case 7:
					g.drawRegion(img, offsetX, offsetY, rawW, rawH, Sprite.TRANS_MIRROR_ROT270, drawX, drawY, 20);
					break;
				default:
					break;
			}

			// Restores the full-screen clip so later drawing on this Graphics is not cut to this
			// sprite.
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Uses the unrotated width and height, centered on cx, cy, as in drawSpriteImage before it
	 * swaps the sides for rotated transforms.
	 */
	private void computeSpriteBounds(int cx, int cy, int spriteId, short[] bounds) {
		int dataIdx = spriteId << 1;
		int w = spriteData[dataIdx + 1] >> 12 & 4095;
		int h = spriteData[dataIdx + 1] & 4095;
		bounds[0] = (short) (cx - (w >> 1));
		bounds[1] = (short) (cy - (h >> 1));
		bounds[2] = (short) (bounds[0] + w);
		bounds[3] = (short) (bounds[1] + h);
	}

	/**
	 * Grows out to cover every drawn part of frame group spriteIndex. The first part sets out and
	 * each later part widens it. A group whose parts all carry the 255 marker leaves out as it
	 * was.
	 */
	final void unionBounds(int cx, int cy, int spriteIndex, short[] out, int mode) {
		short[] tmp = new short[4];
		boolean first = false;
		int[] frameGroups = frameData[spriteIndex];
		if (frameGroups.length <= 0) {
			return;
		}

		for(int i = 0; i < frameGroups.length; ++i) {
			if (frameGroups[i] >>> 24 != 255) {
				int idx = frameGroups[i] >> 20 & 4095;
				int offX = (frameGroups[i] >> 10 & 1023) - 512;
				int offY = (frameGroups[i] & 1023) - 512;
				if (!first) {
					computeSpriteBounds(cx + offX, cy + offY, idx, out);
					first = true;
				} else {
					computeSpriteBounds(cx + offX, cy + offY, idx, tmp);
					if (out[0] > tmp[0]) {
						out[0] = tmp[0];
					}

					if (out[1] > tmp[1]) {
						out[1] = tmp[1];
					}

					if (out[2] < tmp[2]) {
						out[2] = tmp[2];
					}

					if (out[3] < tmp[3]) {
						out[3] = tmp[3];
					}
				}
			}
		}

	}

	/**
	 * Narrows dst in place to its overlap with src, both as left, top, right, bottom. It returns
	 * false as soon as the x range is empty, leaving dst's y values unchanged.
	 */
	static boolean intersectRect(short[] src, short[] dst) {
		dst[0] = (short) Math.max(src[0], dst[0]);
		dst[2] = (short) Math.min(src[2], dst[2]);
		if (dst[2] <= dst[0]) {
			return false;
		} else {
			dst[1] = (short) Math.max(src[1], dst[1]);
			dst[3] = (short) Math.min(src[3], dst[3]);
			return dst[3] > dst[1];
		}
	}

	// replaces %0..%9 with the matching argument
	static String formatText(String text, String[] args) {
		// For example, "Lv %0" with {"5"} gives "Lv 5". A placeholder whose argument is missing or
		// null is dropped, and "%a" stays "%a".
		String out = "";

		for(int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			if (ch != '%') {
				out += ch;
			} else {
				// A '%' as the last character makes charAt throw. A '%' before any other
				// character is kept as it stands.
				++i;
				if ((ch = text.charAt(i)) >= '0' && ch <= '9') {
					int idx = ch - 48;
					if (idx < args.length && args[idx] != null) {
						out += args[idx];
					}
				} else {
					out = out + '%' + ch;
				}
			}
		}

		return out;
	}

	final void refreshScreen() {
		// serviceRepaints blocks until paint has finished, so each game tick and each loading step
		// draws exactly one frame.
		repaint();
		serviceRepaints();
	}

	static void sleepMillis(int duration) {
		try {
			Thread.sleep(duration);
		} catch (Exception ignored) {
		}

	}

	final String getText(int i, int n) {
		if (i >= 0 && i < texts.length) {
			// A negative n returns the whole text, and any other n returns that line. An index
			// outside the table gives null.
			return n < 0 ? texts[i] : getLine(texts[i], n);
		} else {
			return null;
		}
	}

	/**
	 * Splits on newline characters. For example, "a\nb\nc" with index 1 gives "b". An index past
	 * the last line gives "", and a negative index gives the first line.
	 */
	static String getLine(String text, int lineIndex) {
		while (text.length() > 0) {
			int newline = text.indexOf(10);
			String line;
			if (newline < 0) {
				line = text;
				text = "";
			} else {
				line = text.substring(0, newline);
				text = text.substring(newline + 1);
			}

			if (lineIndex <= 0) {
				return line;
			}

			--lineIndex;
		}

		return "";
	}

	static int textWidth(String text) {
		if (text == null) {
			return 0;
		} else {
			int width = 0;
			for(int i = 0; i < text.length(); ++i) {
				// Markup is not measured: '&', '|' and the character right after '&' add no width.
				// For example, "&1Hi|" is measured as "Hi". Widths are summed one character at a
				// time.
				if (text.charAt(i) != '&' && text.charAt(i) != '|' && (i <= 0 || text.charAt(i - 1) != '&')) {
					width += font.stringWidth((new StringBuffer()).append(text.charAt(i)).toString());
				}
			}

			return width;
		}
	}

	/**
	 * Breaks at character level, not at spaces. For example, with characters 6 px wide and a limit
	 * of 20, "abcd" becomes "abc" and "d", because adding the fourth character reaches 24.
	 */
	static String[] wrapText(String text, int maxWidth, boolean skipMarkup, int var3, boolean var4) {
		Vector vector = new Vector();
		int length = text.length();
		String currentSegment = "";
		int markupWidth = 0;
		for(int i = 0; i < length; ++i) {
			char currentChar = text.charAt(i);
			if (currentChar != '\n' && currentChar != '$') {
				if (skipMarkup && (currentChar == '&' || currentChar == '|' || i > 0 && text.charAt(i - 1) == '&')) {
					markupWidth += font.stringWidth(String.valueOf(currentChar));
				}

				String testString = (new StringBuffer(String.valueOf(currentSegment))).append(currentChar).toString();
				// markupWidth subtracts the width of markup characters so they do not count toward
				// the line limit. Both '\n' and '$' force a break, and each adds a line even when
				// it is empty.
				if (font.stringWidth(testString) - markupWidth >= maxWidth) {
					markupWidth = 0;
					vector.addElement(currentSegment);
					currentSegment = (new StringBuffer()).append(currentChar).toString();
				} else {
					currentSegment = testString;
				}
			} else {
				vector.addElement(currentSegment);
				currentSegment = "";
			}
		}

		// A trailing empty segment is dropped, but empty lines made by breaks in the middle stay.
		if (currentSegment.length() > 0) {
			vector.addElement(currentSegment);
		}

		String[] result = new String[vector.size()];
		int index = 0;
		while(index < vector.size()) {
			result[index] = (String) vector.elementAt(index);
			index++;
		}
		vector.removeAllElements();
		return result;
	}

	static String[] splitText(String text, char separator) {
		Vector parts = new Vector();
		int index;
		// An empty line, leading or between two separators, is an empty part, as getLine counts it.
		for (; (index = text.indexOf(separator)) >= 0; text = text.substring(index + 1)) {
			parts.addElement(text.substring(0, index));
		}

		parts.addElement(text);
		String[] result = new String[parts.size()];
		for (int i = 0; i < parts.size(); i++) {
			result[i] = (String) parts.elementAt(i);
		}

		parts.removeAllElements();
		return result;
	}

	/**
	 * Draws a black shadow one pixel down and right, then white text on top. The two color
	 * arguments are not read. Anchor 20 puts x, y at the top left.
	 */
	private static void solidOutlineText(String text, int x, int y, Graphics g, int outlineColor, int textColor) {
		g.setColor(0);
		g.drawString(text, x + 1, y + 1, 20);
		g.setColor(16777215);
		g.drawString(text, x, y, 20);
	}

	/**
	 * Four black copies one pixel left, right, up and down make the outline, and white text goes
	 * on top. Anchor 17 is TOP|HCENTER, so x is the center.
	 */
	static void drawOutlinedText(String text, int x, int y, Graphics g, int outlineColor, int textColor, int anchor) {
		g.setColor(0);
		g.drawString(text, x + 1, y, 17);
		g.drawString(text, x - 1, y, 17);
		g.drawString(text, x, y + 1, 17);
		g.drawString(text, x, y - 1, 17);
		g.setColor(16777215);
		g.drawString(text, x, y, 17);
	}

	/**
	 * The secondary color is drawn one pixel above and the primary on top of it, which gives a
	 * thin edge along the top.
	 */
	static void drawTwoToneText(String text, int x, int y, Graphics g, int primary, int secondary, int anchor) {
		g.setColor(secondary);
		g.drawString(text, x, y - 1, anchor);
		g.setColor(primary);
		g.drawString(text, x, y, anchor);
	}

	protected final void drawStringSprites(Graphics g, int x, int y, String text, boolean var5, short[] clip, int glyphGroup, int charWidth) {
		for(int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			// Digits map to parts 0 to 9 of the glyph group, and the switch maps a few symbols to
			// parts 10, 11, 12 or 18. Every character still moves x by charWidth. Only parts 0 to
			// 17 are drawn, which includes any character from '0' up to 'A'.
			int spriteIndex = c - 48;
			switch(c) {
				case '$':
					spriteIndex = 18;
					break;
				case '%':
					spriteIndex = 10;
					break;
				case '*':
					spriteIndex = 12;
					break;
				case '+':
					spriteIndex = 12;
					break;
				case '-':
					spriteIndex = 11;
					break;
				case '/':
					spriteIndex = 11;
					break;
				case ':':
					spriteIndex = 11;
					break;
				case '@':
					spriteIndex = 10;
					break;
				default:
					break;
			}

			if (spriteIndex >= 0 && spriteIndex <= 17) {
				drawSprite(g, hudSprites, x, y, glyphGroup, spriteIndex, clip);
				x += charWidth;
			} else {
				x += charWidth;
			}
		}

	}

	/**
	 * Fill style 0 paints a solid rectangle inset by 2 pixels. Style 1 tiles menu sprite group
	 * repeatCount over the area. A non-negative borderStyle then adds edges and corners from that
	 * group: parts 4 to 7 for the top, bottom, left and right edges, and parts 0 to 3 for the
	 * corners.
	 */
	protected final void drawPanel(Graphics g, int x, int y, int w, int h, int color, int pivotX, int pivotY, int fillStyle, int repeatCount, int borderStyle) {
		switch(fillStyle) {
			case 0:
				g.setColor(color);
				g.fillRect(x + 2, y + 2, w - 4, h - 4);
				break;
			case 1: {
				short[] spriteGroups = (short[]) menuSprites.elementAt(1);
				int groupIndex = repeatCount % spriteGroups.length;
				int[] frames = frameData[spriteGroups[groupIndex]];
				if (frames.length <= 0) {
					return;
				}

				// The tile size comes from the first part's sprite. Groups above 8 use tiles 2
				// pixels narrower, so that their pieces overlap.
				int tileSprite = frames[0] >> 20 & 4095;
				int dataIdx = tileSprite << 1;
				int tileWidth = spriteData[dataIdx + 1] >> 12 & 4095;
				if (groupIndex > 8) {
					tileWidth -= 2;
				}

				int tileHeight = spriteData[dataIdx + 1] & 4095;
				// Rounds up, so a partial tile is added. For example, a width of 100 with 24-pixel
				// tiles gives 4 + (4+23)/24 = 5 columns.
				int cols = w / tileWidth + (w % tileWidth + (tileWidth - 1)) / tileWidth;
				int rows = h / tileHeight + (h % tileHeight + (tileHeight - 1)) / tileHeight;

				for(int row = 0; row < rows; ++row) {
					for(int col = 0; col < cols; ++col) {
						if ((row + 1) * tileHeight <= h && (col + 1) * tileWidth <= w) {
							// In groups above 8, column 0 uses part 0 and the other columns use
							// part 1. A panel 24 pixels wide or less stops after the first piece
							// of each row.
							if (groupIndex > 8 && col != 0) {
								drawSprite(g, menuSprites, x + col * tileWidth, y + row * tileHeight, groupIndex, 1, null);
							} else {
								drawSprite(g, menuSprites, x + col * tileWidth, y + row * tileHeight, groupIndex, 0, null);
								if (w <= 24 && groupIndex > 8) {
									break;
								}
							}
						} else if (groupIndex > 8) {
							// A tile that would cross the panel's edge is drawn clipped to the
							// panel. For groups above 8 it is anchored 24 pixels from the right
							// edge.
							drawSprite(g, menuSprites, x + w - 24, y + row * tileHeight, groupIndex, 0, new short[]{(short)(x + col * tileWidth), (short)(y + row * tileHeight), (short)(x + w), (short)(y + h)});
						} else {
							drawSprite(g, menuSprites, x + col * tileWidth, y + row * tileHeight, groupIndex, 0, new short[]{(short)(x + col * tileWidth), (short)(y + row * tileHeight), (short)(x + w), (short)(y + h)});
						}
					}
				}
				break;
			}
			default:
				break;
		}

		if (borderStyle >= 0) {
			// The step is pivotX or pivotY, so these must be positive for the loops to end.
			for(int i = pivotX; i < w - pivotX; i += pivotX) {
				drawSprite(g, menuSprites, i + x, y, borderStyle, 4, null);
				drawSprite(g, menuSprites, i + x, y + h, borderStyle, 6, null);
			}

			for(int i = pivotY; i < h - pivotY; i += pivotY) {
				drawSprite(g, menuSprites, x, y + i, borderStyle, 5, null);
				drawSprite(g, menuSprites, w + x, y + i, borderStyle, 7, null);
			}

			drawSprite(g, menuSprites, x, y, borderStyle, 0, null);
			drawSprite(g, menuSprites, x + w, y, borderStyle, 1, null);
			drawSprite(g, menuSprites, x + w, y + h, borderStyle, 2, null);
			drawSprite(g, menuSprites, x, y + h, borderStyle, 3, null);
		}

	}

	// flags bit 1: left/right keys, bit 2: up/down keys, bit 4: wrap around
	static int moveCursorWrapped(int current, int count, int keyCode, int flags) {
		// Codes -1 to -4 are the d-pad keys, each beside its digit key 2, 8, 4 or 6.
		// Down and right step forward; up and left step back.
		if ((keyCode == -2 || keyCode == KEY_NUM8) && (flags & 2) != 0 || (keyCode == -4 || keyCode == KEY_NUM6) && (flags & 1) != 0) {
			// Example: current 4 of 5, moving forward with flags 6 gives 0. With flags 2 (no wrap)
			// it stays 4.
			if (current + 1 < count) {
				++current;
			} else if ((flags & 4) != 0) {
				current = 0;
			}
		}

		if ((keyCode == -1 || keyCode == KEY_NUM2) && (flags & 2) != 0 || (keyCode == -3 || keyCode == KEY_NUM4) && (flags & 1) != 0) {
			if (current > 0) {
				--current;
			} else if ((flags & 4) != 0) {
				current = count - 1;
			}
		}

		return current;
	}

	/**
	 * Only left and right move the value. The forward check tests current+1, not current+step, so
	 * step 4, current 3 and limit 5 give 7.
	 */
	static int moveCursorBounded(int current, int limit, int keyCode, int var3, int step) {
		if ((keyCode == -4 || keyCode == KEY_NUM6) && current + 1 < limit) {
			current += step;
		}

		if ((keyCode == -3 || keyCode == KEY_NUM4) && current > step - 1) {
			current -= step;
		}

		return current;
	}

	public final void run() {
		// Keeps the loading overlay off during the splash, because paint shows it only while
		// running is true.
		running = false;
		frameCounter = 100;

		// Runs up to 100 steps of 500 ms. paint ends it early by setting frameCounter to 1 once
		// the splash frames are used up.
		while (frameCounter > 0) {
			--frameCounter;
			++splashTicks;
			if (frameCounter <= 0) {
				loadSprites(2, menuSprites, false);
				gameMode = 1;
				fadeStep = 1;
				break;
			}

			sleepMillis(500);
			refreshScreen();
		}

		// The splash images are dropped before the menu sets load, so both are not held in memory
		// at once.
		Splash.frames = null;
		Splash.colors = null;
		System.gc();
		running = true;
		loadSprites(0, introSprites, false);
		loadSprites(1, mapLists, false);
		loadSprites(9, progressSprites, false);
		loadSprites(11, easySprites, false);
		loadSprites(12, normalSprites, false);
		loadSprites(13, hardSprites, false);
		loadSprites(14, difficultySprites, false);
		// The earlier sets were only counted. Passing true here runs one load pass for all of them
		// together.
		loadSprites(4, iconSprites, true);
		resetKeys();
		gameMode = 107;
		// The GameState gets one entry per map in row 5, or 0 if the row is absent.
		state = new GameState(this, sectionOffsets[5] == null ? 0 : sectionOffsets[5].length);
		saveMenu = new SaveMenu(state);
		saveMenu.open();
		saveMenu.reset();
		// The sound screen (mode 107) starts its cursor at the current volume level.
		selectedIndex = volumeLevel;
		introDone = true;

		try {
			long lastTime = System.currentTimeMillis();

			// Each tick has two phases: the switch below turns the polled key into changes for the
			// current mode, and the second switch acts on pendingAction and repaints. Ticks are
			// paced to 40 ms.
			while(!exitRequested) {
				GameCanvas gameCanvas = this;
				int keyInput = pollKey();
				switch(gameMode) {
					case 2:
						if (keyInput != 0) {
							// Flags 6 move between the four rows with up and down and wrap around.
							// The chosen row then reads left and right with flags 5.
							gameCanvas.menuChoice = moveCursorWrapped(gameCanvas.menuChoice, 4, keyInput, 6);
							switch (gameCanvas.menuChoice) {
								case 0:
									gameCanvas.optionSfx = moveCursorWrapped(gameCanvas.optionSfx, 5, keyInput, 5);
									gameCanvas.volumeLevel = (byte) gameCanvas.optionSfx;
									// A volume above 0 restarts music at the new level: track 0
									// when the options were opened from the title, otherwise the
									// current level's track. Volume 0 stops the player.
									// musicEnabled is set for that moment because playMusic
									// ignores calls while it is false.
									if (gameCanvas.volumeLevel > 0) {
										gameCanvas.lastMusic = gameCanvas.volumeLevel;
										gameCanvas.musicEnabled = true;
										if (gameCanvas.previousMode == 100) {
											gameCanvas.playMusic(0, -1);
											break;
										}
										gameCanvas.playMusic(gameCanvas.levelMusic[gameCanvas.state.level], -1);
										break;
									}
									gameCanvas.lastMusic = gameCanvas.volumeLevel;
									gameCanvas.musicEnabled = true;
									gameCanvas.playMusic(-1, -1);
									gameCanvas.musicEnabled = false;
									break;
								case 1:
									gameCanvas.option1Value = moveCursorWrapped(gameCanvas.option1Value, 10, keyInput, 5);
									// Each step is 10 percent, so option value 7 stores a rate of
									// 70.
									gameCanvas.state.regenRates[0] = (byte) (gameCanvas.option1Value * 10);
									break;
								case 2:
									gameCanvas.option2Value = moveCursorWrapped(gameCanvas.option2Value, 10, keyInput, 5);
									gameCanvas.state.regenRates[1] = (byte) (gameCanvas.option2Value * 10);
									break;
								case 3:
									gameCanvas.musicOption = moveCursorWrapped(gameCanvas.musicOption, 2, keyInput, 5);
									gameCanvas.state.musicSetting = (byte) gameCanvas.musicOption;
									gameCanvas.state.applySettings();
									break;
								default:
									break;
							}
							gameCanvas.resetKeys();
							// Both key groups end the screen the same way. The action phase
							// returns to previousMode.
							switch (keyInput) {
								case -8:
								case -7:
									gameCanvas.pendingAction = true;
									gameCanvas.resetKeys();
									gameCanvas.state.dirty = 127;
									break;
								case -6:
								case -5:
								case KEY_NUM5:
									gameCanvas.pendingAction = true;
									gameCanvas.resetKeys();
									gameCanvas.state.dirty = 127;
									break;
								default:
									break;
							}
						}
						break;
					case 3: {
						int total;
						// Scroll range is the line count plus 5, minus the rows that fit. With a
						// line height of 16, 320/16 gives 20 rows, so 30 lines give 15. Negative
						// results become 0.
						if ((total = gameCanvas.pageLines.length + 5 - screenHeight / gameCanvas.lineHeight) < 0) {
							total = 0;
						}
						gameCanvas.setScroll(total, keyInput);
						break;
					}
					case 4: {
						int total;
						if ((total = gameCanvas.pageLinesAlt.length + 5 - screenHeight / gameCanvas.lineHeight) < 0) {
							total = 0;
						}
						gameCanvas.setScroll(total, keyInput);
						break;
					}
					case 20: {
						int visItems;
						if ((visItems = gameCanvas.statusLines.length + 2 - (screenHeight - gameCanvas.bodyTop) / gameCanvas.lineHeight) < 0) {
							visItems = 0;
						}

						gameCanvas.scrollOffset = (short) visItems;
						if (keyInput != 0) {
							// Difficulty choice: left and right cycle three difficulties and reset
							// the scroll, and up and down scroll the description. One key group
							// sets option1Value to 2 to go back, and the other opens the slot
							// choice.
							if (gameCanvas.archiveMode == 0) {
								int backup = gameCanvas.optionSfx;
								gameCanvas.optionSfx = moveCursorWrapped(gameCanvas.optionSfx, 3, keyInput, 5);
								if (gameCanvas.optionSfx != backup) {
									gameCanvas.selectedIndex = 0;
								}

								gameCanvas.resetKeys();
								gameCanvas.selectedIndex = moveCursorWrapped(gameCanvas.selectedIndex, visItems, keyInput, 2);
								switch (keyInput) {
									case -8:
									case -7:
										gameCanvas.pendingAction = true;
										gameCanvas.option1Value = 2;
										gameCanvas.resetKeys();
										gameCanvas.state.dirty = 127;
										break;
									case -6:
									case -5:
									case KEY_NUM5:
										gameCanvas.pendingAction = true;
										gameCanvas.archiveMode = 1;
										gameCanvas.resetKeys();
										gameCanvas.state.dirty = 127;
										break;
									default:
										break;
								}
								break;
							}
							if (gameCanvas.archiveMode == 1) {
								gameCanvas.menuChoice = moveCursorWrapped(gameCanvas.menuChoice, 3, keyInput, 2);
								gameCanvas.resetKeys();
								switch (keyInput) {
									case -8:
									case -7:
										gameCanvas.pendingAction = true;
										gameCanvas.archiveMode = 0;
										gameCanvas.resetKeys();
										gameCanvas.state.dirty = 127;
										break;
									case -6:
									case -5:
									case KEY_NUM5: {
										boolean startNew = false;
										// A slot named strings[81] starts without asking. Any
										// other slot asks before overwriting. Only a confirmed
										// choice sets option1Value to 1, which starts the new game
										// in the action phase.
										if (SaveMenu.slotNames[gameCanvas.menuChoice].equals(gameCanvas.state.strings[81]) || MessageBox.of(gameCanvas.state).confirm("Do you want to start new game and overwrite existing save game?", 0)) {
											startNew = true;
										}

										if (startNew) {
											gameCanvas.pendingAction = true;
											gameCanvas.option1Value = 1;
										}

										gameCanvas.resetKeys();
										gameCanvas.state.dirty = 127;
										break;
									}
									default:
										break;
								}
							}
						}
						break;
					}
					case 100: {
						// The title menu rows are rebuilt from text 0 or text 11 on every tick,
						// depending on the build. At most three rows are shown.
						String[] lines = splitText(gameCanvas.texts[MainMIDlet.chineseBuild ? 0 : 11], '\n');
						int rowY = screenHeight - gameCanvas.lineHeight * 3 - 10;
						int visible = 3;
						if (3 > lines.length) {
							visible = lines.length;
						}
						gameCanvas.menuRows = lines;
						gameCanvas.visibleItems = (byte) visible;
						gameCanvas.menuTopIndex = -1;
						gameCanvas.menuRowsTop = rowY;
						if (keyInput != 0) {
							gameCanvas.selectedIndex = moveCursorWrapped(gameCanvas.selectedIndex, gameCanvas.menuRows.length, keyInput, 5);
							switch (keyInput) {
								case -6:
								case -5:
								case KEY_NUM5:
									gameCanvas.pendingAction = true;
									break;
								default:
									break;
							}
							gameCanvas.resetKeys();
						}

						gameCanvas.resetKeys();
						break;
					}
					case 101:
						// Each tutorial script that is running advances its counter every tick. At
						// multiples of menuStep it may show a hint, and it swaps in a scripted
						// key. On all other ticks the key becomes 0, so the player's keys are
						// ignored while a script runs. A later script in this sequence overrides
						// an earlier one's key.
						if(gameCanvas.state.tutorial.skillStarted) {
							if(gameCanvas.state.tutorial.skillStep == gameCanvas.menuStep) {
								//技能
								MessageBox.of(gameCanvas.state).show("Enter the Skill menu", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.skillStep == gameCanvas.menuStep * 2) {
								//选择技能
								MessageBox.of(gameCanvas.state).show("Move the cursor and select Skills", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.skillStep == gameCanvas.menuStep * 3) {
								//点击OK也可以打开技能增强界面
								MessageBox.of(gameCanvas.state).show("Press OK key to open the detailed menu. Here, you can add points and set shortcut key.", null, 2);
								keyInput = KEY_NUM8;
							} else if(gameCanvas.state.tutorial.skillStep == gameCanvas.menuStep * 4) {
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.skillStep == gameCanvas.menuStep * 5) {
								//技能快捷键
								MessageBox.of(gameCanvas.state).show("Shortcut keys below the screen to setup your desired skills.", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.skillStep == gameCanvas.menuStep * 6) {
								keyInput = -7;
							} else if(gameCanvas.state.tutorial.skillStep == gameCanvas.menuStep * 7) {
								keyInput = -7;
								gameCanvas.state.tutorial.skillStarted = false;
							} else {
								keyInput = 0;
							}

							++gameCanvas.state.tutorial.skillStep;
						}

						if(gameCanvas.state.tutorial.compositeStarted) {
							if(gameCanvas.state.tutorial.compositeStep == gameCanvas.menuStep) {
								//融合
								MessageBox.of(gameCanvas.state).show("In the composite menu", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.compositeStep == gameCanvas.menuStep * 2) {
								MessageBox.of(gameCanvas.state).show("Choose Equip then Select Fuse.", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.compositeStep == gameCanvas.menuStep * 3) {
								MessageBox.of(gameCanvas.state).show("Press OK key to open the detailed menu. Choose Fuse.", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.compositeStep == gameCanvas.menuStep * 4) {
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.compositeStep == gameCanvas.menuStep * 5) {
								keyInput = -7;
							} else if(gameCanvas.state.tutorial.compositeStep == gameCanvas.menuStep * 6) {
								keyInput = -7;
								gameCanvas.state.tutorial.compositeStarted = false;
							} else {
								keyInput = 0;
							}

							++gameCanvas.state.tutorial.compositeStep;
						}

						if(gameCanvas.state.tutorial.itemsStarted) {
							if(gameCanvas.state.tutorial.itemsStep == gameCanvas.menuStep) {
								MessageBox.of(gameCanvas.state).show("Enter the Items menu", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.itemsStep == gameCanvas.menuStep * 2) {
								keyInput = KEY_NUM8;
							} else if(gameCanvas.state.tutorial.itemsStep == gameCanvas.menuStep * 3) {
								MessageBox.of(gameCanvas.state).show("Move the cursor and select Equip", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.itemsStep == gameCanvas.menuStep * 4) {
								MessageBox.of(gameCanvas.state).show("Press OK key to open the detailed menu. Choose Equip.", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.itemsStep == gameCanvas.menuStep * 5) {
								keyInput = -7;
							} else if(gameCanvas.state.tutorial.itemsStep == gameCanvas.menuStep * 6) {
								keyInput = -7;
								gameCanvas.state.tutorial.itemsStarted = false;
							} else {
								keyInput = 0;
							}

							++gameCanvas.state.tutorial.itemsStep;
						}

						if(gameCanvas.state.tutorial.embedStarted) {
							if(gameCanvas.state.tutorial.embedStep == gameCanvas.menuStep) {
								//镶嵌
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.embedStep == gameCanvas.menuStep * 2) {
								MessageBox.of(gameCanvas.state).show("Enter the items menu, select weapon", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.embedStep == gameCanvas.menuStep * 3) {
								MessageBox.of(gameCanvas.state).show("Press OK key to open the detailed menu. Choose Embed.", null, 2);
								keyInput = KEY_NUM8;
							} else if(gameCanvas.state.tutorial.embedStep == gameCanvas.menuStep * 4) {
								keyInput = KEY_NUM8;
							} else if(gameCanvas.state.tutorial.embedStep == gameCanvas.menuStep * 5) {
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.embedStep == gameCanvas.menuStep * 6) {
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.embedStep == gameCanvas.menuStep * 7) {
								MessageBox.of(gameCanvas.state).show("Select scroll, confirm", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.embedStep == gameCanvas.menuStep * 8) {
								keyInput = -7;
							} else if(gameCanvas.state.tutorial.embedStep == gameCanvas.menuStep * 9) {
								keyInput = -7;
								gameCanvas.state.tutorial.embedStarted = false;
							} else {
								keyInput = 0;
							}

							++gameCanvas.state.tutorial.embedStep;
						}

						if(gameCanvas.state.tutorial.refineStarted) {
							if(gameCanvas.state.tutorial.refineStep == gameCanvas.menuStep) {
								//精炼
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.refineStep == gameCanvas.menuStep * 2) {
								MessageBox.of(gameCanvas.state).show("Enter the Items menu, select a piece of equipment", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.refineStep == gameCanvas.menuStep * 3) {
								MessageBox.of(gameCanvas.state).show("Press OK key to open the detailed menu. Choose Refine.", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.refineStep == gameCanvas.menuStep * 4) {
								MessageBox.of(gameCanvas.state).show("Select refining stone, confirm", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.refineStep == gameCanvas.menuStep * 5) {
								keyInput = -7;
							} else if(gameCanvas.state.tutorial.refineStep == gameCanvas.menuStep * 6) {
								keyInput = -7;
								gameCanvas.state.tutorial.refineStarted = false;
							} else {
								keyInput = 0;
							}

							++gameCanvas.state.tutorial.refineStep;
						}

						if(gameCanvas.state.tutorial.attrStarted) {
							if(gameCanvas.state.tutorial.attrStep == gameCanvas.menuStep) {
								MessageBox.of(gameCanvas.state).show("Enter the attributes menu", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.attrStep == gameCanvas.menuStep * 2) {
								MessageBox.of(gameCanvas.state).show("There are 4 attributes that you can add points and the detail is shown below.", null, 2);
								keyInput = -7;
							} else if(gameCanvas.state.tutorial.attrStep == gameCanvas.menuStep * 3) {
								keyInput = -7;
								gameCanvas.state.tutorial.attrStarted = false;
							} else {
								keyInput = 0;
							}

							++gameCanvas.state.tutorial.attrStep;
						}

						if(gameCanvas.state.tutorial.achieveStarted) {
							if(gameCanvas.state.tutorial.achieveStep == gameCanvas.menuStep) {
								MessageBox.of(gameCanvas.state).show("Here is the name of the monster you challenged", null, 2);
							} else if(gameCanvas.state.tutorial.achieveStep == gameCanvas.menuStep * 2) {
								MessageBox.of(gameCanvas.state).show("Here is the Achievements which require money", null, 2);
							} else if(gameCanvas.state.tutorial.achieveStep == gameCanvas.menuStep * 3) {
								MessageBox.of(gameCanvas.state).show("Every time you win there is some reward", null, 2);
							} else if(gameCanvas.state.tutorial.achieveStep == gameCanvas.menuStep * 4) {
								MessageBox.of(gameCanvas.state).show("Here you can enter the battle interface. You can wait to see the tutorial or skip directly to its battle.", null, 2);
								keyInput = -6;
								gameCanvas.state.tutorial.achieveStarted = false;
							} else {
								keyInput = 0;
							}

							++gameCanvas.state.tutorial.achieveStep;
						}

						if(gameCanvas.state.tutorial.fightStarted) {
							if(gameCanvas.state.tutorial.fightStep == gameCanvas.menuStep) {
								MessageBox.of(gameCanvas.state).show("Enter the Skills menu", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.fightStep == gameCanvas.menuStep * 2) {
								MessageBox.of(gameCanvas.state).show("Here you can fix or dissolve Wizard", null, 2);
								keyInput = -6;
							} else if(gameCanvas.state.tutorial.fightStep == gameCanvas.menuStep * 3) {
								keyInput = KEY_NUM8;
							} else if(gameCanvas.state.tutorial.fightStep == gameCanvas.menuStep * 4) {
								MessageBox.of(gameCanvas.state).show("Here is the four optional attributes, confirm add points", null, 2);
								keyInput = KEY_NUM8;
							} else if(gameCanvas.state.tutorial.fightStep == gameCanvas.menuStep * 5) {
								keyInput = KEY_NUM8;
							} else if(gameCanvas.state.tutorial.fightStep == gameCanvas.menuStep * 6) {
								keyInput = KEY_NUM8;
							} else if(gameCanvas.state.tutorial.fightStep == gameCanvas.menuStep * 7) {
								keyInput = KEY_NUM8;
							} else if(gameCanvas.state.tutorial.fightStep == gameCanvas.menuStep * 8) {
								MessageBox.of(gameCanvas.state).show("Here you can use wizard fruit to increase magic properties", null, 2);
								keyInput = -7;
							} else if(gameCanvas.state.tutorial.fightStep == gameCanvas.menuStep * 9) {
								keyInput = -7;
								gameCanvas.state.tutorial.fightStarted = false;
							} else {
								keyInput = 0;
							}

							++gameCanvas.state.tutorial.fightStep;
						}

						// onKey returning true means the game has ended and the title returns. The
						// game state and game sprite sets are released, and the title sets are
						// counted again and loaded by the final call with true.
						if(gameCanvas.state.onKey(keyInput)) {
							gameMode = 100;
							gameCanvas.grayscaleMode = false;
							gameCanvas.applyDifficulty();
							gameCanvas.clearState(gameCanvas.state);
							if(gameCanvas.state.openScreen != null) {
								gameCanvas.state.openScreen = null;
							}

							if(gameCanvas.state.levelData != null) {
								gameCanvas.state.levelData = null;
							}

							MessageBox.of(gameCanvas.state);
							MessageBox.dismiss();
							gameCanvas.state.tutorial = null;

							// The fourth value of every skill slot is reset to -1.
							for(int slot = 0; slot < gameCanvas.state.skillBar.slots.size(); ++slot) {
								((SkillSlot)gameCanvas.state.skillBar.slots.elementAt(slot)).values[3] = -1;
							}

							gameCanvas.clearLists();
							ListScreen.cursor = -1;
							gameCanvas.state.level = -1;
							gameCanvas.playMusic(0, -1);
							gameCanvas.loadSprites(4, gameCanvas.iconSprites, false);
							gameCanvas.loadSprites(11, gameCanvas.easySprites, false);
							gameCanvas.loadSprites(12, gameCanvas.normalSprites, false);
							gameCanvas.loadSprites(13, gameCanvas.hardSprites, false);
							gameCanvas.loadSprites(14, gameCanvas.difficultySprites, false);
							gameCanvas.loadSprites(1, gameCanvas.mapLists, true);

							try {
								gameCanvas.coverImage = Image.createImage("/cover.png");
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							// These keys work only while the state is not busy. Both open a screen
							// through startLevel (6 or 15), and the action phase later uses
							// nextMode 4.
							if (keyInput != 0 && !gameCanvas.state.isBusy()) {
								switch(keyInput) {
									case -9:
									case -6:
										if(gameCanvas.heldKey!=0){
											gameCanvas.state.startLevel(0, 6, true);
											gameCanvas.state.pending.removeAllElements();
											gameCanvas.state.pending.trimToSize();
											gameCanvas.nextMode = 4;
										}
										gameCanvas.resetKeys();
										break;
									case -7:
										if( gameCanvas.heldKey!=0&&!gameCanvas.storeOpen) {
											MessageBox.of(gameCanvas.state).show("Game store is not yet open.", null, 2);
										}else if(gameCanvas.heldKey!=0){
											gameCanvas.state.startLevel(0, 15, true);
											gameCanvas.state.pending.removeAllElements();
											gameCanvas.state.pending.trimToSize();
											gameCanvas.nextMode = 4;
										}
										gameCanvas.resetKeys();
										break;
									default:
										break;
								}
							}
						}
						break;
					case 103:
						gameCanvas.saveMenu.handleKey(false, keyInput);
						break;
					case 106:
						// Stage 0 stops the music and waits: one key loads the closing image and
						// moves to stage 1, and the other returns to the title, restoring music if
						// a volume had been set. In stage 1 either key quits, and one of them
						// first makes a platform request.
						switch (gameCanvas.exitStage) {
							case 0:
								gameCanvas.musicEnabled = true;
								gameCanvas.playMusic(-1, -1);
								gameCanvas.musicEnabled = false;
								if (keyInput == -6) {
									try {
										gameCanvas.lastImage = Image.createImage("/logo/last.png");
									} catch (IOException ignored) {
									}

									gameCanvas.bgImage = null;
									System.gc();
									gameCanvas.exitStage = 1;
									gameCanvas.resetKeys();
								}

								if (keyInput == -7) {
									GameCanvas.musicMuted = false;
									gameCanvas.bgImage = null;
									System.gc();
									gameCanvas.resetKeys();
									if (gameCanvas.lastMusic > 0) {
										gameCanvas.musicEnabled = true;
										gameCanvas.volumeLevel = (byte) gameCanvas.lastMusic;
										gameCanvas.playMusic(0, -1);
									} else {
										gameCanvas.musicEnabled = false;
									}

									gameMode = 100;
								}
								break;
							case 1:
								if (keyInput == -6) {
									try {
										MainMIDlet.instance.platformRequest(Splash.storeUrl);
									} catch (Exception ignored) {
									}

									MainMIDlet.quit();
									gameCanvas.resetKeys();
								}

								if (keyInput == -7) {
									MainMIDlet.quit();
									gameCanvas.resetKeys();
								}
								break;
							default:
								break;
						}
						break;
					case 107: {
						// Moves on the raw heldKey over five volume levels (0 to 4) with wrap.
						// resetKeys right after means each press moves the cursor once.
						gameCanvas.selectedIndex = moveCursorWrapped(gameCanvas.selectedIndex, 5, gameCanvas.heldKey, 5);
						gameCanvas.resetKeys();
						switch (keyInput) {
							case -6:
							case -5:
							case KEY_NUM5:
								gameCanvas.pendingAction = true;
								gameCanvas.resetKeys();
								break;
							default:
								break;
						}
						break;
					}
					case 108:
						// paint advances introTicks and shows group introTicks/3, so the intro
						// ends by itself on its last frame. For example, 40 groups end at tick
						// 119.
						if (gameCanvas.introTicks == gameCanvas.introCount * 3 - 1) {
							gameCanvas.pendingAction = true;
							gameCanvas.resetKeys();
						}

						switch (keyInput) {
							case -7:
								gameCanvas.pendingAction = true;
								gameCanvas.resetKeys();
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}

				if (paused) {
					sleepMillis(40);
				} else {
					GameCanvas gameCanvas1 = this;
					switch(gameMode) {
						case 2:
							if (gameCanvas1.pendingAction) {
								gameMode = gameCanvas1.previousMode;
								// Returning from the options, help or about page puts the title
								// cursor back on the row that opened it.
								gameCanvas1.selectedIndex = 2;
								gameCanvas1.pendingAction = false;
							}
							break;
						case 3:
							if (gameCanvas1.pendingAction) {
								gameMode = gameCanvas1.previousMode;
								gameCanvas1.selectedIndex = 3;
								gameCanvas1.pendingAction = false;
							}
							break;
						case 4:
							if (gameCanvas1.pendingAction) {
								gameMode = gameCanvas1.previousMode;
								gameCanvas1.selectedIndex = 4;
								gameCanvas1.pendingAction = false;
							}
							break;
						case 20:
							if (gameCanvas1.pendingAction) {
								if (gameCanvas1.option1Value == 1) {
									gameCanvas1.saveMenu = null;
									// Title-only sets are released before the game starts. Some
									// use mode 0 and some mode 2, so memory is freed before
									// state.reset and the first level load.
									gameCanvas1.releaseVector(gameCanvas1.mapLists, 0);
									gameCanvas1.releaseVector(gameCanvas1.iconSprites, 0);
									gameCanvas1.releaseVector(gameCanvas1.easySprites, 2);
									gameCanvas1.releaseVector(gameCanvas1.normalSprites, 2);
									gameCanvas1.releaseVector(gameCanvas1.hardSprites, 2);
									gameCanvas1.releaseVector(gameCanvas1.difficultySprites, 2);
									gameCanvas1.coverImage = null;
									gameCanvas1.menuRows = null;
									System.gc();
									gameCanvas1.state.difficulty = gameCanvas1.optionSfx;
									gameCanvas1.state.saveSlot = gameCanvas1.menuChoice;
									gameCanvas1.state.reset();
									gameCanvas1.saveMenu = new SaveMenu(gameCanvas1.state);
									gameCanvas1.saveMenu.startNewGame();
									gameCanvas1.saveMenu = null;
									gameMode = 101;
									gameCanvas1.pendingAction = false;
									break;
								}

								if (gameCanvas1.option1Value == 2) {
									gameCanvas1.saveMenu = null;
									gameMode = gameCanvas1.previousMode;
									gameCanvas1.selectedIndex = 0;
								}

								gameCanvas1.pendingAction = false;
							}
							break;
						case 100:
							if (gameCanvas1.pendingAction) {
								gameCanvas1.handleMenuAction(gameCanvas1.selectedIndex, 0);
								gameCanvas1.pendingAction = false;
							}
							break;
						case 103:
							if (gameCanvas1.pendingAction) {
								gameCanvas1.pendingAction = false;
								gameMode = gameCanvas1.previousMode;
								if (gameCanvas1.previousMode == 100) {
									gameCanvas1.selectedIndex = 1;
								}

								byte code;
								// Only result 1 leaves the title for the game: the title sets are
								// released, mode 101 is entered, and the screen in nextMode, if
								// any, is opened.
								if ((code = gameCanvas1.saveMenu.result()) != 2 && code == 1) {
									gameCanvas1.releaseVector(gameCanvas1.mapLists, 0);
									gameCanvas1.releaseVector(gameCanvas1.easySprites, 0);
									gameCanvas1.releaseVector(gameCanvas1.normalSprites, 0);
									gameCanvas1.releaseVector(gameCanvas1.hardSprites, 0);
									gameCanvas1.releaseVector(gameCanvas1.difficultySprites, 0);
									gameCanvas1.releaseVector(gameCanvas1.iconSprites, 2);
									gameCanvas1.coverImage = null;
									gameCanvas1.menuRows = null;
									System.gc();
									gameMode = 101;
									if (gameCanvas1.nextMode != 0) {
										gameCanvas1.state.startLevel(0, gameCanvas1.nextMode, true);
										ListScreen.cursor = -1;
										ListScreen.offset = 0;
										gameCanvas1.state.pending.removeAllElements();
										gameCanvas1.resetKeys();
									}
								}

								gameCanvas1.saveMenu = null;
							}
							break;
						case 107:
							if (gameCanvas1.pendingAction) {
								if (gameCanvas1.introDone) {
									// On the first run, defaults are set: both regen rates at 50,
									// music on, chapter 1 and stage 0. They are saved at once so
									// later launches skip this.
									if (!ResourceFlags.initialized) {
										gameCanvas1.state.regenRates[0] = 50;
										gameCanvas1.state.regenRates[1] = 50;
										gameCanvas1.state.musicSetting = 1;
										gameCanvas1.state.applySettings();
										gameCanvas1.state.chapter = 1;
										gameCanvas1.state.stage = 0;
										ResourceFlags.initialized = true;
										gameCanvas1.saveMenu.save();
									}

									gameCanvas1.saveMenu = null;
									gameCanvas1.fadeStep = 0;
									gameCanvas1.pageLines = wrapText(gameCanvas1.texts[3], screenWidth - 20, false, 0, true);
									gameCanvas1.pageLinesAlt = wrapText(gameCanvas1.texts[12], screenWidth - 20, false, 0, true);
									gameCanvas1.difficultyTexts = splitText(gameCanvas1.texts[14], '\n');
									gameCanvas1.sendingNotice = wrapText("Sending text messages.. Do not exit the game. Do not reply to this message manually. Please wait patiently to complete the payment operations....", screenWidth - 20, false, 0, true);
									gameCanvas1.chineseNotice = wrapText("\u7528\u6237\u60a8\u597d\uff01\u6b64\u624b\u673a\u5e10\u53f7\u6682\u65f6\u65e0\u6cd5\u5b8c\u6210\u901a\u4fe1\u8d26\u6237\u652f\u4ed8\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u4f7f\u7528\u5176\u4ed6\u652f\u4ed8\u65b9\u5f0f\u8d2d\u4e70\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01\u8be6\u60c5\u8bf7\u54a8\u8be24000000000\uff0c\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenWidth - 20, false, 0, true);
									// Texts 3 and 12 are freed after wrapping, so later code must
									// use pageLines and pageLinesAlt instead.
									gameCanvas1.texts[3] = null;
									gameCanvas1.texts[12] = null;
								}

								// The volume chosen on this screen becomes the music setting.
								// Level 0 turns music off and any other level starts the title
								// track.
								if (gameCanvas1.selectedIndex == 0) {
									gameCanvas1.musicEnabled = false;
									gameCanvas1.volumeLevel = 0;
									gameCanvas1.lastMusic = 0;
								} else {
									gameCanvas1.musicEnabled = true;
									gameCanvas1.volumeLevel = (byte) gameCanvas1.selectedIndex;
									gameCanvas1.lastMusic = gameCanvas1.selectedIndex;
									gameCanvas1.playMusic(0, -1);
								}
								gameCanvas1.introCount = ((short[])gameCanvas1.introSprites.elementAt(1)).length;
								// An intro with one group or none is skipped, and its set is freed
								// at once.
								if (gameCanvas1.introCount <= 1) {
									gameMode = 100;
									gameCanvas1.releaseVector(gameCanvas1.introSprites, 2);
								} else {
									gameMode = 108;
								}

								if (!gameCanvas1.introDone) {
									gameCanvas1.selectedIndex = 107;
								} else {
									gameCanvas1.selectedIndex = 0;
								}

								gameCanvas1.pendingAction = false;
								gameCanvas1.introDone = false;
							}
							break;
						case 108:
							if (gameCanvas1.pendingAction) {
								gameCanvas1.pendingAction = false;
								gameMode = 100;
								gameCanvas1.releaseVector(gameCanvas1.introSprites, 2);
							}
							break;
						default:
							break;
					}

					refreshScreen();
				}

				long now;
				// Sleeps for the rest of the 40 ms tick. For example, a tick that took 15 ms
				// sleeps 25 ms, and one that took longer does not sleep.
				if ((now = System.currentTimeMillis()) - lastTime < 40L) {
					Thread.sleep(40L - (now - lastTime));
				}

				lastTime = System.currentTimeMillis();
				++frameCounter;
			}

			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Stores the scroll range and moves selectedIndex within it without wrapping. Both key groups
	 * end the page through pendingAction and request a full redraw.
	 */
	private void setScroll(int total, int keyCode) {
		scrollOffset = (short) total;
		if (keyCode != 0) {
			selectedIndex = moveCursorWrapped(selectedIndex, total, keyCode, 2);
			switch (keyCode) {
				case -8:
				case -7:
					pendingAction = true;
					resetKeys();
					state.dirty = 127;
					break;
				case -6:
				case -5:
				case KEY_NUM5:
					pendingAction = true;
					resetKeys();
					state.dirty = 127;
					return;
				default:
					break;
			}
		}
	}

	/**
	 * Autosave and the in-game save option are refused on these levels. The list differs from
	 * canSave: 40, 45 and 47 appear only here and 52 only there.
	 */
	private boolean isNoSaveLevel() {
		return state.level == 2 || state.level == 5 || state.level == 7 || state.level == 9 || state.level == 12 || state.level == 15 || state.level == 16 || state.level == 17 || state.level == 18 || state.level == 21 || state.level == 24 || state.level == 27 || state.level == 28 || state.level == 31 || state.level == 33 || state.level == 34 || state.level == 38 || state.level == 40 || state.level == 43 || state.level == 45 || state.level == 47 || state.level == 48 || state.level == 49;
	}

	public final boolean canSave() {
		return state.level == 2 || state.level == 5 || state.level == 7 || state.level == 9 || state.level == 12 || state.level == 15 || state.level == 16 || state.level == 17 || state.level == 18 || state.level == 21 || state.level == 24 || state.level == 27 || state.level == 28 || state.level == 31 || state.level == 33 || state.level == 34 || state.level == 38 || state.level == 43 || state.level == 48 || state.level == 49 || state.level == 52;
	}

	/**
	 * action is the selected menu row. The second argument picks between two behaviours for some
	 * rows: 0 is the form used from the title. Only the branch that returns to the title from an
	 * archive returns true.
	 */
	public final boolean handleMenuAction(int action, int difficulty) {
		switch (action) {
			case 0:
				if (difficulty == 0) {
					previousMode = gameMode;
					gameMode = 20;
					saveMenu = new SaveMenu(state);
					archiveMode = 0;
					selectedIndex = 0;
					optionSfx = 0;
					option1Value = 0;
					menuChoice = 0;
					break;
				}
				if (difficulty == 1) {
					if (isNoSaveLevel()) {
						MessageBox.of(state).show("Unable to save game", null, 2);
						break;
					}
					saveMenu = new SaveMenu(state);
					boolean flag = false;
					// An empty slot saves without asking. An occupied slot asks first, and then a
					// missing slot shows an error instead of saving.
					if (SaveMenu.slotNames[state.saveSlot].equals(state.strings[81]) || MessageBox.of(state).confirm(getText(4, 6), 0)) {
						flag = true;
					}

					if (flag) {
						if (!saveMenu.hasSlot(state.saveSlot + 1)) {
							MessageBox.of(state).show(getText(4, 5), null, 2);
							break;
						}
						SaveMenu.slotNames[state.saveSlot] = state.strings[82 + state.saveSlot];
						saveMenu.save();
						saveMenu = null;
						MessageBox.of(state).show(getLine(texts[4], 4), null, 2);
					}
				}
				break;
			case 1:
				if (difficulty == 0) {
					saveMenu = new SaveMenu(state);
					previousMode = gameMode;
					gameMode = 103;
					menuActive = false;
					break;
				}
				if (difficulty == 1) {
					saveMenu = new SaveMenu(state);
					previousMode = gameMode;
					gameMode = 103;
					menuActive = false;
				}
				break;
			case 2:
				previousMode = gameMode;
				gameMode = 2;
				menuChoice = 0;
				optionSfx = volumeLevel;
				// Copies the stored rates into the editors' 0 to 9 scale, so a rate of 70 shows as
				// option 7.
				option1Value = state.regenRates[0] / 10;
				option2Value = state.regenRates[1] / 10;
				musicOption = state.musicSetting;
				break;
			case 3:
				if (difficulty != 0 && difficulty != 1) {
					break;
				}
				previousMode = gameMode;
				gameMode = 3;
				selectedIndex = 0;
				break;
			case 4:
				if (difficulty == 0) {
					previousMode = gameMode;
					gameMode = 4;
					selectedIndex = 0;
					break;
				}
				// Returns to the title from a game that has an archive. The title sets are counted
				// and then loaded by the final call with true.
				if (difficulty == 1 && state.hasArchive()) {
					ListScreen.cursor = -1;
					state.level = -1;
					loadSprites(4, iconSprites, false);
					loadSprites(11, easySprites, false);
					loadSprites(12, normalSprites, false);
					loadSprites(13, hardSprites, false);
					loadSprites(14, difficultySprites, false);
					loadSprites(1, mapLists, true);

					try {
						coverImage = Image.createImage("/cover.png");
					} catch (IOException e) {
						e.printStackTrace();
					}

					gameMode = 100;
					selectedIndex = 0;
					playMusic(0, -1);
					SoundSettings.dirty = false;
					return true;
				}
				break;
			case 5:
				// In one build, exit runs on a separate thread through ExitTask. The other paths
				// save before quitting.
				if (MainMIDlet.chineseBuild) {
					(new Thread(new ExitTask(this))).start();
					break;
				}
				saveMenu = new SaveMenu(state);
				saveMenu.save();
				saveMenu = null;
				exitRequested = true;
				MainMIDlet.quit();
				break;
			case 6:
				saveMenu = new SaveMenu(state);
				saveMenu.save();
				saveMenu = null;
				exitRequested = true;
				MainMIDlet.quit();
				break;
			default:
				break;
		}

		return false;
	}

	private void drawMenuBar(Graphics g) {
		if (menuRows != null) {
			String[] lines = menuRows;
			int[] widths = new int[lines.length];
			int maxWidth = font.stringWidth(lines[0]);
			widths[0] = maxWidth;
			for (int i = 1; i < lines.length; ++i) {
				int width = font.stringWidth(lines[i]);
				widths[i] = width;
				if (maxWidth < width) {
					maxWidth = width;
				}
			}

			if (gameMode != 101) {
				int menuFrame;
				// Outside one build, row 5 shows icon frame 6.
				if (!MainMIDlet.chineseBuild && selectedIndex == 5) {
					menuFrame = 6;
				} else {
					menuFrame = selectedIndex;
				}
				drawSprite(g, iconSprites, screenWidth / 2, screenHeight - 25, menuFrame, -1, null);
				// The arrows move out 7 to 9 pixels from the icon as frameCounter advances.
				int bounce = frameCounter / 2 % 3 + 1 + 6;
				drawSprite(g, menuSprites, screenWidth / 2 - 42 - bounce, screenHeight - 25 + 9, 4, 0, null);
				drawSprite(g, menuSprites, screenWidth / 2 + 42 + bounce, screenHeight - 25 + 9, 4, 1, null);
			}
		}

	}

	protected final void paint(Graphics g) {
		try {
			g.setFont(font);
			switch (gameMode) {
				case 0:
				case 1:
				case 100:
					if (coverImage != null) {
						switch (fadeStep) {
							case 0:
								if (gameMode != 100) {
									// Steps through the splash frames, waiting frameDelay ticks on
									// each. After the last frame, frameCounter is set to 1 so the
									// splash loop in run exits.
									if (Splash.frames != null && Splash.frameIndex < Splash.frames.length) {
										g.setColor(Splash.colors[Splash.frameIndex]);
										g.fillRect(0, 0, screenWidth, screenHeight);
										g.drawImage(Splash.frames[Splash.frameIndex], screenWidth >> 1, screenHeight >> 1, 3);
										if (splashTicks >= Splash.frameDelay) {
											Splash.frameIndex++;
											splashTicks = 0;
										}
										if (Splash.frameIndex >= Splash.frames.length) {
											frameCounter = 1;
										}
									}
									break;
								}
								g.drawImage(coverImage, screenWidth >> 1, screenHeight >> 1, 3);
								break;
							case 1:
								g.setColor(0);
								g.fillRect(0, 0, screenWidth, screenHeight);
								break;
							default:
								break;
						}
					}

					if (gameMode == 100) {
						drawMenuBar(g);
						break;
					}
					if (gameMode == 0) {
						formatText(getLine(texts[4], 0), new String[]{String.valueOf(frameCounter)});
					}
					break;
				case 2: {
					drawPanel(g, 0, 0, screenWidth, screenHeight, 1248525, 12, 12, 1, 5, 0);
					int bounce = frameCounter / 2 % 3 + 1;
					drawTwoToneText("Sounds", screenWidth / 2 - 40 - font.stringWidth("Sounds") / 2, 46, g, 16777215, 0, 20);
					if (optionSfx == 0) {
						drawSprite(g, menuSprites, screenWidth / 2 + 40, 48, 15, 2, null);
					} else {
						// The volume bar's clip widens 5 pixels per level above 1: level 1 shows 4
						// pixels and level 4 shows 19.
						short[] clip = {(short) (screenWidth / 2 + 40 - 9), 45, (short) (screenWidth / 2 + 40 - 9 + 4 + 5 * (optionSfx - 1)), 65};
						drawSprite(g, menuSprites, screenWidth / 2 + 40, 48, 15, 0, null);
						drawSprite(g, menuSprites, screenWidth / 2 + 40, 48, 15, 1, clip);
					}

					drawSprite(g, menuSprites, screenWidth / 2 + 40 - 22 - (menuChoice == 0 ? bounce : 0), 55, 4, 0, null);
					drawSprite(g, menuSprites, screenWidth / 2 + 40 + 22 + (menuChoice == 0 ? bounce : 0), 55, 4, 1, null);
					drawTwoToneText("HP Regeneration", screenWidth / 2 - 40 - font.stringWidth("HP Regeneration") / 2, 106, g, 16777215, 0, 20);
					String hpText = state.regenRates[0] + "%";
					if (state.regenRates[0] == 0) {
						hpText = "No ";
					}

					drawTwoToneText(hpText, screenWidth / 2 + 40 - font.stringWidth(hpText) / 2, 106, g, 16777215, 0, 20);
					drawSprite(g, menuSprites, screenWidth / 2 + 40 - 22 - (menuChoice == 1 ? bounce : 0), 115, 4, 0, null);
					drawSprite(g, menuSprites, screenWidth / 2 + 40 + 22 + (menuChoice == 1 ? bounce : 0), 115, 4, 1, null);
					ListScreen.drawSoftKeys(g, "OK", "Back", 10, screenHeight - 4, 0);
					drawTwoToneText("MP Regeneration", screenWidth / 2 - 40 - font.stringWidth("MP Regeneration") / 2, 166, g, 16777215, 0, 20);
					String mpText = state.regenRates[1] + "%";
					if (state.regenRates[1] == 0) {
						mpText = "No ";
					}

					drawTwoToneText(mpText, screenWidth / 2 + 40 - font.stringWidth(mpText) / 2, 166, g, 16777215, 0, 20);
					drawSprite(g, menuSprites, screenWidth / 2 + 40 - 22 - (menuChoice == 2 ? bounce : 0), 175, 4, 0, null);
					drawSprite(g, menuSprites, screenWidth / 2 + 40 + 22 + (menuChoice == 2 ? bounce : 0), 175, 4, 1, null);
					drawTwoToneText("Music", screenWidth / 2 - 40 - font.stringWidth("Music") / 2, 226, g, 16777215, 0, 20);
					String musicText;
					if (musicOption == 0) {
						musicText = "Off";
					} else {
						musicText = "On";
					}

					drawTwoToneText(musicText, screenWidth / 2 + 40 - font.stringWidth(musicText) / 2, 226, g, 16777215, 0, 20);
					drawSprite(g, menuSprites, screenWidth / 2 + 40 - 22 - (menuChoice == 3 ? bounce : 0), 235, 4, 0, null);
					drawSprite(g, menuSprites, screenWidth / 2 + 40 + 22 + (menuChoice == 3 ? bounce : 0), 235, 4, 1, null);
					ListScreen.drawSoftKeys(g, "OK", "Back", 10, screenHeight - 4, 16777215);
					break;
				}
				case 3:
					this.drawPanel(g, 0, 0, screenWidth, screenHeight, 1248525, 12, 12, 1, 5, 0);
					MessageBox.of(state).draw(g, 10, 4, screenWidth - 10, screenHeight - 25, this.pageLines, this.selectedIndex, null, 16777215, 0, true);
					ListScreen.drawSoftKeys(g, "OK", "Back", 10, screenHeight - 4, 16777215);
					break;
				case 4:
					this.drawPanel(g, 0, 0, screenWidth, screenHeight, 1248525, 12, 12, 1, 5, 0);
					MessageBox.of(state).draw(g, 10, 4, screenWidth - 10, screenHeight - 25, this.pageLinesAlt, this.selectedIndex, null, 16777215, 0, true);
					ListScreen.drawSoftKeys(g, "OK", "Back", 10, screenHeight - 4, 16777215);
					break;
				case 20:
					this.drawPanel(g, 0, 0, screenWidth, screenHeight, 0, 16, 16, 1, 5, 0);
					if (this.archiveMode == 0) {
						this.drawSprite(g, this.difficultySprites, screenWidth / 2, screenHeight / 2, 0, this.optionSfx, null);
						if (this.optionSfx == 0) {
							this.drawSprite(g, this.easySprites, screenWidth / 2, screenHeight / 2, this.frameCounter / 3, -1, null);
						}

						if (this.optionSfx == 1) {
							this.drawSprite(g, this.normalSprites, screenWidth / 2, screenHeight / 2, this.frameCounter / 3, -1, null);
						}

						if (this.optionSfx == 2) {
							this.drawSprite(g, this.hardSprites, screenWidth / 2, screenHeight / 2, this.frameCounter / 3, -1, null);
						}

						this.statusLines = wrapText(this.difficultyTexts[this.optionSfx], screenWidth - 20, false, 0, true);
						MessageBox.of(this.state).draw(g, 10, this.bodyTop, screenWidth - 10, screenHeight - this.bodyTop - 25, this.statusLines, this.selectedIndex, null, 16777215, 0, true);
					} else if (this.archiveMode == 1) {
						solidOutlineText("Select the archive to start the game", screenWidth / 2 - font.stringWidth("Select the archive to start the game") / 2, 20, g, 16777215, 0);
						if (this.saveMenu != null) {
							this.saveMenu.paintSlots(g, this.menuChoice);
						}
					}

					ListScreen.drawSoftKeys(g, "OK", "Back", 10, screenHeight - 4, 16777215);
					break;
				case 101:
					if (grayscaleMode) {
						// Renders the game into a new offscreen image each frame. Setting dirty
						// bit 1 first makes the state draw everything, because the new image
						// starts blank.
						offscreenImage = Image.createImage(screenWidth, screenHeight);
						offscreenGraphics = offscreenImage.getGraphics();
						state.dirty |= 1;
						state.paint(offscreenGraphics);
						int width = offscreenImage.getWidth();
						int height = offscreenImage.getHeight();
						int[] pixels = new int[width * height];
						offscreenImage.getRGB(pixels, 0, width, 0, 0, width, height);
						offscreenImage = null;
						// convert the rendered frame to grayscale
						for (int p = 0; p < pixels.length; p++) {
							int alpha = pixels[p] >> 24;
							// The gray value weights red, green and blue as 3:6:1. For example,
							// 200, 100, 50 gives 125. Pure white pixels stay white with their alpha.
							int gray = ((pixels[p] >> 16 & 0xff) * 3 + (pixels[p] >> 8 & 0xff) * 6 + (pixels[p] & 0xff)) / 10;
							if ((pixels[p] & 0xffffff) == 16777215) {
								pixels[p] = alpha << 24 | 16777215;
							} else {
								pixels[p] = alpha << 24 | gray << 16 | gray << 8 | gray;
							}
						}
						// The last argument keeps the stored alpha values when the gray pixels are
						// drawn.
						g.drawRGB(pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
					} else {
						state.paint(g);
						if (state.showBanner) {
							// The banner plays for 36 frames, changing animation group every third
							// frame, and then hides.
							drawSprite(g, bannerSprites, screenWidth / 2, screenHeight / 2, state.bannerTimer / 3, -1, null);
							drawSprite(g, hudSprites, screenWidth / 2, 200, 1, 3, null);
							drawOutlinedText(achievementNames[state.bannerIndex],
									screenWidth / 2,
									200 + (30 - font.getHeight()) / 2,
									g, 16777215, 0, 17);
							state.bannerTimer++;
							if (state.bannerTimer == 36) {
								state.bannerTimer = 0;
								state.showBanner = false;
							}
						}
					}
					// The menu bar is not drawn while the state is busy, unless menu rows are set.
					if (state.isBusy() && menuRows == null) {
						break;
					}
					drawMenuBar(g);
					break;
				case 102:
					clearScreen(g);
					g.setColor(16777215);
					g.drawString(getLine(texts[4], 7), screenWidth / 2 - font.stringWidth(getLine(texts[4], 7)) / 2, screenHeight / 2 - font.getHeight() / 2, 0);
					return;
				case 103:
					if (saveMenu != null) {
						saveMenu.paint(g);
					}
					break;
				case 106:
					clearScreen(g);
					if (exitStage == 0) {
						solidOutlineText("Exit the game?", screenWidth / 2 - font.stringWidth("Exit the game?") / 2, screenHeight / 2, g, 16777215, 0);
					} else if (lastImage != null) {
						g.drawImage(lastImage, screenWidth >> 1, screenHeight >> 1, 3);
					}
					ListScreen.drawSoftKeys(g, "OK", "Back", 10, screenHeight - 4, 16777215);
					break;
				case 107: {
					int top = (screenHeight - 60) / 2;
					clearScreen(g);
					drawSprite(g, iconSprites, screenWidth / 2, top, 7, 0, null);
					int bounce = frameCounter / 2 % 3 + 1;
					if (selectedIndex == 0) {
						drawSprite(g, menuSprites, screenWidth / 2, top + 28, 15, 2, null);
					} else {
						short[] clip = {(short) (screenWidth / 2 - 9), (short) (top + 25),
								(short) (screenWidth / 2 - 9 + 4 + 5 * (selectedIndex - 1)), (short) (top + 45)};
						drawSprite(g, menuSprites, screenWidth / 2, top + 28, 15, 0, null);
						drawSprite(g, menuSprites, screenWidth / 2, top + 28, 15, 1, clip);
					}

					drawSprite(g, menuSprites, screenWidth / 2 - 22 - bounce, top + 35, 4, 0, null);
					drawSprite(g, menuSprites, screenWidth / 2 + 22 + bounce, top + 35, 4, 1, null);
					String[] hintLines = wrapText("Closing game music can improve the speed of the game.", screenWidth - 20, false, 0, true);
					g.setColor(16777215);
					if (hintLines.length > 1) {
						solidOutlineText("Closing game music can", screenWidth / 2 - font.stringWidth("Closing game music can") / 2, 185, g, 16777215, 0);
						solidOutlineText("Improve game speed", screenWidth / 2 - font.stringWidth("Improve game speed") / 2, 205, g, 16777215, 0);
					} else {
						solidOutlineText("Closing game music can improve the speed of the game.", screenWidth / 2 - font.stringWidth("Closing game music can improve the speed of the game.") / 2, 180, g, 16777215, 0);
					}

					ListScreen.drawSoftKeys(g, "OK", "", 5, screenHeight, 16777215);
					break;
				}
				case 108: {
					clearScreen(g);
					introTicks++;
					int frame = introTicks / 3;
					drawSprite(g, introSprites, screenWidth / 2, screenHeight / 2, frame, -1, null);
					// white flash over the intro at fixed frames
					if (frame >= 30 && frame <= 34 || frame >= 152 && frame <= 154) {
						if (frame <= 32) {
							// Frames 30 to 34 give 33, 66, 99, 66 and 33 percent, and frames 152
							// to 154 give 33, 66 and 99. Then 99 percent becomes alpha 252.
							flashPercent = (frame - 29) * 33;
						} else if (frame <= 37) {
							flashPercent = (35 - frame) * 33;
						} else {
							flashPercent = (frame - 151) * 33;
						}
						int alpha = flashPercent * 255 / 100;
						int argb = alpha << 24 | 0xffffff;
						// DirectGraphics fills with an ARGB color, which draws the translucent
						// white that plain Graphics colors cannot.
						DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
						directGraphics.fillPolygon(new int[]{0, screenWidth, screenWidth, 0}, 0,
								new int[]{0, 0, screenHeight, screenHeight}, 0, 4, argb);
					}

					ListScreen.drawSoftKeys(g, "", "Skip", 10, screenHeight - 4, 16777215);
					break;
				}
				default:
					break;
			}

			// The loading overlay covers whatever the mode drew and returns early, so no
			// MessageBox is drawn while loading.
			if (loadPercent > 0 && running) {
				clearScreen(g);
				int titleY = screenHeight / 4;
				g.setColor(16777215);
				g.drawString(loadPercent + "%", screenWidth - 50, screenHeight - 30, 0);

				if (state != null && state.level >= 0) {
					animFrame++;
					if (animFrame > 1000) {
						animFrame = 0;
					}
					drawSprite(g, progressSprites, screenWidth / 2, screenHeight - 10, animFrame / 2 % 12, -1, null);
					// During a level load, the overlay shows the level name from text 7, a
					// recommended level from text 16 unless that line is "0", and the tip chosen
					// in loadMap from text 9.
					String levelText = getLine(texts[7], state.level);
					int textWidth = font.stringWidth(levelText);
					int textX = screenWidth - textWidth >> 1;
					g.setColor(16777215);
					g.drawString(levelText, textX + 2, titleY - font.getHeight() / 2, 20);
					String levelRequirement;
					if (!(levelRequirement = getLine(texts[16], state.level)).equals("0")) {
						String requirementText = "Recommended Level" + levelRequirement + "   ";
						int requirementWidth = font.stringWidth(requirementText);
						int requirementX = screenWidth - requirementWidth >> 1;
						g.setColor(16777215);
						g.drawString(requirementText, requirementX + 2, titleY - font.getHeight() / 2 + 30, 20);
					}

					String[] textLines = wrapText(getLine(texts[9], tipIndex), screenWidth - 40, false, 0, true);
					g.setColor(16777215);
					solidOutlineText("Game Tips:", screenWidth / 2 - font.stringWidth("Game Tips:") / 2, screenHeight / 2 - 15, g, 16777215, 0);
					if (textLines.length > 1) {
						MessageBox.of(state).draw(g, 20, screenHeight / 2 + 10, screenWidth - 40, 150, textLines, 0, null, 16777215, 0, false);
						return;
					}
					solidOutlineText(getLine(texts[9], tipIndex), screenWidth / 2 - font.stringWidth(getLine(texts[9], tipIndex)) / 2, screenHeight / 2 + 10, g, 16777215, 0);
					return;
				}
				return;
			}

			// The current MessageBox, if any, is drawn last, above every mode.
			if (MessageBox.current == null) {
				return;
			}

			MessageBox.of(state).draw(g);
		} catch (Exception ignored) {
		}

	}

	private static void clearScreen(Graphics g) {
		g.setColor(2296324);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Adds colorStep to each 8-bit channel of a packed RGB value and clamps the result to 0..255.
	 * For example, 0x102030 with -40 gives red 0, green 0 and blue 8.
	 */
	static void setColorGradient(Graphics g, int gradientFactor, int colorStep) {
		int[] channels = new int[3];

		for(int i = 0; i < 3; ++i) {
			channels[i] = gradientFactor >> (i << 3) & 255;
			channels[i] += colorStep;
			channels[i] = Math.min(255, Math.max(0, channels[i]));
		}

		g.setColor(channels[2], channels[1], channels[0]);
	}

	protected final void resetKeys() {
		this.keyReleasedFlag = 0;
		this.heldKey = 0;
		this.keyHoldTimer = 0;
		this.repeatTimer = 0;
	}

	/**
	 * Called once per tick. While a key is held it is returned every tick until a handler calls
	 * resetKeys. A release is applied only after the key has been read, so a press and release
	 * between two ticks still delivers the key once, and then a 16-tick repeat timer starts.
	 */
	protected final int pollKey() {
		int key = 0;
		if (this.repeatTimer > 0) {
			--this.repeatTimer;
		}

		if (this.keyHoldTimer > 0) {
			--this.keyHoldTimer;
			key = 0;
		} else if (this.heldKey != 0) {
			key = this.heldKey;
			if (this.keyHoldTimer < 0) {
				this.keyHoldTimer = 0;
			}
		}

		if (this.keyReleasedFlag != 0) {
			this.keyReleasedFlag = 0;
			this.heldKey = 0;
			this.keyHoldTimer = 0;
			this.repeatTimer = 16;
		}

		return key;
	}

	/**
	 * Only releasing the held key matters. The release is applied in pollKey, not here, which
	 * keeps the game thread's view of the keys consistent.
	 */
	protected final void keyReleased(int keycode) {
		if (this.heldKey != 0 && this.heldKey == keycode) {
			this.keyReleasedFlag = -1;
			if (this.repeatTimer <= 0) {
				this.repeatTimer = 8;
			}

		}
	}

	protected final void keyPressed(int keycode) {
		// Remaps the code before anything else sees it.
		if (this.keyMap != null) {
			for(int i = 0; i < this.keyMap.length; i += 2) {
				if (keycode == this.keyMap[i]) {
					keycode = this.keyMap[i + 1];
					break;
				}
			}
		}

		if (this.heldKey != keycode) {
			// A new key replaces the held one. With no key held and the repeat timer expired, the
			// timer is set to -1, and pollKey treats that the same as 0.
			if (this.heldKey == 0 && this.repeatTimer <= 0) {
				this.keyHoldTimer = -1;
			} else {
				this.keyHoldTimer = 0;
			}

			this.heldKey = keycode;
			this.keyReleasedFlag = 0;
		}

		// any key resumes from the pause screen
		if (gameMode == 102) {
			this.heldKey = 100;
			keycode = this.heldKey;
			// With firstRun false, a key here quits instead of resuming.
			if (!this.firstRun) {
				this.exitRequested = true;
				MainMIDlet.quit();
			}

			if (keycode == 100) {
				System.gc();
				gameMode = this.savedMode;
				this.paused = false;
				// Resuming restores the saved mode, replays the last track, closes and reshows any
				// open screen, and sets dirty bit 2.
				this.playMusic(this.currentTrack, this.currentLoop);
				if (this.state != null) {
					if (this.state.openScreen != null) {
						this.state.openScreen.close();
						this.state.openScreen.visible = true;
					}

					this.state.dirty |= 2;
				}
			}

			this.resetKeys();
		}

	}

	/**
	 * Stops and closes the music and switches to the pause screen. savedMode is kept if the mode
	 * is already 102, so a second hide does not lose the mode to return to.
	 */
	protected final void hideNotify() {
		if (!this.wasBackgrounded) {
			playMusic(-1, 0);
			if (gameMode != 102) {
				savedMode = gameMode;
			}

			gameMode = 102;
			paused = true;
		}
	}

	/**
	 * Requests a full redraw. The mode stays on the pause screen until a key resumes it.
	 */
	protected final void showNotify() {
		this.paused = false;
		this.wasBackgrounded = false;
		if (this.state != null) {
			this.state.dirty = 127;
		}
	}

	/**
	 * Returns the screen point of one part of a set's animation group, found by adding the part's
	 * offset to x and y. Returns null for a set that is not loaded, an empty group or a part index
	 * past the end.
	 */
	final short[] getSpritePoint(short[] reference, Vector list, int x, int y, int groupIndex, int index) {
		if (list.size() < 2) {
			return null;
		}
		short[] spriteGroups = (short[]) list.elementAt(1);
		int spriteIndex = groupIndex % spriteGroups.length;
		int[] frames = frameData[spriteGroups[spriteIndex]];

		if (frames.length <= 0) {
			return null;
		}
		if (index > frames.length - 1) {
			return null;
		}
		int offsetX = (frames[index] >> 10 & 1023) - 512;
		int offsetY = (frames[index] & 1023) - 512;
		return new short[]{(short)(offsetX + x), (short)(offsetY + y)};
	}

	/**
	 * Draws one character per part of the group, up to the shorter of the two. The glyph group is
	 * 12 when the part's sprite uses image 3 and 7 otherwise. Each character moves left by half
	 * the text width plus 7; for example, 8-pixel glyphs and "123" move left by 19.
	 */
	final void drawText(Graphics g, Vector set, int x, int y, int groupIndex, String text, short[] clip) {
		if (set.size() < 2) {
			return;
		}

		short[] groups = (short[]) set.elementAt(1);
		int group = groupIndex % groups.length;
		int[] frames = frameData[groups[group]];
		if (frames.length <= 0) {
			return;
		}

		for(int i = 0; i < frames.length && i < text.length(); ++i) {
			int imageIndex = frames[i] >> 20 & 4095;
			int offsetX = (frames[i] >> 10 & 1023) - 512;
			int offsetY = (frames[i] & 1023) - 512;
			int idx = imageIndex << 1;
			int charWidth = spriteData[idx + 1] >> 12 & 4095;
			int digitGroup = 7;
			if ((spriteData[idx] >> 22 & 1023) == 3) {
				digitGroup = 12;
			}

			drawStringSprites(g, x + offsetX - charWidth * text.length() / 2 - 7, y + offsetY, (new StringBuffer()).append(text.charAt(i)).toString(), false, clip, digitGroup, charWidth);
		}

	}

	/**
	 * Game sets are released with mode 0, so their images stay loaded until the next pass with bit
	 * 2. Data sets are only emptied, which makes loadMap read them again next time.
	 */
	protected final void clearLists() {
		releaseVector(frameSprites, 0);
		releaseVector(hudSprites, 0);
		releaseVector(playerSprites, 0);
		releaseVector(dropSprites, 0);
		releaseVector(bannerSprites, 0);

		for(int i = 0; i < messageQueues.length; ++i) {
			releaseVector(messageQueues[i], 0);
		}

		dataSet0.removeAllElements();
		dataSet1.removeAllElements();
		dataSet2.removeAllElements();
		dataSet3.removeAllElements();
		dataSet4.removeAllElements();
		dataSet6.removeAllElements();
		dataSet5.removeAllElements();
		dataSet7.removeAllElements();
		dataSet8.removeAllElements();
	}

	public final int getFrameRef(int imageIndex) {
		int frame;
		// Returns the group's last part if its top byte is 255, the marker that drawing skips, and
		// -1 otherwise. The test is shifted: (frame >> 23) & 510 equals 510 only when bits 24 to
		// 31 are all set.
		return ((frame = frameData[imageIndex][frameData[imageIndex].length - 1]) >> 23 & 510) == 510 ? frame : -1;
	}

	public final int getItemValue(int index) {
		// Out-of-range indexes give 0.
		return index >= 0 && index < itemValues.length ? itemValues[index] : 0;
	}

	/**
	 * Moves one reference from the image in the row's current column to the image in the new one,
	 * then frees and loads. Progress is turned off so a difficulty change shows no loading
	 * overlay. index and value must fall inside the table.
	 */
	public final void setVariant(int index, int value) {
		if (variantTable != null) {
			short oldImage = variantTable[index][variantIndex[index]];
			short newImage = variantTable[index][value];
			--imageRefCounts[oldImage];
			++imageRefCounts[newImage];
			variantIndex[index] = (short) value;
			progressEnabled = false;
			adjustRefCounts(null, null, 2);
			progressEnabled = true;
		}
	}

	private void createPlayer(int index) {
		try {
			// For example, id 3 loads /3.mid into slot 0, and id 22 loads /22.wav into slot 2. If
			// creation fails the slot stays null, and the exception from the next use is caught in
			// playMusic.
			if (index > 20) {
				InputStream is = getClass().getResourceAsStream("/" + index + ".wav");
				players[index - 20] = Manager.createPlayer(is, "audio/wav");
			} else {
				InputStream is = getClass().getResourceAsStream("/" + index + ".mid");
				players[0] = Manager.createPlayer(is, "audio/midi");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing while music is disabled. An index of -1 stops and closes the player. A
	 * different track replaces the player, and the same track already playing only has its volume
	 * set again.
	 */
	final void playMusic(int index, int loopCount) {
		if (musicEnabled) {
			try {
				if (index == -1) {
					if (players[0] != null) {
						players[0].stop();
						players[0].close();
						players[0] = null;
					}
					return;
				}

				if (players[0] == null) {
					createPlayer(index);
				} else if (currentTrack != index) {
					players[0].deallocate();
					players[0].close();
					players[0] = null;
					createPlayer(index);
				}

				// already playing: only update the volume
				if (players[0].getState() == Player.STARTED) {
					VolumeControl volume = (VolumeControl) players[0].getControl("VolumeControl");
					if (volume != null) {
						// Volume levels 1 to 4 map to 20 to 80 percent. Level 0 leaves the
						// player's volume as it is.
						switch(volumeLevel) {
							case 1:
								volume.setLevel(20);
								break;
							case 2:
								volume.setLevel(40);
								break;
							case 3:
								volume.setLevel(60);
								break;
							case 4:
								volume.setLevel(80);
								break;
							default:
								break;
						}
					}
					return;
				}

				// Recorded before starting, so keyPressed can replay this track and loop count
				// after a pause.
				currentTrack = (byte) index;
				currentLoop = (byte) loopCount;
				players[0].setLoopCount(loopCount);
				players[0].realize();
				VolumeControl volume = (VolumeControl) players[0].getControl("VolumeControl");
				if (volume != null) {
					switch(volumeLevel) {
						case 1:
							volume.setLevel(20);
							break;
						case 2:
							volume.setLevel(40);
							break;
						case 3:
							volume.setLevel(60);
							break;
						case 4:
							volume.setLevel(80);
							break;
						default:
							break;
					}
				}

				players[0].prefetch();
				players[0].start();
				return;
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Reads each map file in the same field order as loadMap, but only to reach the object count.
	 * It then marks every object entry plus slot 0 as visited. If loadMap's file layout changes,
	 * this reader has to change with it.
	 */
	final void preloadResMaps(boolean warmup) {
		if (sectionOffsets[5] == null) {
			return;
		}
		for (int mapIndex = 0; mapIndex < sectionOffsets[5].length; mapIndex++) {

			String resPath = "/resmap" + mapIndex + ".bin";
			InputStream is = getClass().getResourceAsStream(resPath);
			DataInputStream dis = new DataInputStream(is);
			try {
				try {
					dis.readUTF();
					readArray(dis, 0, 2);
					readArray(dis, 0, 2);
					readArray(dis, 0, 0);
					readArray(dis, 0, 1);
					readArray(dis, 12, 3);
					readArray(dis, 5, 1);
					short shortsLen;
					if ((shortsLen = dis.readShort()) > 0) {
						readArray(dis, shortsLen << 1, 2);
					}

					for (int j = 0; j < 2; ++j) {
						short layerLen = dis.readShort();
						for (int i = 0; i < layerLen; ++i) {
							dis.readShort();
						}
					}

					short textsLen = dis.readShort();
					// One entry per object plus one, matching the sizes of mapTexts and mapInfo in
					// loadMap.
					state.visited[mapIndex] = new byte[textsLen + 1];
					for (int i = 0; i < state.visited[mapIndex].length; i++) {
						state.visited[mapIndex][i] = 1;
					}
				} catch (Exception ignored) {
				}
				dis.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Saves to the current slot without asking, unless the level refuses saving. If the slot is
	 * missing it shows the same error as the manual save.
	 */
	public final void autoSave() {
		if (isNoSaveLevel()) {
			return;
		}
		saveMenu = new SaveMenu(state);
		if (!saveMenu.hasSlot(state.saveSlot + 1)) {
			MessageBox.of(state).show(getText(4, 5), null, 2);
			saveMenu = null;
			return;
		}
		SaveMenu.slotNames[state.saveSlot] = state.strings[82 + state.saveSlot];
		saveMenu.save();
		saveMenu = null;
		MessageBox.of(state).show("Automatically saved!", null, 2);
	}

	/**
	 * At a call site with no throws clause, T is inferred as RuntimeException, and the cast is
	 * erased at run time. The original Throwable, for example an IOException, is thrown unchanged.
	 * The return type lets callers write "throw rethrow(t)" so the compiler sees that the method
	 * ends there.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
