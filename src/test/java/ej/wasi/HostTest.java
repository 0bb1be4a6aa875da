/*
 * Checks Wasi.init and the per-module state it sets up: preopened directories, the file-system
 * switch, arguments and environment, standard streams and their replacement by host readers and
 * writers, clocks, randomness and poll_oneoff on a clock alone. Each test calls init itself,
 * because some of them capture System.out or set a system property around that call. Writer and
 * Reader wrap byte-array streams as the WritableIO and ReadableIO a host passes to setStdOut and
 * setStdIn.
 */
package ej.wasi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ej.wasi.Wasi.WasiSnapshotPreview1;
import ej.wasi.io.ReadableIO;
import ej.wasi.io.WritableIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Host setup, arguments and environment, standard streams, clocks and randomness.
 */
class HostTest {

	@TempDir
	File dir;

	private final WasiMemory mem = new WasiMemory();

	@Test
	void initPreopensTheGivenDirectoriesOrRoot() throws IOException {
		// Given directories are preopened from fd 3 on, so with a single directory fd 4 is not
		// open and gives 8.
		Wasi.init(mem.module, new String[] { dir.getPath() });
		int prestat = mem.alloc(8);
		assertEquals(0, WasiSnapshotPreview1.fd_prestat_get(mem.module, 3, prestat));
		assertEquals(0, mem.memory[prestat]);
		assertEquals(dir.getPath().length(), mem.i32(prestat + 4));
		assertEquals(8, WasiSnapshotPreview1.fd_prestat_get(mem.module, 4, prestat));

		// Without directories, init preopens the root, whose name is the single byte "/".
		Wasi.init(mem.module);
		int name = mem.alloc(1);
		assertEquals(0, WasiSnapshotPreview1.fd_prestat_dir_name(mem.module, 3, name, 1));
		assertEquals("/", mem.string(name, 1));
	}

	@Test
	void aModuleNeverInitialisedThrows() {
		// A call on a module that init never saw throws WasiException instead of returning an
		// errno.
		assertThrows(WasiException.class, () -> WasiSnapshotPreview1.environ_sizes_get(mem.module, 0, 4));
	}

	@Test
	void withFileSystemDisabledPreopensAnswerButFilesGiveIoError() throws IOException {
		// The property is read during init: it is cleared right after, yet this module's file
		// system stays off. Preopens are still described, but path_open with CREATE gives 29 and
		// creates nothing.
		System.setProperty("ej.wasi.fs.enabled", "false");
		try {
			Wasi.init(mem.module, new String[] { dir.getPath() });
		} finally {
			System.clearProperty("ej.wasi.fs.enabled");
		}
		int prestat = mem.alloc(8);
		assertEquals(0, WasiSnapshotPreview1.fd_prestat_get(mem.module, 3, prestat));
		assertEquals(0, mem.memory[prestat]);
		int path = mem.string("a.txt");
		assertEquals(29, WasiSnapshotPreview1.path_open(mem.module, 3, 0, path, 5, 1, 0, 0, 0, mem.alloc(4)));
		assertFalse(new File(dir, "a.txt").exists());
	}

	@Test
	void argumentsAreEmptyAndEnvironmentIsLaidOut() throws IOException {
		// A null argument array gives no arguments. The slots are first set to 9, so the zeros
		// show that the counts were really written.
		Wasi.init(mem.module, null);
		int count = mem.alloc(4);
		int size = mem.alloc(4);
		mem.memory[count] = 9;
		mem.memory[size] = 9;
		assertEquals(0, WasiSnapshotPreview1.args_sizes_get(mem.module, count, size));
		assertEquals(0, mem.i32(count));
		assertEquals(0, mem.i32(size));
		assertEquals(0, WasiSnapshotPreview1.environ_sizes_get(mem.module, count, size));
		assertEquals(0, mem.i32(count));

		// Each variable takes its length plus a NUL: 4 + 6 = 10 bytes. environ_get writes one
		// pointer per variable (buffer and buffer + 4) and the strings back to back.
		Wasi.setEnvironment(mem.module, new String[] { "A=1", "BB=22" });
		assertEquals(0, WasiSnapshotPreview1.environ_sizes_get(mem.module, count, size));
		assertEquals(2, mem.i32(count));
		assertEquals(10, mem.i32(size));
		int pointers = mem.alloc(8);
		int buffer = mem.alloc(10);
		assertEquals(0, WasiSnapshotPreview1.environ_get(mem.module, pointers, buffer));
		assertEquals(buffer, mem.i32(pointers));
		assertEquals(buffer + 4, mem.i32(pointers + 4));
		assertEquals("A=1\0BB=22\0", mem.string(buffer, 10));
	}

	@Test
	void standardStreamsGoToTheJvmOrTheHostsWriters() throws IOException {
		// init takes System.out as it is during the call, so output still goes to the captured
		// stream after System.out is restored.
		PrintStream jvmOut = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			Wasi.init(mem.module, null);
		} finally {
			System.setOut(jvmOut);
		}
		int hello = mem.string("hello ");
		int world = mem.string("world");
		// Two iovecs of 6 and 5 bytes are gathered into one write of 11.
		int iovs = mem.iovecs(hello, 6, world, 5);
		int written = mem.alloc(4);
		assertEquals(0, WasiSnapshotPreview1.fd_write(mem.module, 1, iovs, 2, written));
		assertEquals(11, mem.i32(written));
		assertEquals("hello world", new String(captured.toByteArray(), StandardCharsets.UTF_8));

		ByteArrayOutputStream hostOut = new ByteArrayOutputStream();
		// setStdOut redirects fd 1 of this module to the host's writer. Once fd 1 is closed,
		// writes to it give 8.
		Wasi.setStdOut(mem.module, new Writer(hostOut));
		assertEquals(0, WasiSnapshotPreview1.fd_write(mem.module, 1, iovs, 2, written));
		assertEquals("hello world", new String(hostOut.toByteArray(), StandardCharsets.UTF_8));

		assertEquals(0, WasiSnapshotPreview1.fd_close(mem.module, 1));
		assertEquals(8, WasiSnapshotPreview1.fd_write(mem.module, 1, iovs, 2, written));
	}

	@Test
	void stdinIsReadFromTheHostsReader() throws IOException {
		Wasi.init(mem.module, null);
		int buffer = mem.alloc(16);
		int iov = mem.iovecs(buffer, 16);
		int read = mem.alloc(4);
		// Before setStdIn, reading fd 0 gives 28. Afterwards the host Reader's bytes come back
		// with their count.
		assertEquals(28, WasiSnapshotPreview1.fd_read(mem.module, 0, iov, 1, read));

		Wasi.setStdIn(mem.module, new Reader("typed\n".getBytes(StandardCharsets.UTF_8)));
		assertEquals(0, WasiSnapshotPreview1.fd_read(mem.module, 0, iov, 1, read));
		assertEquals(6, mem.i32(read));
		assertEquals("typed\n", mem.string(buffer, 6));
	}

	@Test
	void clocksAndRandomness() throws IOException {
		Wasi.init(mem.module, null);
		int time = mem.alloc(8);
		// Clock 0 is checked against the wall clock to within a second after dividing its
		// nanoseconds by 1000000. Clock 1 must strictly increase between two calls.
		assertEquals(0, WasiSnapshotPreview1.clock_time_get(mem.module, 0, 1, time));
		assertTrue(Math.abs(mem.i64(time) / 1000000 - System.currentTimeMillis()) < 1000);
		assertEquals(0, WasiSnapshotPreview1.clock_time_get(mem.module, 1, 1, time));
		long first = mem.i64(time);
		assertEquals(0, WasiSnapshotPreview1.clock_time_get(mem.module, 1, 1, time));
		assertTrue(mem.i64(time) > first);
		// clock_time_get gives 52 for clock 2, and clock_res_get gives 28 for the unknown clock 7.
		// Clock 1 reports a resolution of 1000000 ns.
		assertEquals(52, WasiSnapshotPreview1.clock_time_get(mem.module, 2, 1, time));
		assertEquals(0, WasiSnapshotPreview1.clock_res_get(mem.module, 1, time));
		assertEquals(1000000, mem.i64(time));
		assertEquals(28, WasiSnapshotPreview1.clock_res_get(mem.module, 7, time));

		int random = mem.alloc(64);
		// Only 63 of the 64 bytes are requested. The bytes must not all be zero, and the 64th,
		// past the length, must stay zero.
		assertEquals(0, WasiSnapshotPreview1.random_get(mem.module, random, 63));
		assertFalse(Arrays.equals(new byte[63], Arrays.copyOfRange(mem.memory, random, random + 63)));
		assertEquals(0, mem.memory[random + 63]);
		assertEquals(0, WasiSnapshotPreview1.sched_yield());
	}

	@Test
	void pollOneoffOnOneClockSleeps() throws IOException {
		Wasi.init(mem.module, null);
		int sub = mem.alloc(48);
		int event = mem.alloc(32);
		int nevents = mem.alloc(4);
		// Userdata 77, clock 1, a relative timeout of 100000000 ns = 100 ms. The event echoes the
		// userdata, with error 0 at offset 8 and type 0 (clock) at offset 10.
		mem.clockSubscription(sub, 77, 1, 100000000L, false);
		long start = System.nanoTime();
		assertEquals(0, WasiSnapshotPreview1.poll_oneoff(mem.module, sub, event, 1, nevents));
		long elapsedMillis = (System.nanoTime() - start) / 1000000;
		assertTrue(elapsedMillis >= 99 && elapsedMillis < 1000, elapsedMillis + " ms");
		assertEquals(1, mem.i32(nevents));
		assertEquals(77, mem.i64(event));
		assertEquals(0, mem.u16(event + 8));
		assertEquals(0, mem.memory[event + 10]);

		// An absolute deadline on the monotonic clock, taken from clock_time_get.
		int now = mem.alloc(8);
		WasiSnapshotPreview1.clock_time_get(mem.module, 1, 1, now);
		// With the absolute flag the deadline is now + 100 ms. The lower bound is 90 ms because
		// time passes between reading now and polling.
		mem.clockSubscription(sub, 78, 1, mem.i64(now) + 100000000L, true);
		start = System.nanoTime();
		assertEquals(0, WasiSnapshotPreview1.poll_oneoff(mem.module, sub, event, 1, nevents));
		elapsedMillis = (System.nanoTime() - start) / 1000000;
		assertTrue(elapsedMillis >= 90 && elapsedMillis < 1000, elapsedMillis + " ms");
		assertEquals(78, mem.i64(event));
	}

	/** A host's writer for a standard output. */
	static final class Writer implements WritableIO {
		/**
		 * The test reads this stream back. close does nothing, so the bytes remain after fd_close.
		 */
		private final ByteArrayOutputStream out;

		Writer(ByteArrayOutputStream out) {
			this.out = out;
		}

		@Override
		public void write(byte[] b, int off, int len) {
			this.out.write(b, off, len);
		}

		@Override
		public void close() {
		}

		@Override
		public FileType getType() {
			return FileType.CHARACTER_DEVICE;
		}
	}

	/** A host's reader for the standard input. */
	static final class Reader implements ReadableIO {
		/**
		 * Serves a fixed byte array. read returns -1 once the data is used up, as
		 * ByteArrayInputStream does, and available counts the bytes left.
		 */
		private final ByteArrayInputStream in;

		Reader(byte[] data) {
			this.in = new ByteArrayInputStream(data);
		}

		@Override
		public int read(byte[] b, int off, int len) {
			return this.in.read(b, off, len);
		}

		@Override
		public int available() {
			return this.in.available();
		}

		@Override
		public void setNonBlocking(boolean mode) {
		}

		@Override
		public void close() {
		}

		@Override
		public FileType getType() {
			return FileType.CHARACTER_DEVICE;
		}
	}
}
