/*
 * Chooses at start-up between the disclaimer and the main screen by reading the accepted flag from
 * the application's preferences. If the flag is not set, it builds a column with the text and two
 * buttons whose listeners call back into this activity.
 */
package org.cyvaro.avigenie.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.nearbyonline.R;

/**
 * The launcher. Shows the disclaimer until it is accepted; once accepted it goes straight on to
 * the main screen. Built in code, no layout.
 */
public class DisclaimerActivity extends Activity {
	AVIGenieApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AVIGenieApplication) getApplication();

		// This check runs before any view is built, so nothing is drawn when the flag is already
		// set.
		if (app.getBooleanPref(getString(R.string.settings_key_disclaimer_accepted))) {
			showMainScreen();
			return;
		}

		setTitle(R.string.app_title);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView text = new TextView(this);
		text.setText(R.string.disclaimer_text);
		layout.addView(text);

		Button accept = new Button(this);
		accept.setId(R.id.disclaimer_accept_button);
		accept.setText(R.string.disclaimer_accept);
		accept.setOnClickListener(new DisclaimerAcceptListener(this));
		layout.addView(accept);

		Button close = new Button(this);
		close.setId(R.id.disclaimer_close_button);
		close.setText(R.string.disclaimer_close);
		close.setOnClickListener(new DisclaimerCloseListener(this));
		layout.addView(close);

		// The column sits inside a ScrollView so that long disclaimer text stays reachable.
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	/**
	 * The flag is stored before the screen changes, so later launches skip straight to the main
	 * screen.
	 */
	final void accept() {
		app.setDisclaimerAccepted();
		showMainScreen();
	}

	private void showMainScreen() {
		startActivity(new Intent(this, NearbyActivity.class));
		finish();
	}
}
