package org.cyvaro.avigenie.guidance;

/**
 * Both names default to empty strings, not null, and flagged to false.
 */
public final class PlaceNames {
	public String first = "";
	public String second = "";
	boolean flagged = false;
}
