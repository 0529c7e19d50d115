/*
 * Draws text with a system font as a TextRenderer, with an optional one-pixel outline and clipping
 * against screen state shared through ResourceLoader and SpriteSet. drawChars shifts the anchor by
 * the screen offset and builds a clip box one pixel around the text. It skips drawing entirely
 * when the text overlaps any listed region and sets a flag on a hit-test match. It then draws the
 * text either once or in up to four strips around the locked rectangle. drawOutlined does the
 * pixel work, and measureText and getLineHeight supply the sizes that the clipping uses.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class FontTextDrawer extends TextRenderer {
	Font font;
	
	/**
	 * baselineOffset is the baseline's distance below the font's vertical middle, so a height of
	 * 14 with a baseline of 11 gives 4. persistent keeps this renderer in place when
	 * SpriteSet.load clears non-persistent slots.
	 */
	FontTextDrawer(int size, int style, boolean supportsShift) {
		font = Font.getFont(Font.FACE_SYSTEM, style, size);
		baselineOffset = font.getBaselinePosition() - (font.getHeight() >> 1);
		persistent = true;
	}
	
	public void setMargin(int newMargin) {
		/* empty */
	}
	
	public int mapIndex(int internalIndex) {
		return internalIndex;
	}
	
	public int drawChars(Graphics g, char[] text, int s, int textLength,
			int anchorX, int anchorY, boolean clipping) {
		if (!SpriteSet.altClip) {
			anchorX += ResourceLoader.offsetX;
			anchorY += ResourceLoader.offsetY;
		}
		short lock_x1 = ResourceLoader.leftCut;
		short lock_x2 = ResourceLoader.rightCut;
		short lock_y1 = ResourceLoader.topCut;
		short lock_y2 = ResourceLoader.bottomCut;
		// The box starts one pixel left of and above the anchor and ends one pixel below the line,
		// which leaves room for the outline copies. Its right edge tx is anchorX plus the string
		// width.
		int curr_x1 = anchorX - 1;
		int curr_y1 = anchorY - 1;
		int curr_y2 = (anchorY + 1) + getLineHeight();
		int tx = anchorX + font.charsWidth(text, s, textLength);
		int ty = anchorY;
		// Without altClip the box is kept inside the visible area: not left of or above the offset
		// origin, and not beyond altW minus padRight or altH minus padBottom.
		if (!SpriteSet.altClip) {
			if (curr_x1 < ResourceLoader.offsetX)
				curr_x1 = ResourceLoader.offsetX;
			if (curr_y1 < ResourceLoader.offsetY)
				curr_y1 = ResourceLoader.offsetY;
			if (tx > ResourceLoader.altW - ResourceLoader.padRight)
				tx = ResourceLoader.altW - ResourceLoader.padRight;
			if (curr_y2 > ResourceLoader.altH - ResourceLoader.padBottom)
				curr_y2 = ResourceLoader.altH - ResourceLoader.padBottom;
		}
		int txt_width = measureText(text, s, textLength);
		int txt_height = getLineHeight();
		int tx2 = anchorX;
		// Regions are stored as x, y, width, height quadruples. Text that touches any region from
		// regionFirst up to regionEnd is not drawn, and the method returns as if it had been
		// drawn.
		for (int i = ResourceLoader.regionFirst; i < ResourceLoader.regionEnd; i++) {
			int x1 = ResourceLoader.regions[i * 4];
			int y1 = ResourceLoader.regions[i * 4 + 1];
			int x2 = x1 + ResourceLoader.regions[i * 4 + 2];
			int y2 = y1 + ResourceLoader.regions[i * 4 + 3];
			if ((tx2 + txt_width > x1) && (tx2 < x2)
					&& (ty + txt_height > y1) && (ty < y2))
				return tx - 1;
		}
		// The hit box counts only when hitLeft or hitRight is nonzero. A touch that includes the
		// edges sets textHit.
		if (((ResourceLoader.hitLeft != 0) || (ResourceLoader.hitRight != 0))
				&& (tx2 + txt_width >= ResourceLoader.hitLeft)
				&& (tx2 <= ResourceLoader.hitRight)
				&& (ty + txt_height >= ResourceLoader.hitTop)
				&& (ty <= ResourceLoader.hitBottom))
			ResourceLoader.textHit = true;
		g.setFont(font);
		// When the box does not overlap the locked rectangle, the text is drawn once inside the
		// box. If the clip is rejected, drawing is skipped.
		if ((tx <= lock_x1) || (curr_x1 >= lock_x2)
				|| (curr_y1 >= lock_y2) || (curr_y2 <= lock_y1)) {
			if (!SpriteSet.setClipRect(g, curr_x1, curr_y1, tx
					- curr_x1, curr_y2 - curr_y1))
				return tx - 1;
			drawOutlined(g, text, s, textLength, anchorX, anchorY);
		} else {
			// draw only the parts outside the locked rectangle
			if ((curr_y2 > lock_y1) && (curr_y1 < lock_y1)) {
				// The top strip spans the full box width down to lock_y1; for example, a box from
				// y 10 to y 30 with lock_y1 at 20 gives a strip 10 pixels high. The other strips
				// follow the same pattern.
				int stripWidth = tx - curr_x1;
				int stripHeight = lock_y1 - curr_y1;
				if (SpriteSet.setClipRect(g, curr_x1, curr_y1, stripWidth,
						stripHeight)) {
					drawOutlined(g, text, s, textLength, anchorX,
							anchorY);
				}
			}
			if ((curr_y1 < lock_y2) && (curr_y2 > lock_y2)) {
				int stripWidth = tx - curr_x1;
				int stripHeight = curr_y2 - lock_y2;
				if (SpriteSet.setClipRect(g, curr_x1, lock_y2, stripWidth,
						stripHeight)) {
					drawOutlined(g, text, s, textLength, anchorX,
							anchorY);
				}
			}
			if ((tx > lock_x1) && (curr_x1 < lock_x1)) {
				int stripWidth = lock_x1 - curr_x1;
				int stripHeight = curr_y2 - curr_y1;
				if (SpriteSet.setClipRect(g, curr_x1, curr_y1, stripWidth, stripHeight)) {
					drawOutlined(g, text, s, textLength, anchorX,
							anchorY);
				}
			}
			if ((curr_x1 < lock_x2) && (tx > lock_x2)) {
				int stripWidth = tx - lock_x2;
				int stripHeight = curr_y2 - curr_y1;
				if (SpriteSet.setClipRect(g, lock_x2, curr_y1, stripWidth, stripHeight)) {
					drawOutlined(g, text, s, textLength, anchorX,
							anchorY);
				}
			}
		}
		// Returns the right edge minus one, measured after the clamp when altClip is off.
		return tx - 1;
	}
	
	/**
	 * Colors are 12-bit 0xRGB values, and each 4-bit channel is moved to the top of its byte, so
	 * 0xF80 gives red 240, green 128 and blue 0. Bits 12 to 15 of outlineColor add copies one
	 * pixel up, left, right and down. These copies are drawn before the main text, so the main
	 * text stays on top.
	 */
	private void drawOutlined(Graphics g, char[] text, int s, int textLength,
			int anchorX, int anchorY) {
		if ((outlineColor & 61440) != 0) {
			g.setColor((outlineColor & 3840) >> 4, outlineColor & 240,
					(outlineColor & 15) << 4);
			if ((outlineColor & 4096) != 0)
				g.drawChars(text, s, textLength, anchorX,
						anchorY - 1, Graphics.TOP | Graphics.LEFT);
			if ((outlineColor & 8192) != 0)
				g.drawChars(text, s, textLength, anchorX - 1,
						anchorY, Graphics.TOP | Graphics.LEFT);
			if ((outlineColor & 16384) != 0)
				g.drawChars(text, s, textLength, anchorX + 1,
						anchorY, Graphics.TOP | Graphics.LEFT);
			if ((outlineColor & 32768) != 0)
				g.drawChars(text, s, textLength, anchorX,
						anchorY + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor((textColor & 3840) >> 4, textColor & 240, (textColor & 15) << 4);
		g.drawChars(text, s, textLength, anchorX, anchorY, Graphics.TOP | Graphics.LEFT);
	}
	
	public int charWidthOf(int ch) {
		return font.charWidth((char) ch);
	}
	
	/**
	 * A negative textLength measures from s to the end of the array, and a NUL character ends the
	 * sum early. For example, "ab\0c" with s 0 and length -1 counts only a and b.
	 */
	public int measureText(char[] text, int s, int textLength) {
		int length = 0;
		int b;
		if (textLength < 0)
			b = text.length;
		else
			b = textLength + s;
		for (int i = s; i < b; i++) {
			if (text[i] == '\000')
				break;
			length += font.charWidth(text[i]);
		}
		return length;
	}
	
	/**
	 * A lineHeight of -1 means no override, so the height is the font height plus one pixel.
	 */
	public int getLineHeight() {
		if (lineHeight != -1)
			return lineHeight;
		return font.getHeight() + 1;
	}
}
