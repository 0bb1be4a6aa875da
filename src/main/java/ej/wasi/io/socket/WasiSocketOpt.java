package ej.wasi.io.socket;

import java.io.IOException;

/**
 * Options that can be set on or read from a WASI socket.
 */
public interface WasiSocketOpt {
	
	/**
	 * Sets/Unsets the non blocking mode of the underlying socket.
	 * 
	 * @param nonBlockingMode
	 *            {@code true} to set non blocking mode, {@code false} otherwise.
	 */
	void setNonBlocking(boolean nonBlockingMode) throws IOException;
	
	/**
	 * Sets/Unsets the SO_REUSEADDR flag to the underlying socket. This flag allows
	 * to bind a socket to an address in use.
	 * 
	 * @param on
	 *            {@code true} to set reuse address, {@code false} otherwise.
	 */
	void setReuseAddress(boolean on) throws IOException;
	
	/**
	 * Sets/Unsets the SO_BROADCAST flag to the underlying socket.
	 * 
	 * @param on
	 *            {@code true} to set broadcast mode, {@code false} otherwise.
	 */
	void setBroadcast(boolean on) throws IOException;
	
	/**
	 * @return {@code true} if the underlying socket is in broadcast mode, {@code false} otherwise.
	 */
	boolean getBroadcast() throws IOException;
	
	/**
	 * Sets the receive buffer size of the underlying socket (SO_RCVBUF flag).
	 * 
	 * @param size
	 * 		  Size of the buffer.
	 */
	void setReceiveBufferSize(int size) throws IOException;
	
	/**
	 *
	 * @return the current receive buffer size (SO_RCVBUF flag)
	 */
	int getReceiveBufferSize() throws IOException;
		
	/**
	 * Sets the send buffer size of the underlying socket (SO_SNDBUF flag).
	 * 
	 * @param size
	 * 		  Size of the buffer.
	 */
	void setSendBufferSize(int size) throws IOException;
	
	/**
	 *
	 * @return the current send buffer size (SO_SNDBUF flag)
	 */
	int getSendBufferSize() throws IOException;
}
