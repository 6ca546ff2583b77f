package org.cyvaro.avigenie.poi;

/**
 * A one-row list entry that is not a place (a message or a radius row), of type EMPTY. The
 * subtitle is its description.
 */
public class PlaceHeader extends Place {
	public PlaceHeader(String title, String subtitle) {
		super(title, 0.0, 0.0);
		this.description = subtitle;
	}

	@Override
	public LandmarkType getType() { return LandmarkType.EMPTY; }
}
