/*
 * Loads a sprite set from a .bin file and its sheet images from numbered .rls files, then draws
 * single sprites clipped to the screen and around a locked rectangle. The constructor calls load,
 * which reads the header and column-stored tables into spriteData and attributes; loadGraphics
 * then loads each enabled sheet. Drawing goes from a sprite number to its attribute record, which
 * holds the position offset, the mirror flags and an index into spriteData. The sprite record
 * there supplies the frame, size and sheet. Writer version 6 widens both record types. Clip bounds
 * come from ResourceLoader, and the static altClip switch also affects FontTextDrawer.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteSet {
	/**
	 * Graphic id of each sheet. loadGraphics tests it against enabledMask and loads the value
	 * 65535 regardless of the mask.
	 */
	private int[] ids;
	/**
	 * Sprite records of 5 bytes (7 in format 6): frame number low and high, width, height and
	 * sheet. In format 6, width and height are 16 bits each.
	 */
	private byte[] spriteData;
	private ProgressBar[] images;
	private String name;
	private int sheetCount;
	/**
	 * Attribute records indexed by sprite number, 4 bytes each (6 in format 6), holding the x and
	 * y offsets, the flags and a 12-bit spriteData index; the getters below show the bit layout.
	 */
	private byte[] attributes;
	int spriteCount;
	int attrCount;
	/**
	 * True only when the writer version byte is 6; it selects every record layout below.
	 */
	public boolean newFormat = false;
	public boolean loaded;
	/**
	 * When set, drawing uses the altW and altH bounds and does not add ResourceLoader.offsetX and
	 * offsetY, both here and in FontTextDrawer.
	 */
	public static boolean altClip = false;
	
	/**
	 * Returns false when the file cannot be opened or an exception is thrown. A version mismatch
	 * is only logged, and reading continues.
	 */
	private boolean load(String path, boolean isOverlay) {
		int[] drawerIds = null;
		InputStream inputStream = null;
		try {
			byte[] buffer;
			name = path;
			inputStream = ResourceLoader.openStream(path + ".bin");
			if (inputStream == null)
				return false;
			// The header holds the objset version, the writer version, sprite and attribute counts
			// as variable-length ints, the sheet count, one skipped byte, the sheet ids, and a
			// drawer count in the low 7 bits followed by its ids.
			int objsetVersion = inputStream.read() & 255;
			int writerVersion = inputStream.read() & 255;
			ResourceLoader.formatVersion = (short) writerVersion;
			newFormat = ResourceLoader.formatVersion == 6;
			if (objsetVersion != 0 || ResourceLoader.formatVersion < 5)
				ResourceLoader.logError("Unsupported objset. Maybe too old version?");
			spriteCount = ResourceLoader.readVarInt(inputStream);
			attrCount = ResourceLoader.readVarInt(inputStream);
			sheetCount = inputStream.read() & 255;
			inputStream.read();
			ids = new int[sheetCount];
			for (int i = 0; i < sheetCount; i++)
				ids[i] = ResourceLoader.readVarInt(inputStream);
			int drawerCount = inputStream.read() & 127;
			if (drawerCount != 0) {
				drawerIds = new int[drawerCount];
				for (int i = 0; i < drawerCount; i++)
					drawerIds[i] = ResourceLoader.readVarInt(inputStream);
			}
			int bytePerSprite = 5;
			int bytePerAtt = 4;
			if (newFormat) {
				bytePerSprite = 7;
				bytePerAtt = 6;
			}
			spriteData = new byte[spriteCount * bytePerSprite];
			attributes = new byte[attrCount * bytePerAtt];
			// A single scratch buffer, sized to the larger count, serves every column read.
			int tmpbuffersize = attrCount;
			if (spriteCount > tmpbuffersize)
				tmpbuffersize = spriteCount;
			buffer = new byte[tmpbuffersize];
			int i;
			int j;
			// The file stores each record field as its own column (all first bytes, then all
			// second bytes, and so on). This loop interleaves them back into rows. For example,
			// with 5-byte records, byte i of sprite j goes to spriteData[j*5+i].
			for (i = 0; i < bytePerSprite; i++) {
				ResourceLoader.readBytes(inputStream, buffer, 0,
						spriteCount);
				for (j = 0; j < spriteCount; j++)
					spriteData[j * bytePerSprite + i] = buffer[j];
			}
			for (i = 0; i < bytePerAtt; i++) {
				ResourceLoader.readBytes(inputStream, buffer, 0,
						attrCount);
				for (j = 0; j < attrCount; j++)
					attributes[j * bytePerAtt + i] = buffer[j];
			}
			inputStream.close();
			inputStream = null;
			// Overlay sets leave the shared object slots as they are. A base set drops all
			// non-persistent slots and fills free slots with a BitmapFont per drawer id; if all 32
			// slots are taken, any extra drawer ids are dropped.
			if (!isOverlay) {
				ResourceLoader.refreshSlots();
				// Without multiSprite, all slots are replaced by one small plain system-font
				// renderer.
				if (ResourceLoader.multiSprite) {
					// The slot array is created once and kept across base loads, so persistent
					// renderers survive.
					if (ResourceLoader.objectSlots == null)
						ResourceLoader.objectSlots = new TextRenderer[32];
					for (i = 0; i < 32; i++) {
						if (ResourceLoader.objectSlots[i] != null
								&& !ResourceLoader.objectSlots[i].persistent)
							ResourceLoader.objectSlots[i] = null;
					}
					for (i = 0; i < drawerCount; i++) {
						for (j = 0; j < 32; j++) {
							if (ResourceLoader.objectSlots[j] == null) {
								ResourceLoader.objectSlots[j] = new BitmapFont(this,
										drawerIds[i]);
								break;
							}
						}
					}
				} else {
					ResourceLoader.objectSlots = new TextRenderer[1];
					ResourceLoader.objectSlots[0] = new FontTextDrawer(8, 0, false);
				}
			}
			return true;
		} catch (Exception ex) {
			// The stream is closed on failure too, and the exception text is logged with the path.
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
				/* empty */
			}
			ResourceLoader.logError(("Unable to load objset: " + path + ".bin ")
					+ ex.toString());
			return false;
		}
	}
	
	/**
	 * loaded becomes false only when load fails. images is sized afterwards because sheetCount
	 * comes from the header.
	 */
	public SpriteSet(String path, boolean isOverlay) {
		RecordStoreUtil.loading = true;
		loaded = true;
		if (load(path, isOverlay)) {
			images = new ProgressBar[sheetCount];
			loadGraphics();
			RecordStoreUtil.loading = false;
		} else
			loaded = false;
	}
	
	/**
	 * The first pass drops sheets whose id bit is clear in enabledMask and notes whether any
	 * enabled sheet still needs loading; that decides whether progress is shown. If no loading
	 * phase is running, this call owns one: progress runs from 0 to 100 and the phase flags are
	 * cleared at the end. Inside an existing phase, progress runs from 20 to 40, so sheet 2 of 4
	 * shows 50 alone or 30 nested.
	 */
	public void loadGraphics() {
		boolean progressShown = false;
		for (int i = 0; i < sheetCount; i++) {
			int gfxId = ids[i];
			if ((ResourceLoader.enabledMask & 1 << gfxId) == 0
					&& (gfxId != 65535))
				images[i] = null;
			else if (images[i] == null)
				progressShown = true;
		}
		boolean blocking = false;
		if (!ResourceLoader.loadingPhase) {
			ResourceLoader.loadingPhase = true;
			blocking = true;
		}
		for (int i = 0; i < sheetCount; i++) {
			int gfxId = ids[i];
			if ((ResourceLoader.enabledMask & 1 << gfxId) != 0
					|| gfxId == 65535) {
				String path = (name + i) + ".rls";
				int progress;
				if (blocking)
					progress = 100 * i / sheetCount;
				else
					progress = 20 + 20 * i / sheetCount;
				if (progressShown)
					ResourceLoader.showProgress(progress);
				// Sheets already loaded are kept, so a later call after enabledMask changes loads
				// only the newly enabled sheets.
				if (images[i] == null) {
					images[i] = ProgressBar.load(path, true);
					if (images[i] == null)
						ResourceLoader
								.logError(("Failed to load objset gfx: " + path));
				}
			}
		}
		if (blocking) {
			ResourceLoader.loadingPhase = false;
			ResourceLoader.progressShown = false;
			ResourceLoader.progressDone = false;
		}
	}
	
	int dataOffset(int i) {
		if (newFormat) {
			int j = i * 6;
			// The low 12 bits of the attribute's index field select a sprite record. The result is
			// a byte offset into spriteData, so index 3 gives 21 in format 6.
			int idx = (attributes[j + 4] & 255) | (attributes[j + 5] << 8);
			return (idx & 4095) * 7;
		}
		// In the old format the index sits in bytes 2 and 3 of the 4-byte record, and the offset
		// is the index times 5.
		int j = i * 4;
		short idx = (short) ((attributes[j + 2] & 255) | (attributes[j + 3] << 8));
		return (idx & 4095) * 5;
	}
	
	/**
	 * Returns the stored offset negated. Format 6 stores a signed 16-bit value. The old format
	 * stores 8 bits, with the sign in byte 3 (bit 6 for x, bit 7 for y), so a stored 5 with that
	 * bit set reads as -251 and the method returns 251.
	 */
	public int getOffsetX(int i) {
		int p;
		if (newFormat) {
			int j = i * 6;
			short tx = (short) ((attributes[j] & 255) | ((attributes[j + 1] & 255) << 8));
			return -tx;
		}
		int j = i * 4;
		p = attributes[j] & 255;
		if ((attributes[j + 3] & 64) != 0)
			p |= ~255;
		return -p;
	}
	
	public int getOffsetY(int i) {
		int p;
		if (newFormat) {
			int j = i * 6;
			short ty = (short) ((attributes[j + 2] & 255) | ((attributes[j + 3] & 255) << 8));
			return -ty;
		}
		int j = i * 4;
		p = attributes[j + 1] & 255;
		if ((attributes[j + 3] & 128) != 0)
			p |= ~255;
		return -p;
	}
	
	/**
	 * Two mirror bits: the top two bits of byte 5 in format 6, or bits 4 and 5 of byte 3 in the
	 * old format. Bit 0 and bit 1 move the anchor by the width and the height in paintSprite.
	 */
	public int getFlags(int i) {
		if (newFormat) {
			return attributes[i * 6 + 5] >> 6 & 3;
		}
		return attributes[i * 4 + 3] >> 4 & 3;
	}
	
	/**
	 * Width and height come from the sprite record that the attribute's index points to.
	 */
	public int getWidth(int i) {
		int j = dataOffset(i);
		if (newFormat)
			return (spriteData[j + 2] & 255) | (spriteData[j + 3] << 8);
		return spriteData[j + 2] & 255;
	}
	
	public int getHeight(int i) {
		int j = dataOffset(i);
		if (newFormat)
			return (spriteData[j + 4] & 255) | (spriteData[j + 5] << 8);
		return spriteData[j + 3] & 255;
	}
	
	/**
	 * When any ResourceLoader clip bound is nonzero, the rectangle is intersected with those
	 * bounds, and false is returned without touching the clip if nothing remains. All-zero bounds
	 * mean no limit. For example, clipX1 of 10 with x 4 and w 20 gives x 10 and w 14.
	 */
	public static boolean clipRect(Raster g, int x, int y, int w, int h) {
		if (g == null)
			return false;
		if ((ResourceLoader.clipX1 != 0 || ResourceLoader.clipX2 != 0
				|| ResourceLoader.clipY1 != 0 || ResourceLoader.clipY2 != 0)) {
			if (ResourceLoader.clipX1 > x) {
				w -= ResourceLoader.clipX1 - x;
				x = ResourceLoader.clipX1;
			}
			if (ResourceLoader.clipY1 > y) {
				h -= ResourceLoader.clipY1 - y;
				y = ResourceLoader.clipY1;
			}
			if (ResourceLoader.clipX2 < x + w)
				w = ResourceLoader.clipX2 - x;
			if (ResourceLoader.clipY2 < y + h)
				h = ResourceLoader.clipY2 - y;
			if (w <= 0 || h <= 0)
				return false;
		}
		g.setClip(x, y, w, h);
		return true;
	}
	
	/**
	 * Unlike clipRect, bounds apply only when both clipX2 and clipY2 are nonzero, and the clip is
	 * set even when the area is empty; the result tells whether any area remains.
	 */
	public static boolean setClipRect(Graphics g, int x, int y, int w, int h) {
		if (g == null)
			return false;
		if ((ResourceLoader.clipX2 != 0 && ResourceLoader.clipY2 != 0)) {
			if (ResourceLoader.clipX1 > x) {
				w -= ResourceLoader.clipX1 - x;
				x = ResourceLoader.clipX1;
			}
			if (ResourceLoader.clipY1 > y) {
				h -= ResourceLoader.clipY1 - y;
				y = ResourceLoader.clipY1;
			}
			if (ResourceLoader.clipX2 < x + w)
				w = ResourceLoader.clipX2 - x;
			if (ResourceLoader.clipY2 < y + h)
				h = ResourceLoader.clipY2 - y;
		}
		g.setClip(x, y, w, h);
		if (w > 0 && h > 0)
			return true;
		return false;
	}
	
	public void paintSprite(Raster g, int spriteNumber, int nx, int ny,
			boolean highlight) {
		// Sprite numbers outside 0 to attrCount minus 1 draw nothing.
		if (spriteNumber >= 0 && spriteNumber < attrCount) {
			if (spriteNumber > attrCount)
				ResourceLoader.logError("Spritenumber too large.");
			int clipWidth;
			int clipHeight;
			boolean use_alt = altClip;
			if (!use_alt) {
				clipWidth = ResourceLoader.screenW;
				clipHeight = ResourceLoader.screenH;
			} else {
				clipWidth = ResourceLoader.altW;
				clipHeight = ResourceLoader.altH;
			}
			int pIndex = dataOffset(spriteNumber);
			int width = newFormat ? (spriteData[pIndex + 2] & 255 | spriteData[pIndex + 3] << 8)
					: (spriteData[pIndex + 2] & 255);
			int height = newFormat ? (spriteData[pIndex + 4] & 255 | spriteData[pIndex + 5] << 8)
					: (spriteData[pIndex + 3] & 255);
			int flags = getFlags(spriteNumber);
			if (width <= 0)
				return;
			int realWidth = width;
			int realHeight = height;
			int offsetX = getOffsetX(spriteNumber);
			int offsetY = getOffsetY(spriteNumber);
			int sheet = newFormat ? (spriteData[pIndex + 6] & 255)
					: (spriteData[pIndex + 4] & 255);
			// Offsets are applied first, and then the box is cut to the screen or alt bounds; for
			// example, nx of -5 with width 20 gives cx 0 and width 15.
			nx += offsetX;
			ny += offsetY;
			int cx = nx;
			int cy = ny;
			if (nx < 0) {
				width += nx;
				cx = 0;
			}
			if (ny < 0) {
				height += ny;
				cy = 0;
			}
			if (cy + height > clipHeight)
				height = clipHeight - cy;
			if (cx + width > clipWidth)
				width = clipWidth - cx;
			if (width <= 0 || height <= 0)
				return;
			// The origin offset is added only after the bounds test, because clipWidth and
			// clipHeight are in unshifted coordinates.
			if (!use_alt) {
				nx += ResourceLoader.offsetX;
				ny += ResourceLoader.offsetY;
				cx += ResourceLoader.offsetX;
				cy += ResourceLoader.offsetY;
			}
			// This early clip rejects sprites that lie wholly outside the ResourceLoader bounds
			// before the sheet is looked up.
			if (!clipRect(g, cx, cy, width, height))
				return;
			// A sheet that was disabled or failed to load leaves a null entry, and the sprite is
			// skipped.
			ProgressBar image = images[sheet];
			if (image == null)
				return;
			int frame = (spriteData[pIndex] & 255) + ((spriteData[pIndex + 1] & 255) << 8);
			boolean no_lock = false;
			// When all four cut edges are zero, there is no locked rectangle.
			if (ResourceLoader.leftCut == 0 && ResourceLoader.rightCut == 0
					&& ResourceLoader.topCut == 0
					&& ResourceLoader.bottomCut == 0)
				no_lock = true;
			short lock_x1 = ResourceLoader.leftCut;
			short lock_x2 = ResourceLoader.rightCut;
			short lock_y1 = ResourceLoader.topCut;
			short lock_y2 = ResourceLoader.bottomCut;
			int curr_x1 = cx;
			int curr_y1 = cy;
			int curr_x2 = cx + width;
			int curr_y2 = cy + height;
			int x = nx;
			int y = ny;
			// mirrored frames are anchored at the opposite edge
			if ((flags & 1) != 0)
				x += realWidth;
			if ((flags & 2) != 0)
				y += realHeight;
			// With no locked rectangle, or no overlap with it, the sprite is drawn once. Otherwise
			// each strip gets its own clip and its own drawFrame call.
			if (no_lock || (curr_x2 <= lock_x1)
					|| (curr_x1 >= lock_x2) || (curr_y1 >= lock_y2)
					|| (curr_y2 <= lock_y1)) {
				if (!clipRect(g, cx, cy, width, height)) {
					return;
				}
				image.drawFrame(g, x, y, frame, flags, highlight);
			} else {
				// draw only the parts outside the locked rectangle
				if ((curr_y2 > lock_y1) && (curr_y1 < lock_y1)) {
					int stripWidth = curr_x2 - curr_x1;
					int stripHeight = lock_y1 - curr_y1;
					if (clipRect(g, curr_x1, curr_y1, stripWidth,
							stripHeight)) {
						image.drawFrame(g, x, y, frame, flags,
								highlight);
					}
				}
				if ((curr_y1 < lock_y2) && (curr_y2 > lock_y2)) {
					int stripWidth = curr_x2 - curr_x1;
					int stripHeight = curr_y2 - lock_y2;
					if (clipRect(g, curr_x1, lock_y2, stripWidth,
							stripHeight)) {
						image.drawFrame(g, x, y, frame, flags,
								highlight);
					}
				}
				// For a box from x 0 to 40 with lock_x1 at 30, the left strip is 30 wide and full
				// height.
				if ((curr_x2 > lock_x1) && (curr_x1 < lock_x1)) {
					int stripWidth = lock_x1 - curr_x1;
					int stripHeight = curr_y2 - curr_y1;
					if (clipRect(g, curr_x1, curr_y1, stripWidth, stripHeight)) {
						image.drawFrame(g, x, y, frame, flags,
								highlight);
					}
				}
				if ((curr_x1 < lock_x2) && (curr_x2 > lock_x2)) {
					int stripWidth = curr_x2 - lock_x2;
					int stripHeight = curr_y2 - curr_y1;
					if (clipRect(g, lock_x2, curr_y1, stripWidth, stripHeight)) {
						image.drawFrame(g, x, y, frame, flags,
								highlight);
					}
				}
			}
		}
	}
}
