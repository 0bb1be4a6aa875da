// Stand-in for the host platform's ej.bon.Util: the platform's monotonic clock.
package ej.bon;

public class Util {

	private Util() {
	}

	/**
	 * @return the monotonic time in nanoseconds.
	 */
	public static long platformTimeNanos() {
		return System.nanoTime();
	}
}
