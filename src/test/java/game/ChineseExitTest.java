/*
 * Drives the build whose JAD sets Chinese-Build through the emulator. toMainMenu presses Right
 * twice and Fire on the sound screen, skips the intro, and checks the build flag. The tests run in
 * name order because a and b share that first start, b quits the MIDlet, and c restarts it.
 */
package game;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static game.Emulator.*;
import static org.junit.Assert.*;

// The Chinese build's row 5 shows the exit screen; Back returns, OK then Back quits.
// Its row 6, Exit, saves and quits.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChineseExitTest {

	static final String JAD = "src/main/jad/chinese.jad";

	@BeforeClass
	public static void toMainMenu() {
		start("--propertiesjad", JAD);
		waitSoundScreen();
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		waitMode(108);
		press(RIGHT_SOFT);
		waitMode(100);
		assertTrue(MainMIDlet.chineseBuild);
	}

	// row 5 of the main menu
	static void exit() {
		// The cursor is set directly rather than stepped through, then moved once with Right
		// before Fire.
		canvas.selectedIndex = 4;
		press(RIGHT);
		press(FIRE);
		waitMode(106);
	}

	@Test
	public void a_backReturnsToTheMainMenuWithTheMusicAsSet() {
		exit();
		// The exit question appears twice, followed by the two soft-key labels.
		assertEquals("Exit the game?\nExit the game?\nOK\nBack\n", screenText());
		press(RIGHT_SOFT);
		waitMode(100);
		assertTrue(canvas.musicEnabled);
		assertEquals(2, canvas.volumeLevel);
	}

	@Test
	public void b_okThenBackQuits() {
		exit();
		press(LEFT_SOFT);
		List<Image> images = new ArrayList<Image>();
		assertEquals("OK\nBack\n", screenText(images));
		// The first image drawn on this screen must be 200 pixels wide.
		assertEquals("the last picture", 200, images.get(0).getWidth());
		press(RIGHT_SOFT);
		// Quitting shows as the emulator's current MIDlet no longer being this instance.
		assertNotSame(MainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void c_leftFromTheFirstRowReachesExitWhichKeepsTheSettings() {
		// restart clears the statics, so any setting seen after it must come from the record
		// store.
		restart("--propertiesjad", JAD);
		soundScreenToMainMenu();
		canvas.selectedIndex = 2;
		press(FIRE);
		waitMode(2);
		press(DOWN);
		press(RIGHT);
		press(RIGHT_SOFT);
		waitMode(100);
		assertEquals(60, canvas.state.regenRates[0]);
		canvas.selectedIndex = 0;
		press(LEFT);
		// Left from index 0 wraps to index 6, the Exit row.
		assertEquals(6, canvas.selectedIndex);
		press(FIRE);
		assertNotSame(MainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
		restart("--propertiesjad", JAD);
		waitSoundScreen();
		// The 60 set before Exit is read back after a fresh start, so Exit must have saved the
		// shared record.
		assertEquals(60, canvas.state.regenRates[0]);
	}
}
