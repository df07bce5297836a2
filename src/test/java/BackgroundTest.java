import static org.junit.Assert.*;

import java.awt.Color;
import java.util.Map;
import org.junit.Test;

public class BackgroundTest extends Pages {

	@Test
	public void aBackgroundImageOfTheGridSizeIsDrawnBehindTheCube() throws Exception {
		Color sky = new Color(90, 140, 10);
		image("grid.png", WIDTH, HEIGHT, sky, sky);
		Map<String, String> p = params();
		p.put("bgimage", "grid.png");
		CubeMenu applet = ready(open(p));
		assertEquals(sky, shown(applet, 2, 2));
		assertEquals(sky, shown(applet, WIDTH - 3, HEIGHT - 3));
	}

	@Test
	public void aBackgroundImageOfAnotherSizeIsIgnored() throws Exception {
		Color sky = new Color(90, 140, 10);
		image("small-grid.png", WIDTH / 2, HEIGHT / 2, sky, sky);
		Map<String, String> p = params();
		p.put("bgimage", "small-grid.png");
		CubeMenu applet = ready(open(p));
		assertEquals(BACKGROUND, shown(applet, 2, 2));
	}

	@Test
	public void withoutTheBufferTheCubeLeavesTrails() throws Exception {
		Map<String, String> p = params();
		p.put("buffer", "no");
		CubeMenu applet = ready(open(p));
		int[] before = applet.pixels.clone();
		Thread.sleep(500);
		int[] after = applet.pixels.clone();
		int grown = 0;
		for (int i = 0; i < before.length; i++) {
			if (before[i] >> 24 != -1)
				assertNotEquals(-1, after[i] >> 24);
			else if (after[i] >> 24 != -1)
				grown++;
		}
		assertTrue(grown > 0);
	}
}
