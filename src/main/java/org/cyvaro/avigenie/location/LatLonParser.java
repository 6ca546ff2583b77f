package org.cyvaro.avigenie.location;

import android.location.Location;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* <code>LatLonParser</code> is a class which extracts latitude/longitude
* pairs from a larger block of arbitrary text. It is case-insensitive and
* applies no filtering to the input other than cursory normalization.
*/
public final class LatLonParser {
	private static String TAG = "LatLonParse";

	private static Pattern dmsPattern = null;
	private static Pattern decimalPattern = null;

	/**
	 * Scans the input for a latitude/longitude pair. The position can be 
	 * recognized as:
	 * <ul>
	 * <li>Two coordinates written as degrees and (decimal) minutes, each optionally
	 *     preceded by a hemisphere letter. Without a hemisphere letter, the first
	 *     coordinate is the latitude and the second the longitude.</li>
	 * <li>Otherwise, two plain numeric values. The first numeric value is always
	 *     interpreted as a latitude value and the second as a longitude.</li>
	 * </ul>
	 * @param queryString Text to scan.
	 * @return Returns the parsed location, or <code>null</code> if none was found.
	 */
	public static Location parse(String queryString) {
		if (dmsPattern == null) {
			// The groups are hemisphere letter, degrees, whole minutes and an optional minute
			// fraction. For example, "N 47 36.5 W 122 19.8".
			dmsPattern = Pattern.compile("([NSEW]?)\\s*(-?[0-9]{1,3})[: ]+([0-9]{1,2})(\\.[0-9]+)?");
		}
		
		if (decimalPattern == null) {
			// The second alternative accepts a leading-point number such as ".5", but without a
			// minus sign.
			decimalPattern = Pattern.compile("-?(?:[0-9]+(?:\\.[0-9]+)?)|\\.[0-9]+");
		}
		
		// Normalize DMS coordinates.
		queryString = queryString.toUpperCase(Locale.US);

		Matcher dmsMatch = dmsPattern.matcher(queryString);
		Double latitude = null;
		Double longitude = null;
		
		// Only the first two DMS matches are read. A lettered match fills its own axis whatever
		// its position, so a repeated letter overwrites the earlier value.
		for (int idx = 0; idx < 2; idx++) {
			if (dmsMatch.find()) {
				// Parse the current element
				String hemisphere = dmsMatch.group(1);
				String degrees = dmsMatch.group(2);
				String minutes = dmsMatch.group(3);
				String seconds = dmsMatch.group(4);
				// The default ".0" lets mm + ss still parse as a number, for example "36.0".
				if (seconds == null) seconds = ".0";
				
				// Group 1 is empty rather than null when there is no letter, because the optional
				// class always takes part in the match.
				if (!hemisphere.equals("")) {
					if (hemisphere.equals("N") || hemisphere.equals("S")) {
						latitude = parseCoordinate(hemisphere, degrees, minutes, seconds, true);
					} else {
						longitude = parseCoordinate(hemisphere, degrees, minutes, seconds, false);
					}
				
				} else if (idx == 0) {
					latitude = parseCoordinate(hemisphere, degrees, minutes, seconds, true);
					
				} else {
					longitude = parseCoordinate(hemisphere, degrees, minutes, seconds, false);
				}
			} // end if
		} // end for

		// Convert the coordinates to a Location.
		boolean success = false;
		Location location = null;
		if (latitude != null && longitude != null) {
			// Set the coordinates
			location = new Location("");
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			success = true;
		}

		// If both elements of our pair aren't valid, try decimal matching.
		if (!success) {
			String strLat = null;
			String strLon = null;

			// Attempt matching plain decimal coordinates
			Matcher decimalMatch = decimalPattern.matcher(queryString);
			// The fallback takes the first two numbers in the text, for example "47.6, -122.3". A
			// DMS pair that failed its range check is then read this way.
			if (decimalMatch.find()) {
				strLat = decimalMatch.group();
			}

			if (decimalMatch.find()) {
				strLon = decimalMatch.group();
			}

			if (strLat != null && strLon != null) {
				location = toLocation(strLat, strLon);
			}

		} // end if
		
		return location;
	}
	
	private static Location toLocation(String strLat, String strLon) {
		double lat = 0;
		double lon = 0;
		Location location = null;
		
		boolean valid = true;
		if (strLat != null && strLon != null) {
			try { 
				lat = Double.parseDouble(strLat); 
				lon = Double.parseDouble(strLon);
			} catch (NumberFormatException e) { valid = false; }
		}
			
		// Ensure valid ranges
		if (valid) {
			// An out-of-range pair gives null rather than a clamped Location.
			valid = valid && (Math.abs(lat) <= 90 && Math.abs(lon) <= 180);
		}
			
		if (valid) {
			location = new Location("");
			location.setLatitude(lat);
			location.setLongitude(lon);
		}

		return location;
	}
	
	/**
	 * Converts degrees/minutes/seconds to a decimal coordinate.
	 * @param hemisphere Hemisphere of the coordinate.
	 * @param dd Whole number of degrees.
	 * @param mm Whole number of minutes.
	 * @param ss Decimal value for minutes.
	 * @param isLatitude Type of coordinate being parsed; selects the valid range.
	 * @return Returns, as a double value, the decimal representation of the position
	 * 		   or <code>null</code> if the coordinate was invalid.
	 */
	private static Double parseCoordinate(String hemisphere, String dd, String mm, String ss, boolean isLatitude) {
		// Assess the ranges of the numbers in this grouping
		// Prepare the limit applicable
		double limit = isLatitude ? 90.0 : 180.0;
		double result = 0.0;
		boolean valid = true;

		try {
			double degrees = Double.parseDouble(dd);
			// The minute string and its fraction are concatenated, so "36" and ".5" become 36.5
			// minutes.
			double minutes = Double.parseDouble(mm + ss);
			
			// Compute the final decimal value; a negative degree value
			// carries its sign to the minutes as well.
			result = dd.startsWith("-") ? degrees - minutes / 60.0 : degrees + minutes / 60.0;
			
			// If the coordinate is in the Western or Southern hemispheres, correct
			// the sign in the output value.
			if (hemisphere.equals("S") || hemisphere.equals("W")) {
				result = -1.0 * result;
			}

			// Evaluate the whole value to ensure that its valid 
			if (Math.abs(result) > limit) {
				valid = false;
			}
			
		} catch (NumberFormatException e) { valid = false; }
		
		// Return the final result
		return (valid) ? result : null;
	}
}
