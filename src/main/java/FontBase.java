/**
 * Base of the fonts whose glyphs are sprites, starting at baseIndex in a SpriteSet.
 */
abstract class FontBase extends TextRenderer {
	int baseIndex;
	boolean ready;
}
