// Stand-in for the web browser that hosts the applet: no browser here runs
// applets. It reads a page's first <applet> tag and the <param> tags inside
// it, and runs the applet in a window with a status line under it.
//   java -cp target/classes AppletViewer PAGE   (PAGE: a file path or a URL)
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletStub, AppletContext {

	Applet applet;
	Label status = new Label();
	URL page;
	URL folder;
	Hashtable<String, String> params = new Hashtable<String, String>();

	public static void main(String[] args) throws Exception {
		new AppletViewer(args[0]);
	}

	public AppletViewer(String location) throws Exception {
		super(location);
		try {
			page = new URL(location);
		} catch (MalformedURLException _ex) {
			page = new File(location).toURI().toURL();
		}
		folder = new URL(page, ".");
		InputStream in = page.openStream();
		String html = new String(in.readAllBytes(), "ISO-8859-1");
		in.close();
		Matcher tag = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)(</applet>|$)")
				.matcher(html);
		if (!tag.find())
			throw new IllegalArgumentException("no <applet> tag in " + location);
		Hashtable<String, String> attributes = attributes(tag.group(1));
		Matcher param = Pattern.compile("(?is)<param\\b([^>]*)>").matcher(tag.group(2));
		while (param.find()) {
			Hashtable<String, String> a = attributes(param.group(1));
			params.put(a.get("name").toLowerCase(), a.get("value"));
		}
		String code = attributes.get("code");
		if (code.endsWith(".class"))
			code = code.substring(0, code.length() - 6);
		applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(Integer.parseInt(attributes.get("width")),
				Integer.parseInt(attributes.get("height"))));
		add("Center", applet);
		add("South", status);
		pack();
		applet.init();
		show();
		applet.start();
	}

	static Hashtable<String, String> attributes(String text) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		Matcher m = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))")
				.matcher(text);
		while (m.find()) {
			String value = m.group(3);
			if (value == null)
				value = m.group(4);
			if (value == null)
				value = m.group(5);
			result.put(m.group(1).toLowerCase(), value);
		}
		return result;
	}

	public boolean handleEvent(Event event) {
		if (event.id == Event.WINDOW_DESTROY) {
			applet.stop();
			applet.destroy();
			System.exit(0);
		}
		return super.handleEvent(event);
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		return folder;
	}

	public String getParameter(String name) {
		return params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	/**
	 * Ignores the request, where a browser may resize the applet; the size stays as the tag set
	 * it.
	 */
	public void appletResize(int width, int height) {
	}

	public void showStatus(String text) {
		status.setText(text);
		System.out.println(text);
	}

	/**
	 * Prints the URL where a browser would load the document.
	 */
	public void showDocument(URL url) {
		System.out.println(url);
	}

	public void showDocument(URL url, String target) {
		System.out.println(url + " " + target);
	}

	public Image getImage(URL url) {
		return getToolkit().getImage(url);
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	/**
	 * Returns null, where the AppletContext contract gives an enumeration of the page's applets.
	 */
	public Enumeration<Applet> getApplets() {
		return null;
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return null;
	}
}
