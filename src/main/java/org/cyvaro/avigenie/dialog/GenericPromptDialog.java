/*
 * A dialog with one or two labelled text fields and OK and Cancel buttons, which reports the
 * outcome to a DialogListener. Callers set the prompt and input text before the dialog is first
 * shown, because onCreate copies these fields into the views. The second field appears only when
 * secondPromptText is non-null. onConfirm and onCancel pass the dialog itself to the listener, so
 * it can call getInputText and getRequestCode. Subclasses can override onConfirm to check the
 * input before the listener is told.
 */
package org.cyvaro.avigenie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.cyvaro.nearbyonline.R;

public class GenericPromptDialog extends Dialog{

	CharSequence promptText = null;
	CharSequence secondPromptText = null;
	CharSequence inputText = null;
	CharSequence secondInputText = null;
	/**
	 * Stays -1 unless setRequestCode is called, and getRequestCode returns it unchanged.
	 */
	int requestCode = -1;

	DialogListener listener;

	/**
	 * Constructor
	 *
	 * @param context context
	 * @param listener listener
	 */
	public GenericPromptDialog(final Context context, final DialogListener listener) {
		super(context);
		this.listener = listener;
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.generic_prompt);
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		// Only the width is widened, so the dialog spans the screen while its height follows the
		// content.
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);

		findViewById(R.id.ok_button).setOnClickListener(
				new PromptOkClickListener(this));

		findViewById(R.id.cancel_button).setOnClickListener(
				new PromptCancelClickListener(this));

		TextView txtView = (TextView) findViewById(R.id.generic_prompt_prompt);
		EditText editView = (EditText) findViewById(R.id.generic_prompt_edit);

		txtView.setText(promptText);
		// The field gets the prompt as its content description only below Ice Cream Sandwich. On
		// newer versions this code gives it none.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			editView.setContentDescription(promptText);
		}
		editView.setText(inputText);

		// A non-null second prompt reveals the hidden second label and field, and sends focus down
		// from the first field to the second.
		if (secondPromptText != null) {
			editView.setNextFocusDownId(R.id.generic_prompt_edit_2);

			txtView = (TextView) findViewById(R.id.generic_prompt_prompt_2);
			txtView.setVisibility(View.VISIBLE);
			txtView.setText(secondPromptText);
			editView = (EditText) findViewById(R.id.generic_prompt_edit_2);
			editView.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				editView.setContentDescription(secondPromptText);
			}
			editView.setText(secondInputText);
		}
	}

	/**
	 * Sets the prompt text
	 *
	 * @param promptText prompt text
	 */
	public final void setPromptText(final CharSequence promptText) {
		this.promptText = promptText;
	}

	/**
	 * Gets the input text
	 *
	 * @return input text
	 */
	public final String getInputText() {
		// Reads the live first field rather than the inputText field, so it returns what the user
		// typed, with surrounding whitespace trimmed.
		EditText editText = (EditText) findViewById(R.id.generic_prompt_edit);
		return editText.getText().toString().trim();
	}

	/**
	 * Sets the input text
	 *
	 * @param inputText input text
	 */
	public final void setInputText(final CharSequence inputText) {
		this.inputText = inputText;
	}

	/**
	 * Notifies the listener of the confirmation
	 */
	protected void onConfirm() {
		listener.onPromptConfirmed(this);
	}

	/**
	 * Notifies the listener of the cancellation
	 */
	protected final void onCancel() {
		listener.onPromptCancelled(this);
	}

	/**
	 * Sets the request code
	 *
	 * @param requestCode request code
	 */
	public final void setRequestCode(final int requestCode) {
		this.requestCode = requestCode;
	}

	/**
	 * Gets the request code
	 *
	 * @return request code
	 */
	public final int getRequestCode() {
		return requestCode;
	}
}
