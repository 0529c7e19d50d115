import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The engine's shared state (screen, clip and cut rectangles, text state, the loaded sprite set)
 * and its helpers for reading resources, texts and the loading screen.
 */
public class ResourceLoader {
	public static int screenW;
	public static int screenH;
	// The alternative area, used in place of the screen when SpriteSet.altClip is set.
	public static int altW;
	public static int altH;
	public static int offsetX;
	public static int offsetY;
	public static int padRight;
	public static int padBottom;
	// Global clip rectangle; all zero means no clip.
	public static int clipX1;
	public static int clipY1;
	public static int clipX2;
	public static int clipY2;
	// Cut rectangle that sprites and text leave untouched; all zero means none.
	public static short leftCut;
	public static short rightCut;
	public static short topCut;
	public static short bottomCut;
	public static byte letterSpacing;
	// Regions that text must not be drawn over, four values (x, y, width, height) a region.
	public static int[] regions;
	public static int regionFirst;
	public static int regionEnd;
	public static int hitLeft;
	public static int hitRight;
	public static int hitTop;
	public static int hitBottom;
	public static boolean textHit;
	public static TextRenderer[] objectSlots;
	public static boolean multiSprite;
	// The current base set, which BitmapFont draws its glyphs from.
	public static SpriteSet sprites;
	public static short formatVersion;
	// One bit a graphics group; every group is enabled until the game clears its bit.
	public static int enabledMask = -1;
	public static boolean loadingPhase;
	public static boolean progressShown;
	public static boolean progressDone;
	public static boolean textBoxActive;
	public static boolean awaitingText;
	public static long lockUntil;
	static Hashtable texts = new Hashtable();
	
	// The named resource of the MIDlet's jar, or null when there is none.
	public static InputStream openStream(String name) {
		// Needs CGame.instance, so resources can only be opened once the MIDlet exists.
		return CGame.instance.openResource(name);
	}
	
	/**
	 * Reads an unsigned number stored in 7-bit groups, lowest group first. The top bit of a byte
	 * is set when another byte follows.
	 */
	public static int readVarInt(InputStream in) throws IOException {
		int value = 0;
		for (int shift = 0;; shift += 7) {
			int b = in.read();
			if (b < 0)
				throw new EOFException();
			// For example, the bytes 0x96 0x01 give 0x16 | 1 << 7 = 150.
			value |= (b & 127) << shift;
			if ((b & 128) == 0)
				return value;
		}
	}
	
	// Reads exactly len bytes; the end of the stream before that is an error.
	public static void readBytes(InputStream in, byte[] buffer, int off, int len)
			throws IOException {
		while (len > 0) {
			// read may return fewer bytes than asked, hence the loop. A len of 0 reads nothing.
			int n = in.read(buffer, off, len);
			if (n < 0)
				throw new EOFException();
			off += n;
			len -= n;
		}
	}
	
	public static void logError(String message) {
		System.out.println(message);
	}
	
	// The image decoded from the named resource, or fallback when it is missing or not an image.
	public static Image loadImage(String path, Image fallback) {
		try {
			InputStream in = openStream(path);
			if (in != null)
				return Image.createImage(in);
		} catch (Exception ex) {
			/* empty */
		}
		return fallback;
	}
	
	public static String getStringById(int id) {
		// null when no text was submitted for id.
		return (String) texts.get(new Integer(id));
	}
	
	public static void submitText(int id, String text) {
		texts.put(new Integer(id), text);
	}
	
	public static String prepareText(String text) {
		if (text == null)
			return "";
		return text;
	}
	
	// Called before a base set replaces the slots: frees what the old set held.
	public static void refreshSlots() {
		// This only asks the VM to collect what the replaced slots no longer reference.
		System.gc();
	}
	
	/**
	 * The loading screen: the first call of a load clears the screen, and each call draws the bar
	 * filled to percent of its width and shows it at once.
	 */
	public static void showProgress(int percent) {
		Raster r = CGame.canvas.raster;
		// The clip is reset, so a clip left by the game cannot hide the bar.
		r.setClip(0, 0, r.width, r.height);
		if (!progressShown) {
			r.setColor(0);
			r.fillRect(0, 0, r.width, r.height);
			// Until progressShown is cleared again, later calls draw over the earlier bar without
			// clearing the screen.
			progressShown = true;
		}
		int barWidth = r.width - 20;
		int barY = r.height / 2 - 4;
		r.setColor(0xffffff);
		r.drawRect(10, barY, barWidth, 8);
		// Multiplying before dividing keeps small percents from rounding to 0. A 240-pixel screen
		// gives a 220-pixel bar, and 50 percent fills 110.
		r.fillRect(10, barY, barWidth * percent / 100, 8);
		CGame.canvas.repaint();
		// serviceRepaints waits for the paint, so the bar shows while the loading code still holds
		// this thread.
		CGame.canvas.serviceRepaints();
	}
}
