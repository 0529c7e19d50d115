import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's music, on the MIDP media API. CGame owns at most one, made by createGameState.
 */
public class MusicPlayer {
	Player player;
	
	public MusicPlayer() {
		/* empty */
	}
	
	/**
	 * Starts the named resource with the given content type. A failure is logged and leaves the
	 * player stopped.
	 */
	public void play(String name, String type) {
		// Closing the old player first means this object never holds two open players.
		release();
		InputStream stream = ResourceLoader.openStream(name);
		if (stream == null) {
			ResourceLoader.logError("Missing music: " + name);
			return;
		}
		try {
			player = Manager.createPlayer(stream, type);
			player.start();
		} catch (Exception ex) {
			ResourceLoader.logError("Unable to play " + name + " " + ex.toString());
			// Leaves player null, so state() reports 0 after a failed start.
			release();
		}
	}
	
	// Bit 0 is set while the player is started.
	public int state() {
		if (player != null && player.getState() == Player.STARTED)
			return 1;
		return 0;
	}
	
	/**
	 * With no player, the NullPointerException is caught too, so stop then does nothing.
	 */
	public void stop() {
		try {
			player.stop();
		} catch (Exception ex) {
			/* empty */
		}
	}
	
	// Sets the media time of the game's player, if there is one, back to time.
	public static void reset(int time) {
		if (CGame.gameState == null || CGame.gameState.player == null)
			return;
		try {
			// The time is in microseconds, as the MIDP media API counts it.
			CGame.gameState.player.setMediaTime(time);
		} catch (Exception ex) {
			/* empty */
		}
	}
	
	public void release() {
		if (player != null)
			player.close();
		player = null;
	}
}
