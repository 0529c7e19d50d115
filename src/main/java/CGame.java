/*
 * Runs the MIDlet lifecycle and a modal text-entry dialog for the game. The constructor builds the
 * GameScreen canvas and stores the single instance in static fields. That lets static helpers such
 * as showTextBox and exitGame reach the MIDlet and its display, and startApp later shows the
 * canvas and starts its thread. showTextBox replaces the canvas with a TextBox filled with the
 * string for an id. commandAction hands the typed text back to ResourceLoader under that id and
 * brings the canvas back, and ResourceLoader's textBoxActive and lockUntil fields are updated on
 * both sides of this exchange.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet implements CommandListener {
	public static boolean visible = true;
	public static Display display;
	public static boolean started = true;
	public static boolean initialized = false;
	public static boolean enabled = true;
	public static String applyLabel = "Apply";
	public static String cancelLabel = "Cancel";
	public static String text = "";
	public static GameScreen canvas;
	public static CGame instance;
	public static boolean editing = false;
	static TextField textField;
	static TextBox textBox;
	/**
	 * Id given to the most recent showTextBox call; commandAction submits the edited text under
	 * it.
	 */
	static int currentId;
	public static MusicPlayer gameState;
	
	/**
	 * Resolves through the class of the stored instance, so init must have run first.
	 */
	public InputStream openResource(String name) {
		return instance.getClass().getResourceAsStream(name);
	}
	
	public CGame() {
		init();
	}
	
	public void init() {
		instance = this;
		canvas = new GameScreen();
		initialized = true;
	}
	
	/**
	 * Creates the shared player only once; later calls keep the existing one.
	 */
	public static void createGameState() {
		if (gameState == null)
			gameState = new MusicPlayer();
	}
	
	/**
	 * Stops the player only when bit 0 of its state is set, then resets and releases it before
	 * notifying the platform; instance must be set for the final call.
	 */
	public static void exitGame() {
		if (gameState != null && (gameState.state() & 1) != 0)
			gameState.stop();
		MusicPlayer.reset(0);
		if (gameState != null)
			gameState.release();
		instance.notifyDestroyed();
	}
	
	/**
	 * Each start or resume shows the canvas again and calls startThread.
	 */
	public void startApp() {
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
		canvas.startThread();
	}
	
	public void pauseApp() {
		GameScreen.pauseGame();
	}
	
	protected void destroyApp(boolean isUnconditional) {
		/* empty */		
	}
	
	/**
	 * The low byte of type selects the input constraint. Values 1 to 5 map to the same constraint
	 * number, and any other value leaves it at 0 (any text). Bit 8 adds NON_PREDICTIVE.
	 */
	public static void showTextBox(int id, int maxLength, int type) {
		currentId = id;
		int constraints = 0;
		switch (type & 255) {
			case 1 :
				constraints = TextField.EMAILADDR;
				break;
			case 2 :
				constraints = TextField.NUMERIC;
				break;
			case 3 :
				constraints = TextField.PHONENUMBER;
				break;
			case 4 :
				constraints = TextField.URL;
				break;
			case 5 :
				constraints = TextField.DECIMAL;
				break;
		}
		if ((type & 256) != 0)
			constraints |= TextField.NON_PREDICTIVE;
		// Type 6 sets no constraint in the switch above; instead the prefilled text is lowercased
		// and a lowercase Latin input mode is requested below.
		int constraintType = type & 255;
		String str = ResourceLoader.prepareText(ResourceLoader
				.getStringById(id));
		// Cutting the text to maxLength first keeps it within the capacity passed to the TextBox
		// constructor.
		if (str.length() > maxLength)
			str = str.substring(0, maxLength);
		if (constraintType == 6)
			str = str.toLowerCase();
		textBox = null;
		try {
			textBox = new TextBox("", str, maxLength, constraints);
		} catch (Exception e) {
			textBox = null;
		}
		// If the device rejects the constraint combination, a second attempt uses no constraints.
		if (textBox == null) {
			try {
				textBox = new TextBox("", str, maxLength, 0);
			} catch (Exception e) {
				textBox = null;
			}
		}
		// Any exception from the input-mode hint is ignored, leaving the default mode.
		try {
			if (textBox != null && constraintType == 6)
				textBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		} catch (Exception e) {
			/* empty */
		}
		// Apply is added twice, as HELP and OK; commandAction treats both alike because it only
		// checks for CANCEL.
		textBox.addCommand(new Command(applyLabel, Command.HELP, 0));
		textBox.addCommand(new Command(applyLabel, Command.OK, 1));
		textBox.addCommand(new Command(cancelLabel, Command.CANCEL, 2));
		textBox.setCommandListener(instance);
		ResourceLoader.textBoxActive = true;
		// lockUntil is pushed three seconds ahead here, and again when the box closes in
		// commandAction.
		ResourceLoader.lockUntil = (System.currentTimeMillis() + 3000L);
		Display.getDisplay(instance).setCurrent(textBox);
	}
	
	public void commandAction(Command command, Displayable displayable) {
		if ((textBox != null || textField != null)) {
			// Cancel submits nothing. Every other command submits the current text under the id
			// saved by showTextBox.
			if (command.getCommandType() != Command.CANCEL) {
				String commandString;
				if (textBox != null)
					commandString = textBox.getString();
				else
					commandString = textField.getString();
				ResourceLoader.submitText(currentId, commandString);
			}
			ResourceLoader.lockUntil = (System.currentTimeMillis() + 3000L);
			ResourceLoader.textBoxActive = false;
			Display.getDisplay(this).setCurrent(canvas);
			GameScreen.fullScreenPending = true;
			ResourceLoader.awaitingText = false;
		}
	}
}
