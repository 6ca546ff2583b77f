package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Cancelling the prompt leaves the activity, the same as the back key.
 */
final class TransitSelectPromptCancelListener implements DialogInterface.OnCancelListener {
	final TransitSelectActivity activity;
	
	TransitSelectPromptCancelListener(TransitSelectActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Goes back as if the back key was pressed
		activity.onBackPressed();
	}
}
