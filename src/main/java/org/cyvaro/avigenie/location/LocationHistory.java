/*
 * Keeps the current and prior location: pushLocation shifts current into previous, and the copy
 * constructor takes both references, so later pushes leave a copy's fields unchanged.
 */
package org.cyvaro.avigenie.location;

import android.location.Location;

public final class LocationHistory {
	private Location current;
	private Location previous;
	
	public LocationHistory(Location loc) {
		this.current = loc;
		this.previous = null;
	}
		
	public LocationHistory() {
		this.current = null;
		this.previous = null;
	}
	
	public LocationHistory(LocationHistory copy) {
		this.current = copy.current;
		this.previous = copy.previous;
	}
	
	public final Location getCurrent() {
		return this.current;
	}
	
	protected final void pushLocation(Location loc) {
		previous = current;
		current = loc;
	}
}
