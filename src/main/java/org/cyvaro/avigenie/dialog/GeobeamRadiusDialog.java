/*
 * A full-screen dialog with increase-radius and decrease-radius buttons, whose click listeners are
 * built with this dialog. Each change in its window focus is forwarded to the creating context,
 * which must implement GeobeamListener.
 */
package org.cyvaro.avigenie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;

import org.cyvaro.nearbyonline.R;

public final class GeobeamRadiusDialog extends Dialog {
	GeobeamListener host = null;

	/**
	 * Constructor
	 *
	 * @param context context
	 */
	public GeobeamRadiusDialog(final Context context) {
		super(context);
		// The context must implement GeobeamListener, or this cast throws ClassCastException.
		host = (GeobeamListener) context;
	}

	/** {@inheritDoc} */
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.geobeam_radius);

		final WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		// Unlike GenericPromptDialog, both width and height fill the parent.
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);

		final Button increaseBtn = (Button) findViewById(R.id.geobeam_increase_radius_btn);
		increaseBtn.setOnClickListener(new IncreaseRadiusClickListener(this));

		final Button decreaseBtn = (Button) findViewById(R.id.geobeam_decrease_radius_btn);
		decreaseBtn.setOnClickListener(new DecreaseRadiusClickListener(this));
	}

	/** {@inheritDoc} */
	@Override
	public final void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The host hears true when this window gains focus and false when it loses it, on every
		// change.
		host.onForegroundChanged(hasFocus);
	}

}
