import static org.junit.Assert.*;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Label;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class PartsTest extends Fx {
	/**
	 * Every record in these tests is built and parsed against this one schema, so field paths in
	 * the pairs must exist in it.
	 */
	static final DataRecord SCHEMA = AnimationListener.schema;

	static DataRecord record(String type, String pairs) {
		return SCHEMA.parseBytes(RoomServer.encode(type, pairs));
	}

	// Records from bytes (children, lists, enums, the null marker), back to bytes, serialize, buildMap.
	@Test
	public void dataRecords() {
		byte[] bytes = RoomServer.encode("detail",
				"941=Vote 863=60 926=true 722.214=Go 722.703=1 1016.214=al 1016.1027=3 1016.214=bo 1016.1027=1 1038=a 1038=b");
		DataRecord r = SCHEMA.parseBytes(bytes);
		assertTrue(r.isTypeNamed("detail"));
		assertEquals("Vote", r.getString(S(941)));
		assertEquals(60, r.getInt(S(863)));
		assertTrue(r.getBoolean(S(926)));
		// A string field left out of the pairs reads back as null, not as "".
		assertNull(r.getString(S(1047)));
		assertEquals("Go", r.getChild(S(722)).getString(S(214)));
		assertTrue(r.getChild(S(722)).matchesValue(S(703), S(716)));
		assertEquals(1, ((DataRecord) r.getList(S(1016)).elementAt(1)).getInt(S(1027)));
		assertEquals(Arrays.asList("a", "b"), r.getList(S(1038)));
		// The written bytes must equal the parsed ones exactly, so field order and list markers
		// survive the round trip.
		assertArrayEquals(bytes, SCHEMA.toBytes(r));
		String text = SCHEMA.serialize(r);
		// serialize gives one char per byte; the mask turns the signed byte into the 0 to 255
		// value that char holds.
		assertEquals(bytes.length, text.length());
		assertEquals(bytes[bytes.length - 1] & 0xFF, text.charAt(text.length() - 1));
		// The n-th 1.11 value pairs with the n-th 1.15 value, so two list elements give two map
		// entries.
		Hashtable map = SCHEMA.buildMap(record("extra", "1.11=k 1.15=v 1.11=x 1.15=y"));
		assertEquals("v", map.get("k"));
		assertEquals("y", map.get("x"));
	}

	// Rules of the null marker: null, empty, a lone marker and a leading marker all round-trip.
	@Test
	public void nullMarkerRoundTrip() {
		DataRecord r = record("progress", "1038=x 1016.214=al");
		// Each value here must come back unchanged, so toBytes has to tell it apart from a null
		// field.
		r.putString(S(1038), "\0lead");
		r.putString(S(1047), "");
		r.getChild(S(1016)).putString(S(214), "\0");
		DataRecord back = SCHEMA.parseBytes(SCHEMA.toBytes(r));
		assertEquals("\0lead", back.getString(S(1038)));
		assertEquals("", back.getString(S(1047)));
		assertEquals("\0", back.getChild(S(1016)).getString(S(214)));
		// Setting the field to null must read back as null again, not as the "" stored before.
		r.putChild(S(1047), null);
		assertNull(SCHEMA.parseBytes(SCHEMA.toBytes(r)).getString(S(1047)));
	}

	// The default colours, a theme record, colour states.
	@Test
	public void colorScheme() {
		ColorScheme d = new ColorScheme();
		assertEquals(S(338), d.getName());
		assertEquals(new Color(0xE20018), d.getPrimaryColors()[0]);
		assertNull(d.getImagePath());
		ColorScheme t = new ColorScheme();
		// A colour channel left out stays 0, as in new Color(250, 0, 0) from r=250 alone.
		t.load(record("theme", "357.375.219=Sunny 357.388.275.290.r=250 450.470.g=7 450.542.219=bg.png 450.570=true "
				+ "612.b=9 644.r=100 667.686.g=40"));
		assertEquals("Sunny", t.getName());
		assertEquals(new Color(250, 0, 0), t.getPrimaryColors()[0]);
		assertEquals(new Color(0, 7, 0), t.getFocusColor());
		assertEquals("bg.png", t.getImagePath());
		assertTrue(t.isStretched());
		assertEquals(new Color(0, 0, 9), t.getOutlineColor());
		assertEquals(new Color(136, 36, 36), t.getPressedBaseColors()[0]);
		assertEquals(new Color(0, 4, 0), t.getDisabledColors()[9]);
		t.loadColorStates(record("states", "239.r=50 252.g=200 262.b=100"));
		assertEquals(new Color(14, 0, 0), t.getNormalColors()[9]);
		assertEquals(new Color(34, 20, 20), t.getNormalLightColors()[9]);
		assertEquals(new Color(0, 164, 0), t.getCheckedColors()[9]);
		assertEquals(new Color(0, 0, 64), t.getHoverColors()[9]);
	}

	// Rule of ColorScheme.load: a failure in the background group restores all four of its defaults.
	@Test
	public void colorSchemeFallback() {
		DataRecord r = record("theme", "450.542.219=bg.png 450.591=Serif 450.481.r=5 612.b=9");
		ColorScheme t = new ColorScheme();
		t.load(r);
		assertEquals(new Color(0, 0, 9), t.getOutlineColor());
		// With the outline field gone, the background group falls back as a whole, but the
		// foreground colour keeps its loaded value.
		r.putChild(S(612), null);
		t.load(r);
		// This fallback path differs from a fresh ColorScheme, whose image path is null.
		assertEquals(S(625), t.getImagePath());
		assertTrue(t.isStretched());
		assertEquals(Color.white, t.getOutlineColor());
		assertEquals(new Color(5, 0, 0), t.getForegroundColor());
	}

	// stripMarkup, word completion against a dictionary, word boundaries.
	@Test
	public void frameStatics() {
		assertEquals("a bc", GameFrame.stripMarkup("a#b_c"));
		// Text between two S(177) markers is dropped.
		assertEquals("y", GameFrame.stripMarkup(S(177) + "x" + S(177) + "y"));
		assertEquals("a\\b", GameFrame.stripMarkup("a\\\\b"));
		String[] names = { "Bobby", "bonnie", "carl" };
		assertEquals("Bobby ", GameFrame.completeWord("bob", names));
		// Two case-blind matches give only their common prefix, with no trailing space.
		assertEquals("bo", GameFrame.completeWord("BO", names));
		// No match returns the word unchanged.
		assertEquals("zz", GameFrame.completeWord("zz", names));
		assertEquals("hi Bobby ", GameFrame.completeCommand(names, "hi bob"));
		assertEquals("hi,carl ", GameFrame.completeCommand(names, "hi,ca"));
		assertEquals("", GameFrame.completeCommand(names, ""));
		// Gives the index of the space before the position, here 2 in "ab cd".
		assertEquals(2, GameFrame.indexOfWordBoundary("ab cd", 4));
		assertEquals(-1, GameFrame.indexOfWordBoundary("abcd", 3));
		assertEquals(-1, GameFrame.indexOfWordBoundary("ab", 2));
	}

	// Queued items are added by flushQueue; the preferred width is fixed.
	@Test
	public void lazyChoice() {
		LazyChoice choice = new LazyChoice();
		for (String item : new String[] { "a", "b", "c" })
			choice.queueItem(item);
		assertEquals(0, choice.getItemCount());
		// One call adds the whole queue and returns false here.
		assertFalse(choice.flushQueue());
		assertEquals(3, choice.getItemCount());
		assertEquals("c", choice.getItem(2));
		assertEquals(20, choice.preferredSize().width);
	}

	// Alpha, antialiasing and translation helpers on a Graphics2D.
	@Test
	public void graphicsUtil() {
		Graphics2D g = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB).createGraphics();
		GraphicsUtil.setAlphaComposite(g, 0.25f);
		// A tolerance of 0 holds because 0.25 is exact in float.
		assertEquals(0.25f, ((AlphaComposite) g.getComposite()).getAlpha(), 0);
		GraphicsUtil.setAntialiasing(g, true);
		assertTrue(GraphicsUtil.isAntialiasing(g));
		GraphicsUtil.setAntialiasing(g, false);
		assertFalse(GraphicsUtil.isAntialiasing(g));
		g.translate(3, -2);
		assertEquals(new Point(3, -2), GraphicsUtil.getTranslation(g));
		Label label = new Label();
		GraphicsUtil.disableFocus(label);
		assertFalse(label.isFocusable());
		g.dispose();
	}
}
