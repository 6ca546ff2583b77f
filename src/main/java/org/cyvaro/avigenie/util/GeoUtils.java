package org.cyvaro.avigenie.util;

import android.content.res.Resources;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.poi.GeoPoint;
import org.cyvaro.avigenie.poi.Landmark;
import org.cyvaro.avigenie.poi.Place;
import org.cyvaro.nearbyonline.R;

/**
 * Geometry of positions and places, and the spoken form of distances, speeds and directions.
 * Distances are in metres, angles in degrees clockwise from north.
 */
public final class GeoUtils {
	/** Two fixes closer than this (75 feet) count as the same spot. */
	public static final float CLOSE_DISTANCE = 22.86f;

	/** Two places closer than this count as the same place. */
	public static final float SAME_PLACE_DISTANCE = 1.0f;

	private static final int TWO_MINUTES = 2 * 60 * 1000;

	/** Number of slots of an address string, see toAddressFields. */
	public static final int ADDRESS_FIELDS = 8;

	private GeoUtils() {
	}

	/** @return the angle in 0 (inclusive) .. 360 (exclusive) */
	public static float normalizeAngle(float angle) {
		float a = angle % 360.0f;
		if (a < 0.0f)
			a += 360.0f;
		if (a >= 360.0f)
			a -= 360.0f;
		return a;
	}

	/** @return the smallest angle between the two directions, 0..180 */
	public static float angleDifference(float a, float b) {
		float d = Math.abs(normalizeAngle(a) - normalizeAngle(b));
		return d > 180.0f ? 360.0f - d : d;
	}

	/** Sets the distance and the bearing (0..360) from here on each Landmark of the list. */
	public static void setDistances(Location here, ArrayList places) {
		float[] results = new float[2];
		for (int i = 0; i < places.size(); i++) {
			Landmark l = (Landmark) places.get(i);
			Location.distanceBetween(here.getLatitude(), here.getLongitude(), l.getLatitude(), l.getLongitude(),
					results);
			l.setDistance(results[0]);
			l.setBearing(normalizeAngle(results[1]));
		}
	}

	/** @return true when the two places lie within about a metre of each other */
	public static boolean isSamePlace(Place a, Place b) {
		float[] results = new float[1];
		Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), results);
		return results[0] <= SAME_PLACE_DISTANCE;
	}

	/** @return true when the two fixes are less than 22.86 m apart */
	public static boolean isCloseTo(Location a, Location b) {
		return a.distanceTo(b) < CLOSE_DISTANCE;
	}

	/**
	 * Splits a reverse geocoder's address string into its 8 slots. The string holds the fields
	 * separated by '|' in this order: country|state|unused|county|city|street|number|postcode
	 * (e.g. "United States|Kentucky||Jefferson|Louisville|Main St|12|40202"). Missing trailing
	 * fields become "", and fields are trimmed.
	 *
	 * @return 8 strings, never null
	 */
	public static String[] toAddressFields(String address) {
		String[] fields = new String[ADDRESS_FIELDS];
		String[] parts = address == null ? new String[0] : address.split("\\|", -1);
		for (int i = 0; i < ADDRESS_FIELDS; i++)
			fields[i] = i < parts.length ? parts[i].trim() : "";
		return fields;
	}

	/** @return the distance spoken in the user's units, e.g. "150 feet" or "0.3 miles" */
	public static String formatDistance(float metres) {
		return AppHelper.formatDistance(AppHelper.getUnits(), metres);
	}

	/**
	 * @return true when last is 0 (nothing said yet), or when the distance changed by at least a
	 *         tenth and its spoken form changed
	 */
	public static boolean differsEnough(float now, float last) {
		if (last == 0.0f)
			return true;
		return Math.abs(now - last) >= Math.abs(last) * 0.1f && !formatDistance(now).equals(formatDistance(last));
	}

	/** @return the speed in km/h (metric) or mph, e.g. "5 miles per hour" */
	public static String formatSpeed(float metresPerSecond) {
		Resources res = AppHelper.getResources();
		if (AppHelper.getUnits() == AppHelper.UNITS_METRIC)
			return String.format(res.getString(R.string.speed_kmh), String.valueOf(Math.round(metresPerSecond * 3.6f)));
		return String.format(res.getString(R.string.speed_mph),
				String.valueOf(Math.round(metresPerSecond * 2.2369363f)));
	}

	/** @return the altitude in whole metres (metric) or feet */
	public static String formatAltitude(double metres) {
		Resources res = AppHelper.getResources();
		if (AppHelper.getUnits() == AppHelper.UNITS_METRIC)
			return String.format(Locale.getDefault(), "%d %s", Math.round(metres), res.getString(R.string.meters));
		return String.format(Locale.getDefault(), "%d %s", Math.round(metres / 0.3048), res.getString(R.string.feet));
	}

	/** @return the clock sector 0..11 of 30 degrees each, 0 straight ahead (345..15), 6 behind */
	public static int compassIndex(float degrees) {
		return Math.round(normalizeAngle(degrees) / 30.0f) % 12;
	}

	/** @return the clock position of a sector from compassIndex: 0 is "12 o'clock", 3 "3 o'clock" */
	public static String clockPosition(int index) {
		int hour = index % 12;
		if (hour <= 0)
			hour += 12;
		return String.format(Locale.getDefault(), AppHelper.getResources().getString(R.string.clock_position), hour);
	}

	/** @return the nearest of the 8 compass points: "north", "northeast", ... */
	public static String compassPoint(float degrees) {
		String[] points = AppHelper.getResources().getStringArray(R.array.compass_points);
		return points[Math.round(normalizeAngle(degrees) / 45.0f) % 8];
	}

	/** @return "ahead" when the point lies within 90 degrees of the heading of me, else "behind" */
	public static String relativePosition(Location me, Location point) {
		float diff = angleDifference(me.getBearing(), me.bearingTo(point));
		return AppHelper.getResources().getString(diff <= 90.0f ? R.string.ahead : R.string.behind);
	}

	/**
	 * The roads that cross the road of seg ahead in the given direction. They come from the
	 * offline road network, which this app does not have, so the list is empty.
	 */
	public static List listRoadsAhead(GeoPoint seg, float bearing) {
		return new ArrayList();
	}

	/**
	 * Whether a new fix should replace the current one: a much newer fix always does, a much older
	 * never; otherwise the more accurate does, or an equally accurate newer one, or a newer one
	 * from the same provider that is not much less accurate.
	 */
	public static boolean isBetterLocation(Location location, Location current) {
		if (current == null)
			return true;
		long timeDelta = location.getTime() - current.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;
		if (isSignificantlyNewer)
			return true;
		else if (isSignificantlyOlder)
			return false;

		int accuracyDelta = (int) (location.getAccuracy() - current.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		boolean isFromSameProvider = location.getProvider() == null ? current.getProvider() == null
				: location.getProvider().equals(current.getProvider());

		if (isMoreAccurate)
			return true;
		else if (isNewer && !isLessAccurate)
			return true;
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
			return true;
		return false;
	}
}
