package org.cyvaro.avigenie.geocoder;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.errors.LookupException;
import org.cyvaro.avigenie.lookup.ReverseGeocoder;

/**
 * Reverse geocoding from the offline map data.
 * <p>
 * The map data is, in its plainest form, a text file of address points: the file named by
 * {@link AVIGenieApplication#getDataSourcePath()}. A file {@code map_version} in the same
 * directory marks the map data as installed; without it the lookup fails.
 * <p>
 * Format: UTF-8 text, one address point per line, three fields separated by tabs:
 * <pre>
 * latitude	longitude	country|state|unused|county|city|street|number|postcode
 * </pre>
 * Latitude and longitude are decimal degrees (a '.' as decimal point); the third field is the
 * address string the lookup returns, in the slot layout that GeoUtils.toAddressFields splits.
 * Empty lines and lines starting with '#' are skipped, as are lines that do not parse.
 * <p>
 * The lookup returns the address of the nearest point within {@link #MAX_DISTANCE_M} metres,
 * and stores that point (longitude first) in identifiedAt; it returns null when no point is
 * that near.
 */
public final class OfflineRoutingProvider implements ReverseGeocoder {
	/** Farthest address point taken as the address of a position, in metres */
	public static final float MAX_DISTANCE_M = 200.0f;

	@Override
	public final String reverseGeocode(double lon, double lat, double[] identifiedAt) throws LookupException {
		File data = new File(((AVIGenieApplication) AppHelper.getAppContext()).getDataSourcePath());
		if (!new File(data.getParentFile(), "map_version").isFile() || !data.isFile()) {
			throw new LookupException("No offline map data");
		}
		String address = null;
		float nearest = MAX_DISTANCE_M;
		float[] distance = new float[1];
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(data), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split("\t");
					if (line.startsWith("#") || fields.length < 3) {
						continue;
					}
					double pointLat;
					double pointLon;
					try {
						pointLat = Double.parseDouble(fields[0].trim());
						pointLon = Double.parseDouble(fields[1].trim());
					} catch (NumberFormatException e) {
						continue;
					}
					Location.distanceBetween(lat, lon, pointLat, pointLon, distance);
					if (distance[0] <= nearest) {
						nearest = distance[0];
						address = fields[2];
						identifiedAt[0] = pointLon;
						identifiedAt[1] = pointLat;
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new LookupException(e.toString(), e);
		}
		return address;
	}
}
