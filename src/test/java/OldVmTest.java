/*
 * Fakes a 1.0 VM through java.version while the applet is created, then checks that frames still
 * reach the screen through the anfy producer.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OldVmTest extends Pages {

	@Test
	public void onA10VmFramesGoThroughAnfy() throws Exception {
		String version = System.getProperty("java.version");
		System.setProperty("java.version", "1.0.2");
		CubeMenu applet;
		try {
			applet = open(params());
		} finally {
			// Restored even when open fails, so later tests see the real version.
			System.setProperty("java.version", version);
		}
		assertNotNull(applet.imageProducer);
		ready(applet);
		assertEquals(BACKGROUND, shown(applet, 2, 2));
		assertNotEquals(BACKGROUND, shown(applet, WIDTH / 2, HEIGHT / 2));
		assertTrue(moving(applet));
	}
}
