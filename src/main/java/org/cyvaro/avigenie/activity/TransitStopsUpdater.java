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
		// Title is the stops-within text, the formatted radius, the word-for text and the system
		// name, joined by single spaces.
		StringBuilder b = new StringBuilder(128);
		b.append(loader.activity.getString(R.string.stops_within));
		b.append(' ');
		b.append(loader.activity.app.formatRadius(loader.activity.radiusSetting));
		b.append(' ');
		b.append(loader.activity.getString(R.string.word_for));
		b.append(' ');
		b.append(loader.activity.transitManager.getAgencyName());
		
		// Only an EXPIRED calendar adds the note in parentheses. The expiry text is added only
		// when not null.
		if (loader.activity.transitManager.getStatus() == CalendarStatus.EXPIRED) {
			b.append(" (").append(loader.activity.getString(R.string.transit_expired));
			
			String extra = loader.activity.transitManager.getEndDate();
			
			if (extra != null)
				b.append(' ').append(extra);
			
			b.append(')');			
		}
		
		loader.activity.setTitle(b.toString());
		
		// Displays the stop labels in a list
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(loader.activity, android.R.layout.simple_list_item_1, stopLabels);
		loader.activity.setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Dialog 0 is dismissed only after the title and adapter are set.
		loader.activity.dismissDialog(0);
	}
}
