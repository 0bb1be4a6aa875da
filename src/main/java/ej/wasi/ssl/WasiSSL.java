/*
 * Gives a WebAssembly module SSL_* functions backed by a javax.net.ssl SSLSocket layered over an
 * already connected WasiSocket. Each static entry finds the module's WasiSSLRegistry in its host
 * info and resolves integer handles to contexts, SSL objects or sockets. Failures come back as 0
 * or -1 instead of exceptions. Expected order: register a context, SSL_new, then
 * SSL_set_tlsext_host_name before SSL_set_fd, SSL_connect or SSL_accept, reads and writes,
 * SSL_shutdown and SSL_free. Non-blocking reads poll with a short timeout and keep the exception
 * so SSL_want_read can tell a timeout from a failure.
 */
package ej.wasi.ssl;

import com.is2t.support.net.ssl.SSLErrorMessages;

import ej.annotation.Nullable;
import ej.error.Message;
import ej.lang.Alias;
import ej.lang.WasmModule;
import ej.wasi.WasiConstants;
import ej.wasi.WasiSSLRegistry;
import ej.wasi.io.WasiIO;
import ej.wasi.io.socket.WasiSocket;
import ej.wasi.io.socket.WasiSocketInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

@Alias("wasi_ssl")
public class WasiSSL implements WasiConstants {

	/**
	 * Value of a null pointer and of the string terminator byte in module memory.
	 */
	private static final int NULL = 0;
	private static final int HOSTNAME_MAX_LENGTH = 255;
	
	@Nullable
	private SSLSocket sslSocket;
	@Nullable
	private WasiSocket wsocket;

	/**
	 * Supplies the socket factory for createSocket; fixed at SSL_new.
	 */
	private SSLContext ctx;
	
	@Nullable
	private WasiSocketInputStream in;
	@Nullable
	private OutputStream out;
	/**
	 * Passed to createSocket, so it only affects a socket wrapped after it was set.
	 */
	@Nullable
	private String serverName;
	
	/**
	 * Failure of the last non-blocking SSL_read, kept for SSL_want_read; handshakes, reads, writes
	 * and close clear it, so it describes only the latest operation.
	 */
	@Nullable
	private IOException nonBlockingReadException;
	
	private WasiSSL(SSLContext ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * A null result makes every entry point return its failure value.
	 */
	@Nullable
	private static WasiSSLRegistry getSSLRegistry(WasmModule module) {
		Object hostInfo = module.getHostInfo();
		if (hostInfo instanceof WasiSSLRegistry) {
        	return (WasiSSLRegistry) hostInfo;
		}
		return null;
	}
	
	// Wraps the given socket, which must be connected, in an SSL socket.
	// The SSL socket is created in client mode by default.
	private void setUnderlyingSocket(WasiSocket wsocket) throws IOException {
		// Wrapping the same socket again is skipped so the existing SSL session is kept.
		if(this.wsocket == wsocket) {
			return;
		}
		Socket socket = wsocket.getSocket();
		// getInetAddress is null for a socket that was never connected, so it serves as the
		// connection check.
		if(socket == null || socket.getInetAddress() == null) {
			throw new SocketException("socket not connected");
		}
		SSLSocket sslSocket = this.sslSocket;
		// An SSL socket over a previous WasiSocket is closed before the new one replaces it.
		if(sslSocket != null) {
			sslSocket.close();
		}
		// With autoClose false, closing the SSL socket leaves the underlying socket open for its
		// WasiSocket.
		sslSocket = createSocket(socket, false);
		// This stream is never switched to non-blocking mode; SSL_read sets the timeout on the SSL
		// socket itself.
		this.in = new WasiSocketInputStream(sslSocket);
		this.out = sslSocket.getOutputStream();
		this.sslSocket = sslSocket;
		this.wsocket = wsocket;
		wsocket.attachWasiSSL(this);
	}

	SSLSocket createSocket(Socket socket, boolean autoClose) throws IOException {
		return (SSLSocket) ctx.getSocketFactory().createSocket(socket, this.serverName, socket.getPort(), autoClose);
	}
	private void startHandShake() throws IOException {
		this.nonBlockingReadException = null;
		assert this.sslSocket != null;
		this.sslSocket.startHandshake();		
	}
	
	private void write(byte[] buf, int offset, int len) throws IOException {
		this.nonBlockingReadException = null;
		assert this.sslSocket != null;
		assert this.out != null;
		this.out.write(buf, offset, len);
	}

	private int read(byte[] buf, int offset, int len) throws IOException {
		this.nonBlockingReadException = null;
		assert this.sslSocket != null;
		assert this.in != null;
		return this.in.read(buf, offset, len);
	}
	
	/**
	 * Detaches from the WasiSocket, then closes the SSL socket and its streams; the plain socket
	 * stays open because it was wrapped with autoClose false.
	 */
	private void close() throws IOException {
		assert this.wsocket != null;
		this.wsocket.attachWasiSSL(null);
		this.nonBlockingReadException = null;
		assert this.sslSocket != null;
		this.sslSocket.close();
		assert this.in != null;
		this.in.close();
		assert this.out != null;
		this.out.close();
	}
	
	/**
	 * Returns the registry's handle for ctx, or 0 when the module has no registry.
	 */
	public static int registerSSLContext(WasmModule module, SSLContext ctx) {
		WasiSSLRegistry registry = getSSLRegistry(module);
		if (registry == null) {
			return 0;
		}
		return registry.registerSSLContext(ctx);
	}
	
	/**
	 * Returns a new handle, or 0 for a missing registry or unknown context; the object has no
	 * socket until SSL_set_fd.
	 */
	public static int SSL_new(WasmModule module, int ctx) {
		WasiSSLRegistry registry = getSSLRegistry(module);
		if (registry == null) {
			return 0;
		}
		SSLContext sslCtx = registry.getSSLContext(ctx);
		if (sslCtx == null) {
			return 0;
		}
		WasiSSL ssl = new WasiSSL(sslCtx);
		return registry.registerSSL(ssl);
	}
	
	/**
	 * Returns 1 on success and 0 for unknown handles, a descriptor that is not a WasiSocket, or an
	 * unconnected socket.
	 */
	public static int SSL_set_fd(WasmModule module, int ssl, int fd) {
		WasiSSLRegistry registry = getSSLRegistry(module);
		if (registry == null) {
			return 0;
		}
		WasiSSL wssl = registry.getSSL(ssl);
		if (wssl == null) {
			return 0;
		}
		WasiIO wio = registry.getIO(fd);
		if (!(wio instanceof WasiSocket)) {
			return 0;
		}
		WasiSocket wsocket = (WasiSocket)wio;
		try {
			wssl.setUnderlyingSocket(wsocket);
		} catch(IOException e) {
			return 0;
		}
		return 1;
	}
	
	public static int SSL_accept(WasmModule module, int ssl) {
		WasiSSLRegistry registry = getSSLRegistry(module);
		if (registry == null) {
			return 0;
		}
		WasiSSL wssl = registry.getSSL(ssl);
		if (wssl == null) {
			return 0;
		}
		try {
			wssl.nonBlockingReadException = null;
			// The socket was created in client mode, so server mode has to be set before the
			// handshake starts.
			wssl.sslSocket.setUseClientMode(false);
			wssl.sslSocket.startHandshake();
		} catch (IOException e) {
			return 0;
		}
		return 1;
	}
	
	public static int SSL_pending(WasmModule module, int ssl) {
		WasiSSLRegistry registry = getSSLRegistry(module);
		if (registry == null) {
			return 0;
		}
		WasiSSL wssl = registry.getSSL(ssl);
		if (wssl == null) {
			return 0;
		}
		try {
			// Counts decrypted bytes that can be read from the buffered SSL stream without
			// blocking; an error reads as 0.
			return wssl.in.available();
		} catch(IOException e) {
			return 0;
		}
	}
	
	public static int SSL_set_tlsext_host_name(WasmModule module, int ssl, int hostname) {
		byte[] memory = module.getMemory();
		WasiSSLRegistry registry = getSSLRegistry(module);
		if (registry == null) {
			return 0;
		}
		WasiSSL wssl = registry.getSSL(ssl);
		if (wssl == null) {
			return 0;
		}
		// Nothing to set if no hostname is given
		if(hostname == NULL) {
			return 1;
		}
		// For "a.b" followed by a zero byte at offset 100, the scan stops at 103 and len is 3. If
		// there is no zero byte within 256 bytes, ptr reaches end and 0 is returned.
		if(hostname < 0 || hostname >= memory.length) {
			return 0;
		}
		// Allows 255 name bytes plus the terminator, clipped to the memory size.
		int end = Math.min(memory.length, hostname + HOSTNAME_MAX_LENGTH + 1);
		int ptr = hostname;
		while(ptr < end && memory[ptr] != NULL){
			ptr++;
		}
		if(ptr == end) {
			return 0;
		}
		int len = ptr - hostname;
		if(len == 0 || len > HOSTNAME_MAX_LENGTH) {
			return 0;
		}
		// Decoded with the platform default charset.
		wssl.serverName = new String(memory, hostname, len);
		return 1;
	}
	
	/**
	 * Runs the handshake in the client mode that createSocket leaves; returns 1 on success and 0
	 * on any failure.
	 */
	public static int SSL_connect(WasmModule module, int ssl) {
		WasiSSLRegistry registry = getSSLRegistry(module);
		if (registry == null) {
			return 0;
		}
		WasiSSL wssl = registry.getSSL(ssl);
		if (wssl == null) {
			return 0;
		}
		try {
			wssl.startHandShake();
		} catch(IOException e) {
			return 0;
		}
		return 1;
	}
	
	public static int SSL_write(WasmModule module, int ssl, int buf, int len) {
		WasiSSLRegistry registry = getSSLRegistry(module);
		if (registry == null) {
			return -1;
		}
		WasiSSL wssl = registry.getSSL(ssl);
		if (wssl == null) {
			return -1;
		}
		byte[] memory = module.getMemory();
		// Uses the same overflow-safe bounds check as WasiSocket.checkIovec; either all len bytes
		// are written or -1 is returned.
		if(buf < 0 || len < 0 || len > memory.length - buf) {
			return -1;
		}
		try {
			wssl.write(memory, buf, len);
		} catch(IOException e) {
			return -1;
		}
		return len;
	}
		
	public static int SSL_read(WasmModule module, int ssl, int buf, int len) {
		WasiSSLRegistry registry = getSSLRegistry(module);
		if (registry == null) {
			return -1;
		}
		WasiSSL wssl = registry.getSSL(ssl);
		if (wssl == null) {
			return -1;
		}
		try {
			byte[] memory = module.getMemory();
			if(buf < 0 || len < 0 || len > memory.length - buf) {
				return -1;
			}
			// The mode comes from the WasiSocket given to SSL_set_fd, so setting it there also
			// governs SSL reads.
			boolean nonBlocking = wssl.wsocket.isNonBlocking();
			if(nonBlocking) {
				int timeout = wssl.sslSocket.getSoTimeout();
				// A short timeout turns the blocking SSL read into a poll; the original timeout is
				// restored in finally.
				wssl.sslSocket.setSoTimeout(NON_BLOCKING_TIMEOUT);
				try {
					// The SSL stream stays blocking, so a timeout arrives here as an exception
					// rather than a 0 count.
					return wssl.read(memory, buf, len);
				} catch(IOException e) {
					wssl.nonBlockingReadException = e;
					return -1;
				} finally {
					wssl.sslSocket.setSoTimeout(timeout);
				}	
			} else {
				return wssl.read(memory, buf, len);
			}
		} catch(IOException e) {
			return -1;
		}
	}
	
	public static int SSL_want_read(WasmModule module, int ssl) {
		WasiSSLRegistry registry = getSSLRegistry(module);
		if (registry == null) {
			return 0;
		}
		WasiSSL wssl = registry.getSSL(ssl);
		if (wssl == null || wssl.nonBlockingReadException == null) {
			return 0;
		}
		String message = wssl.nonBlockingReadException.getMessage();
		// Compares the message with two entries of the SSL error table and also accepts a plain
		// SocketTimeoutException; any match counts as a timeout and returns 1.
		boolean netTimeout = Message.at(SSLErrorMessages.getInstance(), -18).equals(message);
		boolean sslTimeout = Message.at(SSLErrorMessages.getInstance(), -3).equals(message);
		boolean timeout = sslTimeout || netTimeout || wssl.nonBlockingReadException instanceof SocketTimeoutException;
		return timeout ? 1 : 0;
	}
	
	public static int SSL_want_write(int ssl) {
		// Non blocking writes are not handled.
		return 0;
	}
	
	/**
	 * Returns 1 after closing the SSL layer; the handle stays registered until SSL_free.
	 */
	public static int SSL_shutdown(WasmModule module, int ssl) {
		WasiSSLRegistry registry = getSSLRegistry(module);
		if (registry == null) {
			return -1;
		}
		WasiSSL wssl = registry.getSSL(ssl);
		if (wssl == null) {
			return -1;
		}
		try {
			wssl.close();
		} catch(IOException e) {
			return -1;
		}
		return 1;

	}
	
	public static void SSL_free(WasmModule module, int ssl) {
		WasiSSLRegistry registry = getSSLRegistry(module);
		if (registry == null) {
			return;
		}
		WasiSSL wssl = registry.getSSL(ssl);
		if (wssl == null) {
			return;
		}
		// Detaches from the socket, if SSL_set_fd gave one, and drops the handle; the SSL socket
		// itself is not closed here.
		WasiSocket wsocket = wssl.wsocket;
		if (wsocket != null) {
			wsocket.attachWasiSSL(null);
		}
		registry.unregisterSSL(ssl);
	}
	
	/**
	 * Unregisters only a known handle; WasiSSL objects created earlier keep their own reference to
	 * the context.
	 */
	public static void SSL_CTX_free(WasmModule module, int ctx) {
		WasiSSLRegistry registry = getSSLRegistry(module);
		if (registry == null) {
			return;
		}
		SSLContext wctx = registry.getSSLContext(ctx);
		if (wctx == null) {
			return;
		}
		registry.unregisterSSLContext(ctx);
	}
	
	/**
	 * Probes the SSL stream with the same non-consuming trial read as WasiSocket; throws
	 * IOException before SSL_set_fd.
	 */
	public synchronized boolean isConnectionReset() throws IOException {
		WasiSocketInputStream in = this.in;
		if (in == null) {
			throw new IOException();
		}
		return in.isConnectionReset();
	}
	
	/**
	 * Throws IOException before SSL_set_fd has created the stream.
	 */
	public synchronized int available() throws IOException {
		InputStream in = this.in;
		if(in == null) {
			throw new IOException();
		}
		return in.available();
	}
}
