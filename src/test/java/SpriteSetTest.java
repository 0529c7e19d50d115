/*
 * Writes tiny sprite-sheet resources through Boot in object-set versions 5 and 6, then checks that
 * SpriteSet loads them and which sheets it loads. It also checks what the set puts in the shared
 * text slots and how paintSprite places, mirrors, clips, cuts and blends a frame. The tests share
 * static fields of ResourceLoader and ProgressBar, which reset puts back after each test.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSetTest {
	static final int RED = 0xff0000, GREEN = 0xff00, BLUE = 0xff, WHITE = 0xffffff, GREY = 0x808080;
	// Two frames side by side; the sprites use the one at column 4, whose last top pixel is the colour key.
	static final byte[] SHEET = Boot.bmp(8, new int[] {0xff00ff, RED, GREEN, BLUE, WHITE},
			new byte[] {4, 4, 4, 4, 1, 2, 3, 0, 4, 4, 4, 4, 4, 4, 4, 4}, false);
	static final int[][] SPRITES = {{4, 4, 2, 0}, {4, 4, 2, 1}};
	// Offset (2, 1): plain, mirrored left-right, mirrored top-bottom, and one on sheet 1.
	static final int[][] ATTRS = {{2, 1, 0, 0}, {2, 1, 0, 1}, {2, 1, 0, 2}, {2, 1, 1, 0}};

	@BeforeClass
	public static void boot() throws Exception {
		Boot.midlet();
		for (int version = 5; version <= 6; version++) {
			// Each set refers to sheets 0 and 1, so the same bitmap is written under both sheet
			// names.
			Boot.write("v" + version + ".bin", Boot.objset(version, new int[] {0, 1}, new int[0], SPRITES, ATTRS));
			Boot.write("v" + version + "0.rls", SHEET);
			Boot.write("v" + version + "1.rls", SHEET);
		}
		int[][] glyphs = new int[460][];
		Arrays.fill(glyphs, new int[4]);
		// The 0x8000|2 entry becomes a narrow BitmapFont with base index 2, and the plain 5
		// becomes a wide one with base index 5.
		Boot.write("fonts.bin", Boot.objset(6, new int[0], new int[] {0x8000 | 2, 5}, new int[][] {new int[4]}, glyphs));
	}

	@After
	public void reset() {
		ResourceLoader.clipX1 = ResourceLoader.clipY1 = ResourceLoader.clipX2 = ResourceLoader.clipY2 = 0;
		ResourceLoader.leftCut = ResourceLoader.rightCut = ResourceLoader.topCut = ResourceLoader.bottomCut = 0;
		ResourceLoader.enabledMask = -1;
		ProgressBar.blendAlpha = 128;
		ProgressBar.blendInverse = 0;
	}

	static Raster screen() {
		Raster r = new Raster(ResourceLoader.screenW, ResourceLoader.screenH);
		// A grey fill makes any pixel left untouched read as GREY.
		Arrays.fill(r.pixels, GREY);
		return r;
	}

	static void assertRow(Raster r, int x, int y, int... colours) {
		for (int i = 0; i < colours.length; i++)
			assertEquals("pixel " + (x + i) + "," + y, colours[i], r.pixels[y * r.width + x + i]);
	}

	@Test
	public void loadsBothFormatsAndTheEnabledSheetsBehindAProgressBar() {
		Raster progress = CGame.canvas.raster;
		for (int version = 5; version <= 6; version++) {
			Arrays.fill(progress.pixels, GREY);
			// ~2 clears bit 1, so sheet 1 is skipped, and the sprite on it paints nothing below.
			ResourceLoader.enabledMask = ~2;
			SpriteSet set = new SpriteSet("/v" + version, true);
			assertTrue(set.loaded);
			assertEquals(version == 6, set.newFormat);
			// Loading with true draws a progress bar on the canvas raster, with black at its
			// corner and white at x 10, four rows above the middle.
			assertEquals(0, progress.pixels[0]);
			assertEquals(WHITE, progress.pixels[(progress.height / 2 - 4) * progress.width + 10]);
			assertEquals(2, set.getOffsetX(1));
			assertEquals(1, set.getOffsetY(1));
			assertEquals(1, set.getFlags(1));
			assertEquals(2, set.getHeight(1));
			Raster r = screen();
			set.paintSprite(r, 0, 10, 10, false);
			// The frame lands at (10, 10) plus offset (2, 1), and the colour-key pixel leaves the
			// grey showing.
			assertRow(r, 12, 11, RED, GREEN, BLUE, GREY);
			set.paintSprite(r, 3, 30, 10, false);
			assertRow(r, 32, 11, GREY, GREY, GREY, GREY);
		}
	}

	@Test
	public void aMissingOrCutObjsetIsNotLoaded() throws Exception {
		assertFalse(new SpriteSet("/none", true).loaded);
		byte[] whole = Boot.objset(6, new int[0], new int[0], SPRITES, ATTRS);
		Boot.write("cut.bin", Arrays.copyOf(whole, whole.length - 1));
		assertFalse(new SpriteSet("/cut", true).loaded);
	}

	@Test
	public void aBaseSetFillsTheTextSlotsAndKeepsThePersistentOnes() {
		ResourceLoader.multiSprite = true;
		ResourceLoader.objectSlots = null;
		new SpriteSet("/fonts", false);
		TextRenderer[] slots = ResourceLoader.objectSlots;
		TextRenderer first = slots[0];
		FontTextDrawer kept = new FontTextDrawer(8, 0, false);
		slots[5] = kept;
		new SpriteSet("/fonts", false);
		// A second base load refills the same array: it replaces slot 0 but keeps the
		// FontTextDrawer in slot 5.
		assertSame(slots, ResourceLoader.objectSlots);
		assertSame(kept, slots[5]);
		assertNotSame(first, slots[0]);
		assertTrue(((BitmapFont) slots[0]).narrow);
		assertEquals(2, ((BitmapFont) slots[0]).baseIndex);
		assertFalse(((BitmapFont) slots[1]).narrow);
		assertEquals(5, ((BitmapFont) slots[1]).baseIndex);
		assertNull(slots[2]);
		new SpriteSet("/fonts", true);
		assertSame(slots, ResourceLoader.objectSlots);
		ResourceLoader.multiSprite = false;
		new SpriteSet("/fonts", false);
		// Without multiSprite the base set leaves a single FontTextDrawer slot.
		assertEquals(1, ResourceLoader.objectSlots.length);
		assertTrue(ResourceLoader.objectSlots[0] instanceof FontTextDrawer);
	}

	@Test
	public void paintsTheFrameAtItsOffsetMirroredByItsFlags() {
		SpriteSet set = new SpriteSet("/v6", true);
		Raster r = screen();
		set.paintSprite(r, 0, 10, 10, false);
		assertRow(r, 12, 11, RED, GREEN, BLUE, GREY);
		assertRow(r, 12, 12, WHITE, WHITE, WHITE, WHITE);
		set.paintSprite(r, 1, 30, 10, false);
		// Mirrored left-right, the keyed pixel comes first and the colours run in reverse.
		assertRow(r, 32, 11, GREY, BLUE, GREEN, RED);
		set.paintSprite(r, 2, 50, 10, false);
		// The top-bottom flip moves the white row up to y 11 and the coloured row down to y 12.
		assertRow(r, 52, 11, WHITE, WHITE, WHITE, WHITE);
		assertRow(r, 52, 12, RED, GREEN, BLUE, GREY);
	}

	@Test
	public void keepsToTheScreenAndTheGlobalClipOutOfTheCutAndBlendsAHighlight() {
		SpriteSet set = new SpriteSet("/v6", true);
		Raster r = screen();
		set.paintSprite(r, 0, -3, 10, false);
		// At x -3 the frame starts at -1, so RED falls off the left edge and GREEN lands in column
		// 0.
		assertRow(r, 0, 11, GREEN, BLUE, GREY);
		ResourceLoader.clipX1 = 13;
		ResourceLoader.clipX2 = ResourceLoader.clipY2 = 100;
		set.paintSprite(r, 0, 10, 30, false);
		// clipX1 13 hides column 12, and only x from 13 to 100 is drawn.
		assertRow(r, 12, 31, GREY, GREEN, BLUE);
		reset();
		ResourceLoader.leftCut = 33;
		ResourceLoader.rightCut = 34;
		ResourceLoader.bottomCut = 100;
		set.paintSprite(r, 0, 30, 30, false);
		// Column 33 lies inside the cut from 33 up to 34 and is skipped, while 32 and 34 are
		// drawn.
		assertRow(r, 32, 31, RED, GREY, BLUE);
		reset();
		ProgressBar.blendAlpha = ProgressBar.blendInverse = 64;
		set.paintSprite(r, 0, 50, 30, true);
		// The highlight fits (255·64 + 128·64) / 128 = 191, which is 0xbf, for red, and (0 +
		// 128·64) / 128 = 64, which is 0x40, for green and blue.
		assertRow(r, 52, 31, 0xbf4040);
	}
}
