package org.cyvaro.avigenie.poi;

/**
 * Kind of a Landmark: EMPTY for message and header rows, POI for a place from a search, FAVORITE for
 * a saved favorite, WAYPOINT for a route step.
 */
public enum LandmarkType {
	EMPTY,
	POI,
	FAVORITE,
	WAYPOINT
}
