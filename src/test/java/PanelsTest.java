import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PanelsTest extends Fx {
	static final String DETAIL = "detail lobby 941=Vote 863=60 879=90 901=10 926=true 947=10 957=2 978=2 591=pick#819 "
			+ "1000=1 722.214=Go 722.225=go 1016.214=alice 1016.1027=3 1016.214=bob 1016.1027=1 1038=first 1047=ready";

	static class Sub implements Subscription {
		Vector got = new Vector();
		boolean cancelled;

		public String getKey() {
			return "feed";
		}

		public void cancel() {
			cancelled = true;
		}

		public void receive(DataRecord data) {
			got.addElement(data);
		}
	}

	static TaskPanel detail(GameFrame f) {
		return (TaskPanel) find(f, TaskPanel.class);
	}

	// Members as the server reports them, with caption, pictures, flags; their clicks.
	@Test
	public void memberPanel() throws Exception {
		GameFrame f = c.openRoom("lobby");
		BoardPanel p = f.boardPanels[0];
		for (String name : new String[] { "bob", "carol", "dave" })
			push(c, "join lobby 0 " + name);
		push(c, "leave lobby 0 dave");
		assertEquals(Arrays.asList("bob", "carol"), Arrays.asList(p.getDictionary()));
		String png = picture();
		push(c, "image lobby 0 bob " + png + " 7");
		push(c, "icon lobby 0 carol " + png);
		push(c, "flag lobby 0 carol 1");
		Vector items = (Vector) get(p, "items");
		BoardPanel.Item bob = (BoardPanel.Item) items.elementAt(0), carol = (BoardPanel.Item) items.elementAt(1);
		assertTrue(bob.image != null && bob.value.intValue() == 7 && carol.icon != null);
		assertEquals(Arrays.asList("carol"), Arrays.asList(p.getPrefix()));
		push(c, "clear lobby 0");
		assertTrue(bob.image == null && carol.icon == null);
		clickItem(p, 5, 5, 0);
		assertEquals(S(1227) + "bob", c.last());
		clickItem(p, 5, 5, Event.SHIFT_MASK);
		assertEquals("bob", input(f).getText());
		clickItem(p, 5, 5, Event.META_MASK);
		assertNotNull(SearchWindow.findByTitle("bob"));
		assertEquals(1, c.sent.size());
		push(c, "caption lobby 0 Members here");
		push(c, "hint lobby quiet");
		assertEquals("Members here", get(p, "caption"));
		assertEquals("quiet", get(p, "hint"));
	}

	// The extra panel's clicks go through its command table; the extra button clicks it.
	@Test
	public void extraPanel() {
		GameFrame f = c.openRoom("lobby");
		push(c, "extra lobby 1.11=#1470 1.15=go 1.11=r 1.15=#1227");
		assertTrue(f.boardPanels[1].isShowing());
		f.extraButton.postEvent(new Event(f.extraButton, Event.ACTION_EVENT, f.extraButton.getLabel()));
		assertEquals("go" + S(115), c.last());
		push(c, "join lobby 1 dave");
		clickItem(f.boardPanels[1], 5, 5, 0);
		assertEquals(S(1227) + "dave", c.last());
		push(c, "extra lobby");
		assertNull(f.extraButton);
		assertFalse(f.boardPanels[1].isShowing());
	}

	// A detail panel from a record: header, action, timer, bars, log, status, row clicks, updates.
	@Test
	public void detailPanel() {
		GameFrame f = c.openRoom("lobby");
		push(c, DETAIL);
		TaskPanel t = detail(f);
		assertTrue(t.isShowing());
		assertEquals("Vote", ((MenuItem) get(t, "titleField")).getText());
		assertEquals(S(853) + 4 + S(164) + 10 + S(855) + S(857), ((MenuItem) get(t, "summaryField")).getText());
		MenuItem timer = (MenuItem) get(t, "timerField");
		assertTrue(timer.getRemainingTime() > 55000);
		ColorScheme theme = (ColorScheme) get(t, "theme");
		assertSame(theme.getPrimaryColors(), ((Vector) get(t, "colors")).elementAt(0));
		assertSame(theme.getHighlightColors(), ((Vector) get(t, "colors")).elementAt(1));
		BoardView log = (BoardView) get(t, "logPanel");
		assertEquals("first\n", text(log));
		BufferedImage shot = new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB);
		log.display.draw(shot.getGraphics(), 9, 9);
		assertNotEquals(log.getTextColor().getRGB(), shot.getRGB(0, 0));
		assertEquals("ready\n", text((BoardView) get(t, "statusPanel")));
		click(button(t, "Go"));
		assertEquals("go", c.last());
		click(t.chart, 10, 27);
		assertEquals(S(164) + "pickbob", c.last());
		push(c, "refresh lobby 1067 863=10");
		assertTrue(timer.getRemainingTime() < 51000);
		push(c, "refresh lobby 1090 1038=again 1047=set");
		assertEquals("again\n", text((BoardView) get(t, "logPanel")));
		push(c, "refresh lobby progress 1038=more 1047=done 1016.214=carol 1016.1027=2");
		assertEquals(Arrays.asList("alice", "bob", "carol"), get(t, "names"));
		assertEquals("again\nmore\n", text((BoardView) get(t, "logPanel")));
		assertEquals("done\n", text((BoardView) get(t, "statusPanel")));
		push(c, "finish lobby");
		assertEquals(0, timer.getRemainingTime());
		assertFalse(button(t, "Go").isEnabled());
	}

	// Rules of the detail panel's bars: peak only rises, ties, reachable rows, finish, over-limit.
	@Test
	public void barColouringAndPeak() {
		GameFrame f = c.openRoom("lobby");
		push(c, "detail lobby 947=10 1016.214=a 1016.1027=4 1016.214=b 1016.1027=1");
		TaskPanel t = detail(f);
		ColorScheme th = (ColorScheme) get(t, "theme");
		Vector colors = (Vector) get(t, "colors");
		assertTrue(t.addEntry("c", 4));
		assertEquals(Arrays.asList(th.getAccentColors(), th.getShadowColors(), th.getAccentColors()), colors);
		assertFalse(t.addEntry("a", 2));
		assertEquals(7, get(t, "total"));
		assertEquals(4, get(t, "peak"));
		assertEquals(Arrays.asList(th.getHighlightColors(), th.getHighlightColors(), th.getPrimaryColors()), colors);
		assertEquals(false, get(t, "overLimit"));
		t.finish();
		assertEquals(Arrays.asList(th.getShadowColors(), th.getShadowColors(), th.getPrimaryColors()), colors);
		assertEquals(true, get(t, "overLimit"));
	}

	// A theme record restyles the detail panel; colour states rebuild the button bar.
	@Test
	public void themeAndStates() {
		GameFrame f = c.openRoom("lobby");
		push(c, "theme lobby 357.375.219=Sunny 450.481.r=1");
		push(c, DETAIL);
		TaskPanel t = detail(f);
		assertEquals("Sunny", ((ColorScheme) get(t, "theme")).getName());
		push(c, "theme lobby 357.375.219=Dusk 450.481.r=2");
		assertEquals(new Color(2, 0, 0), ((java.awt.Component) get(t, "mainPanel")).getBackground());
		push(c, "buttons lobby 722.214=Hi 722.225=hi");
		ActionButton before = button(f, "Hi");
		push(c, "states lobby 252.r=200 252.g=100");
		ActionButton after = button(f, "Hi");
		assertNotSame(before, after);
		assertEquals(new Color(164, 64, 0), after.getParent().getParent().getBackground());
	}

	// The button bar from records: sides by enum, gauges, old gauges handed on, clicks.
	@Test
	public void buttonBar() {
		GameFrame f = c.openRoom("lobby");
		String bar = "buttons lobby 722.214=Hello 722.225=hello 722.703=1 722.214=Left 722.225=left "
				+ "gauge.722.214=Level gauge.722.225=lvl gauge.729=5 gauge.748=10 gauge.769=1";
		push(c, bar);
		ActionButton hello = button(f, "Hello"), level = button(f, "Level");
		assertEquals(FlowLayout.RIGHT, ((FlowLayout) hello.getParent().getLayout()).getAlignment());
		assertEquals(FlowLayout.LEFT, ((FlowLayout) button(f, "Left").getParent().getLayout()).getAlignment());
		assertSame(button(f, "Left").getParent(), level.getParent());
		assertEquals(Arrays.asList(5, 10, 1), Arrays.asList(get(level, "value"), get(level, "maximum"), get(level, "minimum")));
		click(hello);
		assertEquals("hello", c.last());
		push(c, bar);
		assertNotSame(level, button(f, "Level"));
		assertNull(get(level, "command"));
	}

	// Subscriptions keyed (a replaced one cancelled), deliveries, held objects on close.
	@Test
	public void trackedObjects() {
		GameFrame f = c.openRoom("lobby");
		push(c, DETAIL);
		push(c, "track lobby feed");
		push(c, "deliver lobby feed progress 1016.214=zed 1016.1027=4");
		assertTrue(((Vector) get(detail(f), "names")).contains("zed"));
		Sub a = new Sub(), b = new Sub();
		f.trackObject(a);
		f.trackObject(b);
		assertTrue(a.cancelled);
		push(c, "deliver lobby - 1067 863=5");
		push(c, "deliver lobby feed 1067 863=6");
		assertEquals(2, b.got.size());
		assertEquals(6, ((DataRecord) b.got.elementAt(1)).getInt(S(863)));
		push(c, "hold lobby 1067 863=2");
		f.dispose();
		assertTrue(b.cancelled);
		assertEquals(1, c.delivered.size());
	}

	// A session mark from the server, and one read from an 8-pixel image fed to the frame;
	// an image that fails before its size is known marks nothing.
	@Test
	public void sessionMarks() throws Exception {
		GameFrame f = c.openRoom("lobby");
		push(c, "session lobby 4242");
		assertTrue(c.sessionMarked && BoardView.sessionIds.contains(4242L));
		MemoryImageSource src = new MemoryImageSource(8, 1, new int[] { 8, 7, 6, 5, 4, 3, 2, 1 }, 0, 8);
		f.imageSource = src;
		f.imageComplete(ImageConsumer.IMAGEERROR);
		f.imageSource = src;
		src.startProduction(f);
		assertTrue(BoardView.sessionIds.contains(0x0102030405060708L));
		assertNull(f.imageSource);
		File png = File.createTempFile("mark", ".png");
		png.deleteOnExit();
		BufferedImage mark = new BufferedImage(8, 1, BufferedImage.TYPE_INT_RGB);
		mark.setRGB(0, 0, 1);
		mark.setRGB(1, 0, 2);
		ImageIO.write(mark, "png", png);
		push(c, "picture lobby " + png);
		waitFor(() -> BoardView.sessionIds.contains(513L));
		push(c, "picture lobby " + png + ".missing");
		assertNull(f.imageSource);
	}
}
