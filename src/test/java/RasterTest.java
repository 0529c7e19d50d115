/*
 * Tests Raster's drawing against its int pixels: clipped fills, rectangles, ellipses, arcs, lines
 * and blits, then a blended fill and render with and without Screen's rotation. Each new Raster is
 * expected to start with all pixels at 0, so a pixel still 0 shows that nothing was drawn there.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RasterTest {
	static final int RED = SpriteSetTest.RED, GREEN = SpriteSetTest.GREEN;

	@BeforeClass
	public static void boot() throws Exception {
		Boot.midlet();
	}

	static int at(Raster r, int x, int y) {
		return r.pixels[y * r.width + x];
	}

	@Test
	public void fillsInsideTheClipAndDrawsShapesLinesAndBlits() {
		Raster r = new Raster(20, 20);
		r.setColor(RED);
		// The clip is x, y, width, height: the fill covers 2 to 11 on each axis and leaves 12
		// untouched.
		r.setClip(2, 2, 10, 10);
		r.fillRect(0, 0, 20, 20);
		assertEquals(0, at(r, 1, 1));
		assertEquals(RED, at(r, 2, 2));
		assertEquals(RED, at(r, 11, 11));
		assertEquals(0, at(r, 12, 12));
		Raster s = new Raster(20, 20);
		s.setRgb(0, 255, 0);
		// The outline passes through (4, 4) while the inside, such as (2, 2), stays empty.
		s.drawRect(0, 0, 5, 5);
		assertEquals(GREEN, at(s, 4, 4));
		assertEquals(0, at(s, 2, 2));
		// Width 8 and height 4 about the centre (10, 10) reach x 6 and y 12, but not y 13 or (6,
		// 8).
		s.fillEllipse(10, 10, 8, 4);
		assertEquals(GREEN, at(s, 6, 10));
		assertEquals(GREEN, at(s, 10, 12));
		assertEquals(0, at(s, 10, 13));
		assertEquals(0, at(s, 6, 8));
		s.drawLine(0, 19, 5, 14);
		assertEquals(GREEN, at(s, 3, 16));
		// A clip wider than both rasters lets blit copy every pixel of s.
		r.setClip(-5, -5, 40, 40);
		r.blit(s, 0, 0);
		assertArrayEquals(s.pixels, r.pixels);
		// A line from outside a narrow clip keeps to the clip's columns.
		Raster c = new Raster(6, 6);
		c.setColor(RED);
		c.setClip(2, 2, 2, 2);
		c.drawLine(0, 3, 5, 3);
		SpriteSetTest.assertRow(c, 0, 3, 0, 0, RED, RED, 0, 0);
	}

	@Test
	public void ellipsesAndArcsKeepToTheirOutline() {
		Raster r = new Raster(40, 40);
		r.setColor(RED);
		// A width of 20 about x 20 puts the outline at columns 10 and 30 and leaves the centre
		// empty.
		r.drawEllipse(20, 20, 20, 10);
		assertEquals(RED, at(r, 10, 20));
		assertEquals(RED, at(r, 30, 20));
		assertEquals(0, at(r, 20, 20));
		r = new Raster(40, 40);
		r.setColor(RED);
		// A quarter from 0 to 90 degrees: the upper right of the circle around (20, 20).
		r.drawArc(10, 10, 20, 20, 0, 90);
		assertEquals(RED, at(r, 25, 15));
		assertEquals(0, at(r, 15, 25));
		r = new Raster(40, 40);
		r.setColor(RED);
		r.fillArc(10, 10, 20, 20, 0, 360);
		assertEquals(RED, at(r, 29, 20));
		assertEquals(0, at(r, 20, 20));
	}

	@Test
	public void aBlendedFillMixesTheColours() {
		Raster r = new Raster(2, 1);
		// Blending red 0xff over blue 0xff with 64 and 64 gives (255 * 64) >> 7 = 0x7f in each of
		// those channels.
		r.setColor(0xff);
		r.fillRect(0, 0, 2, 1);
		ProgressBar.alphaBlend = true;
		ProgressBar.blendAlpha = ProgressBar.blendInverse = 64;
		try {
			r.setColor(RED);
			r.fillRect(0, 0, 1, 1);
		} finally {
			ProgressBar.alphaBlend = false;
			ProgressBar.blendAlpha = 128;
			ProgressBar.blendInverse = 0;
		}
		assertArrayEquals(new int[] {0x7f007f, 0xff}, r.pixels);
	}

	@Test
	public void renderTurnsTheRasterWhenTheScreenIsRotated() {
		Raster r = new Raster(3, 2);
		int[] abc = {1, 2, 3, 4, 5, 6};
		System.arraycopy(abc, 0, r.pixels, 0, 6);
		Image image = Image.createImage(3, 3);
		int[] shown = new int[6];
		r.render(image.getGraphics(), 0, 0, 0, 0, 3, 2);
		image.getRGB(shown, 0, 3, 0, 0, 3, 2);
		for (int i = 0; i < 6; i++)
			assertEquals(abc[i], shown[i] & 0xffffff);
		Screen.rotated = true;
		// Rotation 1 turns the 3x2 raster into 2x3; each shown row reads one source column from
		// the bottom up: 4,1 then 5,2 then 6,3.
		Screen.rotation = 1;
		try {
			r.render(image.getGraphics(), 0, 0, 0, 0, 3, 2);
		} finally {
			Screen.rotated = false;
		}
		image.getRGB(shown, 0, 2, 0, 0, 2, 3);
		int[] turned = {4, 1, 5, 2, 6, 3};
		for (int i = 0; i < 6; i++)
			assertEquals(turned[i], shown[i] & 0xffffff);
		// rotate(0) fills flipBuffer with the columns from right to left, each read top to bottom:
		// 3,6 then 2,5 then 1,4.
		r.rotate(0);
		assertArrayEquals(new int[] {3, 6, 2, 5, 1, 4}, r.flipBuffer);
	}
}
