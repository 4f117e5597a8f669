import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Closes the room's window when its button is pressed. The window is given only when it has
 * objects to flush on close; otherwise the frame holding the button is closed.
 */
public class ActionHandler implements ActionListener {
	private GameFrame window;
	private boolean used;

	public ActionHandler(AnimationListener client, String room, GameFrame window, Object extra) {
		this.window = window;
	}

	public void actionPerformed(ActionEvent e) {
		// A second press must not dispose (and flush) the window again.
		if (used)
			return;
		used = true;
		if (window != null)
			window.dispose();
		else if (e.getSource() instanceof Component) {
			// The nearest enclosing Frame is closed; a source outside any Frame closes nothing.
			Component c = (Component) e.getSource();
			while (c != null && !(c instanceof Frame))
				c = c.getParent();
			if (c != null)
				((Frame) c).dispose();
		}
		// Dropping the reference keeps the handler from holding on to the disposed window.
		window = null;
	}
}
