/*
 * Splits a query into an optional leading distance token and the street text before the first
 * comma, storing both in public fields that parse clears and refills on each call.
 */
package org.cyvaro.avigenie.location;

import android.location.Location;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AddressParser {
	
	public String distance = null;
	public String street = null;
	public String city = null;
	public String region = null;
	public String postalCode = null;
	public boolean hasCoordinates = false;
	public Location coordinates = null;
	boolean matched = false;
	
	// Initialize the various patterns we're looking for.
	final Pattern streetCityPattern = Pattern.compile("^([0-9]+(?:\\.[0-9])?[a-zA-Z]?)\\s(.+)\n([0-9a-zA-Z ]+),\\s([a-zA-Z]+)");
	final Pattern fullAddressPattern = Pattern.compile("^(.+),\\s*([0-9]+(?:\\.[0-9])?[a-zA-Z]?)\\s(.+),\\s*([0-9a-zA-Z ]+),\\s*([a-zA-Z]+),?\\s*([0-9-]+)(?:\\s*\\@([-0-9.]+),\\s*([-0-9.]+))?");
	final Pattern roadAddressPattern = Pattern.compile("^(.+),\\s*([0-9]+(?:\\.[0-9])?[a-zA-Z]?)\\s(.+? [a-zA-Z]{2,4}) \\s*([0-9a-zA-Z ]+),\\s*([a-zA-Z]+),?\\s*([0-9-]+)(?:\\s*\\@([-0-9.]+),\\s*([-0-9.]+))?");
	/**
	 * Example: "12.5a Main St, Town" gives group 1 "12.5a" and group 2 "Main St"; the distance
	 * allows one decimal digit and one letter.
	 */
	final Pattern distanceStreetPattern = Pattern.compile("^(?:([0-9]+(?:\\.[0-9])?[a-zA-Z]?)\\s+)?([^,]+)");
	final Pattern coordinatesPattern = Pattern.compile("(.*?)\\s*@([-0-9.]+),\\s*([-0-9.]+)");
	
	public final boolean parse(String query) {
		this.distance = null;
		this.street = null;
		this.city = null;
		this.region = null;
		this.hasCoordinates = false;
		this.coordinates = null;
		this.matched = false;
		
		// Try to parse out a distance.
		Matcher dsplit = distanceStreetPattern.matcher(query);
		// Because of the ^ anchor, a query that is empty or starts with a comma finds nothing, so
		// distance and street stay null.
		if (dsplit.find()) {
			matched = true;

			if (dsplit.group(1) == null) {
				// An empty distance, not null, marks a match that had no leading number.
				this.distance = "";
				this.street = dsplit.group(2);
					
			} else {
				this.distance = dsplit.group(1); 
				this.street = dsplit.group(2);
			}
		}

		return matched;
	}
}
