package ej.wasi.io;

import ej.wasi.FileType;

import java.io.Closeable;

/**
 * A {@code IO} is a generic input/output file descriptor.
 *
 */
public interface WasiIO extends Closeable {

	/**
	 * Gets the file type of this IO element.
	 *
	 * @return File type
	 */
	FileType getType();

}
