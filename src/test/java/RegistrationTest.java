import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Label;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

// The page is served over HTTP from this test, on loopback addresses: 127.0.0.2
// is no local host to the applet, so its registration check is in force.
public class RegistrationTest extends Pages {

	HttpServer server;

	String serve(String address, String host) throws Exception {
		// Port 0 lets the system choose a free port. The URL uses that port with the given host
		// name, which may differ from the bound address, as localhost does for 127.0.0.1.
		server = HttpServer.create(new InetSocketAddress(address, 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// The request path is mapped onto the folder; anything that is not a file gets an
				// empty 404.
				File file = new File(folder, exchange.getRequestURI().getPath());
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
				exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return "http://" + host + ":" + server.getAddress().getPort() + "/page.html";
	}

	@After
	public void stopServer() {
		// JUnit 4 runs a subclass's @After before the inherited one, so close() is called here to
		// stop the applet before its server stops.
		close();
		server.stop(0);
	}

	@Test
	public void onAnUnregisteredHostAClickOpensTheWarning() throws Exception {
		page(params());
		CubeMenu applet = ready(open(serve("127.0.0.2", "127.0.0.2")));
		mouse(applet, MouseEvent.MOUSE_MOVED, WIDTH / 2, HEIGHT / 2);
		assertTrue(printed("Face " + applet.hoverFace, 1000));
		forget();
		mouse(applet, MouseEvent.MOUSE_PRESSED, WIDTH / 2, HEIGHT / 2);
		Lware warning = applet.warningWindow;
		assertTrue(warning.isShowing());
		assertEquals("Unregistered", warning.getTitle());
		assertEquals("This applet is not registered for this site.",
				((Label) warning.getComponent(0)).getText());
		// Nothing was printed, so no link went to showDocument.
		assertEquals("", printed());

		// AWT delivers WINDOW_CLOSING to Lware's handleEvent as WINDOW_DESTROY, which hides the
		// window.
		send(warning, new WindowEvent(warning, WindowEvent.WINDOW_CLOSING));
		assertFalse(warning.isShowing());
	}

	@Test(timeout = 20000)
	public void wrongShortAndSplitCodesAreRefused() throws Exception {
		// Every code is written into the same page.html, which the server reads afresh on each
		// request, so one server serves all four.
		String[] codes = { "abcdefghijklmnop", "tooshort", "127.0.0.2dddddddd",
				"abcdefghijk+lmnopqrstuvwxyz" };
		String page = serve("127.0.0.2", "127.0.0.2");
		for (String code : codes) {
			Map<String, String> p = params();
			p.put("regcode", code);
			page(p);
			// Read right after open, whose constructor has already run init and start.
			assertFalse(open(page).validHost);
			close();
		}
	}

	@Test
	public void localHostsNeedNoCode() throws Exception {
		page(params());
		String page = serve("127.0.0.1", "localhost");
		assertTrue(open(page).validHost);
		close();
		// The same server answers both names, because localhost resolves to the bound 127.0.0.1.
		assertTrue(open(page.replace("localhost", "127.0.0.1")).validHost);
	}
}
