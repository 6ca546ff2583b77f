package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

import org.cyvaro.avigenie.poi.Favorite;
import org.cyvaro.avigenie.poi.Landmark;
import org.cyvaro.avigenie.poi.LandmarkType;
import org.cyvaro.avigenie.poi.Place;
import org.cyvaro.avigenie.poi.PlaceDetails;
import org.cyvaro.avigenie.web.PlacesClient;
import org.cyvaro.nearbyonline.R;

/**
 * Builds the list of options for a landmark and shows it in a dialog
 *
 */
final class FavoriteOptionsTask extends AsyncTask<Landmark,CharSequence,CharSequence> {
	/**
	 * Set in doInBackground and read back in onPostExecute.
	 */
	Landmark                 place          = null;
	final FavoritesActivity activity;
	/**
	 * Codes index into landmarks_onclick_list. Their order is the dialog order, and clicks map
	 * back through this list.
	 */
	final ArrayList<Integer> optionCodes   = new ArrayList<Integer>();
	
	FavoriteOptionsTask(FavoritesActivity activity) {
		this.activity = activity;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected final CharSequence doInBackground(Landmark... params) {
		// Base order is 3, 4, 5, 7, 1, 11, 2. The inserts below depend on these positions.
		this.optionCodes.addAll(Arrays.asList(new Integer[]
		        { 3, 4, 5, 7, 1, 11, 2 }));
			
			// Adds additional options if the point has a reference
			Landmark first = place = params[0];
			
			// Looks up the place details and adds the options they allow
			if (first.getType() == LandmarkType.POI && ((Place) first).getReference() != null) {
				PlaceDetails res = new PlacesClient().getDetails(((Place) first).getReference());
				
				if (res != null) {
					// Inserts additional entries to the options list
					if (res.reviews != null)
						optionCodes.add(4, 6);
					
					// Example: with reviews and photos the list becomes 3,4,5,7,6,8,1,11,2. With
					// photos only it becomes 3,4,5,7,1,8,11,2.
					if (res.photos != null)
						optionCodes.add(5, 8);
					
					// Code 10 is added only for a POI whose details were returned.
					optionCodes.add(10);
				}
			} else if (first.getType() == LandmarkType.FAVORITE && !((Favorite) first).getName().equals(((Favorite) first).getOriginalName()))
				optionCodes.add(9);
			
			// Removes options that need a connection when offline
			if (!activity.isOnline()) {
				// Integer.valueOf removes by value. A plain int would call remove(int) and drop an
				// entry by index.
				optionCodes.remove(Integer.valueOf(3));
				optionCodes.remove(Integer.valueOf(4));
			}
			
		// The result travels through optionCodes and place, not through this return value.
		return null;
	}

	
	@Override
	protected final void onPostExecute(final CharSequence res) {
		// Cleared first, so another task can start while this dialog is open.
		activity.task = null;
		Landmark place      = this.place;
		String[] optionList = activity.getResources().getStringArray(R.array.landmarks_onclick_list);
		
		// Converts the option codes into labels
		CharSequence[] charOptions = new CharSequence[optionCodes.size()];
		int i = 0;

		// Every code must be a valid index into optionList.
		for (final int optionId : optionCodes)
			charOptions[i++] = optionList[optionId];

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setItems(charOptions, new FavoriteOptionClickListener(this, place));
		builder.show();
	}
}
