package game;

// Cleared by the canvas on the way back to the main menu.
final class SoundSettings {

	/**
	 * Static: one flag for the whole MIDlet, outlasting each game.
	 */
	static boolean dirty;
}
