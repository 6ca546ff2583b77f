/*
 * Pairs one location provider with a listener and forwards every LocationListener event unchanged
 * to it, so a single listener can be registered once per provider while getProvider tells which
 * provider each wrapper stands for.
 */
package org.cyvaro.avigenie.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

public final class ProviderListener implements LocationListener {
	private LocationListener listener;
	private LocationProvider provider;
	
	/**
	 * Neither argument is checked; a null listener fails on the first forwarded event.
	 */
	public ProviderListener(LocationListener l, LocationProvider p) {
		this.listener = l;
		this.provider = p;
	}
	
	public final LocationProvider getProvider() {
		return provider;
	}

	@Override
	public final void onLocationChanged(Location location) {
		listener.onLocationChanged(location);
	}

	@Override
	public final void onProviderDisabled(String provider) {
		listener.onProviderDisabled(provider);
	}

	@Override
	public final void onProviderEnabled(String provider) {
		listener.onProviderEnabled(provider);
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		listener.onStatusChanged(provider, status, extras);
	}
}
