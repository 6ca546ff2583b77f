package org.cyvaro.avigenie.activity;

import android.location.Location;
import android.os.AsyncTask;

import org.cyvaro.avigenie.errors.LookupException;
import org.cyvaro.avigenie.poi.Favorite;
import org.cyvaro.avigenie.poi.Landmark;
import org.cyvaro.avigenie.poi.LandmarkType;
import org.cyvaro.avigenie.poi.Place;
import org.cyvaro.avigenie.search.SearchResult;
import org.cyvaro.avigenie.web.PlacesClient;
import org.cyvaro.nearbyonline.R;

/**
 * Publishes a favorite to Google Places and displays the outcome of this action
 * 
 */
final class PublishToGooglePlacesTask extends AsyncTask<FavoritePublishRequest,CharSequence,CharSequence> {
	/**
	 * Written only in the background and read in onPostExecute, which runs after doInBackground
	 * finishes.
	 */
	boolean published = false;
	final FavoritesActivity activity;
	
	PublishToGooglePlacesTask(FavoritesActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected final CharSequence doInBackground(FavoritePublishRequest... name) {
		return publishFavorite(name);
	}
	
	
	@Override
	protected final void onPostExecute(final CharSequence res) {
		final String c = (String) res; 
		activity.task = null;
		
		// The outcome message is shown for both success and failure.
		if (c != null)
			activity.showMessage(activity.getString(R.string.dlg_title_publish_to_google_places), c);
		
		// The list is refreshed only when a published place replaced the stored favorite.
		if (published)
			activity.showFavorites(activity.store);
	}
	
	/**
	 * Publishes the favorite to Google Places and replaces the stored entry with the published place
	 */
	private String publishFavorite(FavoritePublishRequest... name) {
		// Only the first request is used. Non-favorites get a fixed accuracy of 10 metres below.
		Landmark l = name[0].place;
		String   c = name[0].name;
		PlacesClient googlePlaces = new PlacesClient();
		
		// Uses the position of the landmark for the request and the lookup
		Location googlePlacesLoc = new Location("");
		googlePlacesLoc.setLatitude(l.getLatitude());
		googlePlacesLoc.setLongitude(l.getLongitude());
		
		// Reads out the accuracy for the favorite point by type
		if (l.getType() == LandmarkType.FAVORITE)
			googlePlacesLoc.setAccuracy(((Favorite) l).getAccuracy());
		else
			googlePlacesLoc.setAccuracy(10f);
		
		// Sends the favorite data to Google Places and then updates the stored entry
		boolean sent = PlacesClient.publish(l.getName(), googlePlacesLoc, c);
		// The message reflects only the publish call. A failed lookup afterwards still reports
		// success.
		String msg = sent ?
					 activity.getString(R.string.succeeded) : activity.getString(R.string.failed);
		
		if (sent) {
			SearchResult res = null;
			
			// Parses the search results and tries to locate the favorite
			try {
				// Searches around the same position sent with the publish, so the new entry can be
				// matched.
				res = googlePlaces.searchKeyword(l.getName(), googlePlacesLoc, 20, 3000);
			} catch (LookupException e) {
				// Without search results the stored entry stays as it is
			}
			
			if (res != null)				
				for (Landmark p : (Iterable<Landmark>) res.places) {
					// A match needs the same name and both coordinates within 0.0001 degrees,
					// about 11 m of latitude.
					Place t = (Place) p;
					
					// Compares only the most essential fields manually
					if (t.getName().equals(l.getName()) && Math.abs(t.getLatitude() - l.getLatitude()) < 0.0001 && Math.abs(t.getLongitude() - l.getLongitude()) < 0.0001) {
						// Replaces the old entry with the published place
						activity.store.remove(l.getId());
						// Removal comes before adding, and the loop stops at the first match, so
						// at most one entry is replaced.
						activity.store.add(t);

						published = true;
						break;
					}
				}
		}
		
		return msg;
	}
}
