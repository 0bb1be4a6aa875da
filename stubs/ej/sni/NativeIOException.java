// Stand-in for the host platform's ej.sni.NativeIOException: an IOException raised by native code,
// with that code's error number.
package ej.sni;

import java.io.IOException;

public class NativeIOException extends IOException {

	private final int errorCode;

	public NativeIOException(int errorCode) {
		super("Native error " + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
