/*
 * Stops the applet while an overlay runs. The animation thread must end by itself within two
 * seconds and the picture must freeze. start must then resume without reloading images, and
 * destroy must clear the private overlay and buffer images.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;

public class StopStartTest extends Pages {

	@Test
	public void stopStartAndDestroy() throws Exception {
		CubeMenu applet = ready(open(params("overlay", OVERLAY, "overlayx", "0",
				"overlayy", "0")));
		Thread animation = applet.animationThread;
		final Throwable[] killedBy = new Throwable[1];
		// Catches any exception that ends a thread during stop; the handler is reset afterwards so
		// other tests are not affected.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				killedBy[0] = e;
			}
		});
		applet.stop();
		animation.join(2000);
		Thread.setDefaultUncaughtExceptionHandler(null);
		// the thread ends by itself: killed inside AWT, it could leave AWT's lock held
		assertFalse(animation.isAlive());
		assertNull(killedBy[0]);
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
