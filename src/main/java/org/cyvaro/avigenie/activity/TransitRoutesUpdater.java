/*
 * Carries the route list that a TransitRoutesLoader built over to its activity once the loader
 * posts it with runOnUiThread.
 */
package org.cyvaro.avigenie.activity;

import java.util.ArrayList;

import org.cyvaro.avigenie.transit.RouteTimeAdapter;

/**
 * Runs on the UI thread: shows the routes and closes dialog 0.
 */
final class TransitRoutesUpdater implements Runnable {
	private final ArrayList routeTimes;
	final TransitRoutesLoader loader;

	TransitRoutesUpdater(TransitRoutesLoader loader, ArrayList routeTimes) {
		this.loader     = loader;
		this.routeTimes = routeTimes;
	}

	@Override
	public final void run() {
		// Stored before the adapter is set, so row clicks and DPAD handling index the same list
		// the adapter shows.
		loader.activity.routeTimes = routeTimes;
		RouteTimeAdapter adapter = new RouteTimeAdapter(loader.activity, routeTimes);
		loader.activity.setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		loader.activity.dismissDialog(0);
	}
}
