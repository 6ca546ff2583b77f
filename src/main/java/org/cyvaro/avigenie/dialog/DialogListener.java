package org.cyvaro.avigenie.dialog;

/**
 * Receives the OK and cancel of a GenericPromptDialog; the dialog's request code tells which
 * prompt it was.
 */
public interface DialogListener {
	/**
	 * The prompt was confirmed
	 *
	 * @param dialog the dialog
	 */
	void onPromptConfirmed(GenericPromptDialog dialog);

	/**
	 * The prompt was cancelled
	 *
	 * @param dialog the dialog
	 */
	void onPromptCancelled(GenericPromptDialog dialog);
}
