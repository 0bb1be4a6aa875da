// Stand-in for the host platform's ej.bon.ByteArray: little-endian reads and writes in a byte
// array, as Wasm memory is laid out.
package ej.bon;

public class ByteArray {

	private ByteArray() {
	}

	public static int readInt(byte[] array, int offset) {
		return (int) read(array, offset, Integer.BYTES);
	}

	public static long readLong(byte[] array, int offset) {
		return read(array, offset, Long.BYTES);
	}

	public static char readChar(byte[] array, int offset) {
		return (char) read(array, offset, Character.BYTES);
	}

	public static void writeInt(byte[] array, int offset, int value) {
		write(array, offset, value, Integer.BYTES);
	}

	public static void writeLong(byte[] array, int offset, long value) {
		write(array, offset, value, Long.BYTES);
	}

	public static void writeShort(byte[] array, int offset, int value) {
		write(array, offset, value, Short.BYTES);
	}

	private static long read(byte[] array, int offset, int size) {
		checkBounds(array, offset, size);
		long value = 0;
		for (int i = size - 1; i >= 0; i--) {
			value = (value << 8) | (array[offset + i] & 0xFF);
		}
		return value;
	}

	private static void write(byte[] array, int offset, long value, int size) {
		checkBounds(array, offset, size);
		for (int i = 0; i < size; i++) {
			array[offset + i] = (byte) (value >> (8 * i));
		}
	}

	private static void checkBounds(byte[] array, int offset, int size) {
		if (offset < 0 || offset > array.length - size) {
			throw new ArrayIndexOutOfBoundsException(offset);
		}
	}
}
