/*
 * Records the emulator's messages, presses OK twice on the exit screen, waits for the request to
 * open the JAD's store URL, and checks that the MIDlet has quit.
 */
package game;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import static game.Emulator.*;
import static org.junit.Assert.*;

// On the Chinese build's exit screen, OK then OK opens the store link and quits.
public class ChineseStoreTest {

	@Test
	public void okThenOkOpensTheStoreLinkAndQuits() {
		final Vector<String> requests = new Vector<String>();
		// The listener is added before the start, so no message is missed.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable thrown) {
				requests.add(text);
			}
		});
		startToMainMenu("--propertiesjad", ChineseExitTest.JAD);
		ChineseExitTest.exit();
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		waitFor("the store link", () -> requests.contains("MIDlet requests that the device handle the following URL: http://localhost/"));
		assertNotSame(MainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
