import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.TextField;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class RoomWindowTest extends Fx {
	// The room window opens with title, board view, member panel, input field and buttons.
	@Test
	public void roomWindowOpens() throws Exception {
		GameFrame f = c.openRoom("lobby");
		// A second open of the same room returns the same window.
		assertSame(f, c.openRoom("lobby"));
		assertEquals(c.text(72) + "lobby" + c.text(71) + "alice", f.getTitle());
		assertTrue(f.isShowing() && f.boardView.isShowing() && f.boardPanels[0].isShowing());
		assertTrue(input(f).isShowing() && input(f).isEditable());
		assertTrue(f.passButton.isShowing() && f.undoButton.isShowing() && f.redoButton.isShowing());
		assertEquals(f.boardView.getBackgroundColor(), f.boardView.display.getBackground());
		c.banner = picture();
		GameFrame b = c.openRoom("hall");
		assertTrue(b.bannerView.isShowing());
		assertNotNull(get(b.bannerView, "image"));
	}

	// A too-long line warns, repeats are dropped, selected members make a line private, a
	// clicked word goes into the input.
	@Test
	public void inputRules() throws Exception {
		GameFrame f = c.openRoom("lobby");
		push(c, "say lobby bob words");
		// The click only lands on a word once the line is shown, so wait for it.
		waitFor(() -> !((Vector) get(f.boardView.display, "shown")).isEmpty());
		click(f.boardView.display, 5, 5);
		assertEquals("bob", input(f).getText());
		// 4097 chars exceed the limit: nothing is sent, the text(69) warning is shown and the line
		// stays in the input.
		char[] big = new char[4097];
		Arrays.fill(big, 'x');
		type(f, new String(big));
		assertTrue(c.sent.isEmpty());
		assertTrue(text(f.boardView).contains(c.text(69)));
		assertEquals(new String(big), input(f).getText());
		type(f, "hi");
		type(f, "hi");
		type(f, "yo");
		// "hi" is dropped even after "yo", because a repeat anywhere in the recent window counts.
		type(f, "hi");
		assertEquals(Arrays.asList("hi", "yo"), c.sent);
		push(c, "join lobby 0 bob");
		push(c, "join lobby 0 carol");
		// With bob flagged, the typed line goes to bob alone, addressed with S(166) and S(170).
		push(c, "flag lobby 0 bob 1");
		type(f, "psst");
		assertEquals(S(166) + "bob" + S(170) + "psst", c.last());
	}

	// Rules of processCommand: the length limit's edge, case-blind repeats, the 5 s window.
	@Test
	public void processCommandRules() {
		GameFrame f = c.openRoom("lobby");
		f.setMaxLength(5);
		// The limit is inclusive: 5 chars are sent, 6 are not.
		type(f, "12345");
		type(f, "123456");
		type(f, "Hey");
		type(f, "hEY");
		// A blank line is never sent.
		type(f, "  ");
		assertEquals(Arrays.asList("12345", "Hey"), c.sent);
		type(f, "other");
		type(f, "Hey");
		assertEquals(3, c.sent.size());
		// Moving the time of "Hey" 6 s back puts it outside the 5 s window, so it is sent again.
		f.commandTimes.setElementAt(new Long(System.currentTimeMillis() - 6000), f.commandHistory.indexOf("Hey"));
		type(f, "Hey");
		assertEquals("Hey", c.last());
	}

	// Up/Down recall, Tab/Ctrl-Tab cycle recent commands, Esc/Shift-Tab complete, Ctrl-A.
	@Test
	public void historyAndCompletion() {
		GameFrame f = c.openRoom("lobby");
		TextField in = input(f);
		type(f, "one");
		type(f, "two");
		in.setText("draft");
		String seen = "";
		// Up stops at the oldest line; Down past the newest brings back the unsent draft.
		int[] keys = { Event.UP, Event.UP, Event.UP, Event.DOWN, Event.DOWN };
		for (int key : keys) {
			post(in, Event.KEY_ACTION, key, 0);
			seen += in.getText() + ",";
		}
		assertEquals("two,one,one,two,draft,", seen);
		// Private lines make their senders' addresses the recent commands Tab cycles through.
		push(c, "say lobby bob #166alice#170hi");
		push(c, "say lobby amy #166alice#170yo");
		String bob = S(166) + "bob" + S(170), amy = S(166) + "amy" + S(170);
		in.setText("hi");
		// Tab puts the newest sender's address before the text, so amy's comes before bob's;
		// Ctrl-Tab steps back.
		post(in, Event.KEY_PRESS, '\t', 0);
		assertEquals(amy + "hi", in.getText());
		post(in, Event.KEY_PRESS, '\t', 0);
		assertEquals(bob + "hi", in.getText());
		post(in, Event.KEY_PRESS, '\t', Event.CTRL_MASK);
		assertEquals(amy + "hi", in.getText());
		push(c, "join lobby 0 bobby");
		push(c, "join lobby 0 bonnie");
		in.setText("hi bob");
		in.setCaretPosition(6);
		// Key 27 is Esc; it completes only the word before the caret.
		post(in, Event.KEY_PRESS, 27, 0);
		assertEquals("hi bobby ", in.getText());
		in.setText("hi BON");
		in.setCaretPosition(6);
		// Completion is case-blind and uses the member's spelling.
		post(in, Event.KEY_PRESS, '\t', Event.SHIFT_MASK);
		assertEquals("hi bonnie ", in.getText());
		post(in, Event.KEY_PRESS, 1, Event.CTRL_MASK);
		assertEquals("hi bonnie ", in.getSelectedText());
	}

	// Pass, undo, redo (one per 2 s), the name button, the side panel's join button.
	@Test
	public void buttons() {
		GameFrame f = c.openRoom("lobby");
		click(f.passButton);
		// Only one of these two clicks is sent, while the other rooms' buttons below still send,
		// so the 2 s limit holds per window.
		click(f.undoButton);
		assertEquals(Arrays.asList(S(1431)), c.sent);
		click(c.openRoom("hall").undoButton);
		click(c.openRoom("den").redoButton);
		click(f.nameButton);
		assertEquals(Arrays.asList(S(1431), S(1450), S(1437), S(1214) + "alice"), c.sent);
		push(c, "entries lobby 1 games chess");
		assertEquals(2, f.entryChoice.getItemCount());
		f.entryChoice.select(0);
		click(f.joinButton);
		assertEquals(S(1214) + "games", c.last());
		// The second entry opens a conversation window instead of sending, so the count stays 5.
		f.entryChoice.select(1);
		click(f.joinButton);
		assertNotNull(SearchWindow.findByTitle("chess"));
		assertEquals(5, c.sent.size());
	}

	// The server closes the room (input off, close button), opens it again, the button closes.
	@Test
	public void roomClosedByServer() {
		GameFrame f = c.openRoom("lobby");
		push(c, "close lobby Gone for now");
		// A closed room makes the input read-only and shows the reason; lines typed then are not
		// sent.
		assertFalse(input(f).isEditable());
		assertEquals("Gone for now", input(f).getText());
		type(f, "hello");
		assertTrue(c.sent.isEmpty());
		push(c, "open lobby");
		assertTrue(input(f).isEditable());
		assertEquals("", input(f).getText());
		push(c, "close lobby Bye");
		click(button(f, c.text(118)));
		assertFalse(f.isDisplayable());
		assertNull(c.rooms.get("lobby"));
	}

	// Typed overlay toggles show their feedback; notices alert or post text(17)/text(20).
	@Test
	public void overlayTogglesAndNotices() {
		GameFrame f = c.openRoom("lobby");
		// These four toggles stay local: nothing is sent and each posts its feedback line.
		for (int id : new int[] { 1239, 1262, 1300, 1340 })
			type(f, S(id));
		assertTrue(f.showNumbers && f.showCoordinates && f.showTerritory && f.showCountry);
		assertTrue(c.sent.isEmpty());
		assertTrue(text(f.boardView).contains(S(1245) + "\n" + S(1269) + "\n" + S(1307) + "\n" + S(1348)));
		type(f, S(1408));
		assertTrue(f.showMarks);
		// Owner marks switch plain marks off; both lines still go to the room.
		type(f, S(1427) + "x");
		assertTrue(f.showOwnerMarks && !f.showMarks);
		assertEquals(Arrays.asList(S(1408), S(1427) + "x"), c.sent);
		assertTrue(text(f.boardView).endsWith(c.text(50) + "\n" + c.text(52) + "\n"));
		push(c, "notice lobby 0 there");
		assertEquals(1, c.alerts.size());
		GameFrame g = c.openRoom("hall");
		type(g, S(1262));
		type(g, S(1340));
		push(c, "notice hall 0 there");
		push(c, "notice hall 1 there");
		// Only the second hall notice is sent, with S(1598) in text(17) replaced by the notice
		// text.
		assertEquals(c.text(17).replace(S(1598), "there"), c.last());
		assertEquals(3, c.sent.size());
	}

	// Closing saves the layout (the room's next window opens there) and closes its conversations.
	@Test
	public void closeRoomWindow() throws Exception {
		GameFrame f = c.openRoom("lobby");
		place(f, 100, 120);
		SearchWindow w = c.openConversation(f, "bob");
		f.dispose();
		assertTrue(f.closed);
		// Closing the room window also closes its conversation windows.
		assertFalse(w.isDisplayable());
		assertNull(SearchWindow.findByTitle("bob"));
		GameFrame g = c.openRoom("lobby");
		assertNotSame(f, g);
		assertEquals(new Rectangle(100, 120, 500, 400), g.getBounds());
		// A close that hands on a held object saves the window's centre; one that does not, its corner.
		push(c, "hold lobby 1067 863=2");
		place(g, 300, 200);
		g.dispose();
		GameFrame h = c.openRoom("lobby");
		assertEquals(new Point(300, 200), h.getLocation());
		place(h, 400, 500);
		h.dispose();
		assertEquals(new Rectangle(400, 500, 500, 400), c.openRoom("lobby").getBounds());
	}

	// Moves a window to x, y at 500 x 400 once the window system is idle, so late events of its
	// opening do not move it back.
	static void place(Frame w, int x, int y) throws Exception {
		Robot robot = new Robot();
		robot.waitForIdle();
		w.setBounds(x, y, 500, 400);
		robot.waitForIdle();
	}

	// A typed local command opens a conversation instead of going to the room.
	@Test
	public void localCommand() {
		GameFrame f = c.openRoom("lobby");
		type(f, S(1231) + " bob");
		assertTrue(c.sent.isEmpty());
		assertTrue(SearchWindow.findByTitle("bob").isShowing());
		assertTrue(c.getHighlightNames().contains("bob"));
		// The local command is kept in the history though it was not sent.
		post(input(f), Event.KEY_ACTION, Event.UP, 0);
		assertEquals(S(1231) + " bob", input(f).getText());
		type(f, S(1231));
		// Without a name the same word goes to the room.
		assertEquals(S(1231), c.last());
	}
}
