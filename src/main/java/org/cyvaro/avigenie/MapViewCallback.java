package org.cyvaro.avigenie;

/**
 * Events of the map view: the station type is cleared, the overlay is shown or hidden, and a
 * station change is to be announced.
 */
public interface MapViewCallback {
	public void clearStationType();

	public void onOverlayChanged(final boolean show);

	public void announceStation();
}
