package org.cyvaro.avigenie.service;

import java.util.LinkedHashMap;

/**
 * Receives the service's field updates and the compass and geobeam events. Implemented by the
 * main screen and the map screen.
 */
public interface NearbyListener {
	/** Polled while the compass starts; true lets it start. */
	public boolean isReady();
	/** The compass has stopped. */
	public void reset();
	/** The provider of the location being handled. */
	public void onProvider(String provider);
	/** Field id (Integer 0..18) to PlaceNames, with the fix time. */
	public void onData(LinkedHashMap fields, long time);
	/** Asked before geobeam starts; true lets it start. */
	public boolean canStart(boolean soundless);
	/** Geobeam has started. */
	public void setGeobeam(boolean silent);
	/** Geobeam has stopped. */
	public void stop();
	/** True while the listener's screen has focus. */
	public boolean isActive();
}
