package org.cyvaro.avigenie.guidance;

/**
 * Both names default to empty strings, not null, and forceRepeat to false.
 */
public final class PlaceNames {
	public String display = "";
	public String speech = "";
	boolean forceRepeat = false;
}
