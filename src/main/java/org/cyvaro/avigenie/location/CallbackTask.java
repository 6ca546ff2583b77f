package org.cyvaro.avigenie.location;

import java.util.concurrent.CountDownLatch;

/**
 * Implements a <code>Runnable</code> object for delivery to an owner
 * object's handler thread, which runs the <code>onLocationUpdate</code>
 * call of a LocationCallback and then releases the waiting thread.
 */
final class CallbackTask implements Runnable {
	final LocationTracker owner;
	private final LocationCallback callback;
	private final LocationHistory location;
	private final CountDownLatch latch;
	
	/**
	 * @param owner Owner object of the location callback.
	 * @param callback Callback to execute on delivery.
	 * @param location Location data to use for the callback.
	 * @param latch CountDownLatch used to block the calling thread.
	 */
	CallbackTask(LocationTracker owner, 
			LocationCallback callback,
			LocationHistory location,
			CountDownLatch latch) {
		this.owner = owner;
		this.callback = callback;
		this.location = location;
		this.latch = latch;
	}

	/**
	 * The latch is released only after the callback returns normally. A callback that throws
	 * leaves deliverAndWait blocked on the calling thread.
	 */
	@Override
	public final void run() {
		// Execute the callback.
		callback.onLocationUpdate(location);

		// Decrement the callback count, allowing the blocked
		// thread to regain control and continue execution.
		latch.countDown();
	}
}
