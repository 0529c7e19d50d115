import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds one of three layouts: indices into palette (from the BMP
 * decoder), 16-bit pixels with an optional alphaMask, or 16-bit pixels alone. The drawing and
 * reading code picks its path from which arrays are non-null.
 */
public class ImageSource {

    private int width;
    private int height;
    private byte[] indices;
    private int[] palette;
    private short[] pixels;
    private byte[] alphaMask;
    private boolean hasColorKey;

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    /**
     * Loads an image. BMP files go through the ProgressBar decoder, everything else
     * through the MIDP image loader. Returns null on any error.
     */
    public static ImageSource load(String path) {
        try {
            // Peek at the first two bytes to detect a BMP file.
            InputStream testStream = ResourceLoader.openStream(path);
            // read() returns -1 at end of stream, so a file shorter than two bytes never matches
            // the BMP test and goes to the MIDP loader.
            int magic1 = testStream.read();
            int magic2 = testStream.read();
            testStream.close();

            ImageSource image = new ImageSource();
            if (magic1 == 'B' && magic2 == 'M') { // identifying a BMP file
                ProgressBar img = ProgressBar.load(path, true);
                if (img != null) {
                    image.width = img.width;
                    image.height = img.height;
                    image.indices = img.indices;
                    image.palette = img.palette;
                    // Check if the palette contains the magic color key value. If so, set the flag.
                    for (int i = 0; i < image.palette.length; i++) {
                        // Recording the colour key once lets draw skip the per-pixel key
                        // comparison for images that cannot contain it.
                        if (image.palette[i] == 0xff00ff) {
                            image.hasColorKey = true;
                            break;
                        }
                    }
                }
            } else {
                // For all other formats, fall back to the standard MIDP image loader.
                Image img = ResourceLoader.loadImage(path, null);
                // A missing image yields an ImageSource with zero size and no pixel arrays, not
                // null.
                if (img == null) return image;
                image = fromImage(img);
            }
            return image;
        } catch (Exception e) {
            return null; // On any error, return null.
        }
    }

    /**
     * Converts a standard javax.microedition.lcdui.Image into our internal custom
     * format by extracting its RGB data.
     */
    public static ImageSource fromImage(Image img) {
        if (img == null) return null;

        ImageSource image = new ImageSource();
        image.width = img.getWidth();
        image.height = img.getHeight();

        // The RGB data is read in chunks of at most 16384 pixels.
        int chunkPixels = image.width * image.height;
        if (chunkPixels > 16384) {
            chunkPixels = 16384;
        }
        // Rows per chunk. For example, 100x300 gives 30000 pixels, capped to 16384, so 163 rows
        // per chunk.
        int chunkHeight = chunkPixels / image.width;
        // Ceiling division: (300 + 162) / 163 = 2 chunks for the example above.
        int chunkCount = (image.height + chunkHeight - 1) / chunkHeight;

        int rowsLeft = image.height;
        int chunkRow = 0;
        int pixIndex = 0;

        image.pixels = new short[image.width * image.height];
        int[] rgbScratch = new int[chunkPixels];

        for (int iBlock = 0; iBlock < chunkCount; ++iBlock) {
            int srcIndex = 0;
            // Scan length equals the image width, so the scratch buffer is filled densely in
            // row-major order.
            img.getRGB(rgbScratch, 0, image.width, 0, chunkRow, image.width, chunkHeight);
            for (int y = 0; y < chunkHeight; ++y) {
                for (int x = 0; x < image.width; ++x) {
                    int argb = rgbScratch[srcIndex++];
                    // The unsigned shift keeps alpha in 0 to 255 instead of sign-extending.
                    int alpha = (argb & 0xff000000) >>> 24;

                    if (image.alphaMask != null) {
                        // This is a custom alpha channel format: 7-bit alpha (0-127) packed into a byte.
                        image.alphaMask[pixIndex] = (byte) (alpha >> 1);
                    } else if (alpha != 255) {
                        // The mask is created only at the first non-opaque pixel, so fully opaque
                        // images never allocate it.
                        image.alphaMask = new byte[image.width * image.height];
                        for (int j = 0; j < pixIndex; ++j) {
                            // draw reads the mask as unsigned, so -128 becomes weight 128 with
                            // inverse 0, copying the colour unchanged.
                            image.alphaMask[j] = -128; // full opacity for the earlier pixels
                        }
                        // alpha >> 1 maps 0 to 255 onto 0 to 127, the 128-step scale that
                        // ProgressBar.blendInverse uses.
                        image.alphaMask[pixIndex] = (byte) (alpha >> 1);
                    }

                    // Convert 24-bit RGB to a 16-bit (555P) format. The MSB is a "present" flag,
                    // which distinguishes a non-transparent black pixel from a transparent pixel.
                    // Format: P RRRRR GGGGG BBBBB
                    image.pixels[pixIndex++] =
                            (short) (
                                    ((argb & 0x80000000) >> 16) | // 1-bit Flag (alpha >= 128 -> 0x8000)
                                            ((argb & 0x00f80000) >> 9)  | // 5-bit Red
                                            ((argb & 0x0000f800) >> 6)  | // 5-bit Green
                                            ((argb & 0x000000f8) >> 3)    // 5-bit Blue
                            );
                }
            }

            // Shrinking the last chunk keeps getRGB from reading below the bottom row. In the
            // example, 137 rows remain after the first chunk.
            rowsLeft -= chunkHeight;
            chunkRow += chunkHeight;
            if (rowsLeft < chunkHeight) {
                chunkHeight = rowsLeft;
            }
        }

        return image;
    }

    /**
     * Converts this internal image representation back to a standard MIDP Image.
     */
    public Image toImage() {
        int[] argb = new int[getWidth() * getHeight()];
        readPixels(argb, 0, getWidth(), 0, 0, getWidth(), getHeight());
        // processAlpha is true, so any buffer entry whose top byte is zero comes out transparent.
        // This includes 0xff00ff and 16-bit pixels without the present flag, which readPixels
        // leaves at 0.
        return Image.createRGBImage(argb, getWidth(), getHeight(), true);
    }

    /**
     * Draws this image onto the provided Raster surface.
     */
    void draw(Raster dst, int destX, int destY) {
        // 1. Clipping: Calculate the source (sx, sy) and size (w, h) rectangle
        //    to draw, based on the destination's clip rectangle.
        //    This allows for partial drawing of an image.
        int sx = 0;
        int sy = 0;

        // X-axis clipping
        if (destX < dst.clipLeft) {
            sx = dst.clipLeft - destX; // How much of the source image is off-screen to the left
            destX = dst.clipLeft;      // New starting x on-screen
        }
        // clipRight is treated as exclusive, so columns destX through clipRight - 1 are drawn.
        int w = dst.clipRight - destX; // Amount of screen space available to the right
        if (w + sx > width) {
            w = width - sx;            // If this drawing exceeds the image's bounds, shorten it
        }
        // This also returns when the image lies entirely right of the clip or is clipped away on
        // the left.
        if (w <= 0) return;            // Nothing to draw

        // Y-axis clipping
        if (destY < dst.clipTop) {
            sy = dst.clipTop - destY;
            destY = dst.clipTop;
        }
        int h = dst.clipBottom - destY;
        if (h + sy > height) {
            h = height - sy;
        }
        if (h <= 0) return; // Nothing to draw

        // 2. Blitting: Loop through the clipped rectangle and copy pixels.
        int[] dstp = dst.pixels; // Get destination pixel buffer for faster access

        // Path 1: Draw from the custom 16-bit format with alpha masking.
        if (alphaMask != null && pixels != null) {
            // The per-pixel alpha below overwrites the shared blend weights. They are saved here
            // and restored afterwards so later ProgressBar.blend callers keep their own settings.
            int oldAlpha = ProgressBar.blendAlpha;
            int oldInvAlpha = ProgressBar.blendInverse;

            // row offsets are computed once per row
            for (int i = 0; i < h; i++) {
                int srcOffset = ((i + sy) * width) + sx;
                int destOffset = ((i + destY) * dst.width) + destX;

                for (int j = 0; j < w; j++) {
                    short col16 = pixels[srcOffset++];
                    if ((col16 & 0x8000) != 0) { // If RGB flag is not transparent
                        int col = (col16 << 9) & 0xf80000 | (col16 << 6) & 0xf800 | (col16 << 3) & 0xf8;
                        // srcOffset has already moved past this pixel, hence the -1.
                        int alpha = alphaMask[srcOffset - 1] & 255;
                        ProgressBar.blendAlpha = alpha;
                        ProgressBar.blendInverse = 128 - alpha;
                        dstp[destOffset] = ProgressBar.blend(col, dstp[destOffset]);
                    }
                    ++destOffset;
                }
            }

            ProgressBar.blendAlpha = oldAlpha;
            ProgressBar.blendInverse = oldInvAlpha;
            return;
        }

        // Path 2: Draw from an 8-bit palettized image (from BMP loader).
        if (this.indices != null) {
            // Palette colours are blended with whatever blend weights ProgressBar currently holds.
            if (ProgressBar.alphaBlend) {
                // Blend the palette color into the destination.
                if (!hasColorKey) {
                    for (int i = 0; i < h; i++) {
                        int srcOffset = ((i + sy) * width) + sx;
                        int destOffset = ((i + destY) * dst.width) + destX;
                        for (int j = 0; j < w; j++) {
                            // Masking turns the signed byte into a palette index from 0 to 255.
                            int idx = indices[srcOffset++] & 0xff;
                            dstp[destOffset] = ProgressBar.blend(palette[idx], dstp[destOffset]);
                            ++destOffset;
                        }
                    }
                } else {
                    for (int i = 0; i < h; i++) {
                        int srcOffset = ((i + sy) * width) + sx;
                        int destOffset = ((i + destY) * dst.width) + destX;
                        for (int j = 0; j < w; j++) {
                            int idx = indices[srcOffset++] & 0xff;
                            int col = palette[idx];
                            if (col != 0xff00ff) { // Check for magic color key
                                dstp[destOffset] = ProgressBar.blend(col, dstp[destOffset]);
                            }
                            ++destOffset;
                        }
                    }
                }
            } else {
                // Overwrite destination pixels with the palette color (no alpha blending).
                if (!hasColorKey) {
                    for (int i = 0; i < h; i++) {
                        int srcOffset = ((i + sy) * width) + sx;
                        int destOffset = ((i + destY) * dst.width) + destX;
                        for (int j = 0; j < w; j++) {
                            int idx = indices[srcOffset++] & 0xff;
                            dstp[destOffset++] = palette[idx];
                        }
                    }
                } else {
                    for (int i = 0; i < h; i++) {
                        int srcOffset = ((i + sy) * width) + sx;
                        int destOffset = ((i + destY) * dst.width) + destX;
                        for (int j = 0; j < w; j++) {
                            int idx = indices[srcOffset++] & 0xff;
                            int col = palette[idx];
                            if (col != 0xff00ff) { // Check for magic color key
                                dstp[destOffset] = col;
                            }
                            ++destOffset;
                        }
                    }
                }
            }
            return;
        }

        // Path 3: Draw from the 16-bit format without alpha mask.
        // This path is taken if no alphaMask was generated during loading (all
        // pixels had 255 alpha). We check bit 15 (0x8000) of each pixel, which indicates
        // whether the pixel is drawn or skipped.
        for (int i = 0; i < h; i++) {
            int srcOffset = ((i + sy) * width) + sx;
            int destOffset = ((i + destY) * dst.width) + destX;
            for (int j = 0; j < w; j++) {
                short col16 = pixels[srcOffset++];
                if ((col16 & 0x8000) != 0) { // If RGB flag is not transparent
                    // Expand 555P format to 24-bit ARGB for drawing
                    dstp[destOffset] =
                            0xff000000 | // full alpha mask
                                    (col16 << 9) & 0xf80000 | // 5-bit Red
                                    (col16 << 6) & 0xf800   | // 5-bit Green
                                    (col16 << 3) & 0xf8;      // 5-bit Blue
                }
                // The offset advances even for skipped pixels so the row stays aligned.
                ++destOffset;
            }
        }
    }

    /**
     * Reads a rectangle of pixel data from the image into a standard ARGB array.
     * This method handles all three internal formats (palettized 8-bit, direct int, 16-bit).
     */
    void readPixels(int[] buffer, int offset, int scanLength, int x, int y, int width, int height) {
        // The width and height parameters shadow the fields, so the loops cover the requested
        // rectangle. Source rows are also indexed with scanLength, so scanLength must equal the
        // image width, as toImage passes it.
        if (buffer == null) return;

        if (indices != null) {
            // Palettized image
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    // Masking turns the signed byte into a palette index from 0 to 255, as draw does.
                    int col = palette[indices[(y + i) * scanLength + x + j] & 0xff];
                    if (col == 0xff00ff) {
                        buffer[offset + i * scanLength + j] = 0xff00ff; // Magic transparent color
                    } else {
                        // Palette colours have no alpha byte; they are opaque.
                        buffer[offset + i * scanLength + j] = 0xff000000 | col;
                    }
                }
            }
        } else if (palette != null) {
            // The palette array holds the pixel colors directly
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    buffer[offset + i * scanLength + j] = palette[(y + i) * scanLength + x + j];
                }
            }
        } else {
            // 16-bit image
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    short p = pixels[(y + i) * scanLength + x + j];
                    // Pixels without the present flag leave the buffer entry unchanged.
                    if ((p & 0x8000) != 0) { // If RGB flag is not transparent
                        buffer[offset + i * scanLength + j] = 0xff000000 |
                                (p << 9) & 0xf80000 | (p << 6) & 0xf800 | (p << 3) & 0xf8;
                    }
                }
            }
        }
    }
}
