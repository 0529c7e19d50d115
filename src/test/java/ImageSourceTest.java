/*
 * Tests ImageSource loading a BMP and a PNG, drawing them into a grey 6x6 Raster with the colour
 * key skipped and blending on request, and reading their pixels back. It also tests the
 * ProgressBar BMP decoder on both row orders, on a file with another bit depth and on missing
 * files. The blend state in ProgressBar is shared and static, so reset sets it back to plain
 * copying after each test.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ImageSourceTest {
	static final int RED = SpriteSetTest.RED, BLUE = SpriteSetTest.BLUE, GREY = SpriteSetTest.GREY, KEY = 0xff00ff;

	@BeforeClass
	public static void boot() throws Exception {
		Boot.midlet();
	}

	@After
	public void reset() {
		ProgressBar.alphaBlend = false;
		ProgressBar.blendAlpha = 128;
		ProgressBar.blendInverse = 0;
	}

	static Raster grey() {
		Raster r = new Raster(6, 6);
		Arrays.fill(r.pixels, GREY);
		return r;
	}

	@Test
	public void aBmpIsDrawnWithItsColourKeyBlendedOnRequestAndReadBack() throws Exception {
		// A 3x2 image whose rows are red, key, blue and blue, key, red; drawn at (2, 3), it covers
		// columns 2 to 4 of rows 3 and 4, and the key column 3 stays grey.
		Boot.write("pic.bmp", Boot.bmp(3, new int[] {RED, KEY, BLUE}, new byte[] {0, 1, 2, 2, 1, 0}, false));
		ImageSource image = ImageSource.load("/pic.bmp");
		assertEquals(2, image.getHeight());
		Raster r = grey();
		image.draw(r, 2, 3);
		SpriteSetTest.assertRow(r, 1, 3, GREY, RED, GREY, BLUE, GREY);
		SpriteSetTest.assertRow(r, 1, 4, GREY, BLUE, GREY, RED, GREY);
		int[] back = new int[6];
		image.readPixels(back, 0, 3, 0, 0, 3, 2);
		int red = 0xff000000 | RED, blue = 0xff000000 | BLUE;
		// Read back, colours become opaque ARGB while the key keeps alpha 0.
		assertArrayEquals(new int[] {red, KEY, blue, blue, KEY, red}, back);
		// Palette indices above 127 take their colour too, and only the key is transparent.
		int[] palette = new int[130];
		palette[0] = RED;
		palette[1] = KEY;
		palette[129] = BLUE;
		Boot.write("wide.bmp", Boot.bmp(3, palette, new byte[] {0, 1, (byte) 129}, false));
		ImageSource.load("/wide.bmp").toImage().getRGB(back, 0, 3, 0, 0, 3, 1);
		assertEquals(red, back[0]);
		assertEquals(0, back[1] >>> 24);
		assertEquals(blue, back[2]);
		ProgressBar.alphaBlend = true;
		// Each channel becomes (source * 64 + destination * 64) >> 7, the mean of the two, and the
		// key pixel is still skipped.
		ProgressBar.blendAlpha = ProgressBar.blendInverse = 64;
		r = grey();
		image.draw(r, 2, 3);
		SpriteSetTest.assertRow(r, 2, 3, 0xbf4040, GREY, 0x4040bf);
	}

	@Test
	public void aPngGoesThroughMidpAndIsBlendedByItsAlpha() throws Exception {
		BufferedImage png = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		png.setRGB(0, 0, 0xffff0000);
		png.setRGB(1, 0, 0x800000ff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(png, "png", out);
		Boot.write("pic.png", out.toByteArray());
		ImageSource image = ImageSource.load("/pic.png");
		Raster r = grey();
		image.draw(r, 1, 0);
		// Colours keep 5 bits a channel; alpha 0x80 weighs the colour 64 of 128.
		SpriteSetTest.assertRow(r, 0, 0, GREY, 0xf80000, 0x4040bc, GREY);
		int[] back = new int[2];
		// toImage gives both pixels full alpha, and the half-transparent blue keeps its 5-bit
		// colour 0xf8.
		image.toImage().getRGB(back, 0, 2, 0, 0, 2, 1);
		assertArrayEquals(new int[] {0xfff80000, 0xff0000f8}, back);
	}

	@Test
	public void theDecoderReadsBothRowOrdersAndRefusesAllButAn8BitBmp() throws Exception {
		int[] palette = {RED, BLUE, GREY, KEY, 0, 1};
		byte[] pixels = {0, 1, 2, 3, 4, 5};
		Boot.write("up.bmp", Boot.bmp(3, palette, pixels, false));
		Boot.write("down.bmp", Boot.bmp(3, palette, pixels, true));
		// Bottom-up and top-down files both decode to the same top-first indices.
		ProgressBar up = ProgressBar.load("/up.bmp", true);
		assertArrayEquals(pixels, up.indices);
		assertArrayEquals(palette, up.palette);
		assertArrayEquals(pixels, ProgressBar.load("/down.bmp", true).indices);
		byte[] deep = Boot.bmp(3, palette, pixels, false);
		// The bits-per-pixel field starts at byte 28; a value of 24 makes load return null.
		deep[28] = 24;
		Boot.write("deep.bmp", deep);
		assertNull(ProgressBar.load("/deep.bmp", true));
		assertNull(ProgressBar.load("/none.bmp", true));
		// A missing resource gives null from ImageSource as well as from the decoder.
		assertNull(ImageSource.load("/none.png"));
	}
}
