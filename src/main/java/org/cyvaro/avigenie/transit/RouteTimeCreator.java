/*
 * Rebuilds TransitRouteTime objects from a Parcel and makes typed arrays of them, as the
 * Parcelable.Creator contract requires.
 */
package org.cyvaro.avigenie.transit;

import android.os.Parcel;
import android.os.Parcelable;

final class RouteTimeCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel source) {
            return new TransitRouteTime(source, (byte) 0);
    }

    @Override
    public final Object[] newArray(int size) {
            return new TransitRouteTime[size];
    }
}
