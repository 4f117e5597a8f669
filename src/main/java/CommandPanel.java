import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * Panel that paints its own background (plain when filled, or a vertical band gradient) before
 * its children, so lightweight children always draw over a fresh background.
 */
public class CommandPanel extends Panel {
	private boolean filled;
	private Color[] gradient;

	public CommandPanel() {
		super();
	}

	public CommandPanel(LayoutManager layout) {
		super(layout);
	}

	public CommandPanel setFilled(boolean filled) {
		this.filled = filled;
		repaint();
		return this;
	}

	// colors[0] at the top down to the last colour at the bottom; null for the plain background.
	public void setGradient(Color[] colors) {
		gradient = colors;
		repaint();
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		if (gradient != null && gradient.length > 0)
			ActionButton.fillBands(g, gradient, 0, 0, d.width, d.height);
		else if (filled && getBackground() != null) {
			g.setColor(getBackground());
			g.fillRect(0, 0, d.width, d.height);
		}
		super.paint(g);
	}
}
