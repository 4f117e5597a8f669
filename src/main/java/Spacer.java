import java.awt.Component;
import java.awt.Dimension;

// Transparent filler of a fixed size. of() makes a new one each time, as each can sit in one slot only.

public class Spacer extends Component {
	private int w, h;

	private Spacer(int w, int h) {
		this.w = w;
		this.h = h;
	}

	public static Spacer of(int w, int h) {
		return new Spacer(w, h);
	}

	public Dimension preferredSize() {
		return new Dimension(w, h);
	}

	public Dimension minimumSize() {
		return preferredSize();
	}
}
