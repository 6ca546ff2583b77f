/*
 * One route and headsign serving a stop, with one of its trip ids and that trip's stop sequence at
 * the stop.
 */
package org.cyvaro.avigenie.transit;

public final class TripInfo {
	public long routeId;
	public long tripId;
	public String headsign;
	public String shortName;
	public String longName;
	public long sequence;
	final TransitDatabase database;

    public TripInfo(TransitDatabase database) {
		this.database = database;
	}
}
