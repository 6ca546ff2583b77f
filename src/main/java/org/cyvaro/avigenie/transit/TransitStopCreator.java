/*
 * Creator behind TransitStop.CREATOR: it reads stops through the package constructor and builds
 * TransitStop arrays of the requested size.
 */
package org.cyvaro.avigenie.transit;

import android.os.Parcel;
import android.os.Parcelable;

final class TransitStopCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel source) {
            return new TransitStop(source, (byte) 0);
    }

    @Override
    public final Object[] newArray(int size) {
            return new TransitStop[size];
    }
}
