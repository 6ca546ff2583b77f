/*
 * One stop of a trip: its arrival and departure times, name, position and direction.
 */
package org.cyvaro.avigenie.transit;

import android.location.Location;
import android.text.format.Time;

public final class StopTime {
	public long stopId;
	public Time arrivalTime;
	public Time departureTime;
	public String stopName;
	public Location location;
	public float direction;
}
