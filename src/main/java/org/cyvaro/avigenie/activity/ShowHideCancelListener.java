package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * Leaving the show/hide chooser (12) shows and hides the rows as chosen. Re-added rows keep their
 * place from the preference file.
 */
final class ShowHideCancelListener implements DialogInterface.OnCancelListener {
	final NearbyActivity activity;
	final boolean[] shown;
	final PreferenceScreen screen;

	ShowHideCancelListener(NearbyActivity activity, boolean[] shown, PreferenceScreen screen) {
		this.activity = activity;
		this.shown = shown;
		this.screen = screen;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		for (int i = 0; i < activity.prefs.length; i++) {
			Preference p = activity.prefs[i];
			boolean onScreen = (screen.findPreference(p.getKey()) != null);
			if (shown[i] && !onScreen) {
				screen.addPreference(p);
			}
			else if (!shown[i] && onScreen) {
				screen.removePreference(p);
			}
		}
		activity.updatePreferenceCount();
		activity.removeDialog(12);
	}
}
