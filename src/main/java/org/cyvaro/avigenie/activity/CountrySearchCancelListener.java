/*
 * Forwards a dialog cancel to the search activity's onSearchCancelled, using the one activity
 * instance given at construction.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CountrySearchCancelListener implements DialogInterface.OnCancelListener {
	final CountrySearchActivity activity;
	
	CountrySearchCancelListener(CountrySearchActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.onSearchCancelled();
	}
}
