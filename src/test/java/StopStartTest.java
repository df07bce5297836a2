import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.Test;

public class StopStartTest extends Pages {

	@Test
	public void stopStartAndDestroy() throws Exception {
		Map<String, String> p = params();
		p.put("overlay", new File("example/overlay.gif").toURI().toString());
		p.put("overlayx", "0");
		p.put("overlayy", "0");
		CubeMenu applet = ready(open(p));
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
