/*
 * Wraps a Place for NearbyTracker. It adds a parsed street and house number, which start empty, a
 * mark flag, which starts true, and a key that identifies the place across refreshes.
 */
package org.cyvaro.avigenie.guidance;

import org.cyvaro.avigenie.poi.Place;

final class NearbyItem {
	final NearbyTracker owner;
	Place source;
	String street;
	String houseNumber;
	boolean marked;
	boolean transitStation;
	String key;

	/**
	 * Constructor
	 *
	 * @param theOwner my owner
	 * @param src source landmark
	 */
	public NearbyItem(final NearbyTracker theOwner, final Place src) {
		this.owner = theOwner;
		source = src;
		street = "";
		houseNumber = "";
		marked = true;
		transitStation = src.getTypes() != null && src.getTypes().contains("transit_station");
		// With no id, the key is the hash of the name. For a transit station the bearing is
		// appended first, so same-named stations at different bearings get different keys.
		if (src.getId() == null) {
			String baseKey = src.getName();
			if (transitStation) {
				baseKey += src.getBearing();
			}
			key = Integer.valueOf(baseKey.hashCode()).toString();
		} else {
			key = src.getId();
		}
	}
}
