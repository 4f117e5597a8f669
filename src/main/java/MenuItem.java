import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Lightweight text line. In timer style it shows a countdown bar while its timer runs and its
 * text once the timer is stopped.
 */
public class MenuItem extends Component {
	public static final int TIMER = 0x40000;
	public static final int SUMMARY = 0x20000; // centred text

	private String text;
	private int style;
	private Color[] palette;

	private AnimationListener context;
	private volatile boolean running;
	private volatile long deadline;
	private long scale; // milliseconds shown by a full bar

	public MenuItem(String text) {
		this(text, 0);
	}

	public MenuItem(String text, int style) {
		this.text = text == null ? "" : text;
		this.style = style;
	}

	// Packs two ints the way the window packs positions, x + (y << 16).
	public static String packToString(int a, int b) {
		return String.valueOf(a + (b << 16));
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		invalidate();
		repaint();
	}

	public void setColors(Color[] palette) {
		this.palette = palette;
		repaint();
	}

	/**
	 * Runs the timer for base ms, with a full bar standing for max ms; non-positive values stop
	 * it. The step is not shown: the bar shrinks smoothly.
	 */
	public void start(AnimationListener ctx, long base, long max, long step) {
		context = ctx;
		if (base <= 0 || max <= 0) {
			running = false;
			deadline = 0;
		} else {
			scale = max;
			deadline = System.currentTimeMillis() + base;
			running = true;
		}
		repaint();
	}

	public long getRemainingTime() {
		if (!running)
			return 0;
		return Math.max(0, deadline - System.currentTimeMillis());
	}

	// The argument is the new remaining time; the caller has already subtracted.
	public void reduceTime(long remaining) {
		if (running) {
			deadline = System.currentTimeMillis() + Math.max(0, remaining);
			repaint();
		}
	}

	public Dimension preferredSize() {
		// Empty plain items are padding: BorderLayout gives them their gap only.
		if (text.length() == 0 && (style & (TIMER | SUMMARY)) == 0)
			return new Dimension(0, 0);
		Font font = getFont();
		if (font == null)
			return new Dimension(7 * text.length() + 8, 20);
		FontMetrics fm = getFontMetrics(font);
		return new Dimension(fm.stringWidth(text) + 8, fm.getHeight() + 4);
	}

	public Dimension minimumSize() {
		return preferredSize();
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

		Color back = getBackground();
		if (back != null) {
			g.setColor(back);
			g.fillRect(0, 0, w, h);
		}

		if ((style & TIMER) != 0 && running) {
			long remaining = getRemainingTime();
			float fraction = Math.min(1.0F, (float) remaining / scale);
			Color[] colors = palette != null ? palette : ActionButton.defaultLightColors;
			ActionButton.fillBands(g, colors, 2, 2, (int) (fraction * (w - 4)), h - 4);
			if (remaining > 0 && context != null)
				context.scheduleRepaint(this, -1.0F);
			return;
		}

		Font font = getFont();
		if (font != null && text.length() > 0) {
			g.setFont(font);
			FontMetrics fm = g.getFontMetrics();
			Color fore = getForeground();
			g.setColor(fore != null ? fore : Color.black);
			int x = (style & SUMMARY) != 0 ? (w - fm.stringWidth(text)) / 2 : 4;
			g.drawString(text, x, (h - fm.getHeight()) / 2 + fm.getAscent());
		}
	}
}
