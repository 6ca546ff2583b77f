package org.cyvaro.avigenie.poi;

import android.location.Location;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

/**
 * A point of interest: a place from the places service, a transit stop with its next departure, or
 * (through subclasses) a favorite, a place with details or a header row.
 */
public class Place implements Landmark {
	protected String id = null;
	protected String reference = null;
	protected String name;
	protected String description = null;
	protected double latitude;
	protected double longitude;
	protected float distance = 0.0f;
	protected float bearing = 0.0f;
	protected float direction = 0.0f;
	protected int transitId = -1;
	protected Time departureTime = null;
	protected ArrayList<String> types = new ArrayList<String>();

	public Place(String name, double latitude, double longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Place(Place other) {
		this.id = other.id;
		this.reference = other.reference;
		this.name = other.name;
		this.description = other.description;
		this.latitude = other.latitude;
		this.longitude = other.longitude;
		this.distance = other.distance;
		this.bearing = other.bearing;
		this.direction = other.direction;
		this.transitId = other.transitId;
		this.departureTime = other.departureTime;
		this.types = new ArrayList<String>(other.types);
	}

	public String getId() { return id; }

	public void setId(String id) { this.id = id; }

	/** @return the places-service reference used for details and deletion, or null */
	public final String getReference() { return reference; }

	public final void setReference(String reference) { this.reference = reference; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public LandmarkType getType() { return LandmarkType.POI; }

	public final double getLatitude() { return latitude; }

	public final double getLongitude() { return longitude; }

	public final void setLatitude(double latitude) { this.latitude = latitude; }

	public final void setLongitude(double longitude) { this.longitude = longitude; }

	public final Location getLocation() {
		Location l = new Location("");
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		return l;
	}

	public final float getDistance() { return distance; }

	public final void setDistance(float distance) { this.distance = distance; }

	public final float getBearing() { return bearing; }

	public final void setBearing(float bearing) { this.bearing = bearing; }

	/** @return the direction of travel of a transit stop, in degrees */
	public final float getDirection() { return direction; }

	public final void setDirection(float direction) { this.direction = direction; }

	public final List<String> getTypes() { return types; }

	public final void setTypes(List<String> types) {
		this.types = new ArrayList<String>(types);
	}

	/** @return the types joined with ',' (e.g. "transit_station"), or null when there are none */
	public final String getCategory() {
		if (types.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (String t : types) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(t);
		}
		return sb.toString();
	}

	/** Replaces the types by the ','-separated list in category. */
	public final void setCategory(String category) {
		types.clear();
		if (category != null) {
			for (String t : category.split(",")) {
				if (t.length() > 0)
					types.add(t);
			}
		}
	}

	public String getDescription() { return description; }

	public final void setDescription(String description) { this.description = description; }

	public final Time getTime() { return departureTime; }

	/** @return the next departure of a transit entry, or null when it has none */
	public final Time getDepartureTime() { return departureTime; }

	public final void setDepartureTime(Time departureTime) { this.departureTime = departureTime; }

	/** @return the places service's numeric id of this place, -1 for none */
	public final int getTransitId() { return transitId; }

	public final void setTransitId(int transitId) { this.transitId = transitId; }

	/** Drops the id, so that a merged entry is no longer taken for one place. */
	public final void clearTransitId() {
		transitId = -1;
	}

	@Override
	public String toString() {
		return name;
	}
}
