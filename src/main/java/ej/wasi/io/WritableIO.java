package ej.wasi.io;

import java.io.IOException;

/**
 * A {@code WritableIO} can write data from a byte array.
 *
 */
public interface WritableIO extends WasiIO {

	/**
	 * Writes 'len' bytes from buffer b into the output stream with offset off.
	 *
	 * @param b
	 *            The source buffer.
	 * @param off
	 *            The offset in the source buffer.
	 * @param len
	 *            The number of bytes to write.
	 * @throws IOException
	 *             If an I/O error has occurred.
	 */
	void write(byte[] b, int off, int len) throws IOException;

}
