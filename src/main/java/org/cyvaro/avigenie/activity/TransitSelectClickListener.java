package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

// Goes back when the dialog button is clicked
final class TransitSelectClickListener implements DialogInterface.OnClickListener {
	final TransitSelectActivity activity;
	
	TransitSelectClickListener(TransitSelectActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Which button was clicked is ignored, so every button leads back.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Goes back as if the back key was pressed
		activity.onBackPressed();
	}
}
