/*
 * Lets callers register and remove location callbacks, set a location and read its history.
 */
package org.cyvaro.avigenie.location;

import android.location.Location;

public interface LocationSource {
	public void addCallback(LocationCallback callback);
	public void removeCallback(LocationCallback callback);
	public void setLocation(Location loc);
	public LocationHistory getLocation();
}
