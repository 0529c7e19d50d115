// A bitmapped font whose glyphs are sprites of a SpriteSet.
class BitmapFont extends FontBase {

    // The advance width of each character.
    byte[] advances;

    // If not `Integer.MAX_VALUE`, this fixed advance is used instead.
    int fixedWidth;

    // When set, only the first sprite of each glyph is used for its width.
    boolean narrow;

    /**
     * Bit 15 of arrayStart selects narrow mode, and the low 15 bits are the base sprite index. For
     * example, 0x8010 means narrow with base 16.
     */
    BitmapFont(SpriteSet sprites, int arrayStart) {
        this.narrow = (arrayStart & 0x8000) != 0;
        this.baseIndex = arrayStart & 0x7fff; // Base index into the SpriteSet array.
        // 224 entries cover character codes 32 to 255, matching glyphIndex.
        this.advances = new byte[224];        // Allocate space for character advance widths.
        this.fixedWidth = Integer.MAX_VALUE;  // Disable fixed width mode by default.
        this.ready = false;

        // When the 'A' glyph has a sprite, the left edges of all glyphs are clamped
        // to the left edge of 'A'.
        int xclamp = 1;
        int xclampLeft = sprites.getOffsetX(this.baseIndex + glyphIndex('A'));
        if (sprites.getWidth(this.baseIndex + glyphIndex('A')) == 0) {
            xclamp = 0;
        }

        // Each glyph is made of two sprites, the second one 224 entries further on.
        for (int i = 1; i < 224; i++) {
            int index = i + this.baseIndex;
            int lineLeft = sprites.getOffsetX(index);
            int lineRight = sprites.getOffsetX(index + 224);
            int left2 = lineLeft + sprites.getWidth(index);
            int right2 = lineRight + sprites.getWidth(index + 224);
            if (xclamp != 0) {
                if (lineLeft < xclampLeft) {
                    left2 -= xclampLeft - lineLeft;
                    lineLeft = xclampLeft;
                }
                if (lineRight < xclampLeft) {
                    right2 -= xclampLeft - lineRight;
                    lineRight = xclampLeft;
                }
            }
            // A non-narrow glyph whose second sprite has width advances by the span of both
            // sprites. For example, lefts 2 and 1 with rights 7 and 6 give 7 - 1 = 6.
            if (lineRight != right2 && !narrow) {
                int ll = lineLeft < lineRight ? lineLeft : lineRight;
                int rr = left2 > right2 ? left2 : right2;
                // Values above 127 wrap when stored in a byte.
                this.advances[i] = (byte) (rr - ll);
            } else {
                this.advances[i] = (byte) (left2 - lineLeft);
            }
        }
        // The space takes two thirds of the advance of 'A'. An advance of 9 gives 6 for index 0
        // (code 32) and index 128 (code 160).
        this.advances[128] = this.advances[0] = (byte) (this.advances[glyphIndex('A')] * 2 / 3);
    }

    /**
     * Shifts every character advance by the difference between the old and the new width.
     */
    public void adjust(int oldWidth, int newWidth) {
        // Every advance except index 0 changes by newWidth - oldWidth, so moving from 8 to 6
        // subtracts 2 from each.
        int delta = oldWidth - newWidth;
        for(int i = 1; i < this.advances.length; i++) {
            this.advances[i] -= delta;
        }
    }

    /**
     * Sets the fixed width and adjusts the character advances to it.
     */
    public void setFixedWidth(int width) {
        // With no fixed width set, getAdvance(0) returns 0, so the first call shifts all advances
        // by the full new width.
        int oldWidth = this.getAdvance(0);
        this.fixedWidth = width;
        // Forcefully adjust the offsets of the glyphs to fit the new width
        if (width != oldWidth) {
            this.adjust(oldWidth, width);
        }
    }

    /**
     * Returns the fixed width, or the given value when no fixed width is set.
     */
    public int getAdvance(int fallback) {
        return this.fixedWidth == Integer.MAX_VALUE ? fallback : this.fixedWidth;
    }

    int glyphIndex(int ch) {
        int code = ch & 255;
        int index = code - 32;  // Offset character to match our font table
        // Control codes share slot 0. Because of the & 255, characters above 255 wrap into the
        // table.
        if (code < 32) {
            index = 0;
        }
        return index;
    }

    /**
     * Draws text with this font without wrapping.
     */
    public int drawText(Raster surface, char[] text, int offset, int length, int x, int y, boolean xflip) {
        byte xspacing = ResourceLoader.letterSpacing;
        // The ink offset of the first character is applied to every glyph.
        int inkOffset = length > 0 ? -this.glyphInk(text[offset] & 255) : 0;

        int endchar = length + offset;
        // A NUL character ends the text early.
        for(int pos = offset; pos < endchar && text[pos] != 0; ++pos) {
            int glyph = this.glyphIndex(text[pos]);
            // Glyph 124 (code 156) is neither drawn nor advanced past.
            if(glyph != 124) {
                int index = glyph + this.baseIndex;
                // Skip drawing if the glyph's sprite is empty
                if(ResourceLoader.sprites.getWidth(index) != 0) {
                    ResourceLoader.sprites.paintSprite(surface, index, x + inkOffset, y, false);
                    ResourceLoader.sprites.paintSprite(surface, index + 224, x + inkOffset, y, false);
                }
                // With xflip, every character advances by glyph 16 (code 48) instead of its own
                // width.
                x += (xflip ? this.advances[16] : this.advances[glyph]) + xspacing;
            }
        }

        return x;
    }

    public int charAdvance(int ch) {
        // Get the width of a character
        return this.advances[this.glyphIndex(ch)] + ResourceLoader.letterSpacing;
    }

    /**
     * Returns the width this font would take if it were to be rendered with drawText.
     */
    public int measureText(char[] text, int offset, int length) {
        byte xspacing = ResourceLoader.letterSpacing;
        int ret = 0;
        int endchar;
        // A negative length measures up to the end of the array.
        if (length < 0) {
            endchar = text.length;
        } else {
            endchar = length + offset;
        }
        for (int i = offset; i < endchar && text[i] != 0; i++) {
            // Glyph 124 takes no room, as in drawText.
            int glyph = this.glyphIndex(text[i]);
            if (glyph != 124) {
                ret += this.advances[glyph] + xspacing;
            }
        }
        return ret;
    }

    int glyphInk(int ch) {
        // Returns the leftmost offset of the character's sprites.
        int glyphIndex = this.glyphIndex(ch);
        // Slot 0 has no ink of its own and borrows the offset of 'A'.
        if (glyphIndex == 0) {
            return ResourceLoader.sprites.getOffsetX(this.baseIndex + this.glyphIndex('A'));
        }
        int leftInk = ResourceLoader.sprites.getOffsetX(this.baseIndex + glyphIndex);
        if (this.narrow) {
            return leftInk;
        } else {
            int rightInk = ResourceLoader.sprites.getOffsetX(this.baseIndex + glyphIndex + 224);
            if (leftInk < rightInk) {
                return leftInk;
            } else {
                return rightInk;
            }
        }
    }

    public int getLineHeight() {
        // Returns the height of this font
        if (this.lineHeight != -1) {
            return this.lineHeight;
        } else {
            // Height of the 'A' glyph scaled by 10/8
            return ResourceLoader.sprites.getHeight(this.baseIndex + this.glyphIndex('A')) * 10 >> 3;
        }
    }
}
