/*
 * Buys each shop row from a difficulty-0 level, first with TextMessageBilling answering unpaid and
 * then paid. It checks what each purchase grants, its message, and the achievements and banner it
 * sets. Methods run in name order on the shared canvas, and the last test exits and restarts to
 * see purchaseFlags kept. buy(row) selects a row, presses OK, dismisses any message and returns
 * the text shown.
 */
package game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import billing.TextMessageBilling;

import static game.Emulator.*;
import static org.junit.Assert.*;

// The shop, its purchases behind the billing, the achievements and their banner.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

	@BeforeClass
	public static void toALevel() {
		startToMainMenu();
		newGame(0);
	}

	@AfterClass
	public static void unpaid() {
		// The paid answer is static, so it is reset for whatever runs after this class.
		TextMessageBilling.answerPaid(false);
	}

	// OK on a row of the open shop; true when it left a message, which a key then dismisses
	static String buy(int row) {
		((MenuScreen) canvas.state.openScreen).selection = (byte) row;
		press(FIRE);
		// The text is read before the dismissing key, so it still holds the purchase's message.
		String shown = screenText();
		if (MessageBox.current != null) {
			press(DOWN);
		}
		return shown;
	}

	@Test
	public void a_theShopOpensScrollsAndClosesBackToTheLevel() {
		press(RIGHT_SOFT);
		ShopScreen shop = (ShopScreen) canvas.state.openScreen;
		assertEquals("rows shown", 3, shop.layout[1]);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		assertEquals(3, shop.selection);
		// rows 1 to 3 shown: the arrows mark row 0 above and row 4 below
		List<Image> images = new ArrayList<Image>();
		screenText(images);
		Image arrow = ((Image[]) field(canvas, "tileImages"))[2];
		assertEquals(2, Collections.frequency(images, arrow));
		press(UP);
		press(UP);
		press(UP);
		press(UP);
		// Four UPs from row 3 go 2, 1, 0 and then wrap to 4.
		assertEquals("wraps", 4, shop.selection);
		press(RIGHT_SOFT);
		assertNull(canvas.state.openScreen);
		sleep(300);
		assertNull("the closing key opens no shop again", canvas.state.openScreen);
	}

	@Test
	public void b_unpaidGoodsShowTheRefusalAndGrantNothing() {
		press(RIGHT_SOFT);
		for (int row = 0; row < 5; row++) {
			// Every row answers unpaid with the last entry of chineseNotice.
			assertTrue(buy(row).endsWith(canvas.chineseNotice[canvas.chineseNotice.length - 1] + "\n"));
		}
		GameState.Player player = canvas.state.player;
		assertEquals(1, player.stats[25]);
		assertEquals(0, player.gold);
		assertEquals(0, player.items.size());
		assertArrayEquals(new byte[8], canvas.purchaseFlags);
	}

	@Test
	public void c_paidLevelsComeFiveAtATimeUpTo99WithTheirAchievements() {
		TextMessageBilling.answerPaid(true);
		GameState.Player player = canvas.state.player;
		// Each paid purchase of row 0 adds five to stats[25], here 1 to 6, and auto-saves.
		assertTrue(buy(0).endsWith("Automatically saved!\n"));
		assertEquals(6, player.stats[25]);
		assertEquals(1, canvas.purchaseFlags[1]);
		buy(0);
		assertEquals(1, canvas.state.achievements[10]);
		assertTrue(canvas.state.showBanner);
		// The second purchase, up to 11, earns achievement 10 and points the banner at it.
		assertEquals(10, canvas.state.bannerIndex);
		// From 11 the loop reaches 96, and the next five are cut to 99.
		while (player.stats[25] < 99) {
			buy(0);
		}
		assertEquals(99, player.stats[25]);
		assertEquals(1, canvas.state.achievements[15]);
		assertTrue(buy(0).endsWith("Has the highest level\n"));
		assertEquals(99, player.stats[25]);
	}

	@Test
	public void d_paidGoldIsCappedAndEarnsTheGoldAchievementsOnce() {
		GameState state = canvas.state;
		state.showBanner = false;
		buy(1);
		// One gold purchase from 0 grants 30000 and earns achievements 5 to 9 at once, and the
		// banner shows 9.
		assertEquals(30000, state.player.gold);
		assertTrue(state.showBanner);
		assertEquals(9, state.bannerIndex);
		assertArrayEquals(new byte[]{1, 1, 1, 1, 1}, java.util.Arrays.copyOfRange(state.achievements, 5, 10));
		state.showBanner = false;
		state.player.gold = 99990000;
		buy(1);
		// 99990000 plus 30000 would be 100020000, so gold is capped at 99999999; showBanner
		// staying false shows nothing is earned again.
		assertEquals(99999999, state.player.gold);
		assertFalse("nothing newly earned", state.showBanner);
	}

	@Test
	public void e_flightAndTheDiscountCardAreBoughtOnce() {
		canvas.state.player.option2Value = 10;
		// A nonzero option2Value refuses flight without setting purchaseFlags[7].
		assertTrue(buy(2).endsWith("Unopened Flight Mode\n"));
		assertEquals(0, canvas.purchaseFlags[7]);
		canvas.state.player.option2Value = 0;
		assertTrue(buy(2).endsWith("Flight mode opened\n"));
		assertEquals(1, canvas.purchaseFlags[7]);
		assertTrue(buy(2).endsWith("Already purchased Flight\n"));
		buy(3);
		assertEquals(1, canvas.purchaseFlags[0]);
		// A second discount card gets a refusal and changes no flag.
		assertTrue(buy(3).endsWith("\u5df2\u7ecf\u8d2d\u4e70\u6253\u6298\u5361\n"));
	}

	@Test
	public void f_theItemPackGivesFourItemsAndDropsWhatDoesNotFit() {
		GameState state = canvas.state;
		buy(4);
		buy(4);
		// Two packs leave four entries, item ids 294 to 297, each with 2 in its last field.
		assertEquals(4, state.player.items.size());
		for (int i = 0; i < 4; i++) {
			assertArrayEquals(new short[]{(short) (294 + i), 0, 2}, (short[]) state.player.items.elementAt(i));
		}
		// a full bag of other items: the pack's do not fit
		state.player.items.removeAllElements();
		// The empty loop adds items until addItem reports the bag full.
		for (int item = 0; state.player.addItem(item, 0, 1, true); item++) {
		}
		state.player.pos[0] = 100;
		state.player.pos[1] = 60;
		buy(4);
		// What does not fit goes into state.map.items instead, as four entries, the last holding
		// item 297.
		assertEquals(4, state.map.items.size());
		assertArrayEquals(new short[]{297, 4, 2, 0, 1}, (short[]) state.map.items.elementAt(3));
	}

	@Test
	public void g_thePurchasesOutlastARestart() {
		press(RIGHT_SOFT);
		SaveTest.openMenuRow(4);
		waitMode(100);
		canvas.selectedIndex = 5;
		press(FIRE);
		restart();
		waitSoundScreen();
		// The flags set by the purchases above are read back after the restart, and the rest stay
		// 0.
		assertArrayEquals(new byte[]{1, 1, 1, 0, 0, 0, 0, 1}, canvas.purchaseFlags);
	}
}
