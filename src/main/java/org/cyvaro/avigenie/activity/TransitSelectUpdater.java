/*
 * Runs on the UI thread with the names collected by TransitSelectLoader: it resets the title,
 * shows the names through a one-line list adapter and then dismisses dialog 0.
 */
package org.cyvaro.avigenie.activity;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.cyvaro.nearbyonline.R;

final class TransitSelectUpdater implements Runnable {
	private final ArrayList<String> systemNames;
	final TransitSelectLoader loader;
	
	TransitSelectUpdater(TransitSelectLoader loader, ArrayList<String> systemNames) {
		this.loader     = loader;
		this.systemNames = systemNames;
	}
	
	@Override
	public final void run() {
		// Resets the title
		loader.activity.setTitle(loader.activity.getString(R.string.transportation_systems));
		
		// Updates the UI
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(loader.activity, android.R.layout.simple_list_item_1, systemNames);
		loader.activity.setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		// dismissDialog throws unless dialog 0 was shown earlier through showDialog.
		loader.activity.dismissDialog(0);
	}
}
