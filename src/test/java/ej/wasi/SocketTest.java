package ej.wasi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ej.bon.ByteArray;
import ej.sni.NativeIOException;
import ej.wasi.Wasi.WasiSnapshotPreview1;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * TCP, UDP, socket options, host names and interfaces, on loopback only.
 */
class SocketTest {

	/**
	 * Level for options of the socket itself, as opposed to levels 0 and 41 in the UDP test.
	 */
	private static final int SOCKET_LEVEL = 0x7FFFFFFF;
	private static final byte[] LOOPBACK = { 127, 0, 0, 1 };

	private final WasiMemory mem = new WasiMemory();
	private int loopback;

	@BeforeEach
	void init() throws IOException {
		Wasi.init(mem.module, null);
		// Written after each init, so that every call can point at the same four bytes.
		loopback = mem.bytes(LOOPBACK);
	}

	@Test
	void tcpClientAndServerExchangeData() {
		int server = listeningSocket();
		int port = localPort(server);
		// Family 1 with type 6 makes the TCP sockets of these tests and type 5 the UDP ones.
		// socket returns the fd or a negated errno.
		int client = WasiSnapshotPreview1.socket(mem.module, 1, 6, 0);
		assertEquals(0, WasiSnapshotPreview1.connect_ext(mem.module, client, loopback, 4, port));
		int fdPtr = mem.alloc(4);
		// With flags 0 the accept would wait, but the connection already exists, so it returns at
		// once.
		assertEquals(0, WasiSnapshotPreview1.sock_accept(mem.module, server, 0, fdPtr));
		int accepted = mem.i32(fdPtr);

		assertEquals(0, send(client, "ping"));
		assertEquals("ping", receive(accepted, 4));
		assertEquals(0, send(accepted, "pong"));
		assertEquals("pong", receive(client, 4));
		// Without wait-all, a blocking receive returns what has come, short or filling one buffer.
		int buffers = mem.alloc(16);
		int received = mem.alloc(4);
		assertEquals(0, send(accepted, "hi"));
		assertEquals(0, WasiSnapshotPreview1.sock_recv(mem.module, client, mem.iovecs(buffers, 8, buffers + 8, 8), 2,
				0, received, mem.alloc(2)));
		assertEquals("hi", mem.string(buffers, mem.i32(received)));
		assertEquals(0, send(accepted, "12345678"));
		assertEquals(0, WasiSnapshotPreview1.sock_recv(mem.module, client, mem.iovecs(buffers, 8, buffers + 8, 8), 2,
				0, received, mem.alloc(2)));
		assertEquals("12345678", mem.string(buffers, mem.i32(received)));

		int data = mem.string("sent");
		int count = mem.alloc(4);
		// sendto_ext on a connected TCP socket still reaches the peer and reports a count of 4.
		assertEquals(0, WasiSnapshotPreview1.sendto_ext(mem.module, accepted, data, 4, loopback, 4, port, 0, count));
		assertEquals(4, mem.i32(count));
		int buffer = mem.alloc(16);
		int address = mem.alloc(16);
		assertEquals(0, WasiSnapshotPreview1.recvfrom_ext(mem.module, client, buffer, 4, address, mem.alloc(4),
				mem.alloc(4), 0, count));
		assertEquals("sent", mem.string(buffer, mem.i32(count)));

		int length = mem.alloc(4);
		int peerPort = mem.alloc(4);
		// getpeername_ext gives address length 4, the address bytes and the port as a u16. The
		// listening socket has no peer and gives 53.
		assertEquals(0, WasiSnapshotPreview1.getpeername_ext(mem.module, client, address, length, peerPort));
		assertEquals(4, mem.i32(length));
		assertArrayEquals(LOOPBACK, Arrays.copyOfRange(mem.memory, address, address + 4));
		assertEquals(port, mem.u16(peerPort));
		assertEquals(53, WasiSnapshotPreview1.getpeername_ext(mem.module, server, address, length, peerPort));

		// Non-blocking: nothing to read, nothing to accept.
		assertEquals(6, WasiSnapshotPreview1.recvfrom_ext(mem.module, client, buffer, 4, address, length, peerPort,
				1, count));
		// fdflag 4 makes the accept non-blocking, as flag 1 does for recvfrom_ext above. Both give
		// 6 because nothing is waiting.
		assertEquals(6, WasiSnapshotPreview1.sock_accept(mem.module, server, 4, fdPtr));
	}

	@Test
	void pollReportsConnectionsAndHangUps() {
		int server = listeningSocket();
		int client = WasiSnapshotPreview1.socket(mem.module, 1, 6, 0);
		assertEquals(0, WasiSnapshotPreview1.connect_ext(mem.module, client, loopback, 4, localPort(server)));
		// A pending connection makes the listening socket readable: event type 1 at offset 10.
		int event = mem.poll(server, 1);
		assertEquals(1, mem.memory[event + 10]);
		int fdPtr = mem.alloc(4);
		assertEquals(0, WasiSnapshotPreview1.sock_accept(mem.module, server, 0, fdPtr));
		int accepted = mem.i32(fdPtr);

		// After the client's shutdown, the accepted end reports readable with flag 1 (hang-up) at
		// offset 24.
		assertEquals(0, WasiSnapshotPreview1.sock_shutdown(mem.module, client, 1));
		event = mem.poll(accepted, 1);
		assertEquals(1, mem.memory[event + 10]);
		assertEquals(1, mem.u16(event + 24));
	}

	@Test
	void tcpErrorsAreMapped() throws IOException {
		int server = listeningSocket();
		int other = WasiSnapshotPreview1.socket(mem.module, 1, 6, 0);
		// Binding a second socket to the listening port gives 3, the same errno that
		// extractWasiErrno gives for a BindException.
		assertEquals(3, WasiSnapshotPreview1.bind_ext(mem.module, other, loopback, 4, localPort(server)));

		int closedPort;
		// A ServerSocket takes the port, and the try frees it again, so nothing listens there and
		// connect fails with 29.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByAddress(LOOPBACK))) {
			closedPort = free.getLocalPort();
		}
		int client = WasiSnapshotPreview1.socket(mem.module, 1, 6, 0);
		assertEquals(29, WasiSnapshotPreview1.connect_ext(mem.module, client, loopback, 4, closedPort));

		// Errors from socket come back negated: family 3 gives -5, protocol 1 gives -58 and type 9
		// gives -28.
		assertEquals(-5, WasiSnapshotPreview1.socket(mem.module, 3, 6, 0));
		assertEquals(-58, WasiSnapshotPreview1.socket(mem.module, 1, 6, 1));
		assertEquals(-28, WasiSnapshotPreview1.socket(mem.module, 1, 9, 0));
	}

	@Test
	void socketOptionsAreSetAndRead() {
		int tcp = WasiSnapshotPreview1.socket(mem.module, 1, 6, 0);
		int udp = WasiSnapshotPreview1.socket(mem.module, 1, 5, 0);
		int value = mem.alloc(4);
		int length = mem.alloc(4);
		// Options 8 and 7 are set to 32768 and read back unchanged, and getsockopt also writes the
		// length 4. The value is zeroed before each read to show it was written.
		setInt(value, 32768);
		assertEquals(0, WasiSnapshotPreview1.setsockopt(mem.module, tcp, SOCKET_LEVEL, 8, value, 4));
		assertEquals(0, WasiSnapshotPreview1.setsockopt(mem.module, tcp, SOCKET_LEVEL, 7, value, 4));
		setInt(value, 0);
		assertEquals(0, WasiSnapshotPreview1.getsockopt(mem.module, tcp, SOCKET_LEVEL, 8, value, length));
		assertEquals(32768, mem.i32(value));
		assertEquals(4, mem.i32(length));
		assertEquals(0, WasiSnapshotPreview1.getsockopt(mem.module, tcp, SOCKET_LEVEL, 7, value, length));
		assertEquals(32768, mem.i32(value));

		setInt(value, 1);
		assertEquals(0, WasiSnapshotPreview1.setsockopt(mem.module, udp, SOCKET_LEVEL, 6, value, 4));
		setInt(value, 0);
		assertEquals(0, WasiSnapshotPreview1.getsockopt(mem.module, udp, SOCKET_LEVEL, 6, value, length));
		assertEquals(1, mem.i32(value));

		// An option length of 2 gives 28, and the unknown option 99 gives 52 for both set and get.
		assertEquals(28, WasiSnapshotPreview1.setsockopt(mem.module, tcp, SOCKET_LEVEL, 8, value, 2));
		assertEquals(52, WasiSnapshotPreview1.setsockopt(mem.module, tcp, SOCKET_LEVEL, 99, value, 4));
		assertEquals(52, WasiSnapshotPreview1.getsockopt(mem.module, tcp, SOCKET_LEVEL, 99, value, length));
	}

	@Test
	void udpDatagramsAreSentPolledAndReceived() {
		int receiver = WasiSnapshotPreview1.socket(mem.module, 1, 5, 0);
		int sender = WasiSnapshotPreview1.socket(mem.module, 1, 5, 0);
		// Both sockets bind to port 0 on loopback, and the receiver's chosen port is read back.
		assertEquals(0, WasiSnapshotPreview1.bind_ext(mem.module, receiver, loopback, 4, 0));
		assertEquals(0, WasiSnapshotPreview1.bind_ext(mem.module, sender, loopback, 4, 0));
		int receiverPort = localPort(receiver);

		int data = mem.string("datagram");
		int count = mem.alloc(4);
		assertEquals(0, WasiSnapshotPreview1.sendto_ext(mem.module, sender, data, 8, loopback, 4, receiverPort, 0,
				count));
		assertEquals(8, mem.i32(count));
		// The poll shows the datagram has arrived before the blocking receive, which also reports
		// the sender's address and port.
		assertEquals(1, mem.memory[mem.poll(receiver, 1) + 10]);

		int buffer = mem.alloc(64);
		int address = mem.alloc(16);
		int length = mem.alloc(4);
		int port = mem.alloc(4);
		assertEquals(0, WasiSnapshotPreview1.recvfrom_ext(mem.module, receiver, buffer, 64, address, length, port, 0,
				count));
		assertEquals("datagram", mem.string(buffer, mem.i32(count)));
		assertEquals(4, mem.i32(length));
		assertArrayEquals(LOOPBACK, Arrays.copyOfRange(mem.memory, address, address + 4));
		assertEquals(localPort(sender), mem.i32(port));

		// The non-blocking fdflag set through fd_fdstat_set_flags applies even with recvfrom_ext
		// flags 0, so the empty receiver gives 6 within 2 s.
		assertEquals(0, WasiSnapshotPreview1.fd_fdstat_set_flags(mem.module, receiver, 4));
		long start = System.nanoTime();
		assertEquals(6, WasiSnapshotPreview1.recvfrom_ext(mem.module, receiver, buffer, 64, address, length, port, 0,
				count));
		assertTrue(System.nanoTime() - start < 2000000000L);

		int value = mem.alloc(4);
		setInt(value, 4);
		// Options at levels 0 and 41 are accepted with a four-byte value of 4.
		assertEquals(0, WasiSnapshotPreview1.setsockopt(mem.module, sender, 0, 33, value, 4));
		assertEquals(0, WasiSnapshotPreview1.setsockopt(mem.module, sender, 41, 18, value, 4));
	}

	@Test
	void hostNamesAndInterfacesAreLookedUp() throws IOException {
		int name = mem.alloc(256);
		// The host name is written with a trailing NUL. A 1-byte buffer is too small and gives 37.
		assertEquals(0, WasiSnapshotPreview1.gethostname_ext(mem.module, name, 256));
		String hostname = InetAddress.getLocalHost().getHostName();
		assertEquals(hostname, mem.string(name, hostname.length()));
		assertEquals(0, mem.memory[name + hostname.length()]);
		assertEquals(37, WasiSnapshotPreview1.gethostname_ext(mem.module, name, 1));

		int localhost = mem.string("localhost");
		int count = mem.alloc(4);
		// getaddrinfo_nb_ext resolves the node and writes how many results there are.
		// getaddrinfo_ext then fetches one result by index, and an index equal to the count gives
		// 28.
		assertEquals(0, WasiSnapshotPreview1.getaddrinfo_nb_ext(mem.module, localhost, 9, 1, 0, 0, count));
		assertTrue(mem.i32(count) >= 1);
		assertArrayEquals(LOOPBACK, addressInfo(0, localhost, 9, 0));
		assertEquals(28, WasiSnapshotPreview1.getaddrinfo_ext(mem.module, mem.i32(count), localhost, 9, 1, 0, 0, 0, 0,
				0, mem.alloc(16), mem.alloc(4)));

		// A NULL node: the wildcard address when passive, else the loopback address.
		assertEquals(0, WasiSnapshotPreview1.getaddrinfo_nb_ext(mem.module, 0, 0, 1, 1, 1, count));
		assertEquals(1, mem.i32(count));
		byte[] wildcard = addressInfo(0, 0, 0, 1);
		// Passive with no node yields an address made only of zero bytes, whatever its length;
		// without passive the address is loopback.
		assertArrayEquals(new byte[wildcard.length], wildcard);
		assertTrue(InetAddress.getByAddress(addressInfo(0, 0, 0, 0)).isLoopbackAddress());

		// An IPv6 literal left open is rejected before any name server is asked.
		assertEquals(23, WasiSnapshotPreview1.getaddrinfo_nb_ext(mem.module, mem.string("[::1"), 4, 1, 1, 0, count));

		// Interfaces are counted first and then fetched by index. The loopback entry must be
		// present with flags 0x49, and index total gives 28.
		assertEquals(0, WasiSnapshotPreview1.getifaddrs_count_ext(mem.module, count));
		int total = mem.i32(count);
		int flags = mem.alloc(4);
		int address = mem.alloc(16);
		boolean loopbackSeen = false;
		for (int i = 0; i < total; i++) {
			assertEquals(0, WasiSnapshotPreview1.getifaddrs_get_ext(mem.module, i, name, 256, flags, mem.alloc(4),
					address, mem.alloc(4), mem.alloc(4)));
			if (Arrays.equals(LOOPBACK, Arrays.copyOfRange(mem.memory, address, address + 4))) {
				loopbackSeen = true;
				assertEquals(0x49, mem.i32(flags));
			}
		}
		assertTrue(loopbackSeen);
		assertEquals(28, WasiSnapshotPreview1.getifaddrs_get_ext(mem.module, total, name, 256, flags, mem.alloc(4),
				address, mem.alloc(4), mem.alloc(4)));
	}

	@Test
	void exceptionsAreMappedToErrnos() {
		// The cause chain is searched through IOException and RuntimeException wrappers for a
		// NativeIOException, whose code is then mapped. Both -1 and a plain IOException give 29,
		// and a BindException gives 3.
		assertEquals(3, Wasi.extractWasiErrno(new IOException("wrapped", new NativeIOException(-7))));
		assertEquals(28, Wasi.extractWasiErrno(new RuntimeException(new IOException(new NativeIOException(-9)))));
		assertEquals(26, Wasi.extractWasiErrno(new IOException(new NativeIOException(-16))));
		assertEquals(15, Wasi.extractWasiErrno(new IOException(new NativeIOException(-13))));
		assertEquals(29, Wasi.extractWasiErrno(new IOException(new NativeIOException(-1))));
		assertEquals(3, Wasi.extractWasiErrno(new BindException("in use")));
		assertEquals(29, Wasi.extractWasiErrno(new IOException("other")));
	}

	/** @return the bytes of address number index that getaddrinfo_ext gives for node (IPv4 and IPv6). */
	private byte[] addressInfo(int index, int node, int nodeLength, int passive) {
		// Copies as many bytes as the returned length says, 4 for IPv4 or 16 for IPv6. The fifth
		// argument is 1 only when node is 0.
		int address = mem.alloc(16);
		int length = mem.alloc(4);
		assertEquals(0, WasiSnapshotPreview1.getaddrinfo_ext(mem.module, index, node, nodeLength, 1, node == 0 ? 1 : 0,
				passive, 0, 0, 0, address, length));
		return Arrays.copyOfRange(mem.memory, address, address + mem.i32(length));
	}

	private int listeningSocket() {
		// Port 0 lets the system pick a free port. The socket then listens with a backlog of 5.
		int fd = WasiSnapshotPreview1.socket(mem.module, 1, 6, 0);
		assertEquals(0, WasiSnapshotPreview1.bind_ext(mem.module, fd, loopback, 4, 0));
		assertEquals(0, WasiSnapshotPreview1.listen(mem.module, fd, 5));
		return fd;
	}

	private int localPort(int fd) {
		int port = mem.alloc(4);
		// The port comes back as a u16 and must be nonzero, which shows the bind took place.
		assertEquals(0, WasiSnapshotPreview1.getsockname_ext(mem.module, fd, mem.alloc(16), mem.alloc(4), port));
		int value = mem.u16(port);
		assertTrue(value > 0);
		return value;
	}

	private int send(int fd, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		int sent = mem.alloc(4);
		// Every byte must go out in this one call; the errno is returned for the caller to check.
		int errno = WasiSnapshotPreview1.sock_send(mem.module, fd, mem.iovecs(mem.bytes(bytes), bytes.length), 1, 0,
				sent);
		assertEquals(bytes.length, mem.i32(sent));
		return errno;
	}

	private String receive(int fd, int length) {
		int buffer = mem.alloc(length);
		int received = mem.alloc(4);
		// Flag 2 asks for wait-all, so the receive returns all length bytes even if they arrive in
		// pieces.
		assertEquals(0, WasiSnapshotPreview1.sock_recv(mem.module, fd, mem.iovecs(buffer, length), 1, 2, received,
				mem.alloc(2)));
		return mem.string(buffer, mem.i32(received));
	}

	private void setInt(int ptr, int value) {
		ByteArray.writeInt(mem.memory, ptr, value);
	}
}
