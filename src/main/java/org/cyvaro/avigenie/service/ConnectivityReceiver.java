package org.cyvaro.avigenie.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

final class ConnectivityReceiver extends BroadcastReceiver {
	final NearbyService service;

	ConnectivityReceiver(NearbyService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// A change of connection plays a rising sweep when going online and a falling one when
		// going offline.
		NetworkInfo info = service.connectivity.getActiveNetworkInfo();
		boolean now = info != null && info.isConnected();
		if (now != service.connected) {
			service.connected = now;
			NearbyService.playSweep(now);
		}
	}
}
