import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClientTest extends Fx {
	RoomServer server;
	String url;

	@Before
	public void startServer() throws Exception {
		server = new RoomServer(0);
		server.replyTime = 500;
		new Thread(server).start();
		url = "http://127.0.0.1:" + server.socket.getLocalPort() + "/";
	}

	@After
	public void stopServer() throws Exception {
		server.socket.close();
		for (Frame f : Frame.getFrames())
			if (f instanceof GameFrame && f.isDisplayable() && ((GameFrame) f).client.stream != null)
				((GameFrame) f).client.stream.close();
	}

	// Starts a client as its main does and returns its room window.
	GameFrame start(String account) throws Exception {
		AnimationListener.main(new String[] { url, account, "lobby" });
		for (Frame f : Frame.getFrames())
			if (f instanceof GameFrame && f.isDisplayable() && ((GameFrame) f).client.accountName.equals(account))
				return (GameFrame) f;
		throw new AssertionError("no window for " + account);
	}

	// The client's session posts, acknowledges and keeps every line through replies that end.
	@Test
	public void sessionKeepsUpThroughReconnects() throws Exception {
		server.replyLimit = 40;
		GameFrame a = start("alice");
		waitFor(() -> a.boardPanels[0].getItemCount() == 1);
		StringBuffer expected = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			server.command("say lobby carol line" + i);
			expected.append("carol: line").append(i).append('\n');
			waitFor(() -> text(a.boardView).equals(expected.toString()));
		}
		RoomServer.Session s = (RoomServer.Session) server.sessions.firstElement();
		long acked = s.outBase;
		type(a, "ack");
		waitFor(() -> s.outBase > acked && text(a.boardView).endsWith("alice: ack\n"));
		assertTrue(a.client.stream.isConnected());
	}

	// A line typed by one member reaches every member's view, the own and watched names marked.
	@Test
	public void twoClientsSay() throws Exception {
		GameFrame a = start("alice");
		GameFrame b = start("bob");
		b.client.getHighlightNames().addElement("carol");
		waitFor(() -> a.boardPanels[0].getItemCount() == 2 && b.boardPanels[0].getItemCount() == 2);
		type(a, "hello Bob and carol");
		waitFor(() -> text(b.boardView).contains("alice: hello Bob and carol"));
		waitFor(() -> text(a.boardView).contains("alice: hello Bob and carol"));
		assertEquals("Bob|carol|\n", text(b.boardView, true));
	}

	// UrlStreamReader's rules: bytes in order across reconnects, posts relayed, a lost session ends
	// the stream, as does a reconnect the server refuses; a server that is not there refuses the
	// connection.
	@Test
	public void streamReconnectsAndEnds() throws Exception {
		server.replyLimit = 16;
		UrlStreamReader in = new UrlStreamReader(new URL(url), "/zed");
		assertTrue(in.connect());
		RoomServer.Session s = (RoomServer.Session) server.sessions.lastElement();
		for (int k = 0; k < 5; k++) {
			byte[] part = new byte[20];
			for (int i = 0; i < part.length; i++)
				part[i] = (byte) (k * 20 + i);
			s.send(part);
			for (int i = 0; i < part.length; i++)
				assertEquals(k * 20 + i, in.read());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(AnimationListener.TEXT);
		out.writeUTF("lobby");
		out.writeUTF(S(1214) + "lobby");
		in.enqueue(bytes.toByteArray());
		DataInputStream frames = new DataInputStream(in);
		assertEquals(AnimationListener.JOIN, frames.readUnsignedByte());
		assertEquals("lobby", frames.readUTF());
		assertEquals(0, frames.readByte());
		assertEquals("zed", frames.readUTF());
		server.sessions.removeElement(s);
		try {
			assertEquals(-1, in.read());
		} catch (IOException e) {
			// A post the server refused closed the stream first.
		}
		assertFalse(in.isConnected());
		UrlStreamReader lost = new UrlStreamReader(new URL(url), "/zed");
		assertTrue(lost.connect());
		RoomServer.Session quiet = (RoomServer.Session) server.sessions.lastElement();
		waitFor(() -> quiet.inPos != 0);
		server.socket.close();
		assertEquals(-1, lost.read());
		assertFalse(lost.isConnected());
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertFalse(new UrlStreamReader(new URL("http://127.0.0.1:" + closed.getLocalPort() + "/"), "/zed").connect());
	}
}
