/*
 * Routes a press of the prompt's cancel button to the dialog's onCancel method; the listener holds
 * only the dialog and keeps no state.
 */
package org.cyvaro.avigenie.dialog;

import android.view.View;

/**
 * Cancel button of a GenericPromptDialog.
 */
final class PromptCancelClickListener implements View.OnClickListener {
	final GenericPromptDialog dialog;

	PromptCancelClickListener(final GenericPromptDialog dialog) {
		this.dialog = dialog;
	}

	/** {@inheritDoc} */
	@Override
	public final void onClick(final View v) {
		dialog.onCancel();
	}
}
