import java.awt.Dimension;
import java.awt.Panel;

// Panel with a fixed preferred and minimum size; the caller sets the layout.

public class SizedPanel extends Panel {
	private Dimension fixedSize;

	public SizedPanel(Dimension size) {
		super();
		fixedSize = new Dimension(size.width, size.height);
	}

	public Dimension preferredSize() {
		return new Dimension(fixedSize.width, fixedSize.height);
	}

	public Dimension minimumSize() {
		return preferredSize();
	}
}
