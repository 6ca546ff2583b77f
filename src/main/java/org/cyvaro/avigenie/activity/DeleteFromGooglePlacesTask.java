/*
 * Sends a delete request for a place reference in the background and turns its boolean outcome
 * into a sent or failed message. Back on the UI thread, it clears the activity's task field before
 * showing that message.
 */
package org.cyvaro.avigenie.activity;

import android.os.AsyncTask;

import org.cyvaro.avigenie.web.PlacesClient;
import org.cyvaro.nearbyonline.R;

final class DeleteFromGooglePlacesTask extends AsyncTask<String,CharSequence,CharSequence> {
	final FavoritesActivity activity;
	
	DeleteFromGooglePlacesTask(FavoritesActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final CharSequence doInBackground(String... params) {
		new PlacesClient();
		return (PlacesClient.delete(params[0])) ?
				activity.getString(R.string.request_sent) : activity.getString(R.string.failed);
	}
	
	@Override
	protected final void onPostExecute(final CharSequence res) {
		String message = (String) res;
		activity.task = null;
		activity.showMessage(activity.getString(R.string.dlg_title_delete_from_google_places), message);						
	}
}
