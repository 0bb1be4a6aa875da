/*
 * Drives the file-system host functions of WasiSnapshotPreview1 against a JUnit temporary
 * directory that init preopens as fd 3, reading each result back from module memory through
 * WasiMemory. Wasi.init runs before every test, so descriptors opened in one test are not seen by
 * the next. The helpers work in a chain: pathOpen returns the errno, open asserts success and
 * reads the new fd from a four-byte slot, content reads the host file directly to check the
 * effect, and readDir pages through fd_readdir by cookie.
 */
package ej.wasi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ej.wasi.Wasi.WasiSnapshotPreview1;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Preopened directories, files, directories and the descriptor table, on a preopened temporary
 * directory (fd 3).
 */
class FileSystemTest {

	/**
	 * fds 0 to 2 are the standard streams, so the single preopen passed to init takes fd 3, as
	 * HostTest also checks.
	 */
	private static final int DIR = 3;
	/**
	 * Bits of the oflags argument of path_open, combined with |, as in CREATE | EXCLUSIVE.
	 */
	private static final int CREATE = 1;
	private static final int DIRECTORY = 2;
	private static final int EXCLUSIVE = 4;
	private static final int TRUNCATE = 8;
	/**
	 * A bit of the fdflags argument, not of oflags: with it, writes go to the end of the file.
	 */
	private static final int APPEND = 1;

	@TempDir
	File dir;

	private final WasiMemory mem = new WasiMemory();

	/**
	 * Runs before each test, so every test starts with a fresh descriptor table whose fd 3 is the
	 * temporary directory.
	 */
	@BeforeEach
	void init() throws IOException {
		Wasi.init(mem.module, new String[] { dir.getPath() });
	}

	@Test
	void preopenedDirectoryIsDescribed() {
		// A prestat takes eight bytes: a tag byte, 0 for a directory, then the name length as an
		// i32 at offset 4. That length then sizes the buffer for fd_prestat_dir_name.
		int prestat = mem.alloc(8);
		assertEquals(0, WasiSnapshotPreview1.fd_prestat_get(mem.module, DIR, prestat));
		assertEquals(0, mem.memory[prestat]);
		int length = mem.i32(prestat + 4);
		assertEquals(dir.getPath().length(), length);
		int name = mem.alloc(length);
		assertEquals(0, WasiSnapshotPreview1.fd_prestat_dir_name(mem.module, DIR, name, length));
		assertEquals(dir.getPath(), mem.string(name, length));
		// fd 1 is open but is not a preopened directory, so it gives 44; fd 9 is not open at all,
		// so it gives 8.
		assertEquals(44, WasiSnapshotPreview1.fd_prestat_dir_name(mem.module, 1, name, length));
		assertEquals(8, WasiSnapshotPreview1.fd_prestat_dir_name(mem.module, 9, name, length));
	}

	@Test
	void fileIsWrittenSoughtReadAndDescribed() throws IOException {
		int fd = open("f.txt", CREATE, 0);
		assertEquals(0, mem.write(fd, "hello world"));
		int offset = mem.alloc(8);
		// Seeks on the 11-byte "hello world": whence 0 sets 6, whence 1 moves -2 to 4, and whence
		// 2 gives 11 - 5 = 6. Whence 3 is rejected with 28 and does not move the offset, so
		// fd_tell still reads 6 and the read returns "world".
		assertEquals(0, WasiSnapshotPreview1.fd_seek(mem.module, fd, 6, 0, offset));
		assertEquals(6, mem.i64(offset));
		assertEquals(0, WasiSnapshotPreview1.fd_seek(mem.module, fd, -2, 1, offset));
		assertEquals(4, mem.i64(offset));
		assertEquals(0, WasiSnapshotPreview1.fd_seek(mem.module, fd, -5, 2, offset));
		assertEquals(6, mem.i64(offset));
		assertEquals(28, WasiSnapshotPreview1.fd_seek(mem.module, fd, 0, 3, offset));
		assertEquals(0, WasiSnapshotPreview1.fd_tell(mem.module, fd, offset));
		assertEquals(6, mem.i64(offset));
		assertEquals("world", mem.read(fd, 16));

		int upper = mem.string("HELLO");
		int written = mem.alloc(4);
		// pwrite puts "HELLO" at offset 0 and pread takes 3 bytes from offset 2, giving "LLO". The
		// counts come back through four-byte slots.
		assertEquals(0, WasiSnapshotPreview1.fd_pwrite(mem.module, fd, mem.iovecs(upper, 5), 1, 0, written));
		assertEquals(5, mem.i32(written));
		int buffer = mem.alloc(3);
		int nread = mem.alloc(4);
		assertEquals(0, WasiSnapshotPreview1.fd_pread(mem.module, fd, mem.iovecs(buffer, 3), 1, 2, nread));
		assertEquals("LLO", mem.string(buffer, mem.i32(nread)));
		// Positioned reads and writes leave the file offset where it was.
		assertEquals(0, WasiSnapshotPreview1.fd_tell(mem.module, fd, offset));
		assertEquals(11, mem.i64(offset));
		assertEquals("HELLO world", content("f.txt"));

		// Filestat layout used here: the filetype byte at offset 16 (4 for a file, 3 for a
		// directory), the size as an i64 at 32 and the modification time at 48.
		int filestat = mem.alloc(64);
		assertEquals(0, WasiSnapshotPreview1.fd_filestat_get(mem.module, fd, filestat));
		assertEquals(4, mem.memory[filestat + 16]);
		assertEquals(11, mem.i64(filestat + 32));
		// Growing the size from 11 to 14 pads the file with three zero bytes.
		assertEquals(0, WasiSnapshotPreview1.fd_filestat_set_size(mem.module, fd, 14));
		assertEquals("HELLO world\0\0\0", content("f.txt"));

		int fdstat = mem.alloc(24);
		// In an fdstat the filetype is the first byte, which tells the file (4) from the preopened
		// directory (3).
		assertEquals(0, WasiSnapshotPreview1.fd_fdstat_get(mem.module, fd, fdstat));
		assertEquals(4, mem.memory[fdstat]);
		assertEquals(0, WasiSnapshotPreview1.fd_fdstat_get(mem.module, DIR, fdstat));
		assertEquals(3, mem.memory[fdstat]);
		// fd_sync and fd_datasync take only the descriptor, not the module.
		assertEquals(0, WasiSnapshotPreview1.fd_sync(fd));
		assertEquals(0, WasiSnapshotPreview1.fd_datasync(fd));

		assertEquals(0, WasiSnapshotPreview1.fd_close(mem.module, fd));
		// The second close finds the slot already empty and reports 8.
		assertEquals(8, WasiSnapshotPreview1.fd_close(mem.module, fd));
	}

	@Test
	void openFlagsAreApplied() throws IOException {
		Files.write(new File(dir, "f.txt").toPath(), "abc".getBytes(StandardCharsets.UTF_8));
		// The write lands after the existing "abc" rather than at offset 0, which shows that
		// APPEND takes effect.
		int fd = open("f.txt", 0, APPEND);
		assertEquals(0, mem.write(fd, "def"));
		assertEquals("abcdef", content("f.txt"));

		int fdPtr = mem.alloc(4);
		// Each failure returns its errno and opens nothing. An existing file with CREATE |
		// EXCLUSIVE gives 20, a file opened as DIRECTORY gives 54, a path leaving the preopen
		// through .. gives 76 and creates no file above it, and a missing file without CREATE
		// gives 44.
		assertEquals(20, pathOpen("f.txt", CREATE | EXCLUSIVE, 0, fdPtr));
		open("f.txt", TRUNCATE, 0);
		assertEquals("", content("f.txt"));
		assertEquals(54, pathOpen("f.txt", DIRECTORY, 0, fdPtr));
		assertEquals(76, pathOpen("../x", CREATE, 0, fdPtr));
		assertFalse(new File(dir.getParentFile(), "x").exists());
		assertEquals(44, pathOpen("missing.txt", 0, 0, fdPtr));
		assertFalse(new File(dir, "missing.txt").exists());
	}

	@Test
	void directoriesAreMadeListedAndRemoved() throws IOException {
		int sub = mem.string("sub");
		// The second create gives 20 because sub now exists.
		assertEquals(0, WasiSnapshotPreview1.path_create_directory(mem.module, DIR, sub, 3));
		assertEquals(20, WasiSnapshotPreview1.path_create_directory(mem.module, DIR, sub, 3));
		for (String name : new String[] { "sub/a", "sub/b", "sub/c" }) {
			// Each file is closed at once, since only its existence matters for the listing.
			WasiSnapshotPreview1.fd_close(mem.module, open(name, CREATE, 0));
		}
		int subFd = open("sub", DIRECTORY, 0);

		// The names are sorted because the tests make no claim on fd_readdir order. 1024 bytes
		// hold all three entries in one call.
		assertEquals(Arrays.asList("a", "b", "c"), sorted(readDir(subFd, 1024)));
		// Room for one entry a call: each call goes on from the last entry's cookie.
		assertEquals(Arrays.asList("a", "b", "c"), sorted(readDir(subFd, 40)));

		int filestat = mem.alloc(64);
		assertEquals(0, WasiSnapshotPreview1.path_filestat_get(mem.module, DIR, 0, sub, 3, filestat));
		assertEquals(3, mem.memory[filestat + 16]);
		// Times are in nanoseconds. Flag 4 sets only the modification time, 1600000000000000000
		// ns, which the host shows as 1600000000000 ms and filestat reads back unchanged at offset
		// 48.
		int a = mem.string("sub/a");
		assertEquals(0, WasiSnapshotPreview1.path_filestat_set_times(mem.module, DIR, 0, a, 5, 0,
				1600000000000000000L, 4));
		assertEquals(1600000000000L, new File(dir, "sub/a").lastModified());
		assertEquals(0, WasiSnapshotPreview1.path_filestat_get(mem.module, DIR, 0, a, 5, filestat));
		assertEquals(4, mem.memory[filestat + 16]);
		assertEquals(1600000000000000000L, mem.i64(filestat + 48));

		assertEquals(0, WasiSnapshotPreview1.path_unlink_file(mem.module, DIR, a, 5));
		assertFalse(new File(dir, "sub/a").exists());
		// Removing sub fails with 55 while b and c remain. Unlinking them by name relative to
		// subFd shows that a directory fd from path_open also resolves paths.
		assertEquals(55, WasiSnapshotPreview1.path_remove_directory(mem.module, DIR, sub, 3));
		assertEquals(0, WasiSnapshotPreview1.path_unlink_file(mem.module, subFd, mem.string("b"), 1));
		assertEquals(0, WasiSnapshotPreview1.path_unlink_file(mem.module, subFd, mem.string("c"), 1));
		assertEquals(0, WasiSnapshotPreview1.path_remove_directory(mem.module, DIR, sub, 3));
		assertFalse(new File(dir, "sub").exists());
	}

	@Test
	void filesAndDirectoriesAreRenamed() throws IOException {
		// The text written through the still-open fd is found under the new name after the rename.
		int fd = open("old.txt", CREATE, 0);
		mem.write(fd, "kept");
		int oldName = mem.string("old.txt");
		int newName = mem.string("new.txt");
		assertEquals(0, WasiSnapshotPreview1.path_rename(mem.module, DIR, oldName, 7, DIR, newName, 7));
		assertFalse(new File(dir, "old.txt").exists());
		assertEquals("kept", content("new.txt"));

		// The directory moves together with its contents, leaving only new.txt and sub2 at the
		// top.
		int sub = mem.string("sub");
		WasiSnapshotPreview1.path_create_directory(mem.module, DIR, sub, 3);
		WasiSnapshotPreview1.fd_close(mem.module, open("sub/inner", CREATE, 0));
		assertEquals(0, WasiSnapshotPreview1.path_rename(mem.module, DIR, sub, 3, DIR, mem.string("sub2"), 4));
		assertFalse(new File(dir, "sub").exists());
		assertTrue(new File(dir, "sub2/inner").isFile());
		assertEquals(Arrays.asList("new.txt", "sub2"), sorted(Arrays.asList(dir.list())));

		int path = mem.alloc(4096);
		int subFd = open("sub2", DIRECTORY, 0);
		// getfilepath writes the canonical host path, compared over that path's length only. A
		// 2-byte buffer is too small and gives 37.
		assertEquals(0, WasiSnapshotPreview1.getfilepath(mem.module, subFd, path, 4096));
		String canonical = new File(dir, "sub2").getCanonicalPath();
		assertEquals(canonical, mem.string(path, canonical.length()));
		assertEquals(37, WasiSnapshotPreview1.getfilepath(mem.module, subFd, path, 2));
	}

	@Test
	void descriptorsAreDuplicatedAndRenumbered() throws IOException {
		int fd = open("f.txt", CREATE, 0);
		// dup gives a fresh fd above the original on the same file, so "one," written through copy
		// lands in f.txt.
		int copy = WasiSnapshotPreview1.dup(mem.module, fd);
		assertTrue(copy > fd);
		mem.write(copy, "one,");
		int other = open("other.txt", CREATE, 0);
		// dup2 turns other into a copy of fd and returns it, so the file first opened as other
		// gets no writes and other.txt stays empty.
		assertEquals(other, WasiSnapshotPreview1.dup2(mem.module, fd, other));
		mem.write(other, "two,");
		// A successful dup returns the new fd, so a failure comes back as the negated errno: -8
		// for an fd that is not open.
		assertEquals(-8, WasiSnapshotPreview1.dup(mem.module, 99));

		// fd_renumber moves copy onto fd 1, replacing the standard output, and frees copy's slot.
		// A write through copy then gives 8, and so does renumbering fd onto it.
		assertEquals(0, WasiSnapshotPreview1.fd_renumber(mem.module, copy, 1));
		mem.write(1, "three");
		assertEquals(8, mem.write(copy, "lost"));
		// Every write, through whichever descriptor, goes into f.txt after the previous one.
		assertEquals("one,two,three", content("f.txt"));
		assertEquals("", content("other.txt"));
		assertEquals(8, WasiSnapshotPreview1.fd_renumber(mem.module, fd, copy));
	}

	/**
	 * Opens relative to DIR with dirflags 0 and every rights bit set (-1L) for base and
	 * inheriting. The errno is returned, and on success the fd is left at fdPtr.
	 */
	private int pathOpen(String path, int oflags, int fdflags, int fdPtr) {
		byte[] bytes = path.getBytes(StandardCharsets.UTF_8);
		return WasiSnapshotPreview1.path_open(mem.module, DIR, 0, mem.bytes(bytes), bytes.length, oflags, -1L, -1L,
				fdflags, fdPtr);
	}

	/**
	 * Asserts success and returns the fd read from a fresh four-byte slot.
	 */
	private int open(String path, int oflags, int fdflags) {
		int fdPtr = mem.alloc(4);
		assertEquals(0, pathOpen(path, oflags, fdflags, fdPtr));
		return mem.i32(fdPtr);
	}

	/**
	 * Reads the host file directly as UTF-8, without going through WASI.
	 */
	private String content(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	/** Lists a directory as a libc's readdir does: a call a buffer, going on from the last cookie. */
	private List<String> readDir(int fd, int bufLen) {
		// Dirent layout: the next cookie as an i64 at offset 0 and the name length as an i32 at
		// 16, with the name after a 24-byte header.
		List<String> names = new ArrayList<>();
		int buffer = mem.alloc(bufLen);
		int used = mem.alloc(4);
		long cookie = 0;
		// Only whole entries are taken. A call that fills the buffer may have cut the last entry,
		// so another call follows from the cookie of the last whole entry, and a call that uses
		// less than bufLen ends the listing. With bufLen 40 and one-letter names, an entry needs
		// 25 bytes, so each call yields one entry. Ten calls bound the loop.
		for (int calls = 0; calls < 10; calls++) {
			assertEquals(0, WasiSnapshotPreview1.fd_readdir(mem.module, fd, buffer, bufLen, cookie, used));
			int ptr = buffer;
			int end = buffer + mem.i32(used);
			// The header must fit before its name length can be read, so the two bounds are
			// checked in that order.
			while (end - ptr >= 24 && end - ptr >= 24 + mem.i32(ptr + 16)) {
				cookie = mem.i64(ptr);
				names.add(mem.string(ptr + 24, mem.i32(ptr + 16)));
				ptr += 24 + mem.i32(ptr + 16);
			}
			if (mem.i32(used) < bufLen) {
				return names;
			}
		}
		return names;
	}

	private static List<String> sorted(List<String> names) {
		List<String> copy = new ArrayList<>(names);
		Collections.sort(copy);
		return copy;
	}
}
