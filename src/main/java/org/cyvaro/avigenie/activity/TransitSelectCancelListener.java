package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Cancelling the dialog leaves the activity, the same as the back key.
 */
final class TransitSelectCancelListener implements DialogInterface.OnCancelListener {
	final TransitSelectActivity activity;
	
	TransitSelectCancelListener(TransitSelectActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Goes back as if the back key was pressed
		activity.onBackPressed();
	}
}
