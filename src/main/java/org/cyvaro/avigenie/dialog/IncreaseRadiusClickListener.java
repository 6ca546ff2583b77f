/*
 * Passes a press of the increase button to the dialog's host through onIncrease; the listener
 * keeps no state and changes no radius itself.
 */
package org.cyvaro.avigenie.dialog;

import android.view.View;

/**
 * Increase button of the GeobeamRadiusDialog.
 */
final class IncreaseRadiusClickListener implements View.OnClickListener {
	final GeobeamRadiusDialog dialog;

	IncreaseRadiusClickListener(final GeobeamRadiusDialog dialog) {
		this.dialog = dialog;
	}

	/** {@inheritDoc} */
	@Override
	public final void onClick(final View v) {
		dialog.host.onIncrease();
	}
}
