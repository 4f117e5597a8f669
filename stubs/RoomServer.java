import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Stand-in for the room server, which is not ours. It listens on 127.0.0.1 only, speaks the HTTP
 * tunnel UrlStreamReader uses (handshake, posts, acks, replies that end and are reopened), relays
 * room lines between sessions, and reads console commands from standard input that push text,
 * member changes and records to a room (see README).
 */
public class RoomServer implements Runnable {
	ServerSocket socket;
	Vector sessions = new Vector();
	int replyLimit = 8192; // Bytes a reply carries before it ends and the client reopens it.
	long replyTime = 20000;

	static Hashtable fields = new Hashtable(), enums = new Hashtable(), ids = new Hashtable();

	static {
		Vector lines = AnimationListener.schemaLines();
		for (int i = 0; i < lines.size(); i++) {
			StringTokenizer tokens = new StringTokenizer((String) lines.elementAt(i));
			String name = tokens.nextToken();
			Vector list = new Vector();
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				if (token.equals(":"))
					enums.put(name, list = new Vector());
				else
					list.addElement(token);
			}
			if (!fields.containsKey(name))
				fields.put(name, enums.containsKey(name) ? new Vector() : list);
			ids.put(name, new Integer(AnimationListener.FIRST_TYPE + i));
		}
	}

	// One client's session: what it was sent and has not acknowledged, and what it posted.
	class Session {
		String name;
		long key;
		long outBase;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long inPos;
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		Vector rooms = new Vector();
		long idleSince = System.currentTimeMillis();
		boolean replying;

		synchronized void send(byte[] frame) {
			out.write(frame, 0, frame.length);
			notifyAll();
		}

		synchronized void ack(long position) {
			byte[] kept = out.toByteArray();
			int drop = (int) Math.max(0, Math.min(position - outBase, kept.length));
			out.reset();
			out.write(kept, drop, kept.length - drop);
			outBase += drop;
		}
	}

	public RoomServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		RoomServer server = new RoomServer(Integer.parseInt(args[0]));
		new Thread(server).start();
		System.out.println("Room server on 127.0.0.1:" + server.socket.getLocalPort());
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line = console.readLine(); line != null; line = console.readLine()) {
			try {
				server.command(line);
			} catch (Exception e) {
				System.out.println("? " + e);
			}
		}
	}

	public void run() {
		try {
			while (true) {
				final Socket client = socket.accept();
				new Thread() {
					public void run() {
						try {
							serve(client);
						} catch (IOException e) {
						} finally {
							try {
								client.close();
							} catch (IOException e) {
							}
						}
					}
				}.start();
				dropIdle();
			}
		} catch (IOException e) {
		}
	}

	// A session whose reply ended and that did not reopen it within 10 seconds has gone.
	synchronized void dropIdle() {
		for (int i = sessions.size() - 1; i >= 0; i--) {
			Session s = (Session) sessions.elementAt(i);
			if (!s.replying && System.currentTimeMillis() - s.idleSince > 10000) {
				sessions.removeElementAt(i);
				for (int j = 0; j < s.rooms.size(); j++)
					toRoom((String) s.rooms.elementAt(j), null, frame(AnimationListener.LEAVE, (String) s.rooms.elementAt(j),
							new Object[] { new Byte((byte) 0), s.name }));
			}
		}
	}

	void serve(Socket client) throws IOException {
		InputStream in = client.getInputStream();
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0 && b != '\n'; b = in.read())
			request.write(b);
		String line = new String(request.toByteArray(), "UTF-8").trim();
		String path = URLDecoder.decode(line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' ')), "UTF-8");
		int op = path.indexOf(StringTable.get(164));
		int data = path.indexOf(StringTable.get(6251), op);
		if (op < 0 || data < 0)
			return;
		String name = path.substring(path.lastIndexOf('/', op) + 1, op);
		String kind = path.substring(op + StringTable.get(164).length(), data);
		String letters = path.substring(data + StringTable.get(6251).length());
		byte[] payload = new byte[letters.length() / 2];
		for (int i = 0; i < payload.length; i++)
			payload[i] = (byte) ((letters.charAt(2 * i) - 'A') << 4 | (letters.charAt(2 * i + 1) - 'A'));
		OutputStream out = client.getOutputStream();
		out.write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
		DataInputStream fieldsIn = new DataInputStream(new ByteArrayInputStream(payload));
		if (kind.equals(StringTable.get(12499))) {
			fieldsIn.readByte();
			handshake(name, fieldsIn.readLong(), new DataOutputStream(out));
		} else if (kind.equals(StringTable.get(12489)))
			post(fieldsIn, out);
	}

	void handshake(String name, long position, DataOutputStream out) throws IOException {
		Session session = null;
		synchronized (this) {
			for (int i = 0; i < sessions.size(); i++) {
				Session s = (Session) sessions.elementAt(i);
				synchronized (s) {
					if (s.name.equals(name) && position >= s.outBase && position <= s.outBase + s.out.size())
						session = s;
				}
			}
			out.writeByte(1);
			if (session == null) {
				session = new Session();
				session.name = name;
				session.key = (long) (Math.random() * Long.MAX_VALUE) | 1;
				session.outBase = position;
				sessions.addElement(session);
				out.writeInt(8192);
				out.writeByte(0);
			}
			session.replying = true;
			out.writeLong(session.key);
			out.writeLong(position);
			out.flush();
		}
		long first = position, start = System.currentTimeMillis();
		try {
			while (position - first < replyLimit && System.currentTimeMillis() - start < replyTime) {
				byte[] chunk;
				synchronized (session) {
					if (position - session.outBase >= session.out.size())
						try {
							session.wait(1000);
						} catch (InterruptedException e) {
						}
					byte[] all = session.out.toByteArray();
					int from = (int) (position - session.outBase);
					chunk = new byte[Math.max(0, all.length - from)];
					System.arraycopy(all, Math.min(from, all.length), chunk, 0, chunk.length);
				}
				out.write(chunk);
				out.flush();
				position += chunk.length;
			}
		} finally {
			session.replying = false;
			session.idleSince = System.currentTimeMillis();
		}
	}

	void post(DataInputStream request, OutputStream reply) throws IOException {
		long key = request.readLong(), ack = request.readLong(), position = request.readLong();
		byte[] bytes = new byte[request.readShort()];
		request.readFully(bytes);
		Session session = null;
		synchronized (this) {
			for (int i = 0; i < sessions.size(); i++)
				if (((Session) sessions.elementAt(i)).key == key)
					session = (Session) sessions.elementAt(i);
		}
		reply.write(session == null ? 0 : 1);
		reply.flush();
		if (session == null)
			return;
		session.ack(ack);
		// Posts are never retried, so a chunk below the expected position only repeats bytes.
		int skip = (int) Math.max(0, Math.min(session.inPos - position, bytes.length));
		session.in.write(bytes, skip, bytes.length - skip);
		session.inPos = Math.max(session.inPos, position + bytes.length);
		while (true) {
			byte[] all = session.in.toByteArray();
			DataInputStream frame = new DataInputStream(new ByteArrayInputStream(all));
			String room, line;
			try {
				frame.readByte();
				room = frame.readUTF();
				line = frame.readUTF();
			} catch (EOFException e) {
				return;
			}
			session.in.reset();
			session.in.write(all, all.length - frame.available(), frame.available());
			relay(session, room, line);
		}
	}

	// A room line goes to the room with its sender; S(166) names the only members it goes to (parted
	// by S(185) or S(182)), and S(1214) + room joins that room.
	synchronized void relay(Session from, String room, String line) {
		String join = StringTable.get(1214), to = StringTable.get(166), end = StringTable.get(170);
		if (line.startsWith(join)) {
			String target = line.substring(join.length()).trim();
			if (from.rooms.contains(target))
				return;
			from.rooms.addElement(target);
			for (int i = 0; i < sessions.size(); i++) {
				Session s = (Session) sessions.elementAt(i);
				if (s != from && s.rooms.contains(target))
					from.send(frame(AnimationListener.JOIN, target, new Object[] { new Byte((byte) 0), s.name }));
			}
			toRoom(target, null, frame(AnimationListener.JOIN, target, new Object[] { new Byte((byte) 0), from.name }));
			return;
		}
		Vector names = null;
		if (line.startsWith(to) && line.indexOf(end) > 0) {
			names = new Vector();
			StringTokenizer tokens = new StringTokenizer(line.substring(to.length(), line.indexOf(end)),
					StringTable.get(185) + StringTable.get(182));
			while (tokens.hasMoreTokens())
				names.addElement(tokens.nextToken().trim().toLowerCase());
			names.addElement(from.name.toLowerCase());
		}
		toRoom(room, names, frame(AnimationListener.TEXT, room, new Object[] { from.name, line }));
	}

	synchronized void toRoom(String room, Vector names, byte[] frame) {
		for (int i = 0; i < sessions.size(); i++) {
			Session s = (Session) sessions.elementAt(i);
			if (s.rooms.contains(room) && (names == null || names.contains(s.name.toLowerCase())))
				s.send(frame);
		}
	}

	static byte[] frame(int kind, String room, Object[] values) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(kind);
			out.writeUTF(room);
			for (int i = 0; i < values.length; i++) {
				Object value = values[i];
				if (value instanceof Byte)
					out.writeByte(((Byte) value).byteValue());
				else if (value instanceof Short)
					out.writeShort(((Short) value).shortValue());
				else if (value instanceof Integer)
					out.writeInt(((Integer) value).intValue());
				else if (value instanceof Long)
					out.writeLong(((Long) value).longValue());
				else if (value instanceof byte[]) {
					out.writeShort(((byte[]) value).length);
					out.write((byte[]) value);
				} else
					out.writeUTF((String) value);
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	// The console: a command word, the room, then the command's arguments (README lists them).

	static final String[] COMMANDS = { "say", "ut", "join", "bu", "leave", "bu", "detail", "r", "refresh", "R",
			"finish", "", "theme", "r", "states", "r", "buttons", "r", "deliver", "uR", "track", "u", "hold", "R",
			"close", "t", "open", "", "caption", "bt", "image", "buui", "icon", "buu", "flag", "bui", "clear", "b",
			"hint", "t", "entries", "e", "extra", "r", "session", "l", "notice", "bu",
			"picture", "u" };

	public void command(String line) {
		line = expand(line);
		StringTokenizer words = new StringTokenizer(line);
		String word = words.nextToken(), room = words.nextToken();
		int index = 0;
		while (!COMMANDS[index].equals(word))
			index += 2;
		String signature = COMMANDS[index + 1];
		Vector values = new Vector();
		for (int i = 0; i < signature.length(); i++) {
			char c = signature.charAt(i);
			if (c == 't')
				values.addElement(words.nextToken("").trim());
			else if (c == 'b')
				values.addElement(new Byte(Byte.parseByte(words.nextToken())));
			else if (c == 'i')
				values.addElement(new Integer(words.nextToken()));
			else if (c == 'l')
				values.addElement(new Long(words.nextToken()));
			else if (c == 'e') {
				values.addElement(new Short(words.nextToken()));
				values.addElement(new Short((short) words.countTokens()));
				while (words.hasMoreTokens())
					values.addElement(words.nextToken());
			} else if (c == 'r' || c == 'R') {
				String type = c == 'r' ? word : words.nextToken();
				values.addElement(encode(type, words.hasMoreTokens() ? words.nextToken("").trim() : ""));
			} else {
				String value = words.nextToken();
				values.addElement(value.equals("-") ? "" : value);
			}
		}
		Object[] array = new Object[values.size()];
		values.copyInto(array);
		toRoom(room, null, frame(index / 2 + 1, room, array));
	}

	// #n stands for StringTable.get(n), so the console can name the client's own words.
	static String expand(String text) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			int end = i + 1;
			while (text.charAt(i) == '#' && end < text.length() && Character.isDigit(text.charAt(end)))
				end++;
			if (end > i + 1) {
				out.append(StringTable.get(Integer.parseInt(text.substring(i + 1, end))));
				i = end - 1;
			} else
				out.append(text.charAt(i));
		}
		return out.toString();
	}

	/**
	 * Record bytes as DataRecord.parseBytes reads them, from "key=value" pairs: a key is the path of
	 * field types from the record down ("1016.214"); the n-th value of a key goes to the n-th list
	 * element.
	 */
	public static byte[] encode(String type, String pairs) {
		Hashtable values = new Hashtable();
		StringTokenizer tokens = new StringTokenizer(pairs);
		while (tokens.hasMoreTokens()) {
			String pair = tokens.nextToken();
			String key = pair.substring(0, pair.indexOf('='));
			if (!values.containsKey(key))
				values.put(key, new Vector());
			((Vector) values.get(key)).addElement(pair.substring(pair.indexOf('=') + 1));
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(((Integer) ids.get(type)).intValue());
			write(type, "", 0, values, out);
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	static void write(String type, String path, int element, Hashtable values, DataOutputStream out) throws IOException {
		Vector list = (Vector) fields.get(type);
		if (enums.containsKey(type)) {
			String value = value(values, path, element);
			int index = ((Vector) enums.get(type)).indexOf(value);
			out.writeByte(value == null ? 0 : index >= 0 ? index : Integer.parseInt(value));
		}
		for (int i = 0; i < list.size(); i++) {
			String field = (String) list.elementAt(i);
			String value = value(values, path, element);
			int code = AnimationListener.codeOf(field);
			if (code == 1)
				out.writeByte("true".equals(value) ? 1 : 0);
			else if (code == 4)
				out.writeInt(value == null ? 0 : Integer.parseInt(value));
			else if (code == 9)
				out.writeUTF(value == null ? StringTable.get(10151) : value);
			else if (field.startsWith("[")) {
				String item = field.substring(1, field.length() - 1), key = join(path, item);
				int count = 0;
				for (java.util.Enumeration e = values.keys(); e.hasMoreElements();) {
					String k = (String) e.nextElement();
					if (k.equals(key) || k.startsWith(key + "."))
						count = Math.max(count, ((Vector) values.get(k)).size());
				}
				for (int j = 0; j < count; j++) {
					out.writeByte(11);
					write(item, key, j, values, out);
				}
				out.writeByte(12);
			} else
				write(field, join(path, field), element, values, out);
		}
	}

	static String join(String path, String field) {
		return path.length() == 0 ? field : path + "." + field;
	}

	static String value(Hashtable values, String path, int element) {
		Vector list = (Vector) values.get(path);
		return list == null || list.size() <= element ? null : (String) list.elementAt(element);
	}
}
