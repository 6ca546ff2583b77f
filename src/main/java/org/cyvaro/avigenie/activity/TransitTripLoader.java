package org.cyvaro.avigenie.activity;

import java.util.ArrayList;

import org.cyvaro.avigenie.transit.StopTime;

/**
 * Loads a transit trip
 * 
 */
final class TransitTripLoader extends Thread {
	final TransitTripActivity activity;
	
	TransitTripLoader(TransitTripActivity activity) {
		// Pins to the same activity instance
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Queries the database for the trip data
		// Without a route there is no trip, and the list stays empty.
		activity.stopTimes = activity.route == null ? new ArrayList() : activity.transitManager.getStopTimesForTrip(activity.route.tripId);
		
		// Finds the position of the current stop in the trip
		int i = 0;
		
		// If the current stop is not in the trip, i ends equal to the number of stop times.
		for (StopTime s : (Iterable<StopTime>) activity.stopTimes) {
			if (s.stopId == activity.stop.stopId)
				break;
			
			// On interrupt it returns without posting an update, so the dialog stays open.
			if (isInterrupted())
				return;
			
			++i;
		}
		
		activity.runOnUiThread(new TransitTripUpdater(this, i));		
	}
}
