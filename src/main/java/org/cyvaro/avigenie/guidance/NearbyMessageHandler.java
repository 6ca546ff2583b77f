/*
 * Turns worker messages into GuidanceManager calls on the thread whose looper it was created on.
 * Codes 1 and 2 carry nearby results or a failure, and codes 4 and 5 carry a geocode result or a
 * failure.
 */
package org.cyvaro.avigenie.guidance;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

final class NearbyMessageHandler extends Handler {
	final GuidanceManager owner;

	NearbyMessageHandler(final GuidanceManager owner) {
		super();
		this.owner = owner;
	}

	/** {@inheritDoc} */
	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 1:
			GuidanceManager.onNearbyResults(owner, (ArrayList) msg.obj);
			break;
		case 2:
			GuidanceManager.onNearbyFailed(owner);
			break;
		case 4:
			GuidanceManager.onGeocodeResult(owner, (ResultItem) msg.obj);
			break;
		case 5:
			// the flag is unboxed but not passed on
			((Boolean) msg.obj).booleanValue();
			GuidanceManager.onGeocodeFailed();
			break;
		// Any other message code is ignored.
		default:
			break;
		}
	}
}
