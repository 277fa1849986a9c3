package com.alnolix.tem.library.android.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Hands one result from a device callback to the thread waiting for it.
 */
public class Semaphore<T> {

	/**
	 * Result of a wait that ran out of time before any done.
	 */
	public static final int TIMEOUT = -1;

	private final CountDownLatch released = new CountDownLatch(1);

	private final AtomicReference<T> result = new AtomicReference<T>();

	/**
	 * Gives the result and releases the waiter; only the first call counts.
	 */
	public void done(T value) {
		// A null value is ignored and leaves the waiter blocked, because null in the reference
		// means no result yet.
		if (value != null && result.compareAndSet(null, value)) {
			released.countDown();
		}
	}

	/**
	 * Waits for done up to the given milliseconds.
	 * @return The result given to done, or TIMEOUT (results are Integer codes).
	 */
	@SuppressWarnings("unchecked")
	public T waitForResult(long timeoutMs) {
		try {
			released.await(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// The interrupt flag is restored and whatever result is already set is still returned.
			Thread.currentThread().interrupt();
		}
		T value = result.get();
		return value != null ? value : (T) Integer.valueOf(TIMEOUT);
	}
}
