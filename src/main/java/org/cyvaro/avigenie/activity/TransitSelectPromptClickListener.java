/*
 * Treats a click on any button of the prompt dialog as a back press on the transit selection
 * activity.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class TransitSelectPromptClickListener implements DialogInterface.OnClickListener {
	final TransitSelectActivity activity;
	
	TransitSelectPromptClickListener(TransitSelectActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.onBackPressed();
	}
}
