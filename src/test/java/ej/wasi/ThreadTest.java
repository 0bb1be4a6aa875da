/*
 * Tests Wasi.threadSpawn from both sides. ThreadModule's entry point records the thread id, the
 * byte count fd_write reported and the Java thread it ran on. It then releases a latch, and the
 * test waits on that latch before it reads memory and the captured stdout. The second test expects
 * WasiException when the memory is not shared or when the module does not implement
 * WasiThreadModule.
 */
package ej.wasi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ej.bon.ByteArray;
import ej.lang.WasmModule;
import ej.wasi.Wasi.WasiSnapshotPreview1;
import ej.wasi.thread.WasiThreadModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Wasi.threadSpawn, as the runtime calls it for the import wasi.thread-spawn.
 */
class ThreadTest {

	/** A module whose thread entry point writes its id at the start argument and "from thread" to fd 1. */
	static class ThreadModule extends WasmModule implements WasiThreadModule {
		// Shared with the clone that the thread runs on.
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Set by the entry point, so the test can check that it ran on a thread other than its
		 * own.
		 */
		final AtomicReference<Thread> startedOn = new AtomicReference<>();

		ThreadModule(boolean sharedMemory) {
			super(new byte[65536], sharedMemory);
		}

		@Override
		public void wasi_thread_start(int threadId, int startArg) {
			WasiMemory mem = new WasiMemory(this);
			// Layout from startArg: thread id at +0, the written count at +4, the text at +8; with
			// startArg 32 these are 32, 36 and 40.
			ByteArray.writeInt(mem.memory, startArg, threadId);
			int text = startArg + 8;
			System.arraycopy("from thread".getBytes(StandardCharsets.UTF_8), 0, mem.memory, text, 11);
			// One iovec of 11 bytes to fd 1; the count written to startArg + 4 is the 11 the test
			// checks.
			WasiSnapshotPreview1.fd_write(this, 1, mem.iovecs(text, 11), 1, startArg + 4);
			startedOn.set(Thread.currentThread());
			// Counting down comes last, so every write above is visible to the thread that returns
			// from await.
			done.countDown();
		}
	}

	@Test
	void aThreadRunsOnACloneSharingMemoryAndDescriptors() throws Exception {
		ThreadModule module = new ThreadModule(true);
		Wasi.init(module, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Wasi.setStdOut(module, new HostTest.Writer(out));

		int startArg = 32;
		int threadId = Wasi.threadSpawn(module, startArg);
		// Checks on memory and stdout run only after the latch, once the entry point has finished.
		assertTrue(module.done.await(10, TimeUnit.SECONDS));
		assertTrue(threadId > 0);
		WasiMemory mem = new WasiMemory(module);
		assertEquals(threadId, mem.i32(startArg));
		assertEquals(11, mem.i32(startArg + 4));
		assertNotSame(Thread.currentThread(), module.startedOn.get());
		assertEquals("from thread", new String(out.toByteArray(), StandardCharsets.UTF_8));
	}

	@Test
	void aModuleWithoutSharedMemoryOrEntryPointCannotSpawn() throws IOException {
		ThreadModule unshared = new ThreadModule(false);
		Wasi.init(unshared, null);
		assertThrows(WasiException.class, () -> Wasi.threadSpawn(unshared, 0));

		// Shared memory but no WasiThreadModule, so the spawn fails for the missing entry point
		// alone.
		WasmModule noEntryPoint = new WasmModule(new byte[1024], true);
		Wasi.init(noEntryPoint, null);
		assertThrows(WasiException.class, () -> Wasi.threadSpawn(noEntryPoint, 0));
	}
}
