package org.cyvaro.avigenie.dialog;

/**
 * Host of the GeobeamRadiusDialog: its two buttons and its window focus.
 */
public interface GeobeamListener {
	/**
	 * The increase button was pressed
	 */
	void onIncrease();

	/**
	 * The decrease button was pressed
	 */
	void onDecrease();

	/**
	 * The dialog gained or lost the window focus
	 *
	 * @param on true when it has the focus
	 */
	void onForegroundChanged(boolean on);
}
