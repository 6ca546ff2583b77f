/*
 * Extends Location with optional tag and label strings, both null unless a constructor or setter
 * supplies them. writeToParcel appends tag and then label after the Location's own fields, so
 * SuperLocCreator has to read them back in that order after restoring the base Location.
 */
package org.cyvaro.avigenie;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class SuperLoc extends Location implements Parcelable {
	String tag = null;
	String label = null;

	public SuperLoc(Location l) {
		super(l);
	}

	public SuperLoc(Location l, String tag) {
		super(l);
		this.tag = tag;
	}

	public SuperLoc(String provider) {
		super(provider);
	}

	public SuperLoc(String provider, String tag) {
		super(provider);
		this.tag = tag;
	}

	public final String getTag() {
		return this.tag;
	}

	public final void setTag(String tag) {
		this.tag = tag;
	}

	public final String getLabel() {
		return this.label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Android looks up this static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new SuperLocCreator();

	@Override
	public int describeContents() {
		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.tag);
		dest.writeString(this.label);
	}
}
