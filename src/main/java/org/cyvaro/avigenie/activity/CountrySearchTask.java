package org.cyvaro.avigenie.activity;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.cyvaro.avigenie.poi.GeoPoint;
import org.cyvaro.avigenie.web.GeoSearch;

/**
 * Looks up a country name in the background and shows the results
 * 
 */
final class CountrySearchTask extends AsyncTask<String,Object,Object> {
	/**
	 * Link to the user interface	
	 */
	final CountrySearchActivity activity;
	
	CountrySearchTask(CountrySearchActivity activity) {
		// Pins to the same activity instance
		this.activity = activity;
	}
	
	@Override
	protected final void onPreExecute() {
		// Displays the search progress dialog
		activity.showDialog(0);
	}
	
	
	@Override
	protected final Object doInBackground(final String... name) {
		new GeoSearch();
		// Only the first argument is searched. Further names passed to execute are ignored.
		return GeoSearch.search(name[0]);
	}
	
	
	@Override
	protected final void onPostExecute(final Object res) {
		@SuppressWarnings("unchecked")
		ArrayList<GeoPoint> results = (ArrayList<GeoPoint>) res;
		// The progress dialog is removed before any of the three outcomes is shown.
		activity.removeDialog(0);
		
		// A null result and an empty list both count as no results.
		if (results == null || results.size() == 0)
			activity.showNoResults();
		else if (results.size() == 1)
			// Shows a single result directly
			activity.showResult(results.get(0));
		else
			activity.showResults(results);
	}	
}
