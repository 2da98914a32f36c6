/*
 * Walks the save slots end to end: a new game claims slot 2, and saving and auto-saving update it.
 * A no-save level leaves the slot alone, and loading restores level and position from either the
 * level or the main menu. Exit and restart then keep the settings and slot names. Methods run in
 * name order on the shared canvas, and savedPlace(n) gives a slot's level, x and y.
 */
package game;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static game.Emulator.*;
import static org.junit.Assert.*;

// New game, save, auto-save, load, exit, and what a restart finds.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

	@BeforeClass
	public static void toMainMenu() {
		startToMainMenu();
	}

	static void openMenuRow(int row) {
		// A message still up would take the key meant for the menu, so it must be gone first; the
		// row is then set directly instead of walked to.
		waitFor("the message to go", () -> MessageBox.current == null);
		press(LEFT_SOFT);
		ListScreen.cursor = row;
		press(FIRE);
	}

	@Test
	public void a_newGameShowsTheDifficultiesThenTheSlots() {
		canvas.selectedIndex = 0;
		press(FIRE);
		waitMode(20);
		assertTrue(screenText().contains("Easy: for a first game.\n"));
		// Two RIGHTs go Easy, Normal, Hard, and a third wraps to Easy; the two LEFTs then go Hard,
		// Normal, which is kept when the slot list is left and entered again.
		press(RIGHT);
		press(RIGHT);
		assertTrue(screenText().contains("Hard: for those who know it.\n"));
		press(RIGHT);
		assertTrue(screenText().contains("Easy: for a first game.\n"));
		press(LEFT);
		press(LEFT);
		press(FIRE);
		String shown = screenText();
		assertTrue(shown, shown.contains("Empty\nEmpty\nEmpty\nEmpty\nEmpty\nEmpty\n"));
		press(RIGHT_SOFT);
		assertTrue(screenText().contains("Normal: the game as it is meant.\n"));
		press(FIRE);
		// DOWN from the first slot picks slot 2, hence difficulty 1 for Normal and slotNames[1].
		press(DOWN);
		press(FIRE);
		waitMode(101);
		assertEquals(0, canvas.state.level);
		assertEquals(1, canvas.state.difficulty);
		assertEquals("Save 2", SaveMenu.slotNames[1]);
		assertArrayEquals(new int[]{0, 36, 36}, savedPlace(2));
	}

	@Test
	public void b_saveAndAutoSaveFromALevelButNotFromANoSaveLevel() {
		hold(RIGHT, 300);
		openMenuRow(0);
		waitFor("the question", () -> MessageBox.current != null);
		press(LEFT_SOFT);
		assertTrue(screenText().endsWith("Game saved\n"));
		assertEquals(canvas.state.player.pos[0], savedPlace(2)[1]);
		press(FIRE);
		press(RIGHT_SOFT);

		hold(DOWN, 300);
		canvas.autoSave();
		assertTrue(screenText().endsWith("Automatically saved!\n"));
		assertEquals(canvas.state.player.pos[1], savedPlace(2)[2]);
		int[] saved = savedPlace(2);

		// Level 2 refuses both the menu save and auto-save, so the slot still holds the place
		// saved above.
		canvas.state.startLevel(2, 4, false);
		openMenuRow(0);
		assertTrue(screenText().endsWith("Unable to save game\n"));
		press(FIRE);
		press(RIGHT_SOFT);
		canvas.autoSave();
		assertNull(MessageBox.current);
		assertArrayEquals(saved, savedPlace(2));
	}

	@Test
	public void c_loadFromALevelGoesOnWhereItWasSaved() {
		int[] saved = savedPlace(2);
		openMenuRow(1);
		waitMode(103);
		String shown = screenText();
		assertTrue(shown, shown.startsWith("Empty\nEmpty\nSave 2\nSave 2\nLevel 0\nLevel 0\nEmpty\nEmpty\nOK\nBack\n"));
		// Back returns to the level with the menu still open on Load, so FIRE opens the slot list
		// again.
		press(RIGHT_SOFT);
		waitMode(101);
		assertTrue("the menu it came from", canvas.state.openScreen instanceof ListScreen);
		press(FIRE);
		waitMode(103);
		press(DOWN);
		press(FIRE);
		waitMode(101);
		assertNull(canvas.state.openScreen);
		assertArrayEquals(saved, new int[]{canvas.state.level, canvas.state.player.pos[0], canvas.state.player.pos[1]});
	}

	@Test
	public void d_loadFromTheMainMenu() {
		int[] saved = savedPlace(2);
		openMenuRow(4);
		waitMode(100);
		// Entry 1 is Load; backing out of it keeps the main menu on that entry.
		canvas.selectedIndex = 1;
		press(FIRE);
		waitMode(103);
		press(RIGHT_SOFT);
		waitMode(100);
		assertEquals(1, canvas.selectedIndex);
		press(FIRE);
		waitMode(103);
		press(DOWN);
		press(FIRE);
		waitMode(101);
		assertArrayEquals(saved, new int[]{canvas.state.level, canvas.state.player.pos[0], canvas.state.player.pos[1]});
	}

	@Test
	public void e_aNewGameOverAUsedSlotAsksFirst() {
		openMenuRow(4);
		waitMode(100);
		canvas.selectedIndex = 0;
		press(FIRE);
		waitMode(20);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		waitFor("the question", () -> MessageBox.current != null);
		// No leaves the game in mode 20, where FIRE asks again; the picker opened on Easy, so Yes
		// starts difficulty 0 and overwrites slot 2 with level 0 at 36, 36.
		press(RIGHT_SOFT);
		assertEquals(20, GameCanvas.gameMode);
		press(FIRE);
		waitFor("the question", () -> MessageBox.current != null);
		press(LEFT_SOFT);
		waitMode(101);
		assertEquals(0, canvas.state.difficulty);
		assertArrayEquals(new int[]{0, 36, 36}, savedPlace(2));
	}

	@Test
	public void f_exitFromTheMainMenuSavesAndQuits() {
		openMenuRow(4);
		waitMode(100);
		canvas.selectedIndex = 2;
		press(FIRE);
		waitMode(2);
		// Three RIGHTs change the first row, and two on the next row raise regenRates[0] to the 70
		// the restart below expects.
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		press(DOWN);
		press(RIGHT);
		press(RIGHT);
		press(RIGHT_SOFT);
		waitMode(100);
		// Entry 5 is Exit; after it, the emulator's current MIDlet is no longer this game's
		// instance.
		canvas.selectedIndex = 5;
		press(FIRE);
		assertNotSame(MainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void g_afterARestartTheSettingsAndSlotsAreAsTheyWere() {
		restart();
		waitSoundScreen();
		assertEquals("the volume", 3, canvas.selectedIndex);
		assertTrue(ResourceFlags.initialized);
		assertEquals(70, canvas.state.regenRates[0]);
		assertArrayEquals(new String[]{"Empty", "Save 2", "Empty"}, SaveMenu.slotNames);
		press(FIRE);
		waitMode(108);
		assertEquals(70, canvas.state.regenRates[0]);
		press(RIGHT_SOFT);
		waitMode(100);
		canvas.selectedIndex = 1;
		press(FIRE);
		waitMode(103);
		press(DOWN);
		press(FIRE);
		waitMode(101);
		// Slot 2 holds the place saved by the new game in e_, not the walks of b_.
		assertArrayEquals(new int[]{0, 36, 36}, new int[]{canvas.state.level, canvas.state.player.pos[0], canvas.state.player.pos[1]});
	}
}
