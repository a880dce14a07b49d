package com.calvodex.ads.fw.common.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Input stream whose reading must end within a time limit counted from its creation: a read after
 * the limit closes the stream and throws InterruptedIOException. A single blocking read is bounded
 * by the socket timeout of the connection underneath.
 */
public class TimedInputStream extends FilterInputStream {

	private final long deadline;

	private final long timeoutMillis;

	/**
	 * @param in            the stream to read
	 * @param timeoutMillis time allowed for reading the whole stream, in milliseconds
	 */
	public TimedInputStream(InputStream in, long timeoutMillis) {
		super(in);
		this.timeoutMillis = timeoutMillis;
		// The deadline counts from construction, not from the first read.
		this.deadline = System.currentTimeMillis() + timeoutMillis;
	}

	private void checkDeadline() throws IOException {
		// Checked only before each call, so one blocking read can run past the deadline. close()
		// runs before the throw so the underlying stream is released.
		if (System.currentTimeMillis() > deadline) {
			close();
			throw new InterruptedIOException("Reading the content took longer than " + timeoutMillis + " ms");
		}
	}

	@Override
	public int read() throws IOException {
		checkDeadline();
		return super.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkDeadline();
		return super.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		checkDeadline();
		return super.skip(n);
	}
}
