package org.cyvaro.avigenie.activity;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.TtsEngineList;
import org.cyvaro.nearbyonline.R;

/**
 * The settings that the app and the service read.
 *
 * They are kept in the app's settings file, whose listeners follow a change at once.
 */
public class SettingsActivity extends PreferenceActivity {

	/** The global app object */
	AVIGenieApplication app = null;

    /** {@inheritDoc} */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AVIGenieApplication)getApplicationContext();
		getPreferenceManager().setSharedPreferencesName(app.getSettingsName());
		addPreferencesFromResource(R.xml.settings);

		// The speech engines installed, the default first
		TtsEngineList engines = app.getTtsEngines();
		ListPreference synth = (ListPreference)findPreference(getString(R.string.settings_key_choose_synth));
		synth.setEntries(engines.labels.toArray(new CharSequence[engines.labels.size()]));
		synth.setEntryValues(engines.names.toArray(new CharSequence[engines.names.size()]));
		synth.setOnPreferenceChangeListener(new SynthChangeListener(this));
	}
}
