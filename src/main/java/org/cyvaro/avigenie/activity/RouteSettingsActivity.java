package org.cyvaro.avigenie.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.nearbyonline.R;

/**
 * The route options of the app's settings file.
 */
public class RouteSettingsActivity extends PreferenceActivity {

	/** The global app object */
	AVIGenieApplication app = null;

    /** {@inheritDoc} */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AVIGenieApplication)getApplicationContext();
		getPreferenceManager().setSharedPreferencesName(app.getSettingsName());
		addPreferencesFromResource(R.xml.route_settings);
	}
}
