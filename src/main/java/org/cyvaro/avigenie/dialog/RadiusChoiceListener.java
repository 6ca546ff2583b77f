package org.cyvaro.avigenie.dialog;

import android.content.DialogInterface;

/**
 * A row of the radius picker. The options are indexed by radius setting, so the row is the
 * setting's index.
 */
final class RadiusChoiceListener implements DialogInterface.OnClickListener {
	final RadiusPickerDialog picker;

	RadiusChoiceListener(final RadiusPickerDialog picker) {
		this.picker = picker;
	}

	/** {@inheritDoc} */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		picker.listener.onRadiusSelected(which);
	}
}
