package org.cyvaro.avigenie;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a SuperLoc in the order SuperLoc.writeToParcel writes it: the Location, then tag, then
 * label.
 */
final class SuperLocCreator implements Parcelable.Creator<SuperLoc> {
	public SuperLoc createFromParcel(Parcel in) {
		SuperLoc loc = new SuperLoc(Location.CREATOR.createFromParcel(in));
		loc.tag = in.readString();
		loc.label = in.readString();
		return loc;
	}

	public SuperLoc[] newArray(int size) {
		return new SuperLoc[size];
	}
}
