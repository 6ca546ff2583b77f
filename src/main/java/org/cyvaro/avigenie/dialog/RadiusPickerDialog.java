package org.cyvaro.avigenie.dialog;

import android.app.AlertDialog;
import android.content.Context;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.RadiusSetting;
import org.cyvaro.nearbyonline.R;

final public class RadiusPickerDialog {
	AVIGenieApplication application = null;
	Context context = null;
	RadiusPickerListener listener = null;

	/**
	 * Building the POI radius picker dialog
	 *
	 * @param application my application instance
	 * @param context the context of the activity
	 * @param listener the listener
	 */
	public RadiusPickerDialog(final AVIGenieApplication application,
			final Context context,
			final RadiusPickerListener listener) {
		super();
		this.application = application;
		this.context = context;
		this.listener = listener;
	}

	/** Builds the radius selector dialog
	 *
	 * @return radius selector dialog
	 */
	public final AlertDialog buildDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// getting the options
		final RadiusSetting radius = application.createRadius(0);
		// One slot for every index from 0 up to the maximum radius index.
		final String[] options = new String[application.createMaxRadius().getIndex() + 1];
		// A do-while, so index 0 gets a label even if no step is possible. Stepping stops when
		// stepRadiusFor returns false.
		do {
			options[radius.getIndex()] = application.formatRadius(radius);
		} while (application.stepRadiusFor(true, radius));

		builder.setTitle(R.string.dlg_title_radius);
		// The first option is always checked initially, whatever the current setting.
		builder.setSingleChoiceItems(options,
				0,
				new RadiusChoiceListener(this));
		builder.setOnCancelListener(new RadiusCancelListener(this));

		return builder.create();
	}
}
