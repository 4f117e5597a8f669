import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Tiles the visible children left to right in index order at full height. Each takes its
 * preferred width except the last (the board view), which takes whatever width is left.
 */
public class TileLayout implements LayoutManager {
	public void addLayoutComponent(String name, Component c) {
	}

	public void removeLayoutComponent(Component c) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	private Dimension layoutSize(Container parent, boolean preferred) {
		Insets in = parent.getInsets();
		int w = 0, h = 0;
		for (int i = 0; i < parent.getComponentCount(); i++) {
			Component c = parent.getComponent(i);
			if (!c.isVisible())
				continue;
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			w += d.width;
			h = Math.max(h, d.height);
		}
		return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
	}

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		Dimension size = parent.getSize();
		int right = size.width - in.right;
		int height = Math.max(0, size.height - in.top - in.bottom);
		int last = -1;
		for (int i = 0; i < parent.getComponentCount(); i++)
			if (parent.getComponent(i).isVisible())
				last = i;
		int x = in.left;
		for (int i = 0; i <= last; i++) {
			Component c = parent.getComponent(i);
			if (!c.isVisible())
				continue;
			int width = i == last ? Math.max(0, right - x) : c.getPreferredSize().width;
			c.setBounds(x, in.top, width, height);
			x += width;
		}
	}
}
