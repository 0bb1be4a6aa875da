/*
 * Unchecked exception for WASI failures, carrying an optional message.
 */
package ej.wasi;

public class WasiException extends RuntimeException {

	public WasiException() {
		super();
	}

	public WasiException(String message) {
		super(message);
	}
}
