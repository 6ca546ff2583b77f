/*
 * Holds one moment of location state: the last and previous fixes, the address point, the address
 * fields, the type names and the status flags. The copy constructor makes a deep copy, so a
 * snapshot can be kept while the source changes.
 */
package org.cyvaro.avigenie.guidance;

import android.location.Location;

public final class LocationSnapshot {
	public Location lastFix = null;
	public Location addressPoint = null;
	public Location previousFix = null;
	public String[] addressFields = null;
	public String[] typeNames = null;

	public boolean hasAddress = false;
	public boolean offRoad = false;
	public boolean hasGpsFix = false;
	public boolean movingFast = false;
	public boolean hasTypes = false;

	/**
	 * Clone constructor
	 *
	 * @param other object to clone
	 */
	public LocationSnapshot(final LocationSnapshot other) {
		super();

		// Each Location and array is copied only when it is non-null, so a null in the source
		// stays null in the copy.
		if (other.lastFix != null) {
			lastFix = new Location(other.lastFix);
		}
		if (other.addressPoint != null) {
			addressPoint = new Location(other.addressPoint);
		}
		if (other.previousFix != null) {
			previousFix = new Location(other.previousFix);
		}
		if (other.addressFields != null) {
			final int count = other.addressFields.length;
			addressFields = new String[count];
			// Copies the string references into a new array, so changing the copy's array leaves
			// the source array untouched.
			System.arraycopy(other.addressFields, 0, addressFields, 0, count);
		}
		if (other.typeNames != null) {
			final int count = other.typeNames.length;
			typeNames = new String[count];
			System.arraycopy(other.typeNames, 0, typeNames, 0, count);
		}

		hasAddress = other.hasAddress;
		offRoad = other.offRoad;
		hasGpsFix = other.hasGpsFix;
		movingFast = other.movingFast;
		hasTypes = other.hasTypes;
	}

	/**
	 * Constructor
	 */
	public LocationSnapshot() {
		super();
	}
}
