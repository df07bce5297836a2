/*
 * A static block runs once per JVM: it makes the folder with the face images, creates a Robot, and
 * tees System.out into a buffer. Each test then builds a page with params(), opens it, waits with
 * ready(), and probes with printed(), shown() and moving(). The buffer is written by every thread
 * that prints, so all reads and resets lock on it. forget() must run before the action whose
 * output is checked, since printed() sees everything since the last reset. close() runs after each
 * test and disposes every frame, so no window covers the next test.
 */
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;

// Writes pages with solid-colour faces into a temporary folder, starts them
// through AppletViewer as a user would, and reads what the applet shows:
// the lines AppletViewer prints (status line, showDocument) and the screen.
public class Pages {

	/**
	 * Size written into the applet tag; tests derive their probe points from it.
	 */
	static final int WIDTH = 200;
	static final int HEIGHT = 160;
	/**
	 * Must match bgred, bggreen and bgblue in params(): 0, 0, 80.
	 */
	static final Color BACKGROUND = new Color(0, 0, 80);
	static final Color[] FACES = { new Color(200, 30, 30), new Color(30, 200, 30),
			new Color(30, 30, 200), new Color(200, 200, 30), new Color(200, 30, 200),
			new Color(30, 200, 200) };
	/**
	 * Resolved against the working directory, so tests must run from the project root.
	 */
	static final String OVERLAY = new File("example/overlay.gif").toURI().toString();
	/**
	 * Every byte printed since the last forget(), from any thread.
	 */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	static File folder;
	static Robot robot;
	AppletViewer viewer;

	static {
		try {
			// One folder for all tests, so a later file with the same name overwrites an earlier
			// one.
			folder = Files.createTempDirectory("cubemenu").toFile();
			// Faces are 256 by 256 and one colour, because left and right are given the same.
			for (int i = 0; i < 6; i++)
				image("face" + (i + 1) + ".png", 256, 256, FACES[i], FACES[i]);
			robot = new Robot();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		final PrintStream original = System.out;
		// Each byte goes to the real console and into out; the stream flushes on println.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				original.write(b);
				synchronized (out) {
					out.write(b);
				}
			}
		}, true));
	}

	// an image whose left half is one colour and right half another
	static void image(String name, int width, int height, Color left, Color right)
			throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Example: width 128 puts columns 0 to 63 in left and 64 to 127 in right.
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, (x < width / 2 ? left : right).getRGB());
		ImageIO.write(image, "png", new File(folder, name));
	}

	static void text(String name, String content) throws Exception {
		FileWriter writer = new FileWriter(new File(folder, name));
		writer.write(content);
		writer.close();
	}

	// the parameters every page needs, then the given name and value pairs
	static Map<String, String> params(String... settings) {
		// Insertion order is kept, so the tags appear in this order, and a later put of the same
		// name replaces the value in place.
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("credits", "CubeMenu test page");
		for (int i = 1; i <= 6; i++) {
			p.put("face" + i, "face" + i + ".png");
			p.put("link" + i, "page" + i + ".html");
			p.put("status" + i, "Face " + i);
		}
		String[] rest = { "newwindow", "no", "cellsize", "1", "rotx", "3", "roty", "5",
				"rotz", "1", "bgred", "0", "bggreen", "0", "bgblue", "80", "buffer", "yes",
				"bgimage", "", "delay", "10", "gc", "0", "priority", "5", "loadpriority", "5" };
		for (int i = 0; i < rest.length; i += 2)
			p.put(rest[i], rest[i + 1]);
		// Settings must come in name, value pairs.
		for (int i = 0; i < settings.length; i += 2)
			p.put(settings[i], settings[i + 1]);
		return p;
	}

	static File page(Map<String, String> params) throws Exception {
		StringBuilder html = new StringBuilder("<html><body>\n<applet code=\"CubeMenu.class\""
				+ " width=\"" + WIDTH + "\" height=\"" + HEIGHT + "\">\n");
		// Values are written unescaped, so they must hold no double quote.
		for (Map.Entry<String, String> e : params.entrySet())
			html.append("<param name=\"" + e.getKey() + "\" value=\"" + e.getValue() + "\">\n");
		text("page.html", html + "</applet>\n</body></html>\n");
		return new File(folder, "page.html");
	}

	CubeMenu open(Map<String, String> params) throws Exception {
		return open(page(params).getPath());
	}

	CubeMenu open(String location) throws Exception {
		forget();
		viewer = new AppletViewer(location);
		return (CubeMenu) viewer.applet;
	}

	// waits until the images are loaded and the cube has been drawn
	static CubeMenu ready(CubeMenu applet) throws Exception {
		// Polls for at most 200 × 50 ms = 10 s, then allows 400 ms for drawing; it returns even if
		// ready never turns true.
		for (int i = 0; i < 200 && !applet.ready; i++)
			Thread.sleep(50);
		Thread.sleep(400);
		return applet;
	}

	static void forget() {
		synchronized (out) {
			out.reset();
		}
	}

	static String printed() {
		synchronized (out) {
			return out.toString();
		}
	}

	/**
	 * Matches a whole line exactly, polling every 50 ms until millis have passed; with 0 it checks
	 * just once.
	 */
	static boolean printed(String line, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			if (Arrays.asList(printed().split("\n")).contains(line))
				return true;
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/**
	 * Reads the screen, not the pixel array, so any window over the applet changes the result.
	 */
	static Color shown(Component c, int x, int y) {
		Point p = c.getLocationOnScreen();
		return robot.getPixelColor(p.x + x, p.y + y);
	}

	static BufferedImage shown(Component c) {
		return robot.createScreenCapture(new Rectangle(c.getLocationOnScreen(), c.getSize()));
	}

	/**
	 * True if any pixel differs between two captures taken 300 ms apart.
	 */
	static boolean moving(Component c) throws Exception {
		BufferedImage a = shown(c);
		Thread.sleep(300);
		BufferedImage b = shown(c);
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					return true;
		return false;
	}

	static void send(final Component c, final AWTEvent event) throws Exception {
		// Dispatched on the event thread and waited for, then 300 ms more so the animation can
		// react.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				c.dispatchEvent(event);
			}
		});
		Thread.sleep(300);
	}

	static void mouse(Component c, int id, int x, int y) throws Exception {
		boolean press = id == MouseEvent.MOUSE_PRESSED;
		// Only a press carries button 1 and a click count of 1; moves and exits carry no button.
		send(c, new MouseEvent(c, id, System.currentTimeMillis(),
				press ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, press ? 1 : 0, false,
				press ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON));
	}

	@After
	public void close() {
		// Stops the latest viewer's applet; every frame in the JVM is then disposed, including
		// warnings and own windows.
		if (viewer != null)
			viewer.applet.stop();
		for (Frame f : Frame.getFrames())
			f.dispose();
	}
}
