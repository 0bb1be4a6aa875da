package ej.wasi.io.event;

import ej.bon.ByteArray;

/**
 * A WASI read/write subscription.
 *
 */
public class SubscriptionIO extends Subscription {
	
	/**
	 * Only the descriptor is read from the union; whether the subscription is read or write comes
	 * from the tag decoded by Subscription.
	 */
	private final int fd;
	private final boolean onReadEvent;

	/**
	 * Creates a subscription.
	 *
	 * @param userdata The user data.
	 * @param memory The WASM memory.
	 * @param ptr The pointer of the subscription in the memory.
	 * @param onReadEvent Whether the subscription is on read (<code>true</code>) or write events (<code>false</code>).
	 */
	public SubscriptionIO(long userdata, byte[] memory, int ptr, boolean onReadEvent) {
		super(userdata);
		this.fd = ByteArray.readInt(memory, ptr);
		this.onReadEvent = onReadEvent;
	}

	/**
	 * Tells whether the subscription is on read events.
	 *
	 * @return <code>true</code> if the subscription is on read; <code>false</code> if on write.
	 */
	public boolean onReadEvent() {
		return this.onReadEvent;
	}

	/**
	 * Retrieves the associated file descriptor.
	 *
	 * @return The file descriptor of the subscription.
	 */
	public int getFd() {
		return fd;
	}
}
