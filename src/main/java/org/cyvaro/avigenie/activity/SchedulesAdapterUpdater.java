package org.cyvaro.avigenie.activity;

import android.widget.SimpleAdapter;

/**
 * Takes a simple adapter and loads into the UI
 * 
 */
final class SchedulesAdapterUpdater implements Runnable {
	private final int            scrollTo;
	final TransitSchedulesLoader loader;
	
	SchedulesAdapterUpdater(TransitSchedulesLoader loader, int scrollTo) {
		this.loader   = loader;	
		this.scrollTo = scrollTo;
	}
	
	@Override
	public final void run() {
		// Runs on the UI thread. The keys time and dow fill text1 and text2 of each two-line row.
		SimpleAdapter adapter = new SimpleAdapter(loader.activity, loader.activity.schedules, android.R.layout.simple_list_item_2,
		                                          /* time and day of week (dow) */
		                                          new String[] { "time",  "dow" },
		                                          new int[]    { android.R.id.text1, android.R.id.text2 });
		loader.activity.setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// Selects one past the last earlier departure. Example: target 3 selects row 4, and target
		// -1 (no earlier departure) selects row 0.
		loader.activity.setSelection(scrollTo + 1);
		loader.activity.removeDialog(0);
	}
}
