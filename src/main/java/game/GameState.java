package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import billing.TextMessageBilling;

// The game being played: the level and its map, the player, the screen open over the level, the
// settings and the achievements.
final class GameState {

	// pixels the player walks per frame
	private static final int STEP = 4;
	// distinct items the player can carry
	private static final int BAG_SIZE = 20;
	// the levels that earn achievements 10 to 15 (see GameCanvas.achievementDescs)
	private static final int[] LEVEL_ACHIEVEMENTS = {10, 30, 50, 70, 85, 99};

	final GameCanvas canvas;
	// -1 outside a level
	int level = -1;
	int mapIndex, difficulty, saveSlot, chapter, stage;
	// HP and MP regeneration, percent
	byte[] regenRates = new byte[2];
	byte musicSetting;
	// the string table, one entry per line of text 1
	String[] strings;
	// per map, the flags preloadResMaps sets
	byte[][] visited;
	byte[] achievements;

	// the map, as GameCanvas.loadMap fills it
	short[] mapTiles, mapTileSprites, mapShorts;
	byte[] mapHeader;
	int[] mapInts;
	String[][] mapTexts;
	int[][] mapInfo, mapObjects;
	short[][] mapLayers = new short[2][];
	short[] mapSize = new short[12];
	Vector spriteVectors = new Vector();
	Vector mapActors = new Vector();
	Vector mapEffects = new Vector();

	Vector pending = new Vector();
	// repaint mask
	int dirty;
	final int[] tick = new int[1];
	// the screen open over the level
	MenuScreen openScreen;
	Object levelData;
	final SkillBar skillBar = new SkillBar();
	Tutorial tutorial;
	boolean showBanner;
	int bannerTimer, bannerIndex;
	Player player;
	final GameMap map = new GameMap();
	private final Random random = new Random();

	/**
	 * visited must be sized before reset(), which clears each map's entry.
	 */
	GameState(GameCanvas canvas, int mapCount) {
		this.canvas = canvas;
		visited = new byte[mapCount][];
		strings = GameCanvas.splitText(canvas.texts[1], '\n');
		reset();
	}

	// a new game: the player at level 1 with nothing, no achievements, no per-map flags
	void reset() {
		player = new Player();
		achievements = new byte[canvas.achievementNames.length];
		// Null entries leave every map's flags for preloadResMaps to fill again.
		for (int i = 0; i < visited.length; i++) {
			visited[i] = null;
		}
	}

	// opens screen 6 (the in-game menu) or 15 (the shop) over the level, or any other screen number
	// goes back to the level itself; unless sameLevel, the map of the level's number is loaded first
	void startLevel(int level, int screen, boolean sameLevel) {
		// The screen is set before the sameLevel return, so a sameLevel call only changes what is
		// open over the level.
		if (screen == 6) {
			openScreen = new ListScreen(this);
		} else if (screen == 15) {
			openScreen = new ShopScreen(this);
		} else {
			openScreen = null;
		}
		if (sameLevel) {
			return;
		}
		this.level = level;
		mapIndex = level;
		tutorial = new Tutorial();
		// loadMap fills mapInts, so the start position can be read only after it.
		canvas.loadMap(level, this, true);
		// the map's first two ints are where the player starts
		player.pos[0] = mapInts[0];
		player.pos[1] = mapInts[1];
		// Drops on the previous map are cleared with it.
		map.items.removeAllElements();
		applySettings();
	}

	// music setting 0 silences the level's music
	void applySettings() {
		if (level >= 0) {
			canvas.playMusic(musicSetting == 0 ? -1 : canvas.levelMusic[level], -1);
		}
	}

	// the game being played has its save slot
	boolean hasArchive() {
		return !SaveMenu.slotNames[saveSlot].equals(strings[81]);
	}

	/**
	 * n must be positive, or Random.nextInt throws IllegalArgumentException; the result is 0 to n
	 * - 1.
	 */
	int nextRandom(int n) {
		return random.nextInt(n);
	}

	boolean isBusy() {
		return openScreen != null || MessageBox.current != null;
	}

	// a key goes to the message, else to the open screen, else walks the player within the map;
	// never true: the in-game menu's Main Menu row leaves the level itself (handleMenuAction(4, 1))
	boolean onKey(int key) {
		// A message takes every key: any nonzero key dismisses it, and 0, no key, leaves it up.
		if (MessageBox.current != null) {
			if (key != 0) {
				MessageBox.dismiss();
				canvas.resetKeys();
			}
			return false;
		}
		if (openScreen != null) {
			if (key != 0) {
				openScreen.handleKey(key);
			}
			// Read again: handling the key reaches the canvas, which may leave no screen open.
			if (openScreen != null && !openScreen.visible) {
				openScreen = null;
			}
			return false;
		}
		int dx = 0, dy = 0;
		switch (key) {
			// -1 to -4 are the arrow keys (UP, DOWN, LEFT, RIGHT in the tests), alongside 2, 8, 4
			// and 6.
			case -1:
			case Canvas.KEY_NUM2:
				dy = -STEP;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				dy = STEP;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				dx = -STEP;
				break;
			case -4:
			case Canvas.KEY_NUM6:
				dx = STEP;
				break;
			default:
				return false;
		}
		// Kept within 0 to mapSize[8] - 1 and 0 to mapSize[9] - 1. On a 480-pixel-wide map, x 478
		// plus 4 stops at 479.
		player.pos[0] = Math.max(0, Math.min(mapSize[8] - 1, player.pos[0] + dx));
		player.pos[1] = Math.max(0, Math.min(mapSize[9] - 1, player.pos[1] + dy));
		dirty |= 1;
		return false;
	}

	// the map's tiles around the player, what lies on them, the player, then the open screen
	void paint(Graphics g) {
		tick[0]++;
		int width = GameCanvas.screenWidth, height = GameCanvas.screenHeight;
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		if (mapObjects != null) {
			int tileWidth = mapHeader[6], tileHeight = mapHeader[8];
			// The view centres on the player but stays inside the map. On a 240-wide screen and a
			// 480-wide map, a player at 460 gives left = min(340, 240) = 240. On a map narrower
			// than the screen, the max makes left 0.
			int left = Math.max(0, Math.min(player.pos[0] - width / 2, mapSize[8] - width));
			int top = Math.max(0, Math.min(player.pos[1] - height / 2, mapSize[9] - height));
			// mapSize[11] rows by mapSize[10] columns; a negative object marks an empty cell.
			for (int row = 0; row < mapSize[11]; row++) {
				for (int col = 0; col < mapSize[10]; col++) {
					if (mapObjects[row][col] >= 0) {
						canvas.drawFrameGroup(g, mapTileSprites, col * tileWidth + tileWidth / 2 - left, row * tileHeight + tileHeight / 2 - top, mapObjects[row][col], -1, null);
					}
				}
			}
			for (int i = 0; i < map.items.size(); i++) {
				short[] drop = (short[]) map.items.elementAt(i);
				canvas.drawSprite(g, canvas.dropSprites, drop[1] * tileWidth + tileWidth / 2 - left, drop[2] * tileHeight + tileHeight / 2 - top, 0, -1, null);
			}
			canvas.drawSprite(g, canvas.playerSprites, player.pos[0] - left, player.pos[1] - top, 0, -1, null);
		}
		if (openScreen != null) {
			openScreen.paint(g);
		}
	}

	/**
	 * Integer division truncates toward zero. A point 5 pixels left of the origin with 16-pixel
	 * tiles maps to cell 0, not -1.
	 */
	void toGridPosition(int x, int y, short[] cell) {
		cell[0] = (short) ((x - map.origin[0][0]) / mapHeader[6]);
		cell[1] = (short) ((y - map.origin[0][1]) / mapHeader[8]);
	}

	// buys good n by text message: shows the sending notice, and the refusal when it is not paid
	boolean purchase(int good) {
		MessageBox box = MessageBox.of(this);
		box.show(null, canvas.sendingNotice, 2);
		// The sending notice is drawn before pay is called.
		canvas.refreshScreen();
		if (TextMessageBilling.pay(good)) {
			return true;
		}
		box.show(null, canvas.chineseNotice, 0);
		return false;
	}

	// records achievement n of GameCanvas.achievementNames; a newly earned one raises the banner
	void setFlag(int n, boolean earned) {
		// The banner rises only when an achievement goes from unearned to earned. Passing false
		// clears the achievement without a banner.
		if (earned && achievements[n] == 0) {
			showBanner = true;
			bannerIndex = n;
			bannerTimer = 0;
		}
		achievements[n] = (byte) (earned ? 1 : 0);
	}

	final class Player {
		// the stats; [25] is the level
		short[] stats = new short[26];
		// the experience, and what the next level needs
		int[] experience = {0, 100};
		int gold;
		int option2Value;
		// where the player stands in the map, in pixels
		final int[] pos = new int[2];
		// short[] {item, kind, count}
		final Vector items = new Vector();

		Player() {
			stats[25] = 1;
		}

		// each level up to 99 needs 100 experience per level; with earn, levels earn their achievements
		void levelUp(int gained, boolean earn) {
			experience[0] += gained;
			// One gain can pass several levels. At level 1 with 0 experience, gaining 250 gives
			// level 2 with 150 of 200. At level 99 the surplus stays unspent.
			while (experience[0] >= experience[1] && stats[25] < 99) {
				experience[0] -= experience[1];
				stats[25]++;
				experience[1] = stats[25] * 100;
				for (int i = 0; earn && i < LEVEL_ACHIEVEMENTS.length; i++) {
					if (LEVEL_ACHIEVEMENTS[i] == stats[25]) {
						setFlag(10 + i, true);
					}
				}
			}
		}

		// false when the bag has no room; with stack, the count joins a carried item of the same kind
		boolean addItem(int item, int kind, int count, boolean stack) {
			// Stacking is tried before the size check, so a full bag still takes more of an item
			// already carried.
			for (int i = 0; stack && i < items.size(); i++) {
				short[] carried = (short[]) items.elementAt(i);
				if (carried[0] == item && carried[1] == kind) {
					// += narrows the sum to short, as the casts of a new entry do.
					carried[2] += count;
					return true;
				}
			}
			if (items.size() >= BAG_SIZE) {
				return false;
			}
			items.addElement(new short[]{(short) item, (short) kind, (short) count});
			return true;
		}
	}

	static final class GameMap {
		// where the map lies, added to positions in it
		final short[][] origin = new short[1][2];
		// what lies on the map: short[] {item, column, row, kind, count}
		final Vector items = new Vector();
	}

	static final class SkillBar {
		// SkillSlot
		final Vector slots = new Vector();
	}

	// the scripted walkthroughs that GameCanvas.run plays while one is started
	static final class Tutorial {
		int[][] grid;
		boolean skillStarted, compositeStarted, itemsStarted, embedStarted, refineStarted, attrStarted, achieveStarted, fightStarted;
		int skillStep, compositeStep, itemsStep, embedStep, refineStep, attrStep, achieveStep, fightStep;
	}
}
