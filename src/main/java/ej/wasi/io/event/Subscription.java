package ej.wasi.io.event;

import ej.bon.ByteArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A WASI event subscription representation.
 *
 */
public class Subscription {
	
	/**
	 * Layout of one subscription: user data at 0, event type tag at 8, and the variant union at 16
	 * (8 + 1 + 7 bytes of padding to 8-byte alignment).
	 */
	private static final int USER_DATA_INDEX = 0;
	private static final int EVENT_TYPE_INDEX = 8;
	private static final int SUBSCRIPTION_VARIANT_INDEX = EVENT_TYPE_INDEX + Byte.BYTES + 7 ; // 7 bytes offset for padding (union aligned on 8 bytes a.k.a the 'clock' union member) 
	
	/**
	 * The clock timeout event type.
	 */
	public static final byte CLOCK = 0;
	/**
	 * The file read event type.
	 */
	public static final byte FD_READ = 1;
	/**
	 * The file write event type.
	 */
	public static final byte FD_WRITE = 2;
	
	// size of a subscription structure in memory
	private static final int SIZE = 48; 
	
	private final long userdata;

	/**
	 * Creates a subscription.
	 *
	 * @param userdata The user data.
	 */
	protected Subscription(long userdata) {
		this.userdata = userdata;
	}

	/**
	 * Retrieves subscriptions from memory.
	 *
	 * @param memory    The WASM memory.
	 * @param ptr       The first subscription pointer in memory.
	 * @param nbSubscription The number of subscriptions to read.
	 * @return The subscriptions.
	 */
	public static Subscription[] deserialize(byte[] memory, int ptr, int nbSubscription) {
		List<Subscription> subs = new ArrayList<>();
		for (int i = 0; i < nbSubscription; i++) {
			Subscription sub = deserialize(memory, ptr);
			subs.add(sub);
			ptr += SIZE;
		}
		// The result keeps memory order. Zero subscriptions yield an empty array.
		return subs.toArray(new Subscription[0]);
	}
	
	private static Subscription deserialize(byte[] memory, int ptr) {
		
		long userdata = ByteArray.readLong(memory,ptr+USER_DATA_INDEX);
		byte eventType = memory[ptr + EVENT_TYPE_INDEX];
		
		Subscription s;
		
		switch(eventType) {
		case CLOCK:
			s = new SubscriptionClock(userdata,memory,ptr+SUBSCRIPTION_VARIANT_INDEX);
			break;
		case FD_READ:
		case FD_WRITE:
			s = new SubscriptionIO(userdata,memory,ptr+SUBSCRIPTION_VARIANT_INDEX,eventType==FD_READ);
			break;
		default:
			// An unknown tag aborts the whole batch; no partial array is returned.
			throw new IllegalArgumentException("Invalid subscription event type ("+eventType+")");
		}
		
		return s;
	}

	/**
	 * Retrieves the user data.
	 *
	 * @return The user data.
	 */
	public long getUserData() {
		return this.userdata;
	}
}
