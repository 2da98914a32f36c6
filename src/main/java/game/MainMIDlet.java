package game;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Splash;

// The MIDlet the host starts: it fills the splash, then creates the game's canvas and shows it.
public final class MainMIDlet extends MIDlet {

	static MainMIDlet instance;
	// application property Chinese-Build: true gives the Chinese build's menu and exit screen
	static boolean chineseBuild;
	private GameCanvas canvas;

	protected void startApp() {
		// startApp runs again after every pause; the guard keeps one canvas and sets the statics
		// only once.
		if (canvas == null) {
			instance = this;
			chineseBuild = "true".equals(getAppProperty("Chinese-Build"));
			Splash.storeUrl = getAppProperty("Store-URL");
			Splash.colors = new int[]{0xFFFFFF, 0};
			Splash.frameIndex = 0;
			Splash.frameDelay = 2;
			try {
				// A missing logo is printed and leaves frames null.
				Splash.frames = new Image[]{Image.createImage("/logo/0.png"), Image.createImage("/logo/1.png")};
			} catch (IOException e) {
				e.printStackTrace();
			}
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	// the host hides the MIDlet: the canvas pauses until a key
	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
	}

	static void quit() {
		// Needs startApp to have run, since that is where instance is set.
		instance.notifyDestroyed();
	}
}
