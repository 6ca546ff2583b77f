/*
 * Shows the app title and its installed version name in one text view that fills the screen.
 */
package org.cyvaro.avigenie.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import org.cyvaro.nearbyonline.R;

/**
 * The name and version of the app.
 */
public class AboutActivity extends Activity {

    /** {@inheritDoc} */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the package lookup fails, version stays empty, so the text is only the title and a
		// trailing space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView text = new TextView(this);
		text.setText(getString(R.string.app_title) + " " + version);
		setContentView(text);
	}
}
