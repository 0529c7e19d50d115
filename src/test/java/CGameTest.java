/*
 * Tests CGame's text box and music on the running MIDlet: showing a stored text, applying or
 * cancelling it, the text field constraint chosen by the type, one shared MusicPlayer, and exit.
 * Boot.midlet in @Before starts Headless only when CGame.instance is null and otherwise just waits
 * until the canvas is shown. The exit test ends the MIDlet, so it boots a new one before it
 * returns.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class CGameTest {
	@Before
	public void boot() throws Exception {
		Boot.midlet();
	}

	@Test
	public void applyStoresTheTypedTextAndBringsTheCanvasBackFullScreen() throws Exception {
		ResourceLoader.submitText(7, "Hello World");
		CGame.showTextBox(7, 5, 6);
		// With a maximum size of 5 and type 6, "Hello World" is shown cut to five characters and
		// in lower case.
		assertEquals("hello", CGame.textBox.getString());
		assertEquals(5, CGame.textBox.getMaxSize());
		assertTrue(ResourceLoader.textBoxActive);
		// The display changes screens asynchronously, so the test waits before checking which
		// screen is current.
		Thread.sleep(200);
		assertSame(CGame.textBox, CGame.display.getCurrent());
		CGame.textBox.setString("typed");
		// Applying stores the field's text under id 7 and clears textBoxActive.
		CGame.instance.commandAction(new Command(CGame.applyLabel, Command.OK, 1), CGame.textBox);
		assertEquals("typed", ResourceLoader.getStringById(7));
		assertFalse(ResourceLoader.textBoxActive);
		Thread.sleep(200);
		assertSame(CGame.canvas, CGame.display.getCurrent());
		// By now the game thread has seen fullScreenPending, called setFullScreenMode and cleared
		// the flag, so the canvas is again as tall as the screen.
		assertFalse(GameScreen.fullScreenPending);
		assertEquals(ResourceLoader.screenH, CGame.canvas.getHeight());
	}

	@Test
	public void cancelStoresNothing() throws Exception {
		ResourceLoader.submitText(8, "kept");
		CGame.showTextBox(8, 10, 0);
		CGame.textBox.setString("other");
		CGame.instance.commandAction(new Command(CGame.cancelLabel, Command.CANCEL, 2), CGame.textBox);
		assertEquals("kept", ResourceLoader.getStringById(8));
		Thread.sleep(200);
		assertSame(CGame.canvas, CGame.display.getCurrent());
	}

	@Test
	public void theTypeSelectsTheConstraintAndARejectedOneFallsBackToAnyText() {
		ResourceLoader.submitText(9, "123");
		// With numeric text, type 2 gives NUMERIC and the 256 bit adds NON_PREDICTIVE; "abc"
		// cannot be numeric, so the field falls back to ANY and keeps the text.
		CGame.showTextBox(9, 10, 2 | 256);
		assertEquals(TextField.NUMERIC | TextField.NON_PREDICTIVE, CGame.textBox.getConstraints());
		ResourceLoader.submitText(9, "abc");
		CGame.showTextBox(9, 10, 2);
		assertEquals(TextField.ANY, CGame.textBox.getConstraints());
		assertEquals("abc", CGame.textBox.getString());
		// Cancelling closes the box, so the next test finds the canvas current again.
		CGame.instance.commandAction(new Command(CGame.cancelLabel, Command.CANCEL, 2), CGame.textBox);
	}

	@Test
	public void oneMusicPlayerThatLogsAMissingResourceAndStaysStopped() {
		CGame.createGameState();
		MusicPlayer music = CGame.gameState;
		// A second call keeps the existing player.
		CGame.createGameState();
		assertSame(music, CGame.gameState);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// logError prints to System.out, so it is captured here and restored in finally.
		System.setOut(new PrintStream(log));
		try {
			music.play("/none.mid", "audio/midi");
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().contains("/none.mid"));
		assertEquals(0, music.state() & 1);
	}

	@Test
	public void exitStopsAndReleasesThePlayingMusicThenDestroysTheMIDlet() throws Exception {
		// The smallest MIDI file: a header and one empty track.
		Boot.write("tune.mid", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0});
		CGame.createGameState();
		CGame.gameState.play("/tune.mid", "audio/midi");
		Player player = CGame.gameState.player;
		assertEquals(1, CGame.gameState.state() & 1);
		CGame.exitGame();
		assertEquals(Player.CLOSED, player.getState());
		// Exit closes the player and releases it, so state reports 0.
		assertEquals(0, CGame.gameState.state());
		assertNotSame(CGame.instance, MIDletBridge.getCurrentMIDlet());
		// The tests that follow run in a newly booted MIDlet.
		CGame.instance = null;
		Boot.midlet();
	}
}
