import ej.bon.ByteArray;
import ej.lang.WasmModule;
import ej.wasi.Wasi;
import ej.wasi.Wasi.WasiSnapshotPreview1;

import java.nio.charset.StandardCharsets;

/**
 * Prints a file of a preopened directory as a compiled WASI program would, through the WASI host
 * functions. Run: java -cp target/classes example/WasiCat.java DIR FILE
 */
public class WasiCat {

	// Where the "program" keeps its data in the module's linear memory.
	private static final int PRESTAT = 0;
	private static final int RESULT = 8;
	private static final int IOVEC = 16;
	private static final int FD = 24;
	private static final int NAME = 64;
	private static final int BUFFER = 1024;
	private static final int BUFFER_SIZE = 4096;

	public static void main(String[] args) throws Exception {
		WasmModule module = new WasmModule(new byte[65536], false);
		Wasi.init(module, new String[] { args[0] });
		byte[] memory = module.getMemory();

		// Find the preopened directory: fd 3, the first after the standard streams.
		int dirFd = 3;
		check(module, WasiSnapshotPreview1.fd_prestat_get(module, dirFd, PRESTAT));
		int dirNameLength = ByteArray.readInt(memory, PRESTAT + 4);
		check(module, WasiSnapshotPreview1.fd_prestat_dir_name(module, dirFd, NAME, dirNameLength));

		byte[] path = args[1].getBytes(StandardCharsets.UTF_8);
		System.arraycopy(path, 0, memory, NAME, path.length);
		check(module, WasiSnapshotPreview1.path_open(module, dirFd, 0, NAME, path.length, 0, -1L, -1L, 0, FD));
		int fd = ByteArray.readInt(memory, FD);

		ByteArray.writeInt(memory, IOVEC, BUFFER);
		while (true) {
			ByteArray.writeInt(memory, IOVEC + 4, BUFFER_SIZE);
			check(module, WasiSnapshotPreview1.fd_read(module, fd, IOVEC, 1, RESULT));
			int nbRead = ByteArray.readInt(memory, RESULT);
			if (nbRead == 0) {
				break;
			}
			ByteArray.writeInt(memory, IOVEC + 4, nbRead);
			check(module, WasiSnapshotPreview1.fd_write(module, Wasi.STDOUT_FILENO, IOVEC, 1, RESULT));
		}
		check(module, WasiSnapshotPreview1.fd_close(module, fd));
		WasiSnapshotPreview1.proc_exit(0);
	}

	private static void check(WasmModule module, int errno) {
		if (errno != 0) {
			byte[] memory = module.getMemory();
			byte[] message = ("wasicat: errno " + errno + "\n").getBytes(StandardCharsets.UTF_8);
			System.arraycopy(message, 0, memory, BUFFER, message.length);
			ByteArray.writeInt(memory, IOVEC, BUFFER);
			ByteArray.writeInt(memory, IOVEC + 4, message.length);
			WasiSnapshotPreview1.fd_write(module, Wasi.STDERR_FILENO, IOVEC, 1, RESULT);
			WasiSnapshotPreview1.proc_exit(1);
		}
	}
}
