import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas that CGame shows. It holds the screen's Raster back buffer, and its game thread shows
 * that buffer on every frame while the game is not paused.
 */
public class GameScreen extends Canvas implements Runnable {
	// Set after the TextBox: the thread puts the canvas back into full-screen mode.
	public static boolean fullScreenPending = false;
	/**
	 * Static, so pauseGame works without the canvas instance.
	 */
	static boolean paused = false;
	public Raster raster;
	Thread thread;
	
	public GameScreen() {
		setFullScreenMode(true);
		// setFullScreenMode comes first, so the sizes read here and the raster are the full
		// screen. The alternative area starts equal to the screen.
		ResourceLoader.screenW = ResourceLoader.altW = getWidth();
		ResourceLoader.screenH = ResourceLoader.altH = getHeight();
		raster = new Raster(ResourceLoader.screenW, ResourceLoader.screenH);
		RecordStoreUtil.refreshNames();
	}
	
	public static void pauseGame() {
		paused = true;
	}
	
	// Starts the game thread once; a later call only ends the pause.
	public void startThread() {
		paused = false;
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public void run() {
		while (true) {
			if (fullScreenPending) {
				setFullScreenMode(true);
				fullScreenPending = false;
			}
			if (!paused) {
				repaint();
				serviceRepaints();
			}
			try {
				// 40 ms gives about 25 frames a second. The loop keeps running while paused, so a
				// pending full-screen switch is still handled.
				Thread.sleep(40);
			} catch (InterruptedException ex) {
				/* empty */
			}
		}
	}
	
	protected void paint(Graphics g) {
		raster.render(g, 0, 0, 0, 0, raster.width, raster.height);
	}
}
