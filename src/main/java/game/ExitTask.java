package game;

// Exit in the Chinese build: shows the exit screen, game mode 106, whose keys the canvas handles.
final class ExitTask implements Runnable {

	private final GameCanvas canvas;

	ExitTask(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		// The key that chose Exit is reset first, so mode 106 starts with none held.
		canvas.resetKeys();
		GameCanvas.gameMode = 106;
	}
}
