package org.cyvaro.avigenie.activity;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.location.LocationCallback;
import org.cyvaro.avigenie.location.LocationHistory;

/**
 * An activity that follows the position while it is in the foreground.
 *
 * The last fix from the app's location source is kept in lastLocation.
 */
public abstract class AbstractPositionListenerActivity extends Activity implements LocationCallback {

	/** The global app object */
	AVIGenieApplication app = null;

	/** The last known location, or null */
	Location lastLocation = null;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AVIGenieApplication)getApplication();
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		app.getLocator().addCallback(this);
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		app.getLocator().removeCallback(this);
		super.onPause();
	}

	/**
	 * {@inheritDoc}
	 *
	 * Runs on the positioning thread.
	 */
	@Override
	public void onLocationUpdate(LocationHistory location) {
		lastLocation = location.getCurrent();
	}
}
