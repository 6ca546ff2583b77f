/*
 * Acts on the option picked for one stop of a trip, and the stop time at the stored index is
 * turned into a TransitStop. Option 0 opens that stop's schedules together with the route. Option
 * 1 closes the transit manager and opens the nearby screen at the stop's location. Any other
 * choice does nothing.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;
import android.content.Intent;

import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.transit.StopTime;
import org.cyvaro.avigenie.transit.TransitStop;
import org.cyvaro.nearbyonline.R;

final class TransitTripStopClickListener implements DialogInterface.OnClickListener {
	/**
	 * Position in activity.stopTimes fixed at construction; which only picks the option, never the
	 * stop.
	 */
	private final int   index;
	final TransitTripActivity activity;
	
	TransitTripStopClickListener(TransitTripActivity activity, int index) {
		this.activity = activity;
		this.index    = index;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Loads the TransitStop object at the selected index
		TransitStop stop = new TransitStop((StopTime) activity.stopTimes.get(index));
		
		// Switch between the options for displaying the schedules or going to the stop
		switch (which) {
		case 0:
			Intent schedulesIntent = new Intent(activity, TransitSchedulesActivity.class);
			schedulesIntent.putExtra(activity.getString(R.string.nba_key_transit_stop),  stop);
			schedulesIntent.putExtra(activity.getString(R.string.nba_key_transit_route), activity.route);
			
			activity.startActivity(schedulesIntent);
			break;
		case 1:
			Intent goToIntent = new Intent(activity, NearbyActivity.class);
			goToIntent.putExtra(activity.getString(R.string.key_iac_goto_location), new SuperLoc(stop.location));
			activity.transitManager.close();
			
			activity.startActivity(goToIntent);			
			break;
		} 
	}
}
