import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Lightweight button painted from colour ramps, so the command bar gradient shows around it. It
 * can also show a gauge (value between minimum and maximum) as a fill across its face.
 */
public class ActionButton extends Component {
	// Ramps run from index 0 (lightest, top) to the last index (darkest, bottom). Built from
	// plain RGB values so that loading this class needs neither ColorScheme nor a Toolkit.
	public static final Color[] defaultCheckedColors = ramp(new Color(0x5A6478));
	public static final Color[] defaultNormalColors = ramp(new Color(0xC8CCD4));
	public static final Color[] defaultLightColors = shiftColors(defaultNormalColors, 20);
	public static final Color[] defaultDarkColors = shiftColors(defaultNormalColors, -15);
	private static final Color[] defaultHoverLight = shiftColors(defaultLightColors, 20);

	private AnimationListener client;
	private String label;
	private String tooltip;

	private Color[] normalBase = defaultNormalColors, normalLight = defaultLightColors, normalDark = defaultDarkColors;
	private Color[] hoverBase = defaultNormalColors, hoverLight = defaultLightColors, hoverDark = defaultDarkColors;
	private Color pressedTop, pressedBottom;

	private ActionListener actionTarget;
	private ActionHandler handler;
	private GameFrame frame;
	private String command;
	private boolean findFrame; // setCommand without a window: look for it at click time

	private boolean gauge;
	private int value, maximum, minimum;
	private float shownFill; // fill drawn last, moving toward the target fraction

	private boolean hover, pressed;

	public ActionButton(AnimationListener client, String label) {
		this.client = client;
		this.label = label == null ? "" : label;
		// Without this, processMouseEvent only gets mouse events once a MouseListener is added.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		// Clicks must not take the focus away from the window's input field (1.4+ only).
		try {
			GraphicsUtil.disableFocus(this);
		} catch (Throwable t) {
		}
	}

	public static ActionButton create(String label, boolean styled) {
		ActionButton button = new ActionButton(null, label);
		if (styled)
			applyStyle(button);
		return button;
	}

	public static void applyStyle(ActionButton button) {
		Color[] checked = defaultCheckedColors;
		// For the ten-step ramp this is 20 / 10 = 2, so the pressed face runs from checked[7] at
		// the top to checked[2] at the bottom, darker above lighter.
		int partition = (checked.length << 1) / 10;
		button.setNormalColors(defaultNormalColors, defaultLightColors, defaultDarkColors);
		button.setHoverColors(defaultLightColors, defaultHoverLight, defaultNormalColors);
		button.setColors(checked[checked.length - partition - 1], checked[partition]);
		button.setForeground(Color.black);
	}

	// A ten-step ramp around the record's own r, g, b, lightest first.
	public static Color[] readColors(DataRecord record) {
		return ramp(new Color(record.getInt("r"), record.getInt("g"), record.getInt("b")));
	}

	public static Color[] shiftColors(Color[] colors, int delta) {
		if (colors == null)
			return null;
		Color[] ret = new Color[colors.length];
		for (int i = 0; i < colors.length; i++)
			ret[i] = shift(colors[i], delta);
		return ret;
	}

	private static Color[] ramp(Color base) {
		Color[] ret = new Color[10];
		// +36 at the top down to -36 at the bottom, in steps of 8.
		for (int i = 0; i < ret.length; i++)
			ret[i] = shift(base, (9 - 2 * i) * 4);
		return ret;
	}

	private static Color shift(Color c, int delta) {
		// Each channel is clamped on its own, so a shift past 0 or 255 flattens the colour: the
		// top of defaultLightColors is 200 + 36 + 20 = 256, stored as 255.
		return new Color(clamp(c.getRed() + delta), clamp(c.getGreen() + delta), clamp(c.getBlue() + delta));
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	/**
	 * Hands the displayed gauge of the old button with the same label (else the first one) to the
	 * replacement, so its fill moves on from there; returns what is left, or null when none is.
	 */
	public static Vector transfer(Vector obsolete, ActionButton replacement) {
		if (obsolete == null)
			return null;
		if (obsolete.size() > 0) {
			// Falls back to the first element when no label matches; if that element is not an
			// ActionButton it is still removed, but nothing is handed over.
			Object match = obsolete.elementAt(0);
			for (int i = 0; i < obsolete.size(); i++) {
				Object o = obsolete.elementAt(i);
				if (o instanceof ActionButton && ((ActionButton) o).label.equals(replacement.label)) {
					match = o;
					break;
				}
			}
			if (match instanceof ActionButton) {
				ActionButton old = (ActionButton) match;
				replacement.shownFill = old.shownFill;
				old.release();
			}
			obsolete.removeElement(match);
		}
		// Null rather than an empty Vector once the last old button is used up.
		return obsolete.size() > 0 ? obsolete : null;
	}

	public static void releaseAll(Vector buttons) {
		if (buttons == null)
			return;
		for (int i = 0; i < buttons.size(); i++) {
			Object o = buttons.elementAt(i);
			if (o instanceof ActionButton)
				((ActionButton) o).release();
		}
	}

	// Drop everything that could keep an old window alive.
	private void release() {
		// Colours, label and gauge stay, so the button still paints, but a click no longer reaches
		// anything and its fill stops animating.
		client = null;
		actionTarget = null;
		handler = null;
		frame = null;
		command = null;
		findFrame = false;
	}

	public void setColors(Color top, Color bottom) {
		pressedTop = top;
		pressedBottom = bottom;
		repaint();
	}

	// Used for a themed button without separate hover colours, so it keeps them on hover.
	public void setColors(Color[] base, Color[] light, Color[] dark) {
		setNormalColors(base, light, dark);
		setHoverColors(base, light, dark);
	}

	public void setNormalColors(Color[] base, Color[] light, Color[] dark) {
		normalBase = base;
		normalLight = light;
		normalDark = dark;
		repaint();
	}

	public void setHoverColors(Color[] base, Color[] light, Color[] dark) {
		hoverBase = base;
		hoverLight = light;
		hoverDark = dark;
		repaint();
	}

	public void setTooltip(String text) {
		tooltip = text;
	}

	public void setTarget(GameFrame frame, String command) {
		this.frame = frame;
		this.command = command;
		findFrame = false;
	}

	/**
	 * Unlike setTarget, a null window here means the ancestor GameFrame is looked up at each
	 * click; with setTarget a null window means the command is never sent.
	 */
	public void setCommand(GameFrame frame, String command) {
		this.frame = frame;
		this.command = command;
		findFrame = frame == null;
	}

	public void setHandler(ActionHandler handler) {
		this.handler = handler;
	}

	public void addActionTarget(ActionListener listener) {
		actionTarget = AWTEventMulticaster.add(actionTarget, listener);
	}

	public void setValue(int v) {
		// Any of the three gauge setters turns the gauge on, and nothing in this class turns it
		// off again.
		value = v;
		gauge = true;
		repaint();
	}

	public void setMaximum(int v) {
		maximum = v;
		gauge = true;
		repaint();
	}

	public void setMinimum(int v) {
		minimum = v;
		gauge = true;
		repaint();
	}

	public Dimension preferredSize() {
		Font font = getFont();
		// Before a font is available, estimate 7 pixels per character plus 16 of padding: "OK"
		// gives 30 x 24.
		if (font == null)
			return new Dimension(7 * label.length() + 16, 24);
		FontMetrics fm = getFontMetrics(font);
		return new Dimension(fm.stringWidth(label) + 16, fm.getHeight() + 8);
	}

	public Dimension minimumSize() {
		return preferredSize();
	}

	protected void processMouseEvent(MouseEvent e) {
		switch (e.getID()) {
		case MouseEvent.MOUSE_ENTERED:
			hover = true;
			repaint();
			break;
		case MouseEvent.MOUSE_EXITED:
			hover = false;
			// Leaving also cancels the press, so releasing outside never clicks and coming back in
			// does not re-arm it.
			pressed = false;
			repaint();
			break;
		case MouseEvent.MOUSE_PRESSED:
			if (isEnabled()) {
				pressed = true;
				repaint();
			}
			break;
		case MouseEvent.MOUSE_RELEASED:
			boolean wasPressed = pressed;
			pressed = false;
			repaint();
			// A click needs the press to have started on this button, the button still enabled and
			// the release inside it.
			if (wasPressed && isEnabled() && contains(e.getX(), e.getY()))
				click();
			break;
		}
		// Keeps the events flowing to any MouseListeners added to the component.
		super.processMouseEvent(e);
	}

	private void click() {
		// A handler takes over completely: action targets and the command are then not used.
		if (handler != null) {
			handler.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, label));
			return;
		}
		if (actionTarget != null)
			// GameFrame.actionPerformed reads the first character, so never send an empty command.
			actionTarget.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
					label.length() > 0 ? label : " "));
		GameFrame target = frame;
		if (target == null && findFrame) {
			Component c = getParent();
			while (c != null && !(c instanceof GameFrame))
				c = c.getParent();
			target = (GameFrame) c;
			if (target == null && command != null)
				AnimationListener.log("ActionButton: no window found for the button's command");
		}
		// The command is sent only while the window's input is editable; focus goes back to the
		// window after sending.
		if (target != null && command != null && target.isInputEditable()) {
			if (target.client != null)
				target.client.sendToRoom(target.getRoomName(), command);
			target.notifyFocus();
		}
	}

	// Draws colours as equal horizontal bands, the first at the top.
	static void fillBands(Graphics g, Color[] colors, int x, int y, int w, int h) {
		if (colors == null || colors.length == 0 || w <= 0 || h <= 0)
			return;
		int n = colors.length;
		for (int i = 0; i < n; i++) {
			// Integer band edges cover all h rows without gaps; h = 24 with ten colours gives
			// bands 2, 2, 3, 2, 3, 2, 2, 3, 2, 3 high.
			int y0 = y + h * i / n, y1 = y + h * (i + 1) / n;
			g.setColor(colors[i]);
			g.fillRect(x, y0, w, y1 - y0);
		}
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The label colour and the hover face both depend on isEnabled.
		repaint();
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		int w = d.width, h = d.height;
		if (w <= 0 || h <= 0)
			return;
		try {
			GraphicsUtil.setAntialiasing(g, true);
			GraphicsUtil.setTextAntialiasing(g, true);
		} catch (Throwable t) {
		}

		boolean enabled = isEnabled();
		// A disabled button keeps its normal colours even under the mouse.
		boolean lit = hover && enabled;
		Color[] base = lit ? hoverBase : normalBase;
		Color[] light = lit ? hoverLight : normalLight;
		Color[] dark = lit ? hoverDark : normalDark;

		if (pressed && pressedTop != null && pressedBottom != null)
			fillBands(g, new Color[] { pressedTop, pressedBottom }, 0, 0, w, h);
		else
			fillBands(g, base, 0, 0, w, h);

		boolean moving = false;
		if (gauge) {
			// When maximum is not above minimum the target is 0; otherwise minimum 0, maximum 200,
			// value 50 gives 0.25, drawn 24 pixels wide on a button 100 wide.
			float target = maximum > minimum ? (float) (value - minimum) / (maximum - minimum) : 0.0F;
			target = Math.max(0.0F, Math.min(1.0F, target));
			float gap = target - shownFill;
			// Each frame closes a fifth of the gap, as the detail panel's bars do.
			if (client != null && Math.abs(gap) > 0.01F) {
				// From 0 toward 1 the fill shows 0.2, 0.36, 0.488 and so on; without a client, or
				// once within 0.01, it jumps to the target.
				shownFill += gap / 5;
				moving = true;
			} else
				shownFill = target;
			// The checked colours, where set, stand out from the face far more than its dark ramp.
			Color[] fill = pressedTop != null && pressedBottom != null ? new Color[] { pressedTop, pressedBottom } : dark;
			// The fill sits 2 pixels inside each edge and grows from the left.
			fillBands(g, fill, 2, 2, (int) (shownFill * (w - 4)), h - 4);
		}

		// The bevel lines are drawn after the fill so the gauge never covers them.
		if (light != null && light.length > 0) {
			g.setColor(light[0]);
			g.drawLine(0, 0, w - 2, 0);
			g.drawLine(0, 0, 0, h - 2);
		}
		if (dark != null && dark.length > 0) {
			g.setColor(dark[dark.length - 1]);
			g.drawLine(1, h - 1, w - 1, h - 1);
			g.drawLine(w - 1, 1, w - 1, h - 1);
		}

		Font font = getFont();
		if (font != null && label.length() > 0) {
			g.setFont(font);
			FontMetrics fm = g.getFontMetrics();
			Color fore = getForeground();
			g.setColor(!enabled ? Color.gray : (fore != null ? fore : Color.black));
			// A pressed label moves one pixel right and down.
			int shift = pressed ? 1 : 0;
			g.drawString(label, (w - fm.stringWidth(label)) / 2 + shift, (h - fm.getHeight()) / 2 + fm.getAscent() + shift);
		}

		// Another frame is asked for only while the fill is still moving; a negative delay is 40
		// ms in AnimationListener.scheduleRepaint.
		if (moving && client != null)
			client.scheduleRepaint(this, -1.0F);
	}
}
