package game;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Starts the game in MicroEmulator, in this JVM, and plays it through the canvas's keys.
final class Emulator {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static GameCanvas canvas;

	private Emulator() {
	}

	static GameCanvas start(String... options) {
		List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320"));
		args.addAll(Arrays.asList(options));
		args.add("game.MainMIDlet");
		Headless.main(args.toArray(new String[0]));
		waitFor("the canvas", () -> MainMIDlet.instance != null && Display.getDisplay(MainMIDlet.instance).getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) Display.getDisplay(MainMIDlet.instance).getCurrent();
		return canvas;
	}

	// from the start to the main menu: the sound screen's OK, then the intro skipped
	static GameCanvas startToMainMenu(String... options) {
		start(options);
		waitMode(107);
		press(FIRE);
		waitMode(108);
		press(RIGHT_SOFT);
		waitMode(100);
		return canvas;
	}

	// a new game on the given difficulty in slot 1, from the main menu
	static void newGame(int difficulty) {
		canvas.selectedIndex = 0;
		press(FIRE);
		waitMode(20);
		for (int i = 0; i < difficulty; i++) {
			press(RIGHT);
		}
		press(FIRE);
		press(FIRE);
		waitMode(101);
		waitFor("the level", () -> canvas.state.level == 0 && !canvas.state.isBusy());
	}

	// held long enough for the game loop to read it
	static void press(int key) {
		hold(key, 100);
	}

	static void hold(int key, int millis) {
		canvas.keyPressed(key);
		sleep(millis);
		canvas.keyReleased(key);
		sleep(100);
	}

	static void waitMode(int mode) {
		waitFor("game mode " + mode, () -> GameCanvas.gameMode == mode);
	}

	static void waitFor(String what, BooleanSupplier condition) {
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

	static Object field(Object owner, String name) {
		try {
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
