package org.cyvaro.avigenie.poi;

import android.location.Location;

/**
 * A named point: a road found around the position, an explore target, a geocoding result.
 */
public class GeoPoint {
	private String name;
	private double latitude;
	private double longitude;
	private float distance = 0.0f;

	public GeoPoint(String name, double latitude, double longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName() { return name; }

	/** The name is also the key of the point. */
	public String getId() { return name; }

	public final double getLatitude() { return latitude; }

	public final double getLongitude() { return longitude; }

	/** @return the distance from the position it was found for, in metres */
	public final float getDistance() { return distance; }

	public final void setDistance(float distance) { this.distance = distance; }

	/** @return a new Location at this point */
	public final Location getLocation() {
		Location l = new Location("");
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		return l;
	}

	@Override
	public String toString() {
		return name;
	}
}
