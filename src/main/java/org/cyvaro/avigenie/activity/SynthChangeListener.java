package org.cyvaro.avigenie.activity;

import android.preference.Preference;

/**
 * A newly chosen speech engine is switched to at once; the choice is stored.
 */
final class SynthChangeListener implements Preference.OnPreferenceChangeListener 
{
	final SettingsActivity settingsActivity;

	SynthChangeListener(SettingsActivity activity) 
	{
		settingsActivity = activity;
	}
	
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) 
	{
		settingsActivity.app.setTtsEngine((String)newValue);
		return true;
	}
}
