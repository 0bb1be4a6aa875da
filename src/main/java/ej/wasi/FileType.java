package ej.wasi;

/**
 * Declaration order follows the WASI filetype numbering, with UNKNOWN as 0 and SYMBOLIC_LINK as 7,
 * so reordering changes any ordinal-based encoding.
 */
public enum FileType {

	/**
	 * The type of the file descriptor or file is unknown or is different from any of the other types
	 * specified.
	 */
	UNKNOWN,

	/**
	 * The file descriptor or file refers to a block device inode.
	 */
	BLOCK_DEVIVE,

	/**
	 * The file descriptor or file refers to a character device inode.
	 */
	CHARACTER_DEVICE,

	/**
	 * The file descriptor or file refers to a directory inode.
	 */
	DITECTORY,

	/**
	 * The file descriptor or file refers to a regular file inode.
	 */
	REGULAR_FILE,

	/**
	 * The file descriptor or file refers to a datagram socket.
	 */
	SOCKET_DGRAM,

	/**
	 * The file descriptor or file refers to a byte-stream socket.
	 */
	SOCKET_STREAM,

	/**
	 * The file refers to a symbolic link inode.
	 */
	SYMBOLIC_LINK;

}
