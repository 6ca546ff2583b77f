package org.cyvaro.avigenie.transit;

import android.text.format.Time;

import java.util.Comparator;

/**
 * Earliest departure first, so year-3000 placeholders sort last.
 */
final class RouteTimeComparator implements Comparator {

	@Override
	public final int compare(Object first, Object second) {
		TransitRouteTime deviceA = (TransitRouteTime)first;
		TransitRouteTime deviceB = (TransitRouteTime)second;
		return Time.compare(deviceA.departureTime, deviceB.departureTime);
	}
}
