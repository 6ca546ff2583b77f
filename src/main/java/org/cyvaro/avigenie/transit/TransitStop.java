/*
 * A transit stop that can be passed between Android components in a Parcel. It is built empty and
 * filled by the database, copied from a StopTime, or read back from a Parcel.
 */
package org.cyvaro.avigenie.transit;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class TransitStop implements Parcelable {
	public long stopId;
	public String name;
	public float direction;
	public Location location;
	
	public TransitStop(StopTime stopTime) {
		stopId = stopTime.stopId;
		name = stopTime.stopName;
		// The Location object is shared with the StopTime, not copied.
		location = stopTime.location;
		direction = stopTime.direction;
	}

	public TransitStop() {
	}

	public static final Parcelable.Creator CREATOR = new TransitStopCreator();
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(stopId);
		dest.writeString(name);
		dest.writeFloat(direction);
		// Fields are written in the order the Parcel constructor reads them back; location must be
		// non-null here.
		location.writeToParcel(dest, flags);
	}

	private TransitStop(Parcel in) {
		stopId = in.readLong();
		name = in.readString();
		direction = in.readFloat();
		location = Location.CREATOR.createFromParcel(in);
	}

	// Package-level entry point used by the parcel creator.
	TransitStop(Parcel in, byte marker) {
		this(in);
	}
}
