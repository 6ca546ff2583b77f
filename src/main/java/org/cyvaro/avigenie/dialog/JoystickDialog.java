package org.cyvaro.avigenie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import org.cyvaro.nearbyonline.R;

/**
 * On-screen joystick for navigation mode without a hardware keyboard: four direction buttons, the
 * movement distance buttons and the follow roads check box. The host wires them.
 */
public final class JoystickDialog extends Dialog {

	/**
	 * Constructor
	 *
	 * @param context context
	 */
	public JoystickDialog(final Context context) {
		super(context);
	}

	/** {@inheritDoc} */
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.joystick);
	}
}
