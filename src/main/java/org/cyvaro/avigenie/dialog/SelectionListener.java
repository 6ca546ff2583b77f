package org.cyvaro.avigenie.dialog;

/**
 * Receives the choice made in a SelectionDialog.
 */
public interface SelectionListener {
	/**
	 * @param selection the indexes of the checked items, in order
	 */
	void onSelected(int[] selection);
}
