package org.cyvaro.avigenie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.nearbyonline.R;

/**
 * Announcement settings of the map view.
 *
 * Finishes at once if no map width is passed.
 */
public class MapAnnouncementSettingsActivity extends PreferenceActivity {

	/** The global app object */
	AVIGenieApplication app = null;

    /** {@inheritDoc} */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AVIGenieApplication)getApplicationContext();
		String key = getString(R.string.key_iac_map_width);
		Intent i = getIntent();
		if(!i.hasExtra(key)) {
			finish();
		} else {
			float width = i.getFloatExtra(key, 0);
			getPreferenceManager().setSharedPreferencesName(app.getAnnounceKey(width));
			addPreferencesFromResource(R.xml.map_announcement_preferences);
    		setTitle(R.string.title_announcement_settings);
		}
	}
}
