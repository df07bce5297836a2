/*
 * With "newframe" set, the applet must sit in its own titled frame at the given place and size and
 * keep spinning; stop hides that frame and start shows it again.
 */
import static org.junit.Assert.*;

import java.awt.Point;
import org.junit.Test;

public class OwnWindowTest extends Pages {

	@Test
	public void theAppletMovesIntoItsOwnWindow() throws Exception {
		CubeMenu applet = ready(open(params("newframe", "yes", "framewidth", "240",
				"frameheight", "180", "frametitle", "Own cube", "framex", "30", "framey", "40")));
		assertTrue(applet.frame.isShowing());
		assertEquals("Own cube", applet.frame.getTitle());
		assertEquals(new Point(30, 40), applet.frame.getLocation());
		assertEquals(240, applet.getWidth());
		assertEquals(180, applet.getHeight());
		assertTrue(moving(applet));

		applet.stop();
		assertFalse(applet.frame.isShowing());
		applet.start();
		assertTrue(applet.frame.isShowing());
	}
}
