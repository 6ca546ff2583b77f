package org.cyvaro.avigenie.activity;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cyvaro.nearbyonline.R;

/**
 * Loads schedules for the selected route and stop and updates the UI
 * 
 */
final class TransitSchedulesLoader extends Thread {
	final TransitSchedulesActivity activity;
	
	TransitSchedulesLoader(TransitSchedulesActivity activity) {
		// Pins to the same activity instance
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Shifts the current time by the selected number of days
		Time       now      = new Time();
		// Example: a dayOffset of 1 adds 86,400,000 ms, the same clock time one day later; -1
		// moves it back one day.
		now.set(System.currentTimeMillis() + (activity.dayOffset * 86400000));
		
		// Loads the schedules for the specified stop id and route
		ArrayList<Time> times = activity.transitManager.getDepartureTimes(activity.currentStop.stopId, activity.selectedRoute.routeId, activity.selectedRoute.tripHeadsign, now);
		// A new list each load: the adapter on screen keeps its own list until the updater
		// replaces it, and entries from an earlier load or day never remain.
		activity.schedules = new ArrayList<Map<String,String>>();
		
		// Stays -1 when no departure is earlier than now, so the first row is selected.
		int target = -1;
		
		// Converts the time objects to list mapped entries
		for (int i = 0; i < times.size(); i++) {
			Map<String,String> row = new HashMap<String,String>();
			Time departure = times.get(i);
			
			// Remembers the last departure before now
			if (now.after(departure))
				target = i;
			
			row.put("time", departure.format("%I:%M %p"));
			row.put("dow",  departure.format("%A"));
			
			activity.schedules.add(row);
		}
		
		// Adds entries for the next and the previous day
		Map<String,String> row = new HashMap<String,String>();
		// Tomorrow and yesterday always come after the departures, at positions times.size() and
		// times.size() + 1. They have no "dow" key.
		row.put("time", activity.getString(R.string.tomorrow));
		activity.schedules.add(row);
		
		row = new HashMap<String,String>();
		row.put("time", activity.getString(R.string.yesterday));
		activity.schedules.add(row);
		
		// Updates the UI
		if (!isInterrupted())
			activity.runOnUiThread(new SchedulesAdapterUpdater(this, target));
	}
}
