/*
 * Draws the in-game menu as a centred panel of five rows, with the chosen row in yellow and the OK
 * and Back soft keys below. Back closes the screen, OK passes the chosen row to the canvas's
 * handleMenuAction with 1, and any other key moves the cursor.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The in-game menu: its rows are the canvas's in-level menu actions.
final class ListScreen extends MenuScreen {

	private static final String[] ROWS = {"Save", "Load", "Settings", "Help", "Main Menu"};

	// the row chosen, kept while the level lasts (-1: none yet), and the first row shown
	static int cursor = -1;
	static int offset = 0;

	ListScreen(GameState game) {
		super(game);
		// rowCount comes from ROWS, so the panel height, the drawing loop and the cursor's wrap
		// all span exactly these five rows.
		rowCount = ROWS.length;
		if (cursor < 0) {
			cursor = 0;
		}
	}

	static void drawSoftKeys(Graphics g, String left, String right, int margin, int y, int colour) {
		g.setColor(colour);
		g.drawString(left, margin, y, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(right, GameCanvas.screenWidth - margin, y, Graphics.RIGHT | Graphics.BOTTOM);
	}

	final void paint(Graphics g) {
		int rowHeight = canvas.lineHeight + 8;
		// With lineHeight 16, each row is 24 pixels and five rows from offset 0 give 136, so on a
		// 320-pixel screen the panel's top is (320 - 136) / 2 = 92.
		int height = (rowCount - offset) * rowHeight + 16;
		int top = (GameCanvas.screenHeight - height) / 2;
		canvas.drawPanel(g, 40, top, GameCanvas.screenWidth - 80, height, 1248525, 12, 12, 0, 0, 0);
		for (int row = offset; row < rowCount; row++) {
			GameCanvas.drawTwoToneText(ROWS[row], GameCanvas.screenWidth / 2, top + 12 + (row - offset) * rowHeight, g,
					row == cursor ? 0xFFFF00 : 16777215, 0, 17);
		}
		drawSoftKeys(g, "OK", "Back", 10, GameCanvas.screenHeight - 4, 16777215);
	}

	final void handleKey(int key) {
		switch (key) {
			case -7:
				close();
				return;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// The held key is cleared before the action runs, so the same press is not read
				// again by whatever the action puts up.
				canvas.resetKeys();
				canvas.handleMenuAction(cursor, 1);
				break;
			default:
				// Every other key, including unknown ones, goes to moveCursorWrapped with the row
				// count, and the key is cleared afterwards.
				cursor = GameCanvas.moveCursorWrapped(cursor, rowCount, key, 6);
				canvas.resetKeys();
				break;
		}
	}
}
