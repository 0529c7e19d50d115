/*
 * Checks the stream readers: numbers held seven bits per byte, low group first, with the top bit
 * marking that another byte follows, and byte reads that throw IOException when the stream ends
 * early.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class ResourceLoaderTest {
	@Test
	public void numbersComeInSevenBitGroupsAndAShortStreamIsAnError() throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {(byte) 0xac, 0x02, 5, 1, 2});
		// 0xac gives 0x2c, which is 44, with the continue bit set, and 0x02 adds 2 shifted left by
		// 7, which is 256, so the total is 300.
		assertEquals(300, ResourceLoader.readVarInt(in));
		assertEquals(5, ResourceLoader.readVarInt(in));
		try {
			ResourceLoader.readBytes(in, new byte[4], 0, 3);
			fail("read past the end");
		} catch (IOException expected) {
			/* the stream held two bytes */
		}
		try {
			// The set top bit asks for a byte that is not there.
			ResourceLoader.readVarInt(new ByteArrayInputStream(new byte[] {(byte) 0x80}));
			fail("read past the end");
		} catch (IOException expected) {
			/* the number was cut */
		}
	}
}
