package ej.wasi;

import ej.annotation.Nullable;
import ej.bon.ByteArray;
import ej.bon.Util;
import ej.lang.Alias;
import ej.lang.WasmModule;
import ej.sni.NativeIOException;
import ej.wasi.io.ReadableIO;
import ej.wasi.io.WasiIO;
import ej.wasi.io.WritableIO;
import ej.wasi.io.event.Selector;
import ej.wasi.io.event.Subscription;
import ej.wasi.io.event.SubscriptionClock;
import ej.wasi.io.event.SubscriptionIO;
import ej.wasi.io.file.WasiDir;
import ej.wasi.io.file.WasiFile;
import ej.wasi.io.pipe.WasiPipe;
import ej.wasi.io.socket.WasiDatagramSocket;
import ej.wasi.io.socket.WasiServerSocket;
import ej.wasi.io.socket.WasiSocket;
import ej.wasi.io.socket.WasiSocketOpt;
import ej.wasi.thread.WasiThreadModule;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

@Alias("wasi")
public class Wasi implements WasiConstants {

	public static final int NULL = 0;

	// Host information
	// TODO: think about this part.
	// Everything is context specific then.
	public static final int STDIN_FILENO = 0;
	public static final int STDOUT_FILENO = 1;
	public static final int STDERR_FILENO = 2;

	// -- Host facing API

	/**
	 * Set the environment of the given module with env.
	 *
	 * @param module in which this business is.
	 * @param env    to set
	 */
	public static void setEnvironment(WasmModule module, @Nullable String env[]) {
		getContext(module).setEnvironment(env);
	}

	/**
	 * Set the standard output of the given module with stdOut.
	 *
	 * @param module in which this business is.
	 * @param stdOut to set
	 */
	public static void setStdOut(WasmModule module, WritableIO stdOut) {
		getContext(module).registerIOAt(STDOUT_FILENO, stdOut);
	}

	/**
	 * Set the standard error output of the given module with stdErr.
	 *
	 * @param module in which this business is.
	 * @param stdErr to set
	 */
	public static void setStdErr(WasmModule module, WritableIO stdErr) {
		getContext(module).registerIOAt(STDERR_FILENO, stdErr);
	}

	/**
	 * Set the standard input of the given module with stdIn.
	 *
	 * @param module in which this business is.
	 * @param stdIn  to set
	 */
	public static void setStdIn(WasmModule module, ReadableIO stdIn) {
		getContext(module).registerIOAt(STDIN_FILENO, stdIn);
	}

	private Wasi() {
		// Utility class
	}

	private static WasiContext getContext(WasmModule module) {
		Object hostInfo = module.getHostInfo();

		if (hostInfo instanceof WasiContext) {
			return (WasiContext) hostInfo;
		} else {
			throw new WasiException("WASI not initialized for module: " + module.getClass().getName());
		}
	}

	/**
	 * Initialize WASI for the given module.
	 * <p>
	 * A new context will be created for this module.
	 *
	 * @param module to configure.
	 */
	public static void init(WasmModule module, @Nullable String[] preopenedDirs) throws IOException {
		module.setHostInfo(new WasiContext(preopenedDirs));
	}

	/**
	 * Initialize WASI for the given module.
	 * <p>
	 * A new context will be created for this module.
	 * <p>
	 * Cannot open files or create pipes.
	 *
	 * @param module to configure.
	 */
	public static void init(WasmModule module) throws IOException {
		module.setHostInfo(new WasiContext());
	}

	@Alias("thread-spawn")
	/**
	 * FIXME: what about the start thread creation in the context?
	 * FIXME: Check if exception was raised in slim API.
	 * FIXME: check that the parent thread is really a shared module and not a child
	 */
	public static int threadSpawn(final WasmModule currentModule, final int args) {
		WasmModule newModule;
		try {
			newModule = currentModule.clone();
		} catch (CloneNotSupportedException e) {
			throw new WasiException("Cannot spawn a new thread from the module '" + currentModule.getClass().getName()
					+ "' since it does not use a shared memory");
		}

		// Check if module can be used for WASI thread.
		final WasiThreadModule wasiThreadModule;
		try {
			wasiThreadModule = (WasiThreadModule) newModule;
		} catch (ClassCastException e) {
			throw new WasiException("Attempted to start a WASI thread on the module '"
					+ currentModule.getClass().getName() + "' which does not implement WasiThreadModule interface");
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Thread currentThread = Thread.currentThread();
				int threadId = (int) currentThread.getId();

				wasiThreadModule.wasi_thread_start(threadId, args);
			}

		});
		t.start();

		return (int) t.getId();
	}

	static int mapNetError(int netErrorCode) {
		switch (netErrorCode) {
		case -9: // SOC_ENOTBOUND
			return ERRNO_INVAL;
		case -7: // SOC_EADDRINUSE
			return ERRNO_ADDRINUSE;
		case -16: // SOC_EINPROGRESS
			return ERRNO_INPROGRESS;
		case -13: // SOC_ECONNRESET
			return 15;
		default:
			return ERRNO_IO;
		}
	}

	/**
	 * Tries to derive a more appropriate WASI error code from a Throwable. Reuses
	 * existing mapNetError(int) for NativeIOExceptions.
	 */
	public static int extractWasiErrno(@Nullable Throwable t) {

		// Keep the original Throwable for the BindException check
		Throwable orig = t;

		// Iteratively unwind the cause chain
		while (t != null) {
			if (t instanceof NativeIOException) {
				return mapNetError(((NativeIOException) t).getErrorCode());
			}

			t = t.getCause();
		}

		t = orig;

		if (t instanceof BindException) {
			return ERRNO_ADDRINUSE;
		}

		return ERRNO_IO;
	}

	@Alias("wasi_snapshot_preview1")
	public static class WasiSnapshotPreview1 implements WasiConstants {
		// Static props accessible by WASI functions
		private static final String HOSTNAME_PROPERTY = "ej.library.runtime.wasi.hostname";
		private static final String DEFAULT_HOSTNAME = "MICROEJ";

		private static String HOSTNAME = System.getProperty(HOSTNAME_PROPERTY, DEFAULT_HOSTNAME);

		public static int args_sizes_get(WasmModule module, int argsCountPtr, int argsDataSizePtr) {
			byte[] memory = module.getMemory();

			// TODO Support arguments (returns zero arguments for the moment)
			ByteArray.writeInt(memory, argsCountPtr, 0);
			ByteArray.writeInt(memory, argsDataSizePtr, 0);

			return 0;
		}

		public static int args_get(WasmModule module, int argNamePtr, int argValuePtr) {
			byte[] memory = module.getMemory();

			// TODO Support arguments (set zero arguments for the moment)
			ByteArray.writeInt(memory, argValuePtr, 0);

			return 0;
		}

		public static int environ_sizes_get(WasmModule module, int envCountPtr, int envDataSizePtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			String[] env = context.getEnvironment();

			if (env == null || env.length == 0) {
				ByteArray.writeInt(memory, envCountPtr, 0);
				ByteArray.writeInt(memory, envDataSizePtr, 0);

				return 0;
			} else {
				int totalSize = 0;

				for (int i = 0; i < env.length; i++) {
					totalSize += env[i].getBytes().length + 1;
				}

				ByteArray.writeInt(memory, envCountPtr, env.length);
				ByteArray.writeInt(memory, envDataSizePtr, totalSize);

				return 0;
			}
		}

		public static int environ_get(WasmModule module, int envPtrsPtr, int envBufPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			String[] env = context.getEnvironment();

			if (env == null || env.length == 0) {
				// Nothing to do
				return 0;
			}

			// Write the entries
			int bufOffset = envBufPtr;

			for (int i = 0; i < env.length; i++) {
				ByteArray.writeInt(memory, envPtrsPtr + i * Integer.BYTES, bufOffset);

				byte[] bytes = env[i].getBytes();

				System.arraycopy(bytes, 0, memory, bufOffset, bytes.length);

				bufOffset += bytes.length;

				// Write the environment variable separator
				memory[bufOffset] = 0;
				bufOffset += 1;
			}

			return 0;
		}

		/**
		 * Terminate the process normally. An exit code of 0 indicates successful
		 * termination of the program. The meanings of other values is dependent on the
		 * environment.
		 */
		public static void proc_exit(int exitcode) {
			System.exit(exitcode);
		}

		public static int clock_time_get(WasmModule module, int clockid, long precision, int timePtr) {
			byte[] memory = module.getMemory();

			// TODO: clarify if for real boards too
			switch (clockid) {
			case CLOCK_REALTIME:
				ByteArray.writeLong(memory, timePtr, System.currentTimeMillis() * MILLIS_TO_NANO);
				break;
			case CLOCK_MONOTONIC:
				ByteArray.writeLong(memory, timePtr, Util.platformTimeNanos());
				break;
			default:
				// No other clock types supported yet
				return ERRNO_NOSYS;
			}

			return 0;
		}

		public static int clock_res_get(WasmModule module, int clockid, int timeResolutionPtr) {
			byte[] memory = module.getMemory();

			// TODO: see how to refactor both clockid cases
			switch (clockid) {
			case CLOCK_REALTIME:
			case CLOCK_MONOTONIC:
				ByteArray.writeLong(memory, timeResolutionPtr, MILLIS_TO_NANO);
				break;
			default:
				// No other clock types supported yet
				return ERRNO_INVAL;
			}

			return 0;
		}

		/**
		 * Close a file descriptor.
		 * <p>
		 * Note: This is similar to close in POSIX.
		 *
		 * @param fd The file descriptor to close.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int fd_close(WasmModule module, int fd) {
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			return closeIO(context, fd, wio);
		}

		private static int closeIO(WasiContext context, int fd, WasiIO wio) {
			try {
				assert context.getIO(fd) == wio;
				wio.close();
				context.unregisterIO(fd);
			} catch (IOException e) {
				// TODO: better mapping
				return ERRNO_IO;
			}
			return 0;
		}

		/**
		 * Read from a file descriptor.
		 *
		 * @param fd           The file descriptor to read from.
		 * @param iovecListPtr The list of buffers to read data into.
		 * @param iovecLen     The number of buffers in the list.
		 * @param nbReadPtr    The number of bytes read into the buffers.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int fd_read(WasmModule module, int fd, int iovecListPtr, int iovecLen,
				int nbReadPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof ReadableIO)) {
				return ERRNO_INVAL;
			}

			return wasiIORead(iovecListPtr, iovecLen, nbReadPtr, memory, (ReadableIO) wio);
		}

		public static int fd_pread(WasmModule module, int fd, int iovecListPtr, int iovecLen,
				long offset, int nbReadPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiFile)) {
				return ERRNO_INVAL;
			}

			WasiFile wfile = (WasiFile) wio;
			long position;
			try {
				position = wfile.tell();
				wfile.seek(offset, WasiFile.SET);
			} catch (IOException e) {
				return ERRNO_IO;
			}

			int errno = wasiIORead(iovecListPtr, iovecLen, nbReadPtr, memory, wfile);
			return restorePosition(wfile, position, errno);
		}

		private static int wasiIORead(int iovecListPtr, int iovecLen, int nbReadPtr, byte[] memory, ReadableIO wio) {
			int totalLen = 0;

			for (int i = 0; i < iovecLen; i++) {
				int bufPtr = ByteArray.readInt(memory, iovecListPtr + IOVEC_BUFFER_INDEX);
				int bufLen = ByteArray.readInt(memory, iovecListPtr + IOVEC_BUFFER_LENGTH_INDEX);

				int nbRead;
				try {
					nbRead = wio.read(memory, bufPtr, bufLen);

					if (nbRead > 0) {
						totalLen += nbRead;
					}

					if (nbRead < bufLen) {
						// Short read: stop filling the next buffers
						break;
					}

				} catch (IndexOutOfBoundsException e) {
					return ERRNO_FAULT;
				} catch (IOException e) {
					// TODO: better mapping
					return ERRNO_IO;
				}

				iovecListPtr += IOVEC_SIZE;
			}
			ByteArray.writeInt(memory, nbReadPtr, totalLen);

			return 0;
		}

		public static int fd_readdir(WasmModule module, int dirfd, int bufPtr, int bufLen, long cookie,
				int resPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(dirfd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiDir)) {
				return ERRNO_NOTDIR;
			}

			WasiDir wdir = (WasiDir) wio;

			return wdir.wasiReadDir(bufPtr, bufLen, cookie, resPtr, memory);

		}

		/**
		 * Write to a file descriptor.
		 * <p>
		 * Note: This is similar to writev in POSIX.
		 *
		 * @param fd      The file descriptor to write to.
		 * @param iovPtr  The list of buffers to write.
		 * @param iovCnt  The number of buffers to write.
		 * @param nwrtPtr The number of bytes written into the buffers.
		 * @param module  The module owning the memory.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int fd_write(WasmModule module, int fd, int iovPtr, int iovCnt, int nwrtPtr) {
			int totalLen = 0;
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WritableIO)) {
				return ERRNO_INVAL;
			}

			return wasiIOWrite(iovPtr, iovCnt, nwrtPtr, totalLen, memory, (WritableIO) wio);

		}

		public static int fd_pwrite(WasmModule module, int fd, int iovPtr, int iovCnt, long offset,
				int nwrtPtr) {
			int totalLen = 0;
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiFile)) {
				return ERRNO_INVAL;
			}

			WasiFile wfile = (WasiFile) wio;
			long position;
			try {
				position = wfile.tell();
				wfile.seek(offset, WasiFile.SET);
			} catch (IOException e) {
				return ERRNO_IO;
			}

			int errno = wasiIOWrite(iovPtr, iovCnt, nwrtPtr, totalLen, memory, wfile);
			return restorePosition(wfile, position, errno);
		}

		// Positioned reads and writes leave the file offset where it was.
		private static int restorePosition(WasiFile wfile, long position, int errno) {
			try {
				wfile.seek(position, WasiFile.SET);
			} catch (IOException e) {
				return ERRNO_IO;
			}
			return errno;
		}

		public static int fd_datasync(int fd) {
			// No operation for files in this implementation
			return 0;
		}

		public static int fd_sync(int fd) {
			// No operation for files in this implementation
			return 0;
		}


		public static int path_create_directory(WasmModule module, int fd, int path, int pathLen) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiDir)) {
				return ERRNO_NOTDIR;
			}

			WasiDir wdir = (WasiDir) wio;

			return wdir.wasiCreateDirectory(path, pathLen, memory);

		}
		public static int fd_filestat_set_size(WasmModule module, int fd, long size) {
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiFile)) {
				// Not a regular file
				return ERRNO_ISDIR;
			}

			if (size < 0) {
				return ERRNO_INVAL;
			}

			try {
				((WasiFile) wio).wasiSetLength(size);
			} catch (IOException e) {
				return ERRNO_IO;
			}

			return 0;
		}

		/**
		 * Adjust the timestamps of a file or directory.
		 * <p>
		 * Timestamps are expressed in nanoseconds since the Unix epoch (January 1,
		 * 1970).
		 * <p>
		 * This function can set explicit times or set them to the current time.
		 *
		 * @param fd           The file descriptor.
		 * @param flags        The flags to control the behavior.
		 * @param path         The path.
		 * @param pathLen      The path length.
		 * @param accessedTime The last access time.
		 * @param modifiedTime The last modification time.
		 * @param fstFlags     The flags to control the behavior.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int path_filestat_set_times(WasmModule module, int fd, int flags, int path,
				int pathLen, long accessedTime, long modifiedTime, int fstFlags) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiDir)) {
				return ERRNO_NOTDIR;
			}

			if (accessedTime < 0 || modifiedTime < 0) {
				return ERRNO_INVAL;
			}

			WasiDir wdir = (WasiDir) wio;

			return wdir.wasiFilestatsSetTimes(flags, path, pathLen, accessedTime, modifiedTime, fstFlags, memory);

		}

		/**
		 * Write to storage.
		 * 
		 * @param iovecListPtr  The list of buffers to write.
		 * @param iovecListLen The number of buffers to write.
		 * @param nbWritePtr    The number of bytes written into the buffers.
		 * @param totalLen      The total number of bytes written to the storage.
		 * @param memory        The memory.
		 * @param wio           The I/O to write to.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		private static int wasiIOWrite(int iovecListPtr, int iovecListLen, int nbWritePtr, int totalLen, byte[] memory,
				WritableIO wio) {
			for (int i = 0; i < iovecListLen; i++) {
				int bufPtr = ByteArray.readInt(memory, iovecListPtr + IOVEC_BUFFER_INDEX);
				int bufLen = ByteArray.readInt(memory, iovecListPtr + IOVEC_BUFFER_LENGTH_INDEX);

				try {
					wio.write(memory, bufPtr, bufLen);
					totalLen = totalLen + bufLen;
					iovecListPtr = iovecListPtr + IOVEC_SIZE;
				} catch (IndexOutOfBoundsException e) {
					return ERRNO_FAULT;
				} catch (IOException e) {
					// TODO: better mapping
					return ERRNO_IO;
				}

			}
			ByteArray.writeInt(memory, nbWritePtr, totalLen);
			return 0;
		}
		
		public static int fd_seek(WasmModule module, int fd, long offset, int whence, int newOffsetPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (wio instanceof WasiDir) {
				// Invalid seek of directories
				return ERRNO_ISDIR;
			}

			if (!(wio instanceof WasiFile)) {
				return ERRNO_SPIPE;
			}

			WasiFile wfile = (WasiFile) wio;

			try {
				long newOffset = wfile.seek(offset, whence);

				ByteArray.writeLong(memory, newOffsetPtr, newOffset);
			} catch (IllegalArgumentException e) {
				return ERRNO_INVAL;
			} catch (ArithmeticException e) {
				// Cannot make any arithmetic operations for the pointer to the new offset
				return ERRNO_OVERFLOW;
			} catch (IOException e) {
				// TODO: better mapping
				return ERRNO_IO;
			}

			return 0;
		}

		public static int fd_fdstat_get(WasmModule module, int fd, int fdstatPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			// Fill the fd_flags with zero (no flags handled for the moment)
			// TODO implement __WASI_ERRNO_ISDIR
			byte fileType = (byte) wio.getType().ordinal();
			memory[fdstatPtr + FDSTAT_FILE_TYPE_OFFSET] = fileType;

			boolean isDir = wio.getType() == FileType.DITECTORY;

			// For now, these are only we support.
			// TODO add more rights.
			long baseRights = isDir ? RIGHTS_DIR : RIGHTS_ALL;
			long inheritingRights = isDir ? RIGHTS_ALL : 0;

			short flags = 0;

			ByteArray.writeShort(memory, fdstatPtr + FDSTAT_FLAGS_OFFSET, flags);
			ByteArray.writeLong(memory, fdstatPtr + FDSTAT_BASE_RIGHTS_OFFSET, baseRights);
			ByteArray.writeLong(memory, fdstatPtr + FDSTAT_INHERITING_RIGHTS_OFFSET, inheritingRights);

			return 0;
		}

		/**
		 * Adjust the flags associated with a file descriptor.
		 *
		 * @param fd      The file descriptor.
		 * @param fdflags The flags to set.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int fd_fdstat_set_flags(WasmModule module, int fd, int fdflags) {
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			try {
				if ((fdflags & FDFLAGS_APPEND_MASK) != 0 && wio instanceof WasiFile) {
					// Append: move to the end of the file
					((WasiFile) wio).seek(0, WasiFile.END);
				}

				if ((fdflags & FDFLAGS_NON_BLOCK_MASK) != 0) {
					// Non-blocking mode
					if (wio instanceof ReadableIO) {
						((ReadableIO) wio).setNonBlocking(true);
					} else if (wio instanceof WasiSocketOpt) {
						((WasiSocketOpt) wio).setNonBlocking(true);
					}
				}
			} catch (IOException e) {
				return ERRNO_IO;
			}

			return 0;
		}

		/**
		 * Read the contents of a prestat file descriptor.
		 * <p>
		 * Note: This is similar to __fstat and fstat in POSIX.
		 *
		 * @param fd         The prestat file descriptor.
		 * @param prestatPtr Pointer to the prestat to fill.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int fd_prestat_get(WasmModule module, int fd, int prestatPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			byte pr_type = PREOPENTYPE_UNKNOWN;

			if (wio instanceof WasiDir) {
				pr_type = PREOPENTYPE_DIR;

				// Write the length of the directory's name
				WasiDir wdir = (WasiDir) wio;

				ByteArray.writeInt(memory, prestatPtr + PRESTAT_PREOPEN_DIRNAME_OFFSET, wdir.getDirname().length());
			}

			// Write the tag
			memory[prestatPtr + PRESTAT_PREOPEN_TAG_OFFSET] = pr_type;

			return 0;
		}

		public static int fd_prestat_dir_name(WasmModule module, int fd, int pathPtr, int pathLen) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!context.isPreopened(wio)) {
				return ERRNO_NOENT;
			}

			WasiDir wdir = (WasiDir) wio;

			System.arraycopy(wdir.getDirname().getBytes(), 0, memory, pathPtr, pathLen);

			return 0;
		}

		/**
		 * Accept a new incoming connection.
		 *
		 * @param fd      the listening socket file descriptor.
		 * @param fdflags The flags to control the behavior.
		 * @param fdPtr   The socket connection file descriptor.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int sock_accept(WasmModule module, int fd, int fdflags, int fdPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);

			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiServerSocket)) {
				return ERRNO_NOTSOCK;
			}

			try {
				WasiServerSocket wServerSocket = (WasiServerSocket) wio;
				if ((fdflags & FDFLAGS_NON_BLOCK_MASK) != 0) {
					// Set nonblocking mode for the server socket.
					wServerSocket.setNonBlocking(true);
				}
				WasiSocket wSocket = wServerSocket.accept();

				if (wSocket == null) {
					return ERRNO_AGAIN;
				}

				int socketfd = context.registerIO(wSocket);
				ByteArray.writeInt(memory, fdPtr, socketfd);

			} catch (IOException e) {
				// TODO match error message/type.
				return ERRNO_IO;
			}

			return 0;
		}

		/**
		 * Shut down socket send and receive channels.
		 * 
		 * @param sockfd The socket file desriptor.
		 * @param how    The flags to control the behavior.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int sock_shutdown(WasmModule module, int sockfd, int how) {
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(sockfd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiSocket)) {
				return ERRNO_NOTSOCK;
			}

			WasiSocket wSocket = (WasiSocket) wio;
			return wSocket.wasiShutdown(how);
		}

		public static int fd_tell(WasmModule module, int fd, int offsetPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiFile)) {
				// Not a regular file
				return ERRNO_SPIPE;
			}

			try {
				long offset = ((WasiFile) wio).tell();
				ByteArray.writeLong(memory, offsetPtr, offset);
			} catch (IOException e) {
				// TODO: better mapping
				return ERRNO_IO;
			}

			return 0;
		}

		public static int fd_filestat_get(WasmModule module, int fd, int filestatPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			int fileType = wio.getType().ordinal();
			long size;
			long lastModifiedTime;

			try {
				String canonicalPath;

				if (wio instanceof WasiDir) {
					WasiDir wasiDir = (WasiDir) wio;
					canonicalPath = wasiDir.getCanonicalPath();
					size = 0;
					lastModifiedTime = wasiDir.lastModified() * MILLIS_TO_NANO;
				} else if (wio instanceof WasiFile) {
					WasiFile wasiFile = (WasiFile) wio;
					canonicalPath = wasiFile.getCanonicalPath();
					size = wasiFile.length();
					lastModifiedTime = wasiFile.lastModified() * MILLIS_TO_NANO;
				} else {
					// TODO: other case need to throw?
					return ERRNO_NOENT;
				}

				// The inode number is derived from the canonical path
				ByteArray.writeLong(memory, filestatPtr + FILESTAT_INODE_OFFSET, canonicalPath.hashCode());
			} catch (IOException e) {
				// TODO: better mapping
				return ERRNO_IO;
			}

			memory[filestatPtr + FILESTAT_FILETYPE_OFFSET] = (byte) fileType;

			ByteArray.writeLong(memory, filestatPtr + FILESTAT_FILESIZE_OFFSET, size);
			ByteArray.writeLong(memory, filestatPtr + FILESTAT_LAST_MODIFIED_TIME_OFFSET, lastModifiedTime);
			return 0;
		}

		public static int path_unlink_file(WasmModule module, int dirfd, int pathPtr, int pathLen) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(dirfd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiDir)) {
				return ERRNO_NOTDIR;
			}

			WasiDir dir =  (WasiDir)wio;

			String path;
			try {
				path = new String(memory, pathPtr, pathLen);
			} catch (IndexOutOfBoundsException e) {
				return ERRNO_FAULT;
			}

			try {
				WasiFile file = dir.openFile(path);
				file.delete();
				return 0;
			} catch (WasiIOException e) {
				return e.getWasiErrno();
				// TODO: missed NOTDIR and INVAL detection, seems hard java side, are they needed?
			} catch (IOException e) {
				// TODO: better mapping
				return ERRNO_IO;
			}

		}
		public static int path_remove_directory(WasmModule module, int dirfd, int pathPtr, int pathLen) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(dirfd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiDir)) {
				return ERRNO_NOTDIR;
			}

			WasiDir dir =  (WasiDir)wio;

			String path;
			try {
				path = new String(memory, pathPtr, pathLen);
			} catch (IndexOutOfBoundsException e) {
				return ERRNO_FAULT;
			}

			try {
				WasiDir subDir = dir.openDir(path);
				subDir.delete();
			} catch (WasiIOException e) {
				return e.getWasiErrno();
				// TODO: missed NOTDIR and INVAL detection, should we?
			} catch (IOException e) {
				// TODO: better mapping
				return ERRNO_NOTDIR;
			}

			return 0;
		}

		public static int path_filestat_get(WasmModule module, int dirfd, int flags, int pathPtr,
				int pathLen, int filestatPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(dirfd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiDir)) {
				return ERRNO_NOTDIR;
			}

			WasiDir wdir = (WasiDir) wio;

			return wdir.wasiGetPathFileStat(flags, pathPtr, pathLen, filestatPtr, memory);
		}

		public static int path_open(WasmModule module, int dirfd, int dirflags, int pathPtr, int pathLen,
				int oflags, long fs_rights_base, long fs_rights_inheriting, int fdflags, int fdPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(dirfd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiDir)) {
				return ERRNO_NOTDIR;
			}
			WasiDir wdir = (WasiDir) wio;

			int errno = wdir.wasiOpenPath(context, dirflags, pathPtr, pathLen, oflags, fdPtr, memory);
			if (errno == 0 && fdflags != 0) {
				// Support fdflags __WASI_FDFLAGS_APPEND and __WASI_FDFLAGS_NONBLOCK
				final int newFd = ByteArray.readInt(memory, fdPtr);
				errno = fd_fdstat_set_flags(module, newFd, fdflags);
				if (errno != 0) {
					fd_close(module, newFd);
				}
			}

			return errno;
		}

		/**
		 * Rename a file or directory from one path to another.
		 *
		 * @param oldFd      The file descriptor of the directory of the file to rename.
		 * @param oldPathPtr The path of the file to rename.
		 * @param oldPathLen The length of the path of the file to rename.
		 * @param newFd      The file descriptor of the new directory.
		 * @param newPathPtr The path of the new file.
		 * @param newPathLen The length of the path of the new file.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int path_rename(WasmModule module, int oldFd, int oldPathPtr, int oldPathLen,
				int newFd, int newPathPtr, int newPathLen) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO fromWio = context.getIO(oldFd);
			WasiIO toWio = context.getIO(newFd);

			if (fromWio == null || toWio == null) {
				return ERRNO_BADF;
			}

			if (!(fromWio instanceof WasiDir && toWio instanceof WasiDir)) {
				return ERRNO_NOTDIR;
			}

			String oldPath;
			String newPath;

			try {
				oldPath = new String(memory, oldPathPtr, oldPathLen);
				newPath = new String(memory, newPathPtr, newPathLen);
			} catch (IndexOutOfBoundsException e) {
				return ERRNO_FAULT;
			}

			WasiDir fromDir = (WasiDir) fromWio;
			WasiDir toDir = (WasiDir) toWio;

			try {
				WasiIO oldFile = fromDir.openFileOrDir(oldPath);
				if (oldFile instanceof WasiDir) {
					// A directory renames onto a directory: make the new one, which the rename replaces.
					toDir.wasiCreateDirectory(newPathPtr, newPathLen, memory);
				}
				WasiIO newFile = toDir.openFileOrDir(newPath);

				if (oldFile instanceof WasiFile && newFile instanceof WasiFile) {
					((WasiFile) oldFile).renameTo((WasiFile) newFile);
					return 0;
				} else if (oldFile instanceof WasiDir && newFile instanceof WasiDir) {
					((WasiDir) oldFile).renameTo((WasiDir) newFile);
					return 0;
				}

				return ERRNO_IO;
			} catch (WasiIOException e) {
				return e.getWasiErrno();
			} catch (IOException e) {
				// TODO: better mapping
				return ERRNO_IO;
			}
		}

		/**
		 * @param fd         the socket file descriptor.
		 * @param riDataPtr  A pointer to the scatter/gather array.
		 * @param riDataLen  The length of the scatter/gather array.
		 * @param riFlags    The input flags.
		 * @param roDataLen  The length of the data read.
		 * @param roFlagsPtr The output flags.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int sock_recv(WasmModule module, int fd, int riDataPtr, int riDataLen, int riFlags,
				int roDataLen, int roFlagsPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);
			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiSocket)) {
				return ERRNO_NOTSOCK;
			}

			WasiSocket wsocket = (WasiSocket) wio;
			return wsocket.wasiSockReceive(riDataPtr, riDataLen, riFlags, roDataLen, roFlagsPtr, memory);
		}

		/**
		 * Send a message on a socket. The `send` syscall sends a message on a socket.
		 * It is similar to the `sendmsg` function in POSIX.
		 *
		 * @param fd         the socket file descriptor.
		 * @param siDataPtr  A pointer to the scatter/gather array.
		 * @param siDataLen  The length of the scatter/gather array.
		 * @param siFlags    The input flags.
		 * @param soDataLen  The length of the data sent.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int sock_send(WasmModule module, int fd, int siDataPtr, int siDataLen,
				int siFlags, int soDataLen) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiSocket)) {
				return ERRNO_NOTSOCK;
			}

			WasiSocket wsocket = (WasiSocket) wio;
			return wsocket.wasiSockSend(siDataPtr, siDataLen, soDataLen, memory);
		}

		public static int poll_oneoff(WasmModule module, int subscriptionEventPtr, int outEventPtr,
				int nbSubscription, int nbOccuredEventPtr) {
			final byte[] memory = module.getMemory();
			final WasiContext context = getContext(module);

			// ---- Find subscriptions in the subscriptions array
			final Subscription[] subs;
			try {
				subs = Subscription.deserialize(memory, subscriptionEventPtr, nbSubscription);
			} catch (IndexOutOfBoundsException e) {
				// TODO: find its specific cases and map to WASI errno accurately. So far
				// left like this.
				return ERRNO_FAULT;
			} catch (IllegalArgumentException e) {
				// Out of bounds is not a valid EventType
				return ERRNO_INVAL;
			}

			// Support single SubscriptionClock to sleep
			if (subs.length == 1 && subs[0] instanceof SubscriptionClock) {
				SubscriptionClock subc = (SubscriptionClock) subs[0];

				ByteArray.writeLong(memory, outEventPtr + EVENT_USER_DATA_OFFSET, subc.getUserData());
				memory[outEventPtr + EVENT_EVENT_TYPE_OFFSET] = Subscription.CLOCK;
				int errno = 0;
				int clockId = subc.getId();
				switch (clockId) {
				case CLOCK_REALTIME:
				case CLOCK_MONOTONIC:
					try {
						sleep(subc.getTimeout(), clockId == CLOCK_REALTIME, subc.isAbsoluteTimeout());
					} catch (InterruptedException e) {
						// re-set interrupted status
						Thread.currentThread().interrupt();
						errno = ERRNO_INTR;
					}
					ByteArray.writeShort(memory, outEventPtr + EVENT_ERROR_OFFSET, errno);
					ByteArray.writeInt(memory, nbOccuredEventPtr, 1);
					return errno;
				default:
					ByteArray.writeInt(memory, nbOccuredEventPtr, 0);
					errno = ERRNO_NOTSUP;
					ByteArray.writeShort(memory, outEventPtr + EVENT_ERROR_OFFSET, errno);
					return errno;
				}
			}

			// ---- Identify all the I/O subscriptions
			final List<SubscriptionIO> subios = new ArrayList<>();
			// Keep log of the events that occurred.
			int nbEvents = 0;

			// Search for best timeout
			long minRelativeTimeoutNanos = -1;
			SubscriptionClock minTimeoutSubscriptionClock = null;

			for (int i = 0; i < subs.length; i++) {
				Subscription sub = subs[i];

				if (sub instanceof SubscriptionIO) {
					SubscriptionIO subio = (SubscriptionIO) sub;
					if (context.getIO(subio.getFd()) != null) {
						// Prepare selector
						subios.add(subio);
					} else {
						// File descriptor is unknown.
						// Directly add to the output.
						ByteArray.writeLong(memory, outEventPtr + EVENT_USER_DATA_OFFSET, sub.getUserData());
						ByteArray.writeShort(memory, outEventPtr + EVENT_ERROR_OFFSET, ERRNO_BADF);
						// Write the event type
						memory[outEventPtr + EVENT_EVENT_TYPE_OFFSET] = subio.onReadEvent()
								? Subscription.FD_READ
								: Subscription.FD_WRITE;
						nbEvents++;
						outEventPtr += EVENT_SIZE;
					}
				} else if (sub instanceof SubscriptionClock) {
					// FIXME absolu: prepare time.
					SubscriptionClock subClock = (SubscriptionClock) sub;
					if (subClock.isAbsoluteTimeout()) {
						// Ignore the timeout to instantly end the poll
						ByteArray.writeLong(memory, outEventPtr + EVENT_USER_DATA_OFFSET, sub.getUserData());
						ByteArray.writeShort(memory, outEventPtr + EVENT_ERROR_OFFSET, ERRNO_INVAL);
						memory[outEventPtr + EVENT_EVENT_TYPE_OFFSET] = Subscription.CLOCK;
						nbEvents++;
						outEventPtr += EVENT_SIZE;
					} else {
						long timeout = subClock.getTimeout();
						if (minRelativeTimeoutNanos < 0 || timeout < minRelativeTimeoutNanos) {
							minRelativeTimeoutNanos = timeout;
							minTimeoutSubscriptionClock = subClock;
						}
					}
				}
			}

			if (nbEvents != 0) {
				// Some I/O error already occurred.
				// No need to build a Selector.
				ByteArray.writeInt(memory, nbOccuredEventPtr, nbEvents);
				return 0;
			}

			// Make the selection of I/O events
			Selector selector = new Selector(subios, minTimeoutSubscriptionClock, context);
			return selector.select(memory, outEventPtr, nbOccuredEventPtr);
		}

		/**
		 * Receive a message from a socket.
		 *
		 * @param fd            the socket file descriptor.
		 * @param buffPtr       the buffer to receive the data.
		 * @param buffLen       the length of the buffer.
		 * @param srcAddrPtr    the address of the source socket.
		 * @param srcAddrLenPtr the length of the source address.
		 * @param srcPortPtr    the port of the source socket.
		 * @param nonblocking   the flag to enable non-blocking mode.
		 * @param nbReadPtr     the number of bytes read.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int recvfrom_ext(WasmModule module, int fd, int buffPtr, int buffLen,
				int srcAddrPtr, int srcAddrLenPtr, int srcPortPtr, int nonblocking, int nbReadPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (wio instanceof WasiDatagramSocket) {
				// ---- UDP datagram socket ----
				WasiDatagramSocket wDgram = (WasiDatagramSocket) wio;
				boolean prevNonBlocking = wDgram.isNonBlocking();
				try {
					if (nonblocking == 1) {
						wDgram.setNonBlocking(true);
					}
					int nbread = wDgram.receiveFrom(memory, buffPtr, buffLen);
					if (nbread == 0 && buffLen > 0) {
						return ERRNO_AGAIN; // non-blocking: no data available
					}
					ByteArray.writeInt(memory, nbReadPtr, nbread);
					// Fill source address if the native give us, the sender address.
					InetSocketAddress sender = wDgram.getLastSender();
					if (sender != null) {
						byte[] addrBytes = sender.getAddress().getAddress();
						System.arraycopy(addrBytes, 0, memory, srcAddrPtr, addrBytes.length);
						ByteArray.writeInt(memory, srcAddrLenPtr, addrBytes.length);
						ByteArray.writeInt(memory, srcPortPtr, sender.getPort());
					} else {
						// No sender info available (unconnected socket with no received packet yet).
						ByteArray.writeInt(memory, srcAddrLenPtr, 0);
						ByteArray.writeInt(memory, srcPortPtr, 0);
					}
				} catch (IndexOutOfBoundsException e) {
					return ERRNO_FAULT;
				} catch (IOException e) {
					return ERRNO_IO;
				} finally {
					if (nonblocking == 1) {
						try {
							wDgram.setNonBlocking(prevNonBlocking);
						} catch (IOException e) {
							assert false;
						}
					}
				}
				return 0;
			}

			// ---- TCP stream socket ----
			if (!(wio instanceof WasiSocket)) {
				return ERRNO_NOTSOCK;
			}

			WasiSocket wsocket = (WasiSocket) wio;
			boolean previousBlockingState = wsocket.isNonBlocking();

			try {
				if (nonblocking == 1) {
					wsocket.setNonBlocking(true);
				}
				int nbread = wsocket.read(memory, buffPtr, buffLen);
				if (nbread == 0 && buffLen > 0) {
					// Non-blocking: no data available
					return ERRNO_AGAIN;
				}
				if (nbread == -1) {
					// End of stream is reported as zero bytes read
					nbread = 0;
				}

				ByteArray.writeInt(memory, nbReadPtr, nbread);
			} catch (IndexOutOfBoundsException e) {
				return ERRNO_FAULT;
			} catch (IOException e) {
				// TODO: other possible thrown exception.
				return ERRNO_IO;
			} finally {
				if(nonblocking == 1) {
					wsocket.setNonBlocking(previousBlockingState);
				}
			}

			return 0;
		}


		/**
		 * sendto_ext
		 * <p>
		 * Send a message from a specific buffer into the given socket address.
		 *
		 * @param fd          Socket file descriptor.
		 * @param buffPtr     Pointer to the data.
		 * @param buffLen     Length of the buffer.
		 * @param dstAddrPtr  Pointer to the destination address
		 * @param dstAddrLen  Length of the destination address
		 * @param dstPort     Port of the destination
		 * @param nonblocking The flag to enable non-blocking mode.
		 * @param nbsentPtr   Pointer to the number of bytes sent.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int sendto_ext(WasmModule module, int fd, int buffPtr, int buffLen, int dstAddrPtr,
				int dstAddrLen, int dstPort, int nonblocking, int nbsentPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (wio instanceof WasiDatagramSocket) {
				// ---- UDP datagram socket ----
				WasiDatagramSocket wDgram = (WasiDatagramSocket) wio;
				try {
					byte[] addrBytes = new byte[dstAddrLen];
					System.arraycopy(memory, dstAddrPtr, addrBytes, 0, dstAddrLen);
					InetSocketAddress dest = new InetSocketAddress(InetAddress.getByAddress(addrBytes), dstPort);
					// FIXME: nonblocking param not applied to datagram sends.
					int sent = wDgram.sendTo(memory, buffPtr, buffLen, dest);
					ByteArray.writeInt(memory, nbsentPtr, sent);
				} catch (IndexOutOfBoundsException e) {
					return ERRNO_FAULT;
				} catch (WasiIOException e) {
					return e.getWasiErrno();
				} catch (IOException e) {
					return ERRNO_IO;
				}
				return 0;
			}

			// ---- TCP stream socket ----
			if (!(wio instanceof WasiSocket)) {
				return ERRNO_NOTSOCK;
			}

			WasiSocket wsocket = (WasiSocket) wio;
			boolean previousBlockingState = wsocket.isNonBlocking();

			try {
				if (nonblocking == 1) {
					wsocket.setNonBlocking(true);
				}
				wsocket.write(memory, buffPtr, buffLen);
				ByteArray.writeInt(memory, nbsentPtr, buffLen);
			} catch (IndexOutOfBoundsException e) {
				return ERRNO_FAULT;
			} catch (IOException e) {
				// TODO: other possible thrown exception.
				return ERRNO_IO;
			} finally {
				if(nonblocking == 1) {
					wsocket.setNonBlocking(previousBlockingState);
				}
			}

			return 0;
		}

		private static void sleep(long timeout, boolean realtime, boolean absolute) throws InterruptedException {

			if (absolute) {
				// Compute delta time between epoch milliseconds and the deadline
				long currentTime = realtime ? System.currentTimeMillis() : Util.platformTimeNanos() / MILLIS_TO_NANO;
				long relativeTimeout = ((timeout / MILLIS_TO_NANO) - currentTime);
				if (relativeTimeout > 0) {
					Thread.sleep(relativeTimeout);
				}
			} else {
				// WASI timeout is in nanoseconds
				Thread.sleep(timeout / MILLIS_TO_NANO);
			}
		}

		/**
		 * Write random data into a buffer.
		 *
		 * @param ptr The buffer to write.
		 * @param len The number of bytes to write.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int random_get(WasmModule module, int ptr, int len) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);

			// Fill the buffer four bytes at a time
			int remaining = len;
			int offset = ptr;
			while (remaining > 0) {
				int value = context.getRandom().nextInt();
				for (int i = 0; i < 4 && remaining > 0; i++) {
					memory[offset++] = (byte) (value >> (8 * i));
					remaining--;
				}
			}

			return 0;
		}

		/**
		 * @param domain   flag to get the protocol to use for.
		 * @param type     flag to get the type of socket.
		 * @param protocol flag to get the specific protocol to use.
		 * @return the new file descriptor on success, otherwise a negative errno.
		 */
		public static int socket(WasmModule module, int domain, int type, int protocol) {
			WasiContext context = getContext(module);

			boolean nonBlocking = (type & SOCK_NONBLOCK) != 0;
			int baseType = type & ~(SOCK_NONBLOCK | SOCK_CLOEXEC);

			// Domain must be Inet4 or Inet6; any other value is invalid.
			if (domain != AF_INET && domain != AF_INET6) {
				return -ERRNO_AFNOSUPPORT;
			}

			// Protocol argument is not supported; only 0 (default) is accepted.
			if (protocol != 0) {
				return -ERRNO_NOTSUP;
			}

			// Create the appropriate socket type based on base type after masking flags.
			WasiSocketOpt socket;
			try {
				if (baseType == FileType.SOCKET_STREAM.ordinal()) {
					socket = new WasiSocket();
				} else if (baseType == FileType.SOCKET_DGRAM.ordinal()) {
					socket = new WasiDatagramSocket();
				} else {
					// Unknown socket type.
					return -ERRNO_INVAL;
				}

				if (nonBlocking) {
					socket.setNonBlocking(true);
				}
	        } catch (IOException e) {
	        	return -ERRNO_IO;
	        }
		    return context.registerIO((WasiIO) socket);
		}

		/**
		 * Returns the remote address to which this socket is connected.
		 *
		 * @param sockfd     the socket file descriptor.
		 * @param addrPtr    pointer to write the address in memory.
		 * @param addrLenPtr pointer to write the address length in memory.
		 * @param portPtr    pointer to write the port in memory.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int getpeername_ext(WasmModule module, int sockfd, int addrPtr, int addrLenPtr,
				int portPtr) {
			WasiContext context = getContext(module);
			return getSocketAddress(context, sockfd, addrPtr, addrLenPtr, portPtr, false, module.getMemory());
		}

		/**
		 * Sets the socket option.
		 *
		 * @param sockfd    target file descriptor.
		 * @param level     level to set.
		 * @param optname   option to set.
		 * @param optvalPtr value to set.
		 * @param optlen    length of the value.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int setsockopt(WasmModule module, int sockfd, int level, int optname,
		        int optvalPtr, int optlen) {
		    byte[] memory = module.getMemory();
		    WasiContext context = getContext(module);
		    WasiIO wio = context.getIO(sockfd);

		    if (wio == null) {
		        return ERRNO_BADF;
		    }

		    if (!(wio instanceof WasiSocketOpt)) {
		        return ERRNO_NOTSOCK;
		    }

		    WasiSocketOpt sockOptions = (WasiSocketOpt) wio;

		    try {
		        switch (level) {
		            case SOCKET_LEVEL: {
		                // Socket level options
		                switch (optname) {
		                    case SO_REUSEADDR: {
		                        if (optlen != Integer.BYTES) {
		                            return ERRNO_INVAL;
		                        }

		                        int reuseAddr = ByteArray.readInt(memory, optvalPtr);
		                        boolean enable = (reuseAddr == 1);

		                        sockOptions.setReuseAddress(enable);
		                        break;
		                    }
		                    case SO_BROADCAST: {
		                        if (optlen != Integer.BYTES) {
		                            return ERRNO_INVAL;
		                        }
		                        boolean broadcast = (ByteArray.readInt(memory, optvalPtr) != 0);
		                        sockOptions.setBroadcast(broadcast);
		                        break;
		                    }
		                    case SO_SNDBUF: {
		                        if (optlen != Integer.BYTES) {
		                            return ERRNO_INVAL;
		                        }
		                        int sendBufferSize = ByteArray.readInt(memory, optvalPtr);
		                        sockOptions.setSendBufferSize(sendBufferSize);
		                        break;
		                    }
		                    case SO_RCVBUF: {
		                        if (optlen != Integer.BYTES) {
		                            return ERRNO_INVAL;
		                        }
		                        int receiveBufferSize = ByteArray.readInt(memory, optvalPtr);
		                        sockOptions.setReceiveBufferSize(receiveBufferSize);
		                        break;
		                    }
		                    default:
		                        return ERRNO_NOSYS;
		                }
		                break;
		            }

		            case IPPROTO_IP: {
		            	// IPv4 level options only apply to UDP sockets;
		            	// other sockets accept them without effect.
		                if (!(wio instanceof WasiDatagramSocket)) {
		                	break;
		                }
		                WasiDatagramSocket udpSock = (WasiDatagramSocket) wio;

		                switch (optname) {
		                    case IP_TTL:
		                        // Accepted without effect
		                        break;
		                    case IP_MULTICAST_TTL: {
		                        if (optlen != Integer.BYTES) {
		                            return ERRNO_INVAL;
		                        }
		                        int ttl = ByteArray.readInt(memory, optvalPtr);
		                        udpSock.setMulticastTTL(ttl);
		                        break;
		                    }
		                    case IP_MULTICAST_LOOP: {
		                        if (optlen != Integer.BYTES) {
		                            return ERRNO_INVAL;
		                        }
		                        int loop = ByteArray.readInt(memory, optvalPtr);
		                        // Any non-zero value enables loopback.
		                        boolean enabled = (loop != 0);
		                        udpSock.setMulticastLoopback(enabled);
		                        break;
		                    }
		                    case IP_MULTICAST_IF: {
		                        if (optlen != Integer.BYTES) {
		                            return ERRNO_INVAL;
		                        }

		                        byte[] addrBytes = new byte[Integer.BYTES];
		                        System.arraycopy(memory, optvalPtr, addrBytes, 0, Integer.BYTES);

		                        udpSock.setMulticastInterface(InetAddress.getByAddress(addrBytes));
		                        break;
		                    }
		                    case IP_ADD_MEMBERSHIP:
		                    case IP_DROP_MEMBERSHIP: {
		                        if (optlen != 8) {
		                            return ERRNO_INVAL;
		                        }

		                        byte[] groupBytes = new byte[IPv4AddressSize];
		                        System.arraycopy(memory, optvalPtr, groupBytes, 0, IPv4AddressSize);
		                        InetAddress group = InetAddress.getByAddress(groupBytes);

		                        if (optname == IP_ADD_MEMBERSHIP) {
		                            udpSock.joinGroup(group);
		                        } else {
		                            udpSock.leaveGroup(group);
		                        }
		                        break;
		                    }
		                    default:
		                        return ERRNO_NOSYS;
		                }
		                break;
		            }

		            case IPPROTO_IPV6: {
		            	// IPv6 level options only apply to UDP sockets;
		            	// other sockets accept them without effect.
		                if (!(wio instanceof WasiDatagramSocket)) {
		                	break;
		                }
		                WasiDatagramSocket udpSock6 = (WasiDatagramSocket) wio;

		                switch (optname) {
		                    case IPV6_UNICAST_HOPS:
		                        // Accepted without effect
		                        break;
		                    case IPV6_MULTICAST_LOOP: {
		                        if (optlen != Integer.BYTES) {
		                            return ERRNO_INVAL;
		                        }
		                        int loop = ByteArray.readInt(memory, optvalPtr);
		                        boolean enabled = (loop != 0);
		                        udpSock6.setMulticastLoopback(enabled);
		                        break;
		                    }
		                    case IPV6_MULTICAST_IF: {
		                        if (optlen != Integer.BYTES) {
		                            return ERRNO_INVAL;
		                        }

		                        final int ifindex = ByteArray.readInt(memory, optvalPtr);
		                        udpSock6.setMulticastNetworkInterface(ifindex);
		                        break;
		                    }
		                    case IPV6_MULTICAST_HOPS: {
		                        if (optlen != Integer.BYTES) {
		                            return ERRNO_INVAL;
		                        }
		                        int hops = ByteArray.readInt(memory, optvalPtr);
		                        udpSock6.setMulticastTTL(hops);
		                        break;
		                    }
		                    case IPV6_JOIN_GROUP:
		                    case IPV6_LEAVE_GROUP: {
		                        if (optlen != 20) {
		                            return ERRNO_INVAL;
		                        }

		                        byte[] groupBytes6 = new byte[IPv6AddressSize];
		                        System.arraycopy(memory, optvalPtr, groupBytes6, 0, IPv6AddressSize);
		                        InetAddress group6 = InetAddress.getByAddress(groupBytes6);

		                        // Read interface index from option value (after 16-byte address)
		                        int ifIndex = ByteArray.readInt(memory, optvalPtr + IPv6AddressSize);

		                        if (optname == IPV6_JOIN_GROUP) {
		                            udpSock6.joinGroup(group6, ifIndex);
		                        } else {
		                            udpSock6.leaveGroup(group6, ifIndex);
		                        }
		                        break;
		                    }
		                    default:
		                        return ERRNO_NOSYS;
		                }
		                break;
		            }

		            default:
		                return ERRNO_NOSYS;
		        }
		        return 0;
			} catch (Exception e) {
				return ERRNO_IO;
			}
	    }

		public static int getsockopt(WasmModule module, int sockfd, int level,
				int optname, int optvalPtr, int optlenPtr) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(sockfd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			if (!(wio instanceof WasiSocketOpt)) {
				return ERRNO_NOTSOCK;
			}

			WasiSocketOpt sockOpt = (WasiSocketOpt) wio;

			try {
				switch (optname) {
				case SO_BROADCAST:
	                int broadcastValue = sockOpt.getBroadcast() ? 1 : 0;
	                ByteArray.writeInt(memory, optvalPtr, broadcastValue);
	                ByteArray.writeInt(memory, optlenPtr, Integer.BYTES);
	                break;

				case SO_SNDBUF:
					int sendBufferSize = sockOpt.getSendBufferSize();
					ByteArray.writeInt(memory, optvalPtr, sendBufferSize);
					ByteArray.writeInt(memory, optlenPtr, Integer.BYTES);
					break;

				case SO_RCVBUF:
					int receiveBufferSize = sockOpt.getReceiveBufferSize();
					ByteArray.writeInt(memory, optvalPtr, receiveBufferSize);
					ByteArray.writeInt(memory, optlenPtr, Integer.BYTES);
					break;

				default:
					return ERRNO_NOSYS;
				}
	        } catch (Exception e) {
	            return ERRNO_IO;
	        }

	        return 0;
		}

		/**
		 * Bind a socket.
		 *
		 * @param sockfd  the target file descriptor.
		 * @param addrPtr the address to bind.
		 * @param addrlen the length of the address.
		 * @param port    the port to bind.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int bind_ext(WasmModule module, int sockfd, int addrPtr, int addrlen, int port) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wasiIO = context.getIO(sockfd);
			if (wasiIO == null) {
				return ERRNO_BADF;
			}
			try {
				// __wasi_addr_ip4_t and __wasi_addr_ip6_t address memory layout is aligned with
				// the 16-byte InetAddress format.
				// TODO: never copy?
				byte[] addr = new byte[addrlen];
				System.arraycopy(memory, addrPtr, addr, 0, addrlen);
				InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(addr), port);
				if (wasiIO instanceof WasiDatagramSocket) {
					// ---- UDP bind ----
					WasiDatagramSocket wDgram = (WasiDatagramSocket) wasiIO;
					wDgram.bind(address);
				} else if (wasiIO instanceof WasiSocket && !((WasiSocket) wasiIO).isConnected()) {
					// ---- TCP bind ----
					WasiSocket wsocket = (WasiSocket) wasiIO;
					// Transform the unconnected socket into a WasiServerSocket and bind it
					WasiServerSocket wServerSocket = new WasiServerSocket();
					wServerSocket.setNonBlocking(wsocket.isNonBlocking());
					wServerSocket.setReuseAddress(wsocket.isReuseAddress());

					try {
						wServerSocket.bind(address);
						closeIO(context, sockfd, wasiIO);
						context.registerIOAt(sockfd, wServerSocket);
					} catch (IOException e) {
						// Close the inner socket before throwing the exception
						wServerSocket.close();
						throw e;
					}
				} else if (wasiIO instanceof WasiServerSocket) {
					// ---- The socket is already a WasiServerSocket, bind it directly ---
					WasiServerSocket wServerSocket = (WasiServerSocket) wasiIO;
					wServerSocket.bind(address);
				} else {
					return ERRNO_NOTSOCK;
				}

				return 0;
			} catch (NegativeArraySizeException | IllegalArgumentException e) {
				// The address is in an unsupported format or invalid.
				return ERRNO_INVAL;
			} catch (IndexOutOfBoundsException e) {
				return ERRNO_FAULT;
			} catch (WasiIOException e) {
				return e.getWasiErrno();
			} catch (IOException e) {
				return ERRNO_IO;
			}

		}

		/**
		 * listen a socket.
		 *
		 * @param sockfd  the target file descriptor.
		 * @param backlog The largest acceptable size of a pending connection queue.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int listen(WasmModule module, int sockfd, int backlog) {
			WasiContext context = getContext(module);
			WasiIO wasiIO = context.getIO(sockfd);
			if (wasiIO instanceof WasiSocket && !((WasiSocket) wasiIO).isConnected()) {
				// Transform the unconnected socket into a WasiServerSocket and bind it
				try {
					WasiSocket wsocket = (WasiSocket) wasiIO;
					WasiServerSocket wServerSocket = new WasiServerSocket();
					wServerSocket.setNonBlocking(wsocket.isNonBlocking());
					wServerSocket.setReuseAddress(wsocket.isReuseAddress());
					wServerSocket.bind(new InetSocketAddress(0));
					closeIO(context, sockfd, wasiIO);
					context.registerIOAt(sockfd, wServerSocket);
					wasiIO = wServerSocket;
				} catch (IOException e) {
					// TODO: better mapping
					return ERRNO_IO;
				}
			}
			if (!(wasiIO instanceof WasiServerSocket)) {
				return ERRNO_INVAL;
			}

			// If the socket has been created and bound, listen to the port

			WasiServerSocket wServerSocket = (WasiServerSocket) wasiIO;

			try {
				wServerSocket.listen(backlog);
			} catch (WasiIOException e) {
				return e.getWasiErrno();
			} catch (IOException e) {
				return ERRNO_IO;
			}

			return 0;

		}


		/**
		 * connect a stream oriented socket.
		 *
		 * @param sockfd  the target file descriptor.
		 * @param addrPtr the address to connect to.
		 * @param addrlen the length of the address.
		 * @param port    the port to connect.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int connect_ext(WasmModule module, int sockfd, int addrPtr, int addrlen, int port) {
			try {
				byte[] memory = module.getMemory();
				WasiContext context = getContext(module);
				byte[] addr = new byte[addrlen];
				System.arraycopy(memory, addrPtr, addr, 0, addrlen);
				InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(addr), port);
				WasiIO wasiIO = context.getIO(sockfd);
				if (wasiIO == null) {
					return ERRNO_BADF;
				}
				if (!(wasiIO instanceof WasiSocket)) {
					return ERRNO_NOTSOCK;
				}
				// need to cast to get connected.
				WasiSocket wSocket = (WasiSocket) wasiIO;

				return wSocket.connect(address);
			} catch (NegativeArraySizeException | IllegalArgumentException e) {
				// The address is in an unsupported format or invalid.
				return ERRNO_INVAL;
			} catch (IndexOutOfBoundsException e) {
				return ERRNO_FAULT;
			} catch (IOException e) {
				return ERRNO_IO;
			}
		}

		/**
		 * pipe: creates a pipe and registers its read and write ends.
		 *
		 * @param readFdPtr  pointer to write the file descriptor of the read end.
		 * @param writeFdPtr pointer to write the file descriptor of the write end.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int pipe(WasmModule module, int readFdPtr, int writeFdPtr) {
		// TODO:
		// read side and write side could be in different addresses, it doesn't match
		// what POSIX does


			try {
				byte[] memory = module.getMemory();
				WasiContext context = getContext(module);
				WasiPipe pipe = new WasiPipe();
				int readfd = context.registerIO(pipe.getReadEnd());
				int writefd = context.registerIO(pipe.getWriteEnd());
				ByteArray.writeInt(memory, readFdPtr, readfd);
				ByteArray.writeInt(memory, writeFdPtr, writefd);
				return 0;
			} catch (IOException e) {
			// TODO: better mapping
			return ERRNO_IO;
			}
		}

		/**
		 * dup: duplicate a file descriptor
		 * 
		 * @param fd the target file descriptor.
		 */
		public static int dup(WasmModule module, int fd) {
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);
			if (wio == null) {
				return -ERRNO_BADF;
			} else {
				return context.registerIO(wio);
			}
		}



		/**
		 * dup2: duplicate a file descriptor.
		 * 
		 * @param fdOld the target file descriptor to duplicate.
		 * @param fdNew the new file descriptor.
		 */
		public static int dup2(WasmModule module, int fdOld, int fdNew) {
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fdOld);
			if (wio == null) {
				// Invalid old file descriptor.
				return -ERRNO_BADF;
			}
			WasiIO newWio = context.getIO(fdNew);
			if (fdOld == fdNew || newWio == wio) {
				// If oldfd is a valid file descriptor, and newfd has the same value as oldfd,
				// then dup2() does nothing, and returns newfd.
				return fdNew;
			} else if(newWio != null) {
				// Close the IO currently open on the new file descriptor.
				try {
					newWio.close();
				} catch (IOException e) {
					return -ERRNO_IO;
				}
				context.registerIOAt(fdNew, wio);
				return fdNew;
			} else {
				// Invalid new fd.
				return -ERRNO_BADF;
			}
		}

		/**
		 * fd_renumber: atomically renumber a file descriptor.
		 * 
		 * @param fd the file descriptor to renumber.
		 * @param to the new file descriptor number.
		 * 
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int fd_renumber(WasmModule module, int fd, int to) {
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);
			if (wio == null) {
				return ERRNO_BADF;
			}
			if (fd == to) {
				// Nothing to do
				return 0;
			}

			WasiIO toWio = context.getIO(to);
			if (toWio == null) {
				// WASI fd_renumber does not allow copying a closed file descriptor over!
				return ERRNO_BADF;
			} else {
				try {
					// Close previous IO associated with this file descriptor
					toWio.close();
				} catch (IOException e) {
					// TODO: better mapping
					return ERRNO_IO;
				}
			}

			context.registerIOAt(to, wio);
			context.unregisterIO(fd);

			return 0;
		}

		/**
		 * Writes the canonical path of the file or directory of the given file
		 * descriptor into the buffer.
		 *
		 * @param fd     the file descriptor.
		 * @param buf    the buffer to write the path to.
		 * @param bufLen the length of the buffer.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int getfilepath(WasmModule module, int fd, int buf, int bufLen) {
			byte[] memory = module.getMemory();
			WasiContext context = getContext(module);
			WasiIO wio = context.getIO(fd);

			if (wio == null) {
				return ERRNO_BADF;
			}

			String path;

			try {
				if (wio instanceof WasiDir) {
					path = ((WasiDir) wio).getCanonicalPath();
				} else if (wio instanceof WasiFile) {
					path = ((WasiFile) wio).getCanonicalPath();
				} else {
					return ERRNO_NOENT;
				}
			} catch (IOException e) {
				return ERRNO_IO;
			}

			byte[] pathBytes = path.getBytes();
			int pathLen = pathBytes.length;
			if (pathLen > bufLen) {
				// Not enough space in the buffer
				return ERRNO_NAMETOOLONG;
			}

			System.arraycopy(pathBytes, 0, memory, buf, pathLen);

			return 0;
		}

		public static int sched_yield() {
			Thread.yield();
			return 0;
		}
		
		public static int path_readlink(int dir_fd, int path, int path_len, int buf, int buf_len, int buf_used) {
			return ERRNO_NOSYS;
		}
		
		public static int path_link(int oldFd, int oldFlags, int oldPathPtr, int oldPathLen, int newFd, int newPathPtr,
				int newPathLen) {
			return ERRNO_NOSYS;
		}

		public static int path_symlink(int oldPathPtr, int oldPathLen, int dirFd, int newPathPtr, int newPathLen) {
			return ERRNO_NOSYS;
		}

		/**
		 * Gets the hostname of the current host.
		 * @param nameOffset offset in wasm memory.
		 * @param namelen    length of the name.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int gethostname_ext(WasmModule module, int nameOffset, int namelen) {
			byte[] memory = module.getMemory();

			byte[] hostnameBytes;
			int hostnameLength;

			try {
				String localHostName = InetAddress.getLocalHost().getHostName();
				hostnameBytes = localHostName.getBytes();

				hostnameLength = hostnameBytes.length;

				if (hostnameLength >= namelen) {
					return ERRNO_NAMETOOLONG;
				}

				System.arraycopy(hostnameBytes, 0, memory, nameOffset, hostnameLength);

				// Append C string terminator
				memory[nameOffset + hostnameLength] = 0;

				return 0;
			} catch (UnknownHostException e) {
				return ERRNO_IO;
			} catch (IndexOutOfBoundsException e) {
				return ERRNO_FAULT;
			}
		}

		/**
		 * Gets the local address of the socket.
		 * Description same as getpeername_ext.
		 */
		public static int getsockname_ext(WasmModule module, int sockfd, int addrPtr, int addrLenPtr,
				int portPtr) {
			WasiContext context = getContext(module);
			return getSocketAddress(context, sockfd, addrPtr, addrLenPtr, portPtr, true, module.getMemory());
		}

		/**
		 * Generates a sock address from a socket descriptor.
		 *
		 * @param sockfd     resolve the address from the descriptor.
		 * @param addrPtr    pointer to write address in memory.
		 * @param addrLenPtr pointer to write address len in memory.
		 * @param portPtr    pointer to write the port in memory.
		 * @param isLocal    if true, get the local address, otherwise the remote.
		 * @param memory     the memory.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		private static int getSocketAddress(WasiContext context, int sockfd, int addrPtr, int addrLenPtr, int portPtr,
			boolean isLocal, byte[] memory) {
			WasiIO wio = context.getIO(sockfd);
			if (wio == null) {
				return ERRNO_BADF;
			}
			SocketAddress sockAddr = null;
			if (wio instanceof WasiSocket) {
				WasiSocket ws = (WasiSocket) wio;
				sockAddr = isLocal ? ws.getLocalSocketAddress() : ws.getRemoteSocketAddress();
			} else if (wio instanceof WasiDatagramSocket) {
				WasiDatagramSocket wds = (WasiDatagramSocket) wio;
				// Remote socket address does not yet exist.
				sockAddr = isLocal ? wds.getLocalSocketAddress() : null;
			} else if (wio instanceof WasiServerSocket) {
				WasiServerSocket wss = (WasiServerSocket) wio;
				// Remote socket address does not yet exist.
				sockAddr = isLocal ? wss.getLocalSocketAddress() : null;
			} else {
				return ERRNO_NOTSOCK;
			}

			if (sockAddr != null) {
				InetAddress address = ((InetSocketAddress) sockAddr).getAddress();
				// If the InetAddress is an Inet6Address containing an IPv4-mapped or IPv4-compatible address
				if (address instanceof Inet6Address) {
					byte[] v6 = address.getAddress();
					boolean zeroPrefix = true;
					for (int i = 0; i < 10; i++) {
						if (v6[i] != 0) {
							zeroPrefix = false;
							break;
						}
					}
					if (zeroPrefix) {
						boolean mapped = (v6[10] == (byte) 0xFF && v6[11] == (byte) 0xFF);
						boolean compat = (v6[10] == 0 && v6[11] == 0) && !address.isLoopbackAddress() && !address.isAnyLocalAddress();
						if (mapped || compat) {
							byte[] v4 = new byte[IPv4AddressSize];
							System.arraycopy(v6, 12, v4, 0, IPv4AddressSize);
							try {
								address = InetAddress.getByAddress(v4);
							} catch (Exception ignore) {
							}
						}
					}
				}
				// Directly write the port to its pointer
				ByteArray.writeShort(memory, portPtr, ((InetSocketAddress) sockAddr).getPort());
				if (address instanceof Inet4Address) {
					System.arraycopy(((Inet4Address) address).getAddress(), 0, memory, addrPtr, IPv4AddressSize);
					ByteArray.writeInt(memory, addrLenPtr, IPv4AddressSize);
					return 0;
				} else if (address instanceof Inet6Address) {
					System.arraycopy(((Inet6Address) address).getAddress(), 0, memory, addrPtr, IPv6AddressSize);
					ByteArray.writeInt(memory, addrLenPtr, IPv6AddressSize);
					return 0;
				} else {
					return ERRNO_NOTSUP;
				}
			} else {
				return ERRNO_NOTCONN;
			}
		}

        @Nullable
        private static List<InetAddress> getaddrinfoAddresses(
                int nodeNamePtr, int nodeNameLen, int ipv4Family, int ipv6Family, int passive, byte[] memory)
                throws UnknownHostException {

            InetAddress[] addresses = null;

            boolean isIpv4Request = ipv4Family > 0;
            boolean isIpv6Request = ipv6Family > 0;
            boolean isPassive = passive > 0;

            if (nodeNamePtr == NULL && isPassive) {
                // If the AI_PASSIVE flag is specified in hints.ai_flags, and node is NULL,
                // then the returned socket addresses will be suitable for bind(2) ing a
                // socket that will accept(2) connections. The returned socket address will
                // contain the "wildcard address"
                InetSocketAddress wildcard = new InetSocketAddress((InetAddress) null, 0);
                addresses = new InetAddress[] { wildcard.getAddress() };

            } else if (nodeNamePtr == NULL && !isPassive) {
                // If the AI_PASSIVE flag is not set in hints.ai_flags, then the returned socket
                // addresses will be suitable for use with connect(2), sendto(2), or sendmsg(2).
                // If node is NULL, then the network address will be set to the loopback
                // interface address (INADDR_LOOPBACK for IPv4)
                addresses = new InetAddress[] { InetAddress.getLoopbackAddress() };

            } else if (nodeNameLen <= 0) {
                return null;
            } else {
                String nodeName = new String(memory, nodeNamePtr, nodeNameLen);
                addresses = InetAddress.getAllByName(nodeName);
            }

            // Fill the addrinfos array
            ArrayList<InetAddress> addrinfos = new ArrayList<>();

            for (InetAddress addr : addresses) {
                if (isIpv4Request && addr instanceof Inet4Address) {
                    addrinfos.add(addr);
                } else if (isIpv6Request && addr instanceof Inet6Address) {
                    addrinfos.add(addr);
                }
            }

            return addrinfos;
        }

		/**
		 * Number of available addresses for a given host.
		 * 
		 * @param nodeNamePtr NULL, IPv4 or IPv6 address or host name.
		 * @param nodeNameLen Length of the node.
		 * @param ipv4Family  Positive to request IPv4 addresses.
		 * @param ipv6Family  Positive to request IPv6 addresses.
		 * @param passive     Positive to return a socket address suitable for bind()ing.
		 * @param nbAddrPtr   Output parameter, number of addresses.
		 * @return `0` on success, otherwise an appropriate errno.
		 */

		public static int getaddrinfo_nb_ext(WasmModule module, int nodeNamePtr, int nodeNameLen,
				int ipv4Family, int ipv6Family, int passive, int nbAddrPtr) {

			if (nbAddrPtr == 0) { 
				return ERRNO_INVAL;
			}
			List<InetAddress> addrinfo = null;
			byte[] memory = module.getMemory();
			try {
				addrinfo = getaddrinfoAddresses(nodeNamePtr, nodeNameLen, ipv4Family, ipv6Family, passive, memory);
				if (addrinfo == null) {
					// Nothing found with the desired parameters!
					return ERRNO_INVAL;
				}
			} catch (UnknownHostException e) {
				return ERRNO_HOSTUNREACH;
			}
			// Put the size in
			ByteArray.writeInt(memory, nbAddrPtr, addrinfo.size());
			return 0;
		}

        public static int getaddrinfo_ext(WasmModule module, int index,
                int nodeNamePtr, int nodeNameLen, int ipv4Family, int ipv6Family, int passive,
                int canonical, int canonicalNamePtr, int canonicalNameLenPtr, int addrPtr, int addrLenPtr) {

            byte[] memory = module.getMemory();

            List<InetAddress> addrinfo = null;
            try {
                addrinfo = getaddrinfoAddresses(nodeNamePtr, nodeNameLen, ipv4Family, ipv6Family, passive, memory);
                if (addrinfo == null) {
                    // Nothing found with the desired parameters!
                    return ERRNO_INVAL;
                }
            } catch (UnknownHostException e) {
                return ERRNO_HOSTUNREACH;
            }

            // Store the address and family
            InetAddress address = null;
            try {
                address = addrinfo.get(index);
            } catch (IndexOutOfBoundsException e) {
                return ERRNO_INVAL;
            }

            assert address != null;

            if (address instanceof Inet4Address) {
                System.arraycopy(((Inet4Address) address).getAddress(), 0, memory, addrPtr, IPv4AddressSize);
                ByteArray.writeInt(memory, addrLenPtr, IPv4AddressSize);
            } else if (address instanceof Inet6Address) {
                System.arraycopy(((Inet6Address) address).getAddress(), 0, memory, addrPtr, IPv6AddressSize);
                ByteArray.writeInt(memory, addrLenPtr, IPv6AddressSize);
            } else {
                throw new AssertionError();
            }

			// If AI_CANONICAL flag is used write canonical name
			boolean isCanonicalRequest = (canonical > 0);
			if (isCanonicalRequest) {
				int canonicalNameLen = ByteArray.readInt(memory, canonicalNameLenPtr);

				byte[] canonicalNameBytes = address.getCanonicalHostName().getBytes();
				int canonicalBytesLength = canonicalNameBytes.length;
				if (canonicalBytesLength > canonicalNameLen) {
					return ERRNO_NAMETOOLONG;
				}
				System.arraycopy(canonicalNameBytes, 0, memory, canonicalNamePtr, canonicalBytesLength);
				// Write the actual size in the pointer
				ByteArray.writeInt(memory, canonicalNameLenPtr, canonicalBytesLength);
			}

			return 0;
		}

		/**
		 * Counts the total number of network addresses on the local network interfaces.
		 * Used to pre-allocate arrays for getifaddrs_get_ext.
		 *
		 * @param countPtr Out parameter: total address count.
		 * @return `0` on success, otherwise an appropriate errno.
		 */
		public static int getifaddrs_count_ext(WasmModule module, int countPtr) {
			try {
				int count = 0;
				Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
				if (ifaces != null) {
					while (ifaces.hasMoreElements()) {
						NetworkInterface iface = ifaces.nextElement();
						count += iface.getInterfaceAddresses().size();
					}
				}
				ByteArray.writeInt(module.getMemory(), countPtr, count);
				return 0;
			} catch (SocketException e) {
				return ERRNO_IO;
			}
		}

		/**
		 * Retrieves a single network address entry by linear index across all
		 * interfaces.
		 * Iterates interfaces in order; for each interface iterates its
		 * InterfaceAddress list;
		 * returns the entry at the given 0-based index.
		 * Writes interface name into namePtr (a nameLen-byte buffer, null-terminated).
		 * Writes flags: IFF_UP(0x1) | IFF_RUNNING(0x40), plus
		 * IFF_LOOPBACK(0x8) if isLoopbackAddress().
		 * Writes family (AF_INET=1, AF_INET6=2) and address into addrPtr.
		 *
		 * @param index        Linear index across all interface addresses.
		 * @param namePtr      Pointer to output name buffer.
		 * @param nameLen      Length of the name buffer.
		 * @param flagsPtr     Pointer to write flags (u32).
		 * @param familyPtr    Pointer to write address family (u32).
		 * @param addrPtr      Pointer to output address buffer.
		 * @param addrLenPtr   Pointer to write actual address length (u32).
		 * @param prefixLenPtr Pointer to write network prefix length (u32).
		 * @return `0` on success, `EINVAL(28)` if index >= total count, otherwise
		 *         errno.
		 */
		public static int getifaddrs_get_ext(WasmModule module, int index,
				int namePtr, int nameLen, int flagsPtr,
				int familyPtr, int addrPtr, int addrLenPtr, int prefixLenPtr) {
			try {
				if (index < 0) {
					// Negative index is not allowed
					return ERRNO_INVAL;
				}
				Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
				if (ifaces == null) {
					return ERRNO_INVAL;
				}
				int pos = 0;
				while (ifaces.hasMoreElements()) {
					NetworkInterface iface = ifaces.nextElement();
					List<InterfaceAddress> addrs = iface.getInterfaceAddresses();
					for (InterfaceAddress ifAddr : addrs) {
						if (pos == index) {
							return writeIfAddrEntry(iface, ifAddr, namePtr, nameLen,
									flagsPtr, familyPtr, addrPtr, addrLenPtr, prefixLenPtr,
									module.getMemory());
						}
						pos++;
					}
				}
				return ERRNO_INVAL;
			} catch (SocketException e) {
				return ERRNO_IO;
			}
		}

		private static int writeIfAddrEntry(NetworkInterface iface, InterfaceAddress ifAddr,
				int namePtr, int nameLen,
				int flagsPtr, int familyPtr, int addrPtr, int addrLenPtr, int prefixLenPtr,
				byte[] memory) {
			InetAddress inetAddr = ifAddr.getAddress();

			// --- Interface Name ---
			byte[] nameBytes = iface.getName().getBytes();
			int copyLen = Math.min(nameBytes.length, nameLen - 1);
			System.arraycopy(nameBytes, 0, memory, namePtr, copyLen);
			memory[namePtr + copyLen] = 0; // Null-terminate (guest memory)

			// --- Flags ---
			int flags = IFF_UP | IFF_RUNNING;
			if (inetAddr.isLoopbackAddress()) {
				flags |= IFF_LOOPBACK;
			}
			ByteArray.writeInt(memory, flagsPtr, flags);

			// --- Family + Address ---
			byte[] addrBytes = inetAddr.getAddress();
			int family = (inetAddr instanceof Inet4Address) ? AF_INET : AF_INET6;
			ByteArray.writeInt(memory, familyPtr, family);
			System.arraycopy(addrBytes, 0, memory, addrPtr, addrBytes.length);
			ByteArray.writeInt(memory, addrLenPtr, addrBytes.length);

			// --- Prefix Length ---
			ByteArray.writeInt(memory, prefixLenPtr, ifAddr.getNetworkPrefixLength());

			return 0;
		}
	}

	public static class StdOut implements WritableIO {
		OutputStream out;
		boolean closed;

		public StdOut(boolean err) {
			out = err ? System.err : System.out;
		}

		@Override
		public void close() throws IOException {
			closed = true;
		}

		@Override
		public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
			if (!closed) {
				out.write(buffer, offset, length);
			}
		}

		@Override
		public FileType getType() {
			return FileType.CHARACTER_DEVICE;
		}
	}

}
