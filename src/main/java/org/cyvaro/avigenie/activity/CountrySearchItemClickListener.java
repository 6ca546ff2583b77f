package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * The dialog listener for a search results item click
 * 
 */
final class CountrySearchItemClickListener implements DialogInterface.OnClickListener {
	final CountrySearchActivity activity;
	
	CountrySearchItemClickListener(CountrySearchActivity activity) {
		// Pins to the same search activity instance
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Dismissed before selectResult, so the list dialog is gone before the chosen index is
		// handled.
		dialog.dismiss();
		
		// Hands the chosen result to the activity
		activity.selectResult(which);		
	}
}
