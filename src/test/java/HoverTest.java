/*
 * Checks what hovering does: the face under the pointer is reported through hoverFace and its
 * status text. The cursor becomes a hand only over a face with a link, and the cube holds still
 * while the last move is recent. The lit face must be brighter than after the pointer leaves.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.util.Map;
import org.junit.Test;

public class HoverTest extends Pages {

	@Test
	public void thePointerSteersAndLightsTheFaceUnderIt() throws Exception {
		CubeMenu applet = ready(open(params()));
		mouse(applet, MouseEvent.MOUSE_MOVED, WIDTH / 2, HEIGHT / 2);
		int face = applet.hoverFace;
		assertTrue(face >= 1 && face <= 6);
		assertTrue(printed("Face " + face, 1000));
		assertEquals(Frame.HAND_CURSOR, viewer.getCursorType());
		assertFalse(moving(applet));
		Color lit = shown(applet, WIDTH / 2, HEIGHT / 2);

		mouse(applet, MouseEvent.MOUSE_EXITED, WIDTH / 2, HEIGHT / 2);
		Color dark = shown(applet, WIDTH / 2, HEIGHT / 2);
		assertTrue(lit.getRed() >= dark.getRed() && lit.getGreen() >= dark.getGreen()
				&& lit.getBlue() >= dark.getBlue() && !lit.equals(dark));

		// Pushing the last move ten seconds into the past lets the cube spin again without the
		// test waiting that long.
		applet.lastMouseTime -= 10000;
		Thread.sleep(100);
		assertTrue(moving(applet));
	}

	@Test
	public void theCursorStaysPlainOverFacesWithoutALink() throws Exception {
		Map<String, String> p = params();
		for (int i = 1; i <= 6; i++)
			p.put("link" + i, "");
		CubeMenu applet = ready(open(p));
		mouse(applet, MouseEvent.MOUSE_MOVED, WIDTH / 2 + 30, HEIGHT / 2);
		int changes = 0;
		// With no links and the pointer off centre, the faces keep passing under it; three changes
		// of hoverFace, each seen within about three seconds, prove the cursor stayed plain over
		// several faces.
		for (int face = applet.hoverFace, i = 0; i < 100 && changes < 3; i++) {
			assertNotEquals(Frame.HAND_CURSOR, viewer.getCursorType());
			if (applet.hoverFace != face)
				changes++;
			face = applet.hoverFace;
			Thread.sleep(30);
		}
		assertEquals(3, changes);
	}
}
