/*
 * Writes a text file and runs each text mode with a bold 20-point magenta font and no shadow. The
 * text is then found on screen by that exact colour. Scroll mode must draw near texty, lines mode
 * must roll the file's lines upward, and zoomin and zoomout must make a line taller or shorter
 * from frame to frame.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class TextTest extends Pages {

	/**
	 * Must equal textred, textgreen and textblue in openText, because textRows matches it exactly.
	 */
	static final Color TEXT = new Color(255, 0, 255);

	CubeMenu openText(String mode, String content) throws Exception {
		text(mode + ".txt", content);
		return ready(open(params( "textfile", mode + ".txt", "textmode", mode, "textspeed", "1",
				"font", "SansSerif", "bold", "yes", "fontsize", "20", "shadow", "no",
				"textred", "255", "textgreen", "0", "textblue", "255", "shadowred", "0",
				"shadowgreen", "0", "shadowblue", "0", "texty", "120", "bounce", "0",
				"bouncespeed", "0", "wave", "0", "wavespeed", "0", "wavestep", "0",
				"linespace", "4", "minsize", "8", "maxsize", "60")));
	}

	// the top and bottom rows of the text on the screen, or null
	static int[] textRows(CubeMenu applet) {
		BufferedImage screen = shown(applet);
		int top = -1;
		int bottom = -1;
		for (int y = 0; y < screen.getHeight(); y++)
			for (int x = 0; x < screen.getWidth(); x++)
				if (screen.getRGB(x, y) == TEXT.getRGB()) {
					if (top < 0)
						top = y;
					bottom = y;
				}
		return top < 0 ? null : new int[] { top, bottom };
	}

	@Test
	public void oneLineScrollsAtTextY() throws Exception {
		CubeMenu applet = openText("scroll", "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW\r\nWWWW\n");
		int[] rows = textRows(applet);
		// texty is 120 and the font 20 high, so the glyphs must lie between rows 100 and 126.
		assertTrue(rows[0] >= 100 && rows[1] <= 126);
	}

	@Test
	public void theFileLinesRollUp() throws Exception {
		CubeMenu applet = openText("lines", "alpha\r\nbeta\ngamma");
		// Both \r\n and \n end a line, and the last line needs no line end.
		assertArrayEquals(new String[] { "alpha", "beta", "gamma" }, applet.textLines);
		int[] first = null;
		// Up to 40 captures are tried until the first line appears.
		for (int i = 0; i < 40 && first == null; i++)
			first = textRows(applet);
		Thread.sleep(200);
		assertTrue(textRows(applet)[0] < first[0]);
	}

	// how often the text grew and shrank over a few frames
	static int growth(CubeMenu applet) throws Exception {
		int growth = 0;
		int[] last = textRows(applet);
		for (int i = 0; i < 5; i++) {
			Thread.sleep(100);
			int[] rows = textRows(applet);
			// Each frame adds +1, 0 or -1, so five frames give -5 to 5. Example: heights 10, 12,
			// 14, 14, 16, 18 give 4.
			growth += Integer.signum((rows[1] - rows[0]) - (last[1] - last[0]));
			last = rows;
		}
		return growth;
	}

	@Test
	public void zoomInGrowsEachLine() throws Exception {
		assertTrue(growth(openText("zoomin", "WWW\n")) >= 2);
	}

	@Test
	public void zoomOutShrinksEachLine() throws Exception {
		assertTrue(growth(openText("zoomout", "WWW\n")) <= -2);
	}
}
