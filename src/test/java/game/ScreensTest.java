/*
 * Checks the settings rows, the help page's scrolling, the load screen's text, and both timed and
 * confirm message boxes. Each test starts where the previous one, in name order, left the shared
 * canvas.
 */
package game;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static game.Emulator.*;
import static org.junit.Assert.*;

// Settings, the text pages, the load screen's texts and the message box.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {

	@BeforeClass
	public static void toMainMenu() {
		startToMainMenu();
	}

	@Test
	public void a_settingsChangeEachRowAndReturnToTheirEntry() {
		canvas.selectedIndex = 2;
		press(FIRE);
		waitMode(2);
		assertTrue(screenText().contains("50%\n"));
		// Each RIGHT or LEFT on a regeneration row moves it by ten: 50 to 60 here, and 50 to 40 to
		// 30 on the next row.
		press(DOWN);
		press(RIGHT);
		assertEquals(60, canvas.state.regenRates[0]);
		press(DOWN);
		press(LEFT);
		press(LEFT);
		assertEquals(30, canvas.state.regenRates[1]);
		press(DOWN);
		press(LEFT);
		assertEquals(0, canvas.state.musicSetting);
		String shown = screenText();
		assertTrue(shown, shown.contains("60%\n") && shown.contains("30%\n") && shown.contains("Off\n"));
		// This fourth DOWN wraps from the music row back to the sound row.
		press(DOWN);
		press(RIGHT);
		assertEquals("the sound row after wrapping down", 1, canvas.volumeLevel);
		press(RIGHT_SOFT);
		waitMode(100);
		assertEquals(2, canvas.selectedIndex);
		press(FIRE);
		waitMode(2);
		// FIRE leaves the settings too, again landing on entry 2.
		press(FIRE);
		waitMode(100);
		assertEquals(2, canvas.selectedIndex);
	}

	@Test
	public void b_helpShowsItsLinesAndScrolls() {
		canvas.selectedIndex = 3;
		press(FIRE);
		waitMode(3);
		assertTrue(screenText().startsWith("Help\nLine 1 of the help page.\n"));
		tap(DOWN);
		tap(DOWN);
		tap(DOWN);
		tap(UP);
		assertTrue(screenText().startsWith("Line 2 of the help page.\n"));
		press(RIGHT_SOFT);
		waitMode(100);
		assertEquals(3, canvas.selectedIndex);
	}

	@Test
	public void c_theLoadScreenShowsTheLevelItsRecommendedLevelAndATip() {
		newGame(0);
		canvas.state.level = 1;
		// The load screen is forced by setting private fields, and the text is captured and the
		// fields restored before asserting, so a failure leaves no load bar over the next test.
		setField(canvas, "tipIndex", (byte) 3);
		setField(canvas, "loadPercent", (byte) 40);
		String shown = screenText();
		setField(canvas, "loadPercent", (byte) -1);
		canvas.state.level = 0;
		assertTrue(shown, shown.startsWith("40%\nLevel 1\nRecommended Level5   \nGame Tips:\nGame Tips:\nTip 3: "));
	}

	@Test
	public void d_aMessageGoesAwayByItselfOrOnAKey() {
		// The last argument is the seconds shown: 2 clears by itself, while 0 waits for a key.
		MessageBox.of(canvas.state).show("Hello there", null, 2);
		assertTrue(screenText().contains("Hello there\n"));
		assertTrue(canvas.state.isBusy());
		waitFor("the message to go", () -> MessageBox.current == null);
		MessageBox.of(canvas.state).show("Hello again", null, 0);
		sleep(2500);
		assertNotNull("a message of 0 seconds waits for a key", MessageBox.current);
		press(DOWN);
		assertNull(MessageBox.current);
		assertEquals("the key only dismissed it", 36, canvas.state.player.pos[1]);
	}

	@Test
	public void e_aConfirmPromptIsAnsweredYesOrNo() {
		// saving over the slot the new game took asks first
		hold(RIGHT, 200);
		// Slot 1 was taken by the new game of c_ and holds x 36 until Yes is given.
		int x = canvas.state.player.pos[0];
		press(LEFT_SOFT);
		press(FIRE);
		waitFor("the question", () -> MessageBox.current != null);
		String shown = screenText();
		assertTrue(shown, shown.contains("Overwrite the saved game?\nYes\nNo\n"));
		// No closes the question and keeps x at 36; the menu stays open, so FIRE asks again.
		press(RIGHT_SOFT);
		assertNull(MessageBox.current);
		assertEquals("not saved", 36, savedPlace(1)[1]);
		press(FIRE);
		waitFor("the question", () -> MessageBox.current != null);
		press(LEFT_SOFT);
		waitFor("the saved message", () -> screenText().contains("Game saved\n"));
		assertEquals(x, savedPlace(1)[1]);
	}
}
