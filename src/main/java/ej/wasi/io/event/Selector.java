/*
 * Emulates a blocking WASI poll over read and write subscriptions by scanning again and again.
 * Each scan looks every descriptor up in the registry and asks its socket, SSL layer or readable
 * IO for pending input or a connection reset. It then writes one event record per ready
 * subscription into WASM memory. Empty scans are followed by a POLLING_TIMEOUT sleep, until an
 * event appears or the optional clock deadline passes; in the second case one clock event is
 * written. The event count goes to nbOccuredEventPtr and the return value is an errno.
 */
package ej.wasi.io.event;

import ej.annotation.Nullable;
import ej.bon.ByteArray;
import ej.wasi.WasiConstants;
import ej.wasi.WasiIORegistry;
import ej.wasi.io.ReadableIO;
import ej.wasi.io.WasiIO;
import ej.wasi.io.socket.WasiDatagramSocket;
import ej.wasi.io.socket.WasiServerSocket;
import ej.wasi.io.socket.WasiSocket;
import ej.wasi.ssl.WasiSSL;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WASI event selector on many IO instances.
 *
 */
public class Selector implements WasiConstants {

	private final List<SubscriptionIO> subios;
	private final @Nullable SubscriptionClock subTimeout;
	private final WasiIORegistry ioRegistry;
	/**
	 * Per-socket buffers handed to canReceive. An entry is kept across polling rounds while
	 * canReceive reports false. It is removed once canReceive reports true, so the next check for
	 * that socket allocates a new one.
	 */
	private final Map<WasiDatagramSocket, byte[]> udpPeekBuffers = new HashMap<>();

	/**
	 * Create a Selector.
	 *
	 * @param subIOs    The IO subscriptions.
	 * @param subTimeout The maximum duration for the various polled subscriptions.
	 * @param ioRegistry The file descriptor registry to retrieve the WASI IO instances from the subscribed file descriptors.
	 */
	public Selector(List<SubscriptionIO> subIOs, @Nullable SubscriptionClock subTimeout, WasiIORegistry ioRegistry) {
		this.subios = subIOs;
		this.subTimeout = subTimeout;
		this.ioRegistry = ioRegistry;
	}

	/**
	 * Polls the IO instances events.
	 *
	 * @param memory    The WASM instance memory.
	 * @param outEventPtr  The WASI output event structures.
	 * @param nbOccuredEventPtr The number of occurred events.
	 * @return The Errno indicating the success/failure.
	 */
	public int select(byte[] memory, int outEventPtr, int nbOccuredEventPtr) {
		
		int nbEvents = 0;
		
		// The value -1 means no deadline, because timedOut only fires for a positive value.
		// Without a clock subscription, the loop ends only on an event or an interrupt.
		long absoluteBlockingTimeoutMillis = -1;
		final SubscriptionClock subTimeout = this.subTimeout;
		if(subTimeout != null) {
			long timeoutNanos = subTimeout.getTimeout();
			if(timeoutNanos >= 0) {
				// getTimeout maps a negative timeout to Long.MAX_VALUE, so this sum can overflow
				// to a negative number. The overflow is clamped back to Long.MAX_VALUE so the
				// deadline stays in the far future.
				absoluteBlockingTimeoutMillis = System.currentTimeMillis() + timeoutNanos / MILLIS_TO_NANO;
				if(absoluteBlockingTimeoutMillis < 0) {
					absoluteBlockingTimeoutMillis = Long.MAX_VALUE;
				}
			}
		}

		try {
			while (true) {

				// look for events
				for (SubscriptionIO subio : subios) {

					boolean onRead = subio.onReadEvent();
					int nbytes = 0;
					
					try {
						WasiIO wio = this.ioRegistry.getIO(subio.getFd());
						assert wio != null;
						boolean isConnectionReset = false;
						boolean isReadable = false;
						
						// With no pending bytes, a reset connection still counts as readable, so
						// the hang-up is reported through a read event.
						if (onRead) {
							nbytes = pendingInputDataCount(wio);
							if (nbytes > 0) {
								isReadable = true;
							} else {
								isConnectionReset = isConnectionReset(wio);
								isReadable = isConnectionReset;
							}
						} else {
							isConnectionReset = isConnectionReset(wio);
						}

						// Only a read subscription with nothing readable is skipped. Every write
						// subscription yields a record on each scan, with the hang-up field set to
						// 1 when the socket reports a reset.
						if (!(onRead && !isReadable)) {

							// write the event repr in memory
							ByteArray.writeLong(memory, outEventPtr + EVENT_USER_DATA_OFFSET, subio.getUserData());
							ByteArray.writeShort(memory, outEventPtr + EVENT_ERROR_OFFSET, 0);
							memory[outEventPtr + EVENT_EVENT_TYPE_OFFSET] = onRead ? Subscription.FD_READ : Subscription.FD_WRITE;
							ByteArray.writeLong(memory, outEventPtr + EVENT_AVAILABLE_BYTE_OFFSET, nbytes);

							// flags: connection reset, or none
							ByteArray.writeShort(memory, outEventPtr + EVENT_READ_WRITE_HANGUP_OFFSET, isConnectionReset ? 1 : 0);
							nbEvents++;
							outEventPtr += EVENT_SIZE;
						}
					} catch (IOException e) {
						// write the event repr in memory with an I/O error
						ByteArray.writeLong(memory, outEventPtr, subio.getUserData());
						ByteArray.writeShort(memory, outEventPtr + EVENT_ERROR_OFFSET, ERRNO_IO);
						memory[outEventPtr + EVENT_EVENT_TYPE_OFFSET] = onRead ? Subscription.FD_READ : Subscription.FD_WRITE;

						nbEvents++;
						outEventPtr += EVENT_SIZE;
					}
				}

				// terminate the polling
				if(nbEvents != 0 || timedOut(absoluteBlockingTimeoutMillis)) {
					break;
				} else {
					try {
						Thread.sleep(POLLING_TIMEOUT);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return ERRNO_INTR;
					}
				}
			}
			// Ending the loop with no event means the deadline passed, which requires a clock
			// subscription. Its event goes in the first record slot.
			if (nbEvents == 0) {
				assert subTimeout != null && timedOut(absoluteBlockingTimeoutMillis);
				ByteArray.writeLong(memory, outEventPtr + EVENT_USER_DATA_OFFSET, subTimeout.getUserData());
				ByteArray.writeShort(memory, outEventPtr + EVENT_ERROR_OFFSET, 0);
				memory[outEventPtr + EVENT_EVENT_TYPE_OFFSET] = Subscription.CLOCK;

				nbEvents++;
			}

			// return the number of occured events
			ByteArray.writeInt(memory, nbOccuredEventPtr, nbEvents);

			return 0;

		} catch (IndexOutOfBoundsException e) {
			// Any record or count write past the end of memory aborts with ERRNO_FAULT. Records
			// written before the failing write stay in memory.
			return ERRNO_FAULT;
		}
	}
	
	private boolean timedOut(long absoluteBlockingTimeoutMillis) {
		return absoluteBlockingTimeoutMillis > 0 && System.currentTimeMillis() >= absoluteBlockingTimeoutMillis;
	}
	
	/**
	 * Returns a byte count for stream sockets and readable IO. A server socket yields 1 or 0 from
	 * canAccept, and a datagram socket yields 1 or 0 from canReceive. Any other IO type throws and
	 * becomes an ERRNO_IO event. WasiSocket is tested before ReadableIO, so a type that is both
	 * takes the socket branch.
	 */
	private int pendingInputDataCount(WasiIO wio) throws IOException {
		if (wio instanceof WasiSocket) {
			WasiSocket wasiSocket = (WasiSocket) wio;
			WasiSSL wasiSSL = wasiSocket.getWasiSSL();
			if (wasiSSL != null) {
				return wasiSSL.available();
			} else {
				return wasiSocket.available();					
			}
		} else if (wio instanceof ReadableIO) {
			return ((ReadableIO) wio).available();
		} else if (wio instanceof WasiServerSocket) {
			return ((WasiServerSocket) wio).canAccept() ? 1 : 0;
		} else if (wio instanceof WasiDatagramSocket) {
			WasiDatagramSocket udpSocket = (WasiDatagramSocket) wio;
			byte[] peekBuffer = this.udpPeekBuffers.get(udpSocket);
			if(peekBuffer == null) {
				int size = Math.min(udpSocket.getReceiveBufferSize(), UDP_PEEK_BUFFER_MAX_SIZE);
				peekBuffer = new byte[size];
				this.udpPeekBuffers.put(udpSocket, peekBuffer);
			}
			if(udpSocket.canReceive(peekBuffer)) {
				this.udpPeekBuffers.remove(udpSocket);
				return 1;
			} else {
				return 0;
			}
		} else {
			throw new IOException();
		}
	}
	
	private boolean isConnectionReset(WasiIO wio) throws IOException {
		if (wio instanceof WasiSocket) {
			WasiSocket wasiSocket = (WasiSocket) wio;
			WasiSSL wasiSSL = wasiSocket.getWasiSSL();
			if (wasiSSL != null) {
				return wasiSSL.isConnectionReset();
			} else {
				return wasiSocket.isConnectionReset();					
			}
		}
		else {
			return false;
		}
	}
}
