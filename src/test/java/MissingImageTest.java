/*
 * Gives face 3 a file that does not exist and expects the miss to be printed 25 times in about six
 * and a half seconds, followed by a load error.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MissingImageTest extends Pages {

	@Test
	public void aMissingFaceIsReportedForAboutSixSecondsThenLoadingStops() throws Exception {
		open(params("face3", "missing.png"));
		assertTrue(printed("Image missing.png not found", 3000));
		Thread.sleep(6500);
		int count = printed().split("Image missing.png not found", -1).length - 1;
		assertEquals(25, count);
		assertTrue(printed("Error loading images", 2000));
	}
}
