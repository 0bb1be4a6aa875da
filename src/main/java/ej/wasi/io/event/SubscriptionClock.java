package ej.wasi.io.event;

import ej.bon.ByteArray;

/**
 * A WASI clock subscription.
 *
 */
public class SubscriptionClock extends Subscription {

	/**
	 * Only this exact flags value counts as absolute: isAbsoluteTimeout compares the whole field,
	 * so extra bits make it false.
	 */
	private static final char ABSOLUTE_TIME_FLAG = 0b1;
	
	
	private final int id;
	private final long timeout; // nano
	private final long precision;

	private final char flags;

	/**
	 * Creates a clock subscription.
	 *
	 * @param userdata The user data.
	 * @param memory The WASM memory.
	 * @param ptr The pointer of the subscription in the memory.
	 */
	public SubscriptionClock(long userdata, byte[] memory, int ptr) {
		super(userdata);
		// Union layout: clock id at 0, timeout at 8, precision at 16, 16-bit flags at 24.
		this.id = ByteArray.readInt(memory, ptr);
		this.timeout = ByteArray.readLong(memory, ptr + 8); // nano
		this.precision = ByteArray.readLong(memory, ptr + 16);
		this.flags = ByteArray.readChar(memory, ptr + 24);
	}

	/**
	 * Retrieves the clock of the subscription.
	 *
	 * @return The subscription clock ID.
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * Retrieves the precision of the subscription clock.
	 *
	 * @return The subscription clock precision.
	 */
	public long getPrecision() {
		return this.precision;
	}

	/**
	 * Tells whether the timeout is absolute.
	 *
	 * @return True if the timeout is absolute; false otherwise.
	 */
	public boolean isAbsoluteTimeout() {
		return this.flags == ABSOLUTE_TIME_FLAG;
	}

	/**
	 * Retrieves the timeout duration in nanoseconds or {@link Long#MAX_VALUE} if no timout is set.
	 *
	 * @return The timeout in nanoseconds.
	 */
	public long getTimeout() {
		// A raw timeout that is negative as a signed long is treated as no limit.
		return (timeout < 0) ? Long.MAX_VALUE : timeout;
	}
}
