package org.cyvaro.avigenie.lookup;

import org.cyvaro.avigenie.errors.LookupException;

/**
 * Turns a point into an address string: '|' separated slots
 * [country|state|unused|county|city|street|number|postcode] (split by GeoUtils.toAddressFields).
 * Runs on the GeocodeThread.
 */
public interface ReverseGeocoder {
	/**
	 * @param lon longitude of the point
	 * @param lat latitude of the point
	 * @param identifiedAt receives the matched point, longitude first
	 * @return the address, or null when nothing is there
	 * @throws LookupException when the lookup fails
	 */
	String reverseGeocode(double lon, double lat, double[] identifiedAt) throws LookupException;
}
