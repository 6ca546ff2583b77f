/*
 * Reports a cancel of the radius picker to the picker's listener through onRadiusCancelled; the
 * DialogInterface passed in is not used.
 */
package org.cyvaro.avigenie.dialog;

import android.content.DialogInterface;

/**
 * Cancel of the radius picker.
 */
final class RadiusCancelListener implements DialogInterface.OnCancelListener {
	final RadiusPickerDialog picker;

	RadiusCancelListener(final RadiusPickerDialog picker) {
		this.picker = picker;
	}

	/** {@inheritDoc} */
	@Override
	public final void onCancel(final DialogInterface dialog) {
		picker.listener.onRadiusCancelled();
	}
}
