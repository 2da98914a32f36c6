package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Starts the game in MicroEmulator, in this JVM, and plays it through the canvas's keys.
final class Emulator {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static GameCanvas canvas;

	private Emulator() {
	}

	// the record store lives in files under a home of this JVM's own, so that it outlasts a restart
	static GameCanvas start(String... options) {
		// Set once per JVM: later starts find game-test in the home and keep its store.
		if (!System.getProperty("user.home").contains("game-test")) {
			try {
				System.setProperty("user.home", Files.createTempDirectory("game-test").toString());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		// --rms file keeps the records in files, and the device is 240 by 320.
		List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320"));
		args.addAll(Arrays.asList(options));
		args.add("game.MainMIDlet");
		Headless.main(args.toArray(new String[0]));
		waitFor("the canvas", () -> MainMIDlet.instance != null && Display.getDisplay(MainMIDlet.instance).getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) Display.getDisplay(MainMIDlet.instance).getCurrent();
		return canvas;
	}

	// the game started anew after it quit, with the statics a new VM would have
	static GameCanvas restart(String... options) {
		// Set to 0 so that a waitMode cannot match the mode the last run left.
		GameCanvas.gameMode = 0;
		ResourceFlags.initialized = false;
		SaveMenu.slotNames = null;
		MainMIDlet.instance = null;
		return start(options);
	}

	// from the start to the main menu: the sound screen's OK, then the intro skipped
	static GameCanvas startToMainMenu(String... options) {
		start(options);
		return soundScreenToMainMenu();
	}

	static GameCanvas soundScreenToMainMenu() {
		waitSoundScreen();
		press(FIRE);
		waitMode(108);
		press(RIGHT_SOFT);
		waitMode(100);
		return canvas;
	}

	// a new game on the given difficulty in slot 1, from the main menu, over what it holds
	static void newGame(int difficulty) {
		canvas.selectedIndex = 0;
		press(FIRE);
		waitMode(20);
		for (int i = 0; i < difficulty; i++) {
			press(RIGHT);
		}
		press(FIRE);
		press(FIRE);
		// When slot 1 holds a save, a question shows, and the left soft key answers yes.
		if (MessageBox.current != null) {
			press(LEFT_SOFT);
		}
		waitMode(101);
		waitFor("the level", () -> canvas.state.level == 0 && !canvas.state.isBusy());
	}

	// held until the game has taken it: every screen but the walking level and the pages lets go
	// of a key once it has acted on it
	static void press(int key) {
		canvas.keyPressed(key);
		// heldKey is private, so it is read by reflection; 0 means the game took the key.
		waitFor("the key to be taken", () -> (Integer) field(canvas, "heldKey") == 0);
		canvas.keyReleased(key);
		sleep(60);
	}

	// pressed and let go between two frames: the game reads it once
	static void tap(int key) {
		int frame = canvas.frameCounter;
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		// The counter must pass frame + 1, so at least two frames are drawn after the tap.
		waitFor("two frames", () -> canvas.frameCounter > frame + 1);
	}

	static void hold(int key, int millis) {
		canvas.keyPressed(key);
		sleep(millis);
		canvas.keyReleased(key);
		sleep(100);
	}

	// the texts the canvas draws now, one a line, and the images in images
	static String screenText(final List<Image> images) {
		final StringBuilder text = new StringBuilder();
		// paused is set for this draw and then put back as it was.
		boolean paused = canvas.paused;
		canvas.paused = true;
		sleep(80);
		canvas.paint(new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				text.append(s).append('\n');
			}

			public void drawImage(Image image, int x, int y, int anchor) {
				images.add(image);
			}

			// Regions are recorded as their whole image.
			public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
				images.add(image);
			}

			public void drawRGB(int[] rgb, int offset, int scanLength, int x, int y, int w, int h, boolean alpha) {
			}

			public void fillRect(int x, int y, int w, int h) {
			}

			public void drawRect(int x, int y, int w, int h) {
			}

			public void setClip(int x, int y, int w, int h) {
			}

			public void setColor(int rgb) {
			}

			public void setColor(int r, int g, int b) {
			}

			public void setFont(Font font) {
			}
		});
		canvas.paused = paused;
		return text.toString();
	}

	static String screenText() {
		return screenText(new ArrayList<Image>());
	}

	// the sound screen, once the start-up has read the saved settings: run() shows it just before
	static void waitSoundScreen() {
		waitMode(107);
		waitFor("the saved settings", () -> (Boolean) field(canvas, "introDone"));
	}

	static void waitMode(int mode) {
		waitFor("game mode " + mode, () -> GameCanvas.gameMode == mode);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Waits 20 seconds at most, checking every 20 ms; on timeout the assertion names what was
		// awaited.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	// the level, x and y that a slot's record (1 to 3) holds
	static int[] savedPlace(int record) {
		try {
			RecordStore store = RecordStore.openRecordStore("save", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(record)));
			store.closeRecordStore();
			int level = in.readShort();
			in.readUTF();
			// Skips the difficulty, the gold and the short before the position's two ints.
			in.readByte();
			in.readInt();
			in.readShort();
			return new int[]{level, in.readInt(), in.readInt()};
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the runtime class, not its superclasses.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void setField(Object owner, String name, Object value) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
