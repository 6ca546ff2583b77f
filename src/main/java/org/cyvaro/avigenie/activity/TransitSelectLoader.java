package org.cyvaro.avigenie.activity;

import java.util.ArrayList;

import org.cyvaro.avigenie.transit.MetroplexEntry;

/**
 * Builds the list of transit system file names off the UI thread and hands it to
 * TransitSelectUpdater.
 */
final class TransitSelectLoader extends Thread {
	final TransitSelectActivity activity;
	
	TransitSelectLoader(TransitSelectActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		ArrayList<String> systemNames = new ArrayList<String>();
			
		// Reads out the file names to a list for display in the UI
		for (MetroplexEntry m : (ArrayList<MetroplexEntry>) activity.transitSystems)
			systemNames.add(m.filename);
		
		// Updates the UI only if this thread was not interrupted
		if (!isInterrupted())
			activity.runOnUiThread(new TransitSelectUpdater(this, systemNames));		
	}
}
