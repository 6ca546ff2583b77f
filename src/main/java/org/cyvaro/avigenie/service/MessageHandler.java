package org.cyvaro.avigenie.service;

import android.os.Handler;
import android.os.Message;

import org.cyvaro.avigenie.location.LocationHistory;

final class MessageHandler extends Handler {
	final NearbyService service;

	MessageHandler(NearbyService service) {
		super();
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Only code 1 (a location history) is used. A message still queued after onDestroy finds
		// no locator and is dropped.
		if (msg.what == 1 && service.locator != null) {
			NearbyService.handleLocationHistory(service, (LocationHistory) msg.obj);
		}
	}
}
