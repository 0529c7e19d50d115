/**
 * Base of the text renderers held in ResourceLoader.objectSlots. Colours are 12-bit RGB; the bits
 * above outlineColor's colour choose the outline directions.
 */
abstract class TextRenderer {
	// Persistent renderers stay in their slot when a new base set is loaded.
	boolean persistent;
	int baselineOffset;
	// -1 means the font's own height is used.
	int lineHeight = -1;
	/**
	 * 12-bit 0xRGB: 0xf00 is drawn as 0xf00000.
	 */
	int textColor;
	int outlineColor;
}
