/*
 * Checked IO exception that carries a WASI errno code for callers.
 */
package ej.wasi;

import java.io.IOException;

public class WasiIOException extends IOException {

	private int wasiErrno;

	public WasiIOException(int errno) {
		wasiErrno = errno;
	}

	public int getWasiErrno() {
		return wasiErrno;
	}

}
