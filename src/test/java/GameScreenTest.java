/*
 * Tests GameScreen on the running MIDlet: the raster covers the device's full display and its
 * pixels reach the screen a few frames after they change. It also checks that pauseApp stops the
 * frames and startApp resumes them on the same thread. Every check reads the display through
 * Boot.shown, which first waits 300 ms.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class GameScreenTest {
	@BeforeClass
	public static void boot() throws Exception {
		Boot.midlet();
	}

	@Test
	public void startShowsTheRasterFullScreenOnEveryFrame() throws Exception {
		assertSame(CGame.canvas, CGame.display.getCurrent());
		Raster raster = CGame.canvas.raster;
		assertEquals(DeviceFactory.getDevice().getDeviceDisplay().getFullWidth(), raster.width);
		assertEquals(DeviceFactory.getDevice().getDeviceDisplay().getFullHeight(), raster.height);
		assertEquals(raster.width, ResourceLoader.altW);
		Arrays.fill(raster.pixels, 0x336699);
		// The bottom-right corner shows the raster only when the canvas is in full-screen mode.
		assertEquals(0x336699, Boot.shown(raster.width - 1, raster.height - 1));
		raster.pixels[0] = 0x996633;
		assertEquals(0x996633, Boot.shown(0, 0));
	}

	@Test
	public void pauseStopsTheFramesAndResumeGoesOnInTheSameThread() throws Exception {
		Raster raster = CGame.canvas.raster;
		Thread thread = CGame.canvas.thread;
		Arrays.fill(raster.pixels, 0x112233);
		assertEquals(0x112233, Boot.shown(5, 5));
		CGame.instance.pauseApp();
		// This wait lets a frame already under way finish before the raster is changed.
		Thread.sleep(100);
		Arrays.fill(raster.pixels, 0x445566);
		assertEquals(0x112233, Boot.shown(5, 5));
		CGame.instance.startApp();
		assertEquals(0x445566, Boot.shown(5, 5));
		// startThread only clears paused when the thread exists, so no second thread is made.
		assertSame(thread, CGame.canvas.thread);
		assertTrue(thread.isAlive());
	}
}
