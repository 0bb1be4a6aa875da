package ej.wasi;

import ej.bon.Constants;

/**
 * Contains constants which are used in {@link Wasi} and WASI elements instances.
 *
 */
public interface WasiConstants {

	/**
	 * Values follow the WASI errno numbering and must not be renumbered; gaps are codes not
	 * defined here.
	 */
	int ERRNO_SUCCESS = 0;
	int ERRNO_ACCES = 2;
	int ERRNO_ADDRINUSE = 3;
	int ERRNO_ADDRNOTAVAIL = 4;
	int ERRNO_AFNOSUPPORT = 5;
	int ERRNO_AGAIN = 6;
	int ERRNO_BADF = 8;
	int ERRNO_CONNREFUSED = 14;
	int ERRNO_EXIST = 20;
	int ERRNO_FAULT = 21;
	int ERRNO_HOSTUNREACH = 23;
	int ERRNO_INPROGRESS = 26;
	int ERRNO_INTR = 27;
	int ERRNO_INVAL = 28;
	int ERRNO_IO = 29;
	int ERRNO_ISCONN = 30;
	int ERRNO_ISDIR = 31;
	int ERRNO_MSGSIZE = 35;
	int ERRNO_NAMETOOLONG = 37;
	int ERRNO_NOENT = 44;
	int ERRNO_NOMEM = 48;
	int ERRNO_NOSYS = 52;
	int ERRNO_NOTCONN = 53;
	int ERRNO_NOTDIR = 54;
	int ERRNO_NOTEMPTY = 55;
	int ERRNO_NOTSOCK = 57;
	int ERRNO_NOTSUP = 58;
	int ERRNO_OVERFLOW = 61 /* Also Used for Seek an error */;
	int ERRNO_SPIPE = 70;

	/**
	 * Open flags are single bits and may be combined with OR; test each one with a bitwise AND.
	 */
	int OFLAGS_CREAT_MASK = 1 << 0;
	int OFLAGS_DIRECTORY_MASK = 1 << 1;
	int OFLAGS_EXCL_MASK = 1 << 2;
	int OFLAGS_TRUNC_MASK = 1 << 3;

	int LOOKUPFLAGS_SYMLINK_FOLLOW_MASK = 1 << 0;

	/**
	 * Declared out of bit order: append is bit 0 and non-blocking is bit 2.
	 */
	int FDFLAGS_NON_BLOCK_MASK = 1 << 2;
	int FDFLAGS_APPEND_MASK = 1 << 0;

	int RIFLAGS_MSG_PEEK_MASK = 1 << 0;
	int RIFLAGS_WAITALL_MASK = 1 << 1;

	/**
	 * Offset where structure {@code filestat} inode id is written.
	 */
	int FILESTAT_INODE_OFFSET = 8;
	/**
	 * Offset where structure {@code filestat} fileType is written.
	 */
	int FILESTAT_FILETYPE_OFFSET = 16;
	/**
	 * Offset where structure {@code filestat} size is written.
	 */
	int FILESTAT_FILESIZE_OFFSET = 32;
	/**
	 * Offset where structure {@code filestat} last modified time is written.
	 */
	int FILESTAT_LAST_MODIFIED_TIME_OFFSET = 48;

	/**
	 * Plain values, not bit masks: compare with ==, since READ is 0 and a bitwise test would never
	 * match it.
	 */
	int SDFLAGS_READ = 0;
	int SDFLAGS_WRITE = 1;

	/**
	 * The prestat tag fills the first 4 bytes, so the directory field starts at byte 4.
	 */
	int PRESTAT_PREOPEN_TAG_OFFSET = 0;
	int PRESTAT_PREOPEN_DIRNAME_OFFSET = 4;

	/**
	 * UNKNOWN is -1 so it cannot collide with the DIR tag 0.
	 */
	int PREOPENTYPE_UNKNOWN = -1;
	int PREOPENTYPE_DIR = 0;

	/**
	 * Offset where structure {@code dirent} cookie is written.
	 */
	int DIRENT_COOKIE_OFFSET = 0;
	/**
	 * Offset where structure {@code dirent} inode id is written.
	 */
	int DIRENT_INODE_OFFSET = 8;
	/**
	 * Offset where structure {@code dirent} entry name length is written.
	 */
	int DIRENT_ENTRY_NAME_LENGTH_OFFSET = 16;
	/**
	 * Offset where structure {@code dirent} file type is written.
	 */
	int DIRENT_FILE_TYPE_OFFSET = 20;
	/**
	 * {@code dirent} size in bytes.
	 */
	int DIRENT_SIZE = 24;

	/**
	 * Offset where structure {@code event} available bytes is written.
	 */
	int EVENT_AVAILABLE_BYTE_OFFSET = 16;
	/**
	 * Offset where structure {@code event} read/write hang up is written.
	 */
	int EVENT_READ_WRITE_HANGUP_OFFSET = 24;
	/**
	 * {@code event} size in bytes.
	 */
	int EVENT_SIZE = 32;

	/**
	 * Offset where structure {@code event} user data is written.
	 */
	int EVENT_USER_DATA_OFFSET = 0;
	/**
	 * Offset where structure {@code event} error code is written.
	 */
	int EVENT_ERROR_OFFSET = 8;
	/**
	 * Offset where structure {@code event} type is written.
	 */
	int EVENT_EVENT_TYPE_OFFSET = 10;

	/**
	 * Offset where structure {@code fdstat} file type is written.
	 */
	int FDSTAT_FILE_TYPE_OFFSET = 0;
	/**
	 * Offset where structure {@code fdstat} flags is written.
	 */
	int FDSTAT_FLAGS_OFFSET = 2;
	/**
	 * Offset where structure {@code fdstat} base rights is written.
	 */
	int FDSTAT_BASE_RIGHTS_OFFSET = 8;
	/**
	 * Offset where structure {@code fdstat} inheriting rights is written.
	 */
	int FDSTAT_INHERITING_RIGHTS_OFFSET = 16;

	/**
	 * Bits 0 to 29 set, 0x3FFFFFFF, computed as a positive int so widening keeps it. RIGHTS_DIR
	 * subtracts bits all set here, which equals clearing them.
	 */
	long RIGHTS_ALL = (1 << 30) - 1;
	/**
	 * All rights defined for a directory.
	 */
	long RIGHTS_DIR = RIGHTS_ALL - ((1 << 0) | (1 << 2) | (1 << 5) | (1 << 6) | (1 << 7) | (1 << 8) | (1 << 22));

	/**
	 * Offset in an {@code iovec} structure where the buffer base address is written.
	 */
	int IOVEC_BUFFER_INDEX = 0;
	/**
	 * Offset in an {@code iovec} structure where the buffer length is written.
	 */
	int IOVEC_BUFFER_LENGTH_INDEX = IOVEC_BUFFER_INDEX + Integer.BYTES;

	/**
	 * Size of an {@code iovec} structure.
	 */
	int IOVEC_SIZE = Integer.BYTES + Integer.BYTES;

	/**
	 * For example 5 ms becomes 5,000,000 ns; widen to long before multiplying, as an int overflows
	 * beyond 2147 ms.
	 */
	int MILLIS_TO_NANO = 1000000;

	/**
	 * Clock Id for real time.
	 */
	int CLOCK_REALTIME = 0;

	/**
	 * Clock Id for monotonic time.
	 */
	int CLOCK_MONOTONIC = 1;

	int AF_INET = 1;
	int AF_INET6 = 2;

	/**
	 * Level for socket-wide options, kept apart from IPPROTO_IP 0 and IPPROTO_IPV6 41.
	 */
	int SOCKET_LEVEL = 0x7FFFFFFF;
	int SO_REUSEADDR = 0x00000002;
	int SO_BROADCAST = 0x00000006;
	int SO_SNDBUF = 0x00000007;
	int SO_RCVBUF = 0x00000008;

	int IPPROTO_IP = 0;
	int IPPROTO_IPV6 = 41;

	int IP_TTL = 2;
	int IP_MULTICAST_IF = 32;
	int IP_MULTICAST_TTL = 33;
	int IP_MULTICAST_LOOP = 34;
	int IP_ADD_MEMBERSHIP = 35;
	int IP_DROP_MEMBERSHIP = 36;

	int IPV6_UNICAST_HOPS = 16;
	int IPV6_MULTICAST_IF = 17;
	int IPV6_MULTICAST_HOPS = 18;
	int IPV6_MULTICAST_LOOP = 19;
	int IPV6_JOIN_GROUP = 20;
	int IPV6_LEAVE_GROUP = 21;

	/**
	 * Interface flag bits; an up, running loopback interface reports 0x1 | 0x8 | 0x40 = 0x49.
	 */
	int IFF_UP = 0x1;
	int IFF_LOOPBACK = 0x8;
	int IFF_RUNNING = 0x40;

	/**
	 * Bits OR-ed into a socket type; the two do not overlap.
	 */
	int SOCK_NONBLOCK = 0x4000; // 16384
	int SOCK_CLOEXEC = 0x2000; // 8192

	/**
	 * IPv4 address size in bytes.
	 */
	int IPv4AddressSize = 4;

	/**
	 * IPv6 address size in bytes.
	 */
	int IPv6AddressSize = 16;

	/**
	 * How much time (in ms) a socket should wait by default on the mock implementation for a available data.
	 */
	int NON_BLOCKING_TIMEOUT = Constants.getInt("ej.wasi.socket.nonblocking.timeout");

	/**
	 * How much time (in ms) a non-blocking socket should wait on the mock implementation for a connection to be
	 * established.
	 */
	int BLOCKING_CONNECT_TIMEOUT = Constants.getInt("ej.wasi.socket.connect.timeout");

	/**
	 * The buffered input stream's default size used on the mock implementation.
	 */
	int BUFFERED_INPUT_STREAM_SIZE = Constants.getInt("ej.wasi.socket.buffered.input.stream.size");

	/**
	 * How much time (in ms) a blocking select should wait before polling again on the mock implementation.
	 */
	int POLLING_TIMEOUT = Constants.getInt("ej.wasi.select.polling.timeout");

	/**
	 * The max buffer size for the UDP {@link java.net.DatagramPacket DatagramPacket's} buffer used to peek
	 * information.
	 */
	int UDP_PEEK_BUFFER_MAX_SIZE = Constants.getInt("ej.wasi.select.udp.peek.buffer.max.size");
}
