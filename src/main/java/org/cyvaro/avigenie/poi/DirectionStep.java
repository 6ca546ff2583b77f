package org.cyvaro.avigenie.poi;

import android.content.res.Resources;
import android.location.Location;

import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.nearbyonline.R;

/**
 * One route segment shown as a Landmark. Street signatures are split on '^' and only the first
 * part is kept as the street name.
 */
public final class DirectionStep implements Landmark {
	
	// System variables
	private String[] toParts = null;
	private String[] fromParts = null;

	// Fields for Landmark interface
	private long stepId;
	private String toStreet;
	private double latitude;
	private double longitude;
	
	// Direction-related fields
	private String fromStreet;
	private String instruction;
	private Float distance;
	private Double totalSeconds; // Travel time, in seconds. 
	private float bearing;

	/**
	 * Creates an instance of a segment destination.
	 * 
	 * @param latitude Latitude of the center region of the segment.
	 * @param longitude Longitude of the center region of the segment.
	 * @param mToStreetSignature The street signature for the end of the segment.
	 * @param mFromStreetSignature The street signature for the start of the segment.
	 */
	public DirectionStep(long stepId, Double latitude, Double longitude, 
			String mFromStreetSignature, String mToStreetSignature, String mInstructSignature, Float distance, Double totalSeconds) {
		
		this.stepId = stepId;
		// The coordinates arrive as Double and are unboxed into double fields, so a null latitude
		// or longitude throws NullPointerException here.
		this.latitude = latitude;
		this.longitude = longitude;
		this.instruction = mInstructSignature;
		this.distance = distance;
		this.totalSeconds = totalSeconds;
		
		if (mFromStreetSignature != null && mFromStreetSignature.length() > 0) {
			// The caret is escaped because split takes a regex. A null or empty signature leaves
			// fromStreet null, and formatStreet then receives null.
			fromParts = mFromStreetSignature.split("\\^");
			fromStreet = fromParts[0];
		}
			
		if (mToStreetSignature != null && mToStreetSignature.length() > 0) {
			toParts = mToStreetSignature.split("\\^");
			toStreet = toParts[0];
		}
	}
	
	/**
	 * Retrieves the Step ID for the direction step.
	 * @return Returns the Step ID for the direction step.
	 */
	public final long getStepId() { return stepId; }

	/**
	 * Get a string describing the instruction step that this Landmark represents.
	 * 
	 * @return String describing the instruction step.
	 */
	public final String describe() {
		// The instruction must not be null, since every branch calls a method on it. Distance must
		// not be null either, because every branch except "Proceed" unboxes it.
		Resources res = AppHelper.getResources();
		StringBuilder sb = new StringBuilder(200);

		// This summary step uses totalSeconds as well as distance, so both must be set.
		if (instruction.equals("TOTALDISTTIME")) {
			sb.append(
					String.format(res.getString(R.string.dir_total_trip_distance), 
								  org.cyvaro.avigenie.util.GeoUtils.formatDistance(distance.floatValue())));
			sb.append('\n');
			
			int totalHours = (int) (totalSeconds / 3600);
			// Minutes are what is left after whole hours, and seconds are dropped. For example,
			// 5430 s gives 1 hour and 30 minutes (90 - 60).
			int totalMinutes = (int) (totalSeconds / 60) - (totalHours * 60);
			StringBuilder tripTime = new StringBuilder(50);
			
			if (totalHours > 0) {
				tripTime.append(totalHours).append(' ');
				if (totalHours == 1) {
					tripTime.append(res.getString(R.string.hour));
				} else {
					tripTime.append(res.getString(R.string.hours));
				}
				
				tripTime.append(", ");
			}

			// Minutes are always printed, even when they are 0, while the hour part is left out
			// when it is zero.
			tripTime.append(totalMinutes).append(' ');
			if (totalMinutes == 1) {
				tripTime.append(res.getString(R.string.minute));
			} else {
				tripTime.append(res.getString(R.string.minutes));
			}
			
			// Write out the message to the buffer
			sb.append(
					String.format(res.getString(R.string.dir_total_trip_time), 
								  tripTime.toString()));

		} else if (instruction.startsWith("Arrive")) {
			sb.append(
					String.format(res.getString(R.string.dir_destination_description), 
								  formatStreet(fromStreet),
								  org.cyvaro.avigenie.util.GeoUtils.formatDistance(distance.floatValue())));
			// Only a "_left" or "_right" suffix adds the side and a closing period; any other
			// ending gets neither.
			if (instruction.endsWith("_left")) {
				sb.append(' ').append(res.getString(R.string.dir_on_the_left));
				sb.append('.');
			} else if (instruction.endsWith("_right")) {
				sb.append(' ').append(res.getString(R.string.dir_on_the_right));
				sb.append('.');
			}
			
		} else if (instruction.startsWith("Proceed")) {
			sb.append(AppHelper.lookup(AppHelper.getInstructionMap(), instruction));
			sb.append(' ')
			  .append(res.getString(R.string.dir_on)).append(' ');

			// Format the from street
			sb.append(formatStreet(fromStreet));
			
		} else if (instruction.startsWith("Continue on")) {
			// Here the instruction text itself, minus one trailing period, is looked up as a
			// street rather than fromStreet.
			String mUpdateInstructionSig = instruction;
			if (mUpdateInstructionSig.endsWith(".")) {
				mUpdateInstructionSig = mUpdateInstructionSig.substring(0, mUpdateInstructionSig.length() - 1);
			}

			sb.append(res.getString(R.string.dir_in)).append(' ');

			sb.append(org.cyvaro.avigenie.util.GeoUtils.formatDistance(distance.floatValue())).append(' ');
			sb.append(formatStreet(mUpdateInstructionSig));
			
		} else {
			// This is the fallback: the raw instruction text followed by the destination street.
			sb.append(res.getString(R.string.dir_in)).append(' ');

			sb.append(org.cyvaro.avigenie.util.GeoUtils.formatDistance(distance.floatValue())).append(' ');
			sb.append(instruction).append(' ');
			sb.append(res.getString(R.string.dir_on)).append(' ');
			
			// Format the destination street.
			sb.append(formatStreet(toStreet));
		}

		return sb.toString();
	}
	
	/**
	 * Returns the distance from the beginning of this segment
	 * before the next turn or recalculation.
	 * 
	 * @return Returns a float value indicating the distance
	 * before the next event snaps off. 
	 */
	@Override
	public final float getDistance() { return distance; }
	
	/**
	 * Latitude contains the segment's Y coordinate (north/south) in the
	 * EPSG:4326 coordinate system, the same used by most GPS
	 * receivers.
	 * 
	 * @return Returns a double value for the latitude.
	 */
	@Override
	public final double getLatitude() { return latitude; }
	
	/**
	 * Sets the latitude value of the segment.
	 * 
	 * @param mValue Y coordinate to write out.
	 */
	@Override
	public final void setLatitude(double mValue) { latitude = mValue; }

	/**
	 * Longitude contains the segment's X coordinate (east/west) in the
	 * EPSG:4326 coordinate system, the same used by most GPS
	 * receivers.
	 * 
	 * @return Returns a double value for the longitude.
	 */
	@Override
	public final double getLongitude() { return longitude; }

	/**
	 * Sets the longitude value of the segment.
	 * 
	 * @param mValue X coordinate to write out.
	 */
	@Override
	public final void setLongitude(double mValue) { longitude = mValue; }
	
	/**
	 * Returns the destination street name for this segment.
	 * 
	 * @return Returns the string containing the next street name. 
	 */
	public final String getToStreet() { return toStreet; }

	/**
	 * Returns the type of this landmark.
	 * @return Always returns {@link LandmarkType#WAYPOINT}.
	 */
	@Override
	public final LandmarkType getType() { return LandmarkType.WAYPOINT; }

	/**
	 * This updates the remaining distance as the segment is travelled. A null is stored as given,
	 * but getDistance and describe unbox it.
	 */
	public final void setDistance(Float mCurrentDistance) {
		this.distance = mCurrentDistance;
	}

	public final void setDistance(float mCurrentDistance) { this.distance = mCurrentDistance; }

	public final String getId() { return String.valueOf(stepId); }

	public final String getName() { return toStreet; }

	public final Location getLocation() { return toLocation(); }

	public final float getBearing() { return bearing; }

	public final void setBearing(float mBearing) { bearing = mBearing; }

	public final java.util.List<String> getTypes() { return java.util.Collections.<String>emptyList(); }

	public final String getDescription() { return describe(); }

	public final android.text.format.Time getTime() { return null; }

	public final Location toLocation() {
		Location loc = new Location("");
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		
		return loc;
	}
	
	/**
	 * Expands a street signature through the street map.
	 * 
	 * @param streetNameSignature Street signature to expand.
	 * @return Returns the expanded street string.
	 */
	private static String formatStreet(String streetNameSignature) {
		// The signature is normalized before the street-map lookup.
		return AppHelper.lookup(AppHelper.getStreetMap(), AppHelper.normalizeStreet(streetNameSignature));
	}
}
