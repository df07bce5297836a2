/*
 * Moves the pointer to the cube's centre, presses there, and reads what AppletViewer prints. The
 * link must be resolved against the page URL, followed by the target when "newwindow" is yes. An
 * empty link must print nothing, and an unknown scheme must print "Invalid link".
 */
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Map;
import org.junit.Test;

public class ClickTest extends Pages {

	CubeMenu clickWithLinks(String link, String newWindow) throws Exception {
		// mouseDown reads the face from pixels that each frame clears first when
		// buffered; unbuffered, a still cube keeps the face under the pointer
		Map<String, String> p = params("newwindow", newWindow, "target", "menu", "buffer", "no");
		for (int i = 1; i <= 6; i++)
			p.put("link" + i, link.replace("N", String.valueOf(i)));
		CubeMenu applet = ready(open(p));
		mouse(applet, MouseEvent.MOUSE_MOVED, WIDTH / 2, HEIGHT / 2);
		// Drops the status line printed by the move, so only the press's output is left to check.
		forget();
		mouse(applet, MouseEvent.MOUSE_PRESSED, WIDTH / 2, HEIGHT / 2);
		return applet;
	}

	@Test
	public void aClickOpensTheFaceLinkRelativeToThePage() throws Exception {
		CubeMenu applet = clickWithLinks("pageN.html", "no");
		URL expected = new URL(viewer.getDocumentBase(), "page" + applet.hoverFace + ".html");
		assertTrue(printed(expected.toString(), 1000));
	}

	@Test
	public void withNewWindowTheLinkOpensInTheTarget() throws Exception {
		CubeMenu applet = clickWithLinks("pageN.html", "yes");
		URL expected = new URL(viewer.getDocumentBase(), "page" + applet.hoverFace + ".html");
		assertTrue(printed(expected + " menu", 1000));
	}

	@Test
	public void anEmptyLinkOpensNothing() throws Exception {
		clickWithLinks("", "no");
		assertEquals("", printed());
	}

	@Test
	public void aLinkThatIsNoURLIsReported() throws Exception {
		clickWithLinks("nosuchscheme://N", "no");
		assertTrue(printed("Invalid link", 1000));
	}
}
