import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.TextField;
import java.util.Arrays;

import org.junit.Test;

public class ConversationTest extends Fx {
	static String typeAll(TextField in, String... lines) {
		for (String line : lines) {
			in.setText(line);
			in.postEvent(new Event(in, Event.ACTION_EVENT, line));
		}
		return in.getText();
	}

	static String keys(TextField in, int... keys) {
		String seen = "";
		for (int key : keys) {
			post(in, Event.KEY_ACTION, key, 0);
			seen += in.getText() + ",";
		}
		return seen;
	}

	// A private message opens a conversation window showing that member's lines; its input,
	// history, saved checkbox states, alert and title marker after focus loss, added and removed terms.
	@Test
	public void privateConversation() throws Exception {
		GameFrame f = c.openRoom("lobby");
		push(c, "say lobby bob #166alice#170psst");
		SearchWindow w = SearchWindow.findByTitle("bob");
		assertTrue(w.isShowing());
		push(c, "say lobby bob hello all");
		push(c, "say lobby carol not for bob");
		String shown = text((BoardView) get(w, "resultPane"));
		assertTrue(shown.contains("psst") && shown.contains("hello all") && !shown.contains("not for"));
		TextField in = (TextField) find(w, TextField.class);
		typeAll(in, "hey");
		assertEquals(S(166) + "bob" + S(170) + "hey", c.last());
		assertEquals("hey,", keys(in, Event.UP));
		Checkbox wrap = (Checkbox) get(w, "wrapBox");
		wrap.setState(true);
		wrap.postEvent(new Event(wrap, Event.ACTION_EVENT, Boolean.TRUE));
		EventQueue.invokeAndWait(() -> {
			w.postEvent(new Event(w, Event.LOST_FOCUS, null));
			push(c, "say lobby bob #166alice#170again");
		});
		assertEquals(Arrays.asList(S(187)), c.alerts);
		assertEquals(S(179) + c.text(19) + "bob" + c.text(88), w.getTitle());
		w.addTerms("carol");
		w.removeTerms("bob");
		assertTrue(w.getTitle().contains(c.text(19) + "carol"));
		w.dispose();
		assertTrue(((Checkbox) get(c.openConversation(f, "bob"), "wrapBox")).getState());
	}

	// Rules of conversation windows: whole-term matching, the last term kept, own-name search, history ring.
	@Test
	public void termMatchingAndHistory() {
		GameFrame f = c.openRoom("lobby");
		SearchWindow w = c.openConversation(f, "bob");
		assertTrue(w.matchesTerm("BOB"));
		assertFalse(w.matchesTerm("bobby") || w.matchesTerm("bo"));
		w.addTerms("carol" + S(185) + " dave");
		assertTrue(w.matchesTerm("carol") && w.matchesTerm("dave"));
		w.removeTerms("bob" + S(185) + "carol" + S(185) + "dave");
		assertTrue(w.matchesTerm("dave") && !w.matchesTerm("bob") && !w.matchesTerm("carol"));
		SearchWindow own = new SearchWindow(c, f, "alice", "Alice");
		assertTrue(own.isMatching() && !w.isMatching());
		assertTrue(SearchWindow.searchAll(false, "zed", "ALICE", "ping alice now"));
		assertFalse(SearchWindow.searchAll(false, "zed", "alice", "nothing here"));
		assertTrue(text((BoardView) get(own, "resultPane")).contains("ping alice now"));
		TextField in = (TextField) find(w, TextField.class);
		typeAll(in, "one", "two", "three");
		in.setText("live");
		int up = Event.UP, down = Event.DOWN;
		assertEquals("three,two,one,one,two,three,live,", keys(in, up, up, up, up, down, down, down));
	}
}
