/*
 * Runs one game-room window in AWT: the constructor nests panels around a main BoardView (plus an
 * optional banner view), a side column holding a BoardPanel, a choice box and action buttons, and
 * an input field at the bottom. Typed text goes through handleEvent and action to handleCommand,
 * which tries client-side local handling first and then processCommand, which drops repeats,
 * applies toggles or a prefix and sends the text to the room. Clicks from board panels and the
 * board view arrive through actionPerformed. Text for display passes through sendCommand, which
 * wraps it in root and node spans and highlights names before appending it to the board view. On
 * dispose the frame delivers pending objects, cancels subscriptions and saves its layout, using
 * -100 to mean unchanged.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

public class GameFrame extends Frame implements ActionListener, ImageConsumer, AppSettings, DisplayHandler {
	/**
	 * boardView is the main text view. bannerView exists only when the constructor gets hasBanner
	 * true and is null otherwise, which is why fitToContent and sendCommand check it.
	 */
	public BoardView boardView, bannerView;
	private InputField inputField; // Command entry field.

	/**
	 * Slot 0 is built by the constructor and slot 1 only by showExtraButton, so every method
	 * taking an id indexes this array and needs id 0 or 1.
	 */
	public BoardPanel[] boardPanels = new BoardPanel[2];
	public volatile Choice entryChoice;
	public ActionButton joinButton;
	public ActionButton undoButton;
	public ActionButton redoButton;
	public ActionButton passButton;
	public ActionButton nameButton;

	public Font plainFont = new Font(StringTable.get(1199), Font.PLAIN, 12);
	public Font boldFont = new Font(StringTable.get(1199), Font.BOLD, 12);

	public Font titleFont = new Font(StringTable.get(1199), Font.PLAIN, 16);

	/**
	 * These flags are flipped by processCommand's toggle commands. sendNotice reads the first four
	 * to choose between a local alert and a room message.
	 */
	public boolean showNumbers = false;
	public boolean showCoordinates = false;
	public boolean showTerritory = false;
	public boolean showCountry = false;
	public boolean showMarks = false;
	public boolean showOwnerMarks = false;

	public static String defaultText = StringTable.get(1605);

	/**
	 * Both are set only by setActive from the client's account name. sendCommand passes them to
	 * replaceToken, which calls length() on the first one, so sendCommand depends on setActive
	 * having run.
	 */
	public String shortName;
	public String lowerName;

	public boolean closed = false;

	private boolean active = false; // Has setActive() been called with true?
	public boolean insertAllowed = true;

	public AnimationListener client;
	public String roomName;

	/**
	 * processCommand stores the lowercased, normalized text here, but actionPerformed stores whole
	 * assembled commands. Both compare against it to suppress an immediate repeat, and
	 * actionPerformed clears it once 15 seconds pass without a board-panel command.
	 */
	private String lastCommand = ""; // Normalized last command.
	/**
	 * commandHistory and commandTimes are parallel: index i holds a command and its send time.
	 * Their last slot is a placeholder ("" and -1) standing for the line being edited. initHistory
	 * creates it and recordCommand fills it and appends a new one.
	 */
	Vector commandHistory = new Vector(); // Command history.
	Vector commandTimes = new Vector(); // Command timings.
	/**
	 * Holds exactly 11 slots, filled with "" by initHistory. pushRecent moves a command to slot 0,
	 * and Tab in handleEvent cycles historyIndex through -1..10, where -1 means nothing is chosen.
	 */
	private Vector recentCommands = new Vector(11); // Recent command history.
	private int historyIndex = -1; // Recent list index.
	/**
	 * Counts back from the end of commandHistory: 1 is the placeholder slot, 2 the newest real
	 * command, and so on.
	 */
	int historyPosition = 1; // Position in history.
	String pendingText = "";

	/**
	 * Throttle for sendCommand's extra repaints. The check fires when the pre-increment count
	 * reaches the interval, and the interval then doubles, so repaints happen on calls 2, 3, 5, 9,
	 * 17 and so on. Once the count reaches 65536 the increment is skipped and no further repaints
	 * happen.
	 */
	private int repaintCount = 0; // Count of repaint operations.
	private int repaintInterval = 1; // Count to next repaint.
	private final int maxCount = 65536; // Maximum repaint count.

	public String rootName = StringTable.get(1205);
	public String rootTitle = StringTable.get(1207);
	public String rootPath = StringTable.get(1209);

	public long startTime = 0;
	private Vector lastButtons = null;
	private Vector lastGauges = null;

	private long lastNoticeTime = -1; // Last notice time.
	private long lastClickTime = 0; // Last button click time.
	private long lastCommandTime = -1; // Last command timestamp.

	/**
	 * These two four-slot arrays, with the third slot left null, are handed as a pair to
	 * AnimationListener.storeItem and findItem by addItem and lookupItem.
	 */
	private Vector[] pendingLists = { new Vector(), new Vector(), null, new Vector() };

	private Vector[] deferredLists = { new Vector(), new Vector(), null, new Vector() };

	boolean ready = false;
	private boolean keyPending = true;

	private int maxTextLength = 4096; // Maximum length of a command.

	/**
	 * Packing puts x in the low 16 bits and y above them. For example, a 640 by 480 size packs to
	 * 640 + (480 << 16) = 31457920. dispose compares the current values against these to report
	 * unchanged ones as -100.
	 */
	public int lastLocation = -1; // Initial location, packed as x + (y << 16).
	private int lastSize = -1; // Initial size, packed as width + (height << 16).
	private int lastValue = -1; // Initial view setting.

	private Panel rootPanel;
	private Panel centerPanel;
	private Panel boardContainer;
	private CommandPanel commandPanel; // Area below the board view.
	private Panel sidePanel;
	public Panel choicePanel;
	public Container buttonPanel;
	public Panel controlPanel;
	public Panel buttonArea;
	public Panel buttonRow;
	public String photoName;

	private TileLayout tileLayout;
	private TaskPanel detailPanel;
	private ColorScheme theme;
	private Panel extraPanel; // Panel for extra button.
	public Button extraButton; // Extra button
	public boolean dirty = false;

	/**
	 * trackObject puts Subscription objects in trackedObjects, keyed by getKey, and anything else
	 * in pendingObjects. flushPending empties both, and showMessage checks whether both are empty.
	 */
	private Vector pendingObjects = new Vector(); // Pending objects vector.
	private Hashtable trackedObjects = new Hashtable(); // Object tracking table.

	public boolean saveOnClose = true;

	public ImageProducer imageSource;
	/**
	 * setDimensions allocates one byte per pixel, row-major with pixelWidth as the stride.
	 * setPixels fills it and imageComplete reads it as a session id.
	 */
	private byte pixels[]; // Image variables for image retrieval.
	private int pixelWidth = -1;

	/**
	 * These are the gauge buttons built by the last updateButtons. The next rebuild passes them
	 * through ActionButton.transfer and then releaseAll.
	 */
	private Vector gaugeButtons;
	private boolean shown;

	/**
	 * Copies the three values into boardView as well and recomputes its rootKey from the new name,
	 * so boardView must already exist.
	 */
	public void setRootPaths(String name, String title, String path) {
		rootName = name;
		rootTitle = title;
		rootPath = path;
		boardView.rootName = rootName;
		boardView.rootTitle = rootTitle;
		boardView.rootPath = rootPath;
		boardView.rootKey = BoardView.keyOf(rootName);
	}

	// A method to locate word boundaries in a string:

	public static int indexOfWordBoundary(String str, int pos) {
		// Scans backward from pos over letters and digits and returns the index of the first other
		// character, or -1 when the run reaches the start. For example, "go ab" with pos 4 passes
		// 'b' and 'a' and returns 2, the space. A pos at or past the end returns -1 at once, and a
		// negative pos is returned unchanged.
		if (pos >= str.length())
			return -1;
		char ch;
		for (; pos >= 0; pos--) {
			ch = str.charAt(pos);
			if (!Character.isLetter(ch) && !Character.isDigit(ch))
				break;
		}
		return pos;
	}

	// A method to match strings with default completions:

	public static String completeWord(String word, String[] dictionary) {
		// Matching ignores case. A single dictionary hit returns that entry in its own case plus a
		// trailing space. Several hits shrink the result to their shared lowercase prefix, and no
		// hit returns the word untouched. For example, with {"Pass","Play"} and "p", the first hit
		// gives "Pass " and the second shrinks it to "pa".
		if (word.length() <= 0)
			return word;
		String base = word;
		String lowerText = base.toLowerCase();
		boolean unique = true;
		int i, k, length;
		for (k = 0; k < dictionary.length; k++)
			if (dictionary[k].toLowerCase().startsWith(lowerText))
				if (unique) {
					// This is the first match.
					base = new StringBuffer(String.valueOf(dictionary[k])).append(' ').toString();
					unique = false;
				} else {
					// This is another match: keep the common prefix.
					base = base.toLowerCase();
					String suffix = dictionary[k].toLowerCase();
					length = base.length();
					i = suffix.length();
					// Both strings are cut to the shorter length before comparing. The trailing
					// space added for the first match disappears here whenever the new entry is
					// shorter.
					if (length <= i)
						suffix = suffix.substring(0, length);
					else {
						length = i;
						base = base.substring(0, length);
					}
					// This loop always ends, because every match starts with the typed lowercase
					// text, so the two strings agree at least at that length.
					while (!suffix.equals(base)) {
						length--;
						suffix = suffix.substring(0, length);
						base = base.substring(0, length);
					}
				}
		return base;
	}

	// A method to find an unescaped piece of text:

	private static int indexOfUnescaped(String text, String str, int pos) {
		// Skips every hit that BoardView.isEscaped reports as escaped and retries one position
		// later. Returns -1 when no unescaped hit remains.
		int matched = text.indexOf(str, pos);
		while (matched >= 0 && BoardView.isEscaped(text, matched))
			matched = text.indexOf(str, matched + 1);
		return matched;
	}

	// A method to find the delimited span around a character position:

	private static int[] findBracketSpan(String text, int pos) {
		// Walks the spans in order. Each span opens at an unescaped opener and closes at the
		// nearer of the next unescaped closer or opener, or at the text end. The method returns
		// {start, end}, inclusive at both ends, for the span containing pos, or null when pos
		// falls between spans or after them.
		int next = indexOfUnescaped(text, StringTable.get(177), 0);
		int start, end;
		int endBld, endAlt;
		while (next >= 0) {
			// Because spans are visited left to right, once an opener lies past pos no later span
			// can contain it.
			if (pos < next)
				return null;
			start = next;
			endBld = indexOfUnescaped(text, StringTable.get(1603), next + 1);
			endAlt = indexOfUnescaped(text, StringTable.get(177), next + 1);
			end = text.length();
			if (endBld >= 0)
				end = endBld;
			if (endAlt >= 0 && endAlt < end)
				end = endAlt;
			if (start <= pos && end >= pos)
				return new int[] { start, end };
			// The search resumes after end, so a closing delimiter is never taken as the next
			// opener.
			next = indexOfUnescaped(text, StringTable.get(177), end + 1);
		}
		return null;
	}

	// A convenience method for removing all delimited spans:

	public static String stripMarkup(String text) {
		// Keeps only characters outside every span, turns '#' into a space and drops '_', then
		// unescapes the result. findBracketSpan rescans from the start for each character, so the
		// cost grows with the square of the length.
		char ch;
		StringBuffer stripped = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			if (findBracketSpan(text, i) == null) {
				ch = text.charAt(i);
				if (ch == '#')
					ch = ' ';
				if (ch != '_')
					stripped.append(ch);
			}
		}
		return BoardView.unescape(stripped.toString());
	}

	/**
	 * True only when loc is inside the string and the character there is ']' or an uppercase ASCII
	 * letter.
	 */
	private final boolean isCoordinateStart(String msg, int loc) {
		return loc >= 0 && loc < msg.length()
				&& (msg.charAt(loc) == ']' || msg.charAt(loc) >= 'A' && msg.charAt(loc) <= 'Z');
	}

	/**
	 * Looks backward from just before end, skipping spaces and '.', ':' and ','. An escaped one
	 * also skips the position before it. An unescaped '_' gives true. An unescaped '§' or '°'
	 * gives true if the preceding character starts a coordinate, jumps back over its span if that
	 * span has no unescaped 1225 token, and otherwise gives false. Any other character, or
	 * reaching the start, gives false.
	 */
	private final boolean isAfterMarker(String value, int end) {
		boolean escaped;
		while (--end >= 0) {
			escaped = BoardView.isEscaped(value, end);
			switch (value.charAt(end)) {
			case ' ':
				if (escaped)
					end--;
				break;
			case '.':
			case ':':
			case ',':
				if (escaped)
					end--;
				break;
			case '§':
			case '°':
				if (escaped)
					return false;
				else {
					int[] found = findBracketSpan(value, end);
					if (found == null)
						return false;
					if (isCoordinateStart(value, end - 1))
						return true;
					int star = indexOfUnescaped(value, StringTable.get(1225), found[0]);
					if (star < 0 || star >= found[1])
						end = found[0];
					else
						return false;
				}
				break;
			case '_':
				if (escaped)
					break;
				return true;
			default:
				return false;
			}
		}
		return false;
	}

	// Send a notice event:

	public void sendNotice(int flag, String loc) {
		// At most one notice goes out per five seconds, and the timer moves only when something is
		// actually sent. Flag 0 reads showNumbers and showCoordinates; any other flag reads
		// showTerritory and showCountry. The local alert takes priority over the room message,
		// which is client text 17 or 20 with a token replaced by loc. The initial time of -1 lets
		// the first call through.
		long now = System.currentTimeMillis();
		if (lastNoticeTime < now - 5 * 1000) {
			// Check preferences to see whether to send the
			// notice or not.

			boolean altLocal = flag == 0 ? showNumbers : showTerritory;
			boolean altRemote = flag == 0 ? showCoordinates : showCountry;
			int noteId = flag == 0 ? 17 : 20;

			if (altLocal) {
				try {
					lastNoticeTime = now;
					AnimationListener.log(StringTable.get(1579));
					client.alert(defaultText);
				} catch (Exception e) {
					AnimationListener.log(e.toString());
				}
			} else if (altRemote) {
				lastNoticeTime = now;
				AnimationListener.log(StringTable.get(1585));
				client.postMessage(roomName, BoardView.replaceAll(client.text(noteId), StringTable.get(1598), loc));
			}
		}
	}

	// Submit text with default options.

	public void submit(String text) {
		// With empty pre and suf, sendCommand turns framing off and uses fast mode.
		sendCommand(text, "", "", false, true, false);
	}

	// Submit text to the board view.

	public void sendCommand(String text, String pre, String suf, boolean mainline, boolean append, boolean fast) {
		// The purpose of the following code is to resize the
		// window to match the width of the banner image.

		fitToContent();

		// The existing comment says "double"; with the counter starting at 0, the trace shows
		// repaints on calls 2, 3, 5 and 9.
		if (repaintCount < maxCount && repaintCount++ >= repaintInterval) {
			// If the repaint count is less than the maximum
			// and it has been updated, then repaint the button
			// when it's time to do so. Double the interval.

			if (this.extraButton != null) {
				extraButton.setLabel(extraButton.getLabel());
				extraButton.repaint();
			}

			if (bannerView != null)
				bannerView.repaint();

			repaintInterval = repaintInterval << 1;
		}
		// root and node start with the same default. mainline switches root to rootName, and
		// either of the two prefixes switches both to rootPath.
		String root = StringTable.get(1472), node = StringTable.get(1472);
		try {
			if (mainline)
				root = rootName;
			if (text.startsWith(StringTable.get(1474)))
				node = root = rootPath;
			if (text.startsWith(StringTable.get(1225)))
				node = root = rootPath;
		} catch (Exception e) {
		}
		// Unless the text starts with the 1225 token, a leading part up to and including the first
		// 170 marker becomes the tree and is removed from the text. A marker at index 0 is simply
		// dropped. With no marker and root equal to rootName, the split takes an empty tree and
		// leaves the text as it is. Otherwise the split falls back to the first 115 separator.
		int markerLoc = text.indexOf(StringTable.get(170));
		String tree = "";
		if (!text.startsWith(StringTable.get(1225))) {
			if (markerLoc == 0)
				text = text.substring(1);
			else if (markerLoc != -1 || root.equals(rootName)) {
				tree = text.substring(0, text.indexOf(StringTable.get(170)) + 1);
				text = text.substring(text.indexOf(StringTable.get(170)) + 1);
			} else if (!text.startsWith(StringTable.get(1225)) && text.indexOf(StringTable.get(115)) != -1) {
				tree = text.substring(0, text.indexOf(StringTable.get(115)) + 1);
				text = text.substring(text.indexOf(StringTable.get(115)) + 1);
			}
		}
		// The account short name is highlighted first, using the lowercase full name as the longer
		// form to skip over. Then each highlight name the client supplies is highlighted as a
		// token on its own.
		text = replaceToken(text, shortName, lowerName);
		Vector highlightNames = null;
		if (client != null)
			highlightNames = client.getHighlightNames();
		if (highlightNames != null)
			for (int i = 0; i < highlightNames.size(); i++)
				text = replaceTokenSame(text, (String) highlightNames.elementAt(i));
		// The final text is two spans followed by the body: opener, root, the 1478 tag and the
		// tree, then opener, node, the 1481 tag and the message.
		text = new StringBuffer(StringTable.get(177)).append(root).append(StringTable.get(1478)).append(tree)
				.append(StringTable.get(177)).append(node).append(StringTable.get(1481)).append(text).toString();
		boolean useText = pre.length() + suf.length() > 0;
		// The fast argument is replaced here: it ends up true exactly when pre and suf are both
		// empty.
		fast = !useText;

		boardView.setFramed(useText);
		boardView.setFrameTags(useText ? StringTable.get(1484) : null, useText ? StringTable.get(1550) : null);
		boardView.appendText(new StringBuffer(String.valueOf(pre)).append(text).append(suf).toString(), append, fast);
	}

	private final String replaceTokenSame(String message, String val) {
		return replaceToken(message, val, val);
	}

	/**
	 * Marks case-insensitive occurrences of tok1 and ignores tokens of one character or fewer.
	 * Because && binds tighter than ||, a hit at index 0 is always accepted. Any other hit must
	 * follow a non-alphanumeric character, or sit four characters after its span's opener with '_'
	 * two before it. It must also not follow a marker per isAfterMarker and not be escaped. The
	 * opening 172 marker goes before the word, or before the span when the hit is inside one.
	 */
	private final String replaceToken(String message, String tok1, String tok2) {
		if (tok1.length() <= 1)
			return message;
		String item = tok1.toLowerCase(), retry = tok2.toLowerCase();
		char ch;
		int end; // End offset of the expected token.
		int found = message.toLowerCase().indexOf(item);
		int[] bracket;
		while (found != -1) {
			bracket = findBracketSpan(message, found);
			if (found == 0 || (!Character.isLetterOrDigit(message.charAt(found - 1)) || bracket != null
					&& (found - 4 == bracket[0] && message.charAt(found - 2) == '_'))
					&& (!this.isAfterMarker(message, bracket == null ? found : bracket[0])
							&& !BoardView.isEscaped(message, found))) {
				if (bracket != null) {
					message = BoardView.insertAt(message, StringTable.get(172), bracket[0]);
					found = bracket[1] + 2;
				} else {
					message = BoardView.insertAt(message, StringTable.get(172), found);
					found++;
					end = found + retry.length();
					// If tok2 follows the opening marker, the whole of tok2 is skipped. Otherwise
					// the alphanumeric run is skipped. For example, with tok1 "abcd", tok2
					// "abcdef" and "abcdxy z", the run "abcdxy" is passed and found stops on the
					// space.
					if (end <= message.length() && message.substring(found, end).toLowerCase().equals(retry))
						found += retry.length();
					else {
						ch = message.charAt(found++);
						while (Character.isLetterOrDigit(ch) && found < message.length())
							ch = message.charAt(found++);
						if (!Character.isLetterOrDigit(ch))
							found--;
					}
				}
				// When the run reaches the end of the message, found equals its length and no
				// closing marker is added. A following '_' gets the 174 marker instead of 172.
				if (found > 0 && found < message.length())
					message = BoardView.insertAt(message, message.charAt(found) == '_' ? StringTable.get(174)
							: StringTable.get(172), found);
			}
			// The next search starts after the inserted text, so a hit just marked is not found
			// again.
			if (found != -1)
				found = message.toLowerCase().indexOf(item, found + 1);
		}
		return message;
	}

	public String getRoomName() {
		return roomName;
	}

	public boolean isInputEditable() {
		return inputField.isEditable();
	}

	// Disable the input field and post a message.

	public boolean showMessage(String message) {
		// Locks the input field, shows the message in it and turns off layout saving. The return
		// value is true when nothing is pending or tracked, and in that case the close button's
		// handler gets null instead of this frame. A visible window swaps its command area for
		// that single button; a hidden one lets boardView show the closed state.
		boolean messageOnly = false;
		// Disable fields.
		inputField.setEditable(false);
		inputField.setBackground(Color.lightGray);
		inputField.setText(message);
		lastCommand = "";
		saveOnClose = false;
		client.refreshWindows();

		messageOnly = (pendingObjects.size() + trackedObjects.size() == 0);

		// Replace the command area with a single button.

		if (isVisible()) {
			ActionButton closeButton = new ActionButton(client, client.text(118));
			Dimension dimension = new Dimension(150, 40);
			ActionButton.applyStyle(closeButton);

			closeButton.setFont(BoardView.createFont(false, false, 18));
			Container container = new SizedPanel(dimension);
			container.setLayout(new GridLayout());
			closeButton.setHandler(new ActionHandler(client, roomName, messageOnly ? null : this, null));
			container.add(closeButton);

			// Clean up any existing buttons and insert this one.

			if (boardContainer.countComponents() > 1)
				boardContainer.remove(0);
			commandPanel.removeAll();
			commandPanel.add(container);
		} else
			boardView.showClosed(roomName);

		AnimationListener.relayout(this);
		return messageOnly;
	}

	public void notifyFocus() {
		if (client != null)
			client.setActiveWindow(this);
	}

	// Focus the text field.

	public void focusInput() {
		if (inputField != null)
			inputField.requestFocus();
	}

	// Enable the input field.

	public void enableInput() {
		// resetState clears the detail panel, buttons, theme and board view. The field text is
		// cleared only when it was locked, meaning it held a showMessage text, so anything the
		// user typed survives.
		resetState();
		if (!inputField.isEditable())
			inputField.setText("");
		inputField.setEditable(true);
		inputField.setBackground(Color.white);
		saveOnClose = true;
		this.updateTitle();
	}

	// Set the caption of a board panel.

	public void setBoardLabel(String text, int id) {
		// A missing panel is ignored here and in the three methods below. Those methods act on the
		// first item whose name matches exactly.
		if (boardPanels[id] != null)
			boardPanels[id].setCaption(text);
	}

	// Clear the images from a board panel.

	public void clearBoard(int id) {
		if (boardPanels[id] != null)
			boardPanels[id].clearImages();
	}

	// Set the image of the named item in a particular board panel.

	public void setBoardImage(String text, Image image, Integer value, int id) {
		if (boardPanels[id] == null || image == null)
			return;
		for (int i = 0; i < boardPanels[id].getItemCount(); i++)
			if (boardPanels[id].getItemName(i).equals(text)) {
				boardPanels[id].setItemImage(i, image, value);
				return;
			}
	}

	// Set the image of the named item in a particular board panel.

	public void setBoardImageAt(String text, Image image, int id) {
		if (boardPanels[id] == null || image == null)
			return;
		for (int i = 0; i < boardPanels[id].getItemCount(); i++)
			if (boardPanels[id].getItemName(i).equals(text)) {
				boardPanels[id].setItemIcon(i, image);
				return;
			}
	}

	// Change the selection state of the named item.

	public void setBoardFlag(String text, boolean value, int id) {
		if (boardPanels[id] != null)
			for (int i = 0; i < boardPanels[id].getItemCount(); i++)
				if (boardPanels[id].getItemName(i).equals(text)) {
					boardPanels[id].setItemSelected(i, value);
					return;
				}
	}

	// Widen the window to fit the banner view.

	public void fitToContent() {
		// Only widens the window to the banner's content width and never narrows it. Layout and
		// repaints run only when the width actually changed.
		if (bannerView != null) {
			Dimension windowSize = getSize();
			Dimension boardSize = bannerView.getContentSize();
			if (windowSize.width < boardSize.width) {
				windowSize.width = boardSize.width;
				setSize(windowSize);
				doLayout();
				show();
				repaint();
				boardPanels[0].repaint();
				bannerView.display.repaint();
				boardView.display.repaint();
			}
		}
	}

	// Handle a command locally, or process and send it.

	public boolean handleCommand(String text, boolean save, boolean silent) {
		// Returns false when input is locked or processCommand rejects the text, and true when
		// local handling or sending took it.
		if (!this.isInputEditable())
			return false;
		if (AnimationListener.handleLocalCommand(client, this, this, boardView, text, save))
			return true;
		if (this.processCommand(text, save, silent))
			return true;
		return false;
	}

	/**
	 * This is the old AWT event path for the input field and buttons. Pass, undo and redo share
	 * the two-second click gate. Undo and redo call notifyFocus even when the click is rejected;
	 * pass calls it only when the click is accepted.
	 */
	public boolean action(Event evt, Object arg) {
		if (evt.target == inputField) {
			if (this.isInputEditable()) {
				// The 'action' is to submit the input text.
				historyIndex = -1;
				inputField.setText("");
				if (handleCommand(client.expandInput(arg.toString()), true, false))
					return true;
			}
		} else if (evt.target == passButton) {
			if (isClickAllowed()) {
				client.sendToRoom(roomName, StringTable.get(1431));
				notifyFocus();
			}
			return true;
		} else if (evt.target == undoButton || evt.target == redoButton) {
			if (isClickAllowed())
				client.sendToRoom(roomName, evt.target == redoButton ? StringTable.get(1437) : StringTable.get(1450));
			notifyFocus();
			return true;
		} else if (evt.target == joinButton) {
			String selected = entryChoice.getSelectedItem();
			int index = entryChoice.getSelectedIndex();
			// Entries starting with the 1466 text are ignored. Indices below commandEntryCount are
			// sent as a 1214-prefixed room command; the others are opened through the client.
			if (!selected.startsWith(StringTable.get(1466))) {
				if (index < client.commandEntryCount)
					client.sendToRoom(roomName, new StringBuffer(StringTable.get(1214)).append(selected).toString());
				else
					client.openEntry(selected);
				notifyFocus();
			}
			return true;
		} else if (evt.target == extraButton) {
			// Pass the extra button's label to the second board panel
			// as though it came from there.
			if (boardPanels[1] != null)
				actionPerformed(
						new ActionEvent(boardPanels[1], 0,
								new StringBuffer(StringTable.get(1470)).append(extraButton.getLabel()).toString()));
			return true;
		}
		return super.action(evt, arg);
	}

	// Prevent clicks in quick succession.

	private final boolean isClickAllowed() {
		// One timestamp is shared by all three buttons, so a pass click also blocks undo for two
		// seconds. Only accepted clicks move it. For example, an accepted click at 10000 ms
		// rejects one at 11500 and accepts one at 12001.
		long now = System.currentTimeMillis();
		if (now - lastClickTime > 2000) {
			lastClickTime = now;
			return true;
		}
		return false;
	}

	// Check for duplicate commands within the last few seconds.

	private final boolean wasRecentlyEntered(String command) {
		// Compares the raw command, case included, against every stored history entry. The
		// placeholder's -1 time fails the number > 0 test, so it never counts as recent.
		long current = System.currentTimeMillis();
		Object item;
		long number;
		for (int i = 0; i < commandHistory.size(); i++) {
			item = commandHistory.elementAt(i);
			if (command.equals(item)) {
				number = ((Long) commandTimes.elementAt(i)).longValue();
				if (number > 0 && current - number < 5 * 1000)
					return true;
			}
		}
		return false;
	}

	// Check a command against the local toggles, then send it.

	public boolean processCommand(String originalCommand, boolean append, boolean silent) {
		// Commands longer than maxTextLength after trimming are put back in the field with a
		// warning. A repeat of lastCommand or of anything sent in the last five seconds is dropped
		// and resets the history position. Silent and one-character commands clear lastCommand so
		// they may repeat. Returns true once a command passes these checks, whether or not it is
		// sent.
		boardView.setAutoScroll(true);
		originalCommand = originalCommand.trim();
		if (originalCommand.length() > maxTextLength) {
			boardView.showWarning(client.text(69));
			inputField.setText(originalCommand);
			return false;
		} else {
			boolean blocking = false; // True when the command was handled here.
			String command = originalCommand.toLowerCase();

			command = BoardView.replaceAll(command, StringTable.get(1236), StringTable.get(115));
			// Duplicate detection uses two forms: the normalized lowercase text against
			// lastCommand, and the raw text against the history.
			if (lastCommand.equals(command) || this.wasRecentlyEntered(originalCommand)) {
				historyPosition = 1;
				return false;
			}
			if (originalCommand.length() == 0)
				return false;
			else if (silent || originalCommand.length() <= 1)
				lastCommand = "";
			else
				lastCommand = command;

			// Check for prefix words.

			if (!originalCommand.startsWith(StringTable.get(164))) {
				// Prefix the trunk.
				String[] trunk = boardPanels[0].getPrefix();
				// Each prefix word is followed by the 185 separator, and the final character is
				// then cut off before the 166 and 170 pieces wrap the whole thing.
				if (trunk.length != 0 && !boardPanels[0].isPrefixDisabled()) {
					String value = "";
					for (int i = 0; i < trunk.length; i++)
						value = new StringBuffer(String.valueOf(value)).append(trunk[i]).append(StringTable.get(185))
								.toString();
					originalCommand = new StringBuffer(StringTable.get(166))
							.append(value.substring(0, value.length() - 1)).append(StringTable.get(170))
							.append(originalCommand).toString();
				}
			} else {
				// Toggle standard overlays.

				if (command.equals(StringTable.get(1239))) {
					showNumbers = !showNumbers;
					submit(showNumbers ? StringTable.get(1245) : StringTable.get(1253));
					blocking = true;
				} else if (command.equals(StringTable.get(1262))) {
					showCoordinates = !showCoordinates;
					submit(showCoordinates ? StringTable.get(1269) : StringTable.get(1284));
					blocking = true;
				} else if (command.equals(StringTable.get(1300))) {
					showTerritory = !showTerritory;
					submit(showTerritory ? StringTable.get(1307) : StringTable.get(1323));
					blocking = true;
				} else if (command.equals(StringTable.get(1340))) {
					showCountry = !showCountry;
					submit(showCountry ? StringTable.get(1348) : StringTable.get(1371));
					blocking = true;
				} else if (command.equals(StringTable.get(1395)) || command.equals(StringTable.get(1408))) {
					showMarks = !showMarks;
					showOwnerMarks = false;
					submit(showMarks ? client.text(50) : client.text(51));
				} else if (command.startsWith(StringTable.get(1412))
						|| command.startsWith(StringTable.get(1427))) {
					showOwnerMarks = !showOwnerMarks;
					showMarks = false;
					submit(showOwnerMarks ? client.text(52) : client.text(51));
				}
			}

			if (append)
				recordCommand(originalCommand);
			// A command still goes into the history when input is locked, but it is not sent.
			if (originalCommand != null && !blocking)
				if (!this.isInputEditable())
					; // Input is disabled.
				else
					client.sendToRoom(roomName, originalCommand);
			return true;
		}
	}

	/**
	 * Writes the command into the placeholder slot and appends a new placeholder. The size starts
	 * at 1 and is trimmed once it exceeds 20, so the lists hold at most 21 entries: 20 commands
	 * and the placeholder. The stored text is client.historyEntry(command), and both vectors must
	 * be non-empty, which initHistory ensures.
	 */
	public void recordCommand(String command) {
		if (commandHistory.size() > 20) {
			commandHistory.removeElementAt(0);
			commandTimes.removeElementAt(0);
		}
		commandHistory.setElementAt(client.historyEntry(command), commandHistory.size() - 1);
		commandTimes.setElementAt(new Long(System.currentTimeMillis()), commandTimes.size() - 1);
		commandHistory.addElement(""); // Restore the last element for
		commandTimes.addElement(new Long(-1)); // updates when entered in the
		historyPosition = 1; // text field.
	}

	// Handle action events from the board panels and views.

	public void actionPerformed(ActionEvent ae) {
		notifyFocus();
		long now = System.currentTimeMillis();
		if (lastCommandTime > 0 && now - lastCommandTime > 15 * 1000) {
			lastCommandTime = -1;
			lastCommand = "";
		}

		String action = ae.getActionCommand();

		// These AWTEvents distinguish between the panels.

		char key = action.charAt(0);
		String command = action.substring(1);

		if (ae.getSource() == boardPanels[1]) {
			if (boardPanels[1].commands != null) {

				// Appending "" turns the key character into a one-character string for the
				// translation table lookup. Keys with no entry are ignored.
				String newCommand = key + "";

				// Look up the command prefix for the key character.

				newCommand = (String) boardPanels[1].commands.get(newCommand);

				// Assemble the command and send it only if it differs
				// from the previous command:

				if (newCommand != null) {
					newCommand = new StringBuffer(String.valueOf(newCommand)).append(command).toString();
					if (!lastCommand.equals(newCommand)) {
						lastCommand = newCommand;
						client.sendToRoom(roomName, newCommand);
						lastCommandTime = now;
					}
				}
			}
		} else if (ae.getSource() == boardPanels[0]) {
			// Shift-clicks on these keys put the text into the input field instead of sending a
			// 1227-prefixed command. Key 'L' runs the 1231-prefixed command through local handling
			// without saving it.
			if (key == 'r' || key == 'R' || key == 'm' || key == 'M') {
				if ((ae.getModifiers() & InputEvent.SHIFT_MASK) != 0)
					insertText(command);
				else {
					command = new StringBuffer(StringTable.get(1227)).append(command).toString();
					if (!lastCommand.equals(command)) {
						client.sendToRoom(roomName, command);
						lastCommand = command;
						lastCommandTime = now;
					}
				}
			} else if (key == 'L') {
				// Run the command locally:

				command = new StringBuffer(StringTable.get(1231)).append(command).toString();
				AnimationListener.handleLocalCommand(client, this, this, this.boardView, command, false);
			}
		} else if (ae.getSource() == this.boardView) {
			if (insertAllowed)
				insertText(command);
		} else
			action(new Event(ae.getSource(), 0, ae.getActionCommand()), ae.getActionCommand());
	}

	// Insert text at the caret.

	public void insertText(String selection) {
		// A space is added only when the whole field ends in a letter or digit, even if the caret
		// is elsewhere, and the selection does not begin with the 115 separator. For example,
		// "move" with the caret at 4 and selection "c3" becomes "move c3" with the caret at 7.
		if (isInputEditable()) {
			int caret = inputField.getCaretPosition();
			String text = inputField.getText();

			int length = text.length();
			if (length > 0)
				if (Character.isLetterOrDigit(text.charAt(length - 1))) {
					if (!selection.startsWith(StringTable.get(115)))
						selection = new StringBuffer(String.valueOf(' ')).append(selection).toString();
				}

			inputField.setText(new StringBuffer(String.valueOf(text.substring(0, caret))).append(selection)
					.append(text.substring(caret)).toString());
			inputField.setCaretPosition(caret + selection.length());
		}
	}

	// Add an element to the recent command list.

	public void pushRecent(String command) {
		// If the command is already in slot i, slots 0..i-1 shift down one place. Otherwise all
		// slots shift and slot 10 drops out. For example, pushing c onto [a,b,c,...] gives
		// [c,a,b,...], and the list stays at 11.
		int i, p;
		for (i = 0, p = 10; i < 11; i++)
			if (recentCommands.elementAt(i).equals(command)) {
				p = i;
				break;
			}
		for (i = p; i > 0; i--)
			recentCommands.setElementAt(recentCommands.elementAt(i - 1), i);
		recentCommands.setElementAt(command, 0);
		historyIndex = -1;
	}

	// Add a numerically identified string to a list.

	public void addItem(String text, int id) {
		AnimationListener.storeItem(deferredLists, pendingLists, text, id);
	}

	// Look up a stored string.

	public String lookupItem(int key, long definition) {
		return AnimationListener.findItem(deferredLists, pendingLists, key, definition);
	}

	// Handle window events, try matching keystrokes here.

	public void processEvent(AWTEvent evt) {
		// A window-closing WindowEvent is re-sent through the old handleEvent path as
		// WINDOW_DESTROY, whose id matches window closing, so dispose runs there.
		if (evt.getSource() == this && evt instanceof WindowEvent && evt.getID() == Event.WINDOW_DESTROY)
			this.handleEvent(new Event(null, Event.WINDOW_DESTROY, null));
		else
			super.processEvent(evt);
	}

	// Handle navigation events in the text field.

	public boolean handleEvent(Event evt) {
		// The client gets the first chance at each event. After it consumes one, it is not offered
		// further events until a KEY_ACTION_RELEASE arrives. Unhandled events end at
		// super.handleEvent.
		String item, updated; // Commands used as text buffers.
		int p;

		int size = commandHistory.size();
		if (evt.id == Event.KEY_ACTION_RELEASE)
			keyPending = true;
		if (keyPending)
			if (client.handleKey(this, evt.id, evt.key, evt.modifiers)) {
				keyPending = false;
				return true;
			}

		if (evt.id == Event.KEY_ACTION && evt.target == inputField) {
			// The first Up saves the current text into the placeholder slot, so Down back to
			// position 1 restores it. For example, with ["a","b",""] at position 1, Up shows "b",
			// Up again shows "a", and a third Up is ignored because the size no longer exceeds the
			// position.
			if (evt.key == Event.UP && size > historyPosition) {
				if (historyPosition == 1)
					commandHistory.setElementAt(inputField.getText(), size - 1);
				historyPosition += 1;
				inputField.setText((String) commandHistory.elementAt(size - historyPosition));
				return true;
			} else if (evt.key == Event.DOWN && historyPosition > 1) {
				historyPosition -= 1;
				inputField.setText((String) commandHistory.elementAt(size - historyPosition));
				return true;
			}
		}

		// Special case for the input field.

		else if (evt.id == Event.KEY_PRESS && evt.target == inputField) {
			if (evt.key == '\n')
				action(evt, inputField.getText());
			else if (evt.key == '\t' || evt.key == '\033') {
				// Input completion from dictionary.

				if (!evt.shiftDown() && evt.key == '\t') {
					// Cycle through short term history.

					do {
						if (evt.controlDown()) {
							historyIndex--;
							if (historyIndex < -1)
								historyIndex = 10;
						} else {
							historyIndex++;
							if (historyIndex > 10)
								historyIndex = -1;
						}
						// The loop stops at a non-empty slot or at -1. If every slot is empty it
						// reaches -1 and yields "" within 12 steps.
						item = historyIndex >= 0 ? (String) recentCommands.elementAt(historyIndex) : "";
					} while (item.equals("") && historyIndex >= 0);

					updated = inputField.getText().toLowerCase();
					// Text without one of the three prefixes gets the recent command put in front
					// of it. Prefixed text has everything up to the first 170 marker replaced, or
					// is replaced whole when there is no marker.
					if (!updated.startsWith(StringTable.get(1219)) && !updated.startsWith(StringTable.get(1222))
							&& !updated.startsWith(StringTable.get(1225)))
						inputField.setText(new StringBuffer(String.valueOf(item)).append(inputField.getText())
								.toString());
					else {
						p = updated.indexOf(StringTable.get(170));
						if (p != -1)
							inputField.setText(new StringBuffer(String.valueOf(item))
									.append(inputField.getText().substring(p + 1)).toString());
						else
							inputField.setText(item);
					}
					inputField.setCaretPosition(inputField.getText().length());
					return true;
				}

				// Otherwise process the completion.

				else
					completeInput(inputField, boardPanels[0].getDictionary());
				return true;
			}

			// Add a select all.

			else if (evt.key == 1 && evt.controlDown()) {
				inputField.selectAll();
				return true;
			}
		}

		// Notify focus unless the event comes from one of the
		// window's own controls.
		else if (evt.id == Event.WINDOW_MOVED || evt.id == Event.WINDOW_DEICONIFY || evt.id == Event.WINDOW_EXPOSE
				|| evt.id == Event.GOT_FOCUS) {
			// Events from the frame's own controls, and focus gained by the input field, do not
			// make this window the client's active one.
			if (evt.target == entryChoice || evt.target == joinButton || evt.target == undoButton
					|| evt.target == passButton || evt.target == nameButton || evt.target == redoButton
					|| evt.target == extraButton
					|| (evt.id == Event.GOT_FOCUS && evt.target == inputField))
				;
			else
				notifyFocus();
		}

		// Refresh the view when focus is lost.

		else if (evt.id == Event.LOST_FOCUS) {
			boardView.refresh();
		}

		// Tab released on the choice control.

		else if (evt.id == Event.KEY_RELEASE && (evt.target == entryChoice && evt.key == '\t'))
			notifyFocus();
		else if (evt.id == Event.WINDOW_DESTROY)
			this.dispose();
		return super.handleEvent(evt);
	}

	public boolean isLocked() {
		return false;
	}

	// Input field completion method.

	private static void completeInput(InputField control, String[] dictionary) {
		// Completes only the text before the caret, keeps the rest, and puts the caret at the end
		// of the completed part.
		int cursor = control.getCaretPosition();
		String current = control.getText();
		String text = current.substring(0, cursor),
				remainder = current.substring(cursor);

		text = completeCommand(dictionary, text);

		control.setText(new StringBuffer(String.valueOf(text)).append(remainder).toString());
		control.setCaretPosition(text.length());
	}

	// Global method to complete text using a dictionary.

	public static String completeCommand(String[] dictionary, String text) {
		// Input completion from dictionary.

		if (text.length() > 0) {
			int i, j, p = -1;
			String word = "";
			for (j = 0; j < 2; j++) {
				i = text.length();
				word = "";
				do {
					if (j == 0)
						i = text.lastIndexOf(' ', i - 1);
					else
						i = indexOfWordBoundary(text, i - 1);
					if (i < 0)
						i = -1;
					word = text.substring(i + 1);
					word = completeWord(word, dictionary);
				} while (i > 0 && word.length() == text.length() - i - 1);
				p = i;
				if (i >= 0)
					break;
			}
			text = new StringBuffer(String.valueOf(p < 0 ? "" : text.substring(0, p + 1))).append(word).toString();
		}
		return text;
	}

	// Game window constructor methods.

	public GameFrame(String room, AnimationListener client, int start, int width, int height, int xLoc, int yLoc) {
		// Uses style 0, no photo and no banner.
		this(room, client, start, width, height, xLoc, yLoc, 0, null, false);
	}

	/**
	 * Builds the panel tree but does not add rootPanel to the frame; setActive(false) does that.
	 * client and roomName are set before updateMode reads them. The body is wrapped in a catch
	 * that only logs, so a failure leaves a partly built frame.
	 */
	public GameFrame(String room, AnimationListener client, int start, int width, int height, int xLoc, int yLoc,
			int style, String photo, boolean hasBanner) {
		try {
			startTime = System.currentTimeMillis();

			setLayout(new BorderLayout()); // Border layout for main window.
			rootPanel = new Panel(new BorderLayout());
			centerPanel = new Panel(new BorderLayout());
			boardContainer = new Panel(tileLayout = new TileLayout());
			commandPanel = new CommandPanel(new BorderLayout());

			this.client = client; // Save a reference to the client.
			roomName = room;

			if (hasBanner) {
				bannerView = new BoardView(client, 0, 0, true, true, false);
				bannerView.setViewSize(468, 60);
				bannerView.banner = true;
				rootPanel.add(StringTable.get(197), bannerView);
			}

			Color displayColor = null;
			boardView = new BoardView(client, 2000, 10000, false, false, true);
			boardView.setActionTarget(this);
			boardView.display.configure(client, false, false, 14);

			this.photoName = photo;
			// The color from the photo, or null without one, is applied to the board panels at the
			// end through setBoardColor.
			if (photo != null)
				displayColor = boardView.setImage(photo, null, style);

			updateMode();
			initHistory(); // Initialize the command history list.
			initLayout(); // Install the input field.

			rootPanel.add(StringTable.get(108), centerPanel);
			centerPanel.add(StringTable.get(108), boardContainer);
			centerPanel.add(StringTable.get(203), commandPanel);
			boardContainer.add(boardView);

			// Create the button panel and the text entry area.

			sidePanel = new Panel(new BorderLayout());
			controlPanel = new Panel(new BorderLayout());
			rootPanel.add(StringTable.get(698), sidePanel);
			sidePanel.add(StringTable.get(108), controlPanel);
			boardPanels[0] = new BoardPanel(client, this, 2, Color.lightGray, false, false, false);
			boardPanels[0].setPanelSize(200, 80);

			choicePanel = new Panel(new BorderLayout());
			joinButton = ActionButton.create(StringTable.get(1211), true);
			joinButton.setFont(plainFont);
			joinButton.addActionTarget(this);

			undoButton = ActionButton.create(client.text(73), true);
			undoButton.setFont(boldFont);

			undoButton.addActionTarget(this);
			passButton = ActionButton.create(client.text(111), true);
			passButton.setFont(boldFont);
			passButton.addActionTarget(this);

			nameButton = ActionButton.create(client.getPlayerName(), true);
			nameButton.setFont(boldFont);
			// The name button gets a fixed 1214-prefixed command for the player name instead of an
			// action target.
			nameButton.setTarget(this, new StringBuffer(StringTable.get(1214)).append(client.getPlayerName()).toString());

			redoButton = ActionButton.create(client.text(74), true);
			redoButton.setFont(plainFont);
			redoButton.addActionTarget(this);

			buttonRow = new Panel(new GridLayout(1, 2, 4, 4));
			buttonArea = new Panel(new BorderLayout());
			buttonArea.add(buttonRow);
			controlPanel.add(StringTable.get(203), buttonArea);

			buttonPanel = new Panel(new BorderLayout());
			buttonPanel.add(StringTable.get(108), joinButton);
			buttonPanel.add(StringTable.get(197), Spacer.of(3, 3));
			buttonPanel.add(StringTable.get(203), Spacer.of(3, 3));
			buttonPanel.add(StringTable.get(698), Spacer.of(3, 3));
			buttonPanel.add(StringTable.get(209), Spacer.of(3, 3));

			entryChoice = new LazyChoice();

			choicePanel.add(entryChoice, StringTable.get(108), 0);
			choicePanel.add(StringTable.get(698), buttonPanel);
			controlPanel.add(StringTable.get(108), boardPanels[0]);

			setFont(titleFont);
			resize(width, height);
			move(xLoc, yLoc);

			// Record the initial window settings (they are not saved if they
			// stay the same).

			lastSize = width + (height << 16);
			lastLocation = xLoc + (yLoc << 16);
			boardView.setSetting(start);
			lastValue = start;

			setBoardColor(displayColor);

		} catch (Exception e) {
			e.printStackTrace();
			AnimationListener.log(e.toString());
		}
	}

	// Initialize the command history list.

	private final void initHistory() {
		// Must run before recordCommand, pushRecent or history navigation, which all assume the
		// placeholder slot and the 11 recent slots exist.
		int i;
		for (i = 0; i < 11; i++)
			recentCommands.addElement("");
		commandHistory.addElement("");
		commandTimes.addElement(new Long(-1));
	}

	// Install the default input field.

	private final void initLayout() {
		this.attach(new DefaultInputField());
	}

	/**
	 * Makes field the input, calls disableOption on it and on the frame, and adds its view at the
	 * bottom of rootPanel.
	 */
	public void attach(InputField field) {
		inputField = field;
		field.setBackground(Color.white);
		field.setForeground(Color.black);
		field.addInputListener(this);
		disableOption(field);
		disableOption(this);
		rootPanel.add(StringTable.get(203), field.getView());
	}

	/**
	 * Holds the class loaded by disableOption, shared by all frames so the name is resolved only
	 * once.
	 */
	static Class cachedClass;

	// Reflectively call a boolean setter with false on the given object.

	public static void disableOption(Object target) {
		try {
			Class[] args = { boolean.class };
			Object[] params = { Boolean.FALSE };
			Class cls = cachedClass;
			if (cls == null) {
				try {
					cls = Class.forName(StringTable.get(1139));
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				cachedClass = cls;
			}
			Method m = cachedClass.getMethod(StringTable.get(1158), args);
			m.invoke(target, params);
		} catch (Exception e) {
			AnimationListener.log(new StringBuffer(StringTable.get(1187)).append(e).toString());
		}
	}

	public void updateMode() {
		// The first mode is set when the room name contains either the 1106 or 1113 text or the
		// view options contain the 1118 text. The second mode depends only on the options.
		boardView.setModes(roomName.indexOf(StringTable.get(1106)) >= 0 || roomName.indexOf(StringTable.get(1113)) >= 0
				|| boardView.getOptions().indexOf(StringTable.get(1118)) >= 0,
				boardView.getOptions().indexOf(StringTable.get(1128)) >= 0);
	}

	// Pass a data record to the detail panel and relayout if it asks for it.

	public void refreshView(DataRecord update) {
		if (loadDetail(update, detailPanel)) {
			AnimationListener.relayout(this.boardContainer);
			repaint();
		}
	}

	// Pass a data record to the detail panel. Returns true when the
	// panel needs a new layout.

	public static boolean loadDetail(DataRecord update, TaskPanel detailPanel) {
		if (detailPanel != null) {
			if (update.isTypeNamed(StringTable.get(1067)))
				detailPanel.tick(update.getInt(StringTable.get(863)));
			else if (update.isTypeNamed(StringTable.get(1090))) {
				detailPanel.restartLog(update.getString(StringTable.get(1038)));
				detailPanel.setStatus(update.getString(StringTable.get(1047)));
			} else {
				detailPanel.appendLog(update.getString(StringTable.get(1038)));
				detailPanel.setStatus(update.getString(StringTable.get(1047)));
				return detailPanel.addEntry(update.getChild(StringTable.get(1016)).getString(StringTable.get(214)),
						update.getChild(StringTable.get(1016)).getInt(StringTable.get(1027)));
			}
		}
		return false;
	}

	// Finish the detail panel.

	public void clearDetail() {
		if (detailPanel != null)
			detailPanel.finish();
	}

	// Clear the detail panel, buttons and theme.

	public void resetState() {
		showDetail(null);
		updateButtons(null, null);
		theme = null;
		boardView.reset();
	}

	// Replace the detail panel with one for the given record.

	public void showDetail(DataRecord headerData) {
		// A null header only removes the current panel. Otherwise the existing theme is reused, or
		// ColorScheme.create makes a new one. A relayout happens only when something changed.
		boolean changed = false;
		if (boardContainer.countComponents() > 1) {
			boardContainer.remove(0);
			changed = true;
		}

		detailPanel = null;
		if (headerData != null) {
			ColorScheme thisTheme = this.theme == null ? ColorScheme.create() : this.theme;

			detailPanel = new TaskPanel(client, this, headerData, thisTheme);
			boardContainer.add(detailPanel, 0);
			changed = true;
		}

		if (changed)
			AnimationListener.relayout(this);
	}

	// Add a record to the theme and apply it to the detail panel.

	public void addNode(DataRecord record) {
		// The theme is created on first use, and the detail panel picks up each loaded record. The
		// repaint happens even for a null record.
		if (record != null) {
			if (theme == null)
				theme = new ColorScheme();
			theme.load(record);
			if (detailPanel != null)
				detailPanel.applyTheme();
		}
		repaint();
	}

	// Load color states from the record and rebuild the buttons.

	public void removeNode(DataRecord record) {
		// Rebuilds the buttons from the lists saved by the last updateButtons so they take on the
		// new color states.
		if (record != null) {
			if (theme == null)
				theme = new ColorScheme();

			theme.loadColorStates(record);
			updateButtons(lastButtons, lastGauges);
		}
		repaint();
	}

	// Create buttons using the current color scheme.

	public void updateButtons(Vector buttons, Vector gauges) {
		// The lists are kept so removeNode can rebuild with the same data.
		lastButtons = buttons;
		lastGauges = gauges;
		if (theme == null)
			theme = new ColorScheme();
		ActionButton button;
		Vector obsolete = gaugeButtons;
		// No buttons, or empty buttons and gauges, clears the command area. A non-null empty
		// buttons list with a null gauges list throws here.
		if (buttons == null || buttons.size() <= 0 && gauges.size() <= 0) {
			// Display nothing at this point and update.
			commandPanel.removeAll();
			AnimationListener.relayout(this);
			return;
		}
		commandPanel.setBackground(theme.getCheckedColors()[9]);
		Container leftPanel, rightPanel;
		// The command area holds three parts: a left flow panel, a spacer and a right flow panel.
		// It is reused when already present, including after showMessage replaced it with one
		// button.
		if (commandPanel.getComponentCount() == 3) {
			leftPanel = (Container) commandPanel.getComponent(0);
			rightPanel = (Container) commandPanel.getComponent(2);
			leftPanel.removeAll();
			rightPanel.removeAll();
		} else {
			leftPanel = newContainer();
			leftPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			rightPanel = newContainer();
			rightPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			commandPanel.add(StringTable.get(209), leftPanel);
			commandPanel.add(StringTable.get(108), Spacer.of(1, 1));
			commandPanel.add(StringTable.get(698), rightPanel);
		}

		// Fallback panels get no color array.

		commandPanel.setGradient(leftPanel instanceof Panel ? null : theme.getCheckedColors());
		for (int i = 0; i < buttons.size(); i++) {
			DataRecord record = (DataRecord) buttons.elementAt(i);
			button = this.createButton(record, theme);
			// Records whose 703 field matches the 716 value go to the right group; the rest go to
			// the left.
			if (record.matchesValue(StringTable.get(703), StringTable.get(716)))
				rightPanel.add(button);
			else
				leftPanel.add(button);
		}
		// The gauges list must be non-null here too. Each gauge's child record under 722 supplies
		// the button, and the gauge supplies its value, maximum and minimum.
		gaugeButtons = new Vector(gauges.size());
		for (int i = 0; i < gauges.size(); i++) {
			DataRecord gauge = (DataRecord) gauges.elementAt(i), record = gauge.getChild(StringTable.get(722));
			button = createButton(record, theme);
			button.setValue(gauge.getInt(StringTable.get(729)));
			button.setMaximum(gauge.getInt(StringTable.get(748)));
			button.setMinimum(gauge.getInt(StringTable.get(769)));

			if (record.matchesValue(StringTable.get(703), StringTable.get(716)))
				rightPanel.add(button);
			else
				leftPanel.add(button);
			gaugeButtons.addElement(button);

			if (obsolete != null)
				obsolete = ActionButton.transfer(obsolete, button);

		}

		if (obsolete != null)
			ActionButton.releaseAll(obsolete);
		AnimationListener.relayout(this);
	}

	// Create a button styled with the given color scheme.

	private final ActionButton createButton(DataRecord record, ColorScheme scheme) {
		// partition is a fifth of the color count, rounded down. For example, 10 colors give 20 /
		// 10 = 2, so colors[7] and colors[2] are used. The scheme needs at least one checked
		// color.
		ActionButton button = new ActionButton(client, record.getString(StringTable.get(214)));
		Color[] colors = scheme.getCheckedColors();
		int partition = colors.length << 1;
		partition = partition / 10;
		button.setColors(colors[colors.length - partition - 1], colors[partition]);
		button.setTooltip(record.getString(StringTable.get(219)));
		button.setTarget(this, record.getString(StringTable.get(225)));
		button.setNormalColors(scheme.getNormalColors(), scheme.getNormalLightColors(), scheme.getNormalDarkColors());
		button.setHoverColors(scheme.getHoverColors(), scheme.getHoverLightColors(), scheme.getHoverDarkColors());
		return button;
	}

	// Create a plain container, or a black panel if that fails.

	public static Container newContainer() {
		// When a bare Container cannot be made, a black Panel is returned, and updateButtons then
		// skips the gradient.
		try {
			return new Container();
		} catch (Throwable problem) {
			Panel safePanel = new Panel();
			safePanel.setBackground(Color.black);
			return safePanel;
		}
	}

	// Set the maximum command length.

	public void setMaxLength(int length) {
		maxTextLength = length;
	}

	/**
	 * Replaces the choice at index 0 of choicePanel, where the constructor put the first one, and
	 * colors it to match the first panel and the board text.
	 */
	public void setChoice(Choice control) {
		entryChoice = control;
		control.setBackground(boardPanels[0].panelColor);
		control.setForeground(boardView.getForegroundColor());

		choicePanel.remove(0);
		choicePanel.add(control, StringTable.get(108), 0);
		AnimationListener.relayout(this);
	}

	// Show the buttons requested if any, and update the layout.

	public void setButtonsVisible(boolean showUndo, boolean showRedo, boolean showPass, boolean showName) {
		// With no button shown the area uses a border layout. The order is always name, pass,
		// undo, redo.
		buttonArea
				.setLayout(!showUndo && !showRedo && !(showPass || showName)
						? new BorderLayout()
						: new FlowLayout(FlowLayout.CENTER, 3, 3));
		buttonRow.removeAll();
		if (showName)
			buttonRow.add(nameButton);
		if (showPass)
			buttonRow.add(passButton);
		if (showUndo)
			buttonRow.add(undoButton);
		if (showRedo)
			buttonRow.add(redoButton);
		AnimationListener.relayout(this);
	}

	public void showSidePanel() {
		// choicePanel is built by the constructor but appears only once this is called.
		sidePanel.add(StringTable.get(203), choicePanel);
		AnimationListener.relayout(this);
	}

	/**
	 * Any earlier extra widgets are removed first. The second panel's translation table is what
	 * actionPerformed uses to turn its clicks into commands. The first panel shrinks from 200 to
	 * 140 wide to make room.
	 */
	public void showExtraButton(Hashtable translations) {
		if (boardPanels[1] != null)
			this.hideExtraButton();
		extraPanel = new Panel(new BorderLayout());
		extraButton = new Button(StringTable.get(115));
		boardPanels[1] = new BoardPanel(client, this, 1, Color.lightGray, false, false, false);
		boardPanels[1].commands = translations;
		boardPanels[0].setPanelSize(140, 80);
		boardPanels[1].setPanelSize(180, 80);
		boardPanels[1].labelStyle = boardPanels[0].labelStyle;
		boardPanels[1].panelColor = boardPanels[0].panelColor;
		boardPanels[1].boardColor = boardPanels[0].boardColor;
		// Match the second panel's list to the first panel's color.
		boardPanels[1].itemList.setBackground(boardPanels[0].panelColor);
		extraPanel.add(StringTable.get(197), extraButton);
		extraPanel.add(StringTable.get(108), boardPanels[1]);
		controlPanel.add(StringTable.get(209), extraPanel);
		AnimationListener.relayout(this);
	}

	/**
	 * colorChanged tells each panel to pick up the new color when it repaints. A null color comes
	 * from a frame built without a photo.
	 */
	public void setBoardColor(Color color) {
		for (int i = 0; i < boardPanels.length; i++) {
			if (boardPanels[i] != null) {
				boardPanels[i].boardColor = color;
				boardPanels[i].colorChanged = true;
				boardPanels[i].repaint();
			}
		}
	}

	// Hide the extra button widgets.

	public void hideExtraButton() {
		// Restores the first panel's width of 200.
		if (extraPanel != null) {
			controlPanel.remove(extraPanel);
			extraPanel = null;
			extraButton = null;
			boardPanels[0].setPanelSize(200, 80);
			AnimationListener.relayout(this);
		}
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Keeps at most one subscription per key. Hashtable.put returns the value it replaced, which
	 * is then cancelled. A null key makes Hashtable throw.
	 */
	public void trackObject(Object trackedObject) {
		// Add the object to the tracking table or the pending vector.
		if (trackedObject instanceof Subscription) {
			Subscription subscription = (Subscription) trackedObject;
			Object dropped = trackedObjects.put(subscription.getKey(), trackedObject);
			if (dropped instanceof Subscription)
				((Subscription) dropped).cancel();
		} else
			pendingObjects.addElement(trackedObject);
	}

	/**
	 * With a null name, data goes out only when exactly one subscription is tracked. An unknown
	 * name is ignored.
	 */
	public void deliverTo(String name, DataRecord data) {
		if (name == null) {
			if (trackedObjects.size() == 1) {
				Subscription trackedObject = (Subscription) trackedObjects.elements().nextElement();
				trackedObject.receive(data);
			}
		} else {
			Subscription subscription = (Subscription) trackedObjects.get(name);
			if (subscription != null)
				subscription.receive(data);
		}
	}

	// Close the window and save its layout with the client.

	public void dispose() {
		AnimationListener.unregister(this);
		super.dispose();

		AnimationListener.log(new StringBuffer(StringTable.get(132)).append(pendingObjects.size())
				.append(StringTable.get(146)).append(trackedObjects.size()).append(StringTable.get(152)).toString());

		boolean flushed = this.flushPending();

		// Save the layout for this window in the client.

		if (saveOnClose) {
			int w = getSize().width;
			int h = getSize().height;
			int x = getLocation().x;
			int y = getLocation().y;
			int setting = boardView.getSetting();
			if (lastLocation == x + (y << 16))
				x = y = -100;

			if (flushed) {
				if (x != -100 && y != -100) {
					x += w / 2;
					y += h / 2;
				}
				client.saveLayout(roomName, -100, -100, -100, x, y);
			} else {
				if (lastSize == w + (h << 16))
					w = h = -100;
				if (setting == lastValue)
					setting = -100;
				client.saveLayout(roomName, setting, w, h, x, y);
			}
		} else
			client.saveLayout(roomName, -4096, 0, 0, 0, 0);

		closed = true;
		client.refreshWindows();
		SearchWindow.refreshAll();
	}

	// Deliver the pending objects and cancel the tracked ones.
	// Returns true if there were any.

	public boolean flushPending() {
		boolean flushed = false;
		while (pendingObjects.size() > 0) {
			Object object = pendingObjects.elementAt(0);
			pendingObjects.removeElementAt(0);
			client.deliver(object);
			flushed = true;
		}
		while (trackedObjects.size() > 0) {
			Subscription subscription = (Subscription) trackedObjects.elements().nextElement();
			trackedObjects.remove(subscription.getKey());
			subscription.cancel();
			flushed = true;
		}
		return flushed;
	}

	/**
	 * Only setActive(false) puts rootPanel into the frame. After setActive(true) the panel is
	 * handed out here for the caller to place; otherwise this returns null.
	 */
	public Panel getRootPanel() {
		if (active) {
			if (rootPanel == null)
				AnimationListener.log(StringTable.get(117));
			return rootPanel;
		} else
			return null;
	}

	public static void markSession(AnimationListener client, long sessionId) {
		client.sessionMarked = true;
		addSession(sessionId);
	}

	/**
	 * Adds the id to the shared BoardView.sessionIds list unless it is already there.
	 */
	public static void addSession(long sessionId) {
		Long id = new Long(sessionId);
		if (!BoardView.sessionIds.contains(id))
			BoardView.sessionIds.addElement(id);
	}

	/**
	 * Colors are reset on every call. With active false, the photo is loaded once and then
	 * forgotten, rootPanel goes into the frame, and the window is shown if use is set. shortName
	 * is the account name up to the first 115 separator, lowercased and cut to four characters;
	 * for example, "Player" gives "play" and "player".
	 */
	public void setActive(boolean active, boolean use) {
		Color color = Color.lightGray;
		this.active = active;
		setBackground(color);

		boardView.setBackgroundColor(color);
		inputField.setBackground(Color.white);
		boardPanels[0].setBackground(color);

		if (!active && photoName != null) {
			boardView.setImage(photoName, client.loadImage(photoName, boardView.display), -1);
			photoName = null;
		}

		if (!active)
			this.add(StringTable.get(108), rootPanel);
		setShown(!active && use);
		if (isShown())
			show();

		lowerName = client.accountName.toLowerCase();
		shortName = (client.accountName.indexOf(StringTable.get(115)) == -1 ? client.accountName
				: client.accountName.substring(0, client.accountName.indexOf(StringTable.get(115))));

		shortName = shortName.toLowerCase();
		if (shortName.length() > 4)
			shortName = shortName.substring(0, 4);
		this.updateTitle();
	}

	public void updateTitle() {
		String title = new StringBuffer(String.valueOf(client.text(72))).append(roomName).append(client.text(71))
				.append(client.accountName).toString();
		setTitle(title);
	}

	public void setDimensions(int w, int h) {
		// The buffer holds one byte per pixel, and its width is the row stride for setPixels.
		pixels = new byte[w * h];
		pixelWidth = w;
	}

	public void setProperties(Hashtable table) {
	}

	public void setColorModel(ColorModel model) {
	}

	public void setHints(int flags) {
	}

	/**
	 * Copies a w by h block to (x, y), reading the source at off with row stride scansize.
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel model, byte pix[], int off, int scansize) {
		int i, j;
		for (i = 0; i < w; i++)
			for (j = 0; j < h; j++)
				pixels[x + i + (j + y) * pixelWidth] = pix[i + j * scansize + off];
	}

	/**
	 * Keeps only the low byte of each int pixel.
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel model, int pix[], int off, int scansize) {
		int i, j;
		for (i = 0; i < w; i++)
			for (j = 0; j < h; j++)
				pixels[x + i + (j + y) * pixelWidth] = (byte) pix[i + j * scansize + off];
	}

	// Include the byte array as a session identifier.

	public void imageComplete(int status) {
		imageSource.removeConsumer(this);
		imageSource = null;
		if (status == STATICIMAGEDONE || status == SINGLEFRAMEDONE)
			parseSessionId(pixels);
	}

	// Read eight bytes as a little-endian session identifier.

	private static void parseSessionId(byte buffer[]) {
		// Only an 8-byte buffer is used, and byte 0 is the least significant. For example,
		// {1,0,0,0,0,0,0,0} gives 1 and {0,1,0,0,0,0,0,0} gives 256. The & 0xFF stops negative
		// bytes from spreading sign bits.
		if (buffer.length == 8) {
			long result = 0;
			for (int i = 7; i >= 0; i--)
				result = (result << 8) | (buffer[i] & 0xFF);
			addSession(result);
		}
	}

	public void setBoardHint(String text) {
		boardPanels[0].setHint(text);
	}

	public Font getTitleFont() {
		return titleFont;
	}

	public BoardView getContext() {
		return boardView;
	}

	public BoardPanel getSurface() {
		return boardPanels[0];
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Always a one-element list holding this frame.
	 */
	public Vector getOpenWindows() {
		Vector windows = new Vector();
		windows.addElement(this);
		return windows;
	}

	public boolean isShown() {
		return shown;
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}

	/**
	 * Every show records the shown flag, including shows that come from fitToContent.
	 */
	public void show() {
		super.show();
		setShown(true);
	}
}
