package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class TransitSelectDialogClickListener implements DialogInterface.OnClickListener {
	final TransitSelectActivity activity;
	
	TransitSelectDialogClickListener(TransitSelectActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Any button, whatever its index, leaves the activity through onBackPressed.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Goes back as if the back key was pressed
		activity.onBackPressed();
	}
}
