import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The client: one session to the room server over a UrlStreamReader, the room windows and private
 * conversation windows it opens, and the services those windows call back into.
 */
public class AnimationListener implements Runnable {
	// Frames the server sends; each starts with its kind and the room's name.
	static final int TEXT = 1, JOIN = 2, LEAVE = 3, DETAIL = 4, REFRESH = 5, FINISH = 6, THEME = 7, STATES = 8,
			BUTTONS = 9, DELIVER = 10, TRACK = 11, HOLD = 12, CLOSE = 13, OPEN = 14, CAPTION = 15, IMAGE = 16,
			ICON = 17, FLAG = 18, CLEAR = 19, HINT = 20, ENTRIES = 21, EXTRA = 22, SESSION = 23, NOTICE = 24,
			PICTURE = 25;

	// Type ids start above the field codes DataRecord reserves for primitives and lists.
	static final int FIRST_TYPE = 16;

	/**
	 * Static fields initialise in textual order, so this runs before messages exists and
	 * loadSchema must not read it.
	 */
	public static DataRecord schema = loadSchema();

	private static Properties messages = new Properties();

	public String accountName;
	public int commandEntryCount = 0;
	public boolean sessionMarked = false;

	UrlStreamReader stream;
	String banner; // Picture file shown above the rooms' text, if any.
	Hashtable rooms = new Hashtable(); // Room name to its GameFrame.
	private Component activeWindow;
	private Vector highlightNames = new Vector();
	private Hashtable layouts = new Hashtable();
	private Hashtable images = new Hashtable();
	private Hashtable repaints = new Hashtable(); // Components with a repaint pending.
	private boolean flushed; // The closing room window handed on objects (deliver, a feed's cancel).

	static {
		try {
			// A missing resource makes load throw, and the client then runs with every text(id)
			// empty.
			messages.load(AnimationListener.class.getResourceAsStream("/messages.properties"));
		} catch (Exception e) {
			log("No message catalog: " + e);
		}
	}

	public AnimationListener(String accountName) {
		this.accountName = accountName;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("Usage: AnimationListener SERVER_URL ACCOUNT ROOM [BANNER_PICTURE]");
			// Exit status 2 for wrong usage, 1 when the first connection fails.
			System.exit(2);
		}
		AnimationListener client = new AnimationListener(args[1]);
		if (args.length > 3)
			client.banner = args[3];
		URL url = new URL(args[0]);
		// The session path is the URL's path followed by the URL-encoded account name.
		client.stream = new UrlStreamReader(url, url.getPath() + URLEncoder.encode(args[1], "UTF-8"));
		if (!client.stream.connect()) {
			log("Cannot connect to " + url);
			System.exit(1);
		}
		// The reader starts before the first window opens, so dispatch must handle frames for
		// rooms that have no window.
		new Thread(client).start();
		client.openRoom(args[2]);
		client.sendToRoom(args[2], StringTable.get(1214) + args[2]);
	}

	// The record schema that ships with the client, in the text form DataRecord.parse reads.

	public static Vector schemaLines() {
		Vector lines = new Vector();
		try {
			InputStream in = AnimationListener.class.getResourceAsStream("/schema.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			// A '#' counts only in the first column; an indented line starting with '#' is kept.
			for (String line = reader.readLine(); line != null; line = reader.readLine())
				if (line.trim().length() > 0 && !line.startsWith("#"))
					lines.addElement(line.trim());
			reader.close();
		} catch (IOException e) {
			log("No schema: " + e);
		}
		return lines;
	}

	public static String typeName(String token) {
		// A token starting with a digit is a StringTable id, so "12" becomes StringTable.get(12).
		return Character.isDigit(token.charAt(0)) ? StringTable.get(Integer.parseInt(token)) : token;
	}

	// The field codes DataRecord reads, by the words the schema file uses for them.

	public static int codeOf(String field) {
		// The code is the position in this list, enum 0 up to string 9, and must stay in the order
		// DataRecord reads; anything else gives -1, taken as a type name.
		String[] codes = { "enum", "boolean", "byte", "short", "int", "long", "float", "double", "char", "string" };
		for (int i = 0; i < codes.length; i++)
			if (codes[i].equals(field))
				return i;
		return -1;
	}

	/**
	 * Two passes: the first gives each line's type the id FIRST_TYPE plus its line index, so
	 * fields in the second pass can name types defined further down. For a first line "Point int
	 * int", Point is 16 and its fields are written as 4, 4, then an empty field ending the line.
	 */
	static DataRecord loadSchema() {
		String sep = StringTable.get(6237);
		Vector lines = schemaLines();
		Hashtable ids = new Hashtable();
		StringBuffer text = new StringBuffer("room").append(sep).append(FIRST_TYPE).append(sep);
		for (int i = 0; i < lines.size(); i++) {
			String name = typeName(new StringTokenizer((String) lines.elementAt(i)).nextToken());
			ids.put(name, new Integer(FIRST_TYPE + i));
			text.append(name).append(sep);
		}
		text.append(sep);
		StringBuffer enums = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			StringTokenizer tokens = new StringTokenizer((String) lines.elementAt(i));
			tokens.nextToken();
			while (tokens.hasMoreTokens()) {
				String field = tokens.nextToken();
				// A list field is written as its element type's id between 11 and 12; values after
				// ':' go into the enum section appended at the end.
				if (field.equals(":")) {
					while (tokens.hasMoreTokens())
						enums.append(typeName(tokens.nextToken())).append(sep);
					enums.append(sep);
				} else if (field.startsWith("["))
					text.append(11).append(sep).append(ids.get(typeName(field.substring(1, field.length() - 1))))
							.append(sep).append(12).append(sep);
				else
					text.append(codeOf(field) < 0 ? ids.get(typeName(field)) : new Integer(codeOf(field))).append(sep);
			}
			text.append(sep);
		}
		text.append(StringTable.get(170)).append(enums).append(sep);
		return DataRecord.parse(text.toString());
	}

	// Open the window of a room, placed as its last window in this run was left.

	public GameFrame openRoom(String room) {
		GameFrame frame = (GameFrame) rooms.get(room);
		if (frame == null) {
			int[] layout = (int[]) layouts.get(room);
			if (layout == null)
				layout = new int[] { 0, 640, 420, 80, 60 };
			// Layout is {setting, width, height, x, y}; a room not laid out yet in this run opens
			// 640 x 420 at 80, 60.
			frame = new GameFrame(room, this, layout[0], layout[1], layout[2], layout[3], layout[4], 0, null,
					banner != null);
			if (banner != null)
				frame.bannerView.setImage(banner, null, 0);
			rooms.put(room, frame);
			frame.setButtonsVisible(true, true, true, true);
			frame.setActive(false, true);
		}
		return frame;
	}

	// The reader thread: frames from the server go to the windows of their rooms.

	public void run() {
		DataInputStream in = new DataInputStream(stream);
		try {
			// The loop ends only on an IOException: end of stream, a read error, or an unknown
			// frame kind.
			while (true)
				dispatch(in.readUnsignedByte(), in.readUTF(), in);
		} catch (IOException e) {
			log("Session ended: " + e);
		}
	}

	void dispatch(int kind, String room, DataInputStream in) throws IOException {
		// Every field of a frame is read before f is checked, so a frame for a room with no window
		// is skipped without losing step with the stream.
		GameFrame f = (GameFrame) rooms.get(room);
		String name;
		DataRecord record;
		switch (kind) {
		case TEXT:
			showLine(f, in.readUTF(), in.readUTF());
			break;
		case JOIN:
		case LEAVE:
			int panel = in.readByte();
			name = in.readUTF();
			// Only this account's own JOIN opens a window for a room not yet open; other joins and
			// leaves there are only broadcast.
			if (kind == JOIN && f == null && name.equals(accountName))
				f = openRoom(room);
			if (f != null && f.boardPanels[panel] != null) {
				if (kind == JOIN)
					f.boardPanels[panel].addItem(name);
				else
					f.boardPanels[panel].removeItem(name);
			}
			SearchWindow.broadcastMessage(name, name + (kind == JOIN ? " joined " : " left ") + room);
			break;
		case DETAIL:
		case REFRESH:
		case THEME:
		case STATES:
		case BUTTONS:
		case HOLD:
		case EXTRA:
			record = readRecord(in);
			if (f == null)
				break;
			if (kind == DETAIL)
				f.showDetail(record);
			else if (kind == REFRESH)
				f.refreshView(record);
			else if (kind == THEME)
				f.addNode(record);
			else if (kind == STATES)
				f.removeNode(record);
			else if (kind == BUTTONS)
				f.updateButtons(record.getList(StringTable.get(722)), record.getList("gauge"));
			else if (kind == HOLD)
				f.trackObject(record);
			else if (record.getList(StringTable.get(1)).size() == 0)
				f.hideExtraButton();
			else
				f.showExtraButton(schema.buildMap(record));
			break;
		case DELIVER:
			name = in.readUTF();
			record = readRecord(in);
			// An empty name is passed on as a null recipient.
			if (f != null)
				f.deliverTo(name.length() == 0 ? null : name, record);
			break;
		case TRACK:
			name = in.readUTF();
			if (f != null)
				f.trackObject(new Feed(f, name));
			break;
		case FINISH:
		case OPEN:
			if (f != null && kind == FINISH)
				f.clearDetail();
			else if (f != null)
				f.enableInput();
			break;
		case CLOSE:
		case HINT:
			name = in.readUTF();
			if (f != null && kind == CLOSE)
				f.showMessage(name);
			else if (f != null)
				f.setBoardHint(name);
			break;
		case CAPTION:
		case IMAGE:
		case ICON:
		case FLAG:
		case CLEAR:
			panel = in.readByte();
			name = kind == CLEAR ? null : in.readUTF();
			String value = kind == IMAGE || kind == ICON ? in.readUTF() : null;
			int number = kind == IMAGE || kind == FLAG ? in.readInt() : 0;
			if (f == null)
				break;
			if (kind == CAPTION)
				f.setBoardLabel(name, panel);
			else if (kind == IMAGE)
				f.setBoardImage(name, loadImage(value), new Integer(number), panel);
			else if (kind == ICON)
				f.setBoardImageAt(name, loadImage(value), panel);
			else if (kind == FLAG)
				f.setBoardFlag(name, number != 0, panel);
			else
				f.clearBoard(panel);
			break;
		case ENTRIES:
			int count = in.readShort();
			LazyChoice choice = new LazyChoice();
			for (int i = in.readShort(); i > 0; i--)
				choice.queueItem(in.readUTF());
			if (f != null) {
				// The count is kept only when the room has a window, though the entries are read
				// either way.
				commandEntryCount = count;
				// flushQueue is called until it returns false, so the whole queue is in the choice
				// before it is shown.
				while (choice.flushQueue())
					;
				f.setChoice(choice);
				f.showSidePanel();
			}
			break;
		case SESSION:
			long id = in.readLong();
			if (f != null)
				GameFrame.markSession(this, id);
			break;
		case NOTICE:
			int flag = in.readByte();
			name = in.readUTF();
			if (f != null)
				f.sendNotice(flag, name);
			break;
		case PICTURE:
			// A picture of eight pixels fed into the room's frame marks a session.
			Image picture = loadImage(in.readUTF());
			if (f != null && picture != null) {
				f.imageSource = picture.getSource();
				f.imageSource.startProduction(f);
			}
			break;
		default:
			// A frame of unknown kind cannot be skipped since its length is unknown, so it ends
			// the session.
			throw new IOException("Unknown frame " + kind);
		}
	}

	private DataRecord readRecord(DataInputStream in) throws IOException {
		// Records are prefixed by an unsigned 16-bit length, so they are at most 65535 bytes.
		byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		return schema.parseBytes(bytes);
	}

	/**
	 * A room line goes to the room's board view with its sender; a private line (addressed with
	 * S(166), names, S(170)) goes to the conversation window of the other party, opened if needed.
	 */
	void showLine(GameFrame f, String sender, String line) {
		String to = StringTable.get(166), end = StringTable.get(170);
		if (line.startsWith(to) && line.indexOf(end) > 0) {
			String names = line.substring(to.length(), line.indexOf(end));
			String message = line.substring(line.indexOf(end) + end.length());
			// For a line this account sent, the other party is the addressee list; otherwise it is
			// the sender, compared without regard to case.
			String other = sender.equalsIgnoreCase(accountName) ? names : sender;
			SearchWindow window = SearchWindow.findByTitle(other);
			if (window == null && f != null)
				window = openConversation(f, other);
			// Tab in the room's input field puts the address of a recent conversation in front.
			if (f != null)
				f.pushRecent(to + other + end);
			SearchWindow.searchAll(false, sender, names, message);
			if (window != null)
				window.searchTerm(false, sender, names, message);
		} else {
			if (f != null)
				f.submit(sender + end + line);
			SearchWindow window = SearchWindow.findByTitle(sender);
			if (window != null)
				window.searchTerm(true, sender, null, line);
		}
	}

	public SearchWindow openConversation(AppSettings settings, String name) {
		SearchWindow window = SearchWindow.findByTitle(name);
		if (window == null) {
			window = new SearchWindow(this, settings, accountName, name);
			if (!highlightNames.contains(name))
				highlightNames.addElement(name);
		}
		window.show();
		return window;
	}

	// Commands the client carries out itself: S(1231) + name opens a conversation with that member.

	public static boolean handleLocalCommand(AnimationListener client, AppSettings settings, Frame window,
			BoardView view, String text, boolean record) {
		String prefix = StringTable.get(1231);
		// Text that is only the prefix, or the prefix and spaces, is not handled here, and false
		// goes back to the caller.
		if (!text.startsWith(prefix) || text.trim().length() <= prefix.length())
			return false;
		client.openConversation(settings, text.substring(prefix.length()).trim());
		if (record && window instanceof GameFrame)
			((GameFrame) window).recordCommand(text);
		return true;
	}

	public static boolean executeCommand(AnimationListener client, AppSettings settings, Frame window,
			BoardView view, String text, boolean record) {
		return handleLocalCommand(client, settings, window, view, text, record);
	}

	// Lines to the server: a kind byte, the room, the line.

	public void sendToRoom(String room, String line) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(TEXT);
			out.writeUTF(room);
			// writeUTF throws for a string over 65535 encoded bytes; the line is then logged and
			// dropped, and nothing is queued.
			out.writeUTF(line);
			stream.enqueue(bytes.toByteArray());
		} catch (IOException e) {
			log(e.toString());
		}
	}

	public void postMessage(String room, String text) {
		sendToRoom(room, text);
	}

	public void openEntry(String entry) {
		if (activeWindow instanceof GameFrame)
			openConversation((GameFrame) activeWindow, entry);
	}

	public static void log(String msg) {
		System.out.println(msg);
	}

	public static void report(String msg) {
		log(msg);
	}

	public static String toValue(String s) {
		return s;
	}

	public static void relayout(Container c) {
		c.invalidate();
		c.validate();
		c.repaint();
	}

	// Numbered strings kept in slot 0 as parallel lists of ids and texts.

	public static void storeItem(Vector[] deferred, Vector[] pending, String text, int id) {
		// deferred[0] and pending[0] stay the same length and order; a known id has its text
		// replaced rather than added twice.
		int index = deferred[0].indexOf(new Integer(id));
		if (index < 0) {
			deferred[0].addElement(new Integer(id));
			pending[0].addElement(text);
		} else
			pending[0].setElementAt(text, index);
	}

	public static String findItem(Vector[] deferred, Vector[] pending, int key, long definition) {
		int index = deferred[0].indexOf(new Integer(key));
		return index < 0 ? null : (String) pending[0].elementAt(index);
	}

	public static void unregister(Container window) {
		if (window instanceof GameFrame) {
			GameFrame frame = (GameFrame) window;
			// Any room window closing clears the hand-on flag for the next layout save.
			frame.client.flushed = false;
			// Only a window still registered under its room is removed, so closing an older window
			// leaves a newer one for the same room in place.
			if (frame.client.rooms.get(frame.roomName) == frame)
				frame.client.rooms.remove(frame.roomName);
		}
	}

	public static void removeWindow(Container window) {
		unregister(window);
	}

	public String text(int id) {
		// An id missing from the catalog gives an empty string; "{0}" is replaced by
		// StringTable.get(1598).
		return BoardView.replaceAll(messages.getProperty(String.valueOf(id), ""), "{0}", StringTable.get(1598));
	}

	public String getString(int id) {
		return text(id);
	}

	public void alert(String what) {
		Toolkit.getDefaultToolkit().beep();
		log("Alert " + what);
	}

	public Vector getHighlightNames() {
		return highlightNames;
	}

	// The client keeps no list of its windows on screen, so there is nothing to bring up to date.

	public void refreshWindows() {
	}

	public void windowUpdated(SearchWindow window) {
		log("New lines in " + window.getTitle());
	}

	public void setActiveWindow(Component window) {
		activeWindow = window;
	}

	public void focusWindow(Component window) {
		setActiveWindow(window);
	}

	public String expandInput(String line) {
		return line;
	}

	public String preprocessInput(String line) {
		return expandInput(line);
	}

	public String historyEntry(String command) {
		return command;
	}

	public boolean handleKey(Frame window, int id, int key, int modifiers) {
		return false;
	}

	public String getPlayerName() {
		return accountName;
	}

	public String formatMessage(String sender, String key, String message, boolean flag, String extra,
			SearchWindow window, boolean b1, boolean b2) {
		return new StringBuffer(StringTable.get(172)).append(sender).append(StringTable.get(174)).append(message)
				.toString();
	}

	/**
	 * Keeps setting, size and place per room; -100 leaves a value as it was, -4096 forgets the room.
	 * A place saved after the closing window handed on objects is the window's centre.
	 */
	public void saveLayout(String room, int setting, int width, int height, int x, int y) {
		if (setting == -4096) {
			layouts.remove(room);
			return;
		}
		int[] layout = (int[]) layouts.get(room);
		if (layout == null)
			layouts.put(room, layout = new int[] { 0, 640, 420, 80, 60 });
		int[] values = { setting, width, height, x, y };
		for (int i = 0; i < 5; i++)
			if (values[i] != -100)
				layout[i] = values[i];
		// After a hand-on the saved x and y are the window's centre: width 640 and x 400 store 80.
		if (flushed && x != -100) {
			layout[3] -= layout[1] / 2;
			layout[4] -= layout[2] / 2;
		}
	}

	public void deliver(Object object) {
		flushed = true;
		log("Left with the closed window: " + object);
	}

	public Image loadImage(String name, Component observer) {
		Image image = (Image) images.get(name);
		// Only existing files are loaded and cached; a missing one is not cached and is looked up
		// again next time.
		if (image == null && new File(name).isFile()) {
			image = Toolkit.getDefaultToolkit().getImage(name);
			images.put(name, image);
		}
		return image;
	}

	public Image loadImage(String name) {
		return loadImage(name, null);
	}

	public Hashtable getImageProperties(Image image) {
		return new Hashtable();
	}

	public void scheduleRepaint(final Component c, float delay) {
		// A negative delay means 40 ms; otherwise the delay is in seconds, so 0.5 waits 500 ms.
		final long wait = delay < 0 ? 40 : (long) (delay * 1000);
		// At most one repaint is pending per component; requests made while one waits are dropped.
		if (repaints.put(c, c) != null)
			return;
		new Thread() {
			public void run() {
				try {
					sleep(wait);
				} catch (InterruptedException e) {
				}
				// Removed before repainting, so the paint this triggers can schedule the next
				// frame instead of finding the old entry still there.
				repaints.remove(c);
				c.repaint();
			}
		}.start();
	}

	// A named feed of a room: records delivered under its name update the room's detail panel.

	static class Feed implements Subscription {
		private GameFrame frame;
		private String key;

		Feed(GameFrame frame, String key) {
			this.frame = frame;
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		public void cancel() {
			log("Feed cancelled: " + key);
			// Cancelling sets the hand-on flag, and records that arrive for the feed afterwards
			// are ignored.
			frame.client.flushed = true;
			frame = null;
		}

		public void receive(DataRecord data) {
			if (frame != null)
				frame.refreshView(data);
		}
	}
}
