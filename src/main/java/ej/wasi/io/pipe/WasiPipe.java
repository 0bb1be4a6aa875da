/*
 * Builds a byte pipe from a local TCP connection. A server socket on a free port accepts a
 * connection from a second socket, and the two ends of that connection are exposed as the read and
 * write WasiIO ends. The constructor blocks until both sides are connected or the accept times
 * out; on any failure it closes all three sockets. Both ends share the server socket, and closing
 * either end also closes it.
 */
package ej.wasi.io.pipe;

import ej.annotation.Nullable;
import ej.wasi.FileType;
import ej.wasi.io.NonBlockingInputStream;
import ej.wasi.io.ReadableIO;
import ej.wasi.io.WasiIO;
import ej.wasi.io.WritableIO;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

public class WasiPipe {

	/**
	 * accept waits at most 10000 ms. On expiry it throws SocketTimeoutException, an IOException,
	 * which takes the cleanup path.
	 */
	private static final int TIMEOUT = 10000;
	private ServerSocket server;
	private Socket socketReadEnd;
	private final Socket socketWriteEnd = new Socket();
	/**
	 * volatile, so the connector thread sees a failure flagged on the constructing thread and
	 * stops retrying.
	 */
	private volatile boolean error;
	WasiIO pipeReadEnd;
	WasiIO pipeWriteEnd;
	
	public WasiPipe() throws IOException {
		try {
			// Port 0 lets the system choose a free port, which is then read back through
			// getLocalSocketAddress.
			server = new ServerSocket(0);
			server.setSoTimeout(TIMEOUT);
			final SocketAddress serverAddr = server.getLocalSocketAddress();
			assert serverAddr != null;
			// The connect runs on its own thread because accept blocks this one. The thread
			// retries until the write end is connected or error is raised.
			Thread connector = new Thread(new Runnable() {
		        @Override
		        public void run() {
		            do {
		                try {
		                    socketWriteEnd.connect(serverAddr);
		                } catch (IOException e) { /* try again */}
		            } while(!socketWriteEnd.isConnected() && !error);
		        }
		    });
			connector.start();
			socketReadEnd = server.accept();
			// The write end is usable only once its connect has returned.
			try {
				connector.join();
			} catch (InterruptedException e) {
				// The interrupt flag is restored before the interruption is reported as
				// InterruptedIOException, which also goes through the cleanup below.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
			pipeReadEnd = new PipeReadEnd();
			pipeWriteEnd = new PipeWriteEnd();
		} catch (IOException e) {
			error = true;
			
			// socketReadEnd may still be unassigned at this point, which is why closeIntern
			// accepts null.
			closeIntern(server);
			closeIntern(socketWriteEnd);
			closeIntern(socketReadEnd);
			throw e;
		}
	}

	/**
	 * Closes a resource and swallows any close failure, so cleanup never hides the original
	 * exception.
	 */
	private void closeIntern(@Nullable Closeable closeable) {
		if(closeable!=null) {
			try {
				closeable.close();
			} catch (IOException ignored) { /*ignored*/ }
		}
		
	}

	public WasiIO getWriteEnd() {
		return pipeWriteEnd;
	}
	
	public WasiIO getReadEnd() {
		return pipeReadEnd;
	}
	
	
	private class PipeWriteEnd implements WritableIO {
		@Override
		public synchronized void write(byte[] data, int offset, int len) throws IOException {
			// Written bytes come out of socketReadEnd's input stream in the same order.
			socketWriteEnd.getOutputStream().write(data, offset, len);
		}

		@Override
		public synchronized void close() throws IOException {
			// Closing the write socket ends the stream, so reads on the read end then return -1.
			socketWriteEnd.close();
			server.close();
		}

		@Override
		public FileType getType() {
			return FileType.UNKNOWN;
		}
	}

	private class PipeReadEnd implements ReadableIO {

		private InputStream inputStream;
		private InputStream blockingInputStream;
		/**
		 * Built once, so toggling modes reuses the same wrapper instead of making a new one on
		 * each switch.
		 */
		private final InputStream nonBlockingInputStream;

		public PipeReadEnd() throws IOException {
			inputStream = blockingInputStream = socketReadEnd.getInputStream();
			nonBlockingInputStream = new NonBlockingInputStream(inputStream);
		}

		@Override
		public synchronized void close() throws IOException {
			socketReadEnd.close();
			server.close();
		}

		@Override
		public synchronized int read(byte[] data, int offset, int len) throws IOException {
			return inputStream.read(data, offset, len);
		}

		@Override
		public int available() throws IOException {
			return inputStream.available();
		}

		@Override
		public FileType getType() {
			return FileType.UNKNOWN;
		}

		@Override
		public void setNonBlocking(boolean nonBlocking) throws IOException {
			if(nonBlocking) {
				inputStream = nonBlockingInputStream;
			}else {
				inputStream = blockingInputStream;
			}
		}
	}

}
