/*
 * Runs on the UI thread with the labels built by TransitStopsLoader. It builds a title from the
 * radius and the agency name, and adds an expired note with an optional end date when the calendar
 * has expired. It then lists the labels and dismisses dialog 0.
 */
package org.cyvaro.avigenie.activity;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.cyvaro.avigenie.transit.CalendarStatus;
import org.cyvaro.nearbyonline.R;

final class TransitStopsUpdater implements Runnable {
	private final ArrayList<String> stopLabels;
	final TransitStopsLoader loader;
	
	TransitStopsUpdater(TransitStopsLoader loader, ArrayList<String> stopLabels) {
		this.loader     = loader;
		this.stopLabels = stopLabels;
	}
	
	@Override
	public final void run() {
		StringBuilder title = new StringBuilder(128);
		title.append(loader.activity.getString(R.string.stops_within));
		title.append(' ');
		title.append(loader.activity.app.formatRadius(loader.activity.radiusSetting));
		title.append(' ');
		title.append(loader.activity.getString(R.string.word_for));
		title.append(' ');
		title.append(loader.activity.transitManager.getAgencyName());
		
		// Example: an expired calendar with end date E gives a title ending in " (<expired text>
		// E)", and a null end date gives " (<expired text>)".
		if (loader.activity.transitManager.getStatus() == CalendarStatus.EXPIRED) {
			title.append(" (").append(loader.activity.getString(R.string.transit_expired));
			
			String endDate = loader.activity.transitManager.getEndDate();
			
			if (endDate != null)
				title.append(' ').append(endDate);
			
			title.append(')');			
		}
		
		loader.activity.setTitle(title.toString());
		
		// Displays the stop labels in a list
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(loader.activity, android.R.layout.simple_list_item_1, stopLabels);
		loader.activity.setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		loader.activity.dismissDialog(0);
	}
}
