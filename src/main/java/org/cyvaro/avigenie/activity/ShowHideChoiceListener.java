package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * A row of the show/hide chooser (12): only notes the choice; leaving the dialog applies it.
 */
final class ShowHideChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	final NearbyActivity activity;
	final boolean[] shown;

	ShowHideChoiceListener(NearbyActivity activity, boolean[] shown) {
		this.activity = activity;
		this.shown = shown;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		shown[which] = isChecked;
	}
}
