/*
 * Orders route times by ascending departure time, so sorting puts the earliest first. Both
 * arguments must be TransitRouteTime objects.
 */
package org.cyvaro.avigenie.transit;

import android.text.format.Time;

import java.util.Comparator;

final class RouteTimeComparator implements Comparator {

	@Override
	public final int compare(Object first, Object second) {
		TransitRouteTime routeTimeA = (TransitRouteTime)first;
		TransitRouteTime routeTimeB = (TransitRouteTime)second;
		return Time.compare(routeTimeA.departureTime, routeTimeB.departureTime);
	}
}
