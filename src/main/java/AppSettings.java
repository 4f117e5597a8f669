import java.awt.Font;

/**
 * What a secondary window needs from the room window that owns it.
 */
public interface AppSettings {
	Font getFont();

	BoardView getContext();

	boolean isClosed();

	boolean processCommand(String text, boolean append, boolean silent);
}
