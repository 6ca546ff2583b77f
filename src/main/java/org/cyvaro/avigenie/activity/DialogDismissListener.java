/*
 * Forwards a dismissal to NearbyActivity.onDialogDismissed for the screen given at construction.
 * It ignores which dialog was dismissed, so one instance can serve several.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Shared dismiss listener of the main screen's dialogs.
 */
final class DialogDismissListener implements DialogInterface.OnDismissListener {
	final NearbyActivity activity;

	DialogDismissListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		NearbyActivity.onDialogDismissed(activity);
	}
}
