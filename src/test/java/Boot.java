import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Boots the real MIDlet once per test JVM, headless inside MicroEmulator, and makes the files that
 * the tests load as resources of the MIDlet's jar.
 */
class Boot {
	static void midlet() throws Exception {
		if (CGame.instance == null)
			Headless.main(new String[] {"--usesystemclassloader", "CGame"});
		// Waits up to 100 * 50 ms = 5 s for the canvas to show. It does not fail if the canvas
		// never shows.
		for (int i = 0; i < 100 && !(CGame.display != null && CGame.canvas.isShown()); i++)
			Thread.sleep(50);
	}

	// The colour that the device's screen shows at (x, y) a few frames from now.
	static int shown(int x, int y) throws Exception {
		// 300 ms spans several of GameScreen's 40 ms frames, so the latest raster has been shown.
		Thread.sleep(300);
		int[] pixel = new int[1];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(pixel, 0, 1, x, y, 1, 1);
		// Alpha is dropped so results compare against 0xRRGGBB.
		return pixel[0] & 0xffffff;
	}

	// Writes a file that the MIDlet reads as the resource "/" + name.
	static void write(String name, byte[] data) throws Exception {
		// The directory of Boot.class is the root of the test classpath, so name resolves as "/" +
		// name.
		File dir = new File(Boot.class.getResource("/Boot.class").toURI()).getParentFile();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
	}

	// An uncompressed 8-bit BMP of rows of palette indices, stored bottom-up unless topDown.
	static byte[] bmp(int width, int[] palette, byte[] indices, boolean topDown) {
		int height = indices.length / width;
		int stride = (width + 3) & ~3;
		// 54 is the 14-byte file header plus the 40-byte info header.
		int start = 54 + palette.length * 4;
		ByteBuffer b = ByteBuffer.allocate(start + stride * height).order(ByteOrder.LITTLE_ENDIAN);
		// File size, reserved, offset of the pixels.
		b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(start);
		// Info header size, width, height (negative for top-down), planes.
		b.putInt(40).putInt(width).putInt(topDown ? -height : height).putShort((short) 1);
		// Bits per pixel at 28, compression 0 at 30, image size, two resolutions, colour count at
		// 46, important colours.
		b.putShort((short) 8).putInt(0).putInt(0).putInt(0).putInt(0).putInt(palette.length).putInt(0);
		for (int colour : palette)
			b.putInt(colour);
		for (int y = 0; y < height; y++) {
			// Each row starts at its padded place; the padding bytes stay 0.
			b.position(start + (topDown ? y : height - 1 - y) * stride);
			b.put(indices, y * width, width);
		}
		return b.array();
	}

	/**
	 * An objset of writer version 5 or 6. A sprite is {frame, width, height, sheet}; an attribute
	 * is {x offset, y offset, sprite, flags}.
	 */
	static byte[] objset(int version, int[] sheetIds, int[] drawerIds, int[][] sprites, int[][] attrs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(version);
		varInt(out, sprites.length);
		varInt(out, attrs.length);
		out.write(sheetIds.length);
		out.write(0);
		for (int id : sheetIds)
			varInt(out, id);
		out.write(drawerIds.length);
		for (int id : drawerIds)
			varInt(out, id);
		boolean v6 = version == 6;
		int[][] rows = new int[sprites.length][];
		for (int i = 0; i < sprites.length; i++) {
			int[] s = sprites[i];
			// Version 6 stores frame, width and height as low then high bytes; version 5 widens
			// only the frame.
			rows[i] = v6 ? new int[] {s[0], s[0] >> 8, s[1], s[1] >> 8, s[2], s[2] >> 8, s[3]}
					: new int[] {s[0], s[0] >> 8, s[1], s[2], s[3]};
		}
		columns(out, rows, v6 ? 7 : 5);
		rows = new int[attrs.length][];
		for (int i = 0; i < attrs.length; i++) {
			// The file holds the negated offsets.
			int x = -attrs[i][0], y = -attrs[i][1], sprite = attrs[i][2], flags = attrs[i][3];
			rows[i] = v6 ? new int[] {x, x >> 8, y, y >> 8, sprite, sprite >> 8 | flags << 6}
					: new int[] {x, y, sprite, sprite >> 8 | flags << 4 | (x < 0 ? 64 : 0) | (y < 0 ? 128 : 0)};
		}
		columns(out, rows, v6 ? 6 : 4);
		return out.toByteArray();
	}

	// The records column by column, as the objset stores them.
	private static void columns(ByteArrayOutputStream out, int[][] rows, int size) {
		for (int i = 0; i < size; i++)
			for (int[] row : rows)
				out.write(row[i]);
	}

	private static void varInt(ByteArrayOutputStream out, int value) {
		// The inverse of ResourceLoader.readVarInt: 300 becomes 0xAC, 0x02.
		for (; value > 127; value >>>= 7)
			out.write(value & 127 | 128);
		out.write(value);
	}
}
