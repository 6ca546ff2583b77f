/*
 * Runs on the UI thread after TransitTripLoader: it lists the stop times, dismisses dialog 0 and
 * selects the current stop's row.
 */
package org.cyvaro.avigenie.activity;

import org.cyvaro.avigenie.transit.StopTimeAdapter;

final class TransitTripUpdater implements Runnable {
	private final  int                   scrollTo;
	final TransitTripLoader loader;
	
	TransitTripUpdater(TransitTripLoader loader, int scrollTo) {
		this.loader   = loader;
		this.scrollTo = scrollTo;
	}
	
	@Override
	public final void run() {
		// Load the trip information into the list
		StopTimeAdapter adapter = new StopTimeAdapter(loader.activity,
		                                              loader.activity.stopTimes);
		loader.activity.setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		loader.activity.dismissDialog(0);
		// scrollTo equals the list size, one past the last row, when the loader found no matching
		// stop.
		loader.activity.setSelection(scrollTo);		
	}
}
