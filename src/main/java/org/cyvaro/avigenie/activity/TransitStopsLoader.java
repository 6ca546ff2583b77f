package org.cyvaro.avigenie.activity;

import android.text.format.Time;

import java.util.ArrayList;

import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.RadiusSetting;
import org.cyvaro.avigenie.transit.TransitStop;
import org.cyvaro.avigenie.util.GeoUtils;
import org.cyvaro.nearbyonline.R;

/**
 * Finds stops near the activity's location off the UI thread and builds one display label per
 * stop.
 */
final class TransitStopsLoader extends Thread {
	final TransitStopsActivity activity;
	
	TransitStopsLoader(TransitStopsActivity activity) {
		// Pins to the same instance
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Unless the radius was set by hand, widens it until stops are found or the maximum is reached
		if (!activity.manualRadius) {
			// The automatic search uses a fresh location. A manually set radius searches around
			// the stored one.
			activity.refreshLocation();
			
			// Upper limit for widening. The loop ends once activity.radiusSetting reaches this level,
			// even with no stops.
			RadiusSetting maxRadius = activity.app.createMaxRadius();
			
			do {
				// Each pass queries again with the current radius converted to a distance.
				activity.stops = activity.transitManager.findNearbyStops(activity.reviewLocation, activity.app.getRadiusDistanceFor(activity.radiusSetting));
				
				// Increase the radius if no stops found
				if (!activity.stops.isEmpty() || activity.radiusSetting.getIndex() >= maxRadius.getIndex())
					break;					
				else
					activity.app.stepRadiusFor(true, activity.radiusSetting);			
			} while (true);
		} else
			activity.stops = activity.transitManager.findNearbyStops(activity.reviewLocation, activity.app.getRadiusDistanceFor(activity.radiusSetting));
		
		// List of stops represented as strings for the activity to display
		ArrayList<String> stopLabels = new ArrayList<String>();
		
		// Converts all stops into strings for the UI to display
		for (final TransitStop stop : (ArrayList<TransitStop>) activity.stops) {
			String name = AppHelper.localize(AppHelper.getLocale(), stop.name);
			String directionBound = GeoUtils.compassPoint(stop.direction) + ' ' + 
									activity.getString(R.string.bound);
			
			// Label holds the name, the direction with the bound word, the distance and the
			// bearing, each separated by one space.
			String theLabel = name + ' ' +
					directionBound + ' ' +
					GeoUtils.formatDistance(activity.reviewLocation.distanceTo(stop.location)) +
					' ' + GeoUtils.compassPoint(activity.reviewLocation.bearingTo(stop.location));
			
			// Adds "next bus" information
			final Time nextBus = activity.transitManager.getNextDeparture(stop.stopId);
			
			// Stops without a next departure keep a one-line label.
			if (nextBus != null) {
				theLabel += "\n" + activity.getString(R.string.next_bus) + ' ' + nextBus.format("%I:%M %p");				
			}
				
			stopLabels.add(theLabel);
		}
		
		// Additional entries to increase or decrease the radius for a refresh
		stopLabels.add(activity.getString(R.string.increase_search_radius));
		// The two radius entries always follow the stops. Example: with 3 stops they sit at
		// positions 3 and 4.
		stopLabels.add(activity.getString(R.string.decrease_search_radius));
		
		// When interrupted, no updater runs, so the list, title and dialog are left as they are.
		if (!isInterrupted())
			activity.runOnUiThread(new TransitStopsUpdater(this, stopLabels));	
	}
}
