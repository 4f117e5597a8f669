import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A captioned list of named members. Clicks go to the target as ActionEvents with this panel as
 * source: 'r' + name for a click, 'm' + name for a double click, 'L' + name for a right click;
 * Ctrl-click selects or unselects a member, and the selected names are the prefix.
 */
public class BoardPanel extends Panel {
	private static final int ROW = 18; // Item row height.

	public Hashtable commands; // Key character -> command prefix (extra panel only).
	public ItemList itemList;
	public Color panelColor;
	public Color boardColor; // Colour matching the board picture; null for none.
	public boolean colorChanged = false;
	public Font labelStyle = BoardView.createFont(true, false, 12); // Caption font.

	private ActionListener target;
	private int columns;
	private boolean prefixDisabled;
	private String caption = "";
	private String hint = "";
	private Vector items = new Vector();
	private Dimension panelSize;
	private Scrollbar scrollbar;
	private int firstRow = 0;
	private Color textColor = Color.black;

	static class Item {
		String name;
		Image image, icon;
		Integer value;
		boolean selected;

		Item(String name) {
			this.name = name;
		}
	}

	public BoardPanel(AnimationListener client, ActionListener target, int columns, Color color,
			boolean noPrefix, boolean b, boolean c) {
		this.target = target;
		// At least one column, so row counts and cell widths never divide by zero.
		this.columns = Math.max(columns, 1);
		this.prefixDisabled = noPrefix;
		this.panelColor = color;
		setLayout(new BorderLayout());
		itemList = new ItemList();
		if (color != null)
			itemList.setBackground(color);
		add(BorderLayout.CENTER, itemList);
		try {
			GraphicsUtil.disableFocus(itemList);
		} catch (Throwable t) {
		}
		try {
			scrollbar = new Scrollbar(Scrollbar.VERTICAL, 0, 1, 0, 1);
			add(BorderLayout.EAST, scrollbar);
			GraphicsUtil.disableFocus(scrollbar);
		} catch (Throwable t) {
			// Headless: no scrollbar.
		}
	}

	public void setPanelSize(int w, int h) {
		panelSize = new Dimension(w, h);
		invalidate();
	}

	public Dimension preferredSize() {
		return panelSize != null ? new Dimension(panelSize.width, panelSize.height) : super.preferredSize();
	}

	public Dimension minimumSize() {
		return preferredSize();
	}

	public void setCaption(String text) {
		caption = text == null ? "" : text;
		itemList.repaint();
	}

	public void setHint(String text) {
		hint = text == null ? "" : text;
		itemList.repaint();
	}

	// ------------------------------------------------------------------
	// Items

	public void addItem(String name) {
		if (name == null)
			return;
		// items is locked because the reader thread adds and removes members while the AWT thread
		// paints and handles clicks.
		synchronized (items) {
			// Names are compared exactly; a duplicate is ignored without a repaint.
			if (indexOf(name) >= 0)
				return;
			items.addElement(new Item(name));
		}
		// Called outside the lock; it repaints and rescales the scrollbar.
		changed();
	}

	public void removeItem(String name) {
		synchronized (items) {
			int i = indexOf(name);
			if (i < 0)
				return;
			items.removeElementAt(i);
		}
		changed();
	}

	private int indexOf(String name) {
		for (int i = 0; i < items.size(); i++)
			if (((Item) items.elementAt(i)).name.equals(name))
				return i;
		return -1;
	}

	public int getItemCount() {
		return items.size();
	}

	public String getItemName(int i) {
		return item(i).name;
	}

	/**
	 * Index accessors do not lock and throw for an index out of range.
	 */
	private Item item(int i) {
		return (Item) items.elementAt(i);
	}

	public void setItemImage(int i, Image img, Integer value) {
		Item item = item(i);
		item.image = img;
		item.value = value;
		itemList.repaint();
	}

	public void setItemIcon(int i, Image img) {
		item(i).icon = img;
		itemList.repaint();
	}

	public void setItemSelected(int i, boolean on) {
		item(i).selected = on;
		itemList.repaint();
	}

	public void clearImages() {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Item item = item(i);
				item.image = item.icon = null;
				item.value = null;
			}
		}
		itemList.repaint();
	}

	// The names of the selected members, who typed lines are addressed to.
	public String[] getPrefix() {
		synchronized (items) {
			Vector names = new Vector();
			for (int i = 0; i < items.size(); i++)
				if (item(i).selected)
					names.addElement(item(i).name);
			String[] result = new String[names.size()];
			names.copyInto(result);
			return result;
		}
	}

	public boolean isPrefixDisabled() {
		return prefixDisabled;
	}

	public String[] getDictionary() {
		synchronized (items) {
			String[] result = new String[items.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = item(i).name;
			return result;
		}
	}

	private void changed() {
		updateScrollbar();
		itemList.repaint();
	}

	public void repaint() {
		super.repaint();
		if (itemList != null)
			itemList.repaint();
	}

	// ------------------------------------------------------------------
	// Scrolling

	private int rowCount() {
		// Rounds up: 7 members in 3 columns take 3 rows.
		return (items.size() + columns - 1) / columns;
	}

	private int captionHeight() {
		return caption.length() > 0 ? itemList.getFontMetrics(labelStyle).getHeight() + 2 : 0;
	}

	private int visibleRows() {
		// Never below one row, even when the caption leaves less room.
		return Math.max((itemList.size().height - captionHeight()) / ROW, 1);
	}

	private void updateScrollbar() {
		if (scrollbar == null)
			return;
		int rows = rowCount(), visible = visibleRows();
		// Keeps the last page full: with 10 rows and 4 visible, firstRow is at most 6; when all
		// rows fit it is 0.
		firstRow = Math.max(Math.min(firstRow, rows - visible), 0);
		// The maximum is at least the visible amount, so setValues gets a valid range when
		// everything fits.
		scrollbar.setValues(firstRow, visible, 0, Math.max(rows, visible));
	}

	public boolean handleEvent(Event e) {
		if (scrollbar != null && e.target == scrollbar) {
			firstRow = scrollbar.getValue();
			itemList.repaint();
			return true;
		}
		return super.handleEvent(e);
	}

	// ------------------------------------------------------------------
	// The list surface

	public class ItemList extends BoardView.Buffered {

		void draw(Graphics g, int w, int h) {
			Color back = boardColor != null ? boardColor : getBackground();
			if (back == null)
				back = Color.lightGray;
			if (colorChanged) {
				// Dark text on a light board colour, light text on a dark one.
				colorChanged = false;
				// Weighted brightness 3R + 6G + B runs from 0 to 2550; grey 128 gives 1280 and
				// black text. It is recomputed only when colorChanged is set, so whoever changes
				// boardColor must also set that.
				textColor = back.getRed() * 3 + back.getGreen() * 6 + back.getBlue() < 1280 ? Color.white : Color.black;
			}
			g.setColor(back);
			g.fillRect(0, 0, w, h);
			try {
				GraphicsUtil.setTextAntialiasing(g, true);
			} catch (Throwable t) {
			}
			int y = 0;
			if (caption.length() > 0) {
				FontMetrics fm = getFontMetrics(labelStyle);
				g.setFont(labelStyle);
				g.setColor(textColor);
				g.drawString(caption, 3, fm.getAscent() + 1);
				y = captionHeight();
				g.drawLine(0, y - 1, w, y - 1);
			}
			Font font = BoardView.createFont(false, false, 12);
			FontMetrics fm = getFontMetrics(font);
			g.setFont(font);
			// Cells are whole pixels; leftover pixels stay empty at the right.
			int cell = w / columns;
			int shownRows = 0;
			synchronized (items) {
				// Drawing starts at the first visible row and stops at the first row below the
				// bottom.
				for (int i = firstRow * columns; i < items.size(); i++) {
					int row = i / columns - firstRow, col = i % columns;
					int top = y + row * ROW;
					if (top >= h)
						break;
					shownRows = row + 1;
					drawItem(g, item(i), col * cell, top, cell, fm);
				}
			}
			if (hint.length() > 0) {
				int top = y + shownRows * ROW;
				// The hint shows below the last drawn row only when it fits entirely.
				if (top + fm.getHeight() <= h) {
					g.setColor(Color.gray);
					g.drawString(hint, 3, top + fm.getAscent() + 2);
				}
			}
		}

		private void drawItem(Graphics g, Item item, int x, int y, int w, FontMetrics fm) {
			if (item.selected) {
				g.setColor(SystemColor.textHighlight);
				g.fillRect(x, y, w, ROW);
			}
			int tx = x + 2;
			if (item.icon != null) {
				g.drawImage(item.icon, tx, y + 1, 16, 16, this);
				tx += 18;
			}
			if (item.image != null) {
				g.drawImage(item.image, tx, y + 1, 16, 16, this);
				tx += 18;
			}
			g.setColor(item.selected ? SystemColor.textHighlightText : textColor);
			int right = x + w - 2;
			if (item.value != null) {
				String v = item.value.toString();
				right -= fm.stringWidth(v);
				g.drawString(v, right, y + fm.getAscent() + 2);
				right -= 4;
			}
			// Clipping stops a long name before the value drawn on the right; with no room left
			// the width is 0.
			Graphics clip = g.create(tx, y, Math.max(right - tx, 0), ROW);
			try {
				clip.drawString(item.name, 0, fm.getAscent() + 2);
			} finally {
				clip.dispose();
			}
		}

		private int itemAt(int x, int y) {
			int row = (y - captionHeight()) / ROW;
			if (y < captionHeight() || x < 0 || x >= size().width)
				return -1;
			// The column follows x in proportion to the width: width 300, 3 columns and x 150 give
			// column 1.
			int i = (row + firstRow) * columns + x * columns / Math.max(size().width, 1);
			return i < items.size() ? i : -1;
		}

		public boolean mouseDown(Event e, int x, int y) {
			String name;
			// The index is found and the name read under the lock, so a concurrent removal cannot
			// shift it.
			synchronized (items) {
				int i = itemAt(x, y);
				if (i < 0)
					return true;
				// Ctrl without Meta toggles the selection only and sends no event.
				if (e.controlDown() && (e.modifiers & Event.META_MASK) == 0) {
					item(i).selected = !item(i).selected;
					repaint();
					return true;
				}
				name = item(i).name;
			}
			// Meta wins over a double click, so a double right click still sends 'L'.
			char key = (e.modifiers & Event.META_MASK) != 0 ? 'L' : e.clickCount >= 2 ? 'm' : 'r';
			if (target != null)
				target.actionPerformed(new ActionEvent(BoardPanel.this, ActionEvent.ACTION_PERFORMED, key + name,
						e.modifiers));
			return true;
		}

		public void reshape(int x, int y, int w, int h) {
			super.reshape(x, y, w, h);
			// Visible rows depend on the height, so every resize rescales the scrollbar.
			updateScrollbar();
		}
	}
}
