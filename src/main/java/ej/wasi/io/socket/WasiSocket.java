/*
 * Wraps a TCP java.net.Socket as a WASI stream file and turns WASI socket calls (connect, receive,
 * send, shutdown) into stream operations that return WASI errno codes instead of throwing. Socket
 * options set before connect are kept in fields and applied when connect creates the socket.
 * Options set afterwards are also pushed to the live socket. Receive and send first check the
 * iovec list in the module's linear memory with checkIovec, then loop over the buffers through
 * read and write. Reads go through a WasiSocketInputStream whose non-blocking flag mirrors this
 * object's. A WasiSSL attaches itself here when it layers SSL over this socket.
 */
package ej.wasi.io.socket;

import ej.annotation.Nullable;
import ej.bon.ByteArray;
import ej.wasi.FileType;
import ej.wasi.WasiConstants;
import ej.wasi.WasiUtils;
import ej.wasi.io.ReadableIO;
import ej.wasi.io.WritableIO;
import ej.wasi.ssl.WasiSSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Class that manages a single wasi socket.
 */
public class WasiSocket implements WasiSocketOpt, ReadableIO, WritableIO, WasiConstants {
	
	/**
	 * Requested SO_RCVBUF size; zero or less means none was requested, so connect keeps the socket
	 * default and the getter reports 65536.
	 */
	private int recvBufSize;
	/**
	 * Requested SO_SNDBUF size, with the same zero-or-less rule as recvBufSize.
	 */
	private int sendBufSize;
	
	private boolean reuseAddress;
	/**
	 * Remembered so that a stream created later by connect starts in the same mode.
	 */
	private boolean nonBlocking;
	
	@Nullable
	private Socket socket;
	/**
	 * Null until a connected socket exists; read, available and isConnectionReset throw
	 * IOException while it is null.
	 */
	@Nullable
	private WasiSocketInputStream inputStream;
	@Nullable
	private OutputStream outputStream;
	
	/**
	 * Set by WasiSSL when it wraps this socket and cleared on SSL close or free; this class only
	 * stores it.
	 */
	@Nullable
	private WasiSSL wasiSSL;

	
	/**
	 * Creates an unconnected socket; connect must succeed before read or write, which throw
	 * IOException until then.
	 */
	public WasiSocket() {
		
	}

	/**
	 * Adopts an already connected socket and throws IOException for an unconnected one; the stream
	 * starts blocking because nonBlocking is false in a new object.
	 */
	public WasiSocket(Socket socket) throws IOException {
		if(!socket.isConnected()) {
			throw new IOException();
		}
		this.socket = socket;
		this.inputStream = new WasiSocketInputStream(socket);
		this.wasiSSL = null;
		this.outputStream = socket.getOutputStream();
	}
	
	public boolean isConnected() {
		if(socket != null && socket.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns 0 on success, ERRNO_ISCONN when a socket is already held, and ERRNO_IO when setup or
	 * the connection fails.
	 */
	public synchronized int connect(InetSocketAddress address) {
		if(socket != null) {
			// already connected
			return ERRNO_ISCONN;
		}
		socket = new Socket();
		try {	
			// Pending values from the setters are copied here because the socket object only
			// exists from this point and the options must be in place before connecting.
			socket.setReuseAddress(reuseAddress);
			if(recvBufSize > 0) {
				socket.setReceiveBufferSize(recvBufSize);
			}
			if(sendBufSize > 0) {
				socket.setSendBufferSize(sendBufSize);
			}
			// Blocks up to BLOCKING_CONNECT_TIMEOUT even in non-blocking mode; a timeout is a
			// SocketTimeoutException, an IOException, so it yields ERRNO_IO.
			socket.connect(address, BLOCKING_CONNECT_TIMEOUT);
			
			inputStream = new WasiSocketInputStream(socket);
			// Applies to the new stream a mode that was chosen before connect.
			inputStream.setNonBlocking(nonBlocking);
			outputStream = socket.getOutputStream();
			return 0;
		} catch (IOException e) {
			// Clearing the field lets a later connect retry, since the first check rejects any
			// held socket.
			socket = null;
			return ERRNO_IO;
		}
	}

	/**
	 * Returns the stream's count: -1 at end of stream, and 0 in non-blocking mode when no data
	 * arrived within the short timeout.
	 */
	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		InputStream in = this.inputStream;
		if(in == null) {
			throw new IOException();
		}
		return in.read(b, off, len);
	}
	
	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		OutputStream out = this.outputStream;
		if(out == null) {
			throw new IOException();
		}		
		out.write(b, off, len);
	}

	/**
	 * Closes only the socket; the socket and stream fields stay set.
	 */
	@Override
	public synchronized void close() throws IOException{
		if(socket != null) {
			socket.close();
		}
	}

	@Override
	public int available() throws IOException {
		InputStream in = this.inputStream;
		if(in == null) {
			throw new IOException();
		}
		return in.available();
	}

	@Override
	public FileType getType() {
		return FileType.SOCKET_STREAM;
	}
	
	/**
	 * Stores the mode for a stream created later and forwards it to an existing one;
	 * WasiSSL.SSL_read reads it back through isNonBlocking.
	 */
	@Override
	public synchronized void setNonBlocking(boolean nonBlockingMode) {
		nonBlocking = nonBlockingMode;
		if(inputStream != null) {
			inputStream.setNonBlocking(nonBlockingMode);
		}		
	}
	
	// Useless for TCP socket
	@Override
	public void setBroadcast(boolean on) throws IOException {
		
	}
	
	// Useless for TCP socket
	@Override
	public boolean getBroadcast() throws IOException {
		return false;
	}
	
	@Override
	public void setReuseAddress(boolean on) throws IOException {
		reuseAddress = on;
		if(socket != null) {
			socket.setReuseAddress(on);
		}
	}
	
	/**
	 * Kept for connect as well; on a live socket the size reported by the getter comes from the
	 * socket.
	 */
	@Override
	public void setReceiveBufferSize(int size) throws IOException {
		recvBufSize = size;
		if(socket != null) {
			socket.setReceiveBufferSize(size);
		}
	}
	
	/**
	 * Before connect, reports the requested size, or 65536 if none was set.
	 */
	@Override
	public int getReceiveBufferSize() throws IOException {
		if(socket != null) {
			return socket.getReceiveBufferSize();
		} else {
			// returns default value
			return recvBufSize > 0 ? recvBufSize : 65536;	
		}
	}
	
	@Override
	public void setSendBufferSize(int size) throws IOException {
		sendBufSize = size;
		if(socket != null) {
			socket.setSendBufferSize(size);
		}
	}
	
	@Override
	public int getSendBufferSize() throws IOException {
		if(socket != null) {
			return socket.getSendBufferSize();
		} else {
			// returns default value
			return sendBufSize > 0 ? sendBufSize : 65536;	
		}
	}
	
	@Nullable
	public SocketAddress getRemoteSocketAddress() {
		return socket != null ? socket.getRemoteSocketAddress() : null;
	}
	
	@Nullable
	public SocketAddress getLocalSocketAddress() {
		return socket != null ? socket.getLocalSocketAddress() : null;
	}
	
	public synchronized boolean isNonBlocking() {
		return nonBlocking;
	}
	
	public boolean isReuseAddress() {
		return reuseAddress;
	}
	
	/**
	 * Accepts only SDFLAGS_READ or SDFLAGS_WRITE, and each closes the whole socket; any other
	 * value returns ERRNO_INVAL, and with no connected socket the result is ERRNO_NOTCONN.
	 */
	public int wasiShutdown(int how) {
		if(!isConnected()) {
			return ERRNO_NOTCONN;
		}
		try {
			switch (how) {
			case SDFLAGS_READ:
			case SDFLAGS_WRITE:
				close();
				break;
			default:
				return ERRNO_INVAL;
			}
			return 0;
		} catch(IOException e) {
			return ERRNO_IO;
		}
	}
	
	@Nullable
	public Socket getSocket() {
		return socket;
	}

	// Validates the iovec list and returns the total length of its buffers.
	private int checkIovec(byte[] memory, int iovecListPtr, int iovecLen) {

		// Each entry is IOVEC_SIZE bytes holding a buffer pointer and length, and the lengths are
		// summed, so lengths 4 and 6 give 10. Negative counts or lengths and int overflow raise
		// IllegalArgumentException, and buffers outside memory raise IndexOutOfBoundsException;
		// callers map these to ERRNO_INVAL and ERRNO_FAULT.
		int iovecTotalLen = 0;

		if (iovecLen < 0) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < iovecLen; i++) {
			int bufPtr = ByteArray.readInt(memory, iovecListPtr + IOVEC_BUFFER_INDEX);
			int bufLen = ByteArray.readInt(memory, iovecListPtr + IOVEC_BUFFER_LENGTH_INDEX);

			if (bufLen < 0) {
				throw new IllegalArgumentException();
			}

			// Subtracting instead of adding keeps the check from overflowing; with 100 bytes of
			// memory, bufPtr 90 and bufLen 20 fail because 20 > 10.
			if (bufPtr < 0 || bufLen > memory.length - bufPtr) {
				throw new IndexOutOfBoundsException();
			}

			try {
				iovecTotalLen = WasiUtils.addExact(iovecTotalLen, bufLen);
			} catch (ArithmeticException e) {
				throw new IllegalArgumentException();
			}
			iovecListPtr += IOVEC_SIZE;
		}
		return iovecTotalLen;
	}
	
	/**
	 * Fills the iovec buffers in order, then stores the byte count at nbRecvPtr and zero flags at
	 * roFlagsPtr. Bit 0 of riFlags (peek) is rejected with 58. Bit 1 (wait all) is honoured only
	 * in blocking mode; without it the receive returns once no more bytes are pending.
	 */
	public synchronized int wasiSockReceive(int iovecListPtr, int iovecLen, int riFlags, int nbRecvPtr, int roFlagsPtr, byte[] memory) {
		int totalReadLen;
		int requestedReadLen;
		boolean waitAll;
		boolean eof;

		if (( riFlags & RIFLAGS_MSG_PEEK_MASK) != 0) {
			// Peek is not supported.
			return ERRNO_NOTSUP;
		}
		
		try {
			// All entries are checked before any read, so a bad later entry fails the call without
			// consuming socket data.
			requestedReadLen = checkIovec(memory, iovecListPtr, iovecLen);
		} catch (IllegalArgumentException e) {
			return ERRNO_INVAL;
		} catch (IndexOutOfBoundsException e) {
			return ERRNO_FAULT;
		}

		totalReadLen = 0;
		eof = false;
		// Without waitAll, each buffer takes one successful read, and the loop moves on to the next
		// buffer only when that read filled this one and more bytes are pending.
		waitAll = (riFlags & RIFLAGS_WAITALL_MASK) != 0 && !isNonBlocking();
		receiveLoop: for (int i = 0; i < iovecLen; i++) {
			int bufLen = ByteArray.readInt(memory, iovecListPtr + IOVEC_BUFFER_LENGTH_INDEX);
			if (bufLen == 0) {
				iovecListPtr += IOVEC_SIZE;
				continue;
			}
			int bufPtr = ByteArray.readInt(memory, iovecListPtr + IOVEC_BUFFER_INDEX);
			int nbRead = 0;
			try {
				while (true){
					// Goes through this object's read, so the timeout-based non-blocking read
					// applies: 0 means no data yet, and -1 means end of stream.
					int chunk = read(memory, bufPtr + nbRead, bufLen - nbRead);
					if (chunk > 0) {
						totalReadLen += chunk;
						nbRead += chunk;

						if (waitAll && nbRead < bufLen) {
							// continue to retrieve data to fill the buffer
							continue;
						}
						if (!waitAll && (nbRead < bufLen || available() == 0)) {
							// return what was received instead of waiting for more
							break receiveLoop;
						}
						break;
					}
					// End of stream is recorded so that a zero-byte result is reported as success
					// with 0 bytes rather than ERRNO_AGAIN.
					if (chunk == -1) {
						eof = true;
					}
					// nothing more to read
					break receiveLoop;
				}
			} catch (IOException e) {
				// An error after some bytes have arrived is not reported in this call, so those
				// bytes are still returned.
				if (totalReadLen == 0) {
					return ERRNO_IO;
				} else {
					// read the next time
					break;
				}
			}
			iovecListPtr += IOVEC_SIZE;
		}

		// A zero-length request skips this branch and succeeds with 0 bytes; otherwise nothing
		// read without end of stream means a non-blocking read found no data.
		if (totalReadLen == 0 && requestedReadLen > 0 && !eof) {
			// in nonblocking mode and nothing was read.
			assert isNonBlocking();
			return ERRNO_AGAIN;
		}

		assert memory != null;
		// The count is stored as a 4-byte int and the flags as a 2-byte short.
		ByteArray.writeInt(memory, nbRecvPtr, totalReadLen);

		// No output flags are reported.
		ByteArray.writeShort(memory, roFlagsPtr, 0);
		return 0;

	}
	
	/**
	 * Writes each buffer whole and in order and stores the total at nbSendPtr; an error after some
	 * buffers were sent ends the loop and reports the bytes sent so far as success.
	 */
	public synchronized int wasiSockSend(int iovecListPtr, int iovecLen, int nbSendPtr, byte[] memory) {
		int totalWrittenLen;
		int bufLen;
		int bufPtr;
		
		try {
			checkIovec(memory, iovecListPtr, iovecLen);
		} catch (IllegalArgumentException e) {
			return ERRNO_INVAL;
		} catch (IndexOutOfBoundsException e) {
			return ERRNO_FAULT;
		}
		
		totalWrittenLen = 0;
		
		for (int i = 0; i < iovecLen; i++) {		
			bufPtr = ByteArray.readInt(memory, iovecListPtr + IOVEC_BUFFER_INDEX);
			bufLen = ByteArray.readInt(memory, iovecListPtr + IOVEC_BUFFER_LENGTH_INDEX);
			
			try {
				write(memory, bufPtr, bufLen);
				totalWrittenLen += bufLen;
			} catch(IOException e) {
				if (totalWrittenLen == 0) {
					return ERRNO_IO;
				} else {
					// Write the next time
					break;
				}
			}
			
			iovecListPtr += IOVEC_SIZE;
		}
		
		ByteArray.writeInt(memory, nbSendPtr, totalWrittenLen);
		return 0;
	}

	/**
	 * Asks the stream whether the peer has closed, using a short trial read that leaves any data
	 * in place.
	 */
	public synchronized boolean isConnectionReset() throws IOException {
		WasiSocketInputStream in = this.inputStream;
		if (in == null) {
			throw new IOException();
		}
		return in.isConnectionReset();
	}
	
	/**
	 * WasiSSL calls this with itself when wrapping the socket and with null on close or free.
	 */
	public void attachWasiSSL(@Nullable WasiSSL wasiSSL) {
		this.wasiSSL = wasiSSL;
	}
	
	@Nullable
	public WasiSSL getWasiSSL() {
		return this.wasiSSL;
	}

}
