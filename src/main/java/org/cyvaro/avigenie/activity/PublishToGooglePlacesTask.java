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
	protected final CharSequence doInBackground(FavoritePublishRequest... requests) {
		return publishFavorite(requests);
	}
	
	
	@Override
	protected final void onPostExecute(final CharSequence res) {
		final String message = (String) res; 
		activity.task = null;
		
		// The outcome message is shown for both success and failure.
		if (message != null)
			activity.showMessage(activity.getString(R.string.dlg_title_publish_to_google_places), message);
		
		// The list is refreshed only when a published place replaced the stored favorite.
		if (published)
			activity.showFavorites(activity.store);
	}
	
	/**
	 * Publishes the favorite to Google Places and replaces the stored entry with the published place
	 */
	private String publishFavorite(FavoritePublishRequest... requests) {
		// Only the first request is used. Non-favorites get a fixed accuracy of 10 metres below.
		Landmark landmark = requests[0].place;
		String   type = requests[0].type;
		PlacesClient googlePlaces = new PlacesClient();
		
		// Uses the position of the landmark for the request and the lookup
		Location googlePlacesLoc = new Location("");
		googlePlacesLoc.setLatitude(landmark.getLatitude());
		googlePlacesLoc.setLongitude(landmark.getLongitude());
		
		// Reads out the accuracy for the favorite point by type
		if (landmark.getType() == LandmarkType.FAVORITE)
			googlePlacesLoc.setAccuracy(((Favorite) landmark).getAccuracy());
		else
			googlePlacesLoc.setAccuracy(10f);
		
		// Sends the favorite data to Google Places and then updates the stored entry
		boolean sent = PlacesClient.publish(landmark.getName(), googlePlacesLoc, type);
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
				res = googlePlaces.searchKeyword(landmark.getName(), googlePlacesLoc, 20, 3000);
			} catch (LookupException e) {
				// Without search results the stored entry stays as it is
			}
			
			if (res != null)				
				for (Landmark p : (Iterable<Landmark>) res.places) {
					// A match needs the same name and both coordinates within 0.0001 degrees,
					// about 11 m of latitude.
					Place place = (Place) p;
					
					// Compares only the most essential fields manually
					if (place.getName().equals(landmark.getName()) && Math.abs(place.getLatitude() - landmark.getLatitude()) < 0.0001 && Math.abs(place.getLongitude() - landmark.getLongitude()) < 0.0001) {
						// Replaces the old entry with the published place
						activity.store.remove(landmark.getId());
						// Removal comes before adding, and the loop stops at the first match, so
						// at most one entry is replaced.
						activity.store.add(place);

						published = true;
						break;
					}
				}
		}
		
		return msg;
	}
}
