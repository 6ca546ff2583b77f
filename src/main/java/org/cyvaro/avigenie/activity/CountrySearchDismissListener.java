package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class CountrySearchDismissListener implements DialogInterface.OnDismissListener {
	final CountrySearchActivity activity;
	
	CountrySearchDismissListener(CountrySearchActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Shows the next dialog when this one is dismissed
	 */
	@Override
	public final void onDismiss(DialogInterface dialog) {
		// Dialog 2 is shown on every dismissal, however this dialog was closed.
		activity.showDialog(2);
	}
}
