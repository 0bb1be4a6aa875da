/*
 * Wraps an input stream so reads never wait: when available() reports no buffered bytes, both read
 * methods return 0 instead of blocking.
 */
package ej.wasi.io;

import ej.annotation.Nullable;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NonBlockingInputStream extends FilterInputStream {

	public NonBlockingInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read(@Nullable byte[] b, int off, int len) throws IOException {
		// available() is inherited and delegates to the wrapped stream's estimate.
		if (available() > 0) {
			return in.read(b, off, len);
		} else {
			return 0;
		}
	}

	@Override
	public int read() throws IOException {
		if (available() > 0) {
			return in.read();
		} else {
			return 0;
		}
	}

}
