/*
 * Tests BitmapFont on a base SpriteSet that boot builds from a generated objset and a 9-column
 * sheet, stored in ResourceLoader.sprites for both tests. One test checks that the glyph sprites
 * are laid side by side and that drawText returns the x after the text, matching measureText. The
 * other checks how letter spacing, the flip argument, a NUL and setFixedWidth move the glyphs; it
 * puts letterSpacing back to zero in a finally block so later tests measure without it.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {
	static final int RED = SpriteSetTest.RED, GREEN = SpriteSetTest.GREEN, GREY = SpriteSetTest.GREY;

	@BeforeClass
	public static void boot() throws Exception {
		Boot.midlet();
		// Glyph sprites of the base set: 'A' 3 wide in red, 'B' 2 wide in green, '0' 4 wide.
		int[][] sprites = {{0, 0, 0, 0}, {0, 3, 4, 0}, {3, 2, 4, 0}, {5, 4, 4, 0}};
		// Each character's attribute sits at its code minus 32; the other rows share one all-zero
		// array, which is never written to.
		int[][] attrs = new int[460][];
		Arrays.fill(attrs, new int[4]);
		attrs['A' - 32] = new int[] {0, 0, 1, 0};
		attrs['B' - 32] = new int[] {0, 0, 2, 0};
		attrs['0' - 32] = new int[] {0, 0, 3, 0};
		Boot.write("glyphs.bin", Boot.objset(6, new int[] {0}, new int[0], sprites, attrs));
		// Every 9-pixel row is 1,1,1,2,2,0,0,0,0, so columns 0 to 2 are red, 3 and 4 green, and
		// the sprite for '0' at frame 5 falls on palette entry 0.
		byte[] sheet = new byte[9 * 4];
		for (int i = 0; i < sheet.length; i++)
			sheet[i] = (byte) (i % 9 < 3 ? 1 : i % 9 < 5 ? 2 : 0);
		Boot.write("glyphs0.rls", Boot.bmp(9, new int[] {0, RED, GREEN}, sheet, true));
		ResourceLoader.sprites = new SpriteSet("/glyphs", true);
	}

	@Test
	public void drawsTheGlyphSpritesAlongTheLineAsWideAsMeasured() {
		BitmapFont font = new BitmapFont(ResourceLoader.sprites, 0);
		Raster r = SpriteSetTest.screen();
		char[] text = "AB".toCharArray();
		// "AB" is 3 + 2 = 5 wide, so drawing from x 10 returns 15.
		assertEquals(10 + font.measureText(text, 0, -1), font.drawText(r, text, 0, 2, 10, 20, false));
		// Rows 20 and 23 are the top and bottom rows of the 4-high glyphs drawn at y 20: red at 10
		// to 12, green at 13 and 14.
		SpriteSetTest.assertRow(r, 9, 20, GREY, RED, RED, RED, GREEN, GREEN, GREY);
		SpriteSetTest.assertRow(r, 9, 23, GREY, RED, RED, RED, GREEN, GREEN, GREY);
		assertEquals(3, font.charAdvance('A'));
		assertEquals(4 * 10 / 8, font.getLineHeight());
	}

	@Test
	public void spacingXflipAndFixedWidthMoveTheGlyphsAndNulEndsTheText() {
		BitmapFont font = new BitmapFont(ResourceLoader.sprites, 0);
		char[] text = {'A', 'B', 0, 'A'};
		Raster r = SpriteSetTest.screen();
		ResourceLoader.letterSpacing = 1;
		try {
			// The NUL at index 2 ends the text, so the width is 3 + 1 + 2 + 1 = 7.
			assertEquals(7, font.measureText(text, 0, 4));
			assertEquals(17, font.drawText(r, text, 0, 4, 10, 20, false));
		} finally {
			ResourceLoader.letterSpacing = 0;
		}
		// One column of spacing moves B to 14 and 15.
		SpriteSetTest.assertRow(r, 13, 20, GREY, GREEN, GREEN, GREY);
		r = SpriteSetTest.screen();
		assertEquals(18, font.drawText(r, text, 0, 2, 10, 20, true));
		SpriteSetTest.assertRow(r, 13, 20, GREY, GREEN, GREEN, GREY);
		// The first call shifts every advance by the whole width, a later one by the change.
		font.setFixedWidth(6);
		font.setFixedWidth(4);
		// The first call adds 6 and the second takes away 2, so 'A' advances 3 + 6 - 2 = 7.
		assertEquals(3 + 4, font.charAdvance('A'));
	}
}
