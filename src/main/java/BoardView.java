import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A scrolling text view. Lines carry the markup GameFrame, SearchWindow and TaskPanel write; every
 * marker is read through StringTable at run time.
 */
public class BoardView extends Panel {
	private static Hashtable fonts = new Hashtable();

	public static Font textFont = createFont(false, false, 12);
	public static Vector sessionIds = new Vector(); // Marked session ids (Long).

	private static final char ESCAPE = '\\';

	// Run styles.
	private static final int PLAIN = 0;
	private static final int MARKED = 1; // A highlighted name.
	private static final int SENDER = 2;
	private static final int LABEL = 3; // Span text, shown only with showLabels.

	public String rootName, rootTitle, rootPath, rootKey;
	public boolean banner = false;
	public boolean showLabels = false;
	public boolean hyphenBreaks = true; // Wrap after '-' as well as after spaces.
	public Color accent = new Color(0, 0, 160); // Colour of highlighted names.
	public boolean ptime = false, stime = false; // Time stamp settings the search window copies.
	public String separator = "*";
	public int lineHeight = 0; // 0: the font's height.
	public Font titleFont = null; // Font of labels; null: the text font.

	public Display display; // The drawing surface.

	private AnimationListener client;
	private ActionListener target;
	private Component owner;
	private Scrollbar scrollbar;
	private boolean borderless;

	private Vector lines = new Vector();
	private int maxLines, trimLines;
	private int bottom = -1; // Index of the last visible line.
	private boolean autoScroll = true;
	private int selStart = -1, selEnd = -1;

	private Color textColor = Color.black;
	private Color backgroundColor = Color.white;
	private Dimension viewSize;
	private Image image;
	private int imageStyle = 0;
	private String closedRoom;

	private boolean framed;
	private String openTag, closeTag;

	private boolean[] flags = new boolean[4];
	private boolean[] modes = new boolean[2];
	private String options = "";
	private int setting;

	// A piece of one line in one style.
	static class Run {
		String text;
		int style;

		Run(String text, int style) {
			this.text = text;
			this.style = style;
		}
	}

	static class Line {
		Vector runs = new Vector();
		boolean framed, warning, bold;

		void add(String text, int style) {
			if (text.length() == 0)
				return;
			// Neighbouring text in the same style joins one run; empty text adds no run.
			Run last = runs.size() > 0 ? (Run) runs.lastElement() : null;
			if (last != null && last.style == style)
				last.text = last.text + text;
			else
				runs.addElement(new Run(text, style));
		}
	}

	// A laid-out run fragment on one row.
	static class Piece {
		int x, width, style;
		String text;

		Piece(int x, int width, String text, int style) {
			this.x = x;
			this.width = width;
			this.text = text;
			this.style = style;
		}
	}

	// A line as painted last: its index, top and rows.
	static class Shown {
		int index, top, rowHeight;
		Line line;
		Vector rows;
	}

	public BoardView(AnimationListener client, int trim, int max, boolean centered, boolean borderless,
			boolean scrolling) {
		this.client = client;
		this.trimLines = trim;
		this.maxLines = max;
		this.borderless = borderless;
		setLayout(new BorderLayout());
		display = new Display();
		display.setFont(textFont);
		add(BorderLayout.CENTER, display);
		try {
			// The input field reports LOST_FOCUS as refresh(); a focusable view would take focus on
			// every click.
			GraphicsUtil.disableFocus(display);
		} catch (Throwable t) {
		}
		if (scrolling)
			try {
				scrollbar = new Scrollbar(Scrollbar.VERTICAL, 0, 1, 0, 1);
				add(BorderLayout.EAST, scrollbar);
				GraphicsUtil.disableFocus(scrollbar);
			} catch (Throwable t) {
				// Headless: no scrollbar, the view follows the newest line.
			}
	}

	// ------------------------------------------------------------------
	// Statics

	public static Font createFont(boolean bold, boolean italic, int size) {
		int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
		// Styles are 0 to 3, so size * 4 + style gives one key per size and style; bold at size 12
		// is 49.
		Integer key = new Integer(size * 4 + style);
		Font font = (Font) fonts.get(key);
		if (font == null) {
			font = new Font(StringTable.get(1199), style, size);
			fonts.put(key, font);
		}
		return font;
	}

	// Throws on a null record, so a caller's catch can restore its defaults.
	public static Color readColor(DataRecord c) {
		return new Color(c.getInt("r"), c.getInt("g"), c.getInt("b"));
	}

	public static void drawBar(Graphics g, int x, int y, int w, int h, Color[] shade) {
		if (w <= 0 || h <= 0)
			return;
		g.setColor(shadeAt(shade, 3));
		g.fillRect(x, y, w, h);
		g.setColor(shadeAt(shade, 2));
		// The lower half takes the extra row when h is odd.
		g.fillRect(x, y + h / 2, w, h - h / 2);
		g.setColor(shadeAt(shade, 1));
		g.drawLine(x, y, x + w - 1, y);
		g.setColor(shadeAt(shade, 0));
		g.drawRect(x, y, w - 1, h - 1);
	}

	private static Color shadeAt(Color[] shade, int i) {
		if (shade == null || shade.length == 0)
			return Color.gray;
		// Indexes past the end take the last shade, so a one-colour array paints the whole bar in
		// it.
		Color c = shade[Math.min(i, shade.length - 1)];
		return c == null ? Color.gray : c;
	}

	// A vertical blend from c1 at the top to c2 at the bottom.
	public static void fillBackground(Graphics g, int x, int y, int w, int h, Color c1, Color c2) {
		if (c1 == null)
			c1 = c2;
		if (c2 == null)
			c2 = c1;
		if (c1 == null || w <= 0 || h <= 0)
			return;
		for (int i = 0; i < h; i++) {
			// Integer steps fall a little short of c2 on the last row. For red 0 to 255 over h 4
			// the rows get 0, 63, 127, 191.
			int r = c1.getRed() + (c2.getRed() - c1.getRed()) * i / h;
			int gr = c1.getGreen() + (c2.getGreen() - c1.getGreen()) * i / h;
			int b = c1.getBlue() + (c2.getBlue() - c1.getBlue()) * i / h;
			g.setColor(new Color(r, gr, b));
			g.fillRect(x, y + i, w, 1);
		}
	}

	public static String insertAt(String s, String ins, int pos) {
		// pos must lie between 0 and s.length().
		return new StringBuffer(s.substring(0, pos)).append(ins).append(s.substring(pos)).toString();
	}

	// True when an odd run of escape characters stands right before i.
	public static boolean isEscaped(String s, int i) {
		if (i <= 0 || i > s.length())
			return false;
		int j = i - 1;
		while (j >= 0 && s.charAt(j) == ESCAPE)
			j--;
		// i - 1 - j is the number of escape characters right before i. Two of them escape each
		// other, so only an odd count escapes the character at i.
		return ((i - 1 - j) & 1) == 1;
	}

	public static String unescape(String s) {
		if (s.indexOf(ESCAPE) < 0)
			return s;
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// A lone escape at the very end is kept as it is.
			if (ch == ESCAPE && i + 1 < s.length())
				ch = s.charAt(++i);
			b.append(ch);
		}
		return b.toString();
	}

	public static String keyOf(String name) {
		return name == null ? null : name.toLowerCase();
	}

	public static String replaceAll(String s, String find, String repl) {
		if (find == null || find.length() == 0)
			return s;
		// Matches are replaced left to right without overlap: "aaa" with "aa" replaced by "b"
		// becomes "ba".
		int p = s.indexOf(find);
		if (p < 0)
			return s;
		StringBuffer b = new StringBuffer(s.length());
		int from = 0;
		while (p >= 0) {
			b.append(s.substring(from, p)).append(repl);
			from = p + find.length();
			p = s.indexOf(find, from);
		}
		return b.append(s.substring(from)).toString();
	}

	public static String buildText(String template, String token, String value) {
		return replaceAll(template, token, value);
	}

	private static int indexOfUnescaped(String text, String str, int pos) {
		int p = text.indexOf(str, pos);
		while (p >= 0 && isEscaped(text, p))
			p = text.indexOf(str, p + 1);
		return p;
	}

	// ------------------------------------------------------------------
	// Size, colours, settings

	public void setViewSize(int w, int h) {
		viewSize = new Dimension(w, h);
		invalidate();
	}

	public void setDimensions(int w, int h) {
		setViewSize(w, h);
	}

	public Dimension preferredSize() {
		return viewSize != null ? new Dimension(viewSize.width, viewSize.height) : super.preferredSize();
	}

	public Dimension minimumSize() {
		return preferredSize();
	}

	public Insets insets() {
		// The one-pixel gap shows the colour given to setColor.
		return borderless ? new Insets(0, 0, 0, 0) : new Insets(1, 1, 1, 1);
	}

	public Dimension getContentSize() {
		Image img = image;
		if (img != null) {
			int w = img.getWidth(display), h = img.getHeight(display);
			if (w > 0 && h > 0)
				return new Dimension(w, h);
		}
		return preferredSize();
	}

	public void setActionTarget(ActionListener l) {
		target = l;
	}

	public void setOwner(Component w) {
		owner = w;
	}

	/**
	 * Sets the background picture (loaded by name when img is null) and returns a pale colour that
	 * suits it, or null when there is none. Style -1 keeps the current style; above 0 tiles.
	 */
	public Color setImage(String name, Image img, int style) {
		if (img == null && name != null && client != null)
			img = client.loadImage(name);
		image = img;
		// -1 leaves the style as it was.
		if (style != -1)
			imageStyle = style;
		display.repaint();
		return img == null ? null : averageColor(img);
	}

	private static Color averageColor(Image img) {
		try {
			int[] pixels = new int[16];
			// A 4 by 4 scale gives 16 samples; their sum divided by 16 is the average.
			Image small = img.getScaledInstance(4, 4, Image.SCALE_FAST);
			PixelGrabber grabber = new PixelGrabber(small, 0, 0, 4, 4, pixels, 0, 4);
			// Returns null when the pixels are not ready within 250 ms.
			if (!grabber.grabPixels(250))
				return null;
			int r = 0, g = 0, b = 0;
			for (int i = 0; i < pixels.length; i++) {
				r += (pixels[i] >> 16) & 0xFF;
				g += (pixels[i] >> 8) & 0xFF;
				b += pixels[i] & 0xFF;
			}
			// Halfway to white, so text stays readable on it.
			return new Color((r / 16 + 255) / 2, (g / 16 + 255) / 2, (b / 16 + 255) / 2);
		} catch (Throwable t) {
			return null;
		}
	}

	public void setModes(boolean a, boolean b) {
		modes[0] = a;
		modes[1] = b;
	}

	public String getOptions() {
		return options;
	}

	public void setSetting(int v) {
		setting = v;
	}

	public int getSetting() {
		return setting;
	}

	public void setOptions(boolean a, boolean b, boolean c, boolean d) {
		flags[0] = a;
		flags[1] = b;
		flags[2] = c;
		flags[3] = d;
	}

	public void configure(boolean a, boolean b, boolean c, boolean d) {
		setOptions(a, b, c, d);
	}

	public Color getTextColor() {
		return textColor;
	}

	public Color getForegroundColor() {
		return textColor;
	}

	public void setTextColor(Color c) {
		if (c != null)
			textColor = c;
		display.repaint();
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	// Kept for the views that copy it; the text area is filled in the display's own background.
	public void setBackgroundColor(Color c) {
		if (c != null)
			backgroundColor = c;
	}

	// The colour around and behind the text.
	public void setColor(Color c) {
		setBackground(c);
		display.setBackground(c);
		repaint();
	}

	public void repaint() {
		super.repaint();
		if (display != null)
			display.repaint();
	}

	// ------------------------------------------------------------------
	// Text

	public void setFramed(boolean on) {
		framed = on;
	}

	public void setFrameTags(String open, String close) {
		openTag = open;
		closeTag = close;
	}

	// append false replaces the last line.
	public void appendText(String text, boolean append, boolean fast) {
		String raw = text;
		// A missing tag counts as empty text.
		if (framed)
			raw = new StringBuffer(openTag == null ? "" : openTag).append(text).append(closeTag == null ? "" : closeTag)
					.toString();
		store(parse(raw, framed), append);
	}

	public void appendLine(String line) {
		store(parse(line, false), true);
	}

	public void addMessage(String msg, boolean channel, boolean append) {
		store(parse(msg, false), append);
	}

	public void addLine(String line, boolean append, boolean fast) {
		store(parse(line, false), append);
	}

	public void setLine(String line) {
		synchronized (lines) {
			lines.removeAllElements();
			selStart = selEnd = -1;
		}
		store(parse(line, false), true);
	}

	public void clear() {
		synchronized (lines) {
			lines.removeAllElements();
			bottom = -1;
			selStart = selEnd = -1;
		}
		updateScrollbar();
		display.repaint();
	}

	// Resets state, not content.
	public void reset() {
		closedRoom = null;
		framed = false;
		openTag = closeTag = null;
		synchronized (lines) {
			selStart = selEnd = -1;
			autoScroll = true;
			// The view jumps back to the newest line.
			bottom = lines.size() - 1;
		}
		updateScrollbar();
		display.repaint();
	}

	public void showWarning(String msg) {
		Line line = new Line();
		line.warning = true;
		line.add(msg == null ? "" : msg, PLAIN);
		// A warning always brings the view to the newest line.
		setAutoScroll(true);
		store(line, true);
	}

	// Greys the view out over the room's name.
	public void showClosed(String room) {
		closedRoom = room == null ? "" : room;
		display.repaint();
	}

	public void setAutoScroll(boolean on) {
		synchronized (lines) {
			autoScroll = on;
			if (on)
				bottom = lines.size() - 1;
		}
		updateScrollbar();
		display.repaint();
	}

	public void clearSelection() {
		synchronized (lines) {
			selStart = selEnd = -1;
		}
		display.repaint();
	}

	public void refresh() {
		clearSelection();
	}

	private void store(Line line, boolean append) {
		synchronized (lines) {
			// Replacing on an empty view adds the line instead.
			if (!append && lines.size() > 0)
				lines.setElementAt(line, lines.size() - 1);
			else
				lines.addElement(line);
			if (maxLines > 0 && lines.size() > maxLines) {
				// At least trimLines lines go at once, so trimming does not run on every append,
				// but the newest line always stays. With maxLines 100, trim 20 and 101 lines, 20
				// go and 81 stay.
				int drop = Math.min(Math.max(trimLines, lines.size() - maxLines), lines.size() - 1);
				Vector kept = new Vector(lines.size());
				for (int i = drop; i < lines.size(); i++)
					kept.addElement(lines.elementAt(i));
				lines.removeAllElements();
				for (int i = 0; i < kept.size(); i++)
					lines.addElement(kept.elementAt(i));
				// Indices move down by the number dropped. A selection with either end trimmed
				// away is cleared; an unset selection of -1 stays negative and remains unset.
				bottom = Math.max(bottom - drop, 0);
				selStart -= drop;
				selEnd -= drop;
				if (selStart < 0 || selEnd < 0)
					selStart = selEnd = -1;
			}
			if (autoScroll)
				bottom = lines.size() - 1;
		}
		updateScrollbar();
		display.repaint();
	}

	private void updateScrollbar() {
		if (scrollbar == null)
			return;
		int count, value;
		synchronized (lines) {
			count = Math.max(lines.size(), 1);
			value = Math.max(bottom, 0);
		}
		// The visible amount is one line and the maximum is at least 1, so the range is never
		// empty.
		scrollbar.setValues(value, 1, 0, count);
	}

	public boolean handleEvent(Event e) {
		if (scrollbar != null && e.target == scrollbar) {
			synchronized (lines) {
				bottom = Math.min(scrollbar.getValue(), lines.size() - 1);
				// Moving the scrollbar to the last line resumes following new lines; any earlier
				// line stops it.
				autoScroll = bottom >= lines.size() - 1;
			}
			display.repaint();
			return true;
		}
		return super.handleEvent(e);
	}

	/**
	 * Splits a marked-up line into runs: header span (root, sender) shown as "sender: ", other
	 * spans as labels, S(172)..S(172)/S(174) as highlighted names (S(174) not before '_' shows
	 * ": "), S(843) digit S(846) and a leading S(831) dropped, '#' as a space, '_' dropped, escapes
	 * resolved.
	 */
	private Line parse(String raw, boolean isFramed) {
		Line line = new Line();
		line.framed = isFramed;
		if (raw == null)
			return line;
		String open = StringTable.get(177), shut = StringTable.get(1603), head = StringTable.get(1478);
		String node = StringTable.get(1481), mark = StringTable.get(172), unmark = StringTable.get(174);
		String code = StringTable.get(843), codeEnd = StringTable.get(846), status = StringTable.get(831);
		boolean marked = false;
		int n = raw.length();
		// The leading marker is skipped only at position 0; elsewhere it is parsed as ordinary
		// text.
		int i = raw.startsWith(status) ? status.length() : 0;
		while (i < n) {
			char ch = raw.charAt(i);
			if (ch == ESCAPE && i + 1 < n) {
				line.add(String.valueOf(raw.charAt(i + 1)), marked ? MARKED : PLAIN);
				i += 2;
			} else if (raw.startsWith(open, i)) {
				int start = i + open.length();
				// A span ends at the first unescaped closer or at the next unescaped opener,
				// whichever comes first; with neither, it runs to the end of the line.
				int end = n, endShut = indexOfUnescaped(raw, shut, start), endOpen = indexOfUnescaped(raw, open, start);
				int closer = 0;
				if (endShut >= 0) {
					end = endShut;
					closer = shut.length();
				}
				if (endOpen >= 0 && endOpen < end) {
					end = endOpen;
					closer = open.length();
				}
				String content = raw.substring(start, end);
				// An opener that ends a span is consumed with it and does not start a new span.
				i = Math.min(end + closer, n);
				int h = indexOfUnescaped(content, head, 0);
				if (h >= 0) {
					String tree = content.substring(h + head.length());
					String colon = StringTable.get(170), dot = StringTable.get(115);
					if (tree.endsWith(colon))
						tree = tree.substring(0, tree.length() - colon.length());
					else if (tree.endsWith(dot))
						tree = tree.substring(0, tree.length() - dot.length());
					tree = unescape(tree).trim();
					if (tree.length() > 0) {
						line.add(tree, SENDER);
						line.add(": ", PLAIN);
					}
					// The header is followed by node and S(1481).
					int k = indexOfUnescaped(raw, node, i);
					if (k >= 0)
						i = k + node.length();
				} else if (content.length() > 0)
					line.add(unescape(content) + " ", LABEL);
			} else if (raw.startsWith(mark, i)) {
				marked = !marked;
				i += mark.length();
			} else if (raw.startsWith(unmark, i)) {
				// Before '_' it only ends the name; otherwise it parts a sender from the text.
				marked = false;
				i += unmark.length();
				// At the end of the line no separator is added.
				if (i < n && raw.charAt(i) != '_')
					line.add(": ", PLAIN);
			} else if (raw.startsWith(code, i) && i + code.length() < n
					&& raw.startsWith(codeEnd, i + code.length() + 1)) {
				// A one-digit style code: '2' marks the first log line.
				if (raw.charAt(i + code.length()) == '2')
					line.bold = true;
				i += code.length() + 1 + codeEnd.length();
			} else {
				if (ch == '#')
					line.add(" ", marked ? MARKED : PLAIN);
				else if (ch != '_')
					line.add(String.valueOf(ch), marked ? MARKED : PLAIN);
				i++;
			}
		}
		return line;
	}

	// The text a line shows.
	private String plainText(Line line) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < line.runs.size(); i++) {
			Run run = (Run) line.runs.elementAt(i);
			// Labels count only while showLabels is set, matching what layout draws.
			if (run.style != LABEL || showLabels)
				b.append(run.text);
		}
		return b.toString();
	}

	private void fire(String command, int modifiers) {
		// A command is one prefix letter plus text; one with empty text is not sent.
		if (target != null && command.length() > 1)
			target.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command, modifiers));
	}

	// ------------------------------------------------------------------
	// The drawing surface

	// A surface drawn through an off-screen image, so repainting does not flicker.
	abstract static class Buffered extends Canvas {
		private Image buffer;

		abstract void draw(Graphics g, int w, int h);

		/**
		 * AWT's default update clears the area first; skipping that avoids the flicker the buffer
		 * is there to prevent.
		 */
		public void update(Graphics g) {
			paint(g);
		}

		public void paint(Graphics g) {
			Dimension d = size();
			if (d.width <= 0 || d.height <= 0)
				return;
			if (buffer == null || buffer.getWidth(this) != d.width || buffer.getHeight(this) != d.height) {
				if (buffer != null)
					buffer.flush();
				// createImage may return null while the canvas is not displayable; the surface is
				// then drawn directly on g.
				buffer = createImage(d.width, d.height);
			}
			Graphics bg = buffer != null ? buffer.getGraphics() : g;
			try {
				draw(bg, d.width, d.height);
			} finally {
				if (bg != g)
					bg.dispose();
			}
			if (buffer != null)
				g.drawImage(buffer, 0, 0, this);
		}
	}

	public class Display extends Buffered {
		private Vector shown = new Vector(); // Shown lines of the last paint.
		private int anchor = -1;
		private boolean dragged;

		public void configure(AnimationListener c, boolean bold, boolean italic, int size) {
			if (c != null)
				client = c;
			setFont(createFont(bold, italic, size));
			repaint();
		}


		private Font fontFor(int style, Line line) {
			Font base = getFont() != null ? getFont() : textFont;
			switch (style) {
			case MARKED:
			case SENDER:
				return createFont(true, base.isItalic(), base.getSize());
			case LABEL:
				return titleFont != null ? titleFont : base;
			default:
				return line.bold ? createFont(true, base.isItalic(), base.getSize()) : base;
			}
		}

		private Vector layout(Line line, int width) {
			Vector rows = new Vector();
			Vector row = new Vector();
			rows.addElement(row);
			int x = 0;
			Vector runs = line.runs;
			for (int r = 0; r < runs.size(); r++) {
				Run run = (Run) runs.elementAt(r);
				if (run.style == LABEL && !showLabels)
					continue;
				FontMetrics fm = getFontMetrics(fontFor(run.style, line));
				String t = run.text;
				int p = 0;
				while (p < t.length()) {
					int q = p;
					// Each chunk keeps its trailing space or hyphen, so the break stays with the
					// word before it.
					while (q < t.length() && t.charAt(q) != ' ' && !(hyphenBreaks && t.charAt(q) == '-'))
						q++;
					if (q < t.length())
						q++;
					String chunk = t.substring(p, q);
					p = q;
					int w = fm.stringWidth(chunk);
					// A new row starts only when the current one already holds something, so no
					// row is left empty.
					if (x > 0 && x + w > width) {
						row = new Vector();
						rows.addElement(row);
						x = 0;
					}
					// A word wider than the view is cut where it reaches the edge.
					while (w > width && chunk.length() > 1) {
						int k = 0, cw = 0;
						// k stops one short of the end, so the cut always leaves a remainder. When
						// not even one character fits, one is taken anyway so the loop advances.
						while (k < chunk.length() - 1 && cw + fm.charWidth(chunk.charAt(k)) <= width)
							cw += fm.charWidth(chunk.charAt(k++));
						if (k == 0)
							cw = fm.charWidth(chunk.charAt(k++));
						row.addElement(new Piece(x, cw, chunk.substring(0, k), run.style));
						row = new Vector();
						rows.addElement(row);
						x = 0;
						chunk = chunk.substring(k);
						w = fm.stringWidth(chunk);
					}
					row.addElement(new Piece(x, w, chunk, run.style));
					x += w;
				}
			}
			return rows;
		}

		void draw(Graphics g, int w, int h) {
			g.setColor(getBackground());
			g.fillRect(0, 0, w, h);
			drawImage(g, w, h);
			try {
				GraphicsUtil.setTextAntialiasing(g, true);
			} catch (Throwable t) {
			}
			Font base = getFont() != null ? getFont() : textFont;
			FontMetrics fm = getFontMetrics(base);
			int rowHeight = lineHeight > 0 ? lineHeight : fm.getHeight();
			// A lineHeight below the font's ascent would otherwise push text below its row.
			int ascent = Math.min(fm.getAscent(), rowHeight);
			// click tests against the same 3-pixel margin; the two must stay equal.
			int margin = 3;
			Vector laid = new Vector();
			synchronized (lines) {
				int last = autoScroll ? lines.size() - 1 : Math.min(bottom, lines.size() - 1);
				int used = 0;
				// Lines are laid out from the newest back until the height is filled, so lines
				// wholly above the view are never measured.
				for (int i = last; i >= 0 && used < h; i--) {
					Shown s = new Shown();
					s.index = i;
					s.line = (Line) lines.elementAt(i);
					s.rows = layout(s.line, w - 2 * margin);
					s.rowHeight = rowHeight;
					used += s.rows.size() * rowHeight;
					laid.insertElementAt(s, 0);
				}
				// Fill from the top until the lines overflow, then keep the last one at the bottom.
				int y = used < h ? 0 : h - used;
				for (int i = 0; i < laid.size(); i++) {
					Shown s = (Shown) laid.elementAt(i);
					s.top = y;
					int height = s.rows.size() * rowHeight;
					// selStart below 0 means no selection.
					boolean selected = selStart >= 0 && s.index >= Math.min(selStart, selEnd)
							&& s.index <= Math.max(selStart, selEnd);
					if (selected) {
						g.setColor(SystemColor.textHighlight);
						g.fillRect(0, y, w, height);
					}
					for (int r = 0; r < s.rows.size(); r++) {
						Vector row = (Vector) s.rows.elementAt(r);
						for (int k = 0; k < row.size(); k++) {
							Piece piece = (Piece) row.elementAt(k);
							g.setFont(fontFor(piece.style, s.line));
							// Selection colours win over the warning red, and the red over the
							// accent.
							g.setColor(selected ? SystemColor.textHighlightText
									: s.line.warning ? Color.red
											: piece.style == MARKED && accent != null ? accent : textColor);
							g.drawString(piece.text, margin + piece.x, y + r * rowHeight + ascent);
						}
					}
					if (s.line.framed) {
						g.setColor(textColor);
						g.drawRect(1, y, w - 3, height - 1);
					}
					y += height;
				}
			}
			// The whole vector is replaced, not changed in place, so mouse handlers read one
			// paint's consistent set.
			shown = laid;
			if (closedRoom != null)
				drawClosed(g, w, h);
		}

		private void drawImage(Graphics g, int w, int h) {
			Image img = image;
			if (img == null)
				return;
			int iw = img.getWidth(this), ih = img.getHeight(this);
			if (iw <= 0 || ih <= 0)
				return;
			try {
				// Behind text the picture is a faint watermark; a banner shows it plainly.
				if (!banner)
					GraphicsUtil.setAlphaComposite(g, 0.25f);
			} catch (Throwable t) {
			}
			if (imageStyle > 0) {
				// Tiles start at the top left corner; the last row and column are cut by the
				// view's edge.
				for (int x = 0; x < w; x += iw)
					for (int y = 0; y < h; y += ih)
						g.drawImage(img, x, y, this);
			} else
				g.drawImage(img, 0, 0, this);
			try {
				GraphicsUtil.setAlphaComposite(g, 1.0f);
			} catch (Throwable t) {
			}
		}

		private void drawClosed(Graphics g, int w, int h) {
			try {
				// If the composite cannot be set, the grey overlay is skipped but the name is
				// still drawn.
				GraphicsUtil.setAlphaComposite(g, 0.5f);
				g.setColor(Color.gray);
				g.fillRect(0, 0, w, h);
				GraphicsUtil.setAlphaComposite(g, 1.0f);
			} catch (Throwable t) {
			}
			Font font = createFont(true, false, 18);
			FontMetrics fm = getFontMetrics(font);
			int sw = fm.stringWidth(closedRoom);
			int x = (w - sw) / 2, y = (h + fm.getAscent()) / 2;
			g.setFont(font);
			g.setColor(Color.darkGray);
			g.drawString(closedRoom, x, y);
			// The line runs through the name a third of the ascent above the baseline and reaches
			// 4 pixels past each end.
			g.drawLine(x - 4, y - fm.getAscent() / 3, x + sw + 4, y - fm.getAscent() / 3);
		}

		private Shown shownAt(int y) {
			Vector list = shown;
			for (int i = 0; i < list.size(); i++) {
				Shown s = (Shown) list.elementAt(i);
				if (y >= s.top && y < s.top + s.rows.size() * s.rowHeight)
					return s;
			}
			return null;
		}

		public boolean mouseDown(Event e, int x, int y) {
			Shown s = shownAt(y);
			anchor = s == null ? -1 : s.index;
			dragged = false;
			return true;
		}

		public boolean mouseDrag(Event e, int x, int y) {
			Shown s = shownAt(y);
			if (anchor >= 0 && s != null) {
				synchronized (lines) {
					selStart = anchor;
					selEnd = s.index;
				}
				dragged = true;
				repaint();
			}
			return true;
		}

		public boolean mouseUp(Event e, int x, int y) {
			// A drag copies the selected lines; a plain click clears the selection and reports
			// what was clicked.
			if (dragged)
				copySelection();
			else {
				clearSelection();
				click(x, y, e.modifiers);
			}
			anchor = -1;
			return true;
		}

		private void copySelection() {
			StringBuffer b = new StringBuffer();
			synchronized (lines) {
				int from = Math.min(selStart, selEnd), to = Math.max(selStart, selEnd);
				// An unset selection has both ends -1, so nothing is copied. Each copied line ends
				// with a newline.
				for (int i = Math.max(from, 0); i <= to && i < lines.size(); i++)
					b.append(plainText((Line) lines.elementAt(i))).append('\n');
			}
			try {
				StringSelection text = new StringSelection(b.toString());
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, text);
			} catch (Throwable t) {
			}
		}

		// A click reports the word under the mouse ('w') or else the whole line ('l').
		private void click(int x, int y, int modifiers) {
			Shown s = shownAt(y);
			if (s == null)
				return;
			// shownAt found y inside this line, so r is below its row count.
			int r = (y - s.top) / s.rowHeight;
			if (r < s.rows.size()) {
				Vector row = (Vector) s.rows.elementAt(r);
				for (int k = 0; k < row.size(); k++) {
					Piece piece = (Piece) row.elementAt(k);
					if (x >= 3 + piece.x && x < 3 + piece.x + piece.width) {
						String word = trimWord(piece.text);
						if (word.length() > 0) {
							fire("w" + word, modifiers);
							return;
						}
					}
				}
			}
			fire("l" + plainText(s.line).trim(), modifiers);
		}

		private String trimWord(String text) {
			int a = 0, b = text.length();
			// Punctuation and spaces at either end are stripped; a piece of only punctuation gives
			// an empty word, and the click falls back to the whole line.
			while (a < b && !Character.isLetterOrDigit(text.charAt(a)))
				a++;
			while (b > a && !Character.isLetterOrDigit(text.charAt(b - 1)))
				b--;
			return text.substring(a, b);
		}
	}
}
