package org.cyvaro.avigenie.dialog;

import android.view.View;

/**
 * OK button of a GenericPromptDialog. Goes through the dialog's onConfirm, so a subclass can check
 * the input first.
 */
final class PromptOkClickListener implements View.OnClickListener {
	final GenericPromptDialog dialog;

	PromptOkClickListener(final GenericPromptDialog dialog) {
		this.dialog = dialog;
	}

	/** {@inheritDoc} */
	@Override
	public final void onClick(final View v) {
		dialog.onConfirm();
	}
}
