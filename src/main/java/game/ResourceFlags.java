package game;

// Whether the first-run defaults were set and saved; stored with the settings.
final class ResourceFlags {

	/**
	 * Saved in record 4 after the settings; the tests' restart clears it.
	 */
	static boolean initialized;
}
