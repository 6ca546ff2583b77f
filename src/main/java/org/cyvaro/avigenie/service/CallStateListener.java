/*
 * Forwards each telephony call state change to NearbyService: stores it in callState first, then
 * passes it to handleCallState.
 */
package org.cyvaro.avigenie.service;

import android.telephony.PhoneStateListener;

final class CallStateListener extends PhoneStateListener {
	final NearbyService service;

	CallStateListener(NearbyService service) {
		super();
		this.service = service;
	}

	@Override
	public final void onCallStateChanged(int state, String incomingNumber) {
		service.callState = state;
		NearbyService.handleCallState(service, state);
	}
}
