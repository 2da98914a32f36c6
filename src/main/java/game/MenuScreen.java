package game;

import javax.microedition.lcdui.Graphics;

// A screen opened over a level (the in-game menu, the shop): it takes the level's keys and is drawn
// over it until it is closed.
class MenuScreen {

	// the group of canvas.frameSprites that frames the screen
	static int frameIndex = 9;

	GameCanvas canvas;
	final GameState game;
	// [1] visible rows, [2] row height
	final byte[] layout = new byte[3];
	int rowCount;
	byte selection;
	boolean visible = true;

	MenuScreen(GameState game) {
		this.game = game;
		this.canvas = game.canvas;
	}

	// the distance between two points of the frame groups, down when vertical, else across
	final int frameDistance(int groupA, int pointA, int groupB, int pointB, boolean vertical) {
		// The result is B minus A, so it is negative when B lies above or left of A.
		short[] a = canvas.getSpritePoint(null, canvas.frameSprites, 0, 0, groupA, pointA);
		short[] b = canvas.getSpritePoint(null, canvas.frameSprites, 0, 0, groupB, pointB);
		return vertical ? b[1] - a[1] : b[0] - a[0];
	}

	// part of a frameSprites frame group, centred on the screen
	final void drawFrame(Graphics g, int group, int part) {
		canvas.drawSprite(g, canvas.frameSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, group, part, null);
	}

	// a whole frameSprites frame group at x, y
	final void drawFrame(Graphics g, int x, int y, int group) {
		canvas.drawSprite(g, canvas.frameSprites, x, y, group, -1, null);
	}

	// the key that closes the screen acts no further
	void close() {
		// GameState.onKey drops the screen once visible is false.
		visible = false;
		canvas.resetKeys();
	}

	/**
	 * Subclasses draw and take keys; the base class does neither.
	 */
	void paint(Graphics g) {
	}

	void handleKey(int key) {
	}
}
