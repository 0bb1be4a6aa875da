package ej.wasi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ej.bon.ByteArray;
import ej.lang.WasmModule;
import ej.wasi.Wasi.WasiSnapshotPreview1;

import java.nio.charset.StandardCharsets;

/**
 * A module's linear memory, laid out for the tests as a compiled program would lay it out, and the
 * fd_write, fd_read and poll_oneoff calls that several tests make on it.
 */
final class WasiMemory {

	final WasmModule module;
	final byte[] memory;
	private int next = 8; // address 0 stays NULL

	WasiMemory() {
		this(new WasmModule(new byte[1 << 20], false));
	}

	WasiMemory(WasmModule module) {
		this.module = module;
		this.memory = module.getMemory();
	}

	/** @return the address of a new zeroed block of the given size, aligned on 8 bytes. */
	int alloc(int size) {
		int ptr = (this.next + 7) & ~7;
		this.next = ptr + size;
		return ptr;
	}

	int bytes(byte[] data) {
		int ptr = alloc(data.length);
		System.arraycopy(data, 0, this.memory, ptr, data.length);
		return ptr;
	}

	int string(String text) {
		return bytes(text.getBytes(StandardCharsets.UTF_8));
	}

	/** @return the address of an iovec array made of the given (buffer address, length) pairs. */
	int iovecs(int... addressLengthPairs) {
		int ptr = alloc(addressLengthPairs.length * 4);
		for (int i = 0; i < addressLengthPairs.length; i++) {
			ByteArray.writeInt(this.memory, ptr + i * 4, addressLengthPairs[i]);
		}
		return ptr;
	}

	/** Writes a clock subscription (48 bytes) at ptr. */
	void clockSubscription(int ptr, long userData, int clockId, long timeoutNanos, boolean absolute) {
		ByteArray.writeLong(this.memory, ptr, userData);
		this.memory[ptr + 8] = 0;
		ByteArray.writeInt(this.memory, ptr + 16, clockId);
		ByteArray.writeLong(this.memory, ptr + 24, timeoutNanos);
		ByteArray.writeShort(this.memory, ptr + 40, absolute ? 1 : 0);
	}

	/** Writes a subscription of the given event type (1 read, 2 write) on fd (48 bytes) at ptr. */
	void fdSubscription(int ptr, long userData, int eventType, int fd) {
		ByteArray.writeLong(this.memory, ptr, userData);
		this.memory[ptr + 8] = (byte) eventType;
		ByteArray.writeInt(this.memory, ptr + 16, fd);
	}

	/** Writes text to fd with fd_write; @return its errno. */
	int write(int fd, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		int written = alloc(4);
		int errno = WasiSnapshotPreview1.fd_write(this.module, fd, iovecs(bytes(bytes), bytes.length), 1, written);
		if (errno == 0) {
			assertEquals(bytes.length, i32(written));
		}
		return errno;
	}

	/** Reads at most max bytes from fd with fd_read. */
	String read(int fd, int max) {
		int buffer = alloc(max);
		int nread = alloc(4);
		assertEquals(0, WasiSnapshotPreview1.fd_read(this.module, fd, iovecs(buffer, max), 1, nread));
		return string(buffer, i32(nread));
	}

	/** Polls fd for the given event type, bounded by a clock of 5 s; @return the event's address. */
	int poll(int fd, int eventType) {
		int subs = alloc(96);
		fdSubscription(subs, 9, eventType, fd);
		clockSubscription(subs + 48, 0, 1, 5000000000L, false);
		int events = alloc(64);
		int count = alloc(4);
		assertEquals(0, WasiSnapshotPreview1.poll_oneoff(this.module, subs, events, 2, count));
		assertEquals(1, i32(count));
		assertEquals(9, i64(events));
		return events;
	}

	int i32(int ptr) {
		return ByteArray.readInt(this.memory, ptr);
	}

	long i64(int ptr) {
		return ByteArray.readLong(this.memory, ptr);
	}

	int u16(int ptr) {
		return ByteArray.readChar(this.memory, ptr);
	}

	String string(int ptr, int length) {
		return new String(this.memory, ptr, length, StandardCharsets.UTF_8);
	}
}
