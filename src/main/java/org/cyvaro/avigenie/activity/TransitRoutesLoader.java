package org.cyvaro.avigenie.activity;

import java.util.ArrayList;
import java.util.Collections;

import org.cyvaro.avigenie.transit.RouteTimeComparators;
import org.cyvaro.avigenie.transit.TransitRouteTime;
import org.cyvaro.avigenie.transit.TripDeparture;
import org.cyvaro.avigenie.transit.TripInfo;

/**
 * Finds the routes at the activity's stop off the UI thread, each with its next departure, and
 * sorts them by that departure.
 */
final class TransitRoutesLoader extends Thread {
	final TransitRoutesActivity activity;

	TransitRoutesLoader(TransitRoutesActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		long stopId = activity.stop.stopId;
		ArrayList<TransitRouteTime> routeTimes = new ArrayList<TransitRouteTime>();

		for (TripInfo trip : (ArrayList<TripInfo>) activity.transitManager.getRoutesForStop(stopId)) {
			TripDeparture departure = activity.transitManager.getNextTripDeparture(trip.routeId, stopId, trip.headsign);

			TransitRouteTime routeTime = new TransitRouteTime();
			routeTime.departureTime = departure.departureTime;
			routeTime.routeShortName = trip.shortName;
			routeTime.routeLongName = trip.longName;
			routeTime.tripHeadsign = trip.headsign;
			routeTime.routeId = trip.routeId;
			// Without a departure the trip found for the stop stands in
			routeTime.tripId = (departure.departureTime.year == 3000) ? trip.tripId : departure.tripId;
			routeTime.sequence = trip.sequence;
			routeTimes.add(routeTime);

			if (isInterrupted())
				return;
		}

		Collections.sort(routeTimes, RouteTimeComparators.byTime);

		if (!isInterrupted())
			activity.runOnUiThread(new TransitRoutesUpdater(this, routeTimes));
	}
}
