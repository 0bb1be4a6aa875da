/*
 * Drives the WasiSSL functions over real loopback sockets against JDK TLS peers: first as a client
 * of an echo server, then as a server for a JDK client. A keystore made once per class by the
 * JDK's keytool feeds both SSLContexts. The server uses its key, and the client trusts the same
 * store, so the self-signed certificate is accepted. JUnit makes a new instance for each test, so
 * each test gets a fresh 1 MiB module that init passes to Wasi.init.
 */
package ej.wasi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ej.wasi.Wasi.WasiSnapshotPreview1;
import ej.wasi.ssl.WasiSSL;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wasi_ssl functions, against JDK TLS peers on loopback, with a key made by keytool.
 */
class TlsTest {

	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final byte[] LOOPBACK = { 127, 0, 0, 1 };

	@TempDir
	static File keyDir;

	private static SSLContext serverContext;
	private static SSLContext clientContext;

	private final WasiMemory mem = new WasiMemory();

	@BeforeAll
	static void makeKey() throws Exception {
		File keyStoreFile = new File(keyDir, "test.p12");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "test", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore",
				keyStoreFile.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		// The bounded wait makes a stuck keytool fail the class instead of hanging it.
		assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, keytool.exitValue());

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		serverContext = SSLContext.getInstance("TLS");
		serverContext.init(keys.getKeyManagers(), null, null);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The client trusts the store that holds the server's own certificate, so no CA is needed.
		trust.init(keyStore);
		clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, trust.getTrustManagers(), null);
	}

	@BeforeEach
	void init() throws IOException {
		Wasi.init(mem.module, null);
	}

	@Test
	void clientTalksToAnEchoServer() throws Exception {
		// Port 0 picks a free port; a backlog of 1 is enough for the single client.
		SSLServerSocket echoServer = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 1,
				InetAddress.getByAddress(LOOPBACK));
		CompletableFuture<Void> echo = CompletableFuture.runAsync(() -> {
			try (SSLSocket peer = (SSLSocket) echoServer.accept()) {
				InputStream in = peer.getInputStream();
				OutputStream out = peer.getOutputStream();
				byte[] buffer = new byte[256];
				// Echoes each chunk until read returns -1 when the client closes, or an
				// IOException ends it.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} catch (IOException e) {
				// the client went away
			}
		});

		// In a freshly initialised module, context and SSL handles both start at 1, which these
		// asserts rely on.
		int ctx = WasiSSL.registerSSLContext(mem.module, clientContext);
		assertEquals(1, ctx);
		int ssl = WasiSSL.SSL_new(mem.module, ctx);
		assertEquals(1, ssl);
		int fd = WasiSnapshotPreview1.socket(mem.module, 1, 6, 0);
		// The length 4 tells connect_ext to read the 4 loopback bytes that mem.bytes placed in
		// memory.
		assertEquals(0, WasiSnapshotPreview1.connect_ext(mem.module, fd, mem.bytes(LOOPBACK), 4,
				echoServer.getLocalPort()));
		// The host name is passed NUL-terminated, as a C caller would pass it.
		assertEquals(1, WasiSSL.SSL_set_tlsext_host_name(mem.module, ssl, mem.string("localhost\0")));
		assertEquals(1, WasiSSL.SSL_set_fd(mem.module, ssl, fd));
		// WasiSSL calls return 1 on success, whereas the WASI calls above return errno 0.
		assertEquals(1, WasiSSL.SSL_connect(mem.module, ssl));

		int hello = mem.string("hello");
		assertEquals(5, WasiSSL.SSL_write(mem.module, ssl, hello, 5));
		int buffer = mem.alloc(64);
		// Reading 2 of the 5 echoed bytes leaves 3 buffered; SSL_pending reports them, and the
		// next read of up to 64 bytes returns exactly those 3.
		assertEquals(2, WasiSSL.SSL_read(mem.module, ssl, buffer, 2));
		assertEquals("he", mem.string(buffer, 2));
		assertEquals(3, WasiSSL.SSL_pending(mem.module, ssl));
		assertEquals(3, WasiSSL.SSL_read(mem.module, ssl, buffer, 64));
		assertEquals("llo", mem.string(buffer, 3));
		// The buffer is empty and the fd still blocks, so no read is wanted.
		assertEquals(0, WasiSSL.SSL_want_read(mem.module, ssl));

		// Flags 4 is WASI's non-blocking flag, so the next read, with nothing to echo, returns -1
		// at once and SSL_want_read then reports 1.
		assertEquals(0, WasiSnapshotPreview1.fd_fdstat_set_flags(mem.module, fd, 4));
		assertEquals(-1, WasiSSL.SSL_read(mem.module, ssl, buffer, 64));
		assertEquals(1, WasiSSL.SSL_want_read(mem.module, ssl));
		assertEquals(0, WasiSSL.SSL_want_write(ssl));

		// Returns 1 after sending close_notify; the handle must still be freed afterwards.
		assertEquals(1, WasiSSL.SSL_shutdown(mem.module, ssl));
		WasiSSL.SSL_free(mem.module, ssl);
		// After SSL_free the handle no longer resolves, so the write fails with -1.
		assertEquals(-1, WasiSSL.SSL_write(mem.module, ssl, hello, 5));
		// A handle whose SSL_set_fd failed is freed too.
		int unattached = WasiSSL.SSL_new(mem.module, ctx);
		// The new socket is never connected, and SSL_set_fd rejects it with 0.
		assertEquals(0, WasiSSL.SSL_set_fd(mem.module, unattached, WasiSnapshotPreview1.socket(mem.module, 1, 6, 0)));
		WasiSSL.SSL_free(mem.module, unattached);
		assertEquals(-1, WasiSSL.SSL_write(mem.module, unattached, hello, 5));
		WasiSSL.SSL_CTX_free(mem.module, ctx);
		// After SSL_CTX_free, the freed context can no longer make handles, so SSL_new returns 0.
		assertEquals(0, WasiSSL.SSL_new(mem.module, ctx));

		// Closing the socket ends the echo loop's read, so echo.get finishes within its bound.
		WasiSnapshotPreview1.fd_close(mem.module, fd);
		echo.get(10, TimeUnit.SECONDS);
		echoServer.close();
	}

	@Test
	void serverAcceptsAJdkClient() throws Exception {
		int server = WasiSnapshotPreview1.socket(mem.module, 1, 6, 0);
		// Port 0 lets the system choose; getsockname_ext then reports which port it chose.
		assertEquals(0, WasiSnapshotPreview1.bind_ext(mem.module, server, mem.bytes(LOOPBACK), 4, 0));
		assertEquals(0, WasiSnapshotPreview1.listen(mem.module, server, 1));
		int portPtr = mem.alloc(4);
		// Only the port is needed; the address and its length go to scratch blocks.
		assertEquals(0, WasiSnapshotPreview1.getsockname_ext(mem.module, server, mem.alloc(16), mem.alloc(4), portPtr));
		int port = mem.u16(portPtr);

		// The client runs on another thread, because sock_accept and SSL_accept below block until
		// it connects and completes the handshake.
		CompletableFuture<String> client = CompletableFuture.supplyAsync(() -> {
			try (SSLSocket socket = (SSLSocket) clientContext.getSocketFactory()
					.createSocket(InetAddress.getByAddress(LOOPBACK), port)) {
				socket.getOutputStream().write("question".getBytes(StandardCharsets.UTF_8));
				byte[] answer = new byte[6];
				int n = 0;
				// Loops until all 6 bytes arrive or the stream ends, since TLS may split them
				// across reads.
				for (int r; n < answer.length && (r = socket.getInputStream().read(answer, n, answer.length - n)) > 0;) {
					n += r;
				}
				return new String(answer, 0, n, StandardCharsets.UTF_8);
			} catch (IOException e) {
				// An error comes back as text, so the final assert shows it instead of a bare
				// timeout.
				return e.toString();
			}
		});

		int fdPtr = mem.alloc(4);
		// Writes the accepted connection's fd at fdPtr; the flags argument is 0.
		assertEquals(0, WasiSnapshotPreview1.sock_accept(mem.module, server, 0, fdPtr));
		int ssl = WasiSSL.SSL_new(mem.module, WasiSSL.registerSSLContext(mem.module, serverContext));
		assertEquals(1, WasiSSL.SSL_set_fd(mem.module, ssl, mem.i32(fdPtr)));
		// Runs the server side of the handshake with the waiting JDK client before any data moves.
		assertEquals(1, WasiSSL.SSL_accept(mem.module, ssl));
		int buffer = mem.alloc(64);
		// Asks for up to 64 bytes but expects exactly the 8 bytes of "question".
		assertEquals(8, WasiSSL.SSL_read(mem.module, ssl, buffer, 64));
		assertEquals("question", mem.string(buffer, 8));
		assertEquals(6, WasiSSL.SSL_write(mem.module, ssl, mem.string("answer"), 6));
		assertEquals("answer", client.get(10, TimeUnit.SECONDS));
	}
}
