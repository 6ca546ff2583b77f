/*
 * Fetches place details off the main thread through a new PlacesClient, using the first execute
 * argument as the key. Back on the main thread, it clears the helper's running task and picks one
 * outcome from the option and from what was returned.
 */
package org.cyvaro.avigenie.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import org.cyvaro.avigenie.poi.PlaceDetails;
import org.cyvaro.avigenie.web.PlacesClient;
import org.cyvaro.nearbyonline.R;

/**
 * Asks the places service for the details of a place and shows its reviews (a message) or its
 * first photo (a view of its address)
 */
final class LandmarkDetailsTask extends AsyncTask<String,CharSequence,PlaceDetails> {
	final AbstractLandmarksActivityHelper activity;
	private final int option;

	LandmarkDetailsTask(AbstractLandmarksActivityHelper activity, int option) {
		this.activity = activity;
		this.option = option;
	}

	@Override
	protected final PlaceDetails doInBackground(String... params) {
		return new PlacesClient().getDetails(params[0]);
	}

	@Override
	protected final void onPostExecute(final PlaceDetails details) {
		// This is cleared first, so the helper sees no running task whatever the outcome.
		activity.task = null;
		if (option == AbstractLandmarksActivityHelper.OPTION_REVIEWS && details != null && details.reviews != null) {
			StringBuilder text = new StringBuilder();
			// Reviews are joined with a blank line between them; none leads or trails, because the
			// separator is added only once text exists.
			for (String review : details.reviews) {
				if (text.length() > 0)
					text.append("\n\n");
				text.append(review);
			}
			activity.showMessage(details.getName(), text.toString());
		} else if (option == AbstractLandmarksActivityHelper.OPTION_PHOTOS && details != null && details.photos != null && details.photos.size() > 0) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(details.photos.get(0))));
		} else {
			activity.showMessage(activity.getString(R.string.er_error), activity.getString(R.string.failed));
		}
	}
}
