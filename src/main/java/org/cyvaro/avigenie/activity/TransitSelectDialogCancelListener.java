package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Cancelling this dialog leaves the activity, the same as the back key.
 */
final class TransitSelectDialogCancelListener implements DialogInterface.OnCancelListener {
	final TransitSelectActivity activity;
	
	TransitSelectDialogCancelListener(TransitSelectActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Goes back as if the back key was pressed
		activity.onBackPressed();
	}
}
