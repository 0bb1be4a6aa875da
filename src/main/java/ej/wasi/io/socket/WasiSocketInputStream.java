/*
 * Buffers a socket's input and adds a non-blocking mode built on read timeouts. Bytes already
 * buffered are returned at once; otherwise SO_TIMEOUT is briefly set to NON_BLOCKING_TIMEOUT and a
 * timeout counts as 0 bytes read. isConnectionReset uses the same timeout, with mark and reset, so
 * its probe consumes nothing.
 */
package ej.wasi.io.socket;

import ej.annotation.Nullable;
import ej.wasi.WasiConstants;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Wrapper around a socket input stream.
 * <p>
 * Allows to control non blocking mode from WasiSocket.
 */
public class WasiSocketInputStream extends FilterInputStream {

	private final Socket socket;
	/**
	 * Starts true; the owner changes it through setNonBlocking.
	 */
	private boolean isBlocking;
	
	public WasiSocketInputStream(Socket socket) throws IOException {
		super(new BufferedInputStream(socket.getInputStream(), WasiConstants.BUFFERED_INPUT_STREAM_SIZE));
		this.socket = socket;
		this.isBlocking = true;
	}

	@Override
	public synchronized int read(@Nullable byte[] b, int off, int len) throws IOException {
		if(!isBlocking) {
			int avail = in.available();
			if(avail > 0) {
				// The read is capped at avail so it is served from buffered bytes without waiting
				// on the network; len 100 with 30 available reads 30.
				return in.read(b, off, Math.min(len, avail));
			}
			int savedTimeout = socket.getSoTimeout();
			// Do a read from the network in that case.
			socket.setSoTimeout(WasiConstants.NON_BLOCKING_TIMEOUT);
			try {
				return in.read(b, off, len);
			} catch(SocketTimeoutException e) {
				// In that case a non blocking read has returned no data
				return 0;
			} finally {
				// The previous timeout is restored even on error so that later blocking reads keep
				// their setting.
				socket.setSoTimeout(savedTimeout);
			}		
		}
		return in.read(b, off, len);
	}
	
	@Override
	public synchronized int read() throws IOException {
		// Goes through the bulk read so the non-blocking rule applies; it returns 0 when no byte
		// arrived and -1 at end of stream.
		byte[] buffer = new byte[1];
		int result = read(buffer, 0, 1);
		if (result <= 0) {
			return result;
		}
		return buffer[0] & 0xFF;
	}

	public synchronized void setNonBlocking(boolean nonBlockingMode) {
		isBlocking = !nonBlockingMode;
	}

	public synchronized boolean isConnectionReset() throws IOException {
		int tmp = 0;
		int timeout = socket.getSoTimeout();
		socket.setSoTimeout(WasiConstants.NON_BLOCKING_TIMEOUT);
		try {
			// Marking with the full buffer size lets reset rewind over the probed byte, so the
			// next real read still sees it.
			in.mark(WasiConstants.BUFFERED_INPUT_STREAM_SIZE);
			tmp = in.read();
		} catch(SocketTimeoutException e) {
			return false;
		} finally {
			socket.setSoTimeout(timeout);
			in.reset();
		}
		// Only end of stream counts as a reset; a byte or a timeout means the connection is still
		// open.
		if (tmp == -1) {
			return true;
		}
		return false;
	}
}
