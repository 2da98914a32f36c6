package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's one message box, drawn over whatever screen is up, and the text areas of the pages.
final class MessageBox {

	// the box while a message shows
	static MessageBox current;
	private static MessageBox box;

	private final GameState game;
	private String[] lines;
	// frames left to show; 0 shows the message until a key
	private int timer;
	private boolean asking;

	private MessageBox(GameState game) {
		this.game = game;
	}

	/**
	 * One box is reused while the game stays the same; a new GameState gets a new box.
	 */
	static MessageBox of(GameState game) {
		if (box == null || box.game != game) {
			box = new MessageBox(game);
		}
		return box;
	}

	static void dismiss() {
		current = null;
	}

	// shows the text, or the given lines (String[]) when not null, for some seconds (0: until a key)
	void show(String text, Object lines, int seconds) {
		this.lines = lines != null ? (String[]) lines : GameCanvas.wrapText(text, GameCanvas.screenWidth - 20, false, 0, true);
		// Counted in frames at 25 per second: 2 seconds give 50 draws.
		timer = seconds * 25;
		asking = false;
		current = this;
	}

	// asks on the game thread: OK or the left soft key answers yes, the right soft key no (every
	// question is of type 0)
	boolean confirm(String text, int type) {
		GameCanvas canvas = game.canvas;
		show(text, null, 0);
		asking = true;
		canvas.resetKeys();
		int key;
		// Polls on the calling thread every 40 ms and redraws meanwhile; only OK, 5 or a soft key
		// ends the loop.
		while ((key = canvas.pollKey()) != -6 && key != -5 && key != Canvas.KEY_NUM5 && key != -7) {
			canvas.refreshScreen();
			GameCanvas.sleepMillis(40);
		}
		canvas.resetKeys();
		dismiss();
		// Only the right soft key, -7, answers no.
		return key != -7;
	}

	void draw(Graphics g) {
		int lineHeight = game.canvas.lineHeight;
		// a question has its answers on a line of its own
		int height = (lines.length + (asking ? 1 : 0)) * lineHeight + 16;
		int top = (GameCanvas.screenHeight - height) / 2;
		g.setColor(0);
		g.fillRect(0, top, GameCanvas.screenWidth, height);
		g.setColor(16777215);
		g.drawRect(0, top, GameCanvas.screenWidth - 1, height - 1);
		draw(g, 10, top + 8, GameCanvas.screenWidth - 20, lines.length * lineHeight, lines, 0, null, 16777215, 20, false);
		if (asking) {
			ListScreen.drawSoftKeys(g, "Yes", "No", 10, top + height - 8, 16777215);
		}
		// A timer of 0 never counts down, so such a message stays until a key.
		if (timer > 0 && --timer == 0) {
			dismiss();
		}
	}

	// the lines from firstLine on that fit the area, in the font given (null: the current one); with
	// arrows, arrows mark lines hidden above and below
	void draw(Graphics g, int x, int y, int w, int h, String[] lines, int firstLine, Object font, int colour, int anchor, boolean arrows) {
		GameCanvas canvas = game.canvas;
		if (font != null) {
			g.setFont((Font) font);
		}
		g.setColor(colour);
		// Only whole lines are drawn: a 50-pixel area at 16 pixels a line shows 3.
		int fit = h / canvas.lineHeight;
		for (int i = 0; i < fit && firstLine + i < lines.length; i++) {
			g.drawString(lines[firstLine + i], x, y + i * canvas.lineHeight, anchor);
		}
		if (arrows && firstLine > 0) {
			canvas.drawSprite(g, canvas.menuSprites, x + w / 2, y, 1, 6, null);
		}
		if (arrows && firstLine + fit < lines.length) {
			canvas.drawSprite(g, canvas.menuSprites, x + w / 2, y + h, 1, 5, null);
		}
	}
}
