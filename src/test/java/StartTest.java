/*
 * Checks start-up: the faces load, and the cube is drawn over the background and spins. Without
 * the expected credits text, init keeps printing its complaint and never returns. An oversized
 * cellsize is cut down, and 128-pixel faces are spread across the 256-wide table.
 */
import static org.junit.Assert.*;

import java.util.Map;
import org.junit.Test;

public class StartTest extends Pages {

	@Test
	public void loadsTheFacesThenSpinsTheCube() throws Exception {
		CubeMenu applet = ready(open(params()));
		assertTrue(printed("Loading images...", 0));
		assertEquals(BACKGROUND, shown(applet, 2, 2));
		assertNotEquals(BACKGROUND, shown(applet, WIDTH / 2, HEIGHT / 2));
		assertTrue(moving(applet));
	}

	@Test
	public void initNeverEndsWithoutTheCreditsText() throws Exception {
		for (String credits : new String[] { null, "Somebody's cube" }) {
			final Map<String, String> p = params();
			if (credits == null)
				p.remove("credits");
			else
				p.put("credits", credits);
			// open runs on its own daemon thread, because init never returns; the daemon flag
			// keeps the JVM from waiting on it.
			Thread start = new Thread() {
				public void run() {
					try {
						open(p);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
			start.setDaemon(true);
			forget();
			start.start();
			assertTrue(printed("Missing credits parameter", 3000));
			// Seeing the line again after clearing shows it is printed repeatedly, not just once.
			forget();
			assertTrue(printed("Missing credits parameter", 3000));
			assertTrue(start.isAlive());
			start.stop();
		}
	}

	@Test
	public void cellSizeIsClampedAndFacesOfOtherSizesAreDoubled() throws Exception {
		image("small.png", 128, 128, FACES[0], FACES[2]);
		Map<String, String> p = params();
		p.put("cellsize", "20");
		for (int i = 1; i <= 6; i++)
			p.put("face" + i, "small.png");
		CubeMenu applet = ready(open(p));
		// Asked for cells of 20, the applet must still lay out 200 / 8 = 25 columns.
		assertEquals(WIDTH / 8, applet.gridCols);
		int[] lut = applet.faceLut1;
		// Read as rows of 256, doubling puts source column 63 at x 126 and 127. So x 0 and x 127
		// of the last row both get the left colour, x 128 and x 255 get the right one, and the two
		// ends of row 0 differ.
		assertEquals(lut[0], lut[255 * 256 + 127]);
		assertEquals(lut[128], lut[255 * 256 + 255]);
		assertNotEquals(lut[0], lut[255]);
	}
}
