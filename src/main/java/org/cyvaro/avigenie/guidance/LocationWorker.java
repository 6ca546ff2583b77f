package org.cyvaro.avigenie.guidance;

import android.location.Location;
import android.os.Message;

import java.util.ArrayList;

import org.cyvaro.avigenie.errors.LookupException;
import org.cyvaro.avigenie.web.PlacesClient;

/**
 * Worker thread looking up the places near a submitted location
 */
final public class LocationWorker
extends Thread {
	private Location pendingLocation = null;
	private volatile int pendingRadius = 0;
	private int takenRadius = 0;
	private volatile boolean cancelled = false;
	final GuidanceManager owner;

	LocationWorker(final GuidanceManager owner) {
		super();
		this.owner = owner;
		// The thread starts as soon as it is constructed.
		start();
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {
		// creating the finder
		final PlacesClient finder = new PlacesClient();

		Location fromWhere;

		while (true) {
			// Only the latest submitted location is processed; a submit made during a lookup
			// replaces any earlier one.
			while ((fromWhere = takePendingLocation()) != null) {
				// trying to retrieve the result list, up to three times,
				// doubling the radius after each empty result
				ArrayList result = new ArrayList();
				int hasFailed = 0;
				int iterations = 3;
				int currentRadius = takenRadius;

				// Up to three attempts, doubling the radius and never going past 50000. From 10000
				// it tries 10000, 20000 and 40000. From 20000 it stops after 40000. A radius of 0
				// stays 0.
				while (result.size() == 0) {
					try {
						result = finder.searchNearby(fromWhere, currentRadius, 5000).places;
					} catch (final LookupException e) {
						// A failure ends the retries, and the lookup is reported as failed with
						// code 2.
						hasFailed = 1;
					}
					// Once cancelled, nothing is posted.
					if (cancelled) {
						break;
					}

					if (hasFailed == 0 && --iterations != 0) {
						currentRadius *= 2;
						if (currentRadius > 50000) {
							// reached maximum fetch radius: report anyway
							break;
						}
					} else {
						break;
					}
				}

				if (!cancelled) {
					if (hasFailed == 0) {
						// notifying successful exit by posting to the handler
						final Message message = owner.handler.obtainMessage(1, result);
						owner.handler.sendMessage(message);
					} else {
						// notifying exit with error by posting to the handler
						final Message message = owner.handler.obtainMessage(2, null);
						owner.handler.sendMessage(message);
					}
				}
			}
			if (cancelled) {
				break;
			}

			synchronized (this) {
				try {
					// Sleeps until submit notifies or cancel interrupts.
					if (pendingLocation == null)
						wait();
				} catch (final InterruptedException e) {
					break;
				}
			}
		}
	}

	private synchronized Location takePendingLocation() {
		final Location gotLocation = pendingLocation;
		pendingLocation = null;
		takenRadius = pendingRadius;
		return gotLocation;
	}

	/** Issue a location flush for the worker thread
	 *
	 * @param location location
	 * @param radius lookup radius
	 */
	public final synchronized void submit(final Location location, final int radius) {
		// Copied so the caller may keep changing its own Location.
		pendingLocation = new Location(location);
		pendingRadius = radius;
		notify();
	}

	/** Ask the worker thread to stop */
	public final void cancel() {
		// Blocks until the thread ends, so it must not be called from the worker thread itself.
		cancelled = true;
		interrupt();
		try {
			join();
		} catch (final InterruptedException e) {
		}
	}
}
