package unnamed;

import javax.microedition.lcdui.Image;

// The splash frames that the canvas shows one after another before the game starts, and the
// store link of the exit screen. MainMIDlet fills them.
public final class Splash {

	public static Image[] frames;
	// background colour per frame
	public static int[] colors;
	/**
	 * MainMIDlet starts this at 0 and sets frameDelay to 2, so each frame shows for one second.
	 */
	public static int frameIndex;
	// ticks of the canvas's 500 ms splash loop per frame
	public static int frameDelay;
	public static String storeUrl;
}
