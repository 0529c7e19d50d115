/*
 * Tests FontTextDrawer drawing "Hi" with a MIDP font into a white 100x40 image: the text colour,
 * the outline asked for by the bits above outlineColor's colour, and how ResourceLoader's no-draw
 * regions and hit box act. Each call to draw checks that drawChars returns the last column, x plus
 * the measured width minus 1. After each test, reset clears the region range and the hit box
 * state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class FontTextDrawerTest {
	static final char[] TEXT = "Hi".toCharArray();

	@BeforeClass
	public static void boot() throws Exception {
		Boot.midlet();
	}

	@After
	public void reset() {
		ResourceLoader.regionEnd = 0;
		ResourceLoader.hitLeft = ResourceLoader.hitRight = ResourceLoader.hitTop = ResourceLoader.hitBottom = 0;
		ResourceLoader.textHit = false;
	}

	// The topmost row that holds colour, or -1.
	static int top(Image image, int colour) {
		// Pixels are scanned row by row, so the first match's index divided by the width is its
		// row.
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < pixels.length; i++)
			if ((pixels[i] & 0xffffff) == colour)
				return i / image.getWidth();
		return -1;
	}

	static Image draw(FontTextDrawer drawer) {
		Image image = Image.createImage(100, 40);
		int end = drawer.drawChars(image.getGraphics(), TEXT, 0, 2, 10, 10, false);
		assertEquals(10 + drawer.measureText(TEXT, 0, 2) - 1, end);
		return image;
	}

	@Test
	public void drawsTheTextInItsColourWithTheOutlineItAsksFor() {
		FontTextDrawer drawer = new FontTextDrawer(Font.SIZE_MEDIUM, Font.STYLE_PLAIN, false);
		drawer.textColor = 0xf00;
		// The 12-bit 0xf00 shows as 0xf00000 and 0x0f0 as 0xf000; with the 32768 bit the green
		// outline starts one row below the red text, and without it there is no green at all.
		drawer.outlineColor = 0x0f0 | 32768;
		Image image = draw(drawer);
		assertTrue(top(image, 0xf00000) >= 10);
		assertEquals(top(image, 0xf00000) + 1, top(image, 0xf000));
		drawer.outlineColor = 0x0f0;
		assertEquals(-1, top(draw(drawer), 0xf000));
	}

	@Test
	public void drawsNothingOverAListedRegionAndMarksATouchedHitBox() {
		FontTextDrawer drawer = new FontTextDrawer(Font.SIZE_MEDIUM, Font.STYLE_PLAIN, false);
		// regionFirst 1 and regionEnd 2 select only the second region, (0, 0, 20, 20), which
		// covers the text at (10, 10), so no black pixel is drawn.
		ResourceLoader.regions = new int[] {90, 0, 5, 5, 0, 0, 20, 20};
		ResourceLoader.regionFirst = 1;
		ResourceLoader.regionEnd = 2;
		assertEquals(-1, top(draw(drawer), 0));
		ResourceLoader.regionFirst = ResourceLoader.regionEnd = 0;
		// Columns 80 to 90 miss the text and textHit stays false; moving hitLeft to 12 overlaps
		// the text and sets it.
		ResourceLoader.hitLeft = 80;
		ResourceLoader.hitRight = 90;
		ResourceLoader.hitBottom = 40;
		assertNotEquals(-1, top(draw(drawer), 0));
		assertFalse(ResourceLoader.textHit);
		ResourceLoader.hitLeft = 12;
		draw(drawer);
		assertTrue(ResourceLoader.textHit);
	}
}
