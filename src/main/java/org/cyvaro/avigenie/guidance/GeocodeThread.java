package org.cyvaro.avigenie.guidance;

import android.location.Location;
import android.os.Message;

import org.cyvaro.avigenie.errors.LookupException;
import org.cyvaro.avigenie.lookup.ReverseGeocoder;

public final class GeocodeThread
extends Thread {
	Location pendingLocation = null;
	boolean pendingFollowRoads = false;
	volatile boolean followRoads = false;
	volatile boolean cancelled = false;
	final GuidanceManager owner;
	ReverseGeocoder geocoder;

	public GeocodeThread(final GuidanceManager owner, ReverseGeocoder geocoder) {
		super();
		this.owner = owner;
		this.geocoder = geocoder;
		// The thread starts as soon as it is constructed; geocoder is then used from this thread.
		start();
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {
		Location fromWhere;

		while (true) {
			while ((fromWhere = takePendingLocation()) != null) {
				// Passed to reverseGeocode and then stored by reference as the result's coordinates.
				final double[] identifiedAt = new double[2];
				// trying to retrieve the result list
				boolean hasFailed = false;
				String address = null;

				try {
					// Longitude is passed before latitude.
					address = geocoder.reverseGeocode(fromWhere.getLongitude(), fromWhere.getLatitude(), identifiedAt);
				} catch (final LookupException e) {
					hasFailed = true;
				}
				if (cancelled) {
					// Returns at once after cancel, without posting anything.
					return;
				}

				if (!hasFailed) {
					// notifying successful exit by posting to the handler
					final ResultItem result = new ResultItem(owner, address, identifiedAt, followRoads);
					final Message message = owner.handler.obtainMessage(4, result);
					owner.handler.sendMessage(message);
				} else {
					// notifying exit with error by posting to the handler
					final Message message = owner.handler.obtainMessage(5, Boolean.valueOf(followRoads));
					owner.handler.sendMessage(message);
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
		followRoads = pendingFollowRoads;
		return gotLocation;
	}

	/** Issue a location flush for the worker thread
	 *
	 * @param location location
	 * @param theFollowRoads move the fix to the address point found or not?
	 */
	public final synchronized void submit(final Location location, boolean theFollowRoads) {
		// Copied so the caller may keep changing its own Location.
		pendingLocation = new Location(location);
		pendingFollowRoads = theFollowRoads;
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
