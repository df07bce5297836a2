import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;

public class StopStartTest extends Pages {

	@Test
	public void stopStartAndDestroy() throws Exception {
		CubeMenu applet = ready(open(params("overlay", OVERLAY, "overlayx", "0",
				"overlayy", "0")));
		Thread animation = applet.animationThread;
		applet.stop();
		animation.join(2000);
		assertFalse(animation.isAlive());
		assertFalse(moving(applet));

		forget();
		applet.start();
		Thread.sleep(300);
		assertTrue(moving(applet));
		assertFalse(printed().contains("Loading images..."));

		applet.stop();
		applet.destroy();
		for (String name : new String[] { "overlayImage", "bufferImage" }) {
			Field image = CubeMenu.class.getDeclaredField(name);
			image.setAccessible(true);
			assertNull(image.get(applet));
		}
	}
}
