package org.cyvaro.avigenie.dialog;

/**
 * Receives the choice of the RadiusPickerDialog.
 */
public interface RadiusPickerListener {
	/**
	 * A radius was chosen
	 *
	 * @param setting the index of the chosen radius setting
	 */
	void onRadiusSelected(int setting);

	/**
	 * The picker was cancelled
	 */
	void onRadiusCancelled();
}
