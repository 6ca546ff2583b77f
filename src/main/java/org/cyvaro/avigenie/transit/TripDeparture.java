/*
 * A trip's next departure time and trip id; year 3000 means no departure was found.
 */
package org.cyvaro.avigenie.transit;

import android.text.format.Time;

public final class TripDeparture {
	public Time departureTime;
	public long tripId;
	final TransitDatabase database;
	
	public TripDeparture(TransitDatabase database) {
		this.database = database;
	}
}
