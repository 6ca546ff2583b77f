/*
 * Closes the search activity whenever a dialog is cancelled, by calling finish on the activity
 * instance given at construction.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CountrySearchFinishListener implements DialogInterface.OnCancelListener {
	final CountrySearchActivity activity;
	
	CountrySearchFinishListener(CountrySearchActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
