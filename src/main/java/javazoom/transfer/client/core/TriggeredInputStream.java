package javazoom.transfer.client.core;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps track of bytes read from the stream and sends them to
 * all TransferListener.
 */
public class TriggeredInputStream extends BufferedInputStream {

	private List listeners = null;

	public TriggeredInputStream(InputStream is, List listeners) {
		super(is);
		this.listeners = listeners;
	}

	public TriggeredInputStream(InputStream is, int size, List listeners) {
		super(is, size);
		this.listeners = listeners;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// Listeners also receive -1 at end of stream, so they must not add negative counts to a
		// running total.
		int i = super.read(b, off, len);
		notifyListeners(i);
		return i;
	}

	public int read() throws IOException {
		int i = super.read();
		// A single byte was read unless end of stream.
		notifyListeners(i == -1 ? -1 : 1);
		return i;
	}

	public long skip(long n) throws IOException {
		long r;
		// Skipped bytes are reported as read, so progress still counts data that was passed over.
		r = super.skip(n);
		notifyListeners(r);
		return r;
	}

	private void notifyListeners(long i) {
		// The listener list must not be null, and every element must be a TransferListener or the
		// cast fails.
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			TransferListener l = (TransferListener) iter.next();
			l.dataRead(i);
		}
	}
}
