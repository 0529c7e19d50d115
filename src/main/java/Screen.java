/**
 * How the raster is laid on the display. When rotated is set, Raster.render turns the raster with
 * rotate(rotation) before drawing it.
 */
public class Screen {
	public static boolean rotated = false;
	/**
	 * Passed to Raster.rotate as it stands, and read only while rotated is set.
	 */
	public static int rotation;
}
