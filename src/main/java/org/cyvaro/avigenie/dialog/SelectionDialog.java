/*
 * Builds a multi-choice AlertDialog whose one helper object both tracks the check boxes and
 * answers OK. The boolean array is shared by the dialog and the helper, and each tap updates it.
 * OK turns the array into ascending indexes for the listener; cancel has no handler, so the
 * listener hears nothing then.
 */
package org.cyvaro.avigenie.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.cyvaro.nearbyonline.R;

/**
 * A list of items with check boxes; OK hands the checked indexes to a SelectionListener.
 */
public final class SelectionDialog implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener {
	private final boolean[] checked;
	private final SelectionListener listener;

	private SelectionDialog(boolean[] checked, SelectionListener listener) {
		this.checked = checked;
		this.listener = listener;
	}

	/**
	 * @param selection the indexes checked at first, null for none
	 */
	public static AlertDialog create(Context context, String title, String[] items, int[] selection, SelectionListener listener) {
		// An index in selection outside 0 to items.length-1 throws ArrayIndexOutOfBoundsException;
		// a duplicate index just checks the item again.
		boolean[] checked = new boolean[items.length];
		if (selection != null)
			for (int i : selection)
				checked[i] = true;
		SelectionDialog choice = new SelectionDialog(checked, listener);
		return new AlertDialog.Builder(context).setTitle(title).setMultiChoiceItems(items, checked, choice)
				.setPositiveButton(context.getString(R.string.dlg_button_ok), choice)
				.setNegativeButton(context.getString(R.string.dlg_button_cancel), null).create();
	}

	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		checked[which] = isChecked;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Two passes: the first counts the checked items to size the array, and the second fills
		// it. For example, checks {false, true, true} give [1, 2].
		int n = 0;
		for (boolean c : checked)
			if (c)
				n++;
		int[] selection = new int[n];
		n = 0;
		for (int i = 0; i < checked.length; i++)
			if (checked[i])
				selection[n++] = i;
		listener.onSelected(selection);
	}
}
