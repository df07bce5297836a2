/*
 * A frame that shows the given label in its centre, sized to fit it, and hides itself, without
 * disposing, when its close box is used.
 */
import java.applet.AppletContext;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

// The warning window that CubeMenu opens on a click when the page's host is
// not registered.
public class Lware extends Frame {

	public Lware(AppletContext context, Label label) {
		add("Center", label);
		pack();
	}

	public boolean handleEvent(Event event) {
		if (event.id == Event.WINDOW_DESTROY) {
			hide();
			return true;
		}
		return super.handleEvent(event);
	}
}
