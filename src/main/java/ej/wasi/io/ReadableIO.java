package ej.wasi.io;

import java.io.IOException;

/**
 * A {@code ReadableIO} can read data into a byte array.
 *
 */
public interface ReadableIO extends WasiIO {

	/**
	 * Reads 'len' bytes from input stream into the buffer b.
	 *
	 * @param b
	 *            The result buffer.
	 * @param off
	 *            The offset in the buffer.
	 * @param len
	 *            The number of bytes read to put into the buffer.
	 * @return The number of bytes read.
	 * @throws IOException
	 *             If the first byte cannot be read for any reason other than the end of the file, if the input stream
	 *             has been closed, or if some other I/O error occurs.
	 */
	int read(byte[] b, int off, int len) throws IOException;

	/**
	 * Returns an estimate of the number of bytes that can be read (or skipped over) from this ReadableIO without
	 * blocking by the next invocation of a method for this input stream. The next invocation might be the same thread
	 * or another thread. A single read or skip of this many bytes will not block, but may read or skip fewer bytes.
	 * Note that while some implementations of {@code InputStream} will return the total number of bytes in the stream,
	 * many will not. It is never correct to use the return value of this method to allocate a buffer intended to hold
	 * all data in this stream.
	 *
	 * @return An estimate of the number of bytes that can be read.
	 * @throws IOException
	 *             In case there is an error computing the available number of bytes or the source of this stream has
	 *             been closed.
	 */
	int available() throws IOException;

	/**
	 * Sets the blocking mode for the {@code ReadableIO} source.
	 *
	 * @param mode
	 *            The blocking mode to set: {@code true} means non-blocking mode, {@code false} is blocking mode to set.
	 * @throws IOException
	 *             If the mode cannot be set for any reason other than the source has been closed, or if some other I/O
	 *             error occurs.
	 */
	void setNonBlocking(boolean mode) throws IOException;
}
