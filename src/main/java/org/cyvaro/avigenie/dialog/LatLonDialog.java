/*
 * A two-field prompt that asks for a favourite's name and a latitude/longitude text. On confirm it
 * parses the second field, and it notifies the listener only when that gives a Location, which
 * getLocation then returns.
 */
package org.cyvaro.avigenie.dialog;

import android.content.Context;
import android.location.Location;
import android.widget.EditText;

import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.location.LatLonParser;
import org.cyvaro.nearbyonline.R;

public final class LatLonDialog extends GenericPromptDialog {
	private Location location = null;

	/**
	 * Constructor
	 *
	 * @param context context
	 * @param listener listener
	 */
	public LatLonDialog(final Context context, final DialogListener listener) {
		super(context, listener);
		setTitle(context.getString(R.string.dlg_title_lat_lon));
		promptText = context.getString(R.string.prompt_name_favorite);
		secondPromptText = context.getString(R.string.prompt_lat_lon);
	}

	/**
	 * Gets the location
	 *
	 * @return location
	 */
	public final Location getLocation() {
		return location;
	}

	/** {@inheritDoc} */
	@Override
	protected final void onConfirm() {
		final Location loc = LatLonParser.parse(((EditText) findViewById(R.id.generic_prompt_edit_2)).getText().toString().trim());
		// A null parse means the text was not a valid coordinate. The user gets an alert and focus
		// returns to that field, while the listener is not told.
		if (loc == null) {
			AppHelper.showAlert(getContext(),
					R.string.er_error, R.string.er_invalid_lat_lon,
					null);
			((EditText) findViewById(R.id.generic_prompt_edit_2)).requestFocus();
		} else {
			// Stored before the listener is called, so the listener can read it through
			// getLocation.
			location = loc;
			super.onConfirm();
		}
	}
}
