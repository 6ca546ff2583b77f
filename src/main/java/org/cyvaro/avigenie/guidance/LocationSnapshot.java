package org.cyvaro.avigenie.guidance;

import android.location.Location;

/**
 * Each has-flag is stored on its own and is not derived from whether the matching field is null.
 */
public final class LocationSnapshot {
	public Location lastFix = null;
	public Location networkFix = null;
	public Location gpsFix = null;
	public String[] providerNames = null;
	public String[] typeNames = null;

	public boolean hasLastFix = false;
	public boolean hasNetworkFix = false;
	public boolean hasGpsFix = false;
	public boolean hasProviders = false;
	public boolean hasTypes = false;

	/**
	 * Clone constructor
	 *
	 * @param other object to clone
	 */
	public LocationSnapshot(final LocationSnapshot other) {
		// Deep copy: Location objects and arrays are duplicated, so later changes to other do not
		// show here. other must be non-null.
		super();

		if (other.lastFix != null) {
			lastFix = new Location(other.lastFix);
		}
		if (other.networkFix != null) {
			networkFix = new Location(other.networkFix);
		}
		if (other.gpsFix != null) {
			gpsFix = new Location(other.gpsFix);
		}
		if (other.providerNames != null) {
			final int count = other.providerNames.length;
			providerNames = new String[count];
			System.arraycopy(other.providerNames, 0, providerNames, 0, count);
		}
		if (other.typeNames != null) {
			final int count = other.typeNames.length;
			typeNames = new String[count];
			System.arraycopy(other.typeNames, 0, typeNames, 0, count);
		}

		hasLastFix = other.hasLastFix;
		hasNetworkFix = other.hasNetworkFix;
		hasGpsFix = other.hasGpsFix;
		hasProviders = other.hasProviders;
		hasTypes = other.hasTypes;
	}

	/**
	 * Constructor
	 */
	public LocationSnapshot() {
		super();
	}
}
