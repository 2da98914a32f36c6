package game;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.Splash;

import static game.Emulator.*;
import static org.junit.Assert.*;

// The start, the splash, the sound screen, the intro, the main menu and the pause, in
// the order a player meets them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void a_startsThroughTheSplashSoundScreenAndIntroToTheMainMenu() throws Exception {
		// Expects a first run: the defaults checked below are the ones written when nothing was
		// saved.
		start();
		waitSoundScreen();
		assertEquals("both splash frames shown", 2, Splash.frameIndex);

		// the sound screen: left and right pick the volume 0..4, wrapping
		assertEquals(0, canvas.selectedIndex);
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, canvas.selectedIndex);
		press(LEFT);
		press(LEFT);
		press(LEFT);
		// From 2, three LEFTs pass 1 and 0 and wrap to 4. One more gives the volume 3.
		assertEquals(4, canvas.selectedIndex);
		press(LEFT);
		press(FIRE);
		waitMode(108);

		// the first run's defaults are set and saved: regeneration 50% and 50%, music on, chapter 1
		assertEquals(3, canvas.volumeLevel);
		assertTrue(ResourceFlags.initialized);
		RecordStore store = RecordStore.openRecordStore("save", false);
		byte[] shared = store.getRecord(4);
		store.closeRecordStore();
		assertArrayEquals(new byte[]{0, 2, 50, 50, 1, 1, 0, 1}, Arrays.copyOfRange(shared, 1, 9));

		// the intro: the white flash over frames 30 to 34
		canvas.paused = true;
		sleep(100);
		Image frame = Image.createImage(240, 320);
		// At three ticks per frame, 3 * 30 = 90 is frame 30 and 3 * 20 = 60 is frame 20, the plain
		// frame it is compared with.
		setField(canvas, "introTicks", 3 * 30);
		canvas.paint(frame.getGraphics());
		int[] pixel = new int[1];
		frame.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		setField(canvas, "introTicks", 3 * 20);
		canvas.paint(frame.getGraphics());
		int[] plain = new int[1];
		frame.getRGB(plain, 0, 1, 0, 0, 1, 1);
		// Compares the blue byte of the top left pixel.
		assertTrue("the flash lightens frame 30", (pixel[0] & 0xFF) > (plain[0] & 0xFF) + 50);
		canvas.paused = false;

		// the right soft key skips the rest
		press(RIGHT_SOFT);
		waitMode(100);
		// Below 3 * 40 - 1 = 119 ticks, the intro was cut short and not run to its end.
		assertTrue((Integer) field(canvas, "introTicks") < 3 * 40 - 1);
	}

	@Test
	public void b_theMainMenuWalksItsEntriesAndOpensTheOneShown() {
		assertEquals(0, canvas.selectedIndex);
		press(LEFT);
		assertEquals("wraps to Exit", 5, canvas.selectedIndex);
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		// Five RIGHTs from 5 pass 0 to 3 and stop on 4.
		assertEquals(4, canvas.selectedIndex);
		press(FIRE);
		waitMode(4);
		press(RIGHT_SOFT);
		waitMode(100);
		assertEquals(4, canvas.selectedIndex);
	}

	@Test
	public void c_hidingTheMidletPausesItUntilAKey() {
		canvas.selectedIndex = 0;
		// Index 1 is set before the pause, to check that the menu comes back where it was.
		press(RIGHT);
		MIDletBridge.getMIDletAccess(MainMIDlet.instance).pauseApp();
		waitMode(102);
		assertTrue(canvas.paused);
		assertEquals("Paused. Press any key\n", screenText());
		sleep(200);
		press(FIRE);
		waitMode(100);
		assertFalse(canvas.paused);
		assertEquals("where it was", 1, canvas.selectedIndex);
	}
}
