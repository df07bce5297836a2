/*
 * Places an animated overlay at (10, 12). The pixel just above and to the left of it must stay
 * background, while one pixel inside it must show at least two colours over about a second.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class OverlayTest extends Pages {

	@Test
	public void theAnimatedOverlayIsDrawnAtItsPlace() throws Exception {
		CubeMenu applet = ready(open(params("overlay", OVERLAY, "overlayx", "10",
				"overlayy", "12")));
		assertEquals(BACKGROUND, shown(applet, 9, 11));
		Set<Color> seen = new HashSet<Color>();
		for (int i = 0; i < 30; i++) {
			seen.add(shown(applet, 10 + 36, 12 + 1));
			Thread.sleep(30);
		}
		assertFalse(seen.contains(BACKGROUND));
		assertTrue(seen.size() >= 2);
	}
}
