/*
 * Passes a press of the decrease button to the dialog's host through onDecrease; the listener
 * keeps no state and changes no radius itself.
 */
package org.cyvaro.avigenie.dialog;

import android.view.View;

/**
 * Decrease button of the GeobeamRadiusDialog.
 */
final class DecreaseRadiusClickListener implements View.OnClickListener {
	final GeobeamRadiusDialog dialog;

	DecreaseRadiusClickListener(final GeobeamRadiusDialog dialog) {
		this.dialog = dialog;
	}

	/** {@inheritDoc} */
	@Override
	public final void onClick(final View v) {
		dialog.host.onDecrease();
	}
}
