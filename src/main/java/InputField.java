import java.awt.Color;
import java.awt.Component;

/**
 * A command entry field. Its old-style events must carry the field itself as target and reach the
 * listener given to addInputListener.
 */
public interface InputField {
	String getText();

	void setText(String text);

	boolean isEditable();

	void setEditable(boolean editable);

	int getCaretPosition();

	void setCaretPosition(int position);

	void selectAll();

	void requestFocus();

	void setBackground(Color color);

	void setForeground(Color color);

	void addInputListener(Component listener);

	Component getView();
}
