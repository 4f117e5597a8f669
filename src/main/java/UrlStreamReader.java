import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Read side of a session carried over HTTP requests; outgoing blocks queue in pending and a
 * background thread posts them while connected.
 */
public class UrlStreamReader extends InputStream implements Runnable {
	private Object lockQueue = new Object();
	private Object lockConnection = new Object();
	
	private URL url;
	private String baseUrl;
	
	private volatile long readPos;
	private volatile DataInputStream in;
	
	private Thread thread;
	
	private volatile long sessionKey;
	private volatile int maxBuffer;
	
	private volatile boolean isConnected;

	public UrlStreamReader(URL url, String baseUrl) {
		this.url = url;
		this.baseUrl = baseUrl;

		// Two random values under 1E09 each fit in 30 bits, so the high half is shifted into the
		// upper 32 bits and ORed with the low half to form a 64-bit starting position.
		long startingPoint = ((long)(Math.random() * 1E09)) << 32 | (long)(Math.random() * 1E09);
		
		writePos = startingPoint;
		sendLastPosted = writePos;
		
		thread = new Thread(this);
		
		pending = new Vector();
		isConnected = false;
	}
	
	/**
	 * Clearing isConnected also ends the run loop at its next check, since the loop tests it each
	 * pass.
	 */
	public void close() throws IOException {
		new RuntimeException().printStackTrace();
		
		isConnected = false;
		if(in != null) {
			in.close();
		}
	}

	/**
	 * A session key of 0 means none yet; a later handshake returning a different key marks the
	 * stream disconnected instead of switching sessions.
	 */
	private final boolean startSession(long newKey) {
		synchronized(lockConnection) {
			if(sessionKey != 0 && newKey != sessionKey) {
				isConnected = false;
				
				return false;
			}
			
			sessionKey = newKey;
			
	        isConnected = true;
			if(!thread.isAlive()) {
				thread.start();
			}
			
			return true;
		}
	}
	
	public boolean isConnected() {
		return isConnected;
	}
	
	private final StringBuffer buildUrl(String op) {
		return new StringBuffer(baseUrl)
				.append(StringTable.get(164))
				.append(op).append(StringTable.get(6251));
	}
	
	private final String buildHandshakeUrl() {
		StringBuffer url = buildUrl(StringTable.get(12499));
		appendByte(url, (byte)0);
		appendLong(url, writePos);

		return url.toString();
	}
	
	private volatile long writePos;
	private volatile long lastSendPos;
	
	private volatile long sendLastPosted;
	
	private final String buildPostUrl(short len, byte[] buf) {
		long send = writePos;
		lastSendPos = send; 
		
		StringBuffer url = buildUrl(StringTable.get(12489));
		
		appendLong(url, sessionKey);
		appendLong(url, send);
		appendLong(url, sendLastPosted);
		appendShort(url, len);
		
		for(int i = 0; i < len; ++i) {
			appendByte(url, buf[i]);
		}
		
		return url.toString();
	}
	
	/**
	 * Each byte becomes two letters from 'A' to 'P', high nibble first: 0x3C gives "DM".
	 */
	private final void appendByte(StringBuffer buf, byte b) {
		buf.append((char)(65 + ((b >> 4) & 0x0F)));			
		buf.append((char)(65 + (b & 0x0F)));
	}

	private final void appendShort(StringBuffer buf, short s) {
		appendByte(buf, (byte)(s >> 8));
		appendByte(buf, (byte) s);
	}

	/**
	 * Big-endian, 16 letters per long.
	 */
	private final void appendLong(StringBuffer buf, long s) {
		for(int i = 56; i >= 0; i -= 8) {
			appendByte(buf, (byte)(s >>> i));
		}
	}
	
	public boolean connect() {
		return open(true);
	}
	
	/**
	 * hasHandshake is true only on the first connect; reconnects from read() skip maxBuffer and
	 * the following byte and read the session key directly.
	 */
	private final boolean open(boolean hasHandshake) {
		synchronized(lockConnection) {
			try {				
				URL handshakeUrl = new URL(url, buildHandshakeUrl());
				if(in != null) {
					in.close();
				}
				in = new DataInputStream(handshakeUrl.openStream());
				
				// The first response byte must be 1; anything else, including end of stream (-1),
				// leaves the stream disconnected.
				if(in.read() != 1) {
					isConnected = false;
				} else {
					if(hasHandshake) {
						maxBuffer = in.readInt();
						
						int sendBufferSize = in.read();
					}
					
					if(startSession(in.readLong())) {
						readPos = in.readLong();
					}
				}
			} catch(Exception e) {
	            AnimationListener.report(new StringBuffer(StringTable.get(12463)).append(e.toString()).toString());
				isConnected = false;
			}
			
			return isConnected();
		}
	}

	/**
	 * Bytes whose position is below writePos were already delivered before a reconnect and are
	 * skipped until readPos catches up.
	 */
	public int read() throws IOException {
		synchronized(lockConnection) {
			if(!isConnected()) {
				return -1;
			}
			
			while(true) {
				int b = in.read();
				if(b < 0) {
					break;
				}
				
				if(readPos == writePos) {
					readPos++;
					writePos++;
					return b;
				} else {
					readPos++;
					if(!isConnected() || b < 0) {
						return -1;
					}
				}
			}
			
			// End of the current response: reopen and continue; this recursion repeats for each
			// exhausted response while the connection stays up.
			open(false);
			
			return read();
		}
	}
	
	private Vector pending;
	
	/**
	 * Sends the oldest block in chunks of at most 2048 bytes, each its own request, shifting the
	 * unsent tail to the front of the array after each chunk.
	 */
	private final void postPending() throws IOException,
			MalformedURLException {
		byte[] block = (byte[])pending.elementAt(0);
		pending.removeElementAt(0);
		
		int remaining = block.length;
		
		do {
			int len = Math.min(remaining, 2048);
				
			// buildPostUrl reads the first len bytes, so the URL must be built before the
			// arraycopy overwrites them.
			String tempUrl = buildPostUrl((short)len, block);
			System.arraycopy(block, len, block, 0, remaining - len);
			remaining -= len;
			
			URL sendUrl = new URL(url, tempUrl);
			
			DataInputStream sendIn = new DataInputStream(sendUrl.openStream());
			
			int response;
			try {
				response = sendIn.read();
			} catch(IOException ioex) {
				sendIn.close();
				throw ioex;
			}
			if(response == 1) {
				aliveTime = System.currentTimeMillis();
				sendLastPosted += len;
				sendIn.close();
			} else {
				// Any reply other than 1 closes the stream and drops the rest of this block.
				System.out.println(StringTable.get(12454) + response);
				close();
				sendIn.close();
				remaining = 0;
			}
		} while(remaining > 0);
	}

	private final void sleepMillis(int delay) {
		try {
			Thread.sleep(delay);
		} catch(InterruptedException e) {
		}
	}
	
	public void run() {
		try {
			while(isConnected()) {
				if(pending.size() == 0) {
					sleepMillis(1000);
				} else {
					postPending();
				}
				
				if(needsPost()) {
					sendKeepAlive();
				}
			}
		} catch(MalformedURLException muex) {
			muex.printStackTrace();
		} catch(IOException ioex) {
			ioex.printStackTrace();
		} finally {
			try {
				close();
			} catch(IOException ioex) {
				ioex.printStackTrace();
			}
		}
	}
	
	private final boolean hasNewData() {
		if(writePos > lastSendPos) {
			return true;
		} else {
			return false;
		}
	}

	private final boolean isStale() {
		if((System.currentTimeMillis() - aliveTime) > 240000L) {
			return true;
		}
			
		return false;
	}

	private final boolean needsPost() {
		// Posts when unsent data exceeds maxBuffer, or when unsent data exists and nothing
		// succeeded for over 240000 ms (4 minutes).
		if(writePos - lastSendPos > maxBuffer || hasNewData() && isStale()) {
			return true;
		}
		
		return false;
	}
	
	private volatile long aliveTime;
	
	private final void sendKeepAlive() {
		// An empty block still sends one request carrying the current positions, refreshing
		// aliveTime on success.
		enqueue(new byte[0]);
	}
	
	public void enqueue(byte[] block) {
		synchronized(lockQueue) {
			pending.addElement(block);
			
			// Interrupt wakes the run thread from its 1000 ms sleep; sleepMillis swallows the
			// InterruptedException.
			thread.interrupt();
		}
	}
}
