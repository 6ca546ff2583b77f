package org.cyvaro.avigenie.location;

import java.util.Locale;

/**
 * CoordinateFormatter formats a geographical coordinate into a 
 * string representation suitable for display, built from the
 * hemisphere, whole degrees, whole minutes and the fraction of
 * a minute.
 */
public final class CoordinateFormatter {
	private String hemisphere = "N";
	private double degrees;
	private int wholeDegrees;
	private int wholeMinutes;
	private double fractionalMinutes;
	private boolean showMinutes = true;
	private int decimalPlaces = 3;
	private final String minutesFormat = "%.3f";
	private final String secondsFormat = "%.4f"; 
	private static final double[] decimalScales = { 10.0, 100.0, 1000.0, 10000.0 };
	private double scale = 1000.0;
	
	/**
	 * The hemisphere starts as N or S. Call setHemisphere(false) to get E or W for a longitude.
	 * For example, 12.3456 gives 12 degrees, 20 whole minutes and .736 of a minute.
	 */
	public CoordinateFormatter(double coord) {
		degrees = coord;
		// Rounded first to the finest shown place, 1/10000 of a minute, so that a fraction that
		// rounds up carries into the minutes and degrees.
		long units = Math.round(Math.abs(coord) * 600000.0);
		wholeDegrees = (int) (units / 600000);
		wholeMinutes = (int) (units / 10000 % 60);
		fractionalMinutes = units % 10000 / 10000.0;
		
		if (coord < 0) {
			wholeDegrees = -wholeDegrees;
			hemisphere = "S";
		} // end if
	} // end constructor
	
	public final void setHemisphere(boolean isLatitude) {
		if (isLatitude) {
			if (degrees >= 0) {
				hemisphere = "N";
			} else {
				hemisphere = "S";
			}
		} else {
			if (degrees >= 0) {
				hemisphere = "E";
			} else {
				hemisphere = "W";
			}
		} // end if
	} // end setHemisphere
	
	public final void setPrecision(boolean minutes, int places) {
		showMinutes = minutes;
		// Places are capped at 4. Zero or less keeps the previous scale.
		decimalPlaces = Math.min(places, 4);
		if (decimalPlaces > 0) {
			scale = decimalScales[decimalPlaces-1];
		} // end if
	}
	
	public final String format() {
		// The minutes are always rounded to 3 places regardless of setPrecision, carrying as above.
		// substring(1) drops the leading "0", giving for example "N 12 20.736".
		CoordinateFormatter shown = new CoordinateFormatter(Math.round(degrees * 60000.0) / 60000.0);
		return String.format(Locale.US, "%s %d %s%s",
				hemisphere,
				Math.abs(shown.wholeDegrees),
				padTwoDigits(shown.wholeMinutes),
				String.format(Locale.US, minutesFormat, shown.fractionalMinutes).substring(1));
	}

	private String formatParts(boolean d, boolean m, boolean s) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(hemisphere).append(' ');
		
		if (d) {
			sb.append(String.format(Locale.US, "%d ", Math.abs(wholeDegrees)));
		} // end if
		if (m) {
			sb.append(padTwoDigits(wholeMinutes)).append(' ');
		} // end if
		if (s) {
			// This keeps the point plus decimalPlaces digits. For example, ".7360" with 3 places
			// becomes ".736".
			sb.append(String.format(Locale.US, secondsFormat, fractionalMinutes).substring(1, decimalPlaces + 2));
		} // end if
		
		return sb.toString();
	} // end formatParts
	
	/**
	 * Returns only the coarsest part that differs from compare, or "" when both are equal at the
	 * shown precision.
	 */
	public final String formatDifference(CoordinateFormatter compare) {
		if (wholeDegrees != compare.wholeDegrees) {
			return formatParts(true, showMinutes, decimalPlaces > 0);
		
		} else if (showMinutes && wholeMinutes != compare.wholeMinutes) {
			return formatParts(false, showMinutes, decimalPlaces > 0);
		
		} else if (decimalPlaces > 0 &&
				(int) (fractionalMinutes * scale) != (int) (compare.fractionalMinutes * scale)) {
			return formatParts(false, false, true);

		} else if (!hemisphere.equals(compare.hemisphere)) {
			return formatParts(false, false, decimalPlaces > 0);
			
		} else {
			return "";
		}
	} // end formatDifference
	
	private static String padTwoDigits(int value) {
		StringBuilder sb = new StringBuilder();
		
		if (Math.abs(value) < 10) {
			sb.append('0');
		}

		return sb.append(String.format(Locale.US, "%d", value)).toString();
	}
}
