package org.cyvaro.avigenie.poi;

import android.location.Location;
import android.text.format.Time;

import java.util.List;

/**
 * A named point shown in lists and announced by the guidance: places, favorites, route steps.
 */
public interface Landmark {
	/** @return the identifier (a database row or a web id), or null when there is none */
	String getId();

	String getName();

	LandmarkType getType();

	double getLatitude();

	double getLongitude();

	void setLatitude(double latitude);

	void setLongitude(double longitude);

	/** @return a new Location at this point */
	Location getLocation();

	/** @return the distance from the last position the distances were set for, in metres */
	float getDistance();

	void setDistance(float distance);

	/** @return the bearing from the last position the distances were set for, in degrees */
	float getBearing();

	void setBearing(float bearing);

	/** @return the place types (e.g. "transit_station"), never null */
	List<String> getTypes();

	/** @return the vicinity ("12 Main St, Town"), or null */
	String getDescription();

	/** @return the departure time of a transit entry, or null */
	Time getTime();
}
