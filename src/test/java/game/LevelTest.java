/*
 * Plays one level through key presses on the shared canvas and checks the resulting game state.
 * Methods run in name order, so each starts where the last left off: a difficulty-2 game, walking
 * to the map's edges, the in-game menu's rows, then its Main Menu row back out. Private canvas
 * fields are read by reflection.
 */
package game;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static game.Emulator.*;
import static org.junit.Assert.*;

// A level, walking it, the in-game menu and the way back to the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

	@BeforeClass
	public static void toMainMenu() {
		startToMainMenu();
	}

	@Test
	public void a_aNewGameShowsTheLevelWithThePlayerInTheDifficultysImages() {
		newGame(2);
		GameState state = canvas.state;
		assertArrayEquals(new int[]{36, 36}, state.player.pos);
		List<Image> images = new ArrayList<Image>();
		screenText(images);
		Image[] tiles = (Image[]) field(canvas, "tileImages");
		short[][] variants = (short[][]) field(canvas, "variantTable");
		assertTrue("the map's tiles on the screen", images.size() > 100);
		assertTrue("the hard grass", images.contains(tiles[variants[1][24]]));
		assertTrue("the hard player", images.contains(tiles[variants[0][16]]));
		assertNull("the easy player is let go", tiles[variants[0][0]]);
	}

	@Test
	public void b_theDirectionKeysWalkThePlayerAndStopAtTheMapsEdge() {
		// pos is the player's live array, so it shows each walk without being fetched again, and
		// writing to it moves the player directly.
		int[] pos = canvas.state.player.pos;
		hold(RIGHT, 300);
		assertTrue(pos[0] > 36);
		hold(LEFT, 2000);
		hold(UP, 1000);
		assertArrayEquals(new int[]{0, 0}, pos);
		// Starting five short of mapSize[8] and holding right stops at mapSize[8] - 1; with 100
		// the player would go from 95 to 99.
		pos[0] = canvas.state.mapSize[8] - 5;
		hold(RIGHT, 300);
		assertEquals(canvas.state.mapSize[8] - 1, pos[0]);
		hold(DOWN, 300);
		assertTrue(pos[1] > 0);
	}

	@Test
	public void c_theInGameMenuWalksItsRowsOpensThemAndCloses() {
		press(LEFT_SOFT);
		assertTrue(canvas.state.openScreen instanceof ListScreen);
		assertTrue(screenText().contains("Save\nSave\nLoad\nLoad\nSettings\nSettings\nHelp\nHelp\nMain Menu\nMain Menu\n"));
		// UP from the first of the five rows wraps to row 4, and three DOWNs then go 4, 0, 1, 2,
		// so FIRE opens Settings in mode 2.
		press(UP);
		assertEquals(4, ListScreen.cursor);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitMode(2);
		press(RIGHT_SOFT);
		waitMode(101);
		press(DOWN);
		press(FIRE);
		waitMode(3);
		press(RIGHT_SOFT);
		waitMode(101);
		press(RIGHT_SOFT);
		assertNull(canvas.state.openScreen);
		// The pause checks that the closing RIGHT_SOFT is not also taken as the key that opens the
		// shop.
		sleep(300);
		assertNull("the closing key opens no shop", canvas.state.openScreen);
	}

	@Test
	public void d_theMainMenuRowLeavesTheLevelForTheMainMenu() {
		press(LEFT_SOFT);
		// The cursor was left on Help, row 3, so one DOWN reaches Main Menu.
		press(DOWN);
		press(FIRE);
		waitMode(100);
		assertEquals(-1, canvas.state.level);
		assertEquals(-1, ListScreen.cursor);
		sleep(300);
		assertEquals("no load bar over the main menu", -1, (byte) (Byte) field(canvas, "loadPercent"));
		assertFalse(screenText().contains("%"));
		newGame(0);
		assertNotNull(canvas.state.mapObjects);
		assertArrayEquals(new int[]{36, 36}, canvas.state.player.pos);
	}
}
