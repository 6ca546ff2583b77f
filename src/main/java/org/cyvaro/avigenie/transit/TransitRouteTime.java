package org.cyvaro.avigenie.transit;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

/**
 * One route and headsign at a stop with its next departure, passed between the transit screens.
 * A departure in the year 3000 means none. writeToParcel and the Parcel constructor keep the same
 * order: departure millis, the three names, then routeId, tripId and sequence.
 */
public final class TransitRouteTime implements Parcelable {
	public Time departureTime;
	public String routeShortName;
	public String routeLongName;
	public String tripHeadsign;
	public long routeId;
	public long tripId;
	public long sequence;

	public static final Parcelable.Creator CREATOR = new RouteTimeCreator();

	public TransitRouteTime() {
	}

	TransitRouteTime(Parcel in, byte marker) {
		departureTime = new Time();
		departureTime.set(in.readLong());
		routeShortName = in.readString();
		routeLongName = in.readString();
		tripHeadsign = in.readString();
		routeId = in.readLong();
		tripId = in.readLong();
		sequence = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(departureTime.toMillis(false));
		dest.writeString(routeShortName);
		dest.writeString(routeLongName);
		dest.writeString(tripHeadsign);
		dest.writeLong(routeId);
		dest.writeLong(tripId);
		dest.writeLong(sequence);
	}
}
