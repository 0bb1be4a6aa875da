package ej.wasi;

import java.util.List;

/**
 * Id tables and overflow-checked arithmetic shared by the WASI elements.
 */
public class WasiUtils {

	private WasiUtils() {
		// Utility class
	}

	/**
	 * Puts the item into the first empty slot at an index greater than or equal to first, else
	 * appends it.
	 *
	 * @return the index of the item, its id.
	 */
	public static <T> int register(T item, List<T> list, int first) {
		synchronized (list) {
			for (int i = first; i < list.size(); i++) {
				if (list.get(i) == null) {
					list.set(i, item);
					return i;
				}
			}
			list.add(item);
			return list.size() - 1;
		}
	}

	/**
	 * Empties the slot of the given id. The slot stays, so that the other ids do not move; an id
	 * out of range is ignored.
	 */
	public static void unregister(int id, List<?> list) {
		synchronized (list) {
			if (id >= 0 && id < list.size()) {
				list.set(id, null);
			}
		}
	}

	/**
	 * @throws ArithmeticException if the sum overflows.
	 */
	public static int addExact(int x, int y) {
		return Math.addExact(x, y);
	}

	/**
	 * @throws ArithmeticException if the sum overflows.
	 */
	public static long addExact(long x, long y) {
		return Math.addExact(x, y);
	}
}
