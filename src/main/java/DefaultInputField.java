import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.TextField;

/**
 * The stock input field: a TextField whose old-style events go to the listener. No new-style
 * listener may be added to it, or AWT stops delivering the old events.
 */
public class DefaultInputField extends TextField implements InputField {
	private Component listener;

	public Component getView() {
		return this;
	}

	public void addInputListener(Component l) {
		listener = l;
	}

	public boolean postEvent(Event e) {
		// The listener submits on the Enter KEY_PRESS; the field's own action would submit twice.
		if (listener != null && e.id == Event.ACTION_EVENT)
			return true;
		return super.postEvent(e);
	}

	public boolean handleEvent(Event e) {
		if (super.handleEvent(e))
			return true;
		// When the listener contains the field the event bubbles up to it anyway; forwarding it
		// here too would deliver every key twice.
		if (listener != null && !(listener instanceof Container && ((Container) listener).isAncestorOf(this)))
			return listener.handleEvent(e);
		return false;
	}
}
