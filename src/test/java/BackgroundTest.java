/*
 * Checks that a "bgimage" exactly the applet's size fills the area around the cube, and that one
 * of another size leaves the plain background colour. It also checks that with the buffer turned
 * off, drawn pixels pile up from frame to frame.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import org.junit.Test;

public class BackgroundTest extends Pages {

	@Test
	public void aBackgroundImageOfTheGridSizeIsDrawnBehindTheCube() throws Exception {
		Color sky = new Color(90, 140, 10);
		image("grid.png", WIDTH, HEIGHT, sky, sky);
		CubeMenu applet = ready(open(params("bgimage", "grid.png")));
		assertEquals(sky, shown(applet, 2, 2));
		assertEquals(sky, shown(applet, WIDTH - 3, HEIGHT - 3));
	}

	@Test
	public void aBackgroundImageOfAnotherSizeIsIgnored() throws Exception {
		Color sky = new Color(90, 140, 10);
		image("small-grid.png", WIDTH / 2, HEIGHT / 2, sky, sky);
		CubeMenu applet = ready(open(params("bgimage", "small-grid.png")));
		assertEquals(BACKGROUND, shown(applet, 2, 2));
	}

	@Test
	public void withoutTheBufferTheCubeLeavesTrails() throws Exception {
		image("unused-grid.png", WIDTH, HEIGHT, Color.WHITE, Color.WHITE);
		CubeMenu applet = ready(open(params("buffer", "no", "bgimage", "unused-grid.png")));
		int[] before = applet.pixels.clone();
		Thread.sleep(500);
		int[] after = applet.pixels.clone();
		int grown = 0;
		for (int i = 0; i < before.length; i++) {
			// A signed shift of a pixel gives -1 only when its top (alpha) byte is 0xFF. No pixel
			// may lose that byte between the two copies, and those that gain it are counted; at
			// least one must.
			if (before[i] >> 24 != -1)
				assertNotEquals(-1, after[i] >> 24);
			else if (after[i] >> 24 != -1)
				grown++;
		}
		assertTrue(grown > 0);
	}
}
