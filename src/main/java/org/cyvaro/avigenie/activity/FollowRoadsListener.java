package org.cyvaro.avigenie.activity;

import android.widget.CompoundButton;

import org.cyvaro.nearbyonline.R;

/**
 * The joystick's follow roads check box: stored in the setting that stepped moves read.
 */
final class FollowRoadsListener implements CompoundButton.OnCheckedChangeListener {
	final NearbyActivity activity;

	FollowRoadsListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		activity.app.setBooleanPref(activity.getString(R.string.settings_key_follow_roads), isChecked);
	}
}
