import java.awt.Label;

public class StatusLabel extends Label {
	public StatusLabel(String text) {
		super(text);
	}
}
