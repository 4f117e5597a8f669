/*
 * Manages frames that each hold a list of terms and show matching messages in a BoardView result
 * pane, with an input field below it. The static searchAll and broadcastMessage walk every
 * registered window, newest first, and searchAll only calls windows for which isMatching holds.
 * Focus events drive a small state machine: losing focus sets pending, the first later match sets
 * active and may raise an alert, and regaining focus clears both, which also removes the title
 * marker. Checkbox states are remembered per single-term label in a static table. Entered lines
 * run as commands and are kept in a 32-slot circular history.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SearchWindow extends Frame {

    /**
     * Maps a lowercased single-term label to a Byte in which bit 1 holds the search box and bit 2
     * holds the wrap box.
     */
    private static Hashtable savedStates = new Hashtable();

    /**
     * Every constructed window is registered here, and dispose removes it.
     */
    static Vector windows = new Vector(3);

    public static Vector getOpenWindows() {
	return windows;
    }

    /**
     * Compares case-insensitively against the joined term label, checking the newest window first;
     * returns null when nothing matches.
     */
    public static SearchWindow findByTitle(String title) {
	for (int i = windows.size() - 1; i >= 0; i--) {
	    SearchWindow win = (SearchWindow) windows.elementAt(i);
	    if (win.title.toLowerCase().equals(title.toLowerCase())) {
		return win;
	    }
	}
	return null;
    }

    private Panel buttonPanel;
    private Checkbox wrapBox, searchBox;
    private StatusLabel statusLabel;

    private BoardView resultPane; // result pane

    private TextField inputField; // input field

    private AppSettings settings;
    private AnimationListener host;
    private String ownerName;
    private String title;
    private Vector terms;
    private Vector termLabels;
    /**
     * True only when there is exactly one term and the owner name matches it; see rebuildLabel.
     */
    private boolean singleMatch;

    private boolean pending = false;
    private boolean active = false;
    private int updateCount = 0;

    private String[] history = new String[32]; // input history stack (max depth 32)
    private int historyHead;   // top of stack
    private int historyOffset; // offset back from top of stack

    private String lastResult = null;

    public SearchWindow(AnimationListener host,
			AppSettings settings, String nickName, String title) {

	this.settings = settings;
	this.host = host;
	// The window is registered before its widgets exist, so static walkers can reach it while it
	// is still being built.
	windows.addElement(this);
	setLayout(new BorderLayout());
	setFont(settings.getFont());

	historyOffset = 0;
	historyHead = 0;
	history[0] = ""; // to ensure that it's non-null

	this.ownerName = nickName;
	this.title = title;
	this.terms = new Vector(2);
	this.termLabels = new Vector(2);
	// Sets title to the joined term labels through rebuildLabel, replacing the raw title that was
	// passed in.
	addTerms(title);

	buttonPanel = new Panel(new FlowLayout(FlowLayout.LEFT, 5, 0));

	statusLabel = new StatusLabel("");
	searchBox = new Checkbox(host.getString(76),true);
	searchBox.setFont(BoardView.createFont(false, false, 12));
	wrapBox = new Checkbox(host.getString(77),false);
	wrapBox.setFont(BoardView.createFont(false, false, 12));

	inputField = new TextField();
	inputField.setBackground(Color.white);
	inputField.setForeground(Color.black);

	resultPane = new BoardView(host, 1000, 5000, false, false, true);
	resultPane.display.configure(host, false, false, 14);
	resultPane.setOwner(this);
	resultPane.setViewSize(480, 280);
	resultPane.setOptions(false, true, false, false);

	buttonPanel.add(searchBox);
	buttonPanel.add(wrapBox);

	add(StringTable.get(197),buttonPanel);
	add(StringTable.get(108),resultPane);
	add(StringTable.get(203),inputField);

	applyTheme();

	move(150,80);
	pack();

	// Runs last because it needs both checkboxes to exist.
	restoreState();
    }

    public void saveState() {
	// Only single-term windows are saved, keyed by their lowercased label; for example, search on
	// and wrap off stores 1.
	if (termLabels.size() == 1)
	    savedStates.put(termLabels.elementAt(0).toString().toLowerCase(),
			    new Byte((byte) ((searchBox.getState() ? 1 : 0) |
					     (wrapBox.getState() ? 2 : 0 ))));
    }

    public void restoreState() {
	if (termLabels.size() == 1) {
	    Byte savedState = (Byte) savedStates
		.get(termLabels.elementAt(0).toString().toLowerCase());
	    if (savedState != null) {
		searchBox.setState((savedState.byteValue() & 1) != 0);
		wrapBox.setState((savedState.byteValue() & 2) != 0);
	    }
	}
    }

    public void focusInput() {
	if (inputField != null) {
	    inputField.requestFocus();
	}
    }

    // --------------------------------------------------------------------
    // Search state tracking
    // --------------------------------------------------------------------

    private final void startSearch() {
	pending = true;
	active = false;
    }

    /**
     * Only the first match after startSearch raises the alert (and only if the wrap box is
     * checked); later matches find active already true.
     */
    private final void finishSearch() {
	if (pending) {
	    if (wrapBox.getState() && ! active) {
		host.alert(StringTable.get(187));
	    }
	    active = true;
	    markUpdated();
	}
    }

    private final void resetSearch() {
	active = false;
	pending = false;
    }

    /**
     * Counts updates for the blinking title suffix, and notifies the host only while the window is
     * active.
     */
    public void markUpdated() {
	updateCount ++;
	updateTitle();
	if (active) {
	    host.windowUpdated(this);
	}
    }

    // --------------------------------------------------------------------
    // Search windows master
    // --------------------------------------------------------------------


    public static void broadcastMessage(String nick, String message) {
	// Walking backwards keeps the loop valid if a window removes itself from the list while being
	// called.
	for (int i = windows.size() - 1; i >= 0; i--) {
	    SearchWindow win = (SearchWindow) windows.elementAt(i);
	    win.showMessage(nick, message);
	}
    }

    public static boolean searchAll(boolean channel,
				    String sender,
				    String recipient,
				    String message) {
	boolean result = false;
	for (int i = windows.size() - 1; i >= 0; i--) {
	    SearchWindow win = (SearchWindow) windows.elementAt(i);
	    if (win.isMatching()) {
		// A bitwise OR so that every matching window is searched, with no short-circuit after the
		// first hit.
		result |= win.searchTerm(channel, sender, recipient, message);
	    }
	}
	return result;
    }

    // --------------------------------------------------------------------
    // Search matching
    // --------------------------------------------------------------------

    public void addTerms(String line) {
	parseTerms(line, true);
    }

    public void removeTerms(String line) {
	parseTerms(line, false);
    }

    public void parseTerms(String line, boolean adding) {
	// Splits on the same delimiter that makeKey appends; each token is trimmed, and empty tokens
	// are ignored by addTerm.
	StringTokenizer tokens = new StringTokenizer(line, StringTable.get(185));
	while (tokens.hasMoreTokens()) {
	    if (adding) {
		String nick = tokens.nextToken().trim();
		addTerm(nick);
	    }
	    else {
		String nick = tokens.nextToken().trim();
		removeTerm(nick);
	    }
	}
    }

    public void addTerm(String term) {
	// Duplicates are skipped through matchesTerm. terms and termLabels stay index-aligned, keys in
	// one and display text in the other.
	if (term.length() > 0 && ! matchesTerm(term)) {
	    terms.addElement(makeKey(term));
	    termLabels.addElement(term);
	    rebuildLabel();
	}
    }

    public void removeTerm(String term) {
	// The last remaining term is never removed, so a window always keeps at least one term.
	if (terms.size() > 1) {
	    int index = terms.indexOf(makeKey(term));
	    if (index >= 0) {
		terms.removeElementAt(index);
		termLabels.removeElementAt(index);
		rebuildLabel();
	    }
	}
    }

    /**
     * Wraps the lowercased term in the prefix and delimiter strings so matchesTerm can compare
     * whole wrapped keys.
     */
    private final String makeKey(String term) {
	return new StringBuffer(StringTable.get(182))
	    .append(term.toLowerCase())
	    .append(StringTable.get(185))
	    .toString();
    }

    private final void rebuildLabel() {
	// Recomputed on every add or remove, because either the term count or the owner match may
	// change.
	singleMatch = (terms.size() == 1 && matchesTerm(ownerName));

	String label = "";
	for (int i = 0; i < termLabels.size(); i ++) {
	    label = new StringBuffer(String.valueOf(label))
		.append(i > 0 ? StringTable.get(182) : "")
		.append(termLabels.elementAt(i))
		.toString();
	}
	title = label;
	updateTitle();
    }

    private final void updateTitle() {
	// While active, a marker prefix is shown, and the suffix appears only when bit 2 of
	// updateCount is clear: counts 0–3 show it, 4–7 hide it, so it blinks every four updates.
	setTitle(new StringBuffer(String.valueOf(
		   active ? StringTable.get(179) : "" ))
	    .append(host.getString(19)).append(title)
	    .append((active && (updateCount & 0x04) == 0) ? host.getString(88) : "")
	    .toString());
    }

    public static void refreshAll() {
	Vector windows = getOpenWindows();
	// Iterates backwards because applyTheme may dispose a window and remove it from this same
	// Vector.
	for (int i = windows.size() - 1; i >= 0; i--) {
	    SearchWindow win = (SearchWindow) windows.elementAt(i);
	    win.applyTheme();
	}

    }

    public void applyTheme() {
	// A closed settings object disposes the window instead of restyling it.
	if (settings.isClosed()) {
	    dispose();
	}
	else {
	    Color fore = settings.getContext().getTextColor();
	    Color bg = settings.getContext().getBackgroundColor();

	    searchBox.setBackground(bg);
	    searchBox.setForeground(fore);
	    wrapBox.setBackground(bg);
	    wrapBox.setForeground(fore);
	    statusLabel.setBackground(bg);
	    buttonPanel.setBackground(bg);

	    BoardView s = settings.getContext();

	    // copy the main view's display settings
	    resultPane.setTextColor(fore);
	    resultPane.setBackgroundColor(bg);
	    resultPane.hyphenBreaks = s.hyphenBreaks;
	    resultPane.accent = s.accent;
	    resultPane.display.setBackground(s.getBackgroundColor());
	    resultPane.display.repaint();
	    resultPane.ptime = s.ptime;
	    resultPane.stime = s.stime;
	    resultPane.separator = s.separator;
	    resultPane.showLabels = true;
	    resultPane.repaint();

	}
    }

    // --------------------------------------------------------------------
    // Message processing
    // --------------------------------------------------------------------

    public boolean isMatching() {
	return singleMatch;
    }

    public void showMessage(String nick, String message) {
	// Writes to the pane only when the nick matches one of this window's terms.
	if (matchesTerm(nick)) {
	    resultPane.appendLine(new StringBuffer(StringTable.get(177))
			     .append(resultPane.separator)
			     .append(StringTable.get(177))
			     .append(message)
			     .toString());
	}
    }

    public boolean searchCurrent(boolean channel, String sender,
				 String message) {
	if (searchBox.getState()) {
	    return searchText(channel, sender, sender, message, true);
	}
	else {
	    return false;
	}
    }

    public boolean searchTerm(boolean channel, String sender,
			      String key, String message) {
	// With a null key, the result of searchCurrent is discarded and false is returned.
	if (key == null) {
	    searchCurrent(channel, sender, message);
	    return false;
	}
	else return searchText(channel, sender, key, message, false);
    }

    public boolean searchText(boolean channel, String sender, String key,
			      String message, boolean string) {
	boolean result = false;
	String keyShort = key.toLowerCase();	

	// For single-match windows, a hit is a case-insensitive substring of the message; otherwise &&
	// binds tighter, so the test is: sender matches, or the sender is the owner and the key
	// matches.
	if (singleMatch) {
	    if ( message.toLowerCase().indexOf(keyShort.toLowerCase()) != -1) {
		finishSearch();
		resultPane.appendLine(new StringBuffer(StringTable.get(172))
				 .append(sender)
				 .append(StringTable.get(174))
				 .append(message)
				 .toString());
		result = true;
	    }
	}
	else if (matchesTerm(sender) || 
		 sender.toLowerCase().equals(ownerName.toLowerCase()) 
		 && matchesTerm(keyShort)) {

	    String out = host.formatMessage(sender, key, message, string, "", this, false, false);
	    // A formatted line identical to the previous one is not appended again, though it still
	    // counts as a match.
	    if (! out.equals(lastResult)) {

		resultPane.addMessage(out, channel, true);
		finishSearch();
		lastResult = out;
	    }
	    result = true;
	} 
	return result;
	
    }

    final boolean matchesTerm(String term) {
	String termKey = makeKey(term);
	for (int i = 0; i < terms.size(); i ++) {
	    // True when the wrapped key of the given term contains any stored wrapped key.
	    if (termKey.indexOf((String) terms.elementAt(i)) >= 0) {
		return true;
	    }
	}
	return false;
    }

    // --------------------------------------------------------------------
    // Event handling
    // --------------------------------------------------------------------

    public void dispose() {
	// Unregisters from both the static list and the host before the native frame is released.
	windows.removeElement(this);
	AnimationListener.removeWindow(this);
	super.dispose();
    }
    
    public boolean action(Event evt, Object arg) {
	if (evt.target==inputField) {
	    String orig = inputField.getText();
	    String text = host.preprocessInput(inputField.getText()).trim();
	    if (text.length() > 0) {
		// Whether the trimmed input is a single character is recorded before any prefix is added,
		// and is passed on to processCommand.
		boolean simple = text.length() == 1;
		// Input without the command prefix is turned into a line addressed to this window's title.
		if (! text.startsWith(StringTable.get(164))) {
		    text = new StringBuffer(StringTable.get(166))
			.append(title)
			.append(StringTable.get(170))
			.append(text)
			.toString();
		}
		// The field is cleared whether or not the command succeeds, but history records the
		// unprocessed text only on success.
		inputField.setText("");
		// A bitwise | is used so processCommand runs even when executeCommand succeeds.
		if (AnimationListener.executeCommand(host, settings, this, resultPane,
					 text, true)
		    | settings.processCommand(text, false, simple)) {

		    history[historyHead++] = orig;
		    // Wraps the head within 0–31; for example, writing at 31 moves the head to 32, which
		    // becomes 0, and that slot is blanked for new input.
		    historyHead &= 31;
		    history[historyHead] = "";
		    historyOffset = 0;
		    return true;
		}
	    }
	}
	return super.action(evt, arg);
    }

    public void processEvent(AWTEvent e) {
	if (e.getSource() == this
	    && e instanceof WindowEvent
            && e.getID() == Event.WINDOW_DESTROY) {

	    // Converts the window-closing event into an old-style WINDOW_DESTROY event so that
	    // handleEvent disposes the window.
	    handleEvent(new Event(null, Event.WINDOW_DESTROY, null));
	}
	else {
	    super.processEvent(e);
	}
    }

    public boolean handleEvent(Event evt) {
	boolean result = true;
	if (evt.id == Event.WINDOW_MOVED
	    || evt.id == Event.WINDOW_DEICONIFY
	    || evt.id == Event.WINDOW_EXPOSE
	    || evt.id == Event.GOT_FOCUS) {

	    // Regaining attention clears pending and active, so later matches neither alert nor notify
	    // the host until focus is lost again.
	    resetSearch();
	    if (evt.target instanceof Checkbox) {
		host.focusWindow(this);
	    }
	    else {
		inputField.requestFocus();
	    }
	}
	else if (evt.id == Event.LOST_FOCUS) {
	    resultPane.clearSelection();
	    // Marks the window pending so the next match calls finishSearch.
	    startSearch();
	}
	else if (evt.id == Event.WINDOW_DESTROY) {
	    dispose();
	}
	else if (evt.id == Event.KEY_PRESS && evt.target == inputField &&
		 evt.key == 1 && evt.controlDown()) {
	    inputField.selectAll(); // Ctrl+A
	}
	else if (evt.id == Event.KEY_ACTION && evt.target == inputField) {
	    // browse the input history with the cursor keys
	    if  (evt.key == Event.UP &&
		 historyOffset < 31) {

		if (historyOffset == 0) {
		    // The text being typed is saved in the head slot before leaving it, so DOWN can return
		    // to it.
		    history[historyHead] = inputField.getText();
		}
		historyOffset++;
	    }
	    else if (evt.key == Event.DOWN &&
		     historyOffset > 0) {
		historyOffset--;
	    }
	    else return super.handleEvent(evt);

	    // Masking wraps backwards: with the head at 0 and offset 1, this reads slot 31.
	    String hist = history[((historyHead - historyOffset) & 31)];
	    if (hist==null) {
		// A slot that was never written is null, so the offset steps back and the field keeps its
		// text.
		historyOffset--;
	    }
	    else {
		inputField.setText(hist);
	    }
	}
	else result = super.handleEvent(evt);
	
	// Any event aimed at a checkbox re-saves both states, so the table follows the user's changes.
	if (evt.target == searchBox || evt.target == wrapBox) {
	    saveState();
	}
	return result;
    }

}
