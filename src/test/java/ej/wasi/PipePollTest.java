/*
 * Tests pipes and poll_oneoff on descriptors, each time on a module freshly initialised without
 * preopens. The pipe helper reads the read end and the write end from two adjacent i32 slots and
 * returns them as ends[0] and ends[1]. waitForData blocks through a poll until the read end
 * reports readable, so a later read or poll can rely on the data being there.
 */
package ej.wasi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ej.wasi.Wasi.WasiSnapshotPreview1;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Pipes, and poll_oneoff on descriptors.
 */
class PipePollTest {

	private final WasiMemory mem = new WasiMemory();

	@BeforeEach
	void init() throws IOException {
		Wasi.init(mem.module, null);
	}

	@Test
	void bytesWrittenOnAPipeAreReadBack() throws IOException {
		// Fifty pairs are opened and closed in a row, and each must carry its own message. Seeking
		// or telling on either end gives 70.
		for (int i = 0; i < 50; i++) {
			int[] ends = pipe();
			assertEquals(0, mem.write(ends[1], "message " + i), "pipe " + i);
			assertEquals("message " + i, mem.read(ends[0], 32));
			int offset = mem.alloc(8);
			assertEquals(70, WasiSnapshotPreview1.fd_seek(mem.module, ends[0], 0, 1, offset));
			assertEquals(70, WasiSnapshotPreview1.fd_tell(mem.module, ends[1], offset));
			assertEquals(0, WasiSnapshotPreview1.fd_close(mem.module, ends[0]));
			assertEquals(0, WasiSnapshotPreview1.fd_close(mem.module, ends[1]));
		}
	}

	@Test
	void aNonBlockingReadOfAnEmptyPipeGivesNothingAtOnce() {
		int[] ends = pipe();
		// Flag 4 makes the read end non-blocking, so an empty read returns no bytes within 0.5 s
		// instead of waiting.
		assertEquals(0, WasiSnapshotPreview1.fd_fdstat_set_flags(mem.module, ends[0], 4));
		long start = System.nanoTime();
		assertEquals("", mem.read(ends[0], 32));
		assertTrue(System.nanoTime() - start < 500000000L);
		assertEquals(0, mem.write(ends[1], "late"));
		waitForData(ends[0]);
		assertEquals("late", mem.read(ends[0], 32));
	}

	@Test
	void pollReportsReadableData() {
		int[] ends = pipe();
		assertEquals(0, mem.write(ends[1], "abc"));
		waitForData(ends[0]);
		int subs = mem.alloc(48);
		mem.fdSubscription(subs, 41, 1, ends[0]);
		int events = mem.alloc(64);
		int nevents = mem.alloc(4);
		// The reset flag an earlier poll left in a reused event buffer.
		mem.memory[events + 24] = 1;
		assertEquals(0, WasiSnapshotPreview1.poll_oneoff(mem.module, subs, events, 1, nevents));
		// The event gives userdata 41, error 0 and type 1 (read), with 3 bytes available at offset
		// 16 and the preset flags at 24 cleared.
		assertEquals(1, mem.i32(nevents));
		assertEquals(41, mem.i64(events));
		assertEquals(0, mem.u16(events + 8));
		assertEquals(1, mem.memory[events + 10]);
		assertEquals(3, mem.i64(events + 16));
		assertEquals(0, mem.u16(events + 24));
	}

	@Test
	void pollOnAnEmptyPipeEndsWithTheClock() {
		int[] ends = pipe();
		int subs = mem.alloc(96);
		// Both subscriptions go into one call. The pipe stays empty, so only the 100 ms clock
		// fires and a single event comes back.
		mem.fdSubscription(subs, 41, 1, ends[0]);
		mem.clockSubscription(subs + 48, 42, 1, 100000000L, false);
		int events = mem.alloc(64);
		int nevents = mem.alloc(4);
		long start = System.nanoTime();
		assertEquals(0, WasiSnapshotPreview1.poll_oneoff(mem.module, subs, events, 2, nevents));
		long elapsedMillis = (System.nanoTime() - start) / 1000000;
		assertTrue(elapsedMillis >= 95 && elapsedMillis < 2000, elapsedMillis + " ms");
		assertEquals(1, mem.i32(nevents));
		assertEquals(42, mem.i64(events));
		assertEquals(0, mem.memory[events + 10]);
	}

	@Test
	void pollReportsWritesUnknownDescriptorsAndBadTypes() {
		int subs = mem.alloc(48);
		int events = mem.alloc(64);
		int nevents = mem.alloc(4);
		// A write subscription (type 2) on fd 1 is ready at once. An fd that is not open yields an
		// event with error 8 while the call itself succeeds, but the unknown subscription type 3
		// fails the whole call with 28.
		mem.fdSubscription(subs, 5, 2, 1);
		assertEquals(0, WasiSnapshotPreview1.poll_oneoff(mem.module, subs, events, 1, nevents));
		assertEquals(1, mem.i32(nevents));
		assertEquals(5, mem.i64(events));
		assertEquals(0, mem.u16(events + 8));
		assertEquals(2, mem.memory[events + 10]);

		mem.fdSubscription(subs, 6, 1, 77);
		assertEquals(0, WasiSnapshotPreview1.poll_oneoff(mem.module, subs, events, 1, nevents));
		assertEquals(1, mem.i32(nevents));
		assertEquals(6, mem.i64(events));
		assertEquals(8, mem.u16(events + 8));

		mem.fdSubscription(subs, 7, 3, 1);
		assertEquals(28, WasiSnapshotPreview1.poll_oneoff(mem.module, subs, events, 1, nevents));
	}

	private int[] pipe() {
		int ends = mem.alloc(8);
		// The two ends are written to adjacent four-byte slots.
		assertEquals(0, WasiSnapshotPreview1.pipe(mem.module, ends, ends + 4));
		return new int[] { mem.i32(ends), mem.i32(ends + 4) };
	}

	/** Waits, through a poll bounded by a clock of 5 s, until the read end has data. */
	private void waitForData(int fd) {
		assertEquals(1, mem.memory[mem.poll(fd, 1) + 10]);
	}
}
