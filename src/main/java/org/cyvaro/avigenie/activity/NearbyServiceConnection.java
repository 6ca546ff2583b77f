/*
 * Stores the binder on the screen as its NearbyController, and other listeners then reach it
 * through activity.service. Settings are read from the application's preferences and pushed one by
 * one, followed by the checked rows and visibility. A disconnect drops the reference.
 */
package org.cyvaro.avigenie.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.service.NearbyController;
import org.cyvaro.nearbyonline.R;

/**
 * The main screen's connection to the NearbyService. On connection the screen registers as the
 * listener, the options saved in onPause are pushed back, and updates start.
 */
final class NearbyServiceConnection implements ServiceConnection {
	final NearbyActivity activity;

	NearbyServiceConnection(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast throws ClassCastException if the binder does not implement NearbyController.
		activity.service = (NearbyController) binder;
		NearbyActivity.setServiceBound(activity);
		NearbyController service = activity.service;
		service.registerListener(activity);
		AVIGenieApplication app = activity.app;
		service.setIndicateOffRoad(app.getBooleanPref(activity.getString(R.string.settings_key_indicate_off_road)));
		service.setPoiClockFace(app.getBooleanPref(activity.getString(R.string.settings_key_poi_clock_face)));
		service.setNumPoisPerLocation(app.getIntPref(activity.getString(R.string.settings_key_num_pois_per_location)));
		service.setDetailedTransit(app.getBooleanPref(activity.getString(R.string.settings_key_detailed_transit)));
		service.setNearbyPlaces(app.getBooleanPref(activity.getString(R.string.settings_key_nearby_places)));
		service.setNearbyFavorites(app.getBooleanPref(activity.getString(R.string.settings_key_nearby_favorites)));
		service.setHeadingType(app.getIntPref(activity.getString(R.string.settings_key_heading_type_index)));
		service.setCoordinateFormat(app.getBooleanPref(activity.getString(R.string.settings_key_dmf_minutes)), app.getIntPref(activity.getString(R.string.settings_key_dmf_decimal_places)));
		// The radius comes from the application as a distance rather than from a preference key,
		// and the screen's current target follows it.
		service.setRadius(app.getRadiusDistance());
		service.setTarget(activity.target);
		// onCreate could not hand the checked rows over, as nothing was bound yet.
		activity.syncCheckedItems();
		// This is called last, after every setting and the checked rows are in place.
		service.setActivityVisible(true);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// After this, code that reaches activity.service has to allow for null.
		activity.service = null;
	}
}
