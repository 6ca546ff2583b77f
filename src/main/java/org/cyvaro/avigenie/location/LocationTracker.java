package org.cyvaro.avigenie.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.util.GeoUtils;

/**
 * LocationTracker provides a mechanism for which <code>Activity</code>
 * instances can subscribe to changes to the current location manager
 * state and position.
 */
public final class LocationTracker implements LocationListener, LocationSource {
	private final Context context;
	private AVIGenieApplication application;

	private LocationManager locationManager = null;
	private HandlerThread thread;
	/**
	 * callbacks holds LocationCallback and providers holds ProviderListener. Changes are made
	 * under synchronized(this).
	 */
	private ArrayList callbacks;
	private ArrayList providers;
	private ProviderListener activeProvider = null;
	private LocationHistory lastLocation = null;
	
	/**
	 * Constructs an instance of the <code>LocationTracker</code> class.
	 * @param context Context for the creation of system services.
	 */
	public LocationTracker(final Context context) {
		this.context = context;
		this.application = (AVIGenieApplication) this.context.getApplicationContext();
		this.thread = new HandlerThread("Positioning");
		this.lastLocation = new LocationHistory();
		this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = new ArrayList();
		this.providers = new ArrayList();
		
		// List all providers EXCEPT this one since it won't respond to location requests.
		List<String> plist = locationManager.getProviders(false);
		for (String p : plist) {
			if (!p.equals(LocationManager.PASSIVE_PROVIDER)) {
				providers.add(new ProviderListener(this, locationManager.getProvider(p)));
			}
		}

		// Start the thread for the asynchronous handle
		thread.start();
	}
	
	/**
	 * This method blocks until the callback has been executed on the positioning thread.
	 * 
	 * @param callback Callback to deliver the location to.
	 * @param location Location data to deliver.
	 */
	private void deliverAndWait(LocationCallback callback, LocationHistory location) {
		// Create our callback delivery message
		CountDownLatch latch = new CountDownLatch(1);
		// getLooper waits until the started thread has a looper. This method must not run on the
		// positioning thread itself, or the latch is never released.
		Handler h = new Handler(thread.getLooper());
		h.post(new CallbackTask(this, callback, location, latch));
		
		// Enter a blocking state
		try {
			// An interrupt ends the wait even if the callback has not run yet.
			latch.await();
		} catch (InterruptedException e) {}
	}
	
	@Override
	public final void addCallback(LocationCallback callback) {
		// This is read before the add so it can tell whether this is the first subscriber.
		boolean isEmptyCallbacks = callbacks.isEmpty();

		// If we're already aware of the location, immediate notify the new 
		// callback before adding ourselves to the list. This only applies
		// if we have a known location. We also perform this action before
		// we possible query the updates because the location manager can
		// respond immediately even before another request completes.
		if (lastLocation.getCurrent() != null) {
			deliverAndWait(callback, lastLocation);
		} else if (activeProvider != null) {
			String providerId = activeProvider.getProvider().getName();
			Location loc = locationManager.getLastKnownLocation(providerId);
			if (loc != null) {
				LocationHistory history = new LocationHistory(loc);
				deliverAndWait(callback, history);
				lastLocation.pushLocation(loc);
			}
		}

		// Add the callback to our list in a concurrent context
		synchronized (this) { callbacks.add(callback); }
		
		AVIGenieApplication.isDevBuild();
		
		// If we don't already have an active provider, request updates. Otherwise,
		// if this is the first callback added, all providers must be requested for
		// update.
		if (activeProvider == null || isEmptyCallbacks) {
			synchronized (this) {
				Iterator iter = providers.iterator();
				while (iter.hasNext()) {
					ProviderListener l = (ProviderListener) iter.next();
					locationManager.requestLocationUpdates(
						l.getProvider().getName(), 
						1000L, // msec interval
						0.0f, // distance in meters 
						l,
						thread.getLooper());
				}
			}
		}
	}

	/**
	 * Removes a specific location callback from the list.
	 * 
	 * If the number of callbacks becomes zero, location manager updates are stopped
	 * for all providers.
	 * 
	 * @param callback Callback to remove.
	 */
	@Override
	public final void removeCallback(LocationCallback callback) {
		// When the last callback goes, updates stop for every provider, but activeProvider is
		// kept.
		synchronized (this) { callbacks.remove(callback); }
		
		AVIGenieApplication.isDevBuild();
		
		if (callbacks.isEmpty()) {
			AVIGenieApplication.isDevBuild();
			
			synchronized (this) {
				Iterator iter = providers.iterator();
				while (iter.hasNext()) {
					locationManager.removeUpdates((LocationListener) iter.next());
				}
			}
		}
	}

	/**
	 * This event is fired whenever the location establishes an updated
	 * position.
	 */
	@Override
	public final void onLocationChanged(Location location) {
		// Get the name of the incoming provider name for use later
		LocationProvider incoming = locationManager.getProvider(location.getProvider());

		AVIGenieApplication.isDevBuild();

		// If this is our first location update, just take this one.
		// Otherwise, if it's a different provider than we're already trucking
		// with, only switch if it's better than our current reading.
		if (activeProvider == null) {
			// Use this provider
			selectProvider(incoming);
		} else if (!activeProvider.getProvider().getName().equals(incoming.getName())) {
			// If the location being reported isn't better than our current reading, 
			// then simply throw it out.
			if (!GeoUtils.isBetterLocation(location, lastLocation.getCurrent())) {
				return;
			} else {
				AVIGenieApplication.isDevBuild();
				
				// Use this provider
				selectProvider(incoming);
			}
		}

		// Update the provider with our last location
		lastLocation.pushLocation(location);
		// Every callback gets this same shared instance, and later fixes mutate it.
		LocationHistory l = lastLocation;
		
		AVIGenieApplication.isDevBuild();

		// Notify all registered callbacks
		synchronized (this) {
			Iterator iter = callbacks.iterator();
			while (iter.hasNext()) {
				LocationCallback callback = ((LocationCallback) iter.next());
				callback.onLocationUpdate(l);
			}
		}
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		AVIGenieApplication.isDevBuild();

		Iterator iter = callbacks.iterator();
		while (iter.hasNext()) {
			iter.next();
		}
	}

	@Override
	public final void onProviderEnabled(String provider) {
		AVIGenieApplication.isDevBuild();
	}

	@Override
	public final void onProviderDisabled(String provider) {
		AVIGenieApplication.isDevBuild();
		
		// Only the active provider's loss clears it, and the next accepted fix selects a provider
		// again.
		if (activeProvider != null && activeProvider.getProvider().getName().equals(provider)) {
			activeProvider = null;
		}
	}

	/**
	 * An unknown provider name leaves activeProvider unchanged.
	 */
	private void selectProvider(LocationProvider p) {
		Iterator iter = providers.iterator();
		while (iter.hasNext()) {
			ProviderListener next = (ProviderListener) iter.next();
			if (p.getName().equals(next.getProvider().getName())) {
				activeProvider = next;
				break;
			}
		} // end while
	}
	
	@Override
	public final void setLocation(Location loc) {
		// The fix is stored but no callback is notified.
		lastLocation.pushLocation(loc); 
	}
	
	@Override
	public final LocationHistory getLocation() { 
		// A copy is returned so callers cannot shift the tracker's history, though the Location
		// objects are shared.
		return new LocationHistory(lastLocation);
	}
}
