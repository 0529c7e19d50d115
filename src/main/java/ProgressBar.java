import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Decoder of uncompressed 8-bit palettised BMP files, which hold sprite sheets and images. The
 * pixels are kept in indices, with their colours (0xRRGGBB) in palette. It also
 * holds the blend state shared by Raster, ImageSource and the sprites.
 */
public class ProgressBar {
	public static boolean alphaBlend = false;
	// Weights on a 128-step scale: 128 and 0 copy the source colour unchanged.
	public static int blendAlpha = 128;
	public static int blendInverse = 0;
	public int width;
	public int height;
	public byte[] indices;
	public int[] palette;
	
	public static int blend(int src, int dst) {
		// The shift applies to the sum, because + binds tighter than >>. With both weights 64, red
		// 0xff0000 over blue 0x0000ff gives 255 * 64 >> 7 = 127 per channel, so 0x7f007f.
		int r = (src >> 16 & 255) * blendAlpha + (dst >> 16 & 255) * blendInverse >> 7;
		int g = (src >> 8 & 255) * blendAlpha + (dst >> 8 & 255) * blendInverse >> 7;
		int b = (src & 255) * blendAlpha + (dst & 255) * blendInverse >> 7;
		return r << 16 | g << 8 | b;
	}
	
	// Little-endian 32-bit value at off.
	private static int readInt(byte[] data, int off) {
		// The top byte needs no mask: the shift by 24 drops its sign-extended bits. A negative
		// field, such as a top-down height, stays negative.
		return (data[off] & 255) | (data[off + 1] & 255) << 8 | (data[off + 2] & 255) << 16
				| data[off + 3] << 24;
	}
	
	/**
	 * Returns null when the file is missing or is not an uncompressed 8-bit BMP. Both callers ask
	 * for palette indices.
	 */
	public static ProgressBar load(String path, boolean indexed) {
		try {
			InputStream in = ResourceLoader.openStream(path);
			if (in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			// read returns -1 at the end of the stream; a result of 0 also ends the copy.
			for (int n = in.read(chunk); n > 0; n = in.read(chunk))
				out.write(chunk, 0, n);
			in.close();
			byte[] data = out.toByteArray();
			// Bits per pixel is the 16-bit value at 28, compression the 32-bit value at 30.
			if (data[0] != 'B' || data[1] != 'M' || (readInt(data, 28) & 65535) != 8
					|| readInt(data, 30) != 0)
				return null;
			// Negative for a file stored top-down.
			int rows = readInt(data, 22);
			int colours = readInt(data, 46);
			// A count of 0 in the header means a full 256-entry palette.
			if (colours == 0)
				colours = 256;
			ProgressBar bmp = new ProgressBar();
			bmp.width = readInt(data, 18);
			bmp.height = rows < 0 ? -rows : rows;
			// The palette follows the header, whose size is its first field; entries are B, G, R, 0.
			int paletteStart = 14 + readInt(data, 14);
			bmp.palette = new int[colours];
			for (int i = 0; i < colours; i++)
				bmp.palette[i] = readInt(data, paletteStart + i * 4) & 0xffffff;
			// Rows are padded to 4 bytes and stored bottom-up unless the height is negative.
			int stride = (bmp.width + 3) & ~3;
			int pixelStart = readInt(data, 10);
			bmp.indices = new byte[bmp.width * bmp.height];
			for (int y = 0; y < bmp.height; y++) {
				// In a bottom-up file the first stored row is the bottom row of the image.
				int row = rows < 0 ? y : bmp.height - 1 - y;
				System.arraycopy(data, pixelStart + row * stride, bmp.indices, y * bmp.width,
						bmp.width);
			}
			return bmp;
		} catch (Exception ex) {
			// Truncated data that indexes past the array also ends here as null.
			return null;
		}
	}
	
	/**
	 * Draws the frame that starts at column frame of the sheet, within g's clip rectangle. Flag
	 * bit 0 mirrors it left-right with its right edge at x, bit 1 top-bottom with its bottom edge
	 * at y. The colour key 0xff00ff is not drawn; highlight blends the frame into g.
	 */
	public void drawFrame(Raster g, int x, int y, int frame, int flags, boolean highlight) {
		// Every pixel of the clip rectangle is visited; source positions outside the sheet are
		// skipped.
		int[] dst = g.pixels;
		for (int py = g.clipTop; py < g.clipBottom; py++) {
			// With bit 1 set, screen row y - 1 takes sheet row 0, and rows above it take the rows
			// that follow.
			int sy = (flags & 2) != 0 ? y - 1 - py : py - y;
			if (sy < 0 || sy >= height)
				continue;
			for (int px = g.clipLeft; px < g.clipRight; px++) {
				int sx = frame + ((flags & 1) != 0 ? x - 1 - px : px - x);
				if (sx < 0 || sx >= width)
					continue;
				// & 255 keeps palette indices above 127 positive.
				int col = palette[indices[sy * width + sx] & 255];
				if (col == 0xff00ff)
					continue;
				int i = py * g.width + px;
				dst[i] = highlight ? blend(col, dst[i]) : col;
			}
		}
	}
}
