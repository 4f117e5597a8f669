import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;

/** Shared fixture: a client that records what it sends, server console lines fed to it, view state. */
public abstract class Fx {
	static RoomServer console;
	static RoomServer.Session tap;

	static class Client extends AnimationListener {
		Vector sent = new Vector(), alerts = new Vector(), delivered = new Vector();

		Client() {
			super("alice");
		}

		public void sendToRoom(String room, String line) {
			sent.addElement(line);
		}

		public void alert(String what) {
			alerts.addElement(what);
		}

		public void deliver(Object o) {
			super.deliver(o);
			delivered.addElement(o);
		}

		String last() {
			return sent.isEmpty() ? null : (String) sent.lastElement();
		}
	}

	Client c = new Client();

	@After
	public void closeWindows() {
		for (Frame f : Frame.getFrames())
			if (f.isDisplayable())
				f.dispose();
		while (!SearchWindow.windows.isEmpty())
			((SearchWindow) SearchWindow.windows.firstElement()).dispose();
	}

	static String S(int id) {
		return StringTable.get(id);
	}

	// Runs a line on the stand-in server's console and reads the frames it sends into the client.
	static void push(AnimationListener client, String line) {
		if (console == null) {
			try {
				console = new RoomServer(0);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			tap = console.new Session();
			console.sessions.addElement(tap);
		}
		StringTokenizer words = new StringTokenizer(RoomServer.expand(line));
		words.nextToken();
		String room = words.nextToken();
		if (!tap.rooms.contains(room))
			tap.rooms.addElement(room);
		tap.out.reset();
		console.command(line);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(tap.out.toByteArray()));
		try {
			while (in.available() > 0)
				client.dispatch(in.readUnsignedByte(), in.readUTF(), in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// A small picture file, as the server's image commands and the banner name one.
	static String picture() throws IOException {
		File png = File.createTempFile("picture", ".png");
		png.deleteOnExit();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.getPath();
	}

	static Object get(Object o, String name) {
		for (Class k = o.getClass(); k != null; k = k.getSuperclass())
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		throw new IllegalArgumentException(name);
	}

	// The text of a view's lines; with marked, only the highlighted names.
	static String text(BoardView v, boolean marked) {
		StringBuffer b = new StringBuffer();
		Vector lines = (Vector) get(v, "lines");
		synchronized (lines) {
			for (Object line : lines) {
				for (Object r : ((BoardView.Line) line).runs)
					if (!marked || ((BoardView.Run) r).style == 1)
						b.append(((BoardView.Run) r).text).append(marked ? "|" : "");
				b.append('\n');
			}
		}
		return b.toString();
	}

	static String text(BoardView v) {
		return text(v, false);
	}

	static Component find(Container c, Class type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return k;
			Component found = k instanceof Container ? find((Container) k, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static ActionButton button(Container c, String label) {
		for (Component k : c.getComponents()) {
			if (k instanceof ActionButton && label.equals(get(k, "label")))
				return (ActionButton) k;
			ActionButton found = k instanceof Container ? button((Container) k, label) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static DefaultInputField input(GameFrame f) {
		return (DefaultInputField) find(f, DefaultInputField.class);
	}

	// An old-style event on a component, handled there or by its parents as AWT posts it.
	static boolean post(Component target, int id, int key, int modifiers) {
		return target.postEvent(new Event(target, System.currentTimeMillis(), id, 0, 0, key, modifiers));
	}

	// Types a line into the room's input field and presses Enter.
	static void type(GameFrame f, String line) {
		input(f).setText(line);
		post(input(f), Event.KEY_PRESS, '\n', 0);
	}

	static void click(Component b) {
		if (b.getWidth() == 0)
			b.setSize(60, 20);
		click(b, b.getWidth() / 2, b.getHeight() / 2);
	}

	static void click(Component b, int x, int y) {
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			b.dispatchEvent(new MouseEvent(b, id, System.currentTimeMillis(), 0, x, y, 1, false));
	}

	// A mouse press on a member panel's list at x, y.
	static void clickItem(BoardPanel p, int x, int y, int modifiers) {
		p.itemList.postEvent(new Event(p.itemList, System.currentTimeMillis(), Event.MOUSE_DOWN, x, y, 0, modifiers));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}
}
