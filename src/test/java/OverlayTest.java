import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.Test;

public class OverlayTest extends Pages {

	@Test
	public void theAnimatedOverlayIsDrawnAtItsPlace() throws Exception {
		Map<String, String> p = params();
		p.put("overlay", new File("example/overlay.gif").toURI().toString());
		p.put("overlayx", "10");
		p.put("overlayy", "12");
		CubeMenu applet = ready(open(p));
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
