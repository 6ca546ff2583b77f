package org.cyvaro.avigenie.location;

/**
 * LocationTracker invokes this on its positioning thread, not the caller's thread.
 */
public interface LocationCallback {
	/**
	 * Called when the current location is updated.
	 * 
	 * @param location Location data returned from the provider.
	 */
	public void onLocationUpdate(LocationHistory location);
}
