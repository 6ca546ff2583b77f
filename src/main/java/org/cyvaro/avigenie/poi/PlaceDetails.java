package org.cyvaro.avigenie.poi;

import java.util.ArrayList;

/**
 * A place with the details the places service returns: its formatted address and, when it has
 * them, reviews (texts) and photos (URLs). reviews and photos are null when there are none.
 */
public class PlaceDetails extends Place {
	private String address = null;
	public ArrayList<String> reviews = null;
	public ArrayList<String> photos = null;

	public PlaceDetails(String name, double latitude, double longitude) {
		super(name, latitude, longitude);
	}

	public final String getAddress() { return address; }

	public final void setAddress(String address) { this.address = address; }
}
