/*
 * Holds the next departure from a stop with its route names and headsign. The time holds only a
 * time of day, placed on 1970-01-01.
 */
package org.cyvaro.avigenie.transit;

import android.text.format.Time;

public final class RouteDeparture {
	public Time departureTime;
	public String routeShortName;
	public String routeLongName;
	public String tripHeadsign;
	final TransitDatabase database;
	
	public RouteDeparture(TransitDatabase database) {
		this.database = database;
	}
}
