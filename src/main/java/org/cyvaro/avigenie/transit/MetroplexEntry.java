/*
 * One row of the metroplex index: an area's position and the database file that serves it.
 */
package org.cyvaro.avigenie.transit;

public final class MetroplexEntry {
	public long metroplexId;
	public double latitude;
	public double longitude;
	public String filename;
	final TransitDatabase database;
	
	public MetroplexEntry(TransitDatabase database) {
		this.database = database;
	}
}
